/* Stand-in for io.aether:fast-meta (the maker's library, not served here): writes a number in a
 * variable length, seven bits a byte, lowest first, the top bit set on every byte but the last. */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataOut;

public final class SerializerPackNumber {
    public static final SerializerPackNumber INSTANCE = new SerializerPackNumber();

    public void put(DataOut out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte((int) value);
    }
}
