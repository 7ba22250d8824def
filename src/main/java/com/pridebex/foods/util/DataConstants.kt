/*
 * Holds shared constants in a companion object, so callers read them as DataConstants.NAME without
 * an instance. As const vals they are compile-time constants inlined where they are used.
 */
package com.pridebex.foods.util

open class DataConstants {
    companion object {
        const val FREE_LOG_LIMIT = 10000000

        /**
         * Each TABLE_ value is the string the rest of the code uses as a table name, and the
         * constant name and its string can differ, as with TABLE_USERS.
         */
        const val TABLE_USERS = "wavers"
        const val TABLE_POSTS = "post"
        const val TABLE_NOTIFICATIONS = "notifications"
        const val TABLE_BLOCKED = "blockedContent"
        const val TABLE_PROMO_CODE = "promocode"
        const val TABLE_EVENTS = "events"
        const val TABLE_EXPLORE = "explore"
        const val TABLE_VIDEO_CATEGORIES = "videocategories"
        const val TABLE_FEATURED_POSTS = "featuredPosts"

        //tables for tools
        const val TABLE_BRUSHES = "brushes"
        const val TABLE_BATTLES = "battle"

        const val KEY_USERID = "userid"
        const val KEY_TIMEOFDAY = "timeofday"
        const val KEY_DESCRIPTION = "description"
        const val KEY_TYPE = "type"
        const val KEY_DATE = "date"

    }
}
