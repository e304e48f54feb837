// Stand-in for a channel-payload library: reads the payload kept in an APK Signing Block.
package apk

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ApkPayloadReader {
    private const val PAYLOAD_ID = 0x71777777
    private const val EOCD_SIGNATURE = 0x06054b50
    private const val MAGIC = "APK Sig Block 42"

    /** The UTF-8 payload stored under [PAYLOAD_ID]; null when the file has no block or no such entry. */
    fun readPayload(apk: File): String? = try {
        RandomAccessFile(apk, "r").use { read(it) }
    } catch (e: IOException) {
        null
    }

    private fun read(file: RandomAccessFile): String? {
        val tail = bytes(file, maxOf(0L, file.length() - 65557), minOf(file.length(), 65557L).toInt())
        val eocd = (tail.capacity() - 22 downTo 0).firstOrNull { tail.getInt(it) == EOCD_SIGNATURE } ?: return null
        val centralDirectory = tail.getInt(eocd + 16).toLong() and 0xffffffffL
        if (centralDirectory < 32) return null
        val footer = bytes(file, centralDirectory - 24, 24)
        if (String(footer.array(), 8, 16, Charsets.US_ASCII) != MAGIC) return null
        // The size counts the pairs, this footer and not its own leading copy.
        val size = footer.getLong(0)
        if (size < 24 || size > centralDirectory - 8) return null
        val pairs = bytes(file, centralDirectory - size, (size - 24).toInt())
        while (pairs.remaining() >= 12) {
            val length = pairs.getLong().toInt() - 4
            val id = pairs.getInt()
            if (length < 0 || length > pairs.remaining()) return null
            if (id == PAYLOAD_ID) return String(pairs.array(), pairs.position(), length, Charsets.UTF_8)
            pairs.position(pairs.position() + length)
        }
        return null
    }

    private fun bytes(file: RandomAccessFile, offset: Long, length: Int): ByteBuffer {
        val buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN)
        file.seek(offset)
        file.readFully(buffer.array())
        return buffer
    }
}
