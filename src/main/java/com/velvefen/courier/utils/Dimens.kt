package com.velvefen.courier.utils

/** This many dp in pixels. */
fun Int.getPx(): Int = CommonUtils.dp2px(toFloat())
