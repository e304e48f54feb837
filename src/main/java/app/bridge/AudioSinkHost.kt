/*
 * Releases audio tracks away from the caller: releaseTrack queues a DispatchTask in mode 0 on one
 * shared single-thread executor and counts it in pendingReleaseCount, with both done under
 * releaseLock. ReleaseNotifier is the Runnable that reports a released track's config to a
 * SharedComponent.
 */
package app.bridge

import android.media.AudioTrack
import android.os.Handler
import common.SharedComponent
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import sync.ConditionGate

/** The configuration of a track, as handed to the release listener. */
class TrackConfig

/** Tells the listener that the track of [config] was released. */
class ReleaseNotifier(private val listener: SharedComponent, val kind: Int, private val config: TrackConfig?) : Runnable {
    override fun run() = listener.onAudioTrackReleased(config)
}

object AudioSinkHost {
    val releaseLock = Any()
    var pendingReleaseCount = 0
    var releaseExecutor: ExecutorService? = null

    /** Queues the release on the shared executor, made when there is none. */
    fun releaseTrack(track: AudioTrack, listener: SharedComponent?, handler: Handler, config: TrackConfig?, gate: ConditionGate) {
        synchronized(releaseLock) {
            // Created on first use and kept in the field, so later releases reuse it and run one
            // at a time in the order they were queued.
            val executor = releaseExecutor ?: Executors.newSingleThreadExecutor().also { releaseExecutor = it }
            // Raised before execute, so a queued task never runs before its own count is added.
            pendingReleaseCount++
            executor.execute(DispatchTask(track, listener, handler, config, gate, 0))
        }
    }
}
