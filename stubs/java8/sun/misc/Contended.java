/*
 * Compile-only signature stand-in for the Java 8 class of the same name, which JDK 17 no longer has.
 * The guest library compiles against it; at run time the guest JRE provides the real class.
 */
package sun.misc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Asks the VM to pad a field or class against false sharing; fields of one group share padding. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface Contended {
	String value() default "";
}
