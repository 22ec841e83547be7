/*
 * Rewrites invokedynamic string concatenation so its bootstrap call goes to a trampoline class
 * instead of StringConcatFactory. A class is taken on only when running on Java 9 or later, and
 * only when it lies outside valvirel/ and java/lang/invoke/. Its constant pool must also hold a
 * method reference owned by StringConcatFactory. For each invokedynamic whose bootstrap handle
 * exactly matches one of the two factory methods, the same instruction is emitted with only the
 * owner swapped.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.Handle;

import valvirel.core.trampolines.StringConcatFactoryTrampoline;

/**
 * Replaces StringConcatFactory bootstrap methods of invokedynamic instructions with a trampoline.
 */
public final class StringConcatFactoryConsumer extends MethodConsumer {
  private static final String STRING_CONCAT_FACTORY = "java/lang/invoke/StringConcatFactory";

  private static final String MAKE_CONCAT_WITH_CONSTANTS_NAME = "makeConcatWithConstants";

  /**
   * Descriptors must match the running JDK exactly; on Java 9 and 10 the constants variant is
   * matched with an Object return type instead of CallSite.
   */
  private static final String MAKE_CONCAT_WITH_CONSTANTS_DESC =
      (JREInfo.getHostInfo().isJava9() || JREInfo.getHostInfo().isJava10()) ?
          "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;" :
          "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/invoke/CallSite;";

  private static final String MAKE_CONCAT_NAME = "makeConcat";

  private static final String MAKE_CONCAT_DESC = "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;";

  private static final String TRAMPOLINE_CLASS = StringConcatFactoryTrampoline.class.getName().replace('.', '/');

  @Override
  public boolean visitClass(ClassFileInfo info) {
    if (JREInfo.getHostInfo().isJava9Plus()) {
      final String slashName = info.getName();
      // Ignore these
      if (slashName.startsWith("valvirel/") || slashName.startsWith("java/lang/invoke/")) {
        return false;
      }
      // Only visit classes that reference StringConcatFactory
      for (int i = 1, count = info.getConstantPoolCount(); i < count; i++) {
        String className = info.getMethodrefClass(i);
        if (className != null && className.equals(STRING_CONCAT_FACTORY)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public MethodConsumer visitClass(ReentrantClassVisitor visitor) {
    if (visitClass(visitor.getClassFileInfo())) {
      // A non-null consumer keeps this class under rewrite; null opts out.
      return super.visitClass(visitor);
    }
    return null;
  }

  @Override
  public boolean consumeInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    if (isStringConcatFactoryTrap(bsm)) {
      // Use the trampoline as bootstrap method instead of StringConcatFactory
      Handle trapBSM = new Handle(bsm.getTag(), TRAMPOLINE_CLASS, bsm.getName(), bsm.getDesc(), false);
      getInjector().visitInvokeDynamicInsn(name, desc, trapBSM, bsmArgs);
      // True signals that the rewritten instruction has already been emitted through the injector.
      return true;
    } else {
      return false;
    }
  }

  private static boolean isStringConcatFactoryTrap(Handle bsm) {
    final String owner = bsm.getOwner();
    if (owner.equals(STRING_CONCAT_FACTORY)) {
      final String bsmName = bsm.getName();
      final String bsmDesc = bsm.getDesc();
      if (bsmName.equals(MAKE_CONCAT_WITH_CONSTANTS_NAME) && bsmDesc.equals(MAKE_CONCAT_WITH_CONSTANTS_DESC)) {
        return true;
      }
      if (bsmName.equals(MAKE_CONCAT_NAME) && bsmDesc.equals(MAKE_CONCAT_DESC)) {
        return true;
      }
    }
    return false;
  }
}
