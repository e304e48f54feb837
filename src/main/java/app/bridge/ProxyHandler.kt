/*
 * Adapts one untyped target object to many callback and stream interfaces: each override casts
 * `target` to the type that method expects and forwards to it, so the constructor used decides
 * which methods can run without a ClassCastException. The only shared state is that target,
 * re-read on every call. Several method groups combine data themselves. Over an Array of
 * BufferedLoader, wake and event times are reduced to a minimum, and processUntil repeats passes
 * until no loader works. DualConnection callbacks update a helper under its lock. The
 * accessibility handler turns a message map into platform events. writeStatus turns traffic
 * counters into a notification.
 */
package app.bridge

import analytics.EventLogger
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.util.TypedValue
import android.view.ContentInfo
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import androidx.core.app.NotificationCompat
import async.SuspendedCall
import channel.BinaryListener
import channel.BinaryReplyCallback
import channel.CallHandler
import channel.CallResult
import channel.IncomingCall
import channel.MessageListener
import channel.MessageReply
import channel.Messenger
import channel.QueueOptions
import com.google.android.gms.common.ConnectionResult
import com.sanlian.shanlian.MainActivity
import config.ConfigBundle
import config.ConfigOptions
import config.EntrySource
import connection.ClientHolder
import connection.ConnectionListener
import connection.DualConnection
import content.ContentBuilder
import content.ContentPayload
import database.OperationResult
import display.DisplayWatcher
import engine.MessengerDelegate
import enums.EnumValues
import errors.MissingImplementationError
import guard.GuardedSink
import holder.ObjectPair
import inject.InstanceSource
import inject.SnapshotFactory
import io.flutter.view.AccessibilityMessageHandler
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.Connections
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OutboundGroup
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import java.io.Serializable
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import media.BufferedLoader
import queue.WorkQueue
import reply.ResultSender
import sdk.SdkCore
import sdk.SdkFlags
import sdkutil.UriHelper
import session.Session
import session.SessionStore
import snapshot.Snapshot
import snapshot.SnapshotHandle
import status.StatusNotifier
import stream.ValueSink
import stream.ValueStream
import tasks.CompletionListener
import tasks.PendingTask
import tasks.PendingTaskImpl
import timeline.LoadTick
import ui.StateCallback

/**
 * `target` is a public var, so it can be swapped after construction; every method reads it again
 * rather than caching it.
 */
class ProxyHandler(var target: Any?) : CommandClientHandler, StringIterator, BufferedLoader, ConnectionListener,
    OperationResult, DisplayWatcher, CallHandler, SnapshotFactory, ContentBuilder, Messenger, ValueStream,
    CompletionListener, MessageListener {

    // 25 selects a concurrent map, any other value a weakly-keyed set
    constructor(kind: Int) : this(
        when (kind) {
            // The weak set backed by WeakHashMap drops an element once nothing else references it,
            // while the ConcurrentHashMap allows access from several threads without outside
            // locking.
            25 -> ConcurrentHashMap<Any, Any>()
            else -> Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
        }
    )

    /**
     * The target becomes the Uri built by buildDialogUri, where a null bundle is replaced by an
     * empty one.
     */
    constructor(action: String, parameters: Bundle?) : this(buildDialogUri(action, parameters))

    /**
     * Wraps a new EventLogger for this context, with null as its second argument;
     * logEventIfEnabled is the method that uses it.
     */
    constructor(context: Context) : this(EventLogger(context, null))

    /**
     * The cast to Any? makes this call resolve to the primary constructor instead of back to this
     * one; hasNext and next then read the iterator, and next needs String elements.
     */
    constructor(iterator: Iterator<*>) : this(iterator as Any?)

    /**
     * The target becomes a ContentInfo.Builder, which setExtras, setFlags and setUri change and
     * buildContent turns into a payload.
     */
    constructor(clip: ClipData, source: Int) : this(ContentInfoApi.newBuilder(clip, source))

    constructor() : this(null)

    /**
     * setHandler below passes null for the queue; this variant forwards the queue the caller
     * gives.
     */
    override fun setHandlerOnQueue(channel: String, handler: BinaryListener?, queue: WorkQueue?) {
        (this.target as MessengerDelegate).setHandlerOnQueue(channel, handler, queue)
    }

    /**
     * The unlock sits in finally so the lock is released even if checkCompletion throws.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // Records the failure as the primary result and leaves checkCompletion to decide;
        // onConnected and onConnectionSuspended take the same helper lock, so the three callbacks
        // never update the helper at once.
        val helper = this.target as DualConnection
        val lock = helper.lock
        lock.lock()
        try {
            helper.primaryResult = connectionResult
            DualConnection.checkCompletion(helper)
        } finally {
            lock.unlock()
        }
    }

    override fun onConnectionSuspended(i: Int) {
        val helper = this.target as DualConnection
        val lock = helper.lock
        lock.lock()
        try {
            // When not yet suspended and the secondary result is a success, the suspension
            // is forwarded straight to callbacks. Otherwise the flag is cleared and
            // handleSuspension decides. The early return still unlocks through finally.
            if (!helper.suspended) {
                val result = helper.secondaryResult
                if (result != null && result.isSuccess) {
                    // The flag is set before the callback runs, so a second suspension while it is
                    // still set skips this fast path and goes to handleSuspension.
                    helper.suspended = true
                    helper.callbacks.onConnectionSuspended(i)
                    return
                }
            }
            // Reached when the helper was already suspended, or when the secondary result is
            // missing or not a success.
            helper.suspended = false
            DualConnection.handleSuspension(helper, i)
        } finally {
            lock.unlock()
        }
    }

    /**
     * Passes the same position to every loader in array order; an empty array does nothing.
     */
    override fun reevaluate(positionUs: Long) {
        val loaders = this.target as Array<BufferedLoader>
        for (loader in loaders) {
            loader.reevaluate(positionUs)
        }
    }

    fun buildConfig(): ConfigBundle {
        // entries() runs before the emptiness check, so its side effects happen even when the
        // method then throws an IllegalArgumentException with no message.
        val result = (this.target as EntrySource).entries()
        // Options are always a fresh default ConfigOptions; only the entries come from the target.
        val options = ConfigOptions()
        val config = ConfigBundle()
        if (result.isEmpty()) {
            throw IllegalArgumentException()
        }
        config.entries = result
        config.options = options
        return config
    }

    fun applySplashTheme() {
        // One TypedValue is reused, so each resolveAttribute call overwrites the result of the
        // previous one; getDrawable reads the resource id from the resolution just before it.
        val value = TypedValue()
        val theme = (this.target as MainActivity).theme
        theme.resolveAttribute(2130969878, value, true)
        if (theme.resolveAttribute(2130969876, value, true)) {
            theme.getDrawable(value.resourceId)
        }
        theme.resolveAttribute(2130969617, value, true)
        applyPostSplashTheme(theme, value)
    }

    fun isConnected(): Boolean {
        val client = (this.target as ClientHolder).client
        // A missing client counts as not connected rather than causing a null dereference.
        return client != null && client.isConnected()
    }

    fun logEventIfEnabled(eventName: String, parameters: Bundle?) {
        // Referencing the object initializes the SdkCore singleton before the flag is read.
        SdkCore.INSTANCE
        if (SdkFlags.autoLogEnabled()) {
            (this.target as EventLogger).logImplicit(eventName, parameters)
        }
    }

    fun hideView(view: View) {
        // Visibility changes only for a view attached to a parent, but the state callback gets 0
        // in either case.
        if (view.parent != null) {
            view.visibility = View.GONE
        }
        (this.target as StateCallback).onStateChanged(0)
    }

    fun applyPostSplashTheme(theme: Resources.Theme, value: TypedValue) {
        if (theme.resolveAttribute(2130969508, value, true)) {
            val resourceId = value.resourceId
            // The theme is set only when the attribute resolves and the id is non-zero, since 0 is
            // the platform's null resource id.
            if (resourceId != 0) {
                (this.target as MainActivity).setTheme(resourceId)
            }
        }
    }

    fun currentSession(): Session {
        // The unchecked cast throws if current() returns null or a value that is not a Session.
        return (this.target as SessionStore).current() as Session
    }

    override fun isLoading(): Boolean {
        val loaders = this.target as Array<BufferedLoader>
        for (loader in loaders) {
            // Returns true at the first loading loader without asking the rest; an empty array
            // yields false.
            if (loader.isLoading()) return true
        }
        return false
    }

    override fun setHandler(channel: String, handler: BinaryListener?) {
        (this.target as MessengerDelegate).setHandlerOnQueue(channel, handler, null)
    }

    override fun onConnected(bundle: Bundle?) {
        val helper = this.target as DualConnection
        val lock = helper.lock
        lock.lock()
        try {
            val hint = helper.connectionHint
            // The first bundle becomes the hint itself; later bundles are merged into it, with
            // later keys overwriting earlier ones, and a null bundle leaves the hint unchanged.
            if (hint == null) {
                helper.connectionHint = bundle
            } else if (bundle != null) {
                hint.putAll(bundle)
            }
            // Connecting always records success as the primary result before the completion check,
            // whatever the hint was.
            helper.primaryResult = ConnectionResult.RESULT_SUCCESS
            DualConnection.checkCompletion(helper)
        } finally {
            lock.unlock()
        }
    }

    override fun clearLogs() {
        throw MissingImplementationError()
    }

    override fun connected() {
        (this.target as ObjectPair).first
    }

    override fun createSnapshot(): Any {
        // The cast fails if the source's snapshot is not a Snapshot; otherwise it is wrapped in a
        // new handle on each call.
        val source = (this.target as InstanceSource).createSnapshot()
        return SnapshotHandle(source as Snapshot)
    }

    override fun disconnected(str: String?) {
        (this.target as ObjectPair).first
    }

    override fun buildContent(): ContentPayload {
        // Each call builds a new ContentInfo from the builder's current state and wraps it for the
        // payload.
        return ContentPayload(PlatformWrapper((this.target as ContentInfo.Builder).build()))
    }

    override fun applyDisplay(listener: DisplayListener) {
        // Reports the current default display once; no listener is registered for later changes.
        listener.onDisplayChanged((target as WindowManager).defaultDisplay)
    }

    override fun hasNext(): Boolean {
        return (this.target as Iterator<*>).hasNext()
    }

    override fun initializeClashMode(modeList: StringIterator, currentMode: String) {
        (this.target as ObjectPair).first
        val modes = ArrayList<String>()
        while (modeList.hasNext()) {
            modes.add(modeList.next())
        }
    }

    override fun handleSemanticsAction(message: Any?, response: MessageReply) {
        // With no delegate in the holder's second slot, the message is acknowledged with a null
        // reply and nothing else happens.
        val holder = this.target as ObjectPair
        if (holder.second == null) {
            response.reply(null)
            return
        }
        // The message must be a map with a String "type"; "data" may be absent but tooltip and
        // announce require it, failing at data!! otherwise.
        val request = message as HashMap<*, *>
        val type = request["type"] as String
        val data = request["data"] as HashMap<*, *>?

        when (type) {
            "focus" -> {
                // A missing nodeId sends no event, but the reply at the end is still sent.
                val nodeId = request["nodeId"] as Int?
                if (nodeId != null) {
                    val delegate = holder.second as AccessibilityMessageHandler
                    val bridge = delegate.bridge
                    bridge.sendAccessibilityEvent(nodeId, AccessibilityEvent.TYPE_VIEW_FOCUSED)
                }
            }

            "longPress" -> {
                val nodeId = request["nodeId"] as Int?
                if (nodeId != null) {
                    val delegate = holder.second as AccessibilityMessageHandler
                    val bridge = delegate.bridge
                    bridge.sendAccessibilityEvent(nodeId, AccessibilityEvent.TYPE_VIEW_LONG_CLICKED)
                }
            }

            "tap" -> {
                val nodeId = request["nodeId"] as Int?
                if (nodeId != null) {
                    val delegate = holder.second as AccessibilityMessageHandler
                    val bridge = delegate.bridge
                    bridge.sendAccessibilityEvent(nodeId, AccessibilityEvent.TYPE_VIEW_CLICKED)
                }
            }

            "tooltip" -> {
                val text = data!!["message"] as String?
                if (text != null) {
                    val delegate = holder.second as AccessibilityMessageHandler
                    // Tooltip events are sent only on API levels below P; on later levels this
                    // branch sends nothing.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        val bridge = delegate.bridge
                        // The event targets virtual node 0 with the window-state-changed type, and
                        // the tooltip text is added before sending.
                        val event = bridge.obtainAccessibilityEvent(0, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                        event.getText().add(text)
                        bridge.sendAccessibilityEvent(event)
                    }
                }
            }

            "announce" -> {
                val text = data!!["message"] as String?
                if (text != null) {
                    val delegate = holder.second as AccessibilityMessageHandler
                    // On API 36 and above a warning is logged first, but the announcement is still
                    // made.
                    if (Build.VERSION.SDK_INT >= 36) {
                        Log.w(
                            "AccessibilityBridge",
                            "Using AnnounceSemanticsEvent for accessibility is deprecated on Android. Migrate to using semantic properties for a more robust and accessible user experience.\nFlutter: If you are unsure why you are seeing this bug, it might be because you are using a widget that calls this method. See https://github.com/flutter/flutter/issues/165510 for more details.\nAndroid documentation: https://developer.android.com/reference/android/view/View#announceForAccessibility(java.lang.CharSequence)"
                        )
                    }
                    val bridge = delegate.bridge
                    bridge.rootAccessibilityView.announceForAccessibility(text)
                }
            }
        }
        // Every path that gets past the delegate check ends here, so each message gets exactly one
        // null reply, including unknown types.
        response.reply(null)
    }

    override fun onTaskComplete(task: PendingTask) {
        // The failure is checked first, so a failed task always resumes with its exception even if
        // canceled; only a task without a failure is cast to PendingTaskImpl to read the canceled
        // flag.
        val exception = task.failure()
        if (exception == null) {
            if ((task as PendingTaskImpl).canceled) {
                (this.target as SuspendedCall<Any?>).cancel(null)
            } else {
                (this.target as SuspendedCall<Any?>).resume(task.outcome())
            }
        } else {
            val call = (this.target as SuspendedCall<Any?>)
            call.resumeWithException(exception)
        }
    }

    override fun nextWakeTime(): Long {
        val loaders = this.target as Array<BufferedLoader>
        // Long.MIN_VALUE means no pending wake, both from loaders and in the result. For loader
        // values 500, MIN_VALUE and 300 the result is 300; if all values are MIN_VALUE or the
        // array is empty, MAX_VALUE stays and MIN_VALUE is returned.
        var wakeTime = Long.MAX_VALUE
        for (loader in loaders) {
            val l = loader.nextWakeTime()
            if (l != Long.MIN_VALUE) {
                wakeTime = minOf(wakeTime, l)
            }
        }
        if (wakeTime == Long.MAX_VALUE) {
            return Long.MIN_VALUE
        }
        return wakeTime
    }

    override fun len(): Int {
        return 0
    }

    // Keeps advancing every loader that is due until a full pass does no work
    override fun processUntil(diffWall: LoadTick): Boolean {
        // Each pass runs every loader whose wake time equals the overall earliest, or is at or
        // before diffWall.positionUs. With wakes of 100 and 200 and a wall of 150, only the first
        // loader runs. The loop ends when nothing is pending or a pass does no work, and returns
        // whether any pass did.
        var doneAtLeastOnce = false
        while (true) {
            val wakeTime = nextWakeTime()
            if (wakeTime == Long.MIN_VALUE) {
                return doneAtLeastOnce
            }

            var workDone = false
            val loaders = this.target as Array<BufferedLoader>
            for (loader in loaders) {
                // Each loader's wake time is read fresh during the pass, so it reflects work
                // earlier loaders in the same pass just did.
                val l = loader.nextWakeTime()
                val wallReached = l != Long.MIN_VALUE && l <= diffWall.positionUs
                if (l == wakeTime || wallReached) {
                    val result = loader.processUntil(diffWall)
                    workDone = result or workDone
                }
            }
            doneAtLeastOnce = doneAtLeastOnce or workDone

            if (!workDone) {
                return doneAtLeastOnce
            }
        }
    }

    /**
     * The reply is passed on as success unchanged, including null.
     */
    override fun sendReply(reply: Serializable?) {
        (this.target as CallResult).success(reply)
    }

    override fun next(): String {
        return (this.target as Iterator<*>).next() as String
    }

    override fun onMethodCall(call: IncomingCall, response: CallResult) {
        if ("check" == call.method) {
            // This branch needs the target to wrap a ConnectivityManager and the response to be a
            // ResultSender; any other method name gets notImplemented.
            val systemService = (this.target as PlatformWrapper).platformObject
            val connectivityManager = systemService as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            // With no active network the capabilities can be null, and that null is passed to
            // capabilityNames as is.
            val nc = connectivityManager.getNetworkCapabilities(activeNetwork)

            val capabilities = PlatformWrapper.capabilityNames(nc)
            (response as ResultSender).success(capabilities)
        } else {
            (response as ResultSender).notImplemented()
        }
    }

    override suspend fun collectInto(sink: ValueSink) {
        // The sink is guarded with the collecting coroutine's context; the finally block releases
        // it whether the block finishes, throws or is cancelled.
        val guarded = GuardedSink(sink, coroutineContext)
        try {
            (this.target as suspend (GuardedSink) -> Unit).invoke(guarded)
        } finally {
            guarded.releaseIntercepted()
        }
    }

    override fun reportSqliteError(message: String?, details: HashMap<*, *>?) {
        (target as CallResult).error("sqlite_error", message, details)
    }

    override fun setExtras(extras: Bundle?) {
        val builder = target as ContentInfo.Builder
        ContentInfoApi.setExtras(builder, extras)
    }

    override fun setFlags(i: Int) {
        val builder = this.target as ContentInfo.Builder
        ContentInfoApi.setFlags(builder, i)
    }

    override fun reset() {}

    override fun sendBuffer(str: String, byteBuffer: ByteBuffer?) {
        (this.target as MessengerDelegate).sendBufferWithCallback(str, byteBuffer, null)
    }

    override fun updateClashMode(newMode: String) {
        (this.target as ObjectPair).first
    }

    override fun createChannel(options: QueueOptions): WorkQueue {
        return (this.target as MessengerDelegate).createChannel(options)
    }

    override fun sendBufferWithCallback(str: String, byteBuffer: ByteBuffer?, callback: BinaryReplyCallback?) {
        (this.target as MessengerDelegate).sendBufferWithCallback(str, byteBuffer, callback)
    }

    override fun writeConnections(message: Connections?) {
        throw MissingImplementationError()
    }

    override fun writeGroups(message: OutboundGroupIterator?) {
        // A null iterator is ignored.
        if (message == null) {
            return
        }
        val groupsMutList = mutableListOf<OutboundGroup>()
        while (message.hasNext()) {
            groupsMutList.add(message.next())
        }
        (this.target as ObjectPair).first
    }

    override fun writeLogs(message: StringIterator?) {
        throw MissingImplementationError()
    }

    override fun writeStatus(message: StatusMessage?) {
        // A null status is ignored, and an update is skipped while the device is not interactive.
        if (message == null) {
            return
        }
        val target = (this.target as ObjectPair).first as StatusNotifier
        val context = target.context
        val service = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!service.isInteractive) return

        val notificationService =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The four counters are formatted by Libbox; the two rates then get a "/s" suffix while
        // the totals stay as they are.
        val uplink = Libbox.formatBytes(message.uplink)
        val downlink = Libbox.formatBytes(message.downlink)
        val uplinkTotal = Libbox.formatBytes(message.uplinkTotal)
        val downlinkTotal = Libbox.formatBytes(message.downlinkTotal)
        val nb = target.notificationBuilder.value
        // Title and text use the same string resource with different arguments, and both are
        // shortened if too long for a notification.
        nb.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(context.getString(2131951740, "$uplink/s", "$downlink/s"))
        nb.mContentText = NotificationCompat.Builder.limitCharSequenceLength(context.getString(2131951740, uplinkTotal, downlinkTotal))
        nb.mNotification.`when` = System.currentTimeMillis()

        val notification = nb.build()
        // The fixed id 1 makes each status replace the previous notification instead of adding a
        // new one.
        notificationService.notify(1, notification)
    }

    override fun nextEventTime(): Long {
        val loaders = this.target as Array<BufferedLoader>
        // Uses the same MIN_VALUE sentinel scheme as nextWakeTime, returning the earliest event
        // time or MIN_VALUE when no loader reports one.
        var minV = Long.MAX_VALUE
        for (loader in loaders) {
            val x = loader.nextEventTime()
            if (x != Long.MIN_VALUE) {
                minV = minOf(minV, x)
            }
        }
        if (minV == Long.MAX_VALUE) {
            return Long.MIN_VALUE
        }
        return minV
    }

    override fun setUri(uri: Uri?) {
        val builder = this.target as ContentInfo.Builder
        // A null uri is forwarded as is to the builder.
        ContentInfoApi.setLinkUri(builder, uri)
    }
}

// Gaming dialog actions go to the gaming host, all others to the regular dialog authority
private fun buildDialogUri(str: String, bundle: Bundle?): Uri {
    val env = "fb.gg"
    val legacyPath = "/dialog/"
    // A null bundle becomes an empty one, so the built Uri always gets a parameters object.
    val parameters = bundle ?: Bundle()

    val types = EnumValues.ordinals(2)
    val dialogActionNames = ArrayList<String>(types.size)
    for (type in types) {
        // Ordinal 1 maps to "context_choose" and 2 to "join_tournament"; any other ordinal throws.
        val name = when (type) {
            1 -> "context_choose"
            2 -> "join_tournament"
            else -> throw NullPointerException()
        }
        dialogActionNames.add(name)
    }
    // The action must match a listed name exactly, case included. For example, "join_tournament"
    // gives the path "/dialog/join_tournament" on the gaming host.
    val useLegacy = dialogActionNames.contains(str)
    if (useLegacy) {
        SdkCore.INSTANCE
        val fmtEnv = String.format("%s", env)
        val uri = UriHelper.buildUri(fmtEnv, legacyPath + str, parameters)
        return uri
    }
    // Other actions get the API version as a path prefix under the dialog authority, so "share"
    // becomes the version followed by "/dialog/share".
    val uri = UriHelper.buildUri(UriHelper.dialogAuthority(), SdkCore.graphApiVersion() + legacyPath + str, parameters)
    return uri
}
