/*
 * A member profile with a no-argument constructor and mutable fields. The second constructor sets
 * only id, username and pattern and leaves every other field at its default.
 */
package com.pridebex.foods.model

/**
 * A member's profile as read from the "wavers" collection.
 */
class Waver() {
    var id: String? = ""
    var imageUrl: String? = ""
    var firstName: String? = ""
    var lastName: String? = ""
    var username: String? = ""
    var name: String? = ""
    var pattern: String? = ""
    var instagram: String? = ""
    var accountType: String? = ""
    var battleRecord: String? = ""
    var ratings: ArrayList<Number> = ArrayList()
    /**
     * Starts at zero and is kept apart from ratings; nothing here derives one from the other.
     */
    var numberOfRatings: Int = 0
    var rateAverage: Double = 0.0

    constructor(id: String, username: String, pattern: String) : this() {
        this.id = id
        this.username = username
        this.pattern = pattern
    }
}
