package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

public abstract class UncatchableThrowablesTrampoline extends BootstrapTrampoline
{
	///////////////////////////////////////////////////////////////////////

	private static UncatchableThrowablesTrampoline impl;

	///////////////////////////////////////////////////////////////////////

	protected UncatchableThrowablesTrampoline( )
	{
		// The first instance wins. evaluate has no null check, so an instance must be registered
		// before the first call.
		if( impl == null )
			impl = this;
	}

	///////////////////////////////////////////////////////////////////////

	protected abstract void evaluateImpl( Throwable t );

	///////////////////////////////////////////////////////////////////////

	@KeepClassMember
	public static void evaluate( Throwable t ) throws Throwable
	{
		// The throws clause is wider than evaluateImpl's, which declares no checked exceptions.
		impl.evaluateImpl( t );
	}
}
