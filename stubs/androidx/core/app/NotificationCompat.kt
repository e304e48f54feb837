// Stand-in for AndroidX's notification builder: the title, the text and the notification's fields.
package androidx.core.app

import android.app.Notification
import android.content.Context

class NotificationCompat {
    class Builder(private val context: Context, private val channelId: String) {
        var mContentTitle: CharSequence? = null
        var mContentText: CharSequence? = null
        val mNotification = Notification()

        /**
         * Every notification built here is ongoing and takes the app's icon as its small icon,
         * unlike AndroidX, which sets neither unless asked.
         */
        fun build(): Notification = Notification.Builder(context, channelId)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(mContentTitle)
            .setContentText(mContentText)
            .setWhen(mNotification.`when`)
            .setOngoing(true)
            .build()

        companion object {
            /** Cuts a text to the length a notification keeps. */
            fun limitCharSequenceLength(text: CharSequence?): CharSequence? =
                if (text != null && text.length > 5120) text.subSequence(0, 5120) else text
        }
    }
}
