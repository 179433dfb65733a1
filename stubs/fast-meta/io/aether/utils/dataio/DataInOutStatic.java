/* Stand-in for io.aether:fast-meta (the maker's library, not served here): a DataInOut over the
 * given bytes, read from their start. */
package io.aether.utils.dataio;

public class DataInOutStatic extends DataInOut {
    public DataInOutStatic(byte[] data) {
        super(data, data.length);
    }
}
