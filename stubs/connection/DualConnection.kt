// Stand-in for Play services' client made of two connections, reported to the callbacks as one.
package connection

import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import java.util.concurrent.locks.ReentrantLock

interface ConnectionListener {
    fun onConnected(bundle: Bundle?)
    fun onConnectionSuspended(i: Int)
    fun onConnectionFailed(connectionResult: ConnectionResult)
}

class ClientHolder(var client: DualConnection?)

class DualConnection(val callbacks: ConnectionListener) {
    val lock = ReentrantLock()
    var primaryResult: ConnectionResult? = null
    var secondaryResult: ConnectionResult? = null
    var suspended = false
    var connectionHint: Bundle? = null

    fun isConnected() = primaryResult?.isSuccess == true && secondaryResult?.isSuccess == true

    companion object {
        /** Once both halves have a result: connected when both succeeded, else failed with the failing one. */
        fun checkCompletion(connection: DualConnection) {
            val primary = connection.primaryResult ?: return
            val secondary = connection.secondaryResult ?: return
            when {
                !primary.isSuccess -> connection.callbacks.onConnectionFailed(primary)
                !secondary.isSuccess -> connection.callbacks.onConnectionFailed(secondary)
                else -> connection.callbacks.onConnected(connection.connectionHint)
            }
        }

        fun handleSuspension(connection: DualConnection, i: Int) = connection.callbacks.onConnectionSuspended(i)
    }
}
