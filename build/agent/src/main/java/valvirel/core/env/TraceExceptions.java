package valvirel.core.env;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Debug tracing of thrown and caught exceptions, switched on by the oceanic.TraceExceptions system
 * property. Its value is a comma separated list of "catch", "throw" and "null" (also trace
 * nameless classes); an empty value traces catches and throws. TraceExceptionsTransformer injects
 * the hooks that report here; showNow prints the counts gathered so far.
 */
public final class TraceExceptions {

	private final static String COMMAND = System.getProperty("oceanic.TraceExceptions");

	public final static boolean ENABLED = COMMAND != null;

	public static boolean traceCatches;
	public static boolean traceThrows;
	public static boolean traceNullNameClasses;

	private static final Map<String, int[]> COUNTS = new HashMap<String, int[]>();
	private static boolean busy;

	static {
		if (ENABLED) {
			String command = COMMAND.trim();
			if (command.length() == 0) {
				traceCatches = true;
				traceThrows = true;
			} else {
				for (String option : command.split(",")) {
					option = option.trim();
					if ("catch".equals(option)) {
						traceCatches = true;
					} else if ("throw".equals(option)) {
						traceThrows = true;
					} else if ("null".equals(option)) {
						traceNullNameClasses = true;
					}
				}
			}
		}
	}

	private TraceExceptions() {
	}

	public static void traceCatch(Throwable catched, String catcher) {
		record("catch", catched, catcher);
	}

	public static void traceThrow(Throwable thrown, String thrower) {
		record("throw", thrown, thrower);
	}

	private static synchronized void record(String kind, Throwable throwable, String className) {
		// The map code may itself be instrumented; a nested report on this thread is dropped.
		if (busy) return;
		busy = true;
		try {
			String key = kind + " " + (throwable == null ? "null" : throwable.getClass().getName()) + " in " + className;
			int[] count = COUNTS.get(key);
			if (count == null) {
				COUNTS.put(key, count = new int[1]);
			}
			count[0]++;
		} finally {
			busy = false;
		}
	}

	/**
	 * Prints the counts gathered so far to System.err.
	 */
	public static void showNow() {
		if (!ENABLED) return;
		List<String> lines = new ArrayList<String>();
		synchronized (TraceExceptions.class) {
			busy = true;
			try {
				for (Map.Entry<String, int[]> entry : COUNTS.entrySet()) {
					lines.add(entry.getKey() + ": " + entry.getValue()[0]);
				}
			} finally {
				busy = false;
			}
		}
		Collections.sort(lines);
		System.err.println("TraceExceptions: " + lines.size() + " distinct traces");
		for (String line : lines) {
			System.err.println("  " + line);
		}
		System.err.flush();
	}

	/**
	 * Writes the frames the way Throwable.printStackTrace does.
	 */
	public static void writeStackTrace(PrintStream out, StackTraceElement[] stack) {
		if (stack == null) return;
		for (StackTraceElement element : stack) {
			out.println("\tat " + element);
		}
		out.flush();
	}
}
