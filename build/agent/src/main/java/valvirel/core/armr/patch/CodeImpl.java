package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;
import renlera.impl.core.ArmrAppImpl;
import renlera.java.JavaFrame;
import renlera.patch.Frame;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.env.KeepClassMember;

/**
 * The base class of all generated patch implementations.
 * Its hooks are invoked through the {@link CodeBlockTrampoline} service class.
 */
@Inaccessible
public abstract class CodeImpl {

  public static final String PATCH_CLASS_NAME_PREFIX = "CodeImpl";
  /**
   * This is the internal name of this class; it must change if the class is renamed or moved.
   */
  public static final String PATCH_CLASS_SUPER_NAME_SLASH = "valvirel/core/armr/patch/CodeImpl";

  /**
   * The class that is being patched. It is saved the first time
   * when {@link #getPatchedClass()} is called.
   */
  private Class<?> patchedClass;
  /** The patch being represented by this instance. */
  ArmrPatch patchRule;
  /** The logger used by this code. */
  ArmrLogger logger;

  /**
   * This hook is called before the code is installed; if it fails,
   * the code is not installed.
   */
  @KeepClassMember
  public void load() throws Throwable {
  }

  /**
   * Forwards to patch(Frame), so a subclass that overrides only that method serves both entries.
   */
  @KeepClassMember
  public void patch(JavaFrame frame) throws Throwable {
    patch((Frame)frame);
  }

  /**
   * When overridden by the generated instances it is implemented
   * to call the guest logic.
   */
  @KeepClassMember
  public void patch(Frame frame) throws Throwable {
  }

  /**
   * Unloads the code. Never called for code that is not successfully loaded by {@link #load()}.
   */
  @KeepClassMember
  public void unload() throws Throwable {
  }

  /**
   * Returns the class that is being patched.
   * The class is saved the first time when {@link #getPatchedClass()} is called.
   *
   * @return the class that is being patched.
   */
  @KeepClassMember
  public final Class<?> getPatchedClass() {

    // Cached after the first success. A failure leaves the field null, so the next call tries
    // again.
    if (patchedClass == null) {
      try {
        ClassLoader thisLoader = getClass().getClassLoader();
        String functionName = patchRule.getFunction().getFunctionName().toString();
        //The class name is the part of the function name before the first dot.
        int dotIndex = functionName.indexOf('.');
        // Example: a function name "a/b/C.m" gives class "a.b.C", loaded through this instance's
        // loader. With no dot, substring throws and the error path below is taken.
        String className = functionName.substring(0, dotIndex);
        patchedClass = thisLoader.loadClass(className.replace('/', '.'));
      } catch (Exception failed) {
        // Any exception, including one from a missing rule or function, is reported as
        // NoClassDefFoundError with the original as cause.
        NoClassDefFoundError error = new NoClassDefFoundError(failed.toString());
        error.initCause(failed);
        throw error;
      }
    }
    return patchedClass;
  }

  /**
   * Values are stored on the rule's app, which must be an ArmrAppImpl or the cast fails.
   */
  @KeepClassMember
  public void saveValue(String name, Object value) {
    ((ArmrAppImpl)patchRule.getApp()).saveValue(name, value);
  }

  @KeepClassMember
  public Object restoreValue(String name) {
    return ((ArmrAppImpl)patchRule.getApp()).restoreValue(name);
  }
}
