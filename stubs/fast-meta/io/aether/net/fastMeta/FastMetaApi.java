/* Stand-in for io.aether:fast-meta (the maker's library, not served here): the META of a generated
 * API. makeLocal reads calls from the data and carries them out on the local implementation;
 * makeRemote gives the caller's side, which writes calls into the context's remote data. */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;

public interface FastMetaApi<L, R> {
    void makeLocal(FastFutureContext context, DataIn in, L localApi);

    R makeRemote(FastFutureContext context);
}
