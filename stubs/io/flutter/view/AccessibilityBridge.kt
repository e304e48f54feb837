// Stand-in for the Flutter engine's accessibility bridge (k_2) and its delegate (a_2).
package io.flutter.view

import android.view.View
import android.view.accessibility.AccessibilityEvent

class a_2(val a: k_2)

class k_2(val a: View) {
    /** Makes an event of [eventType] for the virtual node [nodeId] of the root view. */
    fun d(nodeId: Int, eventType: Int): AccessibilityEvent {
        val event = AccessibilityEvent(eventType)
        event.packageName = a.context.packageName
        event.setSource(a, nodeId)
        return event
    }

    fun g(nodeId: Int, eventType: Int) = h(d(nodeId, eventType))

    fun h(event: AccessibilityEvent) {
        a.parent?.requestSendAccessibilityEvent(a, event)
    }
}
