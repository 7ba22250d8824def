/*
 * Singleton dialog button handler that returns without acting on the dialog or the button pressed.
 */
package com.pridebex.foods.profile

import android.content.DialogInterface

object ConfirmDeletePostListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
