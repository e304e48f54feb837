package database

import java.io.Serializable

interface OperationResult {
    fun sendReply(reply: Serializable?)
    fun reportSqliteError(str: String?, arrayList: HashMap<*, *>?)
}
