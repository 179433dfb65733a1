/* Stand-in for io.aether:fast-meta (the maker's library, not served here): a value that writes its
 * text into an AString; toString2 gives that text. */
package io.aether.utils;

public interface ToString {
    void toString(AString sb);

    default String toString2() {
        AString sb = new AString();
        toString(sb);
        return sb.toString();
    }
}
