/*
 * Maps each static LockSupport method onto LockSupportBackend, passing blockers, nanosecond
 * timeouts and deadlines through unchanged. Methods that take a Thread first turn it into that
 * thread's ThreadBackend through the nested accessor, so the backend receives thread backends
 * rather than Thread objects. No method reads its Tag or Class argument.
 */
package valvirel.handle.util.concurrent.locks;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.util.concurrent.LockSupportBackend;

@Inaccessible
public final class LockSupportHooks {

  @Inaccessible
  private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

    /**
     * Reads the ThreadBackend attached to the given thread; getAttachedBackend is not part of the
     * standard java.lang.Thread API, and the call is made from a class extending
     * sylara.unsafe.PrivilegedAccessor.
     */
    private static ThreadBackend getBackend(Thread thread) {
      return thread.getAttachedBackend();
    }
  }


  @MethodHookFor(method = "java/util/concurrent/locks/LockSupport.unpark(Ljava/lang/Thread;)V")
  public static void unpark(Tag tag, Class<?> ignore, Thread thread) {
    // A null thread is skipped, so unpark(null) returns without reaching the backend instead of
    // dereferencing null in getBackend.
    if (thread != null) {
      LockSupportBackend.unpark(PrivilegedAccessor.getBackend(thread));
    }
  }


  @MethodHookFor(method = "java/util/concurrent/locks/LockSupport.park(Ljava/lang/Object;)V")
  public static void park(Tag tag, Class<?> ignore, Object blocker) {
    LockSupportBackend.park(blocker);
  }

  @MethodHookFor(method = "java/util/concurrent/locks/LockSupport.parkNanos(Ljava/lang/Object;J)V")
  public static void parkNanos(Tag tag, Class<?> ignore, Object blocker, long nanos) {
    LockSupportBackend.parkNanos(blocker, nanos);
  }

  @MethodHookFor(method = "java/util/concurrent/locks/LockSupport.parkUntil(Ljava/lang/Object;J)V")
  public static void parkUntil(Tag tag, Class<?> ignore, Object blocker, long deadline) {
    LockSupportBackend.parkUntil(blocker, deadline);
  }

  @MethodHookFor(method = "java/util/concurrent/locks/LockSupport.getBlocker(Ljava/lang/Thread;)Ljava/lang/Object;")
  public static Object getBlocker(Tag tag, Class<?> ignore, Thread thread) {
    return LockSupportBackend.getBlocker(PrivilegedAccessor.getBackend(thread));
  }


  /**
   * The overloads without a blocker call the backend's no-argument forms rather than passing a
   * null blocker to the forms above.
   */
  @MethodHookFor(method = "java/util/concurrent/locks/LockSupport.park()V")
  public static void park(Tag tag, Class<?> ignore) {
    LockSupportBackend.park();
  }

  @MethodHookFor(method = "java/util/concurrent/locks/LockSupport.parkNanos(J)V")
  public static void parkNanos(Tag tag, Class<?> ignore, long nanos) {
    LockSupportBackend.parkNanos(nanos);
  }

  @MethodHookFor(method = "java/util/concurrent/locks/LockSupport.parkUntil(J)V")
  public static void parkUntil(Tag tag, Class<?> ignore, long deadline) {
    LockSupportBackend.parkUntil(deadline);
  }
}
