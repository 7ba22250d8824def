/*
 * Dialog click handler whose body is empty, so the click changes nothing.
 */
package com.pridebex.foods.comments

import android.content.DialogInterface

object PostCommentDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        //continue
    }

}
