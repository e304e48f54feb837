// Stand-in for AndroidX's notification builder: f the title, n the text, x the notification's fields.
package androidx.core.app

import android.app.Notification
import android.content.Context

class M_2(private val context: Context, private val channelId: String) {
    var f: CharSequence? = null
    var n: CharSequence? = null
    val x = Notification()

    fun a(): Notification = Notification.Builder(context, channelId)
        .setSmallIcon(context.applicationInfo.icon)
        .setContentTitle(f)
        .setContentText(n)
        .setWhen(x.`when`)
        .setOngoing(true)
        .build()

    companion object {
        /** Cuts a text to the length a notification keeps. */
        fun b(text: CharSequence?): CharSequence? = if (text != null && text.length > 5120) text.subSequence(0, 5120) else text
    }
}
