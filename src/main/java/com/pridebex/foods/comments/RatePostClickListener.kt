/*
 * Click handler for a rating option in a bottom sheet. It asks the activity to submit a rating of
 * 1.0 for the post. It then fills, tints and disables the rate icon, closes the sheet, animates
 * the icon and plays the rate sound.
 */
package com.pridebex.foods.comments

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.pridebex.foods.R
import com.pridebex.foods.main.App
import com.pridebex.foods.model.Post
import com.google.android.material.bottomsheet.BottomSheetDialog

class RatePostClickListener(val activity: AddCommentActivity, private val post: Post,
                            private val image: ImageView, private val context: Context,
                            private val dialogView: BottomSheetDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The value is fixed at 1.0 whichever view was clicked.
        activity.submitRating(1.0, post)
        image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
        image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
        image.isEnabled = false
        dialogView.dismiss()
        image.startAnimation(activity.pop)
        App.playRateSound(context)
    }

}
