/*
 * Passes getTag requests to the one implementation registered by the first subclass instance
 * constructed and returns whatever that implementation yields.
 */
package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

public abstract class TagTrampoline extends BootstrapTrampoline
{
	///////////////////////////////////////////////////////////////////////

	private static TagTrampoline impl;

	///////////////////////////////////////////////////////////////////////

	protected TagTrampoline( )
	{
		if( impl == null )
			impl = this;
	}

	///////////////////////////////////////////////////////////////////////

	@KeepClassMember
	public static Object getTag( Object ref )
	{
		// A subclass must have been constructed before the first call, because impl is called here
		// directly.
		return impl.getTagImpl( ref );
	}

	///////////////////////////////////////////////////////////////////////

	protected abstract Object getTagImpl( Object ref );
}
