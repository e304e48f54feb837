// Stand-in for the VPN core's client-side types: the command client's handler and what it is handed.
package io.nekohasekai.libbox

import java.util.Locale

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
    fun len(): Int
}

class OutboundGroup

interface OutboundGroupIterator {
    fun hasNext(): Boolean
    fun next(): OutboundGroup
}

class Connections

class StatusMessage(var uplink: Long, var downlink: Long, var uplinkTotal: Long, var downlinkTotal: Long)

interface CommandClientHandler {
    fun connected()
    fun disconnected(str: String?)
    fun clearLogs()
    fun writeLogs(message: StringIterator?)
    fun writeStatus(message: StatusMessage?)
    fun writeGroups(message: OutboundGroupIterator?)
    fun initializeClashMode(modeList: StringIterator, currentMode: String)
    fun updateClashMode(newMode: String)
    fun writeConnections(message: Connections?)
}

object Libbox {
    private val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB", "EB")

    /** Bytes in units of 1024, one decimal above a kilobyte: 1536 is "1.5 KB". */
    fun formatBytes(bytes: Long): String {
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "$bytes B" else String.format(Locale.ROOT, "%.1f %s", value, units[unit])
    }
}
