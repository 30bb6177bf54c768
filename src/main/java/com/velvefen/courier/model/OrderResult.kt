package com.velvefen.courier.model

/** A page of orders; is_rest "1" when the courier is resting and takes no new orders. */
class OrderResult {
    var orders: List<Order> = ArrayList()
    var is_rest: String = "0"
}
