/* Stand-in for io.aether:fast-meta (the maker's library, not served here): a consumer of one value. */
package io.aether.utils.interfaces;

@FunctionalInterface
public interface AConsumer<T> {
    void accept(T value);
}
