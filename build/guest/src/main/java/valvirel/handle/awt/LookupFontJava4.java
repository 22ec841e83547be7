package valvirel.handle.awt;

import java.awt.Font;

import valvirel.core.cache.Pair;

/**
 * Java 4 font lookup: pairs a guest font with its host font. The Java 4 font hooks are loaded by
 * name only on Java 4, so the converters reach them through this base type; the one instance made
 * when the hooks initialize is kept in instance.
 */
public abstract class LookupFontJava4
{
	static LookupFontJava4 instance;

	protected LookupFontJava4()
	{
		instance = this;
	}

	public abstract Pair lookupFont(Font font);
}
