// Stand-in for the Flutter engine: its plugin interface, binding and message router.
package engine

import channel.BinaryListener
import channel.BinaryReplyCallback
import channel.Messenger
import channel.QueueOptions
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import queue.WorkQueue

interface EnginePlugin {
    fun onAttachedToEngine(binding: EngineBinding)
    fun onDetachedFromEngine(binding: EngineBinding)
}

class EngineBinding(val messenger: Messenger)

/**
 * Routes messages between the platform handlers and the Dart side. There is no Dart runtime here:
 * what the platform sends is kept in [sentToDart], and [dispatch] plays a message from Dart.
 */
class MessengerDelegate {
    private val handlers = ConcurrentHashMap<String, Pair<BinaryListener, WorkQueue?>>()
    val sentToDart = CopyOnWriteArrayList<Pair<String, ByteBuffer?>>()

    fun setHandlerOnQueue(channel: String, handler: BinaryListener?, queue: WorkQueue?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler to queue
    }

    fun sendBufferWithCallback(channel: String, message: ByteBuffer?, callback: BinaryReplyCallback?) {
        sentToDart.add(channel to message)
        // The callback gets null at once here, while the engine passes on the Dart side's reply.
        callback?.reply(null)
    }

    /**
     * The options are ignored: every queue here runs one task at a time.
     */
    fun createChannel(options: QueueOptions): WorkQueue = Executors.newSingleThreadExecutor()

    /** Delivers a message from the Dart side to the channel's handler, on its queue when it has one. */
    fun dispatch(channel: String, message: ByteBuffer?, callback: BinaryReplyCallback) {
        val (handler, queue) = handlers[channel] ?: return callback.reply(null)
        val task = Runnable { handler.onMessage(message, callback) }
        if (queue == null) task.run() else queue.execute(task)
    }
}
