/*
 * Wraps the platform ThreadMXBean together with the container's thread bean, so that thread
 * queries see only threads for which the container bean returns a ThreadBackend. ID lists from the
 * platform bean are filtered through checkHostThreadIDs. Per-thread timings go the other way: each
 * id is resolved to its backend's local Thread, and the platform bean is queried with that
 * Thread's own id. Live and daemon counts come from the container bean, while other flags and
 * counters pass straight through. ThreadInfo results are wrapped in ThreadInfoBackend, and
 * allocation and vendor-specific calls go through reflective handles.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.Arrays;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.host.jvc.Container;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.management.impl.ThreadImpl;

@Inaccessible
public class ThreadMXBeanBackend {
  /**
   * Reflective handle on the extended ThreadMXBean interface, looked up by name;
   * getThreadAllocatedBytes treats a null handle as unsupported.
   */
  private static final Method GET_THREAD_ALLOCATED_BYTES =
      ReflectionUtils.getJvmMethod("com.sun.management.ThreadMXBean", "getThreadAllocatedBytes",
          long.class);
  private static final Method IS_THREAD_ALLOCATED_MEMORY_SUPPORTED =
      ReflectionUtils.getJvmMethod("com.sun.management.ThreadMXBean",
          "isThreadAllocatedMemorySupported");
  private static final Method IS_THREAD_ALLOCATED_MEMORY_ENABLED =
      ReflectionUtils.getJvmMethod("com.sun.management.ThreadMXBean",
          "isThreadAllocatedMemoryEnabled");
  private static final Method SET_THREAD_ALLOCATED_MEMORY_ENABLED =
      ReflectionUtils.getJvmMethod("com.sun.management.ThreadMXBean",
          "setThreadAllocatedMemoryEnabled", boolean.class);

  /**
   * Both beans are fetched when the backend is constructed, so Container.instance() must already
   * be available at that point.
   */
  private final ThreadImpl jvcBean = Container.instance().getThreadMXBean();
  private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

  private ThreadBackend getThreadBackend(long id) {
    return jvcBean.getThreadBackend(id);
  }

  /**
   * A non-positive id throws IllegalArgumentException instead of yielding null. Because of this,
   * getThreadCpuTime(0) throws while an unknown positive id returns -1. Null here means the
   * container has no backend for the id.
   */
  private Thread getHostThreadForGuest(long guestID) {
    if (guestID <= 0L) {
      throw new IllegalArgumentException();
    }

    ThreadBackend backend = getThreadBackend(guestID);
    if (backend != null) {
      return backend.getLocalThread();
    }
    return null;
  }

  /**
   * Compacts the array in place, overwriting the front of hostIDs with the kept ids and then
   * copying that prefix. For example, [5, 9, 12] where only 9 has a backend gives kept = 1 and
   * returns [9]. A null input, such as the result when no deadlock is found, is returned
   * unchanged.
   */
  private long[] checkHostThreadIDs(long[] hostIDs) {
    if (hostIDs == null) {
      return null;
    }

    int kept = 0;
    for (int i = 0; i < hostIDs.length; ++i) {
      long id = hostIDs[i];
      if (getHostThreadForGuest(id) != null) {
        hostIDs[kept++] = id;
      }
    }

    return Arrays.copyOf(hostIDs, kept);
  }

  public long[] findMonitorDeadlockedThreads() {
    long[] hostIDs = threadMXBean.findMonitorDeadlockedThreads();
    return checkHostThreadIDs(hostIDs);
  }

  public long[]  getAllThreadIds() {
    long[] hostIDs = threadMXBean.getAllThreadIds();
    return checkHostThreadIDs(hostIDs);
  }

  /**
   * Taken from the container bean. By contrast, getPeakThreadCount and getTotalStartedThreadCount
   * report the platform bean's figures unfiltered.
   */
  public int getDaemonThreadCount() {
    return jvcBean.getDaemonThreadCount();
  }

  public int getThreadCount() {
    return jvcBean.getThreadCount();
  }

  public int getPeakThreadCount() {
    return threadMXBean.getPeakThreadCount();
  }

  /**
   * The guest id is mapped to the backend's local Thread, and that Thread's own id is what the
   * platform bean receives. -1 is returned when the container has no backend for the id.
   */
  public long getThreadCpuTime(long id) {
    Thread hostThread = getHostThreadForGuest(id);
    if (hostThread == null) {
      return -1L;
    }

    return threadMXBean.getThreadCpuTime(hostThread.getId());
  }

  public long getThreadUserTime(long id) {
    Thread hostThread = getHostThreadForGuest(id);
    if (hostThread == null) {
      return -1L;
    }

    return threadMXBean.getThreadUserTime(hostThread.getId());
  }

  public long getTotalStartedThreadCount() {
    return threadMXBean.getTotalStartedThreadCount();
  }

  public boolean isCurrentThreadCpuTimeSupported() {
    return threadMXBean.isCurrentThreadCpuTimeSupported();
  }

  public boolean isThreadContentionMonitoringSupported() {
    return threadMXBean.isThreadContentionMonitoringSupported();
  }

  public boolean isThreadContentionMonitoringEnabled() {
    return threadMXBean.isThreadContentionMonitoringEnabled();
  }

  public boolean isThreadCpuTimeEnabled() {
    return threadMXBean.isThreadCpuTimeEnabled();
  }

  public boolean isThreadCpuTimeSupported() {
    return threadMXBean.isThreadCpuTimeSupported();
  }

  public void resetPeakThreadCount() {
    threadMXBean.resetPeakThreadCount();
  }

  public void setThreadContentionMonitoringEnabled(boolean enable) {
    threadMXBean.setThreadContentionMonitoringEnabled(enable);
  }

  public void setThreadCpuTimeEnabled(boolean enable) {
    threadMXBean.setThreadCpuTimeEnabled(enable);
  }

  public boolean isObjectMonitorUsageSupported() {
    return threadMXBean.isObjectMonitorUsageSupported();
  }

  public boolean isSynchronizerUsageSupported() {
    return threadMXBean.isSynchronizerUsageSupported();
  }

  public long[] findDeadlockedThreads() {
    long[] hostIDs = threadMXBean.findDeadlockedThreads();
    return checkHostThreadIDs(hostIDs);
  }

  public long getCurrentThreadCpuTime() {
    return threadMXBean.getCurrentThreadCpuTime();
  }

  public long getCurrentThreadUserTime() {
    return threadMXBean.getCurrentThreadUserTime();
  }

  /**
   * The ids go to the platform bean untranslated, whereas newThreadInfoBackends matches each
   * result by info.getThreadId().
   */
  public ThreadInfoBackend[] getThreadInfo(long[] ids, int maxDepth) {
    // for a positive depth, ask the host for the full stack; maxDepth is handed to the backends
    final int hostDepth = maxDepth > 0 ? Integer.MAX_VALUE : maxDepth;
    // For example, maxDepth 5 asks the host for Integer.MAX_VALUE frames and hands 5 to each
    // ThreadInfoBackend. A maxDepth of 0 or below is passed to the host unchanged.
    ThreadInfo[] hostInfos = threadMXBean.getThreadInfo(ids, hostDepth);

    // Without resizing, each slot stays aligned with its entry in ids, and threads without a
    // backend are left as null.
    ThreadInfoBackend[] backends = newThreadInfoBackends(hostInfos, maxDepth, /*resizeArray*/false);
    checkEqualSizes(backends, ids);
    return backends;
  }

  public ThreadInfoBackend[] getThreadInfo(long[] ids, boolean lockedMonitors,
      boolean lockedSyncs) {
    ThreadInfo[] hostInfos = threadMXBean.getThreadInfo(ids, lockedMonitors, lockedSyncs);

    // The locked-monitor variant has no depth argument, so every backend gets the full depth.
    ThreadInfoBackend[] backends =  newThreadInfoBackends(hostInfos, Integer.MAX_VALUE,
        /*resizeArray*/false);
    checkEqualSizes(backends, ids);
    return backends;
  }

  public ThreadInfoBackend[] dumpAllThreads(boolean lockedMonitors,
      boolean lockedSynchronizers) {
    ThreadInfo[] hostInfos = threadMXBean.dumpAllThreads(lockedMonitors, lockedSynchronizers);
    // Nothing here has to line up with a caller's id array, so the result is compacted down to
    // mapped threads only.
    return newThreadInfoBackends(hostInfos, Integer.MAX_VALUE, /*resizeArray*/true);
  }

  /**
   * Given infos [A, null, B] where only A's thread has a backend, resizeArray false gives [bA,
   * null, null] and true gives [bA]. Null entries and unmapped threads are skipped in both modes.
   */
  private ThreadInfoBackend[] newThreadInfoBackends(ThreadInfo[] infos, int maxDepth,
      boolean resizeArray) {
    ThreadInfoBackend[] backends = new ThreadInfoBackend[infos.length];

    int kept = 0;
    for (int i = 0; i < infos.length; i++) {
      ThreadInfo info = infos[i];
      if (info != null) {
        ThreadBackend backend = getThreadBackend(info.getThreadId());
        if (backend != null) {
          ThreadInfoBackend infoBackend = new ThreadInfoBackend(info, maxDepth);
          if (resizeArray) {
            backends[kept++] = infoBackend;
          } else {
            backends[i] = infoBackend;
          }
        }
      }
    }

    return resizeArray ? Arrays.copyOf(backends, kept) : backends;
  }

  /**
   * Each element goes through the single-id version. Unmapped ids therefore yield -1, and a
   * non-positive id throws for the whole call.
   */
  public long[] getThreadUserTime(long[] ids) {
    long[] results = new long[ids.length];
    for (int i = 0; i < ids.length; i++) {
      results[i] = getThreadUserTime(ids[i]);
    }
    return results;
  }

  public long[] getThreadCpuTime(long[] ids) {
    long[] results = new long[ids.length];
    for (int i = 0; i < ids.length; i++) {
      results[i] = getThreadCpuTime(ids[i]);
    }
    return results;
  }

  public long getThreadAllocatedBytes(long id) {
    // The handle is checked before the id, so an unsupported bean throws even for an invalid id.
    if (GET_THREAD_ALLOCATED_BYTES == null) {
      throw new UnsupportedOperationException();
    }

    Thread hostThread = getHostThreadForGuest(id);
    if (hostThread == null) {
      return -1L;
    }

    // -1L is handed to ReflectionUtils.invokeLong as its default result.
    return ReflectionUtils.invokeLong(-1L, GET_THREAD_ALLOCATED_BYTES, threadMXBean,
        hostThread.getId());
  }

  public long[] getThreadAllocatedBytes(long[] ids) {
    long[] results = new long[ids.length];
    for (int i = 0; i < ids.length; i++) {
      results[i] = getThreadAllocatedBytes(ids[i]);
    }
    return results;
  }

  public boolean isThreadAllocatedMemorySupported() {
    // false is handed to ReflectionUtils.invokeBoolean as its default result, and the enabled
    // check below does the same.
    return ReflectionUtils.invokeBoolean(false, IS_THREAD_ALLOCATED_MEMORY_SUPPORTED, threadMXBean);
  }

  public boolean isThreadAllocatedMemoryEnabled() {
    return ReflectionUtils.invokeBoolean(false, IS_THREAD_ALLOCATED_MEMORY_ENABLED, threadMXBean);
  }

  public void setThreadAllocatedMemoryEnabled(boolean enable) {
    ReflectionUtils.invoke(SET_THREAD_ALLOCATED_MEMORY_ENABLED, threadMXBean, enable);
  }

  /**
   * newThreadInfoBackends without resizing returns an array as long as the platform result. A
   * mismatch therefore means the platform bean answered with a different number of entries than
   * ids, and this is reported through the JMX self-test category.
   */
  private static void checkEqualSizes(ThreadInfoBackend[] backends, long[] ids) {
    if (ids.length != backends.length) {
      SELF_TEST_CATEGORY.fail("Sizes do not match; " + ids.length + " != " + backends.length);
    }
  }

  //<editor-fold desc="IBM only">
  private static final BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;

  /**
   * Both class names are passed to each MethodAccess below as candidate owners of the method.
   */
  private static final String THREAD_MX_BEAN_IMPL_CLASS_STR =
      "com/ibm/lang/management/ThreadMXBeanImpl";
  private static final String THREAD_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9 =
      "com/ibm/java/lang/management/internal/ThreadMXBeanImpl";

  /**
   * The descriptor uses JVM notation: ([J)[J takes a long[] and returns a long[]. In the same way,
   * (J)J below takes and returns a long.
   */
  private static final MethodAccess GET_NATIVE_THREAD_IDS = MethodAccess.getMethodAccess(
      SELF_TEST_CATEGORY,
      "getNativeThreadIds([J)[J",
      THREAD_MX_BEAN_IMPL_CLASS_STR,
      THREAD_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
  );

  private static final MethodAccess GET_NATIVE_THREAD_ID = MethodAccess.getMethodAccess(
      SELF_TEST_CATEGORY,
      "getNativeThreadId(J)J",
      THREAD_MX_BEAN_IMPL_CLASS_STR,
      THREAD_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
  );

  private static final MethodAccess GET_LOCKED_SYNCHRONIZERS = MethodAccess.getMethodAccess(
      SELF_TEST_CATEGORY,
      "getLockedSynchronizers(J)[Ljava/lang/management/LockInfo;",
      THREAD_MX_BEAN_IMPL_CLASS_STR,
      THREAD_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
  );

  private static final MethodAccess GET_LOCKED_MONITORS = MethodAccess.getMethodAccess(
      SELF_TEST_CATEGORY,
      "getLockedMonitors(J)[Ljava/lang/management/MonitorInfo;",
      THREAD_MX_BEAN_IMPL_CLASS_STR,
      THREAD_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9
  );

  /**
   * Unlike the methods above, these ids are passed to the platform bean without container
   * filtering or translation.
   */
  public long[] getNativeThreadIds(long[] threadIDs) {
    return (long[]) GET_NATIVE_THREAD_IDS.invoke(threadMXBean, threadIDs);
  }

  public long getNativeThreadID(long threadID) {
    return GET_NATIVE_THREAD_ID.invokeLong(threadMXBean, threadID);
  }

  /**
   * The raw platform LockInfo array is wrapped together with the given threadInfo, so each
   * LockInfoBackend can refer back to it.
   */
  public LockInfoBackend[] getLockedSynchronizers(long threadID, ThreadInfoBackend threadInfo) {
    LockInfo[] lockInfos =
        (LockInfo[]) GET_LOCKED_SYNCHRONIZERS.invoke(threadMXBean, threadID);
    return LockInfoBackend.getBackends(threadInfo, lockInfos);
  }

  /**
   * Mirrors getLockedSynchronizers, but for MonitorInfo entries wrapped as MonitorInfoBackend.
   */
  public MonitorInfoBackend[] getLockedMonitors(long threadID, ThreadInfoBackend threadInfo) {
    MonitorInfo[] monitorInfos =
        (MonitorInfo[]) GET_LOCKED_MONITORS.invoke(threadMXBean, threadID);
    return MonitorInfoBackend.getBackends(threadInfo, monitorInfos);
  }
  //</editor-fold>
}
