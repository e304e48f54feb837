/*
 * Runs one of four deferred jobs on whichever thread executes it, casting the five constructor
 * values to the types that job expects. Mode 0 flushes and releases an AudioTrack, tells a
 * listener on its handler, opens a gate and lowers a shared pending-release count. Mode 1 fetches
 * a JSON key set over HTTP and signals a waiting Condition. Mode 2 starts auth recovery for a
 * sign-in, and any other mode builds a view hierarchy snapshot. Each slot must hold what its job
 * reads, or the cast throws ClassCastException when the task runs.
 */
package app.bridge

import android.content.Intent
import android.media.AudioTrack
import android.os.Handler
import android.util.Log
import android.view.View

import com.google.android.gms.auth.UserRecoverableAuthException

import io.sentry.ILogger
import io.sentry.SentryLevel
import io.sentry.android.core.ViewHierarchyEventProcessor
import io.sentry.protocol.ViewHierarchy
import io.sentry.protocol.ViewHierarchyNode

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

import kotlin.jvm.internal.Ref

import messages.SignInResult

import org.json.JSONObject

import common.SharedComponent

import security.PublicKeyLoader

import signin.SignInDelegate
import signin.SignInError

import support.EnumOrdinals

import sync.ConditionGate

class DispatchTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val mode: Int
) : Runnable {
    // The mode selects which deferred task runs with the captured values.
    override fun run() {
        when (mode) {
            0 -> run0()
            1 -> run1()
            2 -> run2()
            else -> runView()
        }
    }

    /**
     * Snapshots the view in second, using the exporter list in third for children. The hierarchy
     * is published through the AtomicReference in first, and the latch in fourth then lets a
     * waiting thread read it. The logger in fifth is cast only inside the catch.
     */
    private fun runView() {
        @Suppress("UNCHECKED_CAST")
        val hierarchyRef = first as AtomicReference<Any?>
        val view = second as View
        val exporters = third as List<*>
        val countDownLatch = fourth as CountDownLatch
        try {
            val windows = ArrayList<ViewHierarchyNode>(1)
            val viewHierarchy = ViewHierarchy("android_view_system", windows)
            val viewNode = ViewHierarchyEventProcessor.viewToNode(view)
            windows.add(viewNode)
            ViewHierarchyEventProcessor.addChildren(view, viewNode, exporters)
            // The reference is set before countDown, so any thread released by the latch already
            // sees the finished hierarchy.
            hierarchyRef.set(viewHierarchy)
            countDownLatch.countDown()
        } catch (e: Throwable) {
            val logger = fifth as ILogger
            logger.log(SentryLevel.ERROR, "Failed to process view hierarchy.", e)
        }
    }

    private fun run2() {
        val authState = first as SignInDelegate
        val shouldRecoverAuth = second as Boolean
        val exception = fourth as UserRecoverableAuthException
        val callback = third as SignInResult
        // Recovery is refused when the caller disallowed it or an operation is already pending on
        // the delegate. The callback then gets the exception's message as a user_recoverable_auth
        // error.
        if (!shouldRecoverAuth || authState.pendingOperation != null) {
            callback.error(SignInError("user_recoverable_auth", exception.localizedMessage))
            return
        }

        val foregroundActivity = authState.activity
        if (foregroundActivity == null) {
            callback.error(
                SignInError(
                    "user_recoverable_auth",
                    "Cannot recover auth because app is not in foreground. " +
                            exception.localizedMessage
                )
            )
            return
        }

        // Recorded before the activity starts, so the delegate holds the callback and the string
        // from fifth while recovery runs.
        authState.setPendingOperation("getTokens", null, null, null, callback, fifth as String?)
        val recoveryIntent = exception.intent
        val intent: Intent?
        if (recoveryIntent == null) {
            intent = null
            // The ordinal only picks which log line explains the missing intent. Any ordinal other
            // than 0, 1 or 2 logs nothing.
            val reason = EnumOrdinals.ordinalOf(exception.intentState)
            if (reason == 0) {
                Log.w("Auth", "Make sure that an intent was provided to class instantiation.")
            } else if (reason == 1) {
                Log.e(
                    "Auth",
                    "This shouldn't happen. Gms API throwing this exception should support the recovery Intent."
                )
            } else if (reason == 2) {
                Log.e(
                    "Auth",
                    "this instantiation of UserRecoverableAuthException doesn't support an Intent."
                )
            }
        } else {
            intent = Intent(recoveryIntent)
        }

        // Launches either the copied recovery intent or null when none was available, using a
        // fixed request code.
        foregroundActivity.startActivityForResult(intent, 53294)
    }

    private fun run1() {
        val condition = fifth as Condition
        val openIdKeyUrl = first as URL
        @Suppress("UNCHECKED_CAST")
        val result = second as Ref.ObjectRef<String>
        val kid = third as String
        val lock = fourth as ReentrantLock

        val openConnection = openIdKeyUrl.openConnection()
        val httpURLConnection = openConnection as HttpURLConnection
        try {
            val inputStream = httpURLConnection.inputStream
            val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
            val body = bufferedReader.readText()
            httpURLConnection.inputStream.close()
            // optString gives an empty string when kid is absent from the JSON. So a found-nothing
            // result reads as empty, not null.
            result.element = JSONObject(body).optString(kid)
        } catch (e: Exception) {
            // On any failure result.element keeps whatever value it had before.
            Log.d(PublicKeyLoader::class.java.name, e.message ?: "Error getting public key")
        } finally {
            // The signal is sent under the lock after every path through the try, so a thread
            // awaiting the condition wakes whether or not the key was read.
            httpURLConnection.disconnect()
            lock.lock()
            try {
                condition.signal()
            } finally {
                lock.unlock()
            }
        }
    }

    private fun run0() {
        val audioTrack = first as AudioTrack
        val listener = second as SharedComponent?
        val handler = third as Handler
        val trackConfig = fourth as TrackConfig?
        val releaseLock = fifth as ConditionGate

        try {
            audioTrack.flush()
            audioTrack.release()
        } finally {
            // Only notifies when the handler's looper thread is still alive, since a dead thread
            // would never run the posted notifier.
            if (listener != null && handler.getLooper().thread.isAlive()) {
                handler.post(ReleaseNotifier(listener, 1, trackConfig))
            }
            releaseLock.open()
            // The last pending release shuts down the shared executor and clears it. For example,
            // a count of 1 drops to 0 and triggers shutdown, while 2 drops to 1 and keeps the
            // executor.
            synchronized(AudioSinkHost.releaseLock) {
                val i = AudioSinkHost.pendingReleaseCount - 1
                AudioSinkHost.pendingReleaseCount = i
                if (i == 0) {
                    AudioSinkHost.releaseExecutor!!.shutdown()
                    AudioSinkHost.releaseExecutor = null
                }
            }
        }
    }
}
