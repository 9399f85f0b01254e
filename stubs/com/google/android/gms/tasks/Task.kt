/*
 * Stand-in for the Play services task type (no version matching support library 28 is served):
 * a task that is already complete when it is handed out.
 */
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(val result: T?, val isSuccessful: Boolean = result != null) {
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
