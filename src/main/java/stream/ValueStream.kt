/*
 * Suspending push contract: a stream emits each of its values into a sink.
 */
package stream

fun interface ValueSink {
    suspend fun emit(value: Any?)
}

interface ValueStream {
    suspend fun collectInto(sink: ValueSink)
}
