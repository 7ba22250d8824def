/*
 * Continuation that turns a callable function's result into its data as a String. A failed task,
 * null data or non-string data throws.
 */
package com.pridebex.foods.profile

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult

object SendPushNotificationContinuation :
    Continuation<HttpsCallableResult, String> {
    override fun then(task: Task<HttpsCallableResult>): String {
        return task.result?.data as String
    }
}
