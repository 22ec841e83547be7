/*
 * Holds the invoke hooks for one target class, keyed by member name and descriptor. At
 * registration it checks that each hook's signature can stand in for the hooked call, and on
 * lookup it answers for a given caller class. The map is created on the first addInvokeHook under
 * the instance lock, while onInvoke reads it without locking.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

@Inaccessible
public class InvokeHookInfo extends HookInfo {
  /**
   * Null until the first hook is added; onInvoke treats null as no hooks.
   */
  private ConcurrentHashMap<MemberInfo, InvokeHook> invokeHooks;

  public InvokeHookInfo(String targetClass) {
    super(targetClass);
  }

  private void checkCompatibleDescriptors(String targetDesc, Hook hook) {
    // InvokeHookInfo only supports InvokeHook
    if (!(hook instanceof InvokeHook)) {
      throw RecompilerError.unsupportedOperation();
    }
    String hookDesc = hook.getHookDescriptor();
    Type[] targetTypes = Type.getArgumentTypes(targetDesc);
    Type[] hookTypes = Type.getArgumentTypes(hookDesc);
    // The hook may take exactly one extra leading parameter, and it must be a reference: the
    // receiver of an instance call. Any other count difference throws. E.g. target (I)J with hook
    // (Ljava/lang/Object;I)J passes, each target parameter being compared with the hook parameter
    // shifted by extraParams.
    int extraParams = hookTypes.length - targetTypes.length;
    if (extraParams == 1) {
      int sort = hookTypes[0].getSort();
      if (sort != Type.OBJECT && sort != Type.ARRAY) {
        throw RecompilerError.unsupportedOperation();
      }
    } else if (extraParams != 0) {
      throw RecompilerError.unsupportedOperation(targetDesc + ", hook=" + hook);
    }
    for (int i = 0; i < targetTypes.length; i++) {
      checkCompatible(targetTypes[i], hookTypes[i + extraParams]);
    }
    // The return is checked from hook to target, while parameters are checked from target to hook.
    checkCompatible(Type.getReturnType(hookDesc), Type.getReturnType(targetDesc));
  }

  private void checkCompatible(Type fromType, Type toType) {
    int fromSort = fromType.getSort();
    int toSort = toType.getSort();
    // Only sorts are compared, so any two class types pass, and an array may widen to a class type
    // but not the reverse.
    if (fromSort == toSort) {
      return;
    }
    if (toSort == Type.OBJECT && (fromSort == Type.OBJECT || fromSort == Type.ARRAY)) {
      return;
    }
    throw RecompilerError.unsupportedOperation("'" + fromType + "' vs '" + toType + "'");
  }

  private synchronized void addHook(ConcurrentHashMap<MemberInfo, InvokeHook> hooks, MemberInfo memberInfo, InvokeHook hook) {
    // A second hook for the same member is rejected rather than replacing the first.
    if (hooks.get(memberInfo) != null) {
      throw RecompilerError.invalidState("Existing hook for '" + targetClass + "." + memberInfo + "'");
    }
    checkCompatibleDescriptors(memberInfo.getDescriptor(), hook);
    hooks.put(memberInfo.clone(), hook);
  }

  public synchronized void addInvokeHook(MemberInfo memberInfo, InvokeHook hook) {
    if (invokeHooks == null) {
      invokeHooks = new ConcurrentHashMap<>();
    }
    addHook(invokeHooks, memberInfo, hook);
  }

  public InvokeHook onInvoke(MemberInfo memberInfo, String callerClass) {
    if (invokeHooks != null) {
      InvokeHook hook = invokeHooks.get(memberInfo);
      // A registered hook applies only when acceptCaller takes the calling class name; otherwise
      // the result is null, as when no hook exists.
      if (hook != null && hook.acceptCaller(callerClass)) {
        return hook;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return "InvokeHookInfo" + invokeHooks;
  }
}
