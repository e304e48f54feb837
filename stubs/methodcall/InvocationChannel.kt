// Stand-in for the Flutter engine's method channel, with Java serialization as its codec.
package methodcall

import channel.BinaryListener
import channel.CallHandler
import channel.IncomingCall
import channel.Messenger
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer
import reply.ResultSender

typealias InvocationHandler = CallHandler
typealias MethodInvocation = IncomingCall
typealias CallResult = channel.CallResult

class InvocationChannel(private val messenger: Messenger, private val name: String) {

    /** A RuntimeException thrown by the handler becomes an error reply. */
    fun setHandler(handler: InvocationHandler) {
        messenger.setHandler(name, BinaryListener { message, reply ->
            val result = ResultSender(reply)
            try {
                handler.onMethodCall(decode(message) as IncomingCall, result)
            } catch (e: RuntimeException) {
                // The message here is toString() and no stack trace is sent, while Flutter sends
                // the exception's message and adds its stack trace.
                result.error("error", e.toString(), null)
            }
        })
    }

    /** Sends a call to the Dart side, with no reply expected. */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sendBuffer(name, encode(IncomingCall(method, arguments)))
    }

    companion object {
        fun encode(value: Any?): ByteBuffer {
            val bytes = ByteArrayOutputStream()
            ObjectOutputStream(bytes).use { it.writeObject(value) }
            return ByteBuffer.wrap(bytes.toByteArray())
        }

        fun decode(buffer: ByteBuffer?): Any? {
            if (buffer == null) return null
            val bytes = ByteArray(buffer.remaining())
            buffer.duplicate().get(bytes)
            return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
        }
    }
}
