/*
 * Alias strings plus tags of any type, unlike Ali's string-only tag list.
 */
package com.velvefen.courier.model

data class Jpush(
    val alias: List<String>,
    val tag: List<Any>
)
