/*
 * The login reply: the session token and the courier it belongs to.
 */
package com.velvefen.courier.model

class LoginBean {
    var token: String = ""
    var courier: Courier = Courier()
}
