// Stand-in for FirebaseUI's FirebaseUiException (a sign-in service, not served here): a failed
// sign-in's error code and message.
package com.firebase.ui.auth

class FirebaseUiException(val errorCode: Int, message: String?) : Exception(message)
