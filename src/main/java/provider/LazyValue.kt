/*
 * Uses Kotlin's default synchronized lazy, so first calls that race still run a successful factory
 * only once.
 */
package provider

/** Makes its value once, on the first get(). */
class LazyValue(factory: () -> Any) {
    private val value by lazy(factory)

    fun get(): Any = value
}
