// Stand-in for Firebase Auth's FirebaseUser (a sign-in service, not served here): the signed-in user.
package com.google.firebase.auth

class FirebaseUser(val uid: String, val displayName: String?, val email: String?)
