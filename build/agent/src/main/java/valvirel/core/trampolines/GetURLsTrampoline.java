package valvirel.core.trampolines;

import java.net.URL;
import java.net.URLClassLoader;

import valvirel.core.recompiler.ExitHookFor;

/**
 * Hands the URLs that URLClassLoader.getURLs returns to the implementation, which may leave out
 * the agent's own class path entries.
 */
public abstract class GetURLsTrampoline extends BootstrapTrampoline
{
	private static GetURLsTrampoline impl;

	protected GetURLsTrampoline()
	{
		// The first instance constructed wins, and later ones are ignored.
		if (impl == null)
			impl = this;
	}

	protected abstract URL[] getURLsImpl(URLClassLoader ucl, URL[] urls);

	@ExitHookFor(method = "java/net/URLClassLoader.getURLs()[Ljava/net/URL;")
	public static URL[] getURLs(Object tag, URLClassLoader ucl, URL[] urls)
	{
		// Without an implementation the loader's own answer stands.
		return impl != null ? impl.getURLsImpl(ucl, urls) : urls;
	}
}
