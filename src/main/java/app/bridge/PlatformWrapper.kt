/*
 * Keeps a platform object untyped for callers, and turns network capabilities into short transport
 * names in a fixed order.
 */
package app.bridge

import android.net.NetworkCapabilities

class PlatformWrapper(val platformObject: Any) {
    companion object {
        /**
         * A linked map iterates in insertion order, so a Wi-Fi network with a VPN gives [wifi,
         * vpn] and never [vpn, wifi].
         */
        private val transports = linkedMapOf(
            NetworkCapabilities.TRANSPORT_WIFI to "wifi",
            NetworkCapabilities.TRANSPORT_CELLULAR to "mobile",
            NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
            NetworkCapabilities.TRANSPORT_VPN to "vpn",
            NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth"
        )

        /** The names of the network's transports; ["none"] without a network or a known transport. */
        fun capabilityNames(capabilities: NetworkCapabilities?): ArrayList<String> {
            val names = ArrayList<String>()
            // With null capabilities the ?. call yields null, which is not true, so no name is
            // added.
            transports.forEach { (transport, name) -> if (capabilities?.hasTransport(transport) == true) names.add(name) }
            if (names.isEmpty()) names.add("none")
            return names
        }
    }
}
