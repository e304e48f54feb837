// Stand-in for the app-events SDK's core and its settings.
package sdk

class SdkCore {
    companion object {
        val INSTANCE = SdkCore()

        fun graphApiVersion() = "v18.0"
    }
}

object SdkFlags {
    var autoLogEvents = true

    fun autoLogEnabled() = autoLogEvents
}
