/*
 * Runs the app headlessly under Robolectric and prints each call's decoded reply, so channel
 * methods can be tried from the command line without a device.
 */
package com.sanlian.shanlian

import com.android.installreferrer.api.InstallReferrerClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The example: launches MainActivity and plays the Dart side for each call in -Dcalls, given as
 * "method" or "method {json arguments}" and separated by ';'. -Dreferrer sets the store's referrer.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        // Routes platform logs to standard output, so they appear beside the printed replies.
        ShadowLog.stream = System.out
        // Seeds the fake referrer store for this package before the activity launches.
        System.getProperty("referrer")?.let { InstallReferrerClient.referrers["com.shanlian.pro"] = it }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Blank entries, such as one left by a trailing ';', are skipped.
        for (call in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = call.substringBefore(' ')
            // Text after the first space is a JSON object; with no space, the call has no
            // arguments.
            val arguments = call.substringAfter(' ', "").takeIf { it.isNotEmpty() }?.let { plain(JSONObject(it)) }
            val reply = activity.callDart(method, arguments)
            // A one-element reply is a success; otherwise the list holds an error code and
            // message.
            println("$method -> " + when {
                reply == null -> "not implemented (or no reply)"
                (reply as List<*>).size == 1 -> reply[0]
                else -> "error ${reply[0]}: ${reply[1]}"
            })
        }
    }

    /**
     * JSON objects and arrays become HashMap and ArrayList recursively, which are plain
     * collections the channel codec can encode.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWithTo(HashMap()) { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).mapTo(ArrayList()) { plain(value.get(it)) }
        else -> value
    }
}
