// Stand-in for the Firebase Realtime Database (a server that can't be had here): a small working
// replacement that keeps each stored value in memory under its path.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    internal val values = HashMap<String, Any?>()

    fun getReference(path: String) = DatabaseReference(this, path)

    companion object {
        private val instance = FirebaseDatabase()
        fun getInstance() = instance
    }
}
