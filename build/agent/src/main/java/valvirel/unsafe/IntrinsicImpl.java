package valvirel.unsafe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a guest method that stands in for a JDK intrinsic. IntrinsicImplConsumer turns each marked
 * method of a class under "valvirel/" into an invoke hook for the method named by alias.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface IntrinsicImpl {
	/** The replaced method as "owner.name(descriptor)", e.g. "java/lang/Character.isDigit(C)Z". */
	String alias();
}
