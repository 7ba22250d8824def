package com.pridebex.foods.model

import java.io.Serializable

/**
 * A photo battle between a sender and a receiver, decided by votes up to a threshold.
 */
class Battle : Serializable {
    var id: String = ""
    var senderProfile: String = ""
    var senderName: String = ""
    var senderPhotoUrl: String = ""
    var senderToken: String = ""
    var receiverProfile: String = ""
    var receiverName: String = ""
    var receiverPhotoUrl: String = ""
    var receiverToken: String = ""
    var isAccepted: Boolean = false
    var isActive: Boolean = false
    var threshold: Long = 0
    var type: String = ""
    var votes: ArrayList<String> = ArrayList()
    var voters: ArrayList<String> = ArrayList()
    var senderVotes: ArrayList<String> = ArrayList()
    var receiverVotes: ArrayList<String> = ArrayList()
}
