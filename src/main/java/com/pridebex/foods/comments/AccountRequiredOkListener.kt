/*
 * Opens onboarding when OK is tapped on the account-required dialog that
 * PostDetailRateClickListener shows before rating.
 */
package com.pridebex.foods.comments

import android.content.DialogInterface
import android.content.Intent

import com.pridebex.foods.onboarding.OnboardingActivity

class AccountRequiredOkListener(private val parent: PostDetailRateClickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The parent listener's comment activity is both the context and the launcher.
        val intent = Intent(parent.activity, OnboardingActivity::class.java)
        parent.activity.startActivity(intent)
    }

}
