/*
 * Alias for a cancellable coroutine continuation that resumes with a T.
 */
package async

typealias SuspendedCall<T> = kotlinx.coroutines.CancellableContinuation<T>
