// Stand-in for FirebaseUI's AuthUI (a sign-in service, not served here): builds the intent that
// would start the sign-in screen, and signs out. It signs nobody in.
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor() {
    class IdpConfig private constructor() {
        class EmailBuilder {
            fun build() = IdpConfig()
        }
        class GoogleBuilder {
            fun build() = IdpConfig()
        }
    }

    class SignInIntentBuilder {
        fun setAvailableProviders(providers: List<IdpConfig>) = this
        fun setTheme(theme: Int) = this
        fun build() = Intent(ACTION_SIGN_IN)
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    fun signOut(context: Context) {
        FirebaseAuth.getInstance().currentUser = null
    }

    companion object {
        const val ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN"
        private val instance = AuthUI()
        fun getInstance() = instance
    }
}
