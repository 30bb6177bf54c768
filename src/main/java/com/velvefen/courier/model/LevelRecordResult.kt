package com.velvefen.courier.model

/** One page of level records; an empty list ends the paging. */
class LevelRecordResult {
    var list: List<LevelRecord> = ArrayList()
}
