package valvirel.core.recompiler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Calls the marked hook method on entry to the named method.
 * HookInfoFactory reads it from the hook classes and registers the hook with the recompiler.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnterHookFor {
	/** The hooked method as "owner.name(descriptor)", e.g. "java/io/File.exists()Z". */
	String method();

	/** The OSes the hook applies on; empty means every OS. */
	OSInfo[] os() default {};

	/** The JREs the hook applies on; empty means every JRE. */
	JREInfo[] jre() default {};

	/** Whether the hook also applies to methods that override the hooked one. */
	boolean override() default false;
}
