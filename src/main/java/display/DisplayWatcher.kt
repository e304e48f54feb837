/*
 * Contract for handing a display to a listener, and for resetting.
 */
package display

import app.bridge.DisplayListener

interface DisplayWatcher {
    fun applyDisplay(listener: DisplayListener)
    fun reset()
}
