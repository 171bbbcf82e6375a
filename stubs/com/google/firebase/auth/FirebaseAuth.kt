// Stand-in for Firebase Auth (a sign-in service, not served here): nobody is signed in unless a
// test's own call sets currentUser; AuthUI.signOut clears it.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        internal set

    companion object {
        private val instance = FirebaseAuth()
        fun getInstance(): FirebaseAuth = instance
    }
}
