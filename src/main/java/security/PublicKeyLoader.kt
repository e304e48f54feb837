/*
 * Turns an asynchronous key fetch into a blocking call: a worker thread running DispatchTask in
 * mode 1 writes into a shared Ref, and load waits on a condition until the worker signals it.
 */
package security

import app.bridge.DispatchTask
import java.net.URL
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref

object PublicKeyLoader {
    /** The key named [kid] in the JSON document at [url]; [previous] when it can't be read. */
    fun load(url: URL, kid: String, previous: String = ""): String {
        val result = Ref.ObjectRef<String>()
        result.element = previous
        val lock = ReentrantLock()
        val condition = lock.newCondition()
        // Locked before the thread starts, and await releases the lock, so a worker that signals
        // under this lock can't do so before this thread is waiting.
        lock.lock()
        try {
            Thread(DispatchTask(url, result, kid, lock, condition, 1)).start()
            condition.await()
        } finally {
            lock.unlock()
        }
        return result.element
    }
}
