/*
 * Alias for a Kotlin Pair of two untyped, nullable values.
 */
package holder

typealias ObjectPair = Pair<Any?, Any?>
