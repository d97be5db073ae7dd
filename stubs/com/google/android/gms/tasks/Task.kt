// Stand-in for Google Play services' tasks API (not served here): only the members this app calls.
// Every stand-in operation has finished when it hands back its task, so listeners are posted to the
// main thread at once, as Play services runs them once a task is complete.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T> internal constructor(val isSuccessful: Boolean, val result: T?) {

    private val mainThread = Handler(Looper.getMainLooper())

    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> {
        // A listener tied to an activity is dropped once that activity is gone.
        mainThread.post { if (!activity.isDestroyed) listener.onComplete(this) }
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        if (isSuccessful) mainThread.post { listener.onSuccess(result as T) }
        return this
    }
}
