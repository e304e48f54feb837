/*
 * A snapshot factory contract, and a source whose snapshot copies its name-to-instance map into a
 * new HashMap.
 */
package inject

import snapshot.Snapshot

interface SnapshotFactory {
    fun createSnapshot(): Any
}

/** Holds instances by name; a snapshot is a copy of them. */
class InstanceSource(private val instances: Map<String, Any?>) {
    fun createSnapshot(): Any = Snapshot(HashMap(instances))
}
