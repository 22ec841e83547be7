/*
 * Implements an agent-side profiler that is set up once from a comma-separated command and then
 * reports from a shutdown hook and, optionally, a periodic daemon thread. With +exec it registers
 * itself as a ClassFileTransformer that uses ASM to rewrite each selected method, so that entry,
 * returns, throws, handlers, monitor entries and allocations call static methods here. Each call
 * passes the method's slot in the shared volatile stats array. Report takes that array under
 * STATS_LOCK, swaps in zeroed copies, then sorts and prints it. HeapWalker sizes objects that
 * instrumented constructors registered as weak references, plus objects held in static fields, and
 * thread dumps come from ThreadMXBean or Thread.getAllStackTraces. configure must run before any
 * instance is built, because checkConfigured rejects construction while stats is null.
 */
package valvirel.core.env;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.trampolines.ProfilerTrampoline;
import valvirel.core.utils.ReflectUtilsHostSpecific;

/**
 * Low-level profiler for VALVIREL, configured by the comma-separated
 * <code>oceanic.BuiltInProfiler</code> system property.
 * <p/>
 * It can instrument methods to count exits, errors, throws, catches, monitor entries and
 * allocations and to measure their execution time (<code>+exec</code>), scan the heap for
 * VALVIREL objects (<code>+heap</code>) and dump all threads (<code>+threads</code>,
 * <code>+threadinfo</code>). Reports are written to <code>file=</code><i>path</i> or to standard
 * output, every <code>@</code><i>seconds</i> and once more on exit, limited to
 * <code>*</code><i>rows</i> rows. <code>-</code><i>prefix</i> excludes classes, a bare
 * <i>prefix</i> includes them, <code>+desc</code> adds method descriptors, and the
 * <code>?</code> flags choose the ordering, tracing and de-duplication.
 */
public final class BuiltInProfiler implements ClassFileTransformer, Opcodes, Runnable
{
	/**
	 * addStats walks an object's class and then its superclasses, and stops as soon as any of
	 * these classes is met by identity. Boxed values, reflection objects, classes, loaders and
	 * references are therefore sized, but none of their fields are followed.
	 */
	private final static Class[] HEAP_EXCLUDE_CLASSES= {
			Boolean.class, Byte.class, Short.class, Character.class, Integer.class, Float.class,
			Long.class, Double.class,
			Class.class, ClassLoader.class,
			Method.class, Field.class, Constructor.class,Reference.class,ValvirelReference.class
	};
	/**
	 * Class-name prefixes whose declared instance fields addStats follows. An object of any other
	 * class still has its own size counted, but nothing it refers to is visited.
	 */
	private final static String[] HEAP_INCLUDE_PACKAGES= {
			"java.","com.sun.","sun.","javax.", "java$", "valvirel.","renlera","sylara"
	};
	/**
	 * Null when the property is unset, and then initialize configures nothing. The raw string is
	 * also printed in every report header.
	 */
	private final static String COMMMAND= System.getProperty("oceanic.BuiltInProfiler");
	private final static long PROFILING_EPOCH= System.currentTimeMillis();

	/**
	 * Row limit used when no *rows token is given.
	 */
	private final static int DEFAULT_REPORT_SIZE= 100;
	/**
	 * Initial size of stats, and the number of slots added each time it fills.
	 */
	private final static int STATS_GROWTH_INCREMENT= 1024;
	/**
	 * Guards nextStats, replacing stats, the liveValvirelRefs list and valvirelClassCount.
	 */
	private final static Object STATS_LOCK= new Object();

	/**
	 * Incremented under STATS_LOCK once for each class that transform rewrites successfully.
	 */
	private static int valvirelClassCount;

	/** <code>profilerClassName</code> changes when "BuiltInProfiler" is obfuscated via ProGuard. */
	private final static String profilerClassName;

	static {
		// Resolves the internal class name that every injected INVOKESTATIC targets. If the
		// bootstrap loader yields this very class, the calls go straight to its static methods.
		// Otherwise they go to the class named in ProGuardNames.
		String profiler= null;

		// Use this class itself if the bootstrap loader resolves it
		try {
			// A null loader asks only the bootstrap loader, and initialize=false runs no static
			// initializer of the class found.
			Class clazz= Class.forName(BuiltInProfiler.class.getName(), false, null);
			if (clazz == BuiltInProfiler.class)
				profiler= clazz.getName().replace('.', '/');
		} catch(ClassNotFoundException e) {}

		if (profiler == null)
		{
			profiler= ProGuardNames.valvirel_core_trampolines_ProfilerTrampoline.replace('.', '/');
		}

		// Kept in slash form because it is passed unchanged to ASM's visitMethodInsn as an
		// internal name.
		profilerClassName= profiler;
	}

	/** Configures the profiler from the system property, once. */
	public static void initialize(Instrumentation api)
	{

		// initialized is set even when configuration fails, so an invalid command is reported once
		// and never parsed again.
		if (initialized) return;

		if (COMMMAND != null)
			try	{
				// An IllegalArgumentException carries the rejected token and is printed as a
				// warning. Any other failure is printed as a stack trace. In both cases the JVM
				// continues with whatever settings were applied before the failure.
				configure(COMMMAND, api);
			} catch(IllegalArgumentException invalid) {
				System.err.println("Harbor Link for Java warning: invalid BuiltInProfiler command '" + invalid.getMessage() + "'");
			} catch(Throwable failed) {
				new AssertionError(failed).printStackTrace();
			}

		initialized= true;
		// Stored for HeapWalker, which needs getAllLoadedClasses and getObjectSize at report time.
		// configure receives api directly for addTransformer.
		instrumentAPI= api;
	}

	/**
	 * Parses the comma-separated command and starts profiling if any flag was given.
	 */
	private static boolean configure(String fullCommand, Instrumentation api)
	{
		String[] commands;
		boolean enabled= false;
		int reportPeriod= 0;
		int reportSize= DEFAULT_REPORT_SIZE;
		ArrayList<String> exclude= new ArrayList<String>();
		ArrayList<String> include= new ArrayList<String>();

		// Tokens are handled left to right, and a later token overrides an earlier one for the
		// same setting: "?exit,?time" sorts by time. An empty token between two commas reaches the
		// include branch as "", a prefix that every class name starts with.
		commands= fullCommand.split(",");

		for (String cmd : commands)
		{
			if (cmd.startsWith("file="))
			{
				try
				{
					String path= cmd.substring("file=".length(), cmd.length());
					// The file is opened at once, so a path that cannot be opened aborts the rest
					// of the command through the IllegalArgumentException below.
					FileOutputStream fout= new FileOutputStream(path);
					log= new PrintStream(fout);
				} catch(Exception failed) {
					throw new IllegalArgumentException(cmd);
				}
			}
			else if (cmd.startsWith("?"))
			{
				// Each ?-token selects one sort order or sets one flag. An unrecognised ?-token
				// stops configuration.
				if (cmd.equals("?exit"))
				{
					execOrdering= new ExitOrdering();
				} else if (cmd.equals("?error"))
				{
					execOrdering= new ErrorOrdering();
				} else if (cmd.equals("?exec"))
				{
					execOrdering= new ExecOrdering();
				} else if (cmd.equals("?throw"))
				{
					execOrdering= new ThrowOrdering();
				} else if (cmd.equals("?catch"))
				{
					execOrdering= new CatchOrdering();
				} else if (cmd.equals("?time"))
				{
					execOrdering= new TimeOrdering();
				} else if (cmd.equals("?avg"))
				{
					execOrdering= new AverageTimeOrdering();
				} else if (cmd.equals("?max"))
				{
					execOrdering= new MaxTimeOrdering();
				} else if (cmd.equals("?dedup"))
				{
					// With dedup set, sync, exit and error ask dedupCaller whether to skip
					// recording.
					dedup= true;
				} else if (cmd.equals("?size"))
				{
					heapOrdering= new HeapSizeOrdering();
				} else if (cmd.equals("?objects"))
				{
					heapOrdering= new HeapObjectCountOrdering();
				} else if (cmd.equals("?trace"))
				{
					// With trace set, time prints one line on every entry into an instrumented
					// method.
					trace= true;
				} else // unknown '?' command
				{
					throw new IllegalArgumentException(cmd);
				}
			} else if (cmd.startsWith("+"))
			{
				if (cmd.equals("+desc") || cmd.equals("+descriptor") || cmd.equals("+verbose"))
				{
					verboseStats= true;
				} else if (cmd.equals("+exec"))
				{
					execProfilingEnabled= true;
				} else if (cmd.equals("+heap"))
				{
					heapProfilingEnabled= true;
					// +heap picks size ordering only when no heap ordering was chosen earlier. A
					// later ?objects or ?size still replaces it.
					if (heapOrdering == null) heapOrdering= new HeapSizeOrdering();
				} else if (cmd.equals("+thread") || cmd.equals("+threads"))
				{
					// The threads form always uses Thread.getAllStackTraces. The threadinfo form
					// tries ThreadMXBean first and falls back to it.
					stackProfilingEnabled= true;
					tryDumpAllThreads= false;
				} else if (cmd.equals("+threadinfo") || cmd.equals("+threadinfos"))
				{
					stackProfilingEnabled= true;
					tryDumpAllThreads= true;
				} else // unknown '+' command
				{
					throw new IllegalArgumentException(cmd);
				}
			} else if (cmd.startsWith("@"))
			{
				try
				{
					// Period in seconds. Zero or a negative value is accepted here, but then no
					// periodic thread is started below.
					reportPeriod= Integer.parseInt(cmd.substring(1, cmd.length()));
				} catch(NumberFormatException invalid) {
					throw new IllegalArgumentException(cmd);
				}
			} else if (cmd.startsWith("*"))
			{
				try
				{
					// Row limit for each report section. A value of zero or less prints no data
					// rows.
					reportSize= Integer.parseInt(cmd.substring(1, cmd.length()));
				} catch(NumberFormatException invalid) {
					throw new IllegalArgumentException(cmd);
				}
			} else if (cmd.startsWith("-"))
			{
				// For example "-valvirel.net" becomes the excluded prefix "valvirel/net".
				String name= cmd.substring(1, cmd.length());
				name= normalizeJavaName(name);
				exclude.add(name);
			} else
			{
				String name= normalizeJavaName(cmd);
				include.add(name);
			}
			// Reached only for accepted tokens, since every rejected token throws first.
			enabled= true;
		}

		if (enabled)
		{
			System.err.println("Harbor Link for Java warning (BuiltInProfiler): profiling enabled for command=" + fullCommand);
			// This allocation is what checkConfigured tests, so the BuiltInProfiler instances
			// created below depend on it happening first.
			stats= new ExecStats[STATS_GROWTH_INCREMENT];
			hourMinSecondFormat= new SimpleDateFormat("HH:mm:ss");
			// Reports go to standard output unless a file= token opened a stream.
			if (log == null) log= System.out;
			// Default order is total executions, exits plus errors.
			execOrdering= execOrdering == null ? new ExecOrdering() : execOrdering;

			if (exclude.size() > 0) excludeList= exclude.toArray(new String[0]);
			if (include.size() > 0) includeList= include.toArray(new String[0]);

			// The hook runs a one-shot instance, so a final report is printed when the JVM exits
			// normally.
			Runtime.getRuntime().addShutdownHook(new Thread(new BuiltInProfiler(reportSize)));

			if (reportPeriod > 0)
			{
				// Daemon, so the reporting loop never keeps the JVM alive.
				Thread thread= new Thread(new BuiltInProfiler(reportPeriod, reportSize));
				thread.setDaemon(true);
				thread.start();
			}

			// Registered last, after stats and the filter lists are ready. Classes loaded from
			// here on can then be instrumented and get valid slots.
			if (execProfilingEnabled)
				api.addTransformer(new BuiltInProfiler());
		}
		return enabled;
	}

	private static boolean trace;
	/**
	 * -1 means not yet calibrated. calibrateDedupCaller fills it on first use and later calls
	 * reuse it.
	 */
	private static int dedupCallerIndex= -1;
	/**
	 * Null means no filter. Entries are slash-form prefixes matched with startsWith.
	 */
	private static String[] excludeList;
	private static String[] includeList;
	private static PrintStream log;
	private static boolean verboseStats;
	private static boolean initialized;
	private static Instrumentation instrumentAPI;

	private static boolean trampolineLoaded;
	/**
	 * transform leaves every class unchanged until this returns true. Being synchronized, only one
	 * thread at a time performs the check or the instantiation.
	 */
	private static synchronized boolean isTrampolineReady()
	{
		if (trampolineLoaded) return true;

		try {
			// Checks whether the target of the injected calls is visible to the bootstrap loader
			// yet. If it is this class, nothing else is needed.
			Class clazz= Class.forName(profilerClassName.replace('/', '.'), false, null);

			if (clazz == BuiltInProfiler.class)
			{
				trampolineLoaded= true;
				return true;
			}
		} catch(ClassNotFoundException e) {
			// Classes loaded while this stays false are not instrumented, and the next transform
			// call tries again.
			return false; // Trampoline class not loadable yet
		}

		// Instantiate the trampoline implementation
		try
		{
			// Only the construction matters; the new instance is not stored here. setAccessible
			// allows the private-nested lookup to be instantiated reflectively.
			Class clazz= Class.forName(ProGuardNames.valvirel_core_env_BuiltInProfiler$ProfilerTrampolineImpl, false, BuiltInProfiler.class.getClassLoader());
			Constructor con= clazz.getDeclaredConstructor();
			con.setAccessible(true);
			con.newInstance();
			trampolineLoaded= true;
			return true;
		} catch(Throwable failed) {
			// Any failure is rethrown as an InternalError with the original as its cause.
			// trampolineLoaded stays false.
			InternalError ie= new InternalError();
			ie.initCause(failed);
			throw ie;
		}
	}

	/**
	 * Each method forwards one to one to the static method of the same name without the Impl
	 * suffix, passing the slot and, where present, the entry time or the object.
	 */
	public static final class ProfilerTrampolineImpl extends ProfilerTrampoline
	{
		@Override protected long timeImpl(int caller)
		{
			return BuiltInProfiler.time(caller);
		}

		@Override protected void syncImpl(int caller)
		{
			BuiltInProfiler.sync(caller);
		}

		@Override protected void exitImpl(int caller, long startNS)
		{
			BuiltInProfiler.exit(caller, startNS);
		}

		@Override protected void athrowImpl(int caller)
		{
			BuiltInProfiler.athrow(caller);
		}

		@Override protected void caughtImpl(int caller)
		{
			BuiltInProfiler.caught(caller);
		}

		@Override protected void newedImpl(int caller)
		{
			BuiltInProfiler.newed(caller);
		}

		@Override protected void errorImpl(int caller, long startNS)
		{
			BuiltInProfiler.error(caller, startNS);
		}

		@Override protected void newRefImpl(Object valvirelRef)
		{
			BuiltInProfiler.newRef(valvirelRef);
		}
	}

	/**
	 * Typed on Object so one base serves both ExecStats and HeapStats arrays. Every subclass
	 * casts, and returns the second value minus the first, which puts the largest first.
	 */
	private static abstract class Ordering implements Comparator<Object>
	{
		public abstract int compare(Object s1, Object s2);
	}

	private final static class ExitOrdering extends Ordering
	{
		private ExitOrdering() {}

		public int compare(Object s1, Object s2)
		{
			ExecStats stat1= (ExecStats)s1;
			ExecStats stat2= (ExecStats)s2;
			// For example exit counts 5 and 3 give 3 - 5 = -2, so the entry with 5 sorts first.
			return stat2.exitCount - stat1.exitCount;
		}
	}

	private final static class ErrorOrdering extends Ordering
	{
		private ErrorOrdering() {}

		public int compare(Object s1, Object s2)
		{
			ExecStats stat1= (ExecStats)s1;
			ExecStats stat2= (ExecStats)s2;
			return stat2.errorCount - stat1.errorCount;
		}
	}

	private final static class ExecOrdering extends Ordering
	{
		private ExecOrdering() {}

		public int compare(Object s1, Object s2)
		{
			ExecStats stat1= (ExecStats)s1;
			ExecStats stat2= (ExecStats)s2;
			// Same key as ExecStats.execCount.
			return (stat2.exitCount + stat2.errorCount) - (stat1.exitCount + stat1.errorCount);
		}
	}

	private final static class TimeOrdering extends Ordering
	{
		private TimeOrdering() {}

		public int compare(Object s1, Object s2)
		{
			ExecStats stat1= (ExecStats)s1;
			ExecStats stat2= (ExecStats)s2;
			// Nanoseconds are reduced to microseconds before subtracting and narrowing to int. For
			// example 3,000,000 ns against 1,000,000 ns gives 1000 - 3000 = -2000.
			return (int)(stat2.execTime / 1000L - stat1.execTime / 1000L);
		}
	}

	private final static class CatchOrdering extends Ordering
	{
		private CatchOrdering() {}

		public int compare(Object s1, Object s2)
		{
			ExecStats stat1= (ExecStats)s1;
			ExecStats stat2= (ExecStats)s2;
			return stat2.catchCount - stat1.catchCount;
		}
	}

	private final static class ThrowOrdering extends Ordering
	{
		private ThrowOrdering() {}

		public int compare(Object s1, Object s2)
		{
			ExecStats stat1= (ExecStats)s1;
			ExecStats stat2= (ExecStats)s2;
			return stat2.throwCount - stat1.throwCount;
		}
	}

	private final static class AverageTimeOrdering extends Ordering
	{
		private AverageTimeOrdering() {}

		public int compare(Object s1, Object s2)
		{
			ExecStats stat1= (ExecStats)s1;
			ExecStats stat2= (ExecStats)s2;
			// The millisecond difference is scaled and truncated. 0.25 ms against 0.20 ms gives
			// -5000. Differences below 0.00001 ms truncate to 0, so those entries compare equal.
			return (int)((stat2.avgTime() - stat1.avgTime()) * 100000);
		}
	}

	private final static class MaxTimeOrdering extends Ordering
	{
		private MaxTimeOrdering() {}

		public int compare(Object s1, Object s2)
		{
			ExecStats stat1= (ExecStats)s1;
			ExecStats stat2= (ExecStats)s2;
			// Scaled exactly like AverageTimeOrdering, using the longest single execution instead.
			return (int)((stat2.maxTime() - stat1.maxTime()) * 100000);
		}
	}

	/**
	 * One per instrumented method. slot is both its index in stats and the constant that the
	 * injected code pushes before each profiler call. The counters are plain fields updated by
	 * those calls without locking.
	 */
	final static class ExecStats
	{
		final String className;
		final String methodName;
		final String methodDesc;
		final int slot;
		int exitCount;
		int errorCount;
		int throwCount;
		int catchCount;
		int syncCount;
		int newedCount;
		/**
		 * execTime sums the nanoseconds of every recorded execution. maxTime is the longest single
		 * one.
		 */
		long execTime;
		long maxTime;

		ExecStats(String cname, String mname, String desc)
		{
			className= cname;
			methodName= mname;
			methodDesc= desc;

			// Slot assignment and growth share one lock. When the 1024-slot array is full
			// (nextStats == 1024), it is copied into a 2048-slot array and this instance takes
			// slot 1024.
			synchronized (STATS_LOCK)
			{
				if (nextStats == stats.length)
				{
					ExecStats[] newStats= new ExecStats[stats.length + STATS_GROWTH_INCREMENT];
					System.arraycopy(stats, 0, newStats, 0, stats.length);
					stats= newStats;
				}

				slot= nextStats++;
				stats[slot]= this;
			}
		}

		/**
		 * Keeps the identity and the slot but leaves every counter at zero.
		 */
		private ExecStats(ExecStats from)
		{
			className= from.className;
			methodName= from.methodName;
			methodDesc= from.methodDesc;
			slot= from.slot;
		}

		/**
		 * Report places this fresh copy in the new array, so the next interval starts from zero
		 * while the old object stays in the snapshot being printed.
		 */
		ExecStats reset()
		{
			return new ExecStats(this);
		}

		int execCount()
		{
			return exitCount + errorCount;
		}

		int exitCount()
		{
			return exitCount;
		}

		int errorCount()
		{
			return errorCount;
		}

		int throwCount()
		{
			return throwCount;
		}

		int catchCount()
		{
			return catchCount;
		}

		int syncCount()
		{
			return syncCount;
		}

		int newCount()
		{
			return newedCount;
		}

		int execTime()
		{
			// Truncated to whole milliseconds. For example 2,500,000 ns gives 2.
			return (int)(execTime / 1000000L);
		}

		double execFrequency(double time)
		{
			// Percentage of the given time, which must also be in nanoseconds. An execTime of 50
			// against 200 gives 25.0.
			return (double)execTime / time * 100.0;
		}

		double avgTime()
		{
			// exitCount also includes error exits, because commonExit increments it for both
			// paths. Four exits totalling 10,000,000 ns give 2.5 ms. With no exits or no time the
			// result is 0.0.
			double exits= (double)exitCount;
			double exec= (double)execTime;

			if (exits > 0 && exec > 0)
				return exec / exits / 1000000.0;

			return 0.0;
		}

		double maxTime()
		{
			double max= (double)maxTime;
			return max / 1000000.0;
		}

		String getDescription()
		{
			// With +desc the JVM method descriptor is appended.
			return verboseStats ? longDesc() : shortDesc();
		}

		private String shortDesc()
		{
			return getShortDesc().toString();
		}

		private String longDesc()
		{
			return getShortDesc().append(methodDesc).toString();
		}

		private StringBuilder getShortDesc()
		{
			StringBuilder sb= new StringBuilder();
			int startIndex= 0;
			// For example class "valvirel/net/Foo" with method "run" gives "net/Foo.run", or
			// "net/Foo.run(I)V" in verbose form.
			if (className.startsWith("valvirel/"))
				startIndex= "valvirel/".length();

			sb.append(className, startIndex, className.length());
			sb.append('.').append(methodName);

			return sb;
		}
	}


	// Trace and profile data collecting methods, called from ClassTransformer.MethodTransformer instrumented code

	/**
	 * Trampoline method; must not be directly invoked, even if visible.
	 *
	 * @param caller Method index
	 * @return startNS Just prior to method entry, stored and received back by the matching exit method.
	 */
	@KeepClassMember
	public static long time(int caller)
	{
		// The trace line is printed before the clock is read, so printing it is not counted in the
		// method's time.
		if (trace)
			trace(caller);

		// The injected prologue stores this value in the new long local and hands it back to exit
		// or error.
		return System.nanoTime();
	}

	/**
	 * Trampoline method; must not be directly invoked, even if visible.
	 *
	 * @param caller Method index
	 */
	@KeepClassMember
	public static void sync(int caller)
	{
		// The count is skipped when dedupCaller finds a valvirel.* caller.
		if (dedup && dedupCaller())
			return;

		// Reads the array current at the time of the call. After a Report swap, counts go into the
		// fresh array and so into the next interval.
		ExecStats stat= stats[caller];
		stat.syncCount++;
	}

	/** Print a single trace line for an entry into a monitored method. */
	private static void trace(int caller)
	{
		ExecStats stat= stats[caller];

		// Locking on the stream keeps the parts of one trace line together when several threads
		// enter methods at once.
		synchronized (log)
		{
			log.print("Oceanic debug (BuiltInProfiler): entered ");
			log.print(stat.className);
			log.print(".");
			log.print(stat.methodName);

			if (verboseStats)
				log.print(stat.methodDesc);
			log.println();
		}
	}

	/**
	 * Trampoline method called before a return instruction. It finishes off timing for an
	 * execution of a single method and records the stats.
	 *
	 * @param caller  method index
	 * @param startNS nanosecond time of the method entry
	 */
	@KeepClassMember
	public static void exit(int caller, long startNS)
	{
		// The end time is taken before the dedup check, so the check's own cost is not charged to
		// the method.
		long endNS= System.nanoTime();

		if (dedup && dedupCaller())
			return;

		commonExit(caller, startNS, endNS);
	}

	@KeepClassMember
	public static void athrow(int caller)
	{
		// Throw, catch and allocation counts have no dedup check and are recorded for every
		// caller.
		ExecStats stat= stats[caller];
		stat.throwCount++;
	}

	/**
	 * This trampoline method gets called at the start of a catch{} handler and increments the caught count
	 *
	 * @param caller  method index
	 */
	@KeepClassMember
	public static void caught(int caller)
	{
		ExecStats stat= stats[caller];
		stat.catchCount++;
	}

	/**
	 * This trampoline method gets called after a new or newarray operation is performed.
	 *
	 * @param caller  method index
	 */
	@KeepClassMember
	public static void newed(int caller)
	{
		ExecStats stat= stats[caller];
		stat.newedCount++;
	}

	/**
	 * This trampoline method gets called from the injected catch-all handler; it records the exit
	 * and adds 1 to the error count.
	 *
	 * @param caller  method index
	 * @param startNS nanosecond time of the method entry
	 */
	@KeepClassMember
	public static void error(int caller, long startNS)
	{
		long endNS= System.nanoTime();

		if (dedup && dedupCaller())
			return;

		// commonExit records the exit and its time, then the error count is added on top.
		ExecStats stat= commonExit(caller, startNS, endNS);

		if (stat != null) stat.errorCount++;
	}

	/**
	 * Trampoline method
	 * Invoked to track new VALVIREL instance by a weak reference
	 * invoked from constructors.
	 */
	@KeepClassMember
	public static void newRef(Object valvirelRef)
	{
		// The reference's constructor links itself into liveValvirelRefs. Nothing is kept here.
		new ValvirelReference(valvirelRef);
	}

	/**
	 * For example start 1,000 ns and end 4,500 ns add 3,500 to execTime. maxTime becomes 3,500
	 * only if it was smaller.
	 */
	private static ExecStats commonExit(int caller, long startNS, long endNS)
	{
		ExecStats stat= stats[caller];
		stat.exitCount++;
		final long exec= endNS - startNS;
		stat.execTime+= exec;
		if (exec > stat.maxTime)
			stat.maxTime= exec;
		return stat;
	}

	private static boolean dedupCaller()
	{
		int index= dedupCallerIndex;
		// After calibration a single stack lookup at the cached depth decides the result.
		if (index >= 0)
			return dedupCaller(ReflectUtilsHostSpecific.getCallerClass(index));
		else
			return calibrateDedupCaller();
	}

	/**
	 * True for a caller in a valvirel.* class; with ?dedup, sync, exit and error then record
	 * nothing, so only calls from outside that package are counted.
	 */
	private static boolean dedupCaller(Class caller)
	{
		if (caller != null)
			return caller.getName().startsWith("valvirel.");
		else
			return false;
	}

	/**
	 * Finds the stack depth of the code that called the instrumented method. It scans for this
	 * class, then for the first frame that is neither this class nor a trampoline, which is the
	 * instrumented method, and the frame after that is its caller.
	 */
	private static boolean calibrateDedupCaller()
	{
		boolean foundBIP= false, foundCallerOfBIP= false;

		for (int index= 0; index < 16; index++)
		{
			Class clazz= ReflectUtilsHostSpecific.getCallerClass(index);

			if (foundBIP)
			{
				if (foundCallerOfBIP)
				{
					// index - 1 is stored because this method adds one frame that dedupCaller()
					// lacks. A caller found here at depth 7 sits at depth 6 when dedupCaller()
					// makes the lookup later.
					dedupCallerIndex= index - 1;
					return dedupCaller(clazz);
				}

				if (clazz != null && clazz != BuiltInProfiler.class && !ProfilerTrampoline.class.isAssignableFrom(clazz))
					foundCallerOfBIP= true;
			} else if (clazz == BuiltInProfiler.class)
			{
				foundBIP= true;
			}
		}

		// This error leaves through the trampoline call inside the instrumented method.
		throw new InternalError("Calibration of BIP-deduplication failed");
	}


	/**
	 * Each Report covers one interval. Its constructor takes the current statistics and print
	 * formats them once.
	 */
	final static class Report
	{
		private ByteArrayOutputStream buffer;
		private PrintStream stream;
		private final long reportTime= System.currentTimeMillis();
		private final int lastStatsCount;
		private final ExecStats[] lastStats;
		private double printedExit;
		private double printedError;
		private double printedThrow;
		private double printedCatch;
		private double printedSync;
		private double printedNew;
		private double printedTime;
		private double printedAvg;
		private double printedMax;
		private int totalStats;
		private long totalExit;
		private long totalError;
		private long totalThrow;
		private long totalCatch;
		private long totalSync;
		private long totalNew;
		private long totalTime;
		private long totalAvg;
		private long totalMax;

		Report()
		{
			// Take the current statistics and start a fresh set for the next interval

			synchronized (STATS_LOCK)
			{
				// Only the first lastStatsCount slots are valid. Methods registered after this
				// line go into the new array.
				lastStatsCount= nextStats;
				lastStats= stats;
				// The new array has the same length so that every slot index stays valid.
				ExecStats[] newStats= new ExecStats[lastStats.length];

				for (int i= 0; i < lastStatsCount; i++)
					newStats[i]= lastStats[i].reset();

				// A volatile write, so trampoline calls on other threads see the new array.
				stats= newStats;
			}
		}

		private void printExecRowHeader(String rank, String exit, String error, String throwes,
			String catches, String sync, String newed, String time, String rel, String max, String method)
		{
			// %4.4s and %6.6s also cut values down, so the nine-dash break strings print as four
			// or six dashes.
			stream.printf("  %4.4s %9.9s %6.6s %6.6s %6.6s %6.6s %6.6s %6.6s %6.6s %6.6s %s%n",
				rank, exit, error, throwes, catches, sync, newed, time, rel, max, method);
		}

		private void printExecRowData(int rank, long exit, long error, long throwes, long catches,
			long sync, long newed, long time, double rel, double max, String method)
		{
			// Counts go through %s. Average and maximum milliseconds print with two decimals.
			stream.printf("  %4.4s %9.9s %6.6s %6.6s %6.6s %6.6s %6.6s %6.6s %6.2f %6.2f %s%n",
				rank, exit, error, throwes, catches, sync, newed, time, rel, max, method);
		}

		private void printExecRowBreak()
		{
			printExecRowHeader("---------", "---------", "---------", "---------", "---------",
				"---------", "---------", "---------", "---------", "---------", "------");
		}

		void print(int reportSize)
		{
			// The whole report is built in memory and written with one write call, so its sections
			// stay together in the log.
			buffer= new ByteArrayOutputStream();
			stream= new PrintStream(buffer);

			if (execProfilingEnabled)
				printExecStats(reportSize);

			if (heapProfilingEnabled)
				try {
					// A failing heap scan is printed but does not stop the thread section or the
					// write.
					printHeapStats(reportSize);
				} catch(Throwable error) {
					new AssertionError(error).printStackTrace();
				}

			if (stackProfilingEnabled)
				printThreadStats();

			try	{
				log.write(buffer.toByteArray());
			} catch(IOException e) {
				// No valid reporting recourse
			}
			// Frees the buffer once it has been written.
			buffer= null;
			stream= null;
		}

		private void printThreadStats()
		{
			int threadCount= 0;
			long scanTime= System.currentTimeMillis();
			StringBuilder stacks= new StringBuilder();
			boolean gotAllStackTraces= false;

			// The threadinfo form tries the management bean first. A count of zero means it
			// failed, and the plain stack-trace dump is used instead.
			if (tryDumpAllThreads)
				threadCount= tryDumpAllThreads(stacks);
			if (threadCount == 0)
			{
				threadCount= getAllStackTraces(stacks);
				gotAllStackTraces= true;
			}

			scanTime= System.currentTimeMillis() - scanTime;

			// The header names whichever source actually produced the dump.
			String type= gotAllStackTraces ? "Threads" : "ThreadInfos";

			stream.printf("[BuiltInProfiler(" + type + ")=%s for %s threads (scanned in %sms) @%.2f seconds (%s)]%n", 
					  	COMMMAND, threadCount, scanTime, (reportTime - PROFILING_EPOCH)/1000.0, hourMinSecondFormat.format(new Date(reportTime)));
			stream.print(stacks.toString());
		}

		private int getAllStackTraces(StringBuilder stacks)
		{
			Map<Thread, StackTraceElement[]> all= Thread.getAllStackTraces();
			Iterator<Thread> iterator= all.keySet().iterator();
			int count= 0;

			while (iterator.hasNext())
			{
				Thread thread= iterator.next();
				// Threads are numbered from 1 in the map's iteration order.
				stacks.append("THREAD ").append(count + 1).append(" \"");
				stacks.append(thread.getName()).append("\"");
				stacks.append(" Id=").append(thread.getId());
				stacks.append(" ").append(thread.getState()).append("\n");

				ByteArrayOutputStream bout= new ByteArrayOutputStream();
				TraceExceptions.writeStackTrace(new PrintStream(bout), all.get(thread));
				stacks.append(new String(bout.toByteArray()));
				count++;
			}

			// Equal to count, since every entry of the map is printed.
			return all.size();
		}

		private int tryDumpAllThreads(StringBuilder stacks)
		{
			try
			{
				// Looked up reflectively, so a missing method lands in the catch below instead of
				// failing at link time.
				Method dumpAllThreads= ThreadMXBean.class.getMethod("dumpAllThreads", Boolean.TYPE, Boolean.TYPE);

				ThreadMXBean bean= ManagementFactory.getThreadMXBean();
				ThreadInfo[] infos;

				try	{
					// The four calls are ordered from most to least detail on locked monitors and
					// synchronizers. Each later one is reached only when the previous one throws
					// UnsupportedOperationException.
					infos= (ThreadInfo[])dumpAllThreads.invoke(bean, Boolean.TRUE, Boolean.TRUE);
				} catch(UnsupportedOperationException fail1) {
					try	{
						infos= (ThreadInfo[])dumpAllThreads.invoke(bean, Boolean.FALSE, Boolean.TRUE);
					} catch(UnsupportedOperationException fail2) {
						try
						{
							infos= (ThreadInfo[])dumpAllThreads.invoke(bean, Boolean.TRUE, Boolean.FALSE);
						} catch(UnsupportedOperationException fail3) {
							infos= (ThreadInfo[])dumpAllThreads.invoke(bean, Boolean.FALSE, Boolean.FALSE);
						}
					}
				}

				for (int i= 0; i < infos.length; i++)
				{
					ThreadInfo next= infos[i];
					stacks.append("THREAD ").append(i + 1).append(" ").append(next.toString());
				}

				return infos.length;
			} catch(Throwable ignore)
			{
				// Partial output is discarded, and returning 0 makes printThreadStats fall back.
				stacks.setLength(0);
				return 0;
			}
		}

		private void printExecStats(int reportSize)
		{
			long scanTime= System.currentTimeMillis();
			// Sorts the snapshot in place. Trampolines no longer write into that array after the
			// swap, though they may still hold an ExecStats from it.
			Arrays.sort(lastStats, 0, lastStatsCount, execOrdering);
			scanTime= System.currentTimeMillis() - scanTime;

			for (int i= 0; i < lastStatsCount; i++)
			{
				ExecStats stats= lastStats[i];

				// Methods never executed in the interval add nothing to the totals.
				if (stats.execCount() > 0)
				{
					totalStats++;
					totalExit+= stats.exitCount;
					totalError+= stats.errorCount;
					totalThrow+= stats.throwCount;
					totalCatch+= stats.catchCount;
					totalSync+= stats.syncCount;
					totalNew+= stats.newedCount;
					totalTime+= stats.execTime;
					totalAvg+= stats.avgTime();
					totalMax+= stats.maxTime();

					// The printed sums include only methods sorted into the first reportSize
					// positions, so the footer shows what share the listed rows hold.
					if (i < reportSize)
					{
						printedExit+= stats.exitCount;
						printedError+= stats.errorCount;
						printedThrow+= stats.throwCount;
						printedCatch+= stats.catchCount;
						printedSync+= stats.syncCount;
						printedNew+= stats.newedCount;
						printedTime+= stats.execTime;
						printedAvg+= stats.avgTime();
						printedMax+= stats.maxTime();
					}
				}
			}

			// The method count is every registered slot, whether executed or not.
			stream.printf("[BuiltInProfiler(Exec)=%s for %s methods (scanned in %sms) @%.2f seconds (%s)]%n", 
						COMMMAND, lastStatsCount, scanTime, (reportTime - PROFILING_EPOCH)/1000.0, hourMinSecondFormat.format(new Date(reportTime)));
			printExecRowHeader("RANK", "EXIT", "ERROR", "THROW", "CATCH", "SYNC", "NEW", "TIME", "AVG", "MAX",
				"METHOD (valvirel/)");

			int printedStats= 0;

			// Rank is the 1-based sorted position. Idle methods use up a position without
			// printing, so ranks can skip and fewer than reportSize rows may appear.
			while (printedStats < reportSize && printedStats < lastStatsCount)
			{
				ExecStats stats= lastStats[printedStats++];
				if (stats.execCount() > 0)
					printExecRowData(printedStats,
						stats.exitCount(), stats.errorCount(), stats.throwCount(), stats.catchCount(),
						stats.syncCount(), stats.newCount(), stats.execTime(),
						Math.min(stats.avgTime(), 999.99), Math.min(stats.maxTime(), 999.99),
						stats.getDescription());
			}

			printExecRowBreak();
			// Rank column shows how many methods ran. For example 900 printed exits out of 1,200
			// shows 75.0%. With a total of zero the division is 0.0/0 and prints NaN%.
			printExecRowHeader(String.valueOf(totalStats),
				String.format("%.1f%%", printedExit / totalExit * 100.0),
				String.format("%.1f%%", printedError / totalError * 100.0),
				String.format("%.1f%%", printedThrow / totalThrow * 100.0),
				String.format("%.1f%%", printedCatch / totalCatch * 100.0),
				String.format("%.1f%%", printedSync / totalSync * 100.0),
				String.format("%.1f%%", printedNew / totalNew * 100.0),
				String.valueOf((int)(printedTime / 1000000.0)),
				String.format("%.2f", printedAvg),
				String.format("%.2f", printedMax),
				"TOTALS");
			printExecRowBreak();
		}

		private void printHeapRowHeader(String rank, String objects, String arrays, String elements,
			String size, String freq, String method)
		{
			stream.printf("  %4.4s %9.9s %9.9s %9.9s %9.9s %6.6s %s%n",
				rank, objects, arrays, elements, size, freq, method);
		}

		private void printHeapRowData(int rank, long objects, long arrays, long elements, long size,
			double freq, String method)
		{
			// A negative rank marks a per-field sub-row and prints "|" instead of a number.
			stream.printf("  %4.4s %9.9s %9.9s %9.9s %9.9s %5.2f%% %s%n",
				rank >= 0 ? String.valueOf(rank) : "|", objects, arrays, elements, size, freq, method);
		}

		private void printHeapRowBreak()
		{
			printHeapRowHeader("---------", "---------", "---------", "---------", "---------",
				"---------", "------");
		}

		private void printHeapStats(int reportSize) throws Exception
		{
			HeapWalker walker= new HeapWalker();
			HeapStats[] finalStats= walker.getHeapStats();
			double printedObjects= 0.0;
			double printedArrays= 0.0;
			double printedElements= 0.0;
			double printedSize= 0.0;
			long totalObjects= 0;
			long totalArrays= 0;
			long totalElements= 0;
			long totalSize= 0;
			int counted= 0;

			// Totals cover every class found. The printed sums cover only the first reportSize
			// classes that pass the filters.
			for (int i= 0; i < finalStats.length; i++)
			{
				HeapStats stats= finalStats[i];
				totalObjects+= stats.objects;
				totalArrays+= stats.arrays;
				totalElements+= stats.elements;
				totalSize+= stats.heapSize;

				if (counted < reportSize && printHeapStatsFor(stats))
				{
					counted++;
					printedObjects+= stats.objects;
					printedArrays+= stats.arrays;
					printedElements+= stats.elements;
					printedSize+= stats.heapSize;
				}
			}

			stream.printf("[BuiltInProfiler(Heap)=%s for %s classes %s objects (scanned in %sms) @%.2f seconds (%s)]%n", 
						COMMMAND, finalStats.length, totalObjects, walker.getScanTime(), (reportTime - PROFILING_EPOCH)/1000.0, hourMinSecondFormat.format(new Date(reportTime)));
			printHeapRowHeader("RANK", "OBJECTS", "ARRAYS", "ELEMENTS", "SIZE", "FREQ",
				"METHOD (valvirel/)");

			int rank= 1;
			int index= 0;

			// Unlike the method section, ranks increase only for rows actually printed.
			while (index < finalStats.length && rank <= reportSize)
			{
				HeapStats stats= finalStats[index];

				if (printHeapStatsFor(stats))
				{
					printHeapRowData(rank++, stats.objects, stats.arrays, stats.elements, stats.heapSize,
						stats.sizeFrequency(totalSize), stats.getDescription());

					// Field rows fill from index 0 with no gaps, so the next slot being null or
					// past the end marks the last one. Three fields print as "|--", "|--", "`--".
					if (verboseStats && stats.fields != null)
					{
						HeapStats[] fields= stats.fields;

						for (int fi= 0; fi < fields.length; fi++)
						{
							HeapStats f= fields[fi];
							if (f == null) continue;

							int ni= fi + 1;
							String prefix= ni < fields.length && fields[ni] != null ? " |-- " : " `-- ";

							printHeapRowData(-1, f.objects, f.arrays, f.elements, f.heapSize,
								f.sizeFrequency(totalSize), prefix + f.forField);
						}
					}
				}
				index++;
			}

			printHeapRowBreak();
			// First column is the number of classes found. The size column shows printed bytes,
			// and the frequency shows their share of all bytes.
			printHeapRowHeader(String.valueOf(finalStats.length),
				String.format("%.1f%%", printedObjects / totalObjects * 100.0),
				String.format("%.1f%%", printedArrays / totalArrays * 100.0),
				String.format("%.1f%%", printedElements / totalElements * 100.0),
				String.valueOf((int)printedSize),
				String.format("%.1f%%", printedSize / totalSize * 100.0),
				"TOTAL");
			printHeapRowBreak();
		}

		/**
		 * Applies the same exclude-then-include prefix rules as transform, so an excluded prefix
		 * wins over an included one.
		 */
		private static boolean printHeapStatsFor(HeapStats stats)
		{
			// For example valvirel.net.Foo becomes valvirel/net/Foo before matching.
			String slashName= stats.forClass.getName().replace('.', '/');

			if (excludeList != null)
				for (String exclude : excludeList)
					if (slashName.startsWith(exclude))
						return false;

			if (includeList == null) return true;

			for (String include : includeList)
				if (slashName.startsWith(include))
					return true;

			return false;
		}
	}


	/**
	 * Walks the heap once: objects registered by instrumented constructors first, then static
	 * fields of loaded valvirel classes. Each object is counted once, under whichever path
	 * reaches it first.
	 */
	final static class HeapWalker
	{
		/** Unordered heap analysis for all monitored classes. */
		private IdentityHashMap<Class, HeapStats> heapStats;
		/** Objects already counted, so that each is counted only once. */
		private IdentityHashMap addedObjects;
		/**
		 * Cached result. A second getHeapStats call returns it without scanning again.
		 */
		private HeapStats[] finalStats;
		private long scanTime;

		public long getScanTime()
		{
			return scanTime;
		}

		public HeapStats[] getHeapStats() throws Exception
		{
			// Each walker scans once, and Report creates a new walker per report.
			if (finalStats != null) return finalStats;

			long start= System.currentTimeMillis();
			heapStats= new IdentityHashMap<Class, HeapStats>();
			addedObjects= new IdentityHashMap();

			// Objects registered by constructors are visited before the static roots, so shared
			// objects are marked already counted by the time the roots reach them.
			addLiveRefs();
			addRootRefs();

			// Dropping both maps once the array exists releases every visited object and class.
			addedObjects= null;
			finalStats= heapStats.values().toArray(new HeapStats[0]);
			// heapOrdering is set whenever +heap is given, the only way this walker runs.
			Arrays.sort(finalStats, 0, finalStats.length, heapOrdering);
			scanTime= System.currentTimeMillis() - start;
			heapStats= null;
			return finalStats;
		}

		/**
		 * Counts all VALVIREL objects still reachable through the list of weak references,
		 * after a garbage collection.
		 */
		private void addLiveRefs() throws Exception
		{
			ReferenceWalker walker= new ReferenceWalker();

			// Requests a collection first, so references whose objects are only weakly reachable
			// are more likely to be cleared and skipped.
			System.gc();

			Object ref;

			// The walk also links the surviving references back into the global list when it ends.
			while ((ref= walker.next()) != null)
			{
				HeapStats stats= getStatsFor(ref.getClass());
				if (stats != null) addStats(ref, stats, null);
			}
		}

		/**
		 * Counts the objects held by static fields of all loaded VALVIREL classes.
		 */
		private void addRootRefs() throws Exception
		{
			// Every loaded class is checked, but only valvirel.* classes outside the profiler
			// contribute roots.
			Class[] allClasses= instrumentAPI.getAllLoadedClasses();

			for (Class next : allClasses)
			{
				String name;
				if (next == null || (name= next.getName()) == null)
					continue;

				// Only VALVIREL classes, not the profiler itself

				if (name.startsWith("valvirel.") && !name.startsWith(profilerClassName.replace('/', '.')))
					addValvirelRoot(next);
			}
		}

		/**
		 * Arrays are reduced to their element class, so Foo[][] is counted under Foo. Classes
		 * outside the valvirel. and renlera. prefixes return null and are not tracked on their
		 * own.
		 */
		private HeapStats getStatsFor(Class clazz)
		{
			while (clazz.isArray()) clazz= clazz.getComponentType();

			String name= clazz.getName();
			if (!name.startsWith("valvirel.") && !name.startsWith("renlera.")) return null;

			HeapStats stats= heapStats.get(clazz);

			if (stats == null)
			{
				stats= new HeapStats(clazz);
				heapStats.put(clazz, stats);
			}

			return stats;
		}

		/**
		 * Non-public fields or classes are opened with setAccessible. Any failure gives null,
		 * which addStats ignores.
		 */
		private Object getFieldValue(Field field, Object ref) throws Exception
		{
			try	{
				if (!Modifier.isPublic(field.getModifiers()) || !Modifier.isPublic(field.getDeclaringClass().getModifiers()))
					field.setAccessible(true);
				return field.get(ref);
			} catch(Throwable failed) {
				// Unreadable fields count as null
			}
			return null;
		}

		private void addValvirelRoot(Class repClass) throws Exception
		{
			// Matching by prefix also skips nested classes such as BuiltInProfiler$HeapWalker.
			if (repClass.getName().startsWith(BuiltInProfiler.class.getName())) return; // Skip the profiler's own classes
			HeapStats stats= getStatsFor(repClass);
			if (stats == null) return;

			Field[] ff= repClass.getDeclaredFields();

			for (Field f : ff)
			{
				if (!Modifier.isStatic(f.getModifiers())) continue;
				// A null target reads the static value.
				Object value= getFieldValue(f, null);
				addStats(value, stats, f.getName());
			}
		}

		/**
		 * Counts ref and then descends into what it references. Size always goes to the current
		 * stats, while object and array counts go only to the class itself. A String held by a
		 * field of class A adds its size to A and to that field's row. A B[] held there is moved
		 * to B's own entry, with no field name.
		 */
		private void addStats(Object ref, HeapStats stats, String fieldName) throws Exception
		{
			if (ref == null || addedObjects.containsKey(ref)) return;

			Class clazz= ref.getClass();
			Class componentType= clazz;

			while (componentType.isArray()) componentType= componentType.getComponentType();

			if (stats.forClass != componentType)
			{
				HeapStats objectStats= getStatsFor(componentType);

				// Monitored objects are counted under their own class, not as a field of the referrer
				if (objectStats != null && objectStats != stats)
				{
					stats= objectStats;
					fieldName= null;
				}
			}

			if (stats.forClass == componentType)
			{
				if (clazz == componentType)
					stats.addObject(fieldName);
				else
				{
					stats.addArray(fieldName);
					stats.addElements(fieldName, Array.getLength(ref));
				}
			}

			// Instrumentation.getObjectSize gives the size of this one object, not of what it
			// references.
			stats.addHeapSize(fieldName, instrumentAPI.getObjectSize(ref));
			// Marked before descending, so cycles and shared objects are visited only once.
			addedObjects.put(ref, Boolean.TRUE);
			if (clazz != componentType)
			{
				// Primitive arrays hold no references to follow.
				if (clazz.getComponentType().isPrimitive())
					return;

				for (int i= 0, length= Array.getLength(ref); i < length; i++)
					addStats(Array.get(ref, i), stats, fieldName);

				return;
			}

			// Walks the class and its superclasses, because getDeclaredFields lists only fields
			// declared by one class.
			while (clazz != Object.class)
			{
				// Matching is by identity, but the loop also visits superclasses, so any Reference
				// subclass stops once Reference is reached; ValvirelReference is listed so its
				// next chain is never followed.
				for (Class skip : HEAP_EXCLUDE_CLASSES)
					if (clazz == skip) return;

				boolean matched= false;
				for (String depends : HEAP_INCLUDE_PACKAGES)
				{
					if (clazz.getName().startsWith(depends))
					{
						matched= true;
						break;
					}
				}

				if (matched)
				{
					Field[] ff= clazz.getDeclaredFields();

					for (Field f : ff)
					{
						// Static fields are reached through addValvirelRoot instead, and primitive
						// fields hold no objects.
						if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
						Object value= getFieldValue(f, ref);
						String fName= fieldName;
						// Fields declared in valvirel.* classes name the field row; objects
						// deeper down keep the referrer's field name.
						if (f.getDeclaringClass().getName().startsWith("valvirel."))
							fName= f.getName();
						addStats(value, stats, fName);
					}
				}

				clazz= clazz.getSuperclass();
			}
		}
	}

	/**
	 * Descending by total bytes, with the difference narrowed to int.
	 */
	final static class HeapSizeOrdering extends Ordering
	{
		HeapSizeOrdering() {}

		public int compare(Object s1, Object s2)
		{
			HeapStats stat1= (HeapStats)s1;
			HeapStats stat2= (HeapStats)s2;
			return (int)(stat2.heapSize - stat1.heapSize);
		}
	}

	private final static class HeapObjectCountOrdering extends Ordering
	{
		private HeapObjectCountOrdering() {}

		public int compare(Object s1, Object s2)
		{
			HeapStats stat1= (HeapStats)s1;
			HeapStats stat2= (HeapStats)s2;
			return (int)(stat2.objects - stat1.objects);
		}
	}

	/**
	 * Totals for one tracked class, plus optional per-field child entries in fields. Children
	 * share forClass and are told apart by forField.
	 */
	final static class HeapStats
	{
		final Class forClass;
		final String forField;
		long objects;
		long arrays;
		long elements;
		long heapSize;
		HeapStats[] fields;

		HeapStats(Class clazz)
		{
			forClass= clazz;
			forField= null;
		}

		private HeapStats(Class clazz, String fieldName)
		{
			forClass= clazz;
			forField= fieldName;
		}

		/**
		 * Linear search by name. The first empty slot gets a new child, and a full array grows by
		 * 8. A ninth distinct name grows it to 16 and takes index 8. A null name means no field
		 * row.
		 */
		private HeapStats forField(String fieldName)
		{
			if (fieldName == null) return null;

			if (fields == null)
				fields= new HeapStats[8];

			for (int i= 0; i < fields.length; i++)
			{
				HeapStats f= fields[i];

				if (f == null)
				{
					fields[i]= new HeapStats(forClass, fieldName);
					return fields[i];
				} else if (fieldName.equals(f.forField))
					return f;
			}

			int next= fields.length;
			HeapStats[] newFields= new HeapStats[fields.length + 8];
			System.arraycopy(fields, 0, newFields, 0, fields.length);
			fields= newFields;
			fields[next]= new HeapStats(forClass, fieldName);

			return fields[next];
		}

		/**
		 * Both the class total and, if named, the field's row are incremented.
		 */
		void addObject(String fieldName)
		{
			objects++;
			HeapStats fieldStats= forField(fieldName);
			if (fieldStats != null) fieldStats.objects++;
		}

		void addArray(String fieldName)
		{
			arrays++;
			HeapStats fieldStats= forField(fieldName);
			if (fieldStats != null) fieldStats.arrays++;
		}

		void addElements(String fieldName, int length)
		{
			elements+= length;
			HeapStats fieldStats= forField(fieldName);
			if (fieldStats != null) fieldStats.elements+= length;
		}

		void addHeapSize(String fieldName, long size)
		{
			heapSize+= size;
			HeapStats fieldStats= forField(fieldName);
			if (fieldStats != null) fieldStats.heapSize+= size;
		}

		/**
		 * Callers pass the total size of all classes. 250 bytes out of 1,000 gives 25.0.
		 */
		double sizeFrequency(double printedSize)
		{
			return (double)heapSize / printedSize * 100.0;
		}

		String getDescription()
		{
			String name= forClass.getName();
			// For example valvirel.net.Foo gives net/Foo.
			int start= name.startsWith("valvirel.") ? "valvirel.".length() : 0;
			return name.substring(start, name.length()).replace('.', '/');
		}
	}


	private static SimpleDateFormat hourMinSecondFormat;
	private static boolean execProfilingEnabled;
	/**
	 * Number of slots handed out so far. Read and written only under STATS_LOCK.
	 */
	private static int nextStats;
	/**
	 * Volatile so that the array swapped in by Report is seen by threads running instrumented
	 * code.
	 */
	private static volatile ExecStats[] stats;
	private static Ordering execOrdering;
	private static boolean heapProfilingEnabled;
	/**
	 * Head of a singly linked list of weak references, newest first.
	 */
	private static ValvirelReference liveValvirelRefs;
	private static Ordering heapOrdering;
	private static boolean stackProfilingEnabled;
	private static boolean tryDumpAllThreads;
	private static boolean dedup;
	/**
	 * Zero means a single report per run.
	 */
	private final int reportPeriodInMS;
	private final int reportSize;

	/**
	 * Used only as the transformer, so the period and size stay zero.
	 */
	private BuiltInProfiler()
	{
		checkConfigured();
		reportPeriodInMS= 0;
		reportSize= 0;
	}

	/**
	 * Reports every <code>periodInSeconds</code> seconds, at most <code>sizeInRows</code> rows.
	 */
	public BuiltInProfiler(int periodInSeconds, int sizeInRows)
	{
		checkConfigured();

		if (periodInSeconds <= 0) throw new IllegalArgumentException("Reporting period must be >0 seconds");

		// For example 30 seconds gives 30,000 ms.
		reportPeriodInMS= periodInSeconds * 1000;
		reportSize= sizeInRows;
	}

	public BuiltInProfiler(int sizeInRows)
	{
		checkConfigured();
		reportPeriodInMS= 0;
		reportSize= sizeInRows;
	}

	private static void checkConfigured()
	{
		if (stats == null)
			throw new UnsupportedOperationException("BuiltInProfiler has not been configured");
	}

	/** Reports periodically if a period was given, otherwise once. */
	public void run()
	{
		try
		{
			// Any exception ends the periodic loop, because the loop runs inside this try.
			if (reportPeriodInMS > 0)
				runProfilerLoop();
			else
				runProfilerOnce();
		}
		catch(Exception failed)
		{
			new AssertionError(failed).printStackTrace();
		}
	}
	
	/**
	 * Prints every registered method, since the row limit is the array length. Like any Report it
	 * also resets the counters, so the next periodic report covers only the time after this call.
	 */
	public static void showNow() {
		if (stats != null)
			new Report().print(stats.length);
	}


	private void runProfilerOnce()
	{
		new Report().print(reportSize);
	}

	private void runProfilerLoop()
	{
		while (true)
		{
			// The deadline is set after the previous report finished, so report time is not part
			// of the period.
			long nextProfileTime= System.currentTimeMillis() + reportPeriodInMS;

			do
			{
				try {
					// One-second steps. An interrupt only ends the current sleep early.
					Thread.sleep(1000);
				} catch(InterruptedException e) {
				}

				// Drop cleared references while waiting
				new ReferenceWalker().gc();
			}
			while (System.currentTimeMillis() < nextProfileTime);

			runProfilerOnce();
		}
	}

	/**
	 * The constructor takes the whole global list under the lock and leaves the head null.
	 * References created during the walk start a new list, and the survivors are put in front of
	 * it when the walk ends.
	 */
	final static class ReferenceWalker
	{
		ValvirelReference firstLiveRef;
		ValvirelReference lastLiveRef;
		ValvirelReference current;
		boolean reinjected;

		public ReferenceWalker()
		{
			synchronized (STATS_LOCK)
			{
				current= liveValvirelRefs;
				liveValvirelRefs= null;
			}
		}

		public ValvirelReference getFirstLiveRef()
		{
			// The walk is finished first, so the ends reflect every surviving reference.
			if (current != null) gc();
			return firstLiveRef;
		}

		public ValvirelReference getLastLiveRef()
		{
			if (current != null) gc();
			return lastLiveRef;
		}

		/**
		 * Drains the walk, dropping cleared references and relinking the survivors into the global
		 * list.
		 */
		public void gc()
		{
			while (next() != null)
			{
			}
		}

		/**
		 * Returns the next referent still alive and chains its reference after the previous
		 * survivor. A cleared reference is passed over and so drops out of the list.
		 */
		public Object next()
		{
			while (current != null)
			{
				Object ref= current.get();

				if (ref == null)
					current= current.next;
				else
				{
					if (firstLiveRef == null) firstLiveRef= current;
					if (lastLiveRef != null) lastLiveRef.next= current;
					lastLiveRef= current;
					current= current.next;
					return ref;
				}
			}

			// Put the surviving references back into the global list
			if (!reinjected && firstLiveRef != null)
				synchronized (STATS_LOCK)
				{
					// For example A(cleared)→B→C(cleared)→D with N added during the walk becomes
					// B→D→N.
					lastLiveRef.next= liveValvirelRefs;
					liveValvirelRefs= firstLiveRef;
					// Keeps later calls from relinking the same survivors a second time.
					reinjected= true;
				}

			return null;
		}
	}

	/**
	 * Converts a class name to slash form; a name starting with "java$" keeps only that prefix
	 * followed by the part from its first slash on.
	 */
	private static String normalizeJavaName(String name)
	{
		// For example "java$x/a.B" becomes "java$/a/B" and "valvirel.net.Foo" becomes
		// "valvirel/net/Foo".
		if (name.startsWith("java$"))
		{
			int slashIndex= name.indexOf('/');

			if (slashIndex > 0)
			{
				StringBuilder sb= new StringBuilder(name.length());
				sb.append("java$");
				sb.append(name, slashIndex, name.length());
				name= sb.toString();
			}
		}

		return name.replace('.', '/');
	}

	/**
	 * Names are in slash form, as transform receives them.
	 */
	private static boolean isAgentClass(String className)
	{
		return className.startsWith("valvirel/") ||
			   className.startsWith("renlera/") ||
			   className.startsWith("sylara/");
	}

	/**
	 * Returning null leaves the class unchanged. A byte array replaces the class with the
	 * instrumented version.
	 */
	public byte[] transform(ClassLoader loader, String className,
		Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] buffer)
	{
		if (!isTrampolineReady())
			return null;

		// Only first loads are instrumented. Redefinitions and retransformations are passed over.
		if (className == null || classBeingRedefined != null || buffer == null)
			return null; // Invalid/redefine

		// The injected calls' target and its nested classes are never instrumented.
		if (className.startsWith(profilerClassName))
			return null;

		// When this class comes from the bootstrap loader, classes from any non-null loader are
		// candidates, while bootstrap-loaded ones qualify only as agent classes. Otherwise only
		// agent classes qualify. The renamed className is used only for matching and messages.
		if (getClass().getClassLoader() == null)
		{
			if (loader == null && !isAgentClass(className))
				return null;

			if (className.startsWith("java$"))
				className= normalizeJavaName(className);
		} else if (!isAgentClass(className))
		{
			return null;
		}

		if (excludeList != null)
			for (String exclude : excludeList)
				if (className.startsWith(exclude))
					return null;

		if (includeList != null)
		{
			boolean profile= false;

			for (String include : includeList)
			{
				if (className.startsWith(include))
				{
					profile= true;
					break;
				}
			}

			if (!profile)
				return null;
		}

		try
		{
			ClassReader reader= new ClassReader(buffer, 0, buffer.length);
			ClassWriter writer= new ClassWriter(reader, ASM7);
			// Original max stack and max locals come from the raw bytes because visitCode needs
			// maxLocals before ASM reaches visitMaxs.
			ClassTransformer transformer= new ClassTransformer(writer, new MaxsReader(buffer));
			// EXPAND_FRAMES delivers full frames, which MethodTransformer.visitFrame rewrites to
			// include the new long local.
			reader.accept(transformer, ClassReader.EXPAND_FRAMES);
			synchronized (STATS_LOCK)
			{
				// Counted only once the rewrite has been visited without error.
				valvirelClassCount++;
			}

			byte[] newCode= writer.toByteArray();

			return newCode;
		}
		catch(Throwable failed)
		{
			// The class then loads unchanged, while slots already allocated for its visited
			// methods stay registered.
			System.err.println("Harbor Link for Java error (BuiltInProfiler): transform failed for '" + className
				+ "'");
			failed.printStackTrace();
		}
		return null;
	}

	/**
	 * Weak, so tracking does not keep objects alive. Each new instance links itself at the head of
	 * the global list under STATS_LOCK.
	 */
	final static class ValvirelReference extends WeakReference
	{
		/** Lock on static STATS_LOCK. */
		private ValvirelReference next;

		ValvirelReference(Object repObject)
		{
			super(repObject);
			synchronized (STATS_LOCK)
			{
				next= liveValvirelRefs;
				liveValvirelRefs= this;
			}
		}
	}

	/**
	 * Methods are numbered in the order ASM visits them, which is class-file order, matching
	 * MaxsReader's indexes. Native and abstract methods also take a number, because MaxsReader
	 * counts every method.
	 */
	final static class ClassTransformer extends ClassVisitor
	{
		private final MaxsReader maxs;
		private int majorVersion;
		private String className;
		private int nextMethod;

		ClassTransformer(ClassVisitor visitor, MaxsReader maxs)
		{
			super(Opcodes.ASM7, visitor);
			this.maxs= maxs;
		}

		@Override
		public void visit(int version, int access, String name, String signature, String superName,
			String[] interfaces)
		{
			className= name;
			// The low 16 bits of version hold the major version. For example 52 gives 52.
			majorVersion= (char)version;
			super.visit(version, access, name, signature, superName, interfaces);
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature,
			String[] exceptions)
		{
			MethodVisitor visitor= super.visitMethod(access, name, desc, signature, exceptions);
			final int thisMethod= nextMethod++;

			// Native and abstract methods have no code to rewrite and pass through unchanged.
			if ((access & ACC_NATIVE) == 0 && (access & ACC_ABSTRACT) == 0)
				visitor= new MethodTransformer(visitor, className, majorVersion, access, name, desc,
					maxs.getMaxStack(thisMethod), maxs.getMaxLocals(thisMethod));

			return visitor;
		}
	}

	/**
	 * Each instance registers one ExecStats on construction. Before every injected call the
	 * constant slot is pushed with LDC.
	 */
	final static class MethodTransformer extends MethodVisitor
	{
		private final String realClassName;
		private final ExecStats stats;
		private final int majorVersion;
		private final int accessFlags;
		private final int maxStack;
		private final int maxLocals;
		private final boolean staticMethod;
		private Label startLabel;
		private Label endLabel;
		private Label errorLabel;
		private HashSet<Label> catchLabels;
		private Label pendingCatchLabel;

		public MethodTransformer(MethodVisitor visitor, String cname, int mjrVer, int accessFlags,
			String mname, String desc, int stack, int locals)
		{
			super(Opcodes.ASM7, visitor);

			realClassName= cname;
			stats= new ExecStats(normalizeJavaName(cname), mname, desc);
			majorVersion= mjrVer;
			this.accessFlags= accessFlags;
			maxStack= stack;
			maxLocals= locals;
			staticMethod= (accessFlags & Modifier.STATIC) != 0;
		}

		/** Local variable debug information is dropped. */
		@Override
		public void visitLocalVariable(String name, String descriptor, String signature, Label start,
			Label end, int index)
		{
		}

		@Override
		public void visitTypeInsn(int opcode, String type)
		{
			super.visitTypeInsn(opcode, type);

			// NEW and ANEWARRAY are counted right after the instruction, so the new reference
			// stays on the stack. NEWARRAY arrives through visitIntInsn, which is not overridden
			// here.
			if (opcode == NEW || opcode == ANEWARRAY)
			{
				super.visitLdcInsn(new Integer(stats.slot));
				super.visitMethodInsn(INVOKESTATIC, profilerClassName, "newed", "(I)V", false);
			}
		}

		@Override
		public void visitMultiANewArrayInsn(String descriptor, int numDimensions)
		{
			super.visitMultiANewArrayInsn(descriptor, numDimensions);
			super.visitLdcInsn(new Integer(stats.slot));
			super.visitMethodInsn(INVOKESTATIC, profilerClassName, "newed", "(I)V", false);
		}

		@Override
		public void visitCode()
		{
			super.visitCode();
			// Store the entry time in a new long local after the method's own locals
			super.visitLdcInsn(new Integer(stats.slot));
			super.visitMethodInsn(INVOKESTATIC, profilerClassName, "time", "(I)J", false);
			// Original locals use slots 0 to maxLocals-1, so the long takes maxLocals and the next
			// slot. With maxLocals 3 it uses slots 3 and 4, and visitMaxs raises the limit to 5.
			super.visitVarInsn(LSTORE, maxLocals);

			// A synchronized method counts as one monitor entry on entry.
			if ((accessFlags & Modifier.SYNCHRONIZED) != 0)
			{
				super.visitLdcInsn(new Integer(stats.slot));
				super.visitMethodInsn(INVOKESTATIC, profilerClassName, "sync", "(I)V", false);
			}

			// startLabel follows the prologue, so the catch-all added in visitEnd does not cover
			// the time call.
			startLabel= new Label();
			endLabel= new Label();
			errorLabel= new Label();
			super.visitLabel(startLabel);
		}

		@Override
		public void visitTryCatchBlock(Label start, Label end, Label catchLabel, String catchType)
		{
			// Handler labels are remembered so that visitLabel can add a caught call at the start
			// of each handler.
			super.visitTryCatchBlock(start, end, catchLabel, catchType);
			if (catchLabels == null) catchLabels= new HashSet<Label>();
			catchLabels.add(catchLabel);
		}

		@Override
		public void visitLabel(Label label)
		{
			super.visitLabel(label);
			// From version 51 on the handler's frame follows the label, so inject after it
			if (catchLabels != null && catchLabels.remove(label))
				if (majorVersion >= Opcodes.V1_7)
					pendingCatchLabel= label;
				else
					injectCatchProfile();
		}

		private void injectCatchProfile()
		{
			super.visitLdcInsn(new Integer(stats.slot));
			super.visitMethodInsn(INVOKESTATIC, profilerClassName, "caught", "(I)V", false);
		}

		@Override
		public void visitInsn(int opcode)
		{
			// IRETURN through RETURN covers all six return opcodes. The call goes just before the
			// return, with the return value left beneath its arguments.
			if (opcode >= IRETURN && opcode <= RETURN)
			{
				super.visitLdcInsn(new Integer(stats.slot));
				super.visitVarInsn(LLOAD, maxLocals);
				super.visitMethodInsn(INVOKESTATIC, profilerClassName, "exit", "(IJ)V", false);

				// Track newly constructed objects for the heap scan
				if (heapProfilingEnabled && stats.methodName.equals("<init>"))
				{
					// In a constructor local 0 holds the fully initialised object by the time it
					// returns.
					super.visitVarInsn(ALOAD, 0);
					super.visitMethodInsn(INVOKESTATIC, profilerClassName, "newRef", "(Ljava/lang/Object;)V", false);
				}
			} else if (opcode == ATHROW)
			{
				// Counted before every ATHROW, including rethrows.
				super.visitLdcInsn(new Integer(stats.slot));
				super.visitMethodInsn(INVOKESTATIC, profilerClassName, "athrow", "(I)V", false);
			} else if (opcode == MONITORENTER)
			{
				// The monitor object stays on the stack below the injected call.
				super.visitLdcInsn(new Integer(stats.slot));
				super.visitMethodInsn(INVOKESTATIC, profilerClassName, "sync", "(I)V", false);
			}
			super.visitInsn(opcode);
		}

		@Override
		public void visitFrame(int type, int nLocals, Object[] locals, int nStack, Object[] stack)
		{
			// For class files before version 51 the frames are not passed on.
			if (majorVersion >= Opcodes.V1_7)
			{
				Object[] newLocals= decompressLocals(locals, nLocals);
				newLocals[maxLocals]= Opcodes.LONG;
				// For example, with maxLocals 4 the frame [I] becomes [I, TOP, TOP, TOP, LONG]
				// with a count of 5, because slots left unset are filled with TOP.
				int newLocalsCount= compressLocals(newLocals);

				super.visitFrame(type, newLocalsCount, newLocals, nStack, stack);
				if (pendingCatchLabel != null)
				{
					// This is the deferred handler injection, now placed just after the handler's
					// frame.
					injectCatchProfile();
					pendingCatchLabel= null;
				}
			}
		}

		/** Remove the extra slots following LONG and DOUBLE values and replace gaps by TOP. */
		private int compressLocals(Object[] locals)
		{
			int writeIndex= 0;

			for (int readIndex= 0; readIndex < locals.length; readIndex++)
			{
				Object local= locals[readIndex];

				if (local == Opcodes.LONG || local == Opcodes.DOUBLE) readIndex++;

				// Writing behind the reader is allowed, since writeIndex never passes readIndex.
				locals[writeIndex++]= local != null ? local : Opcodes.TOP;
			}

			return writeIndex;
		}

		/** Add extra null slots after LONG and DOUBLE values so that entries match local indexes. */
		private Object[] decompressLocals(Object[] locals, int nLocals)
		{
			// Two extra slots hold the new long and its second word.
			Object[] decompressed= new Object[maxLocals + 2];
			int writeIndex= 0;

			for (int readIndex= 0; readIndex < nLocals; readIndex++)
			{
				Object local= locals[readIndex];

				decompressed[writeIndex++]= local;

				if (local == Opcodes.LONG || local == Opcodes.DOUBLE) writeIndex++;
			}

			return decompressed;
		}

		@Override
		public void visitEnd()
		{
			if ((accessFlags & Modifier.ABSTRACT) != 0 || (accessFlags & Modifier.NATIVE) != 0)
			{
				super.visitEnd();
				return;
			}

			// Constructors get no catch-all handler
			if (stats.methodName.equals("<init>"))
			{
				super.visitEnd();
				return;
			}

			// Catch-all handler that records the error and rethrows
			super.visitTryCatchBlock(startLabel, endLabel, errorLabel, null);
			// Both labels sit after all original code, so the range covers the whole body after
			// the prologue.
			super.visitLabel(endLabel);
			super.visitLabel(errorLabel);

			if (majorVersion >= Opcodes.V1_7)
			{
				// The handler frame holds this, the parameters, TOP up to maxLocals, then the
				// entry time. For an instance method (IJ)V with maxLocals 5 the frame is [class,
				// INTEGER, LONG, TOP, LONG] with the Throwable on the stack.
				ArrayList frame= new ArrayList();
				if (!staticMethod)
					frame.add(stats.methodName.equals("<init>") ? Opcodes.UNINITIALIZED_THIS : realClassName);
				int stored= storeDescriptor(frame, stats.methodDesc);

				while (stored < maxLocals)
				{
					frame.add(Opcodes.TOP);
					stored++;
				}

				frame.add(Opcodes.LONG);
				super.visitFrame(F_NEW, frame.size(), frame.toArray(), 1, new Object[] {"java/lang/Throwable"});
			}

			// The Throwable stays on the stack through the call and is rethrown unchanged.
			super.visitLdcInsn(new Integer(stats.slot));
			super.visitVarInsn(LLOAD, maxLocals);
			super.visitMethodInsn(INVOKESTATIC, profilerClassName, "error", "(IJ)V", false);
			super.visitInsn(ATHROW);
			super.visitEnd();
		}

		@Override
		public void visitMaxs(int stack, int locals)
		{
			// Room for the injected calls and the long entry time local
			super.visitMaxs(
				stack + 6,
				locals + 2);
		}

		/**
		 * Adds the frame types of the method's parameters to <code>locals</code> and returns the
		 * next free local index.
		 */
		private int storeDescriptor(ArrayList locals, String descriptor)
		{
			// Offset 1 skips the opening parenthesis. For a static method
			// "(I[JLjava/lang/String;)V" the entries added are INTEGER, "[J" and
			// "java/lang/String", and the result is 3.
			int offset= 1;
			int nextLocal= staticMethod ? 0 : 1;

			while (true)
			{
				Object type;

				switch(descriptor.charAt(offset))
				{
					case ')': return nextLocal;

					case '[':
					{
						int typeOffset= offset;

						while (descriptor.charAt(++typeOffset) == '[') ;

						int endOffset;
						if (descriptor.charAt(typeOffset) != 'L')
							endOffset= typeOffset;
						else
							endOffset= descriptor.indexOf(';', typeOffset);

						type= descriptor.substring(offset, endOffset + 1);
						offset= endOffset;
						break;
					}
					case 'L':
					{
						offset++;
						// The inner assignment moves offset to the ';'. The shared increment below
						// then steps past it.
						type= descriptor.substring(offset, offset= descriptor.indexOf(';', offset));
						break;
					}
					// long and double take two local slots but only one frame entry.
					case 'D': type= Opcodes.DOUBLE; nextLocal++; break;
					case 'J': type= Opcodes.LONG; nextLocal++; break;
					case 'I': case 'B': case 'S': case 'C': case 'Z': type= Opcodes.INTEGER; break;
					case 'F': type= Opcodes.FLOAT; break;
					default:
						throw new ClassFormatError();
				}

				locals.add(type);
				offset++;
				nextLocal++;
			}
		}
	}

	/**
	 * Parses the raw class file only far enough to read each method's Code attribute. It packs
	 * max_stack into the high 16 bits and max_locals into the low 16. A method without Code keeps
	 * 0.
	 */
	final static class MaxsReader
	{
		// Constant pool tags

		private final static int CONSTANT_Class= 7;
		private final static int CONSTANT_Fieldref= 9;
		private final static int CONSTANT_Methodref= 10;
		private final static int CONSTANT_InterfaceMethodref= 11;
		private final static int CONSTANT_String= 8;
		private final static int CONSTANT_Integer= 3;
		private final static int CONSTANT_Float= 4;
		private final static int CONSTANT_Long= 5;
		private final static int CONSTANT_Double= 6;
		private final static int CONSTANT_NameAndType= 12;
		private final static int CONSTANT_Utf8= 1;
		private final static int CONSTANT_MethodHandle= 15;
		private final static int CONSTANT_MethodType= 16;
		private final static int CONSTANT_Dynamic= 17;
		private final static int CONSTANT_InvokeDynamic= 18;

		// Classfile reader

		private byte[] classFile;
		private int constantPoolCount;
		private int[] items;
		private int accessFlagsIndex;
		private int[] maxs;

		MaxsReader(byte[] buffer)
		{
			classFile= buffer;
		}

		/** Max stack of the given method, counted in declaration order. */
		int getMaxStack(int method)
		{
			readMaxs();
			// For example a packed value of 0x00030005 gives stack 3, and locals 5 in
			// getMaxLocals.
			return maxs[method] >> 16;
		}

		int getMaxLocals(int method)
		{
			readMaxs();
			return maxs[method] & 0xFFFF;
		}

		private void readMaxs()
		{
			// Parsed once, on the first request, and cached for every later method.
			if (maxs != null) return;

			int index= 0;

			// constant_pool_count follows the magic number and the minor and major versions, 8
			// bytes in all.
			constantPoolCount= readShort(index + 8);
			items= new int[constantPoolCount];
			index+= 8 + 2;

			for (int i= 1; i < constantPoolCount; ++i)
			{
				// Records where each entry's data starts, just past its tag byte.
				items[i]= index + 1;
				int size;
				switch (classFile[index])
				{
					case CONSTANT_Fieldref:
					case CONSTANT_Methodref:
					case CONSTANT_InterfaceMethodref:
					case CONSTANT_Integer:
					case CONSTANT_Float:
					case CONSTANT_NameAndType:
					case CONSTANT_Dynamic:
					case CONSTANT_InvokeDynamic:
						size= 5;
						break;
					case CONSTANT_Long:
					case CONSTANT_Double:
						size= 9;
						// Long and double entries take two pool indexes.
						++i;
						break;
					case CONSTANT_Utf8:
						// Tag byte, two-byte length, then the bytes.
						size= 1 + 2 + readShort(index + 1);
						break;
					case CONSTANT_MethodHandle:
						// Tag byte, reference-kind byte, then a two-byte index.
						size= 4;
						break;
					// Class, String, MethodType
					default:
						// Tag byte plus one two-byte index.
						size= 3;
						break;
				}
				index+= size;
			}

			// access_flags come right after the constant pool.
			accessFlagsIndex= index;
			index= skipInterfacesAndFields();
			int methodCount= readShort(index);
			maxs= new int[methodCount];
			index+= 2;

			for (int method= 0; method < methodCount; method++)
			{
				// method_info starts with access, name and descriptor, 6 bytes in all, then
				// attributes_count.
				int attrCount= readShort(index + 6);
				index+= 8;

				for (int attr= 0; attr < attrCount; attr++)
				{
					String attrName= getUTF8Constant(readShort(index));
					// Code attribute layout: name index (2), length (4), max_stack at +6,
					// max_locals at +8.
					if (attrName.equals("Code")) maxs[method]= readShort(index + 6) << 16 | readShort(index + 8);
					int attrLength= readInt(index + 2);
					index+= 6 + attrLength;
				}
			}
		}

		private String getUTF8Constant(int constantPoolItem)
		{
			// items points past the tag byte, at the two-byte length that precedes the characters.
			int nameIndex= items[constantPoolItem];
			return new String(classFile, nameIndex + 2, readShort(nameIndex));
		}

		private int skipInterfacesAndFields()
		{
			// Skips access flags, this_class and super_class, then the interface count and two
			// bytes for each interface.
			int index= accessFlagsIndex + (2 + 2 + 2); // access flags, this class, super class
			index+= 2 + readShort(index) * 2;

			int fieldCount= readShort(index);
			index+= 2;

			for (int field= 0; field < fieldCount; field++)
			{
				// field_info has a 6-byte header before its attribute table.
				index= skipAttributes(index + 6);
			}

			return index;
		}

		/** Skips an attribute table and returns the index following it. */
		private int skipAttributes(int attributeIndex)
		{
			int index= attributeIndex;
			int attrCount= readShort(attributeIndex);
			index+= 2;
			for (int attr= 0; attr < attrCount; attr++)
			{
				int attrLength= readInt(index + 2);
				index+= 6 + attrLength;
			}
			return index;
		}

		private int readShort(int index)
		{
			// Big-endian unsigned 16-bit value.
			return (classFile[index] & 0xFF) << 8 | classFile[index + 1] & 0xFF;
		}

		private int readInt(int index)
		{
			// Big-endian 32-bit value.
			return (classFile[index] & 0xFF) << 24 | (classFile[index + 1] & 0xFF) << 16 |
				(classFile[index + 2] & 0xFF) << 8 | classFile[index + 3] & 0xFF;
		}
	}
}
