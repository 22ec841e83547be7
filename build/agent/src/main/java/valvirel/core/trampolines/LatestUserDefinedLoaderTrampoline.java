/*
 * Forwards latestUserDefinedLoader calls, with the current loader, to a subclass instance stored
 * in a static field.
 */
package valvirel.core.trampolines;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

@KeepClass
public abstract class LatestUserDefinedLoaderTrampoline extends BootstrapTrampoline
{
	protected LatestUserDefinedLoaderTrampoline()
	{
		// There is no null guard here, so each new instance replaces the previous one and the last
		// one constructed receives all calls.
		impl = this;
	}

	protected abstract ClassLoader latestUserDefinedLoaderImpl(ClassLoader currentLoader);

	@KeepClassMember
	public static ClassLoader latestUserDefinedLoader(ClassLoader currentLoader) throws Throwable
	{
		return impl.latestUserDefinedLoaderImpl(currentLoader);
	}

	private static LatestUserDefinedLoaderTrampoline impl;
}
