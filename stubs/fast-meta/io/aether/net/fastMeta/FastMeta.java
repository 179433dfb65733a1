/* Stand-in for io.aether:fast-meta (the maker's library, not served here): the metas of the basic
 * types. Numbers are big-endian, booleans one byte, strings and arrays a packed length first,
 * strings in UTF-8, a UUID two longs, a URI its text, a date its milliseconds. */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class FastMeta {
    private FastMeta() {
    }

    private static <T> FastMetaType<T> meta(BiConsumer<DataOut, T> writer, Function<DataIn, T> reader) {
        return new FastMetaType<>() {
            @Override
            public void serialize(FastFutureContext context, T obj, DataOut out) {
                writer.accept(out, obj);
            }

            @Override
            public T deserialize(FastFutureContext context, DataIn in) {
                return reader.apply(in);
            }
        };
    }

    private static void writeLength(DataOut out, int length) {
        SerializerPackNumber.INSTANCE.put(out, length);
    }

    private static int readLength(DataIn in) {
        return DeserializerPackNumber.INSTANCE.put(in).intValue();
    }

    public static final FastMetaType<Byte> META_BYTE = meta((out, v) -> out.writeByte(v), DataIn::readByte);
    public static final FastMetaType<Short> META_SHORT = meta((out, v) -> out.writeShort(v), DataIn::readShort);
    public static final FastMetaType<Integer> META_INT = meta(DataOut::writeInt, DataIn::readInt);
    public static final FastMetaType<Long> META_LONG = meta(DataOut::writeLong, DataIn::readLong);
    public static final FastMetaType<Float> META_FLOAT = meta(DataOut::writeFloat, DataIn::readFloat);
    public static final FastMetaType<Double> META_DOUBLE = meta(DataOut::writeDouble, DataIn::readDouble);
    public static final FastMetaType<Boolean> META_BOOLEAN = meta((out, v) -> out.writeByte(v ? 1 : 0), in -> in.readByte() != 0);
    public static final FastMetaType<Long> META_PACK = meta(SerializerPackNumber.INSTANCE::put, DeserializerPackNumber.INSTANCE::put);
    public static final FastMetaType<Date> META_DATE = meta((out, v) -> out.writeLong(v.getTime()), in -> new Date(in.readLong()));
    public static final FastMetaType<UUID> META_UUID = meta((out, v) -> {
        out.writeLong(v.getMostSignificantBits());
        out.writeLong(v.getLeastSignificantBits());
    }, in -> new UUID(in.readLong(), in.readLong()));
    public static final FastMetaType<byte[]> META_ARRAY_BYTE = meta((out, v) -> {
        writeLength(out, v.length);
        out.write(v);
    }, in -> {
        byte[] v = new byte[readLength(in)];
        in.read(v);
        return v;
    });
    public static final FastMetaType<String> META_STRING = meta(
            (out, v) -> META_ARRAY_BYTE.serialize(null, v.getBytes(StandardCharsets.UTF_8), out),
            in -> new String(META_ARRAY_BYTE.deserialize(null, in), StandardCharsets.UTF_8));
    public static final FastMetaType<URI> META_URI = meta(
            (out, v) -> META_STRING.serialize(null, v.toString(), out),
            in -> URI.create(META_STRING.deserialize(null, in)));
    public static final FastMetaType<boolean[]> META_ARRAY_BOOLEAN = meta((out, v) -> {
        writeLength(out, v.length);
        for (boolean e : v) out.writeByte(e ? 1 : 0);
    }, in -> {
        boolean[] v = new boolean[readLength(in)];
        for (int i = 0; i < v.length; i++) v[i] = in.readByte() != 0;
        return v;
    });
    public static final FastMetaType<short[]> META_ARRAY_SHORT = meta((out, v) -> {
        writeLength(out, v.length);
        for (short e : v) out.writeShort(e);
    }, in -> {
        short[] v = new short[readLength(in)];
        for (int i = 0; i < v.length; i++) v[i] = in.readShort();
        return v;
    });
    public static final FastMetaType<int[]> META_ARRAY_INT = meta((out, v) -> {
        writeLength(out, v.length);
        for (int e : v) out.writeInt(e);
    }, in -> {
        int[] v = new int[readLength(in)];
        for (int i = 0; i < v.length; i++) v[i] = in.readInt();
        return v;
    });
    public static final FastMetaType<long[]> META_ARRAY_LONG = meta((out, v) -> {
        writeLength(out, v.length);
        for (long e : v) out.writeLong(e);
    }, in -> {
        long[] v = new long[readLength(in)];
        for (int i = 0; i < v.length; i++) v[i] = in.readLong();
        return v;
    });
    public static final FastMetaType<UUID[]> META_ARRAY_UUID = meta((out, v) -> {
        writeLength(out, v.length);
        for (UUID e : v) META_UUID.serialize(null, e, out);
    }, in -> {
        UUID[] v = new UUID[readLength(in)];
        for (int i = 0; i < v.length; i++) v[i] = META_UUID.deserialize(null, in);
        return v;
    });
    public static final FastMetaType<URI[]> META_ARRAY_URI = meta((out, v) -> {
        writeLength(out, v.length);
        for (URI e : v) META_URI.serialize(null, e, out);
    }, in -> {
        URI[] v = new URI[readLength(in)];
        for (int i = 0; i < v.length; i++) v[i] = META_URI.deserialize(null, in);
        return v;
    });
}
