// Stand-in for Google Play services' OnCompleteListener (not served here): called once a Task completes.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
