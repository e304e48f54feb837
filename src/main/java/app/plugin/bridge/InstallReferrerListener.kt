/*
 * Answers one pending method call from the install referrer client's setup result: an OK code with
 * a client held by the plugin replies the referrer string, and anything else replies "".
 */
package app.plugin.bridge

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import methodcall.CallResult

/** The plugin's referrer listener: replies the referrer once connected, "" otherwise. */
class InstallReferrerListener(private val plugin: DeviceBridgePlugin, val kind: Int, private val result: CallResult) :
    InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        val client = plugin.referrerClient
        if (responseCode != InstallReferrerClient.OK || client == null) {
            result.success("")
            return
        }
        result.success(client.installReferrer.installReferrer)
        // Closed only after reading, because installReferrer needs the connection open.
        client.endConnection()
    }

    /**
     * Nothing replies here, so a call is answered only from the setup callback.
     */
    override fun onInstallReferrerServiceDisconnected() {}
}
