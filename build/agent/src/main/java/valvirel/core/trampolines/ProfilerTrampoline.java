/*
 * Gives instrumented code static entry points for timing, sync, exit, throw, catch, allocation,
 * error and new-reference events. Each entry point forwards its numeric id (plus a time or object)
 * to a subclass instance held in a static field.
 */
package valvirel.core.trampolines;

import valvirel.core.env.KeepClassMember;

public abstract class ProfilerTrampoline extends BootstrapTrampoline
{
	protected ProfilerTrampoline()
	{
		// There is no null guard here, so each new instance replaces the previous one and the last
		// one constructed receives events.
		impl = this;
	}

	protected abstract long timeImpl(int id);

	@KeepClassMember
	public static long time(int id)
	{
		// Every entry point checks for null. Events that arrive before any subclass exists are
		// dropped, and time reports 0.
		if (impl != null)
			return impl.timeImpl(id);
		else
			return 0;
	}

	protected abstract void syncImpl(int id);

	@KeepClassMember
	public static void sync(int id)
	{
		if (impl != null)
			impl.syncImpl(id);
	}

	protected abstract void exitImpl(int id, long time);

	@KeepClassMember
	public static void exit(int id, long time)
	{
		if (impl != null)
			impl.exitImpl(id, time);
	}

	protected abstract void athrowImpl(int id);

	@KeepClassMember
	public static void athrow(int id)
	{
		if (impl != null)
			impl.athrowImpl(id);
	}

	protected abstract void caughtImpl(int id);

	@KeepClassMember
	public static void caught(int id)
	{
		if (impl != null)
			impl.caughtImpl(id);
	}

	protected abstract void newedImpl(int id);

	@KeepClassMember
	public static void newed(int id)
	{
		if (impl != null)
			impl.newedImpl(id);
	}

	protected abstract void errorImpl(int id, long time);

	@KeepClassMember
	public static void error(int id, long time)
	{
		if (impl != null)
			impl.errorImpl(id, time);
	}

	protected abstract void newRefImpl(Object value);

	@KeepClassMember
	public static void newRef(Object value)
	{
		if (impl != null)
			impl.newRefImpl(value);
	}

	private static ProfilerTrampoline impl;
}
