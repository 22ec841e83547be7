package valvirel.core.env;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Keeps the marked field, method or constructor under its own name when the jars are shrunk and obfuscated,
 * because it is reached by name (reflection, hooks or native code).
 */
@Retention(RetentionPolicy.CLASS)
public @interface KeepClassMember {
}
