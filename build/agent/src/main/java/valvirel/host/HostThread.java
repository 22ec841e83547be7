/*
 * Host thread that runs one guest thread backend inside a container thread group. newInstance
 * creates the thread only while the group is not shutting down. run executes the backend once,
 * then in its finally block removes the thread from the container's active threads unless the
 * container is dead. The class also holds per-thread ThreadState, which the reflection self-test
 * restricts to the thread itself, and maps a guest name to a "ContainerThread[...]" host name and
 * back.
 */
package valvirel.host;

import sylara.unsafe.Inaccessible;
import sylara.unsafe.Interrupt;

import valvirel.core.cache.ThreadState;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.jvc.ContainerThreadGroup;
import valvirel.host.lang.GuestThreadState;
import valvirel.host.lang.ThreadBackend;

@Inaccessible
public final class HostThread extends Thread {

  private final static LogCategory LOG_CATEGORY = LogCategory.THREAD_BACKEND;
  private final static boolean TEST_THREAD_STATE =
    BuiltInSelfTest.REFLECTION.isEnabled();

  private static final String HOST_THREAD_NAME_PREFIX = "ContainerThread[";
  private static final String HOST_THREAD_NAME_SUFFIX = "]";

  /**
   * Built in the constructor around this thread and its backend. run obtains the backend to
   * execute from here.
   */
  public final GuestThreadState GUEST_THREAD_STATE;
  private ThreadState threadState;

  private final ContainerReference containerReference;

  private boolean running;

  /**
   * The shutdown check and the construction both happen while holding tg's monitor. A null tg only
   * asserts, after which synchronized(tg) throws NullPointerException. During shutdown, an
   * Interrupt is thrown unchecked instead of returning a thread.
   */
  public static HostThread newInstance(ContainerThreadGroup tg, ThreadBackend bk) {

    if (tg == null) {
      // should not happen
      VMLog.__assert(false, "shouldn't happen, tg=" + tg);
    }

    final HostThread thread;
    synchronized (tg) {
      // no new threads once the thread group is shutting down
      if (tg.isShuttingDown()) {
        ThrowableUtils.rethrowAsUncheckedException(new Interrupt());
      }

      thread = new HostThread(tg, bk);
    }
    return thread;
  }


  /**
   * The temporary name takes the group name from its last '-' onward plus the backend hash in hex.
   * Group "grp-3" with hash 0x1f gives "ContainerThread-3@1f". The group name must contain '-',
   * otherwise substring(-1) throws.
   */
  private HostThread(ContainerThreadGroup tg, ThreadBackend bk) {
    // Temporary name, replaced by the guest thread name via setGuestThreadName.
    super(tg.checkCreateHostThread(), null,
      "ContainerThread" +
        tg.getName().substring(tg.getName().lastIndexOf("-")) +
        "@" + Integer.toHexString(bk.hashCode()));

    this.GUEST_THREAD_STATE = new GuestThreadState(this, bk);
    this.containerReference = tg.getContainerReference();
    // 10 is Thread.MAX_PRIORITY.
    super.setPriority(10);
  }

  /**
   * With the reflection self-test on, the state may only be read or written by this same thread.
   */
  public ThreadState getThreadState() {
    if (TEST_THREAD_STATE) assertCurrentThread();
    return threadState;
  }

  public void setThreadState(ThreadState state) {
    if (TEST_THREAD_STATE) assertCurrentThread();
    threadState = state;
  }

  private void assertCurrentThread() {
    if (!TEST_THREAD_STATE || Thread.currentThread() != this) {
      BuiltInSelfTest.REFLECTION.fail("Invalid caller for this method");
    }
  }

  public void setGuestThreadName(String guestName) {
    super.setName(HOST_THREAD_NAME_PREFIX + guestName + HOST_THREAD_NAME_SUFFIX);
  }


  /**
   * Inverse of setGuestThreadName: "ContainerThread[main]" gives "main". Any other name, including
   * null, is returned unchanged.
   */
  public static String getGuestThreadNameFromHostThreadName(String hostName) {
    String guestName = hostName;
    if (hostName != null &&
      hostName.startsWith(HOST_THREAD_NAME_PREFIX) &&
      hostName.endsWith(HOST_THREAD_NAME_SUFFIX)) {
      guestName = hostName.substring(HOST_THREAD_NAME_PREFIX.length(),
        hostName.length() - HOST_THREAD_NAME_SUFFIX.length());
    }
    return guestName;
  }


  /**
   * Must only be invoked by the JVM
   */
  public void run() {
    try {
      // The running flag together with the current-thread check rejects a second run and any call
      // made from another thread.
      if (Thread.currentThread() != this || running) {
        VMLog.__assert(false, "HostThread.run() has been called by non-JVM code");
        return;
      }

      running = true;

      // For a dead container the backend is never run. The finally block still executes but skips
      // the removal.
      if (containerReference.dereference().containerIsDead()) {
        return;
      }

      try {
        // Never executes. It only gives the try block a statement of type Interrupt, so the
        // compiler accepts the catch clause below.
        if (false) {
          throw (Interrupt) null;
        }
        GUEST_THREAD_STATE.getRunningThreadBackend().run();
      } catch (Interrupt interrupt) {

        // swallow

      } catch (Throwable t) {

        VMLog.error(LOG_CATEGORY, t);

      }
    } finally {

      // Failures during the removal are logged and not rethrown, so the thread always ends
      // normally.
      try {
        if (! containerReference.dereference().containerIsDead()) {
          containerReference.dereference().removeActiveThread(getId(), 0L);
        }
      } catch (Throwable t) {
        VMLog.error(LOG_CATEGORY, "HostThread unexpectedly failed in finally block that should not fail");
        VMLog.error(LOG_CATEGORY, t);
      }
    }
  }

  /**
   * Prefixes the standard Thread description with "Host", giving for example "HostThread[...]".
   */
  public String toString() {
    return "Host" + super.toString();
  }

}
