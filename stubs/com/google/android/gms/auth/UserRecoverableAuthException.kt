// Stand-in for the sign-in service's recoverable error: m is the recovery Intent, s why there is none.
package com.google.android.gms.auth

import android.content.Intent

class UserRecoverableAuthException(message: String?, val m: Intent?, val s: IntentState) : Exception(message) {
    enum class IntentState { NOT_PROVIDED, UNEXPECTED, NOT_SUPPORTED, PROVIDED }
}
