// Stand-in for Play services tasks: a task that completes once and runs its listeners on their executors.
package tasks

import executors.MainThreadExecutor
import java.util.concurrent.Executor

fun interface CompletionListener {
    fun onTaskComplete(task: PendingTask)
}

interface PendingTask {
    fun addSuccessListener(executor: Executor, listener: CompletionListener): PendingTask
    fun addFailureListener(executor: Executor, listener: CompletionListener): PendingTask
    fun addCompletionListener(executor: Executor, listener: CompletionListener): PendingTask
    fun failure(): Exception?
    fun outcome(): Any?
}

object TaskThreads {
    val mainThread = MainThreadExecutor()
}

class PendingTaskImpl : PendingTask {
    private val listeners = ArrayList<Triple<Int, Executor, CompletionListener>>()
    private var done = false
    private var value: Any? = null
    private var exception: Exception? = null
    var canceled = false
        private set

    /**
     * A second outcome gives false, as with trySetResult, while Play services' setResult throws.
     */
    fun complete(result: Any?) = finish { value = result }
    fun fail(e: Exception) = finish { exception = e }
    fun cancel() = finish { canceled = true }

    override fun addSuccessListener(executor: Executor, listener: CompletionListener) = add(SUCCESS, executor, listener)
    override fun addFailureListener(executor: Executor, listener: CompletionListener) = add(FAILURE, executor, listener)
    override fun addCompletionListener(executor: Executor, listener: CompletionListener) = add(ANY, executor, listener)
    override fun failure() = exception
    override fun outcome() = value

    /** Only the first outcome counts; later ones return false. */
    private fun finish(set: () -> Unit): Boolean {
        val pending = synchronized(this) {
            if (done) return false
            set()
            done = true
            listeners.toList()
        }
        pending.forEach { notify(it) }
        return true
    }

    private fun add(kind: Int, executor: Executor, listener: CompletionListener): PendingTask {
        val entry = Triple(kind, executor, listener)
        if (synchronized(this) { if (!done) listeners.add(entry); done }) notify(entry)
        return this
    }

    private fun notify(entry: Triple<Int, Executor, CompletionListener>) {
        val succeeded = exception == null && !canceled
        val kind = entry.first
        if (kind == ANY || (kind == SUCCESS && succeeded) || (kind == FAILURE && exception != null)) {
            entry.second.execute { entry.third.onTaskComplete(this) }
        }
    }

    private companion object {
        const val SUCCESS = 0
        const val FAILURE = 1
        const val ANY = 2
    }
}
