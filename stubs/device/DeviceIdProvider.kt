// Stand-in for a utility library's device id.
package device

import com.google.android.gms.internal.auth.m_2
import java.util.UUID

object DeviceIdProvider {
    var cachedId: String? = null

    /** prefix + a UUID of [id] (random when [id] is empty) without dashes; stored and cached. */
    fun buildId(prefix: String, id: String): String {
        val uuid = if (id.isEmpty()) UUID.randomUUID() else UUID.nameUUIDFromBytes(id.toByteArray())
        val udid = prefix + uuid.toString().replace("-", "")
        m_2.q().a.edit().putString("KEY_UDID", udid).apply()
        cachedId = udid
        return udid
    }
}
