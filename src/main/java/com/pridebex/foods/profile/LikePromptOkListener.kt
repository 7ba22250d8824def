/*
 * OK handler for a dialog that starts OnboardingActivity from the adapter context held by the
 * PostLikeClickListener that built it.
 */
package com.pridebex.foods.profile

import android.content.DialogInterface
import android.content.Intent
import com.pridebex.foods.onboarding.OnboardingActivity

class LikePromptOkListener(private val listener: PostLikeClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The intent carries no extras, so no post data reaches onboarding.
        val intent = Intent(listener.adapter.context, OnboardingActivity::class.java)
        listener.adapter.context.startActivity(intent)
    }

}
