/*
 * Single-method callback that is told the new integer state after a change.
 */
package ui

fun interface StateCallback {
    fun onStateChanged(state: Int)
}
