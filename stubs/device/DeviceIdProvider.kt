// Stand-in for a utility library's device id.
package device

import com.blankj.utilcode.util.SPUtils
import java.util.UUID

object DeviceIdProvider {
    var cachedId: String? = null

    /** prefix + a UUID of [id] (random when [id] is empty) without dashes; stored and cached. */
    fun buildId(prefix: String, id: String): String {
        val uuid = if (id.isEmpty()) UUID.randomUUID() else UUID.nameUUIDFromBytes(id.toByteArray())
        val udid = prefix + uuid.toString().replace("-", "")
        SPUtils.getInstance().sp.edit().putString("KEY_UDID", udid).apply()
        cachedId = udid
        return udid
    }
}
