/*
 * Plain holders: a source that hands back its entry list, and a bundle of entries with optional
 * options.
 */
package config

class EntrySource(private val items: List<Any?>) {
    fun entries(): List<Any?> = items
}

class ConfigOptions

class ConfigBundle {
    var entries: List<Any?> = emptyList()
    var options: ConfigOptions? = null
}
