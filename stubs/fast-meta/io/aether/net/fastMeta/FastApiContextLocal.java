/* Stand-in for io.aether:fast-meta (the maker's library, not served here): a context bound to the
 * local implementation of an API. */
package io.aether.net.fastMeta;

public class FastApiContextLocal<T> extends FastFutureContext {
    public final T localApi;

    public FastApiContextLocal(T localApi) {
        this.localApi = localApi;
    }
}
