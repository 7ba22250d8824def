/*
 * Starts onboarding from the comment activity when OK is tapped on the account-required dialog
 * that LikeClickListener shows.
 */
package com.pridebex.foods.comments

import android.content.DialogInterface
import android.content.Intent

import com.pridebex.foods.onboarding.OnboardingActivity

class LikeAccountRequiredOkListener(private val parent: LikeClickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val intent = Intent(parent.activity, OnboardingActivity::class.java)
        parent.activity.startActivity(intent)
    }

}
