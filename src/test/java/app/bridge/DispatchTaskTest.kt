/*
 * Robolectric tests that drive DispatchTask through its modes with real platform objects: mode 0
 * releases audio tracks queued by AudioSinkHost, mode 1 fetches a key over HTTP for
 * PublicKeyLoader, mode 2 handles a recoverable sign-in error, and mode 3 captures a view
 * hierarchy. Each test checks only outcomes that show from outside, such as gates, logs, started
 * activities and results.
 */
package app.bridge

import android.app.Activity
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.auth.UserRecoverableAuthException.IntentState
import com.sun.net.httpserver.HttpServer
import common.SharedComponent
import io.sentry.NoOpLogger
import io.sentry.protocol.ViewHierarchy
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import messages.SignInResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import security.PublicKeyLoader
import signin.SignInDelegate
import signin.SignInError
import sync.ConditionGate

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Queues two releases and waits for both; the last one to finish is expected to shut down the
     * shared executor and clear its field.
     */
    @Test
    fun mode0ReleasesTracksAndShutsExecutorAfterLast() {
        val gates = List(2) { ConditionGate() }
        for (gate in gates) {
            val track = AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 1024, AudioTrack.MODE_STREAM)
            // A fresh gate for each track lets the test wait on each release on its own.
            AudioSinkHost.releaseTrack(track, SharedComponent(context, 0), Handler(Looper.getMainLooper()), TrackConfig(), gate)
        }
        // Read right after queueing, while the executor still exists.
        val executor = AudioSinkHost.releaseExecutor!!
        // block returns false on timeout, so a release that never opens its gate fails here after
        // five seconds.
        gates.forEach { assertTrue(it.block(5000)) }
        // awaitTermination succeeds only after a shutdown, so this shows that the executor was
        // shut down.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        assertNull(AudioSinkHost.releaseExecutor)
        // Idling the main looper runs what was posted there, after which one log line per released
        // track is expected.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, ShadowLog.getLogsForTag("SharedComponent").size)
    }

    @Test
    fun mode1LoadsKeyOrKeepsOldValue() {
        // Port 0 lets the system choose a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/keys") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write("""{"k1":"key-one"}""".toByteArray()) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // A listed kid returns its key. A readable document without the kid gives "" even
            // though "old" is passed. A path with no context gets a 404, so the old value is kept.
            assertEquals("key-one", PublicKeyLoader.load(URL("$base/keys"), "k1"))
            assertEquals("", PublicKeyLoader.load(URL("$base/keys"), "k2", "old"))
            assertEquals("old", PublicKeyLoader.load(URL("$base/none"), "k1", "old"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun mode2StartsRecoveryOrReportsError() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val errors = ArrayList<SignInError>()
        val callback = SignInResult { errors.add(it) }
        // The recovery intent's action, "recover", must reach the started activity.
        val exception = UserRecoverableAuthException("consent", Intent("recover"), IntentState.PROVIDED)
        val delegate = SignInDelegate(activity)
        // With an activity and the flag set, recovery starts for a result and the delegate records
        // "getTokens" as its pending operation.
        DispatchTask(delegate, true, callback, exception, null, 2).run()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf(53294, "recover", "getTokens"), listOf(started.requestCode, started.intent.action, delegate.pendingOperation!![0]))
        // A second run on the same delegate, a false flag, and a delegate with no activity are
        // each expected to report an error, three in all.
        DispatchTask(delegate, true, callback, exception, null, 2).run()
        DispatchTask(SignInDelegate(activity), false, callback, exception, null, 2).run()
        DispatchTask(SignInDelegate(null), true, callback, exception, null, 2).run()
        assertEquals(List(3) { "user_recoverable_auth" }, errors.map { it.code })
        // The third error, from the missing activity, is also checked by its message.
        assertTrue(errors[2].message!!.startsWith("Cannot recover auth"))
    }

    @Test
    fun otherModeCapturesViewHierarchy() {
        val group = FrameLayout(context)
        // Two children, so the single captured window lists two child nodes.
        group.addView(View(context))
        group.addView(TextView(context))
        val result = AtomicReference<Any?>()
        val latch = CountDownLatch(1)
        // Runs synchronously here, and the latch must be counted down once the result is stored.
        DispatchTask(result, group, emptyList<Any>(), latch, NoOpLogger.getInstance(), 3).run()
        val window = (result.get() as ViewHierarchy).windows!!.single()
        assertEquals(listOf(FrameLayout::class.java.name, 2, 0L), listOf(window.type, window.children!!.size, latch.count))
    }
}
