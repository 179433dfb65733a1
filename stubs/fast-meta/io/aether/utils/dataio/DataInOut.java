/* Stand-in for io.aether:fast-meta (the maker's library, not served here): a growing byte buffer
 * that is written at its end and read from its start. */
package io.aether.utils.dataio;

import java.util.Arrays;

public class DataInOut implements DataIn, DataOut {
    private byte[] data;
    private int readPos;
    private int writePos;

    public DataInOut() {
        this(new byte[32], 0);
    }

    DataInOut(byte[] data, int length) {
        this.data = data;
        this.writePos = length;
    }

    @Override
    public void writeByte(int value) {
        if (writePos == data.length) {
            data = Arrays.copyOf(data, Math.max(32, data.length * 2));
        }
        data[writePos++] = (byte) value;
    }

    @Override
    public void write(byte[] src) {
        for (byte b : src) {
            writeByte(b);
        }
    }

    @Override
    public byte readByte() {
        if (readPos >= writePos) {
            throw new IllegalStateException("No more data: " + writePos + " bytes read");
        }
        return data[readPos++];
    }

    @Override
    public void read(byte[] dst) {
        for (int i = 0; i < dst.length; i++) {
            dst[i] = readByte();
        }
    }

    @Override
    public boolean isReadable() {
        return readPos < writePos;
    }

    /** The bytes written and not read yet. */
    public byte[] toArray() {
        return Arrays.copyOfRange(data, readPos, writePos);
    }
}
