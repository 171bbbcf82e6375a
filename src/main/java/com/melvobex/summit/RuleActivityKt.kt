@file:JvmName("RuleActivityKt")

package com.melvobex.summit

/**
 * Identifies the MainActivity result so that onActivityResult can tell it apart from the sign-in
 * result.
 */
const val REQUEST_CODE = 1122
const val SIGN_ON_REQUEST_CODE = 2001
