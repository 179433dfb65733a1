/* Stand-in for io.aether:fast-meta (the maker's library, not served here): how values of one type
 * are written to and read from bytes. */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

public interface FastMetaType<T> {
    void serialize(FastFutureContext context, T obj, DataOut out);

    T deserialize(FastFutureContext context, DataIn in);
}
