package com.velvefen.courier.model

/** A goods type of a photo order; the picker shows its item. */
class Goods {
    var id: String = ""
    var item: String = ""

    override fun toString() = item
}
