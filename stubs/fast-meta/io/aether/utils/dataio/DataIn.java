/* Stand-in for io.aether:fast-meta (the maker's library, not served here): a big-endian reader,
 * every read built on readByte. */
package io.aether.utils.dataio;

public interface DataIn {
    byte readByte();

    /** Fills the whole array. */
    void read(byte[] dst);

    boolean isReadable();

    default int readUByte() {
        return readByte() & 0xFF;
    }

    default short readShort() {
        return (short) ((readUByte() << 8) | readUByte());
    }

    default int readInt() {
        return (readShort() << 16) | (readShort() & 0xFFFF);
    }

    default long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    default float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    default double readDouble() {
        return Double.longBitsToDouble(readLong());
    }
}
