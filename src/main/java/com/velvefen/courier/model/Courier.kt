package com.velvefen.courier.model

/**
 * The logged-in courier, as the server sends it at login and as it is stored in preferences.
 */
class Courier {
    var courier_id: String = ""
    var name: String = ""
    var tel: String = ""
    var login_name: String = ""
    /** Not 0: a photo proof is taken before leaving with the goods and before delivering. */
    var picture_proof: Int = 0
    var team: Team = Team()
    var spread: Spread = Spread()
    var transfer: Transfer = Transfer()

    class Team {
        var team_id: String = ""
        var team_name: String = ""
        var contact_tel: String = ""
    }

    class Spread {
        var spread_id: String = ""
        var spread_name: String = ""
    }

    /** "-1" for both: the courier may not transfer orders. */
    class Transfer {
        var transfer_courier: String = ""
        var transfer_group: String = ""
    }
}
