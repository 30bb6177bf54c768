package com.velvefen.courier.model

/** Goods types of photo orders and their heaviest weight (kg). */
class GoodsInfo {
    var max_weight: Int = 0
    var items: List<Goods> = ArrayList()
}
