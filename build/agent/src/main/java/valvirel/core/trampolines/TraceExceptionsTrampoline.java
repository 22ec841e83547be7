/*
 * Relays catch and throw events, each paired with a class name, to the most recently constructed
 * subclass instance; until one exists, both hooks do nothing.
 */
package valvirel.core.trampolines;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

@KeepClass
public abstract class TraceExceptionsTrampoline extends BootstrapTrampoline
{
	///////////////////////////////////////////////////////////////////////

	public static final String TRACE_EXCEPTIONS_TRAMPOLINE_CLASS_NAME = "valvirel.core.trampolines.TraceExceptionsTrampoline";

	///////////////////////////////////////////////////////////////////////

	private static TraceExceptionsTrampoline impl;

	///////////////////////////////////////////////////////////////////////

	protected TraceExceptionsTrampoline( )
	{
		// Unlike the other trampolines, each new instance replaces impl, so the last one
		// constructed receives all later events.
		impl = this;
	}

	///////////////////////////////////////////////////////////////////////

	protected abstract void traceCatchImpl( Throwable throwable, String className );
	protected abstract void traceThrowImpl( Throwable throwable, String className );

	///////////////////////////////////////////////////////////////////////

	@KeepClassMember
	public static void traceCatch( Throwable throwable, String className )
	{
		if( impl != null )
			impl.traceCatchImpl( throwable, className );
	}

	@KeepClassMember
	public static void traceThrow( Throwable throwable, String className )
	{
		if( impl != null )
			impl.traceThrowImpl( throwable, className );
	}
}
