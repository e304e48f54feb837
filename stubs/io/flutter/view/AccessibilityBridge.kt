// Stand-in for the Flutter engine's accessibility bridge and the handler of its accessibility messages.
package io.flutter.view

import android.view.View
import android.view.accessibility.AccessibilityEvent

class AccessibilityMessageHandler(val bridge: AccessibilityBridge)

class AccessibilityBridge(val rootAccessibilityView: View) {
    /** Makes an event of [eventType] for the virtual node [virtualViewId] of the root view. */
    fun obtainAccessibilityEvent(virtualViewId: Int, eventType: Int): AccessibilityEvent {
        val event = AccessibilityEvent(eventType)
        event.packageName = rootAccessibilityView.context.packageName
        event.setSource(rootAccessibilityView, virtualViewId)
        return event
    }

    fun sendAccessibilityEvent(virtualViewId: Int, eventType: Int) =
        sendAccessibilityEvent(obtainAccessibilityEvent(virtualViewId, eventType))

    /**
     * Sends even when accessibility is off, unlike the engine's bridge, which returns early unless
     * the accessibility manager is enabled.
     */
    fun sendAccessibilityEvent(event: AccessibilityEvent) {
        rootAccessibilityView.parent?.requestSendAccessibilityEvent(rootAccessibilityView, event)
    }
}
