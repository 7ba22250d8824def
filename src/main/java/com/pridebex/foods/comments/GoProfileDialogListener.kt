/*
 * Dialog click handler with an empty body; the click has no effect.
 */
package com.pridebex.foods.comments

import android.content.DialogInterface

object GoProfileDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
    }

}
