package valvirel.core.armr.patch;

import renlera.api.core.ArmrRule;
import renlera.api.patch.ArmrPatch;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.KeepClassMember;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.ThrowableUtils;

/**
 * Forwards the execution of patched guest code to the installed ARMR patches.
 * Patches are kept in a jump table and addressed by a patch key, which combines
 * the time stamp of the jump table with the index of the patch in it.
 */
@Inaccessible
public final class CodeBlockTrampoline {

  /** Whether debug messages should be printed for ARMR code execution. */
  private final static boolean showCodeExec = Flag.getBoolean("oceanic.ShowARMRCodeExec");
  /** Whether messages should be printed in case of ARMR failure. */
  private final static boolean showErrors = Flag.getBoolean("oceanic.ShowARMRErrors");

  /**
   * Holds, for the current thread, the implementation instance whose code
   * is being loaded, executed or unloaded. It is <strong>null</strong> in other conditions.
   */
  private static final ThreadLocal<CodeImpl> CURRENT_CODE_IMPL = new ThreadLocal<CodeImpl>();

  /**
   * The current jump table. It is read in {@link #patch(FrameImpl, long)} and
   * replaced in {@link #updateTimestamp(int)} and, when it has to grow,
   * in {@link #nextPatchKey()}.
   */
  private static volatile JumpTable currentJumpTable = new JumpTable(0, 0);

  /**
   * The index of the next free slot in the jump table. It is advanced
   * in {@link #nextPatchKey()} and reset to <strong>0</strong> in
   * {@link #updateTimestamp(int)}.
   */
  private static int nextPatchID;

  /**
   * Returns the time stamp of the current jump table.
   *
   * @return the current time stamp.
   */
  public static long getCurrentTimeStamp() {
    return currentJumpTable.timestamp;
  }

  /** Represents the patches available to call through {@link CodeBlockTrampoline}. */
  private static final class JumpTable {
    /** The minimal size of a grown jump table. */
    static final int DEFAULT_CAPACITY = 30;
    /** The time stamp. */
    final int timestamp;
    /** The jump table. */
    final CodeImpl[] patches;

    /**
     * Constructs the new jump table with the time stamp following
     * the one of the current jump table.
     * @param tableSize the table size.
     */
    JumpTable(int tableSize) {
      // Each replacement table gets a time stamp one greater than the current one, so keys issued
      // for the old table no longer match in patch(FrameImpl, long).
      this(1 + (currentJumpTable != null ? currentJumpTable.timestamp : 0),
           tableSize);
    }

    /**
     * Constructs the new jump table.
     * @param timestamp the time stamp.
     * @param tableSize the table size.
     */
    JumpTable(int timestamp, int tableSize) {
      this.timestamp = timestamp;
      patches = new CodeImpl[tableSize];
    }

    /**
     * Returns the size of this jump table, which is the number
     * of patches that are allowed.
     *
     * @return the size of this jump table.
     */
    int size() {
      return patches.length;
    }

    /**
     * Returns a larger copy with the same time stamp, so keys already issued stay valid. The new
     * size is the larger of 1.5 times the old size and minSize, and is at least DEFAULT_CAPACITY.
     */
    JumpTable increaseSizeTo(int minSize) {

      // Example: from size 0, a request for 1 gives 30; from size 30, a request for 31 gives 45.
      minSize = Math.max(minSize, DEFAULT_CAPACITY);
      int oldSize = patches.length;
      int newSize = oldSize + (oldSize >> 1);
      if (newSize < minSize) {
        newSize = minSize;
      }
      JumpTable newJumpTable = new JumpTable(timestamp, newSize);
      System.arraycopy(patches, 0,
                       newJumpTable.patches, 0,
                       patches.length);
      return newJumpTable;
    }
  }

  /**
   * Runs the patch addressed by patchKey and returns the frame it was given. It does nothing when
   * the key's time stamp is not the current one, when the ID is out of range, or when the slot is
   * empty.
   */
  @KeepClassMember
  public static FrameImpl patch(FrameImpl frame, long patchKey) throws Throwable {

    // Read the volatile field once, so the time stamp check and the array come from the same
    // table.
    JumpTable jumpTable = currentJumpTable;
    if (jumpTable.timestamp == extractTimestamp(patchKey)) {
      CodeImpl[] patches = jumpTable.patches;
      int patchID = extractPatchID(patchKey);
      CodeImpl patch = null;
      //A patch that fails while running is removed from the table.
      if (patchID >= 0 && patchID < patches.length
          && (patch = patches[patchID]) != null) {
        if (!runPatch(patch, frame)) {
          // Only a patch whose own code threw is removed. An exception raised into the frame is
          // rethrown by runPatch, and the patch stays installed.
          synchronized (CodeBlockTrampoline.class) {
            JumpTable current = currentJumpTable;
            if (current.timestamp == jumpTable.timestamp && patchID < current.patches.length
                && current.patches[patchID] == patch) {
              current.patches[patchID] = null;
            }
          }
        }
      }
    }
    return frame;
  }

  /**
   * Returns false when the patch hook throws; that error is logged and not propagated. An
   * exception recorded in the frame is rethrown instead. The previous thread-local value is
   * restored on every path, so nested patch runs see their own instance.
   */
  private static boolean runPatch(CodeImpl patchImpl, FrameImpl frame) throws Throwable {
    CodeImpl prevPatch = CURRENT_CODE_IMPL.get();
    CURRENT_CODE_IMPL.set(patchImpl);
    try {
      try {
        if (showCodeExec) {
          showCodeInvoke(patchImpl);
        }
        patchImpl.patch(frame);
      } catch (Throwable patchError) {
        if (showErrors) {
          showPatchFailure(patchError);
        }
        patchImpl.logger.logRuleExecutionFailure(patchImpl.patchRule, patchError.toString(),
                                                 CefSeverity.VERY_HIGH);
        return false;
      }
      // Checked only after the hook returned normally.
      Throwable raised = FrameImpl.raisedException(frame);
      if (raised != null) {
        throw raised;
      }
      return true;
    } finally {
      CURRENT_CODE_IMPL.set(prevPatch);
    }
  }

  private static void showCodeInvoke(CodeImpl patchImpl) {
    ConsoleLogger.debug("oceanic.ShowARMRCodeExec",
                        "executing patch '"+patchImpl.patchRule.getRuleName()
                                          +"' for "+patchImpl.patchRule.getFunction().getFunctionName());
  }

  /**
   * A load failure is logged as a link error and then rethrown. The thread-local value is restored
   * before the logging.
   */
  private static void runLoad(CodeImpl patchImpl) throws Throwable {
    CodeImpl prevPatch = CURRENT_CODE_IMPL.get();
    CURRENT_CODE_IMPL.set(patchImpl);
    Throwable error = null;
    try {
      patchImpl.load();
    } catch (Throwable failed) {
      error = failed;
      throw failed;
    } finally {
      CURRENT_CODE_IMPL.set(prevPatch);
      if (error != null) {
        if (showErrors) {
          showPatchFailure(error);
        }
        patchImpl.logger.logRuleLinkError(patchImpl.patchRule, error.toString());
      }
    }
  }

  /**
   * Event limits for the patch are cleared whether or not unload succeeds. Then either the unlink
   * or the unlink failure is logged, and a failure is rethrown.
   */
  private static void runUnload(CodeImpl patchImpl) throws Throwable {
    CodeImpl prevPatch = CURRENT_CODE_IMPL.get();
    CURRENT_CODE_IMPL.set(patchImpl);
    Throwable error = null;
    try {
      patchImpl.unload();
    } catch (Throwable failed) {
      error = failed;
      throw failed;
    } finally {
      CURRENT_CODE_IMPL.set(prevPatch);
      ArmrPatch armrPatch = patchImpl.patchRule;
      CefEventLimits.clear(armrPatch);
      if (error == null) {
        patchImpl.logger.logRuleUnlink(armrPatch);
      } else {
        if (showErrors) {
          showPatchFailure(error);
        }
        patchImpl.logger.logRuleUnlinkFailure(armrPatch, error.toString());
      }
    }
  }

  /**
   * Uses the declared no-argument constructor, even when it is not public. Reflection exceptions
   * propagate to the caller.
   */
  static CodeImpl runNewInstance(Class<?> codeImplClass) throws Exception {
    Constructor<?> con = codeImplClass.getDeclaredConstructor(ReflectionUtils.NO_ARGUMENT_TYPES);
    con.setAccessible(true);
    return (CodeImpl)con.newInstance();
  }

  private static void showPatchFailure(Throwable error) {
    ConsoleLogger.severe("ARMR patch failed with "+error.getClass().getName()+"\n"
                         +ThrowableUtils.toString(error));
  }

  /**
   * Unloads all installed ARMR patches, replaces the jump table by a new one
   * with the next time stamp and sets {@link #nextPatchID} to <strong>0</strong>.
   *
   * @param initialSize the size of the new jump table.
   */
  static synchronized void updateTimestamp(int initialSize) {
    CodeImpl[] currentPatches = currentJumpTable.patches;
    if (currentPatches != null) {
      // Every installed patch is unloaded; a failing one does not stop the rest.
      for (CodeImpl impl: currentPatches) {
        if (impl != null) {
          try {
            runUnload(impl);
          } catch (Throwable ee) {
            //ignore, message is logged inside runUnload
          }
        }
      }
    }
    // Keys issued before this call now carry an old time stamp, and patch() ignores them.
    currentJumpTable = new JumpTable(initialSize);
    nextPatchID = 0;
  }

  /**
   * Loads the implementation and puts it into the current jump table.
   *
   * @param patchKey the patch key returned by {@link #nextPatchKey()}.
   * @param impl the implementation instance to install or <strong>null</strong> in case
   *             of failed compilation.
   * @return the throwable thrown by load method of the implementation if it was not null
   *         or null if implementation was null or if the load procedure succeeded.
   */
  static synchronized Throwable installTrampoline(long patchKey, CodeImpl impl) {
    // A null impl stands for failed compilation, so nothing is loaded and there is no error to
    // return.
    if (impl == null) {
      return null;
    }
    // A key issued for an earlier jump table no longer addresses a slot of the current one.
    if (extractTimestamp(patchKey) != currentJumpTable.timestamp) {
      return null;
    }
    try {
      // The patch is loaded before it is put into the table; if load fails, the slot stays
      // untouched.
      runLoad(impl);
    } catch (Throwable failed) {
      return failed;
    }

    // This method is synchronized like nextPatchKey and updateTimestamp, so the table cannot be
    // replaced between these reads and the store.
    JumpTable jumpTable = currentJumpTable;
    CodeImpl[] trampolines = jumpTable.patches;
    int patchID = extractPatchID(patchKey);
    if (patchID < 0 || patchID >= trampolines.length) {
      //The patch ID is out of range: report it when the self test is enabled
      //and leave the jump table unchanged.
      if (BuiltInSelfTest.ARMR.isEnabled()) {
        BuiltInSelfTest.ARMR.fail("Invalid patch ID '"+patchID+"'");
      }
    } else {
      trampolines[patchID] = impl;
    }
    return null;
  }

  /**
   * Allocates the next patch ID, growing the jump table if needed, and
   * combines it with the time stamp of the current jump table.
   *
   * @return the patch key: the time stamp in the high 32 bits and the patch ID
   *         in the low 32 bits.
   */
  synchronized static long nextPatchKey () {

    // The ID handed out is the old counter value. Growing when the new counter reaches the size
    // keeps a free slot for the next call as well. Example: size 0 gives ID 0 and grows to 30; at
    // size 30, ID 29 grows the table to 45.
    long pendingPatchID = nextPatchID;
    int currentJumptableSize = currentJumpTable.size();
    nextPatchID++;
    if (nextPatchID >= currentJumptableSize) {
      currentJumpTable = currentJumpTable.increaseSizeTo(nextPatchID + 1);
    }
    // Example: time stamp 2 and ID 5 give 0x0000000200000005. The mask stops a negative ID from
    // sign-extending into the time stamp bits.
    long nextPatchKey = ((long)currentJumpTable.timestamp << 32)
                        | (pendingPatchID & 0xFFFFFFFFL);
    return nextPatchKey;
  }

  /**
   * Extracts the time stamp from the patch key.
   *
   * @param patchKey the patch key of the agent
   * @return the time stamp extracted from patch key.
   */
  private static int extractTimestamp(long patchKey) {
    // Inverse of nextPatchKey: the high 32 bits.
    return (int)(patchKey >> 32);
  }

  /**
   * Extracts the patch ID from the patch key.
   *
   * @param patchKey the patch key of the agent
   * @return the patch ID extracted from patch key.
   */
  private static int extractPatchID(long patchKey) {
    // The int cast keeps only the low 32 bits.
    return (int)patchKey;
  }

  /**
   * Returns the {@link CodeImpl} instance whose code is currently being
   * loaded, executed or unloaded on this thread.
   *
   * @return the current {@link CodeImpl} instance or <strong>null</strong>.
   */
  public static CodeImpl currentCodeImpl() {
    return CURRENT_CODE_IMPL.get();
  }

  /**
   * Searches for the class found in the stack trace (one of the callers) that is
   * assignable to {@link CodeImpl} and returns its class loader.
   *
   * @return the class loader found in the call stack.
   */
  public static ClassLoader currentCodeImplLoader() {
    // Returns the loader of the first caller class assignable to CodeImpl, including CodeImpl
    // itself, or null when there is none.
    Class<?>[] callers = ReflectionUtils.getCallerClasses();
    for (Class<?> clazz: callers) {
      if (CodeImpl.class.isAssignableFrom(clazz)) {
        return clazz.getClassLoader();
      }
    }
    return null;
  }

  /**
   * Returns the rule from passed implementation instance.
   *
   * @param impl the implementation instance, returned by {@link #currentCodeImpl()}.
   * @return the rule of the passed instance.
   */
  public static ArmrRule getRule(CodeImpl impl) {
    return impl.patchRule;
  }
}
