/*
 * Holds one order as the server sends it, with nested types for content lines, abnormal reports,
 * the progress log and the transfer state. Every field has a non-null default, so a field the
 * reply leaves out reads as empty text, zero or an empty list.
 */
package com.velvefen.courier.model

import java.io.Serializable

/**
 * An order as the server sends it. Positions (get_tag, customer_tag) are "longitude,latitude";
 * count_down, accept_count_down and transfer.count_down are seconds that the screens count down.
 */
class Order : Serializable {
    var order_id: String = ""
    var order_no: String = ""
    var trade_no: String = ""
    var status: String = ""
    var business_type: String = ""
    var ext_type: String = ""
    var buy_type: String = ""
    var scene_name: String = ""
    var order_content: String = ""
    var order_content_arr: List<OrderContent> = ArrayList()
    var predict_price: String = ""
    var goods_num_content: String = ""
    var special_transport: List<String> = ArrayList()
    var order_note: String = ""
    var append_order_note: String = ""
    /**
     * need_pay_price, courier_tip and courier_premium default to "0" instead of empty text, so an
     * absent value still reads as a number.
     */
    var need_pay_price: String = "0"
    var pay_fee: String = ""
    var courier_tip: String = "0"
    var courier_premium: String = "0"
    var origin_fee: String = ""
    var distance: String = ""
    var get_name: String = ""
    var get_tel: String = ""
    var get_address: String = ""
    var get_detail_address: String = ""
    var get_tag: String = ""
    var customer_name: String = ""
    var customer_tel: String = ""
    var customer_address: String = ""
    var customer_detail_address: String = ""
    var customer_tag: String = ""
    var order_from: String = ""
    var order_from_img: String = ""
    var developer_id: String = ""
    var order_mark: String = ""
    var order_time: String = ""
    var service_time: String = ""
    var pre_times: Int = 0
    var pre_times_text: String = ""
    var remain_time: Int = 0
    var count_down: String = ""
    var accept_count_down: String = ""
    var arrive_times: Int = 0
    var consume: Int = 0
    var over_time: Int = 0
    /**
     * These flags read "0" when the reply leaves them out.
     */
    var need_calc_status: String = "0"
    var need_pay_abnormal_order: String = "0"
    var pay_type: Int = 0
    var pay_status: String = ""
    var item_id: String = ""
    var item_name: String = ""
    var weight: String = ""
    var photos: List<String> = ArrayList()
    var append_order_photo: List<String> = ArrayList()
    var leave_picture_proof: List<String> = ArrayList()
    var picture_proof: List<String> = ArrayList()
    var abnormal_info: List<AbnormalInfo> = ArrayList()
    var order_log: List<OrderLog> = ArrayList()
    /**
     * An order without transfer data gets both transfer flags as "0".
     */
    var transfer: Transfer = Transfer()

    /**
     * Each nested type is Serializable because Order's serialization reaches them through its
     * fields; a nested type that is not Serializable would make it throw NotSerializableException.
     */
    class OrderContent : Serializable {
        var name: String = ""
        var num: String = ""
        var price: String = ""
    }

    class AbnormalInfo : Serializable {
        var reason: String = ""
        var time: String = ""
        var status_text: String = ""
    }

    /** progress_status: 1 grabbed, 2 accepted, 3 arrived, 4 left with the goods, 5 delivered. */
    class OrderLog : Serializable {
        var progress_status: String = ""
        var time: String = ""
    }

    /** is_own_order is seen from the courier who asked: "1" when the order in transfer is theirs. */
    class Transfer : Serializable {
        /**
         * JvmName keeps the Java accessors as getIs_transfer and setIs_transfer. Without it,
         * Kotlin names the accessors of an is-prefixed property is_transfer and set_transfer, and
         * bean-style JSON mapping would not see a property called is_transfer.
         */
        @get:JvmName("getIs_transfer") @set:JvmName("setIs_transfer")
        var is_transfer: String = "0"
        @get:JvmName("getIs_own_order") @set:JvmName("setIs_own_order")
        var is_own_order: String = "0"
        var count_down: String = ""
    }
}
