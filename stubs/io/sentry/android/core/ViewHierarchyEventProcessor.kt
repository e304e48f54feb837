// Stand-in for Sentry's Android part: the nodes of a view hierarchy.
package io.sentry.android.core

import android.view.View
import android.view.ViewGroup
import io.sentry.protocol.ViewHierarchyNode

object ViewHierarchyEventProcessor {
    /** One node: the view's type, position, size, visibility and alpha. */
    fun viewToNode(view: View): ViewHierarchyNode {
        val node = ViewHierarchyNode()
        node.type = view.javaClass.name
        node.x = view.x.toDouble()
        node.y = view.y.toDouble()
        node.width = view.width.toDouble()
        node.height = view.height.toDouble()
        node.visibility = when (view.visibility) {
            View.VISIBLE -> "visible"
            View.INVISIBLE -> "invisible"
            else -> "gone"
        }
        node.alpha = view.alpha.toDouble()
        return node
    }

    /** Gives [node] the nodes of the children of [view], recursively. */
    fun addChildren(view: View, node: ViewHierarchyNode, exporters: List<*>) {
        // The exporters are ignored here, while Sentry first offers each view to them, for example
        // for Compose content.
        if (view !is ViewGroup) return
        val children = ArrayList<ViewHierarchyNode>(view.childCount)
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            val childNode = viewToNode(child)
            children.add(childNode)
            addChildren(child, childNode, exporters)
        }
        node.children = children
    }
}
