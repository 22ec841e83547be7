package valvirel.core.recompiler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Replaces each call site of the named method by a call to the marked hook method.
 * HookInfoFactory reads it from the hook classes and registers the hook with the recompiler.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InvokeHookFor {
	/** The hooked method as "owner.name(descriptor)", e.g. "java/io/File.exists()Z". */
	String method();

	/** The OSes the hook applies on; empty means every OS. */
	OSInfo[] os() default {};

	/** The JREs the hook applies on; empty means every JRE. */
	JREInfo[] jre() default {};

	/** Further receiver types whose calls to the same method are hooked too. */
	String[] types() default {};

	/** Calling classes, in internal form, whose calls stay unhooked. */
	String[] reject() default {};
}
