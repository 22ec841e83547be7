package valvirel.host.com.ibm.jvm;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

/**
 * Static forwarders to the host's com.ibm.jvm Log and Dump classes. Every target is a static
 * method, so each call passes null as the receiver.
 */
public class DumpBackend {

	/**
	 * Each string is an internal class name, a dot, the method name and then a JVM descriptor. The
	 * two Log entries carry no self-test category, while every Dump entry below is tagged
	 * REFLECTION.
	 */
	private static final MethodAccess JVM_LOG_QUERY_OPTIONS = new MethodAccess(
			"com/ibm/jvm/Log.QueryOptions()Ljava/lang/String;");

	private static final MethodAccess JVM_LOG_SET_OPTIONS = new MethodAccess(
			"com/ibm/jvm/Log.SetOptions(Ljava/lang/String;)I");

	private static final MethodAccess JAVA_DUMP = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/jvm/Dump.JavaDump()V");
	
	private static final MethodAccess HEAP_DUMP = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/jvm/Dump.HeapDump()V");
	
	private static final MethodAccess SYSTEM_DUMP = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/jvm/Dump.SystemDump()V");
	
	private static final MethodAccess SNAP_DUMP = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/jvm/Dump.SnapDump()V");
	
	/**
	 * The _1 and _2 entries differ only in their descriptors.
	 * "(Ljava/lang/String;)Ljava/lang/String;" takes one String and returns one, and
	 * "()Ljava/lang/String;" takes none, so each overload needs its own entry.
	 */
	private static final MethodAccess JAVA_DUMP_TO_FILE_1 = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/jvm/Dump.javaDumpToFile(Ljava/lang/String;)Ljava/lang/String;");
	
	private static final MethodAccess JAVA_DUMP_TO_FILE_2 = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/jvm/Dump.javaDumpToFile()Ljava/lang/String;");
	
	private static final MethodAccess HEAP_DUMP_TO_FILE_1 = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/jvm/Dump.heapDumpToFile(Ljava/lang/String;)Ljava/lang/String;");
	
	private static final MethodAccess HEAP_DUMP_TO_FILE_2 = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/jvm/Dump.heapDumpToFile()Ljava/lang/String;");
	
	private static final MethodAccess SYSTEM_DUMP_TO_FILE_1 = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/jvm/Dump.systemDumpToFile(Ljava/lang/String;)Ljava/lang/String;");
	
	private static final MethodAccess SYSTEM_DUMP_TO_FILE_2 = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/jvm/Dump.systemDumpToFile()Ljava/lang/String;");
	
	private static final MethodAccess SNAP_DUMP_TO_FILE_1 = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/jvm/Dump.snapDumpToFile(Ljava/lang/String;)Ljava/lang/String;");
	
	private static final MethodAccess SNAP_DUMP_TO_FILE_2 = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/jvm/Dump.snapDumpToFile()Ljava/lang/String;");
	
	private static final MethodAccess TRIGGER_DUMP = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/jvm/Dump.triggerDump(Ljava/lang/String;)Ljava/lang/String;");
	
	private static final MethodAccess SET_DUMP_OPTIONS = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/jvm/Dump.setDumpOptions(Ljava/lang/String;)V");
	
	/**
	 * The descriptor declares a String[] return, which queryDumpOptions depends on when it casts
	 * the result.
	 */
	private static final MethodAccess QUERY_DUMP_OPTIONS = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/jvm/Dump.queryDumpOptions()[Ljava/lang/String;");
	
	private static final MethodAccess RESET_DUMP_OPTIONS = new MethodAccess(BuiltInSelfTest.REFLECTION,
			"com/ibm/jvm/Dump.resetDumpOptions()V");

/**
 * Query the options of the host's com.ibm.jvm.Log.
 */
public static String queryOptions() {
	return JVM_LOG_QUERY_OPTIONS.invokeString(null);
}

/**
 * Set the options of the host's com.ibm.jvm.Log.
 */
public static int setOptions(String options) {
	// Returns the host's int result unchanged; this class gives it no meaning of its own.
	return JVM_LOG_SET_OPTIONS.invokeInt(null, options);
}


	/**
	 * Generate a Java dump.
	 */
	public static void JavaDump() {
		JAVA_DUMP.invoke(null);
	}

	/**
	 * Generate a heap dump.
	 */
	public static void HeapDump() {
		HEAP_DUMP.invoke(null);
	}

	/**
	 * Generate a system dump.
	 */
	public static void SystemDump() {
		SYSTEM_DUMP.invoke(null);
	}

	/**
	 * Generate a snap traces dump.
	 */
	public static void SnapDump() {
		SNAP_DUMP.invoke(null);
	}
	
	/**
	 * Generate a Java dump to a file.
	 *
	 * @param fileNamePattern Dump file name pattern
	 *
	 * @return The dump file name.
	 */
	public static String javaDumpToFile(String fileNamePattern) throws Exception {
		// The pattern is handed to the host as given, and the returned name is whatever the host
		// reports.
		return JAVA_DUMP_TO_FILE_1.invokeString(null, fileNamePattern);
	}

	/**
	 * Generate a Java dump to a file with a pattern defined in the options.
	 *
	 * @return The dump file name.
	 */
	public static String javaDumpToFile() {
		// No pattern is passed, so the file name comes from the dump options currently set on the
		// host.
		return JAVA_DUMP_TO_FILE_2.invokeString(null);
	}

	/**
	 * Generate a heap dump to a file.
	 *
	 * @param fileNamePattern Dump file name pattern
	 *
	 * @return The dump file name.
	 */
	public static String heapDumpToFile(String fileNamePattern) throws Exception {
		return HEAP_DUMP_TO_FILE_1.invokeString(null, fileNamePattern);
	}

	/**
	 * Generate a heap dump to a file with a pattern defined in the options.
	 *
	 * @return The dump file name.
	 */
	public static String heapDumpToFile() {
		return HEAP_DUMP_TO_FILE_2.invokeString(null);
	}

	/**
	 * Generate a system dump to a file.
	 *
	 * @param fileNamePattern Dump file name pattern
	 *
	 * @return The dump file name.
	 */
	public static String systemDumpToFile(String fileNamePattern) throws Exception {
		return SYSTEM_DUMP_TO_FILE_1.invokeString(null, fileNamePattern);
	}

	/**
	 * Generate a system dump to a file with a pattern defined in the options.
	 *
	 * @return The dump file name.
	 */
	public static String systemDumpToFile() {
		return SYSTEM_DUMP_TO_FILE_2.invokeString(null);
	}

	/**
	 * Generate a snaptraces dump to a file.
	 *
	 * @param fileNamePattern Dump file name pattern
	 *
	 * @return The dump file name.
	 */
	public static String snapDumpToFile(String fileNamePattern) throws Exception {
		return SNAP_DUMP_TO_FILE_1.invokeString(null, fileNamePattern);
	}

	/**
	 * Generate a snaptraces dump to a file with a pattern defined in the options.
	 *
	 * @return The dump file name.
	 */
	public static String snapDumpToFile() {
		return SNAP_DUMP_TO_FILE_2.invokeString(null);
	}

	/**
	 * Generate the dumps (or snaptraces) that are defined in the given
	 * options string.
	 *
	 * @param dumpOptions Set of definitions of dumps/snapshots
	 *
	 * @return The dump file name.
	 */
	public static String triggerDump(String dumpOptions) {
		// One options string may define several dumps, but only the single string the host returns
		// comes back.
		return TRIGGER_DUMP.invokeString(null, dumpOptions);
	}

	/**
	 * Set the dump options.
	 *
	 * @param dumpOptions
	 */
	public static void setDumpOptions(String dumpOptions) throws Exception {
		SET_DUMP_OPTIONS.invoke(null, dumpOptions);
	}

	/**
	 * Obtain the dump options from the dump settings.
	 *
	 * @return The array of dump options
	 */
	public static String[] queryDumpOptions() {
		// Relies on the host returning String[] as the descriptor declares; any other type fails
		// here with a ClassCastException.
		return (String[]) QUERY_DUMP_OPTIONS.invoke(null);
	}

	/**
	 * Reset all dump settings.
	 */
	public static void resetDumpOptions() throws Exception {
		RESET_DUMP_OPTIONS.invoke(null);
	}

	
}
