package com.velvefen.courier.model

/** An insurance report: its scene photos are the addresses of the images. */
class InsuranceReportRecord {
    var apply_time: String = ""
    var create_time: String = ""
    var detail_address: String = ""
    var scene_photos: List<String> = ArrayList()
}
