package valvirel.core.recompiler;

import valvirel.core.trampolines.TagTrampoline;

/**
 * Supplies the tag that injected code asks for when an object's injected tag field is still null.
 */
public final class TagTrampolineImpl extends TagTrampoline
{
	@Override
	protected Object getTagImpl(final Object ref)
	{
		return TagAccessor.getTag(ref);
	}
}
