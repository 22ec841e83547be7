/*
 * Sends calls to Package.defineSystemPackage on the listed runtimes to a subclass. The first
 * subclass instance constructed is stored in a static field, and the static hook passes name and
 * jar to it and returns its result.
 */
package valvirel.core.trampolines;

import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;

public abstract class JavaLangTrampoline extends BootstrapTrampoline
{
	protected JavaLangTrampoline()
	{
		// Later instances leave the stored target unchanged, so the first one constructed keeps
		// handling every call.
		if (impl == null)
			impl = this;
	}

	protected abstract Object defineSystemPackageImpl(String name, String jar);

	@EnterHookFor(
		method = "java/lang/Package.defineSystemPackage(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Package;",
		jre = {JREInfo.JROCKIT_4, JREInfo.JROCKIT_5, JREInfo.ANY_6})
	public static Object defineSystemPackage(Object proxy, Class self, String name, String jar)
	{
		return impl.defineSystemPackageImpl(name, jar);
	}

	private static JavaLangTrampoline impl;
}
