/* Stand-in for io.aether:fast-meta (the maker's library, not served here): the text that
 * ToString.toString(AString) appends to. Arrays print their elements, ToString values nest. */
package io.aether.utils;

import java.util.Arrays;

public class AString {
    private final StringBuilder sb = new StringBuilder();

    public AString add(Object value) {
        if (value instanceof ToString) {
            ((ToString) value).toString(this);
        } else if (value != null && value.getClass().isArray()) {
            String s = Arrays.deepToString(new Object[]{value});
            sb.append(s, 1, s.length() - 1);
        } else {
            sb.append(value);
        }
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
