/* Stand-in for io.aether:fast-meta (the maker's library, not served here): turns bytes into other
 * bytes, such as encryption or decryption. */
package io.aether.net.fastMeta;

@FunctionalInterface
public interface BytesConverter {
    byte[] apply(byte[] data);
}
