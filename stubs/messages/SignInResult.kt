// Stand-in for the sign-in plugin's reply to the Dart side.
package messages

import signin.SignInError

fun interface SignInResult {
    fun error(error: SignInError)
}
