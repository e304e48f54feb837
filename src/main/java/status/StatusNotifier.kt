/*
 * Builds the status notification lazily: the first access creates a low-importance channel and a
 * builder tied to it, and later accesses reuse that builder.
 */
package status

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

/** The status notification; its builder is made, with its channel, on first use. */
class StatusNotifier(val context: Context) {
    val notificationBuilder: Lazy<NotificationCompat.Builder> = lazy {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("status", "Status", NotificationManager.IMPORTANCE_LOW))
        // The builder's channel id must match the id of the channel made above.
        NotificationCompat.Builder(context, "status")
    }
}
