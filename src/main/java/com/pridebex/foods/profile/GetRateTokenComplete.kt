/*
 * Completion callback for a Task<String> that only logs, under the BUTTER tag, the message of a
 * failed call.
 */
package com.pridebex.foods.profile

import com.pridebex.foods.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException

object GetRateTokenComplete: OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (!task.isSuccessful) {
            val e = task.exception
            // A null exception or any other exception type is not logged, and successful results
            // are ignored.
            if (e is FirebaseFunctionsException) {
                Log.d("BUTTER", e.message.toString())
            }
        }
    }
}
