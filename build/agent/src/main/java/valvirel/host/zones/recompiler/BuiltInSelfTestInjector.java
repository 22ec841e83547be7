/*
 * Wraps an ASM method visitor so that, while recompiled methods are emitted, built-in self-test
 * (BIST) checks are added around method calls. Each five-argument call instruction is forwarded
 * first. When RECOMPILER is on, static calls into the handle package are checked against class
 * files, and calls to the unsupported-hooks class from built-in classes are reported. When NSLR or
 * CLASSLOADING is on and the return's root type is a kernel class, a call to testHostObject is
 * emitted after the instruction. At run time that call has HostObjectDetector walk the returned
 * value, its array elements, cause chain and method handle or type, and report encoded names or
 * disallowed host objects through the BuiltInSelfTest categories.
 */
package valvirel.host.zones.recompiler;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.util.IdentityHashMap;
import java.util.Iterator;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.armr.patch.CodeBlock;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.AdditionalOpcodes;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.RecompilerError;
import valvirel.core.utils.MethodAccess;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.lang.ClassBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;

/**
 * Sits between the recompiler and the real method visitor, so every instruction still reaches the
 * wrapped visitor and the checks only inspect or add to the stream.
 */
@Inaccessible
final public class BuiltInSelfTestInjector
    extends MethodVisitor
    implements Opcodes, AdditionalOpcodes
{
  /**
   * When this flag is set, encoded names that appear in stack trace lines are not treated as leaks
   * by isEncodedJavaClass.
   */
  private static final boolean ALLOW_ENCODED_STACK_TRACES = Flag.getBoolean("oceanic.VerboseStackTrace");
  /**
   * Matches the text that precedes a frame in a printed stack trace line; isEncodedJavaClass
   * compares it with the characters just before an encoded prefix.
   */
  private static final String STACK_TRACE_PREFIX = "\tat ";
  private static final String ENCODED_PREFIX = NSLRManager.getEncodedPrefix();
  /**
   * Internal, slash-separated name of this class, used as the owner of the injected INVOKESTATIC
   * to testHostObject.
   */
  private static final String THIS_CLASS_NAME = BuiltInSelfTestInjector.class.getName().replace('.', '/');
  /**
   * Slash form, so it can be compared directly with owner names taken from bytecode and with the
   * renamed class names passed as callerClass.
   */
  private static final String VALVIREL_HANDLE_PACKAGE = ProGuardNames.VALVIREL_HANDLE_PACKAGE.replace('.', '/');
  /**
   * Created on the first invokeToStringInGuest call and reused afterwards.
   */
  private static MethodAccess<String> TO_STRING_HOOKS;

  private static final boolean SUPPORT_DYNATRACE = Flag.getBoolean("oceanic.SupportDynatrace");
  /**
   * Owner name whose methods built-in classes may not call; see verifyNotUnsupportedLunicoreHook.
   */
  private static final String UNSUPPORTED_LUNICORE_HOOKS = ProGuardNames.valvirel_handle_lunicore_UnsupportedLunicoreHooks.replace('.', '/');

  /**
   * Supplies the renamed name of the class being written; it is pushed as the caller for injected
   * tests and checked against the built-in prefixes.
   */
  private final ClassWriterRenamer classWriter;

  /**
   * Calls the static toString(Object) of the hooks class loaded by the bootstrap loader, passing a
   * null receiver, so the string is produced the way guest code would see it.
   */
  static String invokeToStringInGuest(Object target)
  {
    if (TO_STRING_HOOKS == null) {
      TO_STRING_HOOKS = new MethodAccess<String>(BuiltInSelfTest.NSLR, BootstrapClassLoader.getBootstrapClassLoader(),
                                                 ProGuardNames.valvirel_handle_lang_ToStringHooks.replace('.',
                                                                                                           '/') +
                                                 ".toString(Ljava/lang/Object;)Ljava/lang/String;");
    }
    return TO_STRING_HOOKS.invoke(null, target);
  }

  /**
   * True when at least one of the three BIST categories is on; the constructor and verifyIsEnabled
   * depend on this.
   */
  public static boolean isEnabled()
  {
    return BuiltInSelfTest.NSLR.isEnabled() || BuiltInSelfTest.RECOMPILER.isEnabled() ||
           BuiltInSelfTest.CLASSLOADING.isEnabled();
  }

  public static void testHostObject(Object object)
  {
    testHostObject(object, null);
  }

  /**
   * Target of the bytecode emitted by injectHostObjectTesting; it returns its argument unchanged
   * so the value stays on the operand stack for the CHECKCAST that follows.
   */
  @KeepClassMember
  public static Object testHostObject(Object object, String callerClass)
  {
    // Ensure BIST is enabled
    verifyIsEnabled(null);
    HostObjectDetector.testHostObject(object, callerClass);
    return object;
  }

  private static boolean isValvirelCaller(String callerClass)
  {
    if (callerClass != null) {
      return callerClass.startsWith(VALVIREL_HANDLE_PACKAGE);
    } else {
      // An unknown caller is never treated as Valvirel code
      return false;
    }
  }

  /**
   * Scans the occurrences of the encoded prefix and fails on the first one that isEncodedJavaClass
   * accepts; the reported object is the string itself unless a source object was given.
   */
  private static void testForNSLREncoding(String value, Object fromOtherObject)
  {
    // Ensure BIST is enabled
    verifyIsEnabled(BuiltInSelfTest.NSLR);
    if (value == null) {
      return;
    }
    boolean badNews = false;
    // After each hit the search resumes just past the prefix; for example, a prefix found at 3 and
    // at 10 is checked at both positions.
    for (int index = 0; ((index = value.indexOf(ENCODED_PREFIX, index)) >= 0); index += ENCODED_PREFIX.length()) {
      if (isEncodedJavaClass(value, index)) {
        badNews = true;
        break;
      }
    }
    if (badNews) {
      fromOtherObject = (fromOtherObject == null) ? (Object) value : fromOtherObject;
      BuiltInSelfTest.NSLR.fail(fromOtherObject,
                                "NSLR encoding detected in string '",
                                value,
                                "' from object type '",
                                String.valueOf(fromOtherObject.getClass()),
                                "'");
    }
  }

  /**
   * An occurrence counts only when the prefix is followed by '.' or '/', so it begins a qualified
   * class name; a prefix at the very end of the string does not count.
   */
  private static boolean isEncodedJavaClass(String value, int start)
  {
    int nextCharIndex = start + ENCODED_PREFIX.length();
    if (nextCharIndex >= value.length()) {
      return false;
    }
    if (value.charAt(nextCharIndex) != '.' &&
        value.charAt(nextCharIndex) != '/') {
      return false;
    }
    boolean isEncodedClass = true;
    // If the prefix sits fewer characters into the string than the stack trace prefix is long, the
    // offset is negative and regionMatches returns false, so the occurrence still counts.
    if (ALLOW_ENCODED_STACK_TRACES && value.regionMatches(start - STACK_TRACE_PREFIX.length(), STACK_TRACE_PREFIX, 0,
                                                          STACK_TRACE_PREFIX.length())) {
      // With verbose stack traces enabled, encoded names in stack trace lines are allowed
      isEncodedClass = false;
    }
    return isEncodedClass;
  }

  /**
   * Passes when the given category is on, or when any category is on; for example, NSLR off but
   * CLASSLOADING on still passes for NSLR. With no category given, the failure is reported under
   * RECOMPILER.
   */
  private static void verifyIsEnabled(BuiltInSelfTest category)
  {
    if (category != null && category.isEnabled()) {
      return;
    }
    if (isEnabled()) {
      return;
    }
    if (category == null) {
      category = BuiltInSelfTest.RECOMPILER;
    }
    category.fail("BIST called when BIST is not enabled");
  }

  /**
   * Reports a RECOMPILER failure when wrapped directly around a renaming method writer or when no
   * BIST category is enabled.
   */
  BuiltInSelfTestInjector(ClassWriterRenamer clazz, MethodVisitor realVisitor)
  {
    super(ASM7, realVisitor);
    this.classWriter = clazz;

    if (realVisitor instanceof ClassWriterRenamer.MethodWriterRenamer) {
      BuiltInSelfTest.RECOMPILER.fail("Invalid visitor");
    }

    if (!isEnabled()) {
      BuiltInSelfTest.RECOMPILER.fail("BIST called when BIST is not enabled");
    }
  }

  /**
   * Exposes the wrapped visitor so callers can emit instructions that bypass this injector.
   */
  MethodVisitor getSuperVisitor()
  {
    return mv;
  }

  /**
   * Only the overload carrying the interface flag is handled; this older form is rejected
   * outright.
   */
  @Override
  public void visitMethodInsn(int opcode,
                              String owner,
                              String name,
                              String desc)
  {
    throw RecompilerError.unsupportedOperation();
  }

  @Override
  public void visitMethodInsn(int opcode,
                              String owner,
                              String name,
                              String desc,
                              boolean itf)
  {
    // The original call is forwarded first, so the injected test below works on its return value,
    // which is then on the stack.
    super.visitMethodInsn(opcode, owner, name, desc, itf);
    if (BuiltInSelfTest.RECOMPILER.isEnabled()) {
      verifyValvirelMethodInsn(opcode, owner, name, desc, itf);
      verifyNotUnsupportedLunicoreHook(opcode, owner, name, desc, itf);
    }
    if (BuiltInSelfTest
        .NSLR.isEnabled() ||
        BuiltInSelfTest.CLASSLOADING.isEnabled()) {
      injectHostObjectTesting(opcode,
                              owner,
                              name,
                              desc);
    }
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals)
  {
    // The injected test pushes the caller class name, so one more stack slot is needed
    super.visitMaxs(maxStack + 1, maxLocals);
  }

  /**
   * Emits code right after the call that pushes the renamed caller class, calls testHostObject and
   * casts the result back to the declared type, keeping the stack type-correct. For
   * "()[[Ljava/lang/String;" the return type is "[[Ljava/lang/String;" and the root type is
   * "java/lang/String", and the cast uses the array type.
   */
  private void injectHostObjectTesting(int opcode,
                                       String className,
                                       String methodName,
                                       String descriptor)
  {
    // If the methods return value is not an object, there is nothing to test
    if (!descriptor.endsWith(";")) {
      return;
    }
    // Isolate object type
    int startIndex = descriptor.lastIndexOf(')') + 1;
    int endIndex = descriptor.length();
    String returnType = descriptor.substring(startIndex, endIndex);
    // Strip of array dimensions, if any
    while (startIndex < endIndex && descriptor.charAt(startIndex) == '[') {
      startIndex++;
    }
    // Strip of leading 'L' and trailing ';'
    String rootType = descriptor.substring(startIndex + 1, endIndex - 1);
    // Only values whose component type is a kernel class are tested
    if (!KernelClassVerifier.isKernelClass(rootType)) {
      return;
    }

    super.visitLdcInsn(classWriter.getRenamedClass());
    super.visitMethodInsn(INVOKESTATIC, THIS_CLASS_NAME, "testHostObject",
                          "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false);
    // CHECKCAST takes an array descriptor as is, but a plain class only by its internal name
    // without 'L' and ';'; for "(I)Ljava/lang/Object;" it gets "java/lang/Object".
    super.visitTypeInsn(CHECKCAST, returnType.startsWith("[") ? returnType : rootType);
  }

  // ===============================================================================================
  // RECOMPILER TESTING:

  void verifyNotUnsupportedLunicoreHook(int opcode,
                                        String owner,
                                        String method,
                                        String desc,
                                        boolean iface)
  {
    if (!owner.equals(UNSUPPORTED_LUNICORE_HOOKS)) {
      // Not an unsupported hook
      return;
    }
    // Classes whose renamed name starts with either built-in prefix are reported; other classes
    // may call these hooks.
    String thisClass = classWriter.getRenamedClass();
    if (thisClass.startsWith("valvirel/handle/") ||
        thisClass.startsWith("com/obnonex/")) {
      // Built-in code must not use unsupported hooks
      BuiltInSelfTest.RECOMPILER.fail("Unsupported method '" + owner + "." + method + desc + "' is being used by " +
                                      "Acme Runtime Shield" +
                                      " class '" + thisClass + "'");
    }
  }

  /**
   * For static calls into the handle package outside the code-block package, reads the owner's
   * class file through the bootstrap loader and checks that it declares the method; if it does
   * not, the check climbs superclasses while they stay in the handle package.
   */
  void verifyValvirelMethodInsn(int opcode, String startClass, String method, String descriptor, boolean iface)
  {
    String clazz = startClass;
    if (opcode == INVOKESTATIC &&
        clazz.startsWith(VALVIREL_HANDLE_PACKAGE) &&
        !clazz.startsWith(CodeBlock.PACKAGE_SLASH_NAME)) {
      try {
        // Ensure the invoked method is declared by the class or one of its Valvirel superclasses
        String decodedDesc = null;
        do {
          byte[] buffer =
              PrivilegedAccessor.findUnsafeResourceAsBytes(BootstrapClassLoader.getBootstrapClassLoader(), clazz.
                  concat(".class"));
          if (buffer == null) {
            BuiltInSelfTest.RECOMPILER.fail("Missing class '" + clazz + "'");
          }
          // Descriptors in the instruction may carry encoded names, so they are decoded before
          // matching against the class file's method table.
          decodedDesc = NSLRManager.decodeDescriptor(descriptor);
          ClassFileInfo info = new ClassFileInfo(buffer);
          MemberInfo members = info.getMethodInfo();
          if (members != null && members.hasMember(method, decodedDesc)) {
            break;
          }
          clazz = info.getSuperclass();
        }
        while (clazz != null && clazz.startsWith(VALVIREL_HANDLE_PACKAGE));
        // The loop ends with clazz still inside the package only through the break, when the
        // method was found; a null or outside superclass means no declaring class was found, which
        // is reported.
        if (clazz == null || !clazz.startsWith(VALVIREL_HANDLE_PACKAGE)) {
          BuiltInSelfTest.RECOMPILER.fail("Invalid invoke for " + startClass + "." + method + decodedDesc);
        }
      } catch (IOException fail) {
        // An IOException from reading the class file is reported as a RECOMPILER failure instead
        // of propagating.
        BuiltInSelfTest.RECOMPILER.fail(fail);
      }
    }
  }

  // =================================================================================================
  // HOST OBJECT TESTING:

  final static class HostObjectDetector
  {
    /**
     * Caps how many entries one walk records in its cache.
     */
    private static final int MAX_TESTED_REFS = 1024;

    /**
     * Throwables and arrays get a fresh detector, and thus a fresh cache, on each call; other
     * values are tested once directly.
     */
    static void testHostObject(Object ref, String callerClass)
    {
      if (ref == null) {
        return;
      }
      if (ref instanceof Throwable || ref.getClass().isArray()) {
        new HostObjectDetector().testRecursive(ref, callerClass);
      } else {
        testObject(ref, callerClass);
      }
    }

    /**
     * Visited arrays, compared by identity; created lazily on the first non-empty object array.
     */
    private IdentityHashMap<Object, Boolean> testedCache;

    private void testRecursive(Object element, String callerClass)
    {
      if (element == null) {
        return;
      }
      // Only arrays are put in the cache, so an element is skipped when it is an array already
      // visited in this walk, or when 1024 arrays have been recorded.
      if (testedCache != null && (testedCache.containsKey(element) || testedCache.size() >= MAX_TESTED_REFS)) {
        // Short-circuit logic if this element has been tested or if too many references have been tested
        return;
      }
      if (element instanceof Throwable) {
        Throwable next = (Throwable) element;
        // Each throwable in the cause chain is tested; throwables are not recorded in the cache.
        do {
          testObject(next, callerClass);
          next = next.getCause();
        }
        while (next != null);
      } else if (element.getClass().isArray()) {
        int arrayLength = Array.getLength(element);
        // An empty array is tested as an object in its own right, since it has no elements.
        if (arrayLength == 0) {
          testObject(element, callerClass);
          return;
        }
        // Arrays of primitives hold no objects to test
        Class componentType = element.getClass();
        // Unwraps all dimensions; for example, int[][] gives int[] and then int, which is
        // primitive, so neither the array nor its elements are tested.
        do {
          componentType = componentType.getComponentType();
        }
        while (componentType.isArray());
        if (componentType.isPrimitive()) {
          return;
        }
        if (testedCache == null) {
          testedCache = new IdentityHashMap<Object, Boolean>(arrayLength);
        }
        // Recording the array before visiting its elements stops an array that contains itself
        // from being walked again.
        testedCache.put(element, Boolean.TRUE);
        for (int i = 0; i < arrayLength; i++) {
          Object nextElement = Array.get(element, i);
          testRecursive(nextElement, callerClass);
        }
        // The array itself is tested after its elements, as a value of its array class.
        testObject(element, callerClass);
      } else {
        testObject(element, callerClass);
      }
    }

    /**
     * A Class value is tested as the class it names, other values by their runtime class; the NSLR
     * and CLASSLOADING checks each run only when their category is on.
     */
    private static void testObject(Object value, String callerClass)
    {
      if (value == null) {
        return;
      }
      Class clazz = (value instanceof Class) ? (Class) value : value.getClass();
      if (clazz.isPrimitive() ||
          ClassBackend.isApplicationClass(clazz) ||
          BootstrapClassLoader.isObnonexClass(clazz.getName())) {
        // These values are allowed to flow across guest/host barrier.
        return;
      }
      if (BuiltInSelfTest
          .NSLR.isEnabled()) {
        testForLeakedNSLREncoding(value, callerClass);
      }
      if (BuiltInSelfTest.CLASSLOADING.isEnabled()) {
        testForLeakedHostObject(value, callerClass);
      }
    }

    /**
     * Strings and string builders are scanned for every caller; other objects are scanned, through
     * their message text and guest toString, only for callers outside the handle package.
     */
    private static void testForLeakedNSLREncoding(Object hostObject, String callerClass)
    {
      if (hostObject == null ||
          // Class objects and stack trace elements are not checked
          hostObject instanceof Class ||
          hostObject instanceof StackTraceElement) {
        return;
      }
      if (hostObject instanceof String ||
          hostObject instanceof StringBuffer || hostObject instanceof StringBuilder) {
        BuiltInSelfTestInjector.testForNSLREncoding(hostObject.toString(), hostObject);
        return;
      }
      // Calls from the Valvirel handle package skip the message and toString checks.
      if (BuiltInSelfTestInjector.isValvirelCaller(callerClass)) {
        return;
      }
      try {
        if (hostObject instanceof Throwable) {
          Throwable thrown = (Throwable) hostObject;
          BuiltInSelfTestInjector.testForNSLREncoding(thrown.getMessage(), thrown);
          BuiltInSelfTestInjector.testForNSLREncoding(thrown.getLocalizedMessage(), thrown);
        }
        BuiltInSelfTestInjector.testForNSLREncoding(BuiltInSelfTestInjector.invokeToStringInGuest(hostObject),
                                                    hostObject);
      } catch (Throwable ignored) {
        // If calling the toString() method causes an exception to be thrown, exit immediately
      }
    }

    /**
     * MethodHandles, and MethodTypes whose class is a kernel class, are handled by their own
     * checks. Kernel and magic JVM classes pass, as do objects returned to handle-package callers.
     */
    private static void testForLeakedHostObject(Object hostObject, String callerClass)
    {
      if (testForMethodHandle(hostObject, callerClass) || testForMethodType(hostObject, callerClass)) {
        return;
      }
      Class clazz = (hostObject instanceof Class) ? (Class) hostObject : hostObject.getClass();
      if (KernelClassVerifier.isKernelClass(clazz) || KernelClassVerifier.isMagicJVMClass(clazz)) {
        return;
      }
      if (BuiltInSelfTestInjector.isValvirelCaller(callerClass)) {
        return;
      }
      // Finds the first kernel class that the value's class extends or implements, only to name it
      // in the failure message.
      Iterator kernelClasses = KernelClassVerifier.getKernelClassIterator();
      Class kernelSuperclass = null;

      while (kernelClasses.hasNext()) {
        Class superClass = (Class) kernelClasses.next();
        if (superClass.isAssignableFrom(clazz)) {
          kernelSuperclass = superClass;
          break;
        }
      }

      String className = clazz.getName();
      // When that flag is set, classes under this package prefix are logged and allowed instead of
      // failing.
      if (SUPPORT_DYNATRACE && className.startsWith("com.dynatrace.")) {
        VMLog.debug(LogCategory.BIST_DYNATRACE, "Allowing class: " + className);
        return;
      }

      BuiltInSelfTest.CLASSLOADING.fail(null,
                                        "Illegal host object '",
                                        String.valueOf(hostObject),
                                        "'; type is '",
                                        String.valueOf(clazz),
                                        "' defined by '",
                                        String.valueOf(clazz.getClassLoader()),
                                        "'; kernel super-class is '",
                                        String.valueOf(kernelSuperclass),
                                        "'");
    }

    /**
     * Reached reflectively, since MethodHandleInfo and revealDirect exist only from Java 8;
     * testForMethodHandle uses them only after checking the host version.
     */
    private static MethodAccess revealDirect =
        new MethodAccess(BuiltInSelfTest.REFLECTION,
                         "java/lang/invoke/MethodHandles$Lookup.revealDirect(Ljava/lang/invoke/MethodHandle;)Ljava/lang/invoke/MethodHandleInfo;");

    private static MethodAccess<Class> getDeclaringClass =
        new MethodAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/MethodHandleInfo.getDeclaringClass()Ljava/lang/Class;");

    private static MethodAccess<MethodType> getMethodType =
        new MethodAccess(BuiltInSelfTest.REFLECTION, "java/lang/invoke/MethodHandleInfo.getMethodType()Ljava/lang/invoke/MethodType;");

    /**
     * Returns true for any MethodHandle, so the caller skips its generic checks. The handle's
     * implementation class must have a null class loader, and its type is checked; on Java 8 or
     * later, the declaring class and type of the direct target are tested as well.
     */
    private static boolean testForMethodHandle(Object ref, String callerClass)
    {
      if (!(ref instanceof MethodHandle)) {
        return false;
      }
      MethodHandle handle = (MethodHandle) ref;
      if (handle.getClass().getClassLoader() != null) {
        BuiltInSelfTest.CLASSLOADING
            .fail("Illegal MethodHandle impl type '" + handle + "' defined by '" + handle.getClass().getClassLoader() +
                  "'");
      }
      testForMethodType(handle.type(), callerClass);
      if (!JREInfo.getHostInfo().isJava8Plus()) {
        return true;
      }
      try {
        // Inspect the target of the handle through a public lookup
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        Object handleInfo = revealDirect.invoke(lookup, handle);
        testHostObject(getDeclaringClass.invoke(handleInfo), callerClass);
        testForMethodType(getMethodType.invoke(handleInfo), callerClass);
      } catch (IllegalArgumentException ignored) {
        // The handle cannot be revealed; nothing more to test
      }
      return true;
    }

    /**
     * Tests the return type class and, through a fresh detector, the parameter class array.
     * Returns true only when the MethodType object's own class is a kernel class; otherwise the
     * caller continues with its generic checks.
     */
    private static boolean testForMethodType(Object ref, String callerClass)
    {
      if (!(ref instanceof MethodType)) {
        return false;
      }
      MethodType type = (MethodType) ref;
      if (type.returnType() != null) {
        testHostObject(type.returnType(), callerClass);
        new HostObjectDetector().testRecursive(type.parameterArray(), callerClass);
      }
      return KernelClassVerifier.isKernelClass(ref.getClass());
    }
  }

  /**
   * Forwards the resource lookup to the given loader, as a subclass of the privileged accessor
   * base.
   */
  final static class PrivilegedAccessor
      extends sylara.unsafe.PrivilegedAccessor
  {
    /**
     * Returns the raw bytes of the named resource from the given loader; verifyValvirelMethodInsn
     * treats null as a missing class.
     */
    static byte[] findUnsafeResourceAsBytes(BootstrapClassLoader vbcl, String resource)
        throws IOException
    {
      return vbcl.findUnsafeResourceAsBytes(resource);
    }
  }
}
