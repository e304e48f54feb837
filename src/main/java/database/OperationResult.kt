/*
 * Reply contract for a database operation: a serializable value, or an SQLite error with details.
 */
package database

import java.io.Serializable

interface OperationResult {
    fun sendReply(reply: Serializable?)
    fun reportSqliteError(message: String?, details: HashMap<*, *>?)
}
