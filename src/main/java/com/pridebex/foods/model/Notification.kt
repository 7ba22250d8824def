package com.pridebex.foods.model

/**
 * An entry of the member's notifications list.
 */
class Notification {
    var postId: String = ""
    var senderId: String = ""
    var senderName: String = ""
    var senderPhotoUrl: String = ""
    var message: String = ""
    var type: String = ""
    var receiverToken: String = ""
    var mediaUrl: String = ""
    var date: String = ""
}
