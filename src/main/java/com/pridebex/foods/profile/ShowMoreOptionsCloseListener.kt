/*
 * Click listener that dismisses the bottom sheet dialog it was given when built.
 */
package com.pridebex.foods.profile

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

class ShowMoreOptionsCloseListener(private val dialogView: BottomSheetDialog) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        dialogView.dismiss()
    }
}
