/*
 * Singleton handler for the dialog's negative button that returns without any action.
 */
package com.pridebex.foods.profile

import android.content.DialogInterface

object LoginPromptCancelListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }

}
