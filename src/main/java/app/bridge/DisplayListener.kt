/*
 * Single-method callback that is handed a Display when one is reported.
 */
package app.bridge

import android.view.Display

fun interface DisplayListener {
    fun onDisplayChanged(display: Display)
}
