package com.pridebex.foods.model

/**
 * An entry of the progress log; date is in epoch milliseconds. Events order by date.
 */
class Event(
    userid: String,
    val type: String,
    val description: String,
    val date: Long?,
    timeofDay: String,
    imageurl: String
) : Comparable<Event> {
    var id: String = ""
    val userId: String = userid
    val timeofday: String = timeofDay
    val imageUrl: String = imageurl

    override fun compareTo(other: Event): Int = compareValues(date, other.date)
}
