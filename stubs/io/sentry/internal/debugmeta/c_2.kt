// Stand-in for the Flutter engine's message-channel reply.
package io.sentry.internal.debugmeta

fun interface c_2 {
    fun n(reply: Any?)
}
