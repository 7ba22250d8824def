/*
 * Dialog button listener that takes no action when clicked.
 */
package com.pridebex.foods.profile

import android.content.DialogInterface

object LoginPromptNotNowListener :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
