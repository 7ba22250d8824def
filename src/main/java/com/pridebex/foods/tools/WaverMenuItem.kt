/*
 * Mutable holder for one menu row's title and drawable resource id.
 */
package com.pridebex.foods.tools

class WaverMenuItem {
    var title: String  = ""
    var image: Int = 0

}
