package com.pridebex.foods.util

import android.content.Context
import android.view.Menu
import android.view.MenuInflater

/**
 * View mode options of a screen's options menu. No screen has more than one view mode, so
 * there are no options to add.
 */
class ViewModeUtils(context: Context?, screen: Class<*>) {

    fun inflateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    }
}
