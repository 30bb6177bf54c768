package com.velvefen.courier.model

/** A page of orders; is_rest "1" when the courier is resting and takes no new orders. */
class OrderResult {
    var orders: List<Order> = ArrayList()
    @get:JvmName("getIs_rest") @set:JvmName("setIs_rest")
    var is_rest: String = "0"
}
