/*
 * Pairs an Ali and a Jpush, each carrying its own alias and tag lists.
 */
package com.velvefen.courier.model

data class CourierTopic(
    val ali: Ali,
    val jpush: Jpush
)
