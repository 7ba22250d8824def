/*
 * Click handler for the like dialog's Not Now button; does nothing.
 */
package com.pridebex.foods.comments

import android.content.DialogInterface

object LikeAccountNotNowListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        //not now
    }

}
