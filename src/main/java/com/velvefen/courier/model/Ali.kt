/*
 * Holds two string lists, alias and tag, used as CourierTopic's ali part.
 */
package com.velvefen.courier.model

data class Ali(
    val alias: List<String>,
    val tag: List<String>
)
