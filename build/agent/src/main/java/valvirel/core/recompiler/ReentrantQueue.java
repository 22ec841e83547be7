/*
 * Keeps a per-thread queue of classes being preprocessed, plus a stack of the enqueueClass calls
 * still open on that thread, so nested class definitions can run reentrantly and retry when
 * interrupted. enqueueClass pushes a new ReentrantClass onto the front of both the doubly linked
 * queue and the stack. It then keeps running the queue head. A completed item is unlinked and
 * defined, a RecompilerInterrupt sends it to the tail to retry later, and any other failure
 * unlinks it and is rethrown. The finally block pops the call's own stack entry and clears the
 * lookup cache once the stack empties.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.WeakHashMap;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.utils.CollectionsUtils;
import valvirel.core.utils.ThrowableUtils;

@Inaccessible
public class ReentrantQueue {
  private static final LogCategory LOG_CATEGORY = LogCategory.PRE_PROC_QUEUE;

  /**
   * Five minutes, in milliseconds, between scans for dead threads.
   */
  private static final long PURGE_INTERVAL = 5L * 60L * 1000L;

  /**
   * Guarded by synchronizing on the map itself; weak keys let an unreachable thread's queue go,
   * and purgeStaleThreads also drops threads that have ended but are still referenced.
   */
  private static final WeakHashMap<Thread, ReentrantQueue> PER_THREAD_QUEUE = new WeakHashMap<Thread, ReentrantQueue>();

  /**
   * Read without the lock as a fast check, then re-read under it; starting at zero makes the first
   * call scan.
   */
  private static long nextPurge = 0;

  private static final boolean IS_DEBUG = DebugOptions.isDebug("valvirel.host.preprocessors.debug");

  private static final boolean ENABLE_INTERRUPT_LOGGING = IS_DEBUG && Boolean.getBoolean("valvirel.host.preprocessors.enable_interrupt_logging");

  private static void purgeStaleThreads(boolean forcePurge) {
    long nowTime = System.currentTimeMillis();
    if (!forcePurge && nowTime < nextPurge) {
      return;
    }
    WeakHashMap queues = PER_THREAD_QUEUE;
    synchronized (queues) {
      // Re-check under the lock, another thread may have purged meanwhile
      if (forcePurge || nowTime >= nextPurge) {
        for (Iterator iter = queues.keySet().iterator(); iter.hasNext(); ) {
          Thread key = (Thread) iter.next();
          if (!key.isAlive()) {
            iter.remove();
          }
        }
        // A fresh clock reading is taken, so time spent scanning does not shorten the next
        // interval.
        nextPurge = System.currentTimeMillis() + PURGE_INTERVAL;
      }
    }
  }

  /**
   * Walks this thread's stack from the last element (the oldest, since entries are added at the
   * head) to the newest. It matches loader identity, class name and DEFINE_CLASS_STATE; a thread
   * with no queue answers false.
   */
  public static boolean isCurrentThreadDefiningThisClass(Class clazz) {
    ReentrantQueue queue = currentQueue();
    if (queue == null)
      return false;
    if (queue.DEFINE_CLASS_STACK.size() > 0) {
      ClassLoader classLoader = clazz.getClassLoader();
      String className = clazz.getName();
      final List<ReentrantClass> defineClassStack = queue.DEFINE_CLASS_STACK;
      for (final Iterator<ReentrantClass> descendingIterator = new Iterator<ReentrantClass>() {
        private final ListIterator<ReentrantClass> itr = defineClassStack.listIterator(defineClassStack.size());

        @Override
        public ReentrantClass next() {
          return itr.previous();
        }

        @Override
        public boolean hasNext() {
          return itr.hasPrevious();
        }

        /**
         * Not supported. Can't change the list while iterating it.
         */
        @Override
        public void remove() { }
      }; descendingIterator.hasNext(); ) {
        ReentrantClass rentClass = descendingIterator.next();
        ClassLoaderReference clRef = rentClass.getClassLoaderReference();
        if (ClassLoaderSupport.asClassLoader(clRef) == classLoader
            && className.equals(rentClass.getClassName())
            && rentClass.getState() == ReentrantClass.ProcessState.DEFINE_CLASS_STATE) {
          return true;
        }
      }
    }
    return false;
  }

  private static ReentrantQueue currentQueue() {
    Thread currentThread = Thread.currentThread();
    ReentrantQueue queue;
    synchronized (PER_THREAD_QUEUE) {
      queue = PER_THREAD_QUEUE.get(currentThread);
    }
    return queue;
  }

  public static Iterator<ReentrantClass> definingClasses() {
    ReentrantQueue queue = currentQueue();
    // The iterator yields the newest entry first, because entries are added at the head; a thread
    // that never enqueued a class gets an empty iterator.
    return queue != null ? queue.DEFINE_CLASS_STACK.iterator() : CollectionsUtils.<ReentrantClass>emptyIterator();
  }

  /**
   * Maps a lookup key to a state object (a ReentrantClass, Class, Throwable or CacheState marker);
   * it is cleared when the stack empties.
   */
  private final HashMap<ReentrantClass.LookupKey, Object> THREAD_LOOKUP_CACHE = new HashMap<ReentrantClass.LookupKey, Object>();

  /**
   * The head is the innermost open enqueueClass call on this thread; each call pushes exactly one
   * entry, and its finally block must pop that same entry.
   */
  private final LinkedList<ReentrantClass> DEFINE_CLASS_STACK = new LinkedList<ReentrantClass>();

  /**
   * Head of a doubly linked queue through prevClass and nextClass; endClass is its tail and
   * queueLength its size, and enqueueClass, popCurrent and moveToEnd keep all three in step.
   */
  private ReentrantClass currentClass;

  private ReentrantClass endClass;

  private int queueLength;

  ReentrantQueue() {
  }

  /**
   * Prints the queue from head to tail and the stack from oldest to newest.
   */
  static String logQueue(ReentrantQueue queue) {
    // Only used for debug logging
    StringBuilder sb = new StringBuilder(" (queue=").append(queue.queueLength).append(':');
    ReentrantClass nextClass = queue.currentClass;
    while (nextClass != null) {
      sb.append(nextClass).append(',');
      nextClass = nextClass.nextClass;
    }
    sb.append(") (stack=").append(queue.DEFINE_CLASS_STACK.size()).append(':');
    Object[] asArray = queue.DEFINE_CLASS_STACK.toArray();
    for (int i = asArray.length - 1; i >= 0; i--) {
      sb.append(asArray[i]).append(',');
    }
    sb.append(") (cache=").append(queue.THREAD_LOOKUP_CACHE.size()).append(')');
    return sb.toString();
  }

  public static ReentrantClass enqueueClass(
      Recompiler recompiler,
      ClassLoaderReference cl, Class currentDefinition, String name, ClassFileInfo classFile, boolean isObnonexClass, boolean doDefine)
  {
    purgeStaleThreads(false);
    Thread currentThread = Thread.currentThread();
    ReentrantQueue queue;
    synchronized (PER_THREAD_QUEUE) {
      if ((queue = PER_THREAD_QUEUE.get(currentThread)) == null) {
        queue = new ReentrantQueue();
        PER_THREAD_QUEUE.put(currentThread, queue);
      }
    }
    ReentrantClass thisClass = new ReentrantClass(recompiler, queue, cl, currentDefinition, name, classFile, isObnonexClass, doDefine);
    final ReentrantClass.LookupKey thisKey = thisClass.getClassKey();
    try {
      // Add to per-thread queue/stack of ReentrantClasses being processed.
      queue.DEFINE_CLASS_STACK.addFirst(thisClass);
      queue.addToCache(thisKey, thisClass);
      // New classes go in front of the head, so a nested request runs before work left by outer
      // calls; for example, queue A<->B becomes C<->A<->B.
      thisClass.nextClass = queue.currentClass;
      if (queue.currentClass == null) {
        queue.endClass = thisClass;
      } else {
        queue.currentClass.prevClass = thisClass;
      }
      queue.currentClass = thisClass;
      queue.queueLength++;

      if (IS_DEBUG) {
        VMLog.debug(LOG_CATEGORY, "Start preprocessing class=" + thisClass + logQueue(queue));
      }

      ReentrantClass currentClass;
      // The head may be a class enqueued by an outer call, so an inner call can finish outer work
      // before its own.
      while ((currentClass = queue.currentClass) != null) {
        try {
          try {
            currentClass.run();
          } catch (RecompilerInterrupt e) {
            // Rethrown to the outer catch, so the class stays queued and is moved to the tail
            // instead of being popped.
            throw e;
          } catch (Throwable error) {
            // Pop the currentClass before throwing to prevent it being re-run.
            queue.popCurrent(currentClass);
            ThrowableUtils.rethrowAsUncheckedException(error);
          }
          // If we get this far we have completed the current ReentrantClass
          queue.popCurrent(currentClass);
          // Define runs only after run() returns without an interrupt, and after the class has
          // left the queue.
          currentClass.defineClass();
          // Stop once the target class is done and back on top of the stack.
          if (currentClass == thisClass && queue.DEFINE_CLASS_STACK.peek() == thisClass) {
            return thisClass;
          }
        } catch (RecompilerInterrupt e) {
          if (ENABLE_INTERRUPT_LOGGING) {
            VMLog.debug(LOG_CATEGORY, e);
          }
          // Example: with queue C<->A<->B and C interrupted, the queue becomes A<->B<->C and the
          // loop runs A next.
          queue.moveToEnd(currentClass); // retry it after the rest of the queue
        }
      }
    } finally {
      // Runs on both return and exception; because pushes and pops pair up per call, the head must
      // be this call's own class.
      ReentrantClass poppedClass = queue.DEFINE_CLASS_STACK.removeFirst();
      if (poppedClass != thisClass) {
        VMLog.__assert(false, "ReentrantQueue state error, popped " + poppedClass + " which is not equal to " + thisClass);
        throw new InternalError("Define class error");
      }
      // Clears the whole cache only when the stack becomes empty; the key itself is not used.
      queue.removeFromCache(thisKey);
      if (IS_DEBUG) {
        VMLog.debug(LOG_CATEGORY, "End preprocessing class=" + thisClass + logQueue(queue));
      }
    }
    // Reached when the queue drains while this call's class is not the one just finished, for
    // instance when a nested call already ran and defined it.
    return thisClass;
  }

  /**
   * Unlinks a node from any position. For A<->B<->C, removing B sets A.next to C and C.prev to A;
   * removing C also moves endClass to B. The removed node keeps its own links.
   */
  private void popCurrent(ReentrantClass thisClass) {
    if (queueLength == 1) { // it is the only one in the queue
      currentClass = null;
      endClass = null;
    } else if (currentClass == thisClass) { // it is current and not the only one
      currentClass = thisClass.nextClass;
      thisClass.nextClass.prevClass = null;
    } else { // it is somewhere in the middle of the queue or the last one
      if (endClass == thisClass) {
        endClass = thisClass.prevClass;  // it is the last one in the queue
      }
      thisClass.prevClass.nextClass = thisClass.nextClass;
      if (thisClass.nextClass != null) {
        thisClass.nextClass.prevClass = thisClass.prevClass;
      }
    }
    queueLength--;
  }

  /**
   * Only the head can be moved, and only when another item is queued; for example, head X in X<->Y
   * becomes Y<->X.
   */
  private void moveToEnd(ReentrantClass waitingClass) {
    if (queueLength > 1) {
      if (waitingClass == currentClass) {
        currentClass = waitingClass.nextClass;
        waitingClass.nextClass = null;
        waitingClass.prevClass = endClass;
        // the end is now the waiting node
        endClass.nextClass = waitingClass;
        endClass = waitingClass;
      } else {
        VMLog.__assert(false, "shouldn't happen");
        throw new AssertionError("shouldn't happen");
      }
    } else {
      VMLog.__assert(false, "not meant to happen");
      throw new AssertionError("not meant to happen");
    }
  }

  private void removeFromCache(final ReentrantClass.LookupKey key) {
    if (DEFINE_CLASS_STACK.size() == 0) {
      THREAD_LOOKUP_CACHE.clear();
    }
  }

  /**
   * Allowed transitions: from absent or MISSING to anything; re-putting the same entry; LOADING to
   * a Throwable, ReentrantClass or Class; Throwable to ReentrantClass or Class; and ReentrantClass
   * to Class. Any other change is still stored but logged as an assertion failure.
   */
  void addToCache(ReentrantClass.LookupKey key, Object entry) {
    Object previous = THREAD_LOOKUP_CACHE.put(key, entry);
    if (previous == null ||
        previous == CacheState.MISSING ||
        previous == entry) {
      // It was a first-time or a missing-to-not-missing transition.
      return;
    } // else: This was a state change for this key in this thread, check for invalid transitions.
    if (previous == CacheState.LOADING) {
      if (entry instanceof Throwable || entry instanceof ReentrantClass || entry instanceof Class) {
        // It was a loading failure/constructed/preprocessing-finished transition, legitimate.
        return;
      }
    } else if (previous instanceof Throwable) {
      if (entry instanceof ReentrantClass || entry instanceof Class) {
        // It was a loading-incompatibility discrimination transition, legitimate.
        return;
      }
    } else if (previous instanceof ReentrantClass && entry instanceof Class) {
      // It was a loading-incompatibility discrimination transition, legitimate.
      return;
    }
    VMLog.__assert(false, "Cache state error for key=" + key
        + " while preprocessing class=" + currentClass
        + ", previous state=" + previous + ", new state=" + entry);
  }

  /**
   * Marker states stored as cache values, kept distinct from any real result.
   */
  private enum CacheState {MISSING, LOADING}
}
