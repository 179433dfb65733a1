/* Stand-in for io.aether:fast-meta (the maker's library, not served here): a future of a value. */
package io.aether.utils.futures;

public class ARFuture<T> extends AbstractFuture {
    public static <T> ARFuture<T> make() {
        return new ARFuture<>();
    }

    public void done(T value) {
        complete(value, null);
    }

    /** The value; throws when the future has not ended or has failed. */
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) value();
    }
}
