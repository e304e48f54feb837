// Stand-in for the Flutter engine's messaging types: the platform side of a channel.
package channel

import java.io.Serializable
import java.nio.ByteBuffer
import queue.WorkQueue

fun interface BinaryReplyCallback {
    fun reply(reply: ByteBuffer?)
}

fun interface BinaryListener {
    fun onMessage(message: ByteBuffer?, reply: BinaryReplyCallback)
}

/**
 * Holds no settings in this stub, unlike Flutter's BinaryMessenger.TaskQueueOptions, which can
 * make a task queue serial or not.
 */
class QueueOptions

interface Messenger {
    fun setHandlerOnQueue(channel: String, handler: BinaryListener?, queue: WorkQueue?)
    fun setHandler(channel: String, handler: BinaryListener?)
    fun sendBuffer(str: String, byteBuffer: ByteBuffer?)
    fun sendBufferWithCallback(str: String, byteBuffer: ByteBuffer?, callback: BinaryReplyCallback?)
    fun createChannel(options: QueueOptions): WorkQueue
}

class IncomingCall(val method: String?, val arguments: Any?) : Serializable

interface CallResult {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
}

interface CallHandler {
    fun onMethodCall(call: IncomingCall, result: CallResult)
}

fun interface MessageReply {
    fun reply(reply: Any?)
}

interface MessageListener {
    fun handleSemanticsAction(message: Any?, response: MessageReply)
}
