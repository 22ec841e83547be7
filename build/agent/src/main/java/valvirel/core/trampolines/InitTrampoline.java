package valvirel.core.trampolines;

/**
 * Start-up values the taint trampolines read once, supplied by the agent core.
 */
public abstract class InitTrampoline extends BootstrapTrampoline
{
	static InitTrampoline impl;

	protected InitTrampoline()
	{
		// The first instance constructed wins, and later ones are ignored.
		if (impl == null)
			impl = this;
	}

	protected abstract Object initUnsafe();

	protected abstract long initFastHashCodeMask();

	protected abstract boolean initIsUsingObjectHeaderTracing();

	protected abstract boolean isVirtualized();
}
