/* Stand-in for io.aether:fast-meta (the maker's library, not served here): an object that knows its
 * FastFutureContext. */
package io.aether.net.fastMeta;

public interface FastFutureContextGetter {
    FastFutureContext getFastFutureContext();
}
