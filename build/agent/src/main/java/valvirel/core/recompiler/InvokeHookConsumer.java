/*
 * Rewrites method calls in recompiled classes so that calls to hooked methods go to static hook
 * methods instead. visitClass prefilters a class by scanning its constant pool for a methodref
 * that some InvokeHookInfo accepts for this caller. consumeMethod then records the enclosing
 * method, and consumeMethodInsn and consumeInvokeDynamicInsn replace matching instructions through
 * the injector. Hooks are static, so the receiver of a virtual, interface or special call becomes
 * the hook's first argument. Optional receiver null checks and a CHECKCAST on the returned value
 * keep the stack types the original call produced.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.trampolines.BootstrapTrampoline;

@Inaccessible
public class InvokeHookConsumer extends MethodConsumer {
  /**
   * Comma separated list of method prefixes, in the form 'class.methodDescriptor', for which no null checks are injected
   */
  private static final String[] NULL_CHECK_EXCLUDED_METHODS;
  static {
    // Stays null when the flag is unset, which turns the exclusion check off; e.g. a value
    // 'a/B.run,c/D.' splits into two prefixes, the second matching every method of c/D.
    String[] list = null;
    String cmd = Flag.getValue("oceanic.ES1226List");
    if (cmd != null) {
      list = cmd.split(",");
    }
    NULL_CHECK_EXCLUDED_METHODS = list;
  }
  /**
   * When false, neither hook path emits receiver null checks, and injectNullCheck throws if
   * reached.
   */
  private static final boolean COMPILE_NULL_CHECKS = Flag.getBoolean("oceanic.CompileNullChecks");
  private static final String LAMBDAMETAFACTORY_OWNER = "java/lang/invoke/LambdaMetafactory";
  private static final String METAFACTORY_NAME = "metafactory";
  private static final String METAFACTORY_DESC =
      "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;"
      + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)"
      + "Ljava/lang/invoke/CallSite;";
  private static final String VALVIREL_OWNER = "valvirel/";
  /**
   * Name and descriptor of the method being consumed, set by consumeMethod and used only to build
   * the 'class.methodDescriptor' key matched against NULL_CHECK_EXCLUDED_METHODS.
   */
  private String currentMethod;
  private String currentDescriptor;

  /**
   * The InvokeHookInfo argument is not kept; hooks are looked up per call through getRecompiler().
   */
  private InvokeHookConsumer(ReentrantClassVisitor visitor, InvokeHookInfo unused) {
    super(visitor);
   }

  /**
   * Returns true if the class references at least one method for which a hook accepts this class as caller.
   */
  @Override
  public boolean visitClass(ClassFileInfo file) {
    // Walks constant pool indexes from 1, since slot 0 is unused in class files, and skips entries
    // for which getMethodrefClass returns null. One MemberInfo is allocated lazily and refilled
    // with set for each candidate, and the scan stops at the first hook whose acceptCaller takes
    // this class's name.
    int count = file.getConstantPoolCount();
    MemberInfo memberInfo = null;
    for (int i = 1; i < count; i++) {
      String className = file.getMethodrefClass(i);
      if (className != null) {
        InvokeHookInfo info = getRecompiler().getInvokeHook(className);
        if (info != null) {
          String name = file.getMethodrefName(i);
          String desc =  file.getMethodrefDescriptor(i);
          if (memberInfo == null) {
            memberInfo = new MemberInfo();
          }
          InvokeHook hook = info.onInvoke(memberInfo.set(name, desc), file.getName());
          if (hook != null) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public boolean consumeMethod(int access, String name, String desc, String signature, String[] exceptions) {
    this.currentMethod = name;
    this.currentDescriptor = desc;
    return super.consumeMethod(access, name, desc, signature, exceptions);
  }

  @Override
  public boolean consumeInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    // The bootstrap handle and every Handle among the static arguments may be replaced.
    // injectHandleHook returns the same instance when nothing is hooked, so reference inequality
    // marks a swap. bsmArgs is changed in place.
    boolean trapped = false;
    Handle trappedBsm = injectHandleHook(bsm);
    if (bsm != trappedBsm) {
      bsm = trappedBsm;
      trapped = true;
    }
    for (int nextArg = 0; bsmArgs != null && nextArg < bsmArgs.length; nextArg++) {
      Object arg = bsmArgs[nextArg];
      if (arg instanceof Handle) {
        Handle beforeArg = (Handle)arg;
        Handle trappedArg = injectHandleHook(beforeArg);
        if (beforeArg != trappedArg) {
          bsmArgs[nextArg] = trappedArg;
          trapped = true;
          // Only a metafactory implementation handle swapped to a valvirel static hook changes the
          // captured types, so only then is the call site descriptor rebuilt from the hook's
          // argument types.
          if (needsTrappedDesc(bsm, nextArg, beforeArg, trappedArg)) {
            desc = createTrappedDesc(desc, trappedArg.getDesc());
          }
        }
      }
    }
    // Returns true only after emitting the rewritten instruction through the injector; with no
    // swap nothing is emitted here.
    if (trapped) {
      getInjector().visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
      return true;
    } else {
      return false;
    }
  }

  /**
   * For LambdaMetafactory.metafactory, static argument 1 is the implementation handle. Captured
   * types change only when a non-valvirel implementation is swapped for a static valvirel hook.
   */
  private static boolean needsTrappedDesc(Handle bsm, int argIndex, Handle beforeArg, Handle trappedArg) {
    if (isForMetafactory(bsm)) {
      if (argIndex == 1 && trappedArg.getTag() == Opcodes.H_INVOKESTATIC) {
        if (!beforeArg.getOwner().startsWith(VALVIREL_OWNER) && trappedArg.getOwner().startsWith(VALVIREL_OWNER)) {
          return true;
        }
      }
    }
    return false;
  }

  private static String createTrappedDesc(String beforeDesc, String trappedDesc) {
    // indexOf gives the first ')', which ends the parameter list.
    int lastBracket = beforeDesc.indexOf(')');
    if (lastBracket < 0) {
      BuiltInSelfTest.RECOMPILER.failIfEnabled("invalid desc");
    }
    // The descriptor is left unchanged when the hook's parameter text already equals the call
    // site's.
    if (trappedDesc.regionMatches(0, beforeDesc, 0, lastBracket)) {
      return beforeDesc;
    }
    Type beforeMethodType = Type.getMethodType(beforeDesc);
    // The number of argument types, e.g. (ILjava/lang/String;)V
    // gives 2.
    int beforeArgs = beforeMethodType.getArgumentTypes().length;
    Type[] trappedArgs = Type.getMethodType(trappedDesc).getArgumentTypes();
    // Keeps the call site's argument count and return type but takes each argument type from the
    // hook's leading parameters. For example, '(Lp/Foo;)Ljava/util/function/Supplier;' with hook
    // '(Ljava/lang/Object;)Ljava/lang/Object;' becomes
    // '(Ljava/lang/Object;)Ljava/util/function/Supplier;'.
    StringBuilder sb = new StringBuilder(beforeDesc.length() * 2);
    sb.append('(');
    for (int i = 0; i < beforeArgs; i++) {
      sb.append(trappedArgs[i].getDescriptor());
    }
    sb.append(beforeDesc, lastBracket, beforeDesc.length());
    return sb.toString();
  }

  private static boolean isForMetafactory(Handle handle) {
    if (handle == null) {
      return false;
    } else {
      // Owner, name and exact descriptor must all match, so a bootstrap named altMetafactory is
      // never treated this way.
      return handle.getOwner().equals(LAMBDAMETAFACTORY_OWNER) && handle.getName().equals(METAFACTORY_NAME)
          && handle.getDesc().equals(METAFACTORY_DESC);
    }
  }

  private Handle injectHandleHook(Handle handle) {
    if (handle == null) {
      return null;
    }
    // Hooks are looked up by the handle's owner with the current class as caller. A hit becomes a
    // non-interface H_INVOKESTATIC handle to the hook, whatever kind the original handle had.
    InvokeHookInfo info = getRecompiler().getInvokeHook(handle.getOwner());
    if (info == null) {
      return handle;
    }
    InvokeHook hook = info.onInvoke(toMemberInfo(handle.getName(), handle.getDesc()), getClassName());
    if (hook == null) {
      return handle;
    } else {
      return new Handle(Opcodes.H_INVOKESTATIC, hook.getHookClass(), hook.getHookMethod(), hook.getHookDescriptor(), false);
    }
  }

  @Override
  public boolean consumeMethodInsn(int opcode, String targetClass, String targetMethod, String targetDescriptor, boolean itf) {
    // skip invokedynamic
    if (opcode == Opcodes.INVOKEDYNAMIC) {
      return false;
    }

    // skip constructors
    if (opcode == Opcodes.INVOKESPECIAL && targetMethod.equals("<init>")) {
      return false;
    }

    // skip recursive calls
    if (getClassName().equals(targetClass) && methodName.equals(targetMethod) && methodDesc.equals(targetDescriptor)) {
      return false;
    }

    InvokeHookInfo info = getRecompiler().getInvokeHook(targetClass);
    // Calls where the hooked class is the caller itself are also left unhooked.
    if (info == null || info.getTargetClass().equals(getClassName())) {
      return false;
    }

    InvokeHook hook = info.onInvoke(toMemberInfo(targetMethod, targetDescriptor), getClassName());
    if (hook == null) {
      return false;
    }

    // The hook is static. For the instance opcodes the receiver already sits below the arguments
    // and serves as the hook's extra first parameter, which InvokeHookInfo requires to be a
    // reference type.
    switch (opcode) {
    case Opcodes.INVOKEVIRTUAL:
      return injectInvokeVirtualHook(targetClass, targetMethod, targetDescriptor, hook);
    case Opcodes.INVOKESPECIAL:
      return injectInvokeSpecialHook(targetClass, targetMethod, targetDescriptor, hook);
    case Opcodes.INVOKESTATIC:
      return injectInvokeStaticHook(targetClass, targetMethod, targetDescriptor, hook);
    case Opcodes.INVOKEINTERFACE:
      return injectInvokeInterfaceHook(targetClass, targetMethod, targetDescriptor, hook);
    default:
      throw RecompilerError.invalidState();
    }
  }

  private boolean injectInvokeStaticHook(String targetClass, String targetMethod, String targetDescriptor, InvokeHook hook) {
    // Static calls need no receiver handling, because the arguments on the stack already match the
    // hook's parameters.
    injectHookAndCast(hook, targetDescriptor);
    return true;
  }

  private boolean injectInvokeInterfaceHook(String targetClass, String targetMethod, String targetDescriptor, InvokeHook hook) {
    // Interface calls take exactly the virtual path.
    return injectInvokeVirtualHook(targetClass, targetMethod, targetDescriptor, hook);
  }

  private boolean injectInvokeVirtualHook(String targetClass, String targetMethod, String targetDescriptor, InvokeHook hook) {
    if (COMPILE_NULL_CHECKS) {
      boolean addNullCheck = true;
      if (NULL_CHECK_EXCLUDED_METHODS != null) {
        // In method run()V of a/B this gives 'a/B.run()V', which prefix 'a/B.run' excludes
        // together with every overload of run; later matches only set the same flag again.
        String qualifiedMethod = getClassName() + "." + currentMethod + currentDescriptor;
        for (String prefix : NULL_CHECK_EXCLUDED_METHODS) {
          if (qualifiedMethod.startsWith(prefix)) {
            addNullCheck = false;
          }
        }
      }
      if (addNullCheck) {
        // No null check for string-like receivers
        if (!targetClass.startsWith("java/lang/String") && !targetClass.startsWith("java/lang/CharSequence")
            && !targetClass.startsWith("java/lang/Appendable")) {
          // loadThisRef pushes a copy of the receiver above the arguments and nullCheck consumes
          // it, leaving the stack as the call expects.
          loadThisRef(targetDescriptor);
          injectNullCheck();
        }
      }
    }
    injectHookAndCast(hook, targetDescriptor);
    return true;
  }

  private void injectNullCheck() {
    if (!COMPILE_NULL_CHECKS) {
      throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("Invalid state");
    }
    // Emits a call to BootstrapTrampoline.nullCheck(Object), which pops one reference; the dotted
    // class name is turned into its internal slash form.
    getInjector().visitMethodInsn(
        Opcodes.INVOKESTATIC,
        BootstrapTrampoline.class.getName().replace('.', '/'),
        "nullCheck",
        "(Ljava/lang/Object;)V",
        false);
  }

  private boolean injectInvokeSpecialHook(String targetClass, String targetMethod, String targetDescriptor, InvokeHook hook) {
    // Reserves stack room for the receiver copy and, with null checks on, its DUP.
    getInjector().allocTempStack(2);
    loadThisRef(targetDescriptor);

    // Compiles if (this instanceof <current class>) {
    if (COMPILE_NULL_CHECKS) {
      getInjector().visitInsn(Opcodes.DUP);
      injectNullCheck();
    }
    // A receiver that is an instance of the current class takes the original invokespecial, and
    // any other receiver takes the hook. INSTANCEOF yields 0 for null, so a null receiver reaches
    // the hook unless a null check stops it first.
    getInjector().visitTypeInsn(Opcodes.INSTANCEOF, getClassName());
    Label afterInvokeSuper = new Label();
    getInjector().visitJumpInsn(Opcodes.IFEQ, afterInvokeSuper);

    // original invokespecial
    getInjector().saveFrame();
    getInjector().visitMethodInsn(Opcodes.INVOKESPECIAL, targetClass, targetMethod, targetDescriptor, false);
    Label afterInvokeHook = new Label();
    getInjector().visitJumpInsn(Opcodes.GOTO, afterInvokeHook);

    // } else {
    getInjector().visitSavedFrame(afterInvokeSuper);
    injectHookAndCast(hook, targetDescriptor);

    // }
    getInjector().saveFrame();
    getInjector().visitSavedFrame(afterInvokeHook);

    return true;
  }

  /**
   * Loads the this reference on the operand stack from the argument list, and let the additional parameters on the stack
   */
  private void loadThisRef(String targetDescriptor) {
    Type[] params = Type.getArgumentTypes(targetDescriptor);
    // There are three cases. With no arguments the receiver is duplicated. With one single-slot
    // argument, DUP2 then POP turns [recv, a] into [recv, a, recv]. Otherwise everything is
    // spilled through temporary locals.
    if (params.length == 0) {
      getInjector().allocTempStack(1);
      getInjector().visitInsn(Opcodes.DUP);
      return;
    } else {
      int sort = params[0].getSort();
      if (params.length == 1 && sort != Type.LONG && sort != Type.DOUBLE) {
        getInjector().allocTempStack(2);
        getInjector().visitInsn(Opcodes.DUP2);
        getInjector().visitInsn(Opcodes.POP);
        return;
      }
    }

    // ASM's argument size counts the implicit receiver slot, e.g. (IJ)V gives 4.
    int sizeOfParams = Type.getArgumentsAndReturnSizes(targetDescriptor) >> 2;
    int nextVar = getInjector().allocTempVariables(sizeOfParams + 1);
    for (int i = params.length - 1; i >= 0; i--) {
      Type type = params[i];
      int opcode = type.getOpcode(Opcodes.ISTORE);
      getInjector().injectVarInsn(opcode, nextVar);
      nextVar += type.getSize();
    }
    int thisVar = nextVar;
    getInjector().visitInsn(Opcodes.DUP);
    getInjector().injectVarInsn(Opcodes.ASTORE, thisVar);
    nextVar = thisVar - 1;
    // Reloading walks down from thisVar-1 in declaration order, stepping one extra slot for
    // two-slot types. For (IJ) this is ILOAD v+2 then LLOAD v; the ALOAD v+3 below leaves [recv,
    // int, long, recv].
    for (Type type : params) {
      if (type.getSize() == 2) {
        nextVar--;
      }
      int opcode = type.getOpcode(Opcodes.ILOAD);
      getInjector().injectVarInsn(opcode, nextVar);
      nextVar--;
    }

    // this back on stack
    getInjector().allocTempStack(1);
    getInjector().injectVarInsn(Opcodes.ALOAD, thisVar);
  }

  private void injectHookAndCast(InvokeHook hook, String targetDesc) {
    String hookDesc = hook.getHookDescriptor();
    getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, hook.getHookClass(), hook.getHookMethod(), hookDesc, false);
    // Offsets just past ')' mark the return descriptors; identical return text needs no cast.
    int hookRet = hookDesc.lastIndexOf(')') + 1;
    int targetRet = targetDesc.lastIndexOf(')') + 1;
    if (targetDesc.regionMatches(targetRet, hookDesc, hookRet, hookDesc.length() - hookRet)) {
      return;
    }
    int hookSort = Type.getReturnType(hookDesc).getSort();
    int targetSort = Type.getReturnType(targetDesc).getSort();
    if ((targetSort == Type.OBJECT && hookSort == Type.OBJECT)
        || (targetSort == Type.ARRAY && hookSort == Type.ARRAY)
        || (targetSort == Type.ARRAY && hookSort == Type.OBJECT)) {
      int returnEnd = targetDesc.length();
      if (targetDesc.charAt(targetRet) == 'L' ) {
        targetRet++;
        returnEnd--;
      }
      getInjector().visitTypeInsn(Opcodes.CHECKCAST, targetDesc.substring(targetRet, returnEnd));
    } else {
      throw RecompilerError.invalidState(
          "target desc is '" + targetDesc + "' but hook desc is '" + hookDesc + "', targetSort is '" + targetSort + "', hookSort is '"
              + hookSort + "'");
    }
  }
}
