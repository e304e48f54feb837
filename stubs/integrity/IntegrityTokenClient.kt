// Stand-in for Play Integrity: the token is built here from the request and the app's package.
package integrity

import android.content.Context
import java.util.UUID
import tasks.PendingTask
import tasks.PendingTaskImpl

class TokenRequest(val requestHash: String = UUID.randomUUID().toString())

class IntegrityTokenClient(private val context: Context) {
    fun prepareToken(request: TokenRequest): PendingTask =
        PendingTaskImpl().apply { complete("${context.packageName}:${request.requestHash}") }
}
