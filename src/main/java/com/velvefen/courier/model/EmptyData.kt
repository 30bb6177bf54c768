package com.velvefen.courier.model

/** The element type of the empty data list that actions answer with. */
class EmptyData
