package valvirel.core.jaf.deserial;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

/**
 * <p>Security analysis and decision maker regarding the state of deserialization of objects 
 * based on several guards.</p>
 * 
 * <p>Primary methods are {@link #isMethodInvocationAllowed} and {@link #hasMaximumBytesReadReached}.</p>
 */
public final class DeserialAccessController {

	private static long MAX_BYTES;
	private static final long MAX_BYTES_DEFAULT = 16777216;          //Max over-read threshold: 1024 * 1024 * 16 = 16 megabytes
	
	private static final int MAX_INVOCATIONS = 100000;               //Max iterations: 100 Thousand
	private static final long MAX_SLEEP_MILLIS = 2500L;              //Max sleep delay: 2.5s = 2500ms

	static{
		// Any other flag value is used as given; with 0, any positive byte count exceeds the
		// limit.
		Integer val = Flag.getInteger("oceanic.DeserialMaxRead");
		if(val != null){
			//-1 means no practical limit
			MAX_BYTES = val == -1 ? Integer.MAX_VALUE : val;
		}else{
			MAX_BYTES = MAX_BYTES_DEFAULT;
		}
		if(DebugOptions.isDebug()){
			VMLog.debug(LogCategory.DESERIAL, "MAX_BYTES=" + MAX_BYTES);
		}
	}
	
	/**
	 * Strict: a request of exactly 2500 ms is refused.
	 */
	public static boolean isSleepAllowed(long millis){
		return millis < MAX_SLEEP_MILLIS;
	}
	
	/**
	 * Inclusive: 100000 invocations are still allowed; 100001 is not.
	 */
	static boolean isMethodInvocationAllowed(int num_invocations){
		return num_invocations <= MAX_INVOCATIONS;
	}
	
	static int getMaxInvocationsLimit(){
		return MAX_INVOCATIONS;
	}
	
	/**
	 * Strict: reading exactly MAX_BYTES is still within the limit.
	 */
	public static boolean hasMaximumBytesReadReached(long bytesRead){
		return bytesRead > MAX_BYTES;
	}
	
	static long getMaxBytesLimit(){
		return MAX_BYTES;
	}

}
