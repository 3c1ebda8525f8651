/*
 * Reads bytes from a Delegate in chunks, advancing position by the count actually read. A chunk's
 * size is capped by maxLength minus the bytes the caller already used, by packetLength unless it
 * is -1, and by the bytes left before dataLength. readChunk also keeps the chunk inside the
 * current packet, counted from offset, while readBlock skips that check.
 */
package protocol;

import java.io.IOException;

import util.Delegate;

public final class PacketReader {
    public int dataLength;
    public final Delegate stream;
    public int packetLength = -1;
    public int maxLength = 20;
    public int offset = 0;
    public int position = 0;
    public boolean eof;


    public PacketReader(Delegate dataSource) {
        this.stream = dataSource;

        this.eof = false;
    }

    // Reads up to maxLength - bytesConsumed bytes, capped by the remaining packet and data length.
    public final byte[] readChunk(int bytesConsumed) throws IOException {
        int limit = this.packetLength == -1 ? this.dataLength : this.packetLength;
        // For example, with maxLength 20, bytesConsumed 3 and packetLength 100, size starts at 17.
        // If bytesConsumed exceeds maxLength, size goes negative and the array allocation below
        // throws NegativeArraySizeException.
        int size = Math.min(limit, this.maxLength - bytesConsumed);
        if (this.packetLength != -1) {
            // Counts the bytes of this packet already read. With offset 0, position 95 and
            // packetLength 100, a 17-byte request is cut to 5.
            int consumed = this.position - this.offset;
            if (consumed + size > this.packetLength) {
                size = this.packetLength - consumed;
            }
        }

        if (this.position + size > this.dataLength) {
            size = this.dataLength - this.position;
        }

        byte[] buffer = new byte[size];

        int read = stream.read(buffer, this.position, size);
        // A negative count fails the read. A short read returns only the bytes read and advances
        // position by that amount.
        if (read < 0) {
            throw new IOException("read data failed");
        }

        byte[] buf = new byte[read];
        System.arraycopy(buffer, 0, buf, 0, read);
        this.position += read;
        return buf;
    }

    public final byte[] readBlock(int bytesConsumed) throws IOException {
        int limit = this.packetLength == -1 ? this.dataLength : this.packetLength;
        int size = Math.min(limit, this.maxLength - bytesConsumed);
        if (this.position + size > this.dataLength) {
            size = this.dataLength - this.position;
        }

        byte[] buffer = new byte[size];

        int read = stream.read(buffer, this.position, size);
        if (read < 0) {
            throw new IOException("read data failed");
        }

        byte[] buf = new byte[read];
        System.arraycopy(buffer, 0, buf, 0, read);
        this.position += read;
        return buf;
    }
}
