/*
 * Logs the message of a failed String task only when the failure is a FirebaseFunctionsException.
 * Successful tasks and every other kind of failure pass silently.
 */
package com.pridebex.foods.comments

import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException

object GetRateTokenCompleteListener : OnCompleteListener<String> {

    override fun onComplete(task: Task<String>) {
        if (!task.isSuccessful) {
            val e = task.exception
            if (e is FirebaseFunctionsException) {
                Log.d("BUTTER", "${e.message}")
            }
        }
    }

}
