// Stand-in for Flutter's StandardMessageCodec: an own tagged binary encoding of the values channels carry.
package messaging

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * Round-trips null, booleans, ints, longs, doubles, strings, byte arrays, lists and maps. Each
 * value is a tag byte followed by its big-endian payload; lengths are ints.
 */
class DefaultMessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val bytes = ByteArrayOutputStream()
        writeValue(DataOutputStream(bytes), message)
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    /**
     * Flutter's StandardMessageCodec throws when bytes remain after the value; here trailing bytes
     * go unchecked and an empty buffer gives null.
     */
    fun decodeMessage(message: ByteBuffer?): Any? {
        // Reads a duplicate so the caller's buffer keeps its position.
        if (message == null || !message.hasRemaining()) return null
        return readValue(message.duplicate())
    }

    fun writeValue(out: DataOutputStream, value: Any?) {
        // Floats, shorts and typed arrays, which Flutter's codec also writes, throw here.
        when (value) {
            null -> out.writeByte(NULL)
            true -> out.writeByte(TRUE)
            false -> out.writeByte(FALSE)
            is Int -> {
                out.writeByte(INT)
                out.writeInt(value)
            }
            is Long -> {
                out.writeByte(LONG)
                out.writeLong(value)
            }
            is Double -> {
                out.writeByte(DOUBLE)
                out.writeDouble(value)
            }
            is String -> {
                val bytes = value.toByteArray(Charsets.UTF_8)
                out.writeByte(STRING)
                // Sizes are always four bytes here; Flutter's codec writes sizes below 254 in one
                // byte and pads before doubles.
                out.writeInt(bytes.size)
                out.write(bytes)
            }
            is ByteArray -> {
                out.writeByte(BYTES)
                out.writeInt(value.size)
                out.write(value)
            }
            is List<*> -> {
                out.writeByte(LIST)
                out.writeInt(value.size)
                for (item in value) writeValue(out, item)
            }
            is Map<*, *> -> {
                out.writeByte(MAP)
                out.writeInt(value.size)
                for ((key, item) in value) {
                    writeValue(out, key)
                    writeValue(out, item)
                }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    fun readValue(buffer: ByteBuffer): Any? {
        return when (val tag = buffer.get().toInt()) {
            NULL -> null
            TRUE -> true
            FALSE -> false
            INT -> buffer.getInt()
            LONG -> buffer.getLong()
            DOUBLE -> buffer.getDouble()
            STRING -> String(readBytes(buffer), Charsets.UTF_8)
            BYTES -> readBytes(buffer)
            LIST -> MutableList(buffer.getInt()) { readValue(buffer) }
            MAP -> {
                val map = LinkedHashMap<Any?, Any?>()
                repeat(buffer.getInt()) { map[readValue(buffer)] = readValue(buffer) }
                map
            }
            else -> throw IllegalArgumentException("Message corrupted: tag $tag")
        }
    }

    private fun readBytes(buffer: ByteBuffer): ByteArray {
        val bytes = ByteArray(buffer.getInt())
        buffer.get(bytes)
        return bytes
    }

    companion object {
        @JvmField
        val INSTANCE = DefaultMessageCodec()

        private const val NULL = 0
        private const val TRUE = 1
        private const val FALSE = 2
        private const val INT = 3
        private const val LONG = 4
        private const val DOUBLE = 6
        private const val STRING = 7
        private const val BYTES = 8
        private const val LIST = 12
        private const val MAP = 13
    }
}
