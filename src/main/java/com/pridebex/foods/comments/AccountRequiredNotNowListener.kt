/*
 * Click handler for the rate dialog's Not Now button; it does nothing.
 */
package com.pridebex.foods.comments

import android.content.DialogInterface

object AccountRequiredNotNowListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        //not now
    }

}
