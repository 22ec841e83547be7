/*
 * Hooks the static methods of java.lang.Compiler. Each call is forwarded to CompilerBackend with
 * the caller's own arguments, and the backend's result is returned unchanged. The static
 * initializer hook does nothing. No hook reads the guest Tag or the hostThis class; they only
 * match the hook signature.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.lang.CompilerBackend;

/**
 * Hooks for the java.lang.Compiler methods, delegating to the compiler backend.
 *
 */
@Inaccessible
public class CompilerHooks
{

	/**
	 * An empty body here means none of Compiler's own static initializer code runs.
	 */
	@MethodHookFor(method="java/lang/Compiler.<clinit>()V")
	public static void clinit(final Tag guest, final Class hostThis)
	{
		// do nothing
	}


	/**
	 * Whether a class counts as compiled is decided entirely by CompilerBackend.compileClass.
	 */
	@MethodHookFor(method="java/lang/Compiler.compileClass(Ljava/lang/Class;)Z")
	public static boolean compileClass(final Tag guest, final Class hostThis, final Class clazz)
	{
		return CompilerBackend.compileClass(clazz);
	}

	@MethodHookFor(method="java/lang/Compiler.compileClasses(Ljava/lang/String;)Z")
	public static boolean compileClasses(final Tag guest, final Class hostThis, final String string)
	{
		return CompilerBackend.compileClasses(string);
	}

	@MethodHookFor(method="java/lang/Compiler.command(Ljava/lang/Object;)Ljava/lang/Object;")
	public static Object command(final Tag guest, final Class hostThis, final Object any)
	{
		return CompilerBackend.command(any);
	}

	@MethodHookFor(method="java/lang/Compiler.enable()V")
	public static void enable(final Tag guest, final Class hostThis)
	{
		CompilerBackend.enable();
	}

	@MethodHookFor(method="java/lang/Compiler.disable()V")
	public static void disable(final Tag guest, final Class hostThis)
	{
		CompilerBackend.disable();
	}
}
