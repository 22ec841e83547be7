/*
 * Gives reflective access to a host com.ibm.lang.management.MemoryUsage object. The object is
 * either supplied by the host or built through its seven-long constructor. Each getter invokes the
 * matching host method on the wrapped object and returns the result as a long.
 */
package valvirel.host.com.ibm.lang.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class IBMMemoryUsageBackend {

	private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.JMX,
			"com/ibm/lang/management/MemoryUsage.<init>(JJJJJJJ)V");

	private static final MethodAccess GET_TOTAL = new MethodAccess(BuiltInSelfTest.JMX,
			"com/ibm/lang/management/MemoryUsage.getTotal()J");

	private static final MethodAccess GET_FREE = new MethodAccess(BuiltInSelfTest.JMX,
			"com/ibm/lang/management/MemoryUsage.getFree()J");

	private static final MethodAccess GET_SWAP_TOTAL = new MethodAccess(BuiltInSelfTest.JMX,
			"com/ibm/lang/management/MemoryUsage.getSwapTotal()J");

	private static final MethodAccess GET_SWAP_FREE = new MethodAccess(BuiltInSelfTest.JMX,
			"com/ibm/lang/management/MemoryUsage.getSwapFree()J");

	private static final MethodAccess GET_CACHED = new MethodAccess(BuiltInSelfTest.JMX,
			"com/ibm/lang/management/MemoryUsage.getCached()J");

	private static final MethodAccess GET_BUFFERED = new MethodAccess(BuiltInSelfTest.JMX,
			"com/ibm/lang/management/MemoryUsage.getBuffered()J");

	private static final MethodAccess GET_TIMESTAMP = new MethodAccess(BuiltInSelfTest.JMX,
			"com/ibm/lang/management/MemoryUsage.getTimestamp()J");

	/**
	 * Host MemoryUsage instance, stored as given, including null; the getters do not check it
	 * before invoking.
	 */
	private final Object jvmUsage;

	private IBMMemoryUsageBackend(Object usage) {
		this.jvmUsage = usage;
	}
	
	public static IBMMemoryUsageBackend newBackend(Object hostUsage) {
		return new IBMMemoryUsageBackend(hostUsage);
	}

	public static IBMMemoryUsageBackend newBackend(long total, long free, long swapTotal,
			long swapFree, long cached, long buffered, long timestamp) {
		// Arguments go to the host constructor in this fixed order: total, free, swapTotal,
		// swapFree, cached, buffered, timestamp. Swapping two of them silently misassigns the
		// values.
		Object usage = CONSTRUCTOR.newInstance(total, free, swapTotal, swapFree, cached, buffered,
				timestamp);
		return new IBMMemoryUsageBackend(usage);
	}
	
	/**
	 * Returns the wrapped host object itself, without conversion.
	 */
	public Object getHostUsage() {
		return jvmUsage;
	}

	public long getTotal() {
		return GET_TOTAL.invokeLong(jvmUsage);
	}
	
	public long getFree() {
		return GET_FREE.invokeLong(jvmUsage);
	}

	public long getSwapTotal() {
		return GET_SWAP_TOTAL.invokeLong(jvmUsage);
	}
	
	public long getSwapFree() {
		return GET_SWAP_FREE.invokeLong(jvmUsage);
	}

	public long getCached() {
		return GET_CACHED.invokeLong(jvmUsage);
	}

	public long getBuffered() {
		return GET_BUFFERED.invokeLong(jvmUsage);
	}

	public long getTimestamp() {
		return GET_TIMESTAMP.invokeLong(jvmUsage);
	}
}
