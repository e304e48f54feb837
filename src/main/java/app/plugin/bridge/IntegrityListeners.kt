/*
 * Callbacks for an integrity token request: on success the value is stored in a shared Ref and
 * then replied to the method call, and a completed failure replies "" so the caller still gets a
 * string.
 */
package app.plugin.bridge

import kotlin.jvm.internal.Ref
import methodcall.CallResult
import tasks.CompletionListener
import tasks.PendingTask

/** Keeps the token in [token] and replies it. */
class IntegrityTokenSuccess(
    private val token: Ref.ObjectRef<Any?>,
    val kind: Int,
    private val result: CallResult
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        token.element = value
        result.success(value)
    }
}

/** A failed token request replies "". */
class ResultFailureListener(private val result: CallResult, val kind: Int) : CompletionListener {
    override fun onTaskComplete(task: PendingTask) = result.success("")
}
