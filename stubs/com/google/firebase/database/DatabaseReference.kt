// Stand-in for the Firebase Realtime Database's DatabaseReference (a server that can't be had here):
// a path in the in-memory FirebaseDatabase.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import java.util.UUID

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: String) {
    val key: String? = path.substringAfterLast('/')

    fun child(name: String) = DatabaseReference(database, "$path/$name")

    // a child under a new unique key; nothing is written
    fun push() = child(UUID.randomUUID().toString())

    fun setValue(value: Any?): Task<Void?> {
        database.values[path] = value
        return Task()
    }
}
