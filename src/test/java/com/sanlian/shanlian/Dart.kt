/*
 * Test helpers that play the Dart side: they send an encoded call through the activity's
 * messenger, or through a bare ResultSender, and decode the reply with the same codec.
 */
package com.sanlian.shanlian

import android.os.Looper
import app.bridge.ProxyHandler
import channel.IncomingCall
import engine.MessengerDelegate
import java.nio.ByteBuffer
import methodcall.InvocationChannel
import org.robolectric.Shadows.shadowOf
import reply.ResultSender

/**
 * The engine's messenger is a ProxyHandler around the delegate, so unwrapping it reaches the
 * object that dispatches calls and records what went to Dart.
 */
fun MainActivity.messengerDelegate() = (engineBinding.messenger as ProxyHandler).target as MessengerDelegate

/**
 * Plays the Dart side: sends the call on "ShanLian" and decodes the reply, [value] for a success,
 * [code, message, details] for an error, null for not implemented or no reply.
 */
fun MainActivity.callDart(method: String, arguments: Any? = null): Any? {
    var reply: ByteBuffer? = null
    messengerDelegate().dispatch("ShanLian", InvocationChannel.encode(IncomingCall(method, arguments))) { reply = it }
    // Replies posted to the main looper arrive only after it is idled, so this runs before
    // decoding.
    shadowOf(Looper.getMainLooper()).idle()
    return InvocationChannel.decode(reply)
}

/** Decodes what [send] replies through a ResultSender, as [callDart] does. */
fun replyOf(send: (ResultSender) -> Unit): Any? {
    var reply: ByteBuffer? = null
    // Decoding follows as soon as send returns, so a reply made later is missed.
    send(ResultSender { reply = it })
    return InvocationChannel.decode(reply)
}
