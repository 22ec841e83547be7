/*
 * A process-wide debug logger that is configured once, from system properties and flags, when the
 * class is initialized. The static initializer builds the single INSTANCE from these settings: the
 * log file or directory, the level, the category set and the number of callers to print. Every
 * public static method hands its call to INSTANCE. Each write goes through writeOut, which filters
 * by level and category, stamps the line and reports whether it wrote, so a stack trace is added
 * only under a header that was actually printed. The assertion helpers log a failure and throw it
 * only when assertions are enabled.
 */
package valvirel.core.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.StringUtils;

public final class VMLog {

	public static final String DATE_TIME_FORMAT = "yyyy.MM.dd HH:mm:ss.SSS";
	/**
	 * SimpleDateFormat keeps mutable state, so writeOut formats only while holding a lock on this
	 * shared instance.
	 */
	private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat(DATE_TIME_FORMAT);

	public enum LogLevel {

		/**
		 * These are errors that can cause the VM to illegally change state
		 */
		@Deprecated ERROR,

		/**
		 * Warnings for illegal or indicative changes in state that may not
		 * lead to corrupt behaviour
		 */
		@Deprecated WARN,

		/**
		 * General information about how the VM is performing
		 */
		INFO,

		/**
		 * Verbose information about the state of the VM and the flow of
		 * execution
		 */
		DEBUG;

		/**
		 * Upper-casing lets "debug" select DEBUG. An unknown name such as "verbose" makes valueOf
		 * throw, and the catch turns that into INFO.
		 */
		static LogLevel fromString(String levelString) {
			try {
				return LogLevel.valueOf(levelString.toUpperCase());
			} catch (IllegalArgumentException e) {
				return INFO;
			}
		}
	}

	/**
	 * Null when debug mode is off or the file could not be opened. Every write path checks this,
	 * so a null log turns logging into a no-op.
	 */
	private final PrintStream log;

	/**
	 * Wraps log and serves as the lock and target for stack traces. It is null exactly when log is
	 * null.
	 */
	private final PrintStream logStream;

	/**
	 * For fast log category checks rather than string compare
	 */
	private final Set<LogCategory> logCategories;

	/**
	 * cached log level - so to prevent from reading the system property
	 */
	private final LogLevel logLevel;

	/**
	 * Number of callers to print when logging with a caller trace
	 */
	private final int numberOfCallersToPrint;

	/**
	 * VM start time
	 */
	@Deprecated
	public static final long START_TIME;

	/**
	 * Decides whether propagateAssertionFailure throws the error after logging it.
	 */
	private static final boolean ASSERTIONS_ENABLED;

	/**
	 * A sink that discards every byte. It backs the self-test destination and the fallback
	 * returned by getDebugStream.
	 */
	private static final class SelfTestOutputStream extends OutputStream {

		@Override
		public void write(int b) throws IOException {
		}

		@Override
		public void write(byte b[]) throws IOException {
		}

		@Override
		public void write(byte b[], int off, int len) throws IOException {
		}

		@Override
		public void flush() throws IOException {
		}

		@Override
		public void close() throws IOException {
		}
	}

	private static final VMLog INSTANCE;

	static {
		String logFileName = null;
		String logFileOrDirName = System.getProperty("oceanic.debug.log");
		if (logFileOrDirName != null) {
			// Enable verbose stack traces if log file is on.
			System.setProperty("oceanic.VerboseStackTrace", "true");
			// Enable valvirel pre-processor debugging if not already set.
			Flag.setSystemPropertyIfNull("valvirel.host.preprocessors.debug", "true");
			File logFileOrDir = new File(logFileOrDirName);
			// For an existing directory d, each run gets its own file,
			// d/vm_ts<stamp>_pid<pid>.log. Any other value is passed on as is, including the
			// keywords stdout and stderr.
			if (logFileOrDir.exists() && logFileOrDir.isDirectory()) {
				logFileName = new File(logFileOrDirName, "vm_ts" + getLogTimeStamp() + "_pid" + getPID() + ".log")
						.getAbsolutePath();
			} else logFileName = logFileOrDirName;
		}

		START_TIME = System.currentTimeMillis();
		ASSERTIONS_ENABLED = parseAssertionsEnabled();

		// Level and categories are read once here, so later changes to the properties do not
		// affect logging.
		LogLevel logLevel = LogLevel.fromString(Flag.getValue("oceanic.debug.log_level"));
		Set<LogCategory> logCategories = LogCategory.parseFromCsv(System.getProperty("oceanic.debug.log_category"));
		PrintStream log = parseLogDestination(logFileName);
		int numberOfCallersToPrint = Flag.getInteger("oceanic.debug.log.callers");

		INSTANCE = new VMLog(
				log,
				logCategories,
				logLevel,
				numberOfCallersToPrint
		);
	}

	VMLog(
			PrintStream log,
			Set<LogCategory> logCategories,
			LogLevel logLevel,
			int numberOfCallersToPrint) {
		this.log = log;
		this.logCategories = logCategories;
		this.logLevel = logLevel;
		this.numberOfCallersToPrint = numberOfCallersToPrint;
		// logStream is null whenever log is null, which keeps the null checks on log enough to
		// guard it.
		this.logStream = log == null ? null : new PrintStream(log);
	}


	private static long getLogTimeStamp() {
		try {
			// The class is looked up without being initialized, using the bootstrap loader because
			// of the null argument. Any of the three caught failures falls back to the current
			// time, so the file name still gets a stamp.
			Class<?> configurationClass = Class.forName("obnonex.safezone.Configuration", false, null);
			Field logTimeStamp = ReflectionUtils.getDeclaredFieldUnsafe(configurationClass, "AGENT_BOOT_TIME_STAMP");
			return logTimeStamp.getLong(null);
		} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
			return System.currentTimeMillis();
		}
	}

	private static String getPID() {
		// The runtime name commonly has the form pid@host, so the part before '@' is taken.
		// Without an '@', the whole name is used.
		String jvmName = ManagementFactory.getRuntimeMXBean().getName();
		if (jvmName.contains("@")) {
			return jvmName.split("@")[0];
		}
		return jvmName;
	}

	private static boolean parseAssertionsEnabled() {
		// An explicit user setting wins; otherwise assertions follow debug mode.
		return Flag.isSpecifiedByUser("oceanic.debug.enable_asserts") ?
			Boolean.parseBoolean(Flag.getValue("oceanic.debug.enable_asserts")) : DebugOptions.isDebug();
	}

	private static PrintStream parseLogDestination(String logFileName) {
		// Returning null here disables all logging outside debug mode.
		if (!DebugOptions.isDebug()) {
			return null;
		}

		String fileStr = logFileName;
		if (fileStr == null || fileStr.length() == 0) {
			// A missing or empty destination defaults to standard error.
			fileStr = "stderr";
		}

		if (fileStr.equalsIgnoreCase("stdout") || fileStr.equalsIgnoreCase("stderr")) {
			String convertedFileStr = "/dev/" + fileStr;
			try {
				// Opens the device path for stdout or stderr in append mode.
				return new PrintStream(new FileOutputStream(convertedFileStr, true));
			} catch (FileNotFoundException e) {
				System.err.println("Cannot open '" + convertedFileStr + "' for writing, permission denied.");
				// substring(3) turns "stdout" into "out" and "stderr" into "err", naming the
				// System field used as fallback.
				System.err.println("Using 'System." + fileStr.substring(3) + "' instead");
				return fileStr.equalsIgnoreCase("stdout") ? System.out : System.err;
			}
		} else if (fileStr.equals("oceanic.RunSelfTests")) {
			// This exact name yields a discarding stream, so logging calls still run their filters
			// and formatting but produce no output.
			return new PrintStream(new SelfTestOutputStream());
		} else {
			try {
				// Appends to an existing file. If it cannot be opened, null is returned, which
				// disables logging.
				return new PrintStream(new FileOutputStream(fileStr, true));
			} catch (FileNotFoundException e) {
				System.err.println("Cannot open '" + fileStr + "' for writing, permission denied.");
				return null;
			}
		}
	}

	/**
	 * Returns TRUE if the specified log level is currently enabled, FALSE
	 * otherwise.
	 */
	private boolean isLogLevelEnabled(LogLevel logLevel) {
		// Relies on declaration order ERROR < WARN < INFO < DEBUG. With INFO configured (ordinal
		// 2), WARN (1) and INFO (2) pass, but DEBUG (3) does not.
		return (this.logLevel.compareTo(logLevel) >= 0);
	}

	private boolean writeOut(LogLevel logLevel, LogCategory logCategory, Object message) {
		if (log != null && isLogLevelEnabled(logLevel) && logCategories.contains(logCategory)) {
			// A null category prints as "INFO_", and a named one as "INFO.NAME".
			String logLevelAndCategoryName = logLevel.toString() + (logCategory == null ? "_" : "." + logCategory.name());
			String date;
			synchronized (TIMESTAMP_FORMAT) {
				date = TIMESTAMP_FORMAT.format(Calendar.getInstance().getTime());
			}
			// Produces "<timestamp>: [LEVEL.CATEGORY] message". Returning true tells callers that
			// a stack trace may follow.
			log.println(String.format("%s: [%s] %s", date, logLevelAndCategoryName, message));

			return true;
		} else return false;
	}

	/**
	 * Prints the stack trace below the header line just written, flushed and in one piece, so
	 * that lines of other threads do not interleave with it.
	 */
	private void writeStackTrace(Throwable error) {
		synchronized (logStream) {
			error.printStackTrace(logStream);
			logStream.flush();
		}
	}

	void logGenericWithTrace(LogLevel level, LogCategory logCategory, String message) {
		// The caller trace is built before filtering, so it is gathered even when writeOut drops
		// the line.
		String[] callerTrace = getCallerClasses();
		writeOut(level, logCategory, message + " <CALLERS: " + StringUtils.join(callerTrace, ", ") + ">");
	}

	void logGeneric(LogLevel level, LogCategory logCategory, String message) {
		writeOut(level, logCategory, message);
	}

	private void logGenericWithTrace(LogLevel level, LogCategory logCategory, Throwable error) {
		String[] callerTrace = getCallerClasses();
		// The stack trace is printed only if the header passed the level and category filters.
		if (writeOut(level, logCategory, "<CALLERS: " + StringUtils.join(callerTrace, ", ") + ">, stack trace:")) {
			writeStackTrace(error);
		}
	}

	private void logGeneric(LogLevel level, LogCategory logCategory, Throwable error) {
		if (writeOut(level, logCategory, "stack trace:")) {
			writeStackTrace(error);
		}
	}

	public static void debugWithTrace(LogCategory logCategory, Throwable error) {
		INSTANCE.logGenericWithTrace(LogLevel.DEBUG, logCategory, error);
	}

	public static void debugWithTrace(LogCategory logCategory, String message) {
		INSTANCE.logGenericWithTrace(LogLevel.DEBUG, logCategory, message);
	}

	public static void debug(LogCategory logCategory, Throwable error) {
		INSTANCE.logGeneric(LogLevel.DEBUG, logCategory, error);
	}

	public static void debug(LogCategory logCategory, String message) {
		INSTANCE.logGeneric(LogLevel.DEBUG, logCategory, message);
	}

	public static void infoWithTrace(LogCategory logCategory, String message) {
		INSTANCE.logGenericWithTrace(LogLevel.INFO, logCategory, message);
	}

	public static void info(LogCategory logCategory, Throwable error) {
		INSTANCE.logGeneric(LogLevel.INFO, logCategory, error);
	}

	public static void info(LogCategory logCategory, String message) {
		INSTANCE.logGeneric(LogLevel.INFO, logCategory, message);
	}

	@Deprecated
	public static void warn(LogCategory logCategory, Throwable error) {
		INSTANCE.logGeneric(LogLevel.WARN, logCategory, error);
	}

	@Deprecated
	public static void warn(LogCategory logCategory, String message) {
		INSTANCE.logGeneric(LogLevel.WARN, logCategory, message);
	}

	@Deprecated
	public static void warn(LogCategory logCategory, String message, Throwable error) {
		// Writes the throwable first, then the message as a separate line.
		INSTANCE.logGeneric(LogLevel.WARN, logCategory, error);
		INSTANCE.logGeneric(LogLevel.WARN, logCategory, message);
	}

	@Deprecated
	public static void errorWithTrace(LogCategory logCategory, String message) {
		INSTANCE.logGenericWithTrace(LogLevel.ERROR, logCategory, message);
	}

	@Deprecated
	public static void errorWithTrace(LogCategory logCategory, Throwable error) {
		INSTANCE.logGenericWithTrace(LogLevel.ERROR, logCategory, error);
	}

	@Deprecated
	public static void errorWithTrace(LogCategory logCategory, String message, Throwable error) {
		// Only the message line carries the callers; the throwable is logged afterwards without
		// them.
		INSTANCE.logGenericWithTrace(LogLevel.ERROR, logCategory, message);
		INSTANCE.logGeneric(LogLevel.ERROR, logCategory, error);
	}

	@Deprecated
	public static void error(LogCategory logCategory, Throwable error) {
		INSTANCE.logGeneric(LogLevel.ERROR, logCategory, error);
	}

	@Deprecated
	public static void error(LogCategory logCategory, String message) {
		INSTANCE.logGeneric(LogLevel.ERROR, logCategory, message);
	}

	@Deprecated
	public static void error(LogCategory logCategory, String message, Throwable error) {
		INSTANCE.logGeneric(LogLevel.ERROR, logCategory, message);
		INSTANCE.logGeneric(LogLevel.ERROR, logCategory, error);
	}

	public static OutputStream getDebugStream() {
		PrintStream instanceStream = INSTANCE.log;
		// Never returns null. When logging is off, each call returns a new discarding sink.
		return (instanceStream != null) ? instanceStream : new SelfTestOutputStream();
	}

 	/* Functionality specific to special log handling */

	private String[] getCallerClasses() {
		return getCallerClass(numberOfCallersToPrint);
	}

	private static String[] getCallerClass(int stackHeight) {
		// Frames are read as strings. Any frame starting with the VMLog class name, nested classes
		// included, is skipped, so only frames outside the logger are counted.
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		if (stack == null) {
			return new String[] { "<trace unavailable>" };
		}
		int count = stackHeight;
		ArrayList<String> traces = new ArrayList<String>();
		// Index 0 is skipped, and at most stackHeight frames are collected. A height of 2 returns
		// the two nearest frames outside VMLog, and zero or less returns an empty array.
		for (int i = 1; i < stack.length && count > 0; i++) {
			String trace = stack[i].toString();
			if (!trace.startsWith(VMLog.class.getName())) {
				traces.add(trace);
				count--;
			}
		}
		return traces.toArray(new String[0]);
	}

	@Deprecated
	public static void __assert(boolean expression, Throwable error) {
		if (expression) {
			return;
		}
		AssertionError assertionError;
		// An existing AssertionError is reused as is; any other throwable becomes the cause of a
		// new one.
		if (error instanceof AssertionError) {
			assertionError = (AssertionError) error;
		} else {
			assertionError = new AssertionError(error);
		}
		INSTANCE.propagateAssertionFailure(LogCategory.CLASS_ASSERT, assertionError);
	}

	@Deprecated
	public static void __assert(boolean expression, String message) {
		if (expression) {
			return;
		}
		INSTANCE.propagateAssertionFailure(LogCategory.CLASS_ASSERT, new AssertionError(message));
	}

	/**
	 * Propagates an assertion failure notification appropriately dependent
	 * on whether assertion is enabled or not.
	 */
	private void propagateAssertionFailure(LogCategory logCategory, AssertionError assertionError) {
		String[] callerTrace = getCallerClasses();

		// The stack trace is written whenever a log exists, whether or not writeOut accepted the
		// ERROR header.
		if (log != null) {
			// unified logging, write caller trace into log to which exception
			// will also be written.
			writeOut(LogLevel.ERROR, logCategory, "<CALLERS: " + StringUtils.join(callerTrace, ", ") + ">, stack trace:");
			writeStackTrace(assertionError);
		}

		// With assertions disabled, the failure is only logged and execution continues.
		if (VMLog.ASSERTIONS_ENABLED) {
			throw assertionError;
		}
	}

	private void dumpStackImpl(String msg) {
		// The DUMP_STACK category must also be enabled, because writeOut checks it.
		if (log != null && isLogLevelEnabled(LogLevel.DEBUG)) {
			if (writeOut(LogLevel.DEBUG, LogCategory.DUMP_STACK, " " + msg)) {
				// A fresh Throwable captures the current stack, so the dump shows where dumpStack
				// was called.
				writeStackTrace(new Throwable("[DUMP_STACK]"));
			}
		}
	}

	public static void dumpStack(String msg) {
		INSTANCE.dumpStackImpl(msg);
	}

}
