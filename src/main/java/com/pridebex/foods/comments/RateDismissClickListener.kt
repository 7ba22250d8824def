/*
 * Closes the given bottom sheet when the view it is attached to is clicked.
 */
package com.pridebex.foods.comments

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog

class RateDismissClickListener(val dialogView: BottomSheetDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialogView.dismiss()
    }

}
