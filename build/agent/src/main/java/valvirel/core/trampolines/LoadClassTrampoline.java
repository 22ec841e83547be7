package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

public abstract class LoadClassTrampoline extends BootstrapTrampoline
{
	/**
	 * The first instance constructed wins, and later ones never receive calls.
	 */
	protected LoadClassTrampoline()
	{
		if (impl == null)
			impl = this;
	}

	protected abstract Class loadClassImpl(Object loader, String className);

	/**
	 * Example: "valvirel.core.X" passes the filter, with 'r' at index 0, '.' at index 9 and a
	 * length over 10. Any name that fails the filter returns null without reaching the
	 * implementation.
	 */
	@KeepClassMember
	public static Class loadClass(Object loader, String className)
	{
		/*
		 * Only names longer than 10 chars, starting with 'r' and
		 * having a '.' at index 9 are handled.
		 */
		if (className == null || className.length() <= 10 || className.charAt(0) != 'r' ||
			className.charAt(9) != '.')
			return null;
		// Past the filter, calling this before any instance exists throws NullPointerException.
		return impl.loadClassImpl(loader, className);
	}

	private static LoadClassTrampoline impl;
}
