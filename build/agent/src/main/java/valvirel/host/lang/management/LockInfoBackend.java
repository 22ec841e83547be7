/*
 * Wraps host LockInfo objects for the bootstrap layer and hides locks tied to classes that
 * BootstrapClassLoader reports as Obnonex. getBackend and getBackends are the factories. They drop
 * those locks, pick MonitorInfoBackend for MonitorInfo, and shrink arrays after filtering. Class
 * names given to callers pass through NSLRManager.decodeName.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.reflect.Array;
import java.util.Arrays;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.VMLog;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.zones.NSLRManager;

/**
 * Bootstrap-layer backend for a host java.lang.management.LockInfo
 *
 */
@Inaccessible
public class LockInfoBackend {

    /**
     * Read once, when the class is initialised.
     */
    private static final boolean IS_DEBUG = DebugOptions.isDebug();
    private final LockInfo hostInfo;

    LockInfoBackend(LockInfo hostInfo) {
        this.hostInfo = hostInfo;

        // In debug mode, wrapping a lock that isForObnonexClass matches is an internal error.
        // getBackend filters these locks out before constructing.
        if (IS_DEBUG && isForObnonexClass(hostInfo)) {
            VMLog.__assert(false, "should not happen");
            throw new InternalError("LockInfo error");
        }
    }

    /**
     * True when the lock's own class name is Obnonex. For a MonitorInfo, it is also true when the
     * class of the frame that took the lock is Obnonex. A MonitorInfo with no locked frame is
     * judged on the lock class alone.
     */
    static boolean isForObnonexClass(LockInfo lockInfo) {
        if (BootstrapClassLoader.isObnonexClass(lockInfo.getClassName())) {
            return true;
        }
        if (lockInfo instanceof MonitorInfo) {
            StackTraceElement stackTraceElement = ((MonitorInfo)lockInfo).getLockedStackFrame();
            if (stackTraceElement != null) {
                return BootstrapClassLoader.isObnonexClass(stackTraceElement.getClassName());
            }
        }
        return false;
    }

    /**
     * A null or filtered lock gives null, so callers must handle a missing backend.
     */
    static LockInfoBackend getBackend(ThreadInfoBackend fromThread, LockInfo lockInfo) {
        if (lockInfo != null && ! isForObnonexClass(lockInfo)) {
            if (lockInfo instanceof MonitorInfo) {
                return new MonitorInfoBackend(fromThread, (MonitorInfo) lockInfo);
            } else {
                return new LockInfoBackend(lockInfo);
            }
        } else {
            return null;
        }
    }

    static LockInfoBackend[] getBackends(ThreadInfoBackend fromThread, LockInfo[] lockInfos) {
        return getBackends(fromThread, lockInfos, LockInfoBackend.class);
    }

    /**
     * Null input gives null and an empty array gives an empty one. For example, three locks where
     * the middle one is filtered fill slots 0 and 1, then shrink to length 2.
     */
    static LockInfoBackend[] getBackends(ThreadInfoBackend fromThread, LockInfo[] lockInfos, Class arrayType) {
        if (lockInfos == null) {
            return null;
        }
        // arrayType sets the runtime component type; it must be LockInfoBackend or a subclass, or
        // the cast fails.
        LockInfoBackend[] result = (LockInfoBackend[]) Array.newInstance(arrayType, lockInfos.length);
        int insertIndex = 0;
        for (LockInfo hostInfo : lockInfos) {
            LockInfoBackend backend = LockInfoBackend.getBackend(fromThread, hostInfo);
            if (backend != null) {
                Array.set(result, insertIndex++, backend);
            }
        }
        if (insertIndex < result.length) {
            // Copies only when something was filtered; Arrays.copyOf keeps the runtime component
            // type, so the subclass array still casts.
            result = Arrays.copyOf(result, insertIndex);
        }
        return result;
    }

    public String getClassName() {
        // The host class name is decoded before it is returned.
        return NSLRManager.decodeName(hostInfo.getClassName());
    }

    public int getIdentityHashCode() {
        return hostInfo.getIdentityHashCode();
    }

    @Override
    public String toString() {
        // Uses the decoded class name; an identity hash of 255, for example, gives "Name@ff".
        return getClassName() + '@' +
               Integer.toHexString(getIdentityHashCode());
    }
}
