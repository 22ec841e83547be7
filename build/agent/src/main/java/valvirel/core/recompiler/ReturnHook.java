/*
 * Describes a hook run on method return and checks its descriptor when it is built. The descriptor
 * must not be an action descriptor and must carry the tag descriptor. Its second parameter decides
 * whether the hook targets a static method, and override is refused for static hooks.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

@Inaccessible
public class ReturnHook extends Hook {
  private final boolean forStaticMethod;
  private final boolean override;

  public ReturnHook(String hookClass, String hookMethod, String hookDescriptor, boolean overrideMethod) {
    super(hookClass, hookMethod, hookDescriptor);
    if (isActionDescriptor(hookDescriptor)) {
      throw RecompilerError.unsupportedOperation("Invalid action descriptor '" + hookDescriptor + "'");
    }
    if (!hasTagDescriptor(getHookClass(), hookDescriptor)) {
      throw RecompilerError.unsupportedOperation("Missing tag descriptor in " + hookClass + "." + hookMethod + hookDescriptor);
    }
    // Position just after the first ';' in the descriptor; if CLASS_ARG_DESC starts there, the
    // hook is for a static method.
    int secondArg = hookDescriptor.indexOf(';') + 1;
    this.forStaticMethod = hookDescriptor.regionMatches(secondArg, CLASS_ARG_DESC, 0, CLASS_ARG_DESC.length());

    if (overrideMethod && forStaticMethod) {
      throw RecompilerError.invalidState("Cannot apply override for static hook " + hookClass + "." + hookMethod + hookDescriptor);
    }
    this.override = overrideMethod;
  }

  public boolean forStaticMethod() { return this.forStaticMethod; }

  public boolean isOverride() {
    return override;
  }

  @Override
  protected boolean isCompatibleActionDescriptor(String descriptor) {
    // Only action descriptors ending in the return action are compatible with this hook.
    return descriptor.endsWith(ActionHook.ACTION_RETURN);
  }
}
