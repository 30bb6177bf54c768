package com.velvefen.courier.model

/** One past level cycle: the level reached (1 to 5) and the cycle's figures. */
class LevelRecord {
    var level_num: Int = 1
    var level_name: String = ""
    var start_time: String = ""
    var end_time: String = ""
    var order_count: String = ""
    /** A percentage without the sign. */
    var ontime_scale: String = ""
    var comment_score: String = ""
}
