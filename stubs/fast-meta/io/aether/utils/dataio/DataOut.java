/* Stand-in for io.aether:fast-meta (the maker's library, not served here): a big-endian writer,
 * every write built on writeByte. */
package io.aether.utils.dataio;

public interface DataOut {
    void writeByte(int value);

    void write(byte[] src);

    default void writeShort(int value) {
        writeByte(value >> 8);
        writeByte(value);
    }

    default void writeInt(int value) {
        writeShort(value >> 16);
        writeShort(value);
    }

    default void writeLong(long value) {
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    default void writeFloat(float value) {
        writeInt(Float.floatToIntBits(value));
    }

    default void writeDouble(double value) {
        writeLong(Double.doubleToLongBits(value));
    }
}
