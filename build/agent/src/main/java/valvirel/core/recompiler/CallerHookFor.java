package valvirel.core.recompiler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Hooks the calls to the named method, handing the calling class to the marked hook method.
 * HookInfoFactory reads it from the hook classes and registers the hook with the recompiler.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CallerHookFor {
	/** The hooked method as "owner.name(descriptor)", e.g. "java/io/File.exists()Z". */
	String method();

	/** The OSes the hook applies on; empty means every OS. */
	OSInfo[] os() default {};

	/** The JREs the hook applies on; empty means every JRE. */
	JREInfo[] jre() default {};

	/** Calling classes, in internal form, whose calls stay unhooked. */
	String[] reject() default {};
}
