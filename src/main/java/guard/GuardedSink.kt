/*
 * Guards one collection: releaseIntercepted sets a flag that each emit checks first, so a late
 * emit throws IllegalStateException before the wrapped sink sees the value.
 */
package guard

import kotlin.coroutines.CoroutineContext
import stream.ValueSink

/** Passes values to [sink] until released; a value after the release is an error. */
class GuardedSink(private val sink: ValueSink, val context: CoroutineContext) : ValueSink {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "The sink was released" }
        sink.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
