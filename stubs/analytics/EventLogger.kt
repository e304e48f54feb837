// Stand-in for the app-events SDK: each event is written to the log with its parameters.
package analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class EventLogger(context: Context, applicationId: String?) {
    fun logImplicit(eventName: String, parameters: Bundle?) =
        logEvent(eventName, parameters?.keySet()?.associateWith { @Suppress("DEPRECATION") parameters.get(it) })

    companion object {
        fun logEvent(eventName: String, parameters: Map<*, *>?) {
            Log.i("EventLogger", "$eventName ${parameters ?: emptyMap<Any, Any>()}")
        }
    }
}
