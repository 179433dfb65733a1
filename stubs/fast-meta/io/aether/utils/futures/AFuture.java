/* Stand-in for io.aether:fast-meta (the maker's library, not served here): a future without a
 * value. */
package io.aether.utils.futures;

public class AFuture extends AbstractFuture {
    public static AFuture make() {
        return new AFuture();
    }

    public void done() {
        complete(null, null);
    }
}
