/*
 * A snapshot of named values, and a handle that carries one snapshot.
 */
package snapshot

class Snapshot(val values: Map<String, Any?>)

class SnapshotHandle(val snapshot: Snapshot)
