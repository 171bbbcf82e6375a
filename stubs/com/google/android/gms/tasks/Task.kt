// Stand-in for Google Play services' Task (not served here): the in-memory database completes its
// work at once and never fails, so a listener added to a Task is called straight away.
package com.google.android.gms.tasks

class Task<T> {
    val isSuccessful = true

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
