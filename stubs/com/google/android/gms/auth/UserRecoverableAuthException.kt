// Stand-in for the sign-in service's recoverable error: intent is the recovery Intent, intentState why there is none.
package com.google.android.gms.auth

import android.content.Intent

class UserRecoverableAuthException(message: String?, val intent: Intent?, val intentState: IntentState) : Exception(message) {
    enum class IntentState { NOT_PROVIDED, UNEXPECTED, NOT_SUPPORTED, PROVIDED }
}
