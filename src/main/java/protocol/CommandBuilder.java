package protocol;

import java.nio.ByteBuffer;

public final class CommandBuilder {
    public static final byte[] header = {
            (byte) 0xcc, (byte) 0xaa, 0x55, (byte) 0xee, 0x12, 0x19, (byte) 0xe4
    };

    /**
     * Bumped once per query. As a byte it wraps from 127 to -128.
     */
    public byte sequence;

    // Two bytes: the given value followed by a zero byte.
    public static byte[] encode(byte key) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(key);
        buffer.put((byte) 0x00);
        return buffer.array();
    }
}
