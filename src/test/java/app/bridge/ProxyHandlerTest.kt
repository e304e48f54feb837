/*
 * Robolectric tests for ProxyHandler, which takes many constructor shapes and acts as a different
 * bridge for each target it wraps: messenger, accessibility, network, database, content, display,
 * connection, loader, task, stream, status, dialog, logging, config, session and snapshot. Each
 * test builds the target, calls through the handler and checks the target's state or the decoded
 * reply.
 */
package app.bridge

import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.view.ContentInfo
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import channel.IncomingCall
import channel.MessageReply
import channel.QueueOptions
import com.google.android.gms.common.ConnectionResult
import com.sanlian.shanlian.replyOf
import config.EntrySource
import connection.ClientHolder
import connection.ConnectionListener
import connection.DualConnection
import engine.MessengerDelegate
import errors.MissingImplementationError
import guard.GuardedSink
import holder.ObjectPair
import inject.InstanceSource
import io.flutter.view.AccessibilityBridge
import io.flutter.view.AccessibilityMessageHandler
import io.nekohasekai.libbox.OutboundGroup
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import media.BufferedLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import sdk.SdkFlags
import session.Session
import session.SessionStore
import snapshot.SnapshotHandle
import status.StatusNotifier
import tasks.PendingTaskImpl
import timeline.LoadTick

@RunWith(RobolectricTestRunner::class)
class ProxyHandlerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * A handler set on a channel made from default queue options is expected to run off the
     * dispatching thread.
     */
    @Test
    fun handlerOnCreatedQueueGetsMessage() {
        val delegate = MessengerDelegate()
        val messenger = ProxyHandler(delegate)
        var thread: Thread? = null
        val replied = CountDownLatch(1)
        // Records the thread it runs on, then echoes the message so the reply shows the call
        // completed.
        messenger.setHandlerOnQueue("c", { message, reply -> thread = Thread.currentThread(); reply.reply(message) },
            messenger.createChannel(QueueOptions()))
        delegate.dispatch("c", ByteBuffer.wrap(byteArrayOf(1))) { replied.countDown() }
        assertTrue(replied.await(5, TimeUnit.SECONDS))
        assertNotSame(Thread.currentThread(), thread)
    }

    /**
     * Each semantics action must reach the accessibility bridge and reply exactly once with null;
     * this includes a null message to a handler without a bridge, for six replies in all.
     */
    @Test
    fun semanticsActionsReachBridgeAndReplyOnce() {
        val events = ArrayList<Int>()
        var announced: CharSequence? = null
        // The root keeps its announcement instead of sending it, so the announced text can be read
        // back.
        val root = object : View(context) {
            override fun announceForAccessibility(text: CharSequence?) { announced = text }
        }
        val recorder = object : FrameLayout(context) {
            // Records the type of every event its child asks to send.
            override fun onRequestSendAccessibilityEvent(child: View, event: AccessibilityEvent) = events.add(event.eventType)
        }
        recorder.addView(root)
        // ViewGroup.requestSendAccessibilityEvent returns early when the group has no parent, so
        // the recorder is given one for its hook to be called.
        FrameLayout(context).addView(recorder)
        val replies = ArrayList<Any?>()
        val reply = MessageReply { replies.add(it) }
        val handler = ProxyHandler(ObjectPair(null, AccessibilityMessageHandler(AccessibilityBridge(root))))
        // Focus, long press and tap on node 3 are expected to send event types 8, 2 and 1, in that
        // order.
        for (type in listOf("focus", "longPress", "tap")) handler.handleSemanticsAction(hashMapOf("type" to type, "nodeId" to 3), reply)
        // A tooltip sends no recorded event and is only replied to.
        handler.handleSemanticsAction(hashMapOf("type" to "tooltip", "data" to hashMapOf("message" to "tip")), reply)
        handler.handleSemanticsAction(hashMapOf("type" to "announce", "data" to hashMapOf("message" to "hello")), reply)
        ProxyHandler(ObjectPair(null, null)).handleSemanticsAction(null, reply)
        assertEquals(listOf(8, 2, 1), events)
        assertEquals("hello", announced)
        assertEquals(List(6) { null }, replies)
    }

    /**
     * The active network has only Wi-Fi, so "check" replies ["wifi"] inside the one-element
     * success list, and an unknown method decodes to null.
     */
    @Test
    fun checkRepliesTransportNames() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        val handler = ProxyHandler(PlatformWrapper(manager))
        assertEquals(listOf(listOf("wifi")), replyOf { handler.onMethodCall(IncomingCall("check", null), it) })
        assertNull(replyOf { handler.onMethodCall(IncomingCall("other", null), it) })
        assertEquals(listOf("none"), PlatformWrapper.capabilityNames(null))
    }

    /**
     * A value reply decodes to [value], and an error decodes to [code, message, details] with code
     * "sqlite_error".
     */
    @Test
    fun operationResultRepliesValueOrSqliteError() {
        assertEquals(listOf("row"), replyOf { ProxyHandler(it).sendReply("row") })
        assertEquals(listOf("sqlite_error", "bad", hashMapOf("sql" to "x")),
            replyOf { ProxyHandler(it).reportSqliteError("bad", hashMapOf("sql" to "x")) })
    }

    /**
     * The clip and source go to the builder's constructor and the rest go through setters; the
     * built ContentInfo is read back field by field.
     */
    @Test
    fun contentBuilderCarriesWhatWasSet() {
        val clip = ClipData.newPlainText("label", "text")
        val builder = ProxyHandler(clip, ContentInfo.SOURCE_CLIPBOARD)
        builder.setExtras(Bundle().apply { putString("k", "v") })
        builder.setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT)
        builder.setUri(Uri.parse("https://example.org"))
        val info = builder.buildContent().wrapper.platformObject as ContentInfo
        assertEquals(listOf(clip, ContentInfo.SOURCE_CLIPBOARD, ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, Uri.parse("https://example.org"), "v"),
            listOf(info.clip, info.source, info.flags, info.linkUri, info.extras!!.getString("k")))
    }

    /**
     * The window manager's display reaches the listener at once, and hiding a view reports state 0
     * through the callback.
     */
    @Test
    fun displayAndHideViewReachListeners() {
        var display: Display? = null
        ProxyHandler(context.getSystemService(WindowManager::class.java)).applyDisplay { display = it }
        assertEquals(Display.DEFAULT_DISPLAY, display!!.displayId)
        val states = ArrayList<Int>()
        val child = View(context)
        FrameLayout(context).addView(child)
        val orphan = View(context)
        listOf(child, orphan).forEach { ProxyHandler(ui.StateCallback { s -> states.add(s) }).hideView(it) }
        // A view with a parent becomes GONE, while one without a parent stays VISIBLE; both
        // callbacks still report 0.
        assertEquals(listOf(View.GONE, View.VISIBLE, 0, 0), listOf(child.visibility, orphan.visibility) + states)
    }

    /**
     * The connection reports onConnected only once both halves have results, merging their
     * bundles.
     */
    @Test
    fun dualConnectionReportsOnceBothHalvesHaveResults() {
        val heard = ArrayList<Any?>()
        val connection = DualConnection(object : ConnectionListener {
            override fun onConnected(bundle: Bundle?) { heard.add(bundle!!.keySet().sorted()) }
            override fun onConnectionSuspended(i: Int) { heard.add(i) }
            override fun onConnectionFailed(connectionResult: ConnectionResult) { heard.add(connectionResult.errorCode) }
        })
        val handler = ProxyHandler(connection)
        // The second half has no result yet, so nothing is heard and the client is not connected.
        handler.onConnected(Bundle().apply { putInt("a", 1) })
        assertFalse(ProxyHandler(ClientHolder(connection)).isConnected())
        // A success on the second half lets the next onConnected report the keys of both bundles,
        // sorted as [a, b].
        connection.secondaryResult = ConnectionResult.RESULT_SUCCESS
        handler.onConnected(Bundle().apply { putInt("b", 2) })
        assertTrue(ProxyHandler(ClientHolder(connection)).isConnected())
        handler.onConnectionSuspended(5)
        handler.onConnectionFailed(ConnectionResult(7))
        assertEquals(listOf(listOf("a", "b"), 5, 7), heard)
        assertFalse(ProxyHandler(ClientHolder(null)).isConnected())
    }

    /**
     * A fake loader that counts as loading until it is processed once; processing sets its wake
     * time to Long.MIN_VALUE and returns true.
     */
    private class Loader(var wake: Long) : BufferedLoader {
        var position = 0L
        override fun reevaluate(positionUs: Long) { position = positionUs }
        override fun isLoading() = wake != Long.MIN_VALUE
        override fun nextWakeTime() = wake
        override fun nextEventTime() = Long.MIN_VALUE
        override fun processUntil(diffWall: LoadTick): Boolean { wake = Long.MIN_VALUE; return true }
    }

    /**
     * With two loaders waking at 500 and 200, the composite reports the earlier time, 200, has no
     * event time, and passes reevaluate's position 7 to both.
     */
    @Test
    fun compositeLoaderRunsDueLoaders() {
        val loaders = arrayOf(Loader(500), Loader(200))
        val composite = ProxyHandler(loaders as Array<BufferedLoader>)
        composite.reevaluate(7)
        assertEquals(listOf(200L, Long.MIN_VALUE, true, 7L, 7L), listOf(composite.nextWakeTime(), composite.nextEventTime(),
            composite.isLoading(), loaders[0].position, loaders[1].position))
        // After processing to tick 300 no loader has a wake time left, so the composite reports
        // MIN_VALUE, isn't loading, and a further processUntil returns false.
        assertTrue(composite.processUntil(LoadTick(300)))
        assertEquals(listOf(Long.MIN_VALUE, false, false), listOf(composite.nextWakeTime(), composite.isLoading(), composite.processUntil(LoadTick(0))))
    }

    /**
     * ProxyHandler wraps the continuation as a completion listener, with callbacks run inline. A
     * completed task resumes with its value, a failed one throws its exception, and a cancelled
     * one throws CancellationException.
     */
    @Test
    fun taskCompletionResumesCoroutine() = runBlocking {
        suspend fun await(task: PendingTaskImpl) =
            suspendCancellableCoroutine<Any?> { task.addCompletionListener({ it.run() }, ProxyHandler(it)) }
        assertEquals("v", await(PendingTaskImpl().apply { complete("v") }))
        val failed = PendingTaskImpl().apply { fail(IOException("x")) }
        assertEquals("x", runCatching { await(failed) }.exceptionOrNull()!!.message)
        assertTrue(runCatching { await(PendingTaskImpl().apply { cancel() }) }.exceptionOrNull() is CancellationException)
    }

    /**
     * A producer emits through a GuardedSink around the collector, and when the producer throws,
     * the sink must still be released.
     */
    @Test
    fun guardedCollectionReleasesAfterThrow() = runBlocking {
        val values = ArrayList<Any?>()
        val emitTwo: suspend (GuardedSink) -> Unit = { it.emit(1); it.emit(2) }
        ProxyHandler(emitTwo).collectInto { values.add(it) }
        assertEquals(listOf(1, 2), values)
        var kept: GuardedSink? = null
        // Keeps its sink and then throws, so the sink can be tried after the failed collection.
        val fail: suspend (GuardedSink) -> Unit = { kept = it; throw IOException() }
        assertTrue(runCatching { ProxyHandler(fail).collectInto { } }.exceptionOrNull() is IOException)
        // The kept sink rejects the late value with IllegalStateException from its check.
        assertTrue(runCatching { kept!!.emit(3) }.exceptionOrNull() is IllegalStateException)
    }

    /**
     * Status notifications depend on the screen being interactive, and groups and clash modes are
     * read through iterator adapters.
     */
    @Test
    fun vpnStatusPostedOnlyWhenInteractive() {
        val handler = ProxyHandler(ObjectPair(StatusNotifier(context), null))
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Upload and download rates, then totals: 1536/1024 gives 1.5 KB/s, 10 stays 10 B/s,
        // 1048576 is 1.0 MB and 2048 is 2.0 KB.
        handler.writeStatus(StatusMessage(1536, 10, 1048576, 2048))
        val extras = shadowOf(manager).getNotification(1).extras
        assertEquals(listOf("↑ 1.5 KB/s ↓ 10 B/s", "↑ 1.0 MB ↓ 2.0 KB"),
            listOf("android.title", "android.text").map { extras.getCharSequence(it).toString() })
        manager.cancelAll()
        // With the screen off, the next status must not be posted under id 1.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        handler.writeStatus(StatusMessage(1, 1, 1, 1))
        assertNull(shadowOf(manager).getNotification(1))
        val groups = listOf(OutboundGroup(), OutboundGroup()).iterator()
        // Adapts a plain list iterator so that writeGroups can consume both groups.
        handler.writeGroups(object : OutboundGroupIterator {
            override fun hasNext() = groups.hasNext()
            override fun next() = groups.next()
        })
        val modes = listOf("rule", "global").iterator()
        // A ProxyHandler over a string iterator serves as the modes; initializing must read every
        // mode, after which len is 0.
        handler.initializeClashMode(ProxyHandler(modes), "rule")
        assertFalse(groups.hasNext() || modes.hasNext())
        assertEquals(0, ProxyHandler(modes).len())
        assertThrows(MissingImplementationError::class.java) { handler.clearLogs() }
    }

    /**
     * join_tournament gets a different host with the parameters as the query, while share gets a
     * versioned dialog path and no query.
     */
    @Test
    fun dialogUriForGamingAndOtherActions() {
        val parameters = Bundle().apply { putString("id", "1") }
        assertEquals("https://fb.gg/dialog/join_tournament?id=1", ProxyHandler("join_tournament", parameters).target.toString())
        assertEquals("https://m.facebook.com/v18.0/dialog/share", ProxyHandler("share", null).target.toString())
    }

    @Test
    fun logEventOnlyWhenAutoLogEnabled() {
        ProxyHandler(context as Context).logEventIfEnabled("shown", Bundle().apply { putString("k", "v") })
        // The flag is global, so finally restores it for later tests.
        SdkFlags.autoLogEvents = false
        try {
            ProxyHandler(context as Context).logEventIfEnabled("hidden", null)
        } finally {
            SdkFlags.autoLogEvents = true
        }
        assertEquals(listOf("shown {k=v}"), ShadowLog.getLogsForTag("EventLogger").map { it.msg })
    }

    /**
     * buildConfig copies a source's entries and rejects an empty source with
     * IllegalArgumentException; the session and the snapshot values come straight from their
     * targets.
     */
    @Test
    fun configSessionAndSnapshotFromTargets() {
        assertEquals(listOf("x"), ProxyHandler(EntrySource(listOf("x"))).buildConfig().entries)
        assertThrows(IllegalArgumentException::class.java) { ProxyHandler(EntrySource(emptyList())).buildConfig() }
        val session = Session()
        assertEquals(session, ProxyHandler(SessionStore(session)).currentSession())
        val handle = ProxyHandler(InstanceSource(mapOf("a" to 1))).createSnapshot() as SnapshotHandle
        assertEquals(mapOf("a" to 1), handle.snapshot.values)
    }
}
