/* Stand-in for io.aether:fast-meta (the maker's library, not served here): marks a value that may
 * be null. */
package io.aether.net.fastMeta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface MNullable {
}
