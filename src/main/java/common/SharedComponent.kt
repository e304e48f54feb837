/*
 * One component class whose kind picks its role, plus an adapter that turns a task's completion
 * into a function call on its outcome. In the integrity role the token client is built on the
 * first get(); as a release listener it writes one debug log line per track.
 */
package common

import android.content.Context
import android.util.Log
import app.bridge.TrackConfig
import integrity.IntegrityTokenClient
import provider.LazyValue
import tasks.CompletionListener
import tasks.PendingTask

/** One class for several roles; [kind] 19 is the integrity manager, whose delegate makes the client. */
class SharedComponent(val context: Context, val kind: Int) {
    /**
     * Every other kind gets no delegate.
     */
    val delegate: Any? = if (kind == 19) LazyValue { IntegrityTokenClient(context) } else null

    /** The audio sink's listener: a released track is logged. */
    fun onAudioTrackReleased(config: TrackConfig?) {
        Log.d("SharedComponent", "audio track released: $config")
    }
}

/** Hands a successful task's outcome to [function]. */
class FunctionListenerAdapter(val kind: Int, private val function: (Any?) -> Unit) : CompletionListener {
    override fun onTaskComplete(task: PendingTask) = function(task.outcome())
}
