/*
 * Turns a finished callable-function task into its result data as a String. A failed task, null
 * data or non-string data makes this throw.
 */
package com.pridebex.foods.comments

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult

object CommentNotificationContinuation : Continuation<HttpsCallableResult, String> {

    override fun then(task: Task<HttpsCallableResult>): String {
        return task.result?.data as String
    }

}
