package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.MonitorInfo;

import valvirel.host.lang.ThrowableBackend;

/**
 * Backend for {@link java.lang.management.MonitorInfo}
 * 
 */
@Inaccessible
public final class MonitorInfoBackend extends LockInfoBackend {
    private final int lockedStackDepth;
    private final StackTraceElement lockedStackFrame;

    MonitorInfoBackend(ThreadInfoBackend fromThread, MonitorInfo info) {
        super(info);
        // The depth must be remapped because the host stack contains frames that the guest never
        // sees.
        this.lockedStackDepth = getLockedStackDepthForGuest(fromThread, info);
        this.lockedStackFrame = getLockedStackFrameForGuest(fromThread, info);
    }

    /**
     * Host depth is converted to guest depth by counting only frames that isObnonexFrame rejects.
     * For host frames [g0, filtered, g1] and host depth 2, the result is 1. The result is -1 when
     * the depth is negative, when there is no stack, or when the locked frame is itself a filtered
     * one.
     */
    private int getLockedStackDepthForGuest(ThreadInfoBackend fromThread, MonitorInfo info) {
        int frameIndex = info.getLockedStackDepth();
        StackTraceElement[] hostFrames = fromThread.getStackTraceForHost();
        if (frameIndex >= 0 && hostFrames != null) {
            int guestIndex = 0;
            for (int hostIndex = 0; hostIndex < hostFrames.length; hostIndex++) {
                if (!ThrowableBackend.isObnonexFrame(hostFrames[hostIndex])) {
                    if (frameIndex == hostIndex) {
                        return guestIndex;
                    }
                    guestIndex++;
                }
            }
        }
        return -1;
    }

    private StackTraceElement getLockedStackFrameForGuest(ThreadInfoBackend fromThread, MonitorInfo info) {
        // The frame is decoded into its guest form, and the depth mapping above has no effect on
        // it.
        return ThrowableBackend.getBackend().decodeStackTraceForGuest(info.getLockedStackFrame());
    }

    static MonitorInfoBackend[] getBackends(ThreadInfoBackend fromThread, MonitorInfo[] infos) {
        return (MonitorInfoBackend[]) LockInfoBackend.getBackends(fromThread, infos, MonitorInfoBackend.class);
    }

    public int getLockedStackDepth() {
        return lockedStackDepth;
    }

    public StackTraceElement getLockedStackFrame() {
        return lockedStackFrame;
    }
}
