package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;

/**
 * The native of the Java 5 and 6 sun.misc.VM that names the JVM's thread status values of each
 * Thread.State (from Java 7 on VM decodes them itself). The guest runs on the host JVM, whose
 * status values are made of the JVMTI thread state bits.
 */
@Inaccessible
public final class SunVMHandle {

    private static final int ALIVE = 0x0001;
    private static final int TERMINATED = 0x0002;
    private static final int RUNNABLE = 0x0004;
    private static final int WAITING_INDEFINITELY = 0x0010;
    private static final int WAITING_WITH_TIMEOUT = 0x0020;
    private static final int SLEEPING = 0x0040;
    private static final int WAITING = 0x0080;
    private static final int IN_OBJECT_WAIT = 0x0100;
    private static final int PARKED = 0x0200;
    private static final int BLOCKED_ON_MONITOR_ENTER = 0x0400;

    private SunVMHandle() {
    }

    /**
     * Fills one row per Thread.State, in the order of its constants: the status values of the
     * state and their names, each name starting with the state's name, which VM matches them by.
     */
    @MethodHookFor(method = "sun/misc/VM.getThreadStateValues([[I[[Ljava/lang/String;)V",
                   jre = { JREInfo.ANY_5, JREInfo.ANY_6 })
    public static void getThreadStateValues(Tag tag, Class ignore, int[][] values, String[][] names) {
        values[0] = new int[] { 0 };
        names[0] = new String[] { "NEW" };
        values[1] = new int[] { ALIVE | RUNNABLE };
        names[1] = new String[] { "RUNNABLE" };
        values[2] = new int[] { ALIVE | BLOCKED_ON_MONITOR_ENTER };
        names[2] = new String[] { "BLOCKED" };
        values[3] = new int[] { ALIVE | WAITING | WAITING_INDEFINITELY | IN_OBJECT_WAIT,
                                ALIVE | WAITING | WAITING_INDEFINITELY | PARKED };
        names[3] = new String[] { "WAITING.OBJECT_WAIT", "WAITING.PARKED" };
        values[4] = new int[] { ALIVE | WAITING | WAITING_WITH_TIMEOUT | SLEEPING,
                                ALIVE | WAITING | WAITING_WITH_TIMEOUT | IN_OBJECT_WAIT,
                                ALIVE | WAITING | WAITING_WITH_TIMEOUT | PARKED };
        names[4] = new String[] { "TIMED_WAITING.SLEEPING", "TIMED_WAITING.OBJECT_WAIT", "TIMED_WAITING.PARKED" };
        values[5] = new int[] { TERMINATED };
        names[5] = new String[] { "TERMINATED" };
    }
}
