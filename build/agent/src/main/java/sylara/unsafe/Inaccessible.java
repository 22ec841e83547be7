package sylara.unsafe;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class or member that reaches JDK members which are not public. The recompiler and the
 * obfuscation keep rules treat it as one that must not be touched from application code.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Inaccessible {
}
