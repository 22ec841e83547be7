/*
 * Wraps a host ThreadInfo and returns its fields in guest form. Thread and lock-owner names go
 * through HostThread's name mapping, and lock names through NSLRManager.decodeName. Lock and
 * monitor details are wrapped with this object passed along. The stack trace is decoded through
 * ThrowableBackend, cut to maxDepth and cached on first use, while getStackTraceForHost returns
 * the host trace undecoded and uncut.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.ThreadInfo;
import java.util.Arrays;

import valvirel.host.HostThread;
import valvirel.host.lang.ThrowableBackend;
import valvirel.host.zones.NSLRManager;

@Inaccessible
final public class ThreadInfoBackend {
	
	private static final int JVMTI_THREAD_STATE_ALIVE = 0x0001; 
	private static final int JVMTI_THREAD_STATE_TERMINATED = 0x0002; 
	private static final int JVMTI_THREAD_STATE_RUNNABLE = 0x0004; 
	private static final int JVMTI_THREAD_STATE_BLOCKED_ON_MONITOR_ENTER = 0x0400; 
	private static final int JVMTI_THREAD_STATE_WAITING_INDEFINITELY = 0x0010; 
	private static final int JVMTI_THREAD_STATE_WAITING_WITH_TIMEOUT = 0x0020;  
	
	private static final int JMM_THREAD_STATE_FLAG_MASK = 0xFFF00000;
	private static final int JMM_THREAD_STATE_FLAG_SUSPENDED = 0x00100000;
	private static final int JMM_THREAD_STATE_FLAG_NATIVE = 0x00400000;

	private final ThreadInfo hostInfo;

	private final int maxDepth;
	
	private StackTraceElement[] stackTraceForGuest;
	
	/**
	 * A negative maxDepth means no truncation. A null hostInfo is rejected at once, so no getter
	 * needs to check it for null.
	 */
	ThreadInfoBackend(ThreadInfo hostInfo, int maxDepth) {
		if (hostInfo == null) {
			throw new NullPointerException();
		}
		
		this.hostInfo = hostInfo;
		this.maxDepth = maxDepth;
	}
	
	final StackTraceElement[] getStackTraceForHost() {
		return this.hostInfo.getStackTrace();
	}
	
	public long getThreadId() {
		return this.hostInfo.getThreadId();
	}

	/**
	 * Unlike getLockOwnerName, this passes the host name to the mapping without a null check.
	 */
	public String getThreadName() {
		return HostThread.getGuestThreadNameFromHostThreadName(this.hostInfo.getThreadName());
	}

	/**
	 * Returns the enum constant's name, such as BLOCKED, or null when the host reports no state.
	 */
	public String getThreadState() {
		final Thread.State state = this.hostInfo.getThreadState();
		
		if (state != null) {
			return state.toString();
		}
		
		return null;
	}

	public boolean isSuspended() {
		return this.hostInfo.isSuspended();
	}

	public boolean isInNative() {
		return this.hostInfo.isInNative();
	}

	public long getBlockedTime() {
		return this.hostInfo.getBlockedTime();
	}

	public long getBlockedCount() {
		return this.hostInfo.getBlockedCount();
	}

	public long getWaitedTime() {
		return this.hostInfo.getWaitedTime();
	}

	public long getWaitedCount() {
		return this.hostInfo.getWaitedCount();
	}
	
	public LockInfoBackend getLockInfo() {
		return LockInfoBackend.getBackend(this, this.hostInfo.getLockInfo());
	}

	public String getLockName() {
		return NSLRManager.decodeName(this.hostInfo.getLockName());
	}

	public long getLockOwnerId() {
		return this.hostInfo.getLockOwnerId();
	}

	public String getLockOwnerName() {
		final String hostName = this.hostInfo.getLockOwnerName();

		if (hostName == null) {
			return null;
		}

		return HostThread.getGuestThreadNameFromHostThreadName(hostName);
	}

	/**
	 * The trace is computed on the first call and cached. Later calls return the same array, so a
	 * caller that writes into it changes what other callers see.
	 */
	public StackTraceElement[] getStackTraceForGuest() {
		if (this.stackTraceForGuest != null) {
			return this.stackTraceForGuest;
		}

		StackTraceElement[] stackTraceForHost = this.hostInfo.getStackTrace();
		StackTraceElement[] stackTraceForGuest = stackTraceForHost;

		// An empty host trace skips decoding and is kept as is.
		if (stackTraceForHost.length > 0) {
			// decoding works on a copy of the host trace
			StackTraceElement[] stackTraceForHost_clone = stackTraceForHost.clone();

			stackTraceForGuest = ThrowableBackend.getBackend().decodeStackTraceForGuest(stackTraceForHost_clone);
		}

		// Example: maxDepth 3 with ten decoded frames keeps the first three. maxDepth -1, or 20
		// with ten frames, keeps all ten. maxDepth 0 with any frames gives an empty array.
		if ((this.maxDepth >= 0) && (this.maxDepth < stackTraceForGuest.length)) {
			// truncate to maxDepth
			stackTraceForGuest = Arrays.copyOf(stackTraceForGuest, this.maxDepth);
		}

		this.stackTraceForGuest = stackTraceForGuest;

		return stackTraceForGuest;
	}

	public MonitorInfoBackend[] getLockedMonitors() {
		return MonitorInfoBackend.getBackends(this, this.hostInfo.getLockedMonitors());
	}

	public LockInfoBackend[] getLockedSynchronizers() {
		return LockInfoBackend.getBackends(this, this.hostInfo.getLockedSynchronizers());
	}
}
