// Stand-in for the sign-in plugin's delegate and error.
package signin

import android.app.Activity
import messages.SignInResult

class SignInError(val code: String, message: String?) : RuntimeException(message)

class SignInDelegate(var activity: Activity?) {
    /** The method and the results of the operation waiting for an activity result. */
    var pendingOperation: List<Any?>? = null

    fun setPendingOperation(
        method: String, userResult: Any?, voidResult: Any?, boolResult: Any?, tokenResult: SignInResult?, data: String?
    ) {
        pendingOperation = listOf(method, userResult, voidResult, boolResult, tokenResult, data)
    }
}
