/*
 * Describes one hook: the class, method and descriptor that recompiled code is redirected to. The
 * constructor accepts only classes under the handle, host or trampoline package and stores the
 * class name in '/' form. The static helpers check whether a hook descriptor begins with a tag
 * parameter: an Object tag for trampoline classes and the Tag class for all others. Subclasses
 * decide which descriptors count as action descriptors, and that test is consulted only while the
 * recompiler uses typed hook signatures.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.Type;

import valvirel.core.env.ProGuardNames;

@Inaccessible
public abstract class Hook {
  /**
   * The package names are converted to '/' form so they can be prefix-matched against internal
   * class names.
   */
  static final String VALVIREL_HANDLE_PACKAGE =
      ProGuardNames.VALVIREL_HANDLE_PACKAGE.replace('.', '/');
  static final String VALVIREL_HOST_PACKAGE =
      ProGuardNames.VALVIREL_HOST_PACKAGE.replace('.', '/');
  static final String VALVIREL_TRAMPOLINES_PACKAGE =
      ProGuardNames.VALVIREL_CORE_TRAMPOLINES_PACKAGE.replace('.', '/');

  static final String TYPED_TAG = Tag.class.getName().replace('.', '/');
  static final String UNTYPED_TAG = "java/lang/Object";
  /**
   * Matches a descriptor whose first parameter is the tag and whose second is an object type;
   * "(Ljava/lang/Object;Ljava/lang/String;)V" starts with UNTYPED_TAG_DESC.
   */
  static final String TYPED_TAG_DESC = "(L" + TYPED_TAG + ";L";
  static final String UNTYPED_TAG_DESC = "(L" + UNTYPED_TAG + ";L";
  static final String CLASS_ARG_DESC = "Ljava/lang/Class;";

  public static boolean hasTagDescriptor(String hookClass, String hookDesc) {
    if (hookClass.startsWith(VALVIREL_TRAMPOLINES_PACKAGE))
      return hookDesc.startsWith(UNTYPED_TAG_DESC);
    else
      return hookDesc.startsWith(TYPED_TAG_DESC);
  }

  public static boolean hasTagDescriptor(String hookClass, Type hookDesc) {
    // The internal name of the given Type is tested against the bare tag class name, not the
    // "(L...;L" prefix used by the String overload.
    String desc = hookDesc.getInternalName();
    if (hookClass.startsWith(VALVIREL_TRAMPOLINES_PACKAGE))
      return desc.startsWith(UNTYPED_TAG);
    else
      return desc.startsWith(TYPED_TAG);
  }

  private final String hookClass;
  private final String hookMethod;
  private final String hookDescriptor;

  private String dottedClassName;

  public Hook(
      String hookClass, String hookMethod, String hookDescriptor) {
    if (hookMethod == null || hookDescriptor == null)
      throw RecompilerError.invalidState("incomplete name and/or descriptor");

    // The prefixes are in '/' form, so hookClass is converted before it is tested.
    hookClass = hookClass.replace('.', '/');
    // For example, "a.b.C" becomes "a/b/C"; it matches no prefix, so the error names "a/b/C" with
    // its method and descriptor.
    if (!(hookClass.startsWith(VALVIREL_HANDLE_PACKAGE) ||
        hookClass.startsWith(VALVIREL_HOST_PACKAGE) ||
        hookClass.startsWith(VALVIREL_TRAMPOLINES_PACKAGE)))
      throw RecompilerError.invalidState(
          "illegal hook class '" +
              hookClass + "." + hookMethod + hookDescriptor + "'");

    this.hookClass = hookClass;
    this.hookMethod = hookMethod;
    this.hookDescriptor = hookDescriptor;
  }

  public final String getHookClass() {
    return hookClass;
  }

  public String getHookMethod() {
    return hookMethod;
  }

  public String getHookDescriptor() {
    return hookDescriptor;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "@" +
        getHookClass() + "." + getHookMethod() + getHookDescriptor();
  }

  /**
   * The hook class name with '/' replaced by '.', computed once and cached.
   */
  public final String getClassName() {
    // hookClass is final, so the cached value never goes stale once set.
    if (dottedClassName == null)
      dottedClassName = getHookClass().replace('/', '.');
    return dottedClassName;
  }

  ////////////////////////// Package-local Methods ///////////////////////////

  boolean isActionDescriptor(String descriptor) {
    // When typed signatures are off, no descriptor is an action descriptor, whatever the subclass
    // would answer.
    if (Recompiler.getRecompiler().useTypedHookSignatures()) {
      return isCompatibleActionDescriptor(descriptor);
    }
    else return false;
  }

  ///////////////////////////// Protected Methods ////////////////////////////

  protected abstract boolean isCompatibleActionDescriptor(String descriptor);
}
