package com.velvefen.courier.global

import com.velvefen.courier.model.Courier

/**
 * The logged-in courier and the app's settings held in memory for the whole app.
 */
object GlobalVariables {
    var token: String? = null
    var user: Courier? = null
    var userTel: String? = null
    var OEM: String = ""

    /** The courier's position, kept up to date from the device's location. */
    var longitude: Double = 0.0
    var latitude: Double = 0.0

    fun logout() {
        token = null
        user = null
        userTel = null
    }
}
