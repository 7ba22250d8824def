/*
 * Dialog OK handler that starts the onboarding screen. It uses the context of the adapter held by
 * the parent more-options listener.
 */
package com.pridebex.foods.profile

import android.content.DialogInterface
import android.content.Intent
import com.pridebex.foods.onboarding.OnboardingActivity

class OpenOnboardingListener(private val parent: MoreOptionsClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val onboard = Intent(parent.adapter.context, OnboardingActivity::class.java)
        parent.adapter.context.startActivity(onboard)
    }

}
