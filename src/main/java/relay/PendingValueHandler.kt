/*
 * Forwards a pending value to Dart on the plugin's channel; while that channel is null, the value
 * is dropped.
 */
package relay

import app.plugin.bridge.DeviceBridgePlugin

object PendingValueHandler {
    /** Sends the value to the Dart side as the call "pendingValue". */
    fun handle(value: String) {
        DeviceBridgePlugin.channel?.invokeMethod("pendingValue", value)
    }
}
