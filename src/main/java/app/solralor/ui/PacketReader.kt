package app.solralor.ui

/**
 * Reads the fields of one MySQL packet in order. Integers are little-endian.
 */
internal class PacketReader(private val data: ByteArray) {
    private var position = 0

    fun remaining(): Int = data.size - position

    fun readUnsignedByte(): Int = data[position++].toInt() and 0xff

    fun readUnsignedShort(): Int = readUnsignedByte() or (readUnsignedByte() shl 8)

    fun readBytes(count: Int): ByteArray = data.copyOfRange(position, position + count).also { position += count }

    /** Reads up to the next zero byte, which is skipped, or to the end. */
    fun readNullTerminatedString(): String {
        var end = position
        while (end < data.size && data[end].toInt() != 0) end++
        return data.copyOfRange(position, end).decodeToString().also { position = minOf(end + 1, data.size) }
    }

    /** A first byte of 0xFC, 0xFD or 0xFE is followed by 2, 3 or 8 bytes; a smaller one is the value. */
    fun readLengthEncodedInt(): Long {
        val size = when (val first = readUnsignedByte()) {
            0xfc -> 2
            0xfd -> 3
            0xfe -> 8
            else -> return first.toLong()
        }
        return (0 until size).fold(0L) { value, i -> value or (readUnsignedByte().toLong() shl (8 * i)) }
    }

    /** A length-encoded string; 0xFB in place of the length is SQL NULL. */
    fun readLengthEncodedBytes(): ByteArray? {
        if (remaining() > 0 && (data[position].toInt() and 0xff) == 0xfb) {
            position++
            return null
        }
        return readBytes(readLengthEncodedInt().toInt())
    }
}
