// Stand-in for the app-events SDK's uri helper.
package sdkutil

import android.net.Uri
import android.os.Bundle

object UriHelper {
    var domain = "facebook.com"

    fun dialogAuthority() = "m.$domain"

    /** An https uri whose query holds the bundle's entries. */
    fun buildUri(authority: String, path: String, parameters: Bundle): Uri {
        val builder = Uri.Builder().scheme("https").authority(authority).path(path)
        for (key in parameters.keySet()) {
            @Suppress("DEPRECATION")
            parameters.get(key)?.let { builder.appendQueryParameter(key, it.toString()) }
        }
        return builder.build()
    }
}
