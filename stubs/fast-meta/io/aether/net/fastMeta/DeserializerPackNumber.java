/* Stand-in for io.aether:fast-meta (the maker's library, not served here): reads a number that
 * SerializerPackNumber wrote. */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;

public final class DeserializerPackNumber {
    public static final DeserializerPackNumber INSTANCE = new DeserializerPackNumber();

    public Long put(DataIn in) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.readUByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
}
