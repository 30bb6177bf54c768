/*
 * Shows a short toast through the application context; null or empty messages show nothing.
 */
package com.velvefen.courier.utils

import android.widget.Toast
import com.velvefen.courier.application.VelvefenApplication

object ToastUtils {
    fun toast(msg: String?) {
        if (!msg.isNullOrEmpty()) {
            Toast.makeText(VelvefenApplication.getInstance(), msg, Toast.LENGTH_SHORT).show()
        }
    }
}
