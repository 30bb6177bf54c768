package com.velvefen.courier.model

import java.io.Serializable

/** agreement_type "4" is the user agreement, "5" the privacy policy and "1" the disclaimer. */
class Agreement : Serializable {
    var agreement_id: String = ""
    var agreement_type: String = ""
    var title: String = ""
    var content: String = ""
}
