// Stand-in for the Flutter engine's method-call result: encodes the reply for the Dart side.
package reply

import channel.BinaryReplyCallback
import channel.CallResult
import methodcall.InvocationChannel

/** A success is sent as [value], an error as [code, message, details], not implemented as null. */
class ResultSender(private val callback: BinaryReplyCallback) : CallResult {
    override fun success(result: Any?) = callback.reply(InvocationChannel.encode(listOf(result)))

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        callback.reply(InvocationChannel.encode(listOf(errorCode, errorMessage, errorDetails)))

    override fun notImplemented() = callback.reply(null)
}
