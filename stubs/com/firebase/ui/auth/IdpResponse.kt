// Stand-in for FirebaseUI's IdpResponse (a sign-in service, not served here): reads a failed
// sign-in's error code and message from the result intent's extras.
package com.firebase.ui.auth

import android.content.Intent

class IdpResponse private constructor(val error: FirebaseUiException?) {
    companion object {
        const val EXTRA_ERROR_CODE = "extra_error_code"
        const val EXTRA_ERROR_MESSAGE = "extra_error_message"

        fun fromResultIntent(data: Intent?): IdpResponse? {
            if (data == null) return null
            val error = if (data.hasExtra(EXTRA_ERROR_CODE))
                FirebaseUiException(data.getIntExtra(EXTRA_ERROR_CODE, 0), data.getStringExtra(EXTRA_ERROR_MESSAGE))
            else null
            return IdpResponse(error)
        }
    }
}
