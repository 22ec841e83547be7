/*
 * Backs a reflective method that is either a real java.lang.reflect.Method or a fake member
 * described by a FakeMemberInfo, and can redirect calls of a real method to an invoke-hook
 * ("trap") method. Building from a real method with no explicit trap asks the guest recompiler for
 * an invoke hook on the declaring class and resolves it to a public static method loaded through
 * that class's loader. initTrapMethod then records the trap and replaces the cached parameter and
 * return types with trap types normalized against the real ones. Accessors answer from the fake
 * member when present, otherwise from the real method, caching modifiers, parameter types and
 * return type on first use. invoke routes to the fake member, the trap or the real method, passing
 * any InvocationTargetException through CatchBackend.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.InvokeHook;
import valvirel.core.recompiler.InvokeHookInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.config.TraceReflection;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.CatchBackend;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.NativeMethodBinder;
import valvirel.host.zones.recompiler.GuestRecompiler;
import valvirel.host.zones.utils.AttributeUtils;

@Inaccessible
public final class MethodBackend extends ExecutableBackend {

    /**
     * Sentinel meaning the modifiers have not been fetched yet; getModifiers compares against it
     * before trusting the cached value.
     */
    private static final int UNINITIALIZED_MODIFIERS = Integer.MIN_VALUE;

    /**
     * Null for fake members; most accessors test this to choose between the real method and
     * fakeMember.
     */
    private final Method method;
    /**
     * Filled lazily by getUnclonedParameterTypes, or set early by initTrapMethod to the normalized
     * trap parameter types; once non-null it takes precedence over both fakeMember and method.
     */
    private Class[] parameterTypes;
    private Class returnType;
    private int modifiers = UNINITIALIZED_MODIFIERS;
    /**
     * Set only by initTrapMethod when a trap exists; invoke tests it to take the fake-or-trapped
     * path.
     */
    private boolean trapped;
    private Method trapMethod;

    /**
     * No real method and no trap lookup, so every answer comes from the fake member info held by
     * the superclass.
     */
    public MethodBackend(FakeMemberInfo fakeMethod) {
        super(fakeMethod);
        method = null;
    }

    public MethodBackend(ReflectBackend declaringClass, Method realMethod, Method trapMethod) {
        super(declaringClass, realMethod);
        method = realMethod;
        // A null trap means "look one up", so a caller passing null still gets a trapped backend
        // whenever the recompiler reports a hook for this method.
        if (trapMethod == null) {
            trapMethod = getInvokeHookMethod(method);
        }
        initTrapMethod(trapMethod);
    }

    public MethodBackend(ReflectBackend declaringClass, Object realMethod) {
        this(declaringClass, (Method) realMethod, null);
    }

    /**
     * Returns null when the declaring class has no invoke-hook info or the hook declines this
     * method; otherwise the hook supplies a class name plus method name and descriptor, which are
     * written into targetInfo to form the lookup key.
     */
    public static Method getInvokeHookMethod(Method jreMethod) {
        InvokeHookInfo invokeHook = GuestRecompiler.getRecompiler().getInvokeHook(jreMethod.getDeclaringClass());
        if (invokeHook == null) {
            return null;
        }

        // targetInfo first describes the real method for onInvoke, then is overwritten by set to
        // describe the hook method.
        MemberInfo targetInfo = new MemberInfo(jreMethod);
        InvokeHook hook = invokeHook.onInvoke(targetInfo, null);
        if (hook == null) {
            return null;
        }

        return findInvokeHookMethod(
                jreMethod, hook.getClassName(),
                targetInfo.set(hook.getHookMethod(), hook.getHookDescriptor()));
    }

    /**
     * Declaring classes must come from a ClassLoaderBackend or the bootstrap loader (null); any
     * other loader is rejected. Scans the hook class's declared methods for public static ones
     * with the hook name and returns the first whose full MemberInfo matches.
     */
    private static Method findInvokeHookMethod(Method jreMethod, String hookClassName, MemberInfo hookMethodInfo) {
        ClassLoader vbcl = jreMethod.getDeclaringClass().getClassLoader();
        if (!(vbcl instanceof ClassLoaderBackend)) {
            if (vbcl != null) {
                VMLog.__assert(false, "should not happen");
                throw new IllegalAccessError("Cannot access declared " + jreMethod.getDeclaringClass());
            }
            vbcl = BootstrapClassLoader.getBootstrapClassLoader();
        }

        try {
            // A copy, so overwriting it for each candidate leaves hookMethodInfo intact as the
            // comparison key.
            MemberInfo checkInfo = hookMethodInfo.clone();

            Method[] realMethods = vbcl.loadClass(hookClassName).getDeclaredMethods();
            for (Method rm : realMethods) {
                // Checking modifiers and name first avoids rebuilding checkInfo for every declared
                // method.
                if (Modifier.isStatic(rm.getModifiers()) &&
                        Modifier.isPublic(rm.getModifiers()) &&
                        hookMethodInfo.getName().equals(rm.getName())) {
                    checkInfo.set(rm);
                    if (hookMethodInfo.equals(checkInfo)) {
                        return rm;
                    }
                }
            }

            VMLog.__assert(false, "error looking up invoke hook");
            throw new InternalError("Reflection error");

        } catch (Exception e) {
            VMLog.__assert(false, e);
            if (vbcl == null) {
                throw new IllegalAccessError("Cannot access declared " + jreMethod.getDeclaringClass());
            }
        }

        return null;
    }

    /**
     * A trap may take one extra leading parameter for the receiver. Example: real instance method
     * foo(int) with trap foo(Object,int) gives lengths 1 and 2, so the first trap type is dropped,
     * leaving {int}. A difference other than one fails the assertion.
     */
    private final void initTrapMethod(Method trapMethod) {
        if (trapMethod == null) {
            return;
        }

        this.trapped = true;
        this.trapMethod = trapMethod;

        Class[] realParams = method.getParameterTypes();
        Class[] trapParams = trapMethod.getParameterTypes();
        if (realParams.length < trapParams.length) {
            if (realParams.length + 1 != trapParams.length) {
                VMLog.__assert(false, "shouldn't happen");
                throw new AssertionError();
            }

            // A non-static trap for a static real method is rejected.
            if (!Modifier.isStatic(trapMethod.getModifiers()) && Modifier.isStatic(method.getModifiers())) {
                VMLog.__assert(false, "shouldn't happen");
                throw new AssertionError();
            }

            Class[] newTrapParams = new Class[trapParams.length - 1];
            System.arraycopy(trapParams, 1, newTrapParams, 0, newTrapParams.length);
            trapParams = newTrapParams;
        }

        // After this the reported signature is the trap's, with each type reconciled against the
        // real method's type at the same position.
        this.parameterTypes = normalizeTrapTypes(realParams, trapParams);
        this.returnType = normalizeTrapType(method.getReturnType(), trapMethod.getReturnType());
        if (ReflectBackend.IS_DEBUG_REFLECT) {
            VMLog.debug(LogCategory.REFLECT_BACKEND, "Redirecting invocations of " + method + " to intercept method " + trapMethod);
        }
    }

    /**
     * Overwrites trapParams in place position by position and returns the same array; trapParams
     * needs at least realParams.length entries.
     */
    private Class[] normalizeTrapTypes(Class[] realParams, Class[] trapParams) {
        for (int i = 0; i < realParams.length; i++) {
            Class trapParam = trapParams[i];
            Class newTrapParam = normalizeTrapType(realParams[i], trapParam);
            if (trapParam != newTrapParam) {
                trapParams[i] = newTrapParam;
            }
        }
        return trapParams;
    }

    /**
     * Identical types pass through. For a declaring class owned by a ClassLoaderBackend the real
     * type is reported. Otherwise the trap type is kept when its decoded name equals the real
     * name; failing that, the real name is encoded and loaded from the bootstrap loader.
     */
    private Class normalizeTrapType(Class realType, Class trapType) {
        if (realType == trapType) {
            return trapType;
        }
        ClassLoader vbcl = method.getDeclaringClass().getClassLoader();
        if (vbcl instanceof ClassLoaderBackend) {
            return realType;
        }

        String realName = realType.getName();
        String trapName = NSLRManager.decodeName(trapType.getName());
        if (realName.equals(trapName)) {
            return trapType;
        }

        try {
            vbcl = BootstrapClassLoader.getBootstrapClassLoader();
            // initialize=false, so resolving the type runs no static initializers.
            return Class.forName(NSLRManager.encodeName(realName), false, vbcl);
        } catch (Throwable failed) {
            // Any lookup failure is reported to the reflection self test and surfaced as
            // InternalError.
            BuiltInSelfTest.REFLECTION.fail(failed);
            throw new InternalError("reflection error");
        }
    }

    public String getGenericSignature() {
        if (this.method != null) {
            return AttributeUtils.getGenericSignature(this.method);
        }
        return null;
    }

    @Override
    public byte[] getTypeAnnotationBytes() {
        if (method != null) {
            return AttributeUtils.getTypeAnnotationBytes(method);
        }
        return null;
    }

    @Override
    public boolean isVarArgs() {
        if (method != null) {
            return method.isVarArgs();
        }
        return false;
    }

    public boolean isBridge() {
        if (method != null) {
            return method.isBridge();
        }
        return false;
    }

    @Override
    public boolean isSynthetic() {
        if (this.method != null) {
            return this.method.isSynthetic();
        }
        return false;
    }

    public Object getDefaultValue() {
        if (method != null) {
            return method.getDefaultValue();
        }
        return null;
    }

    @Override
    public Class getDeclaringClass() {
        if (method != null) {
            return method.getDeclaringClass();
        }
        return fakeMember.declaringClass;
    }

    @Override
    public Class[] getExceptionTypes() {
        if (method != null) {
            return method.getExceptionTypes();
        }
        return new Class[0];
    }

    /**
     * Fake members return their modifiers directly without caching; real methods ask
     * NativeMethodBinder once and reuse the result.
     */
    @Override
    public int getModifiers() {
        if (modifiers != UNINITIALIZED_MODIFIERS) {
            return modifiers;
        }
        if (fakeMember != null) {
            return fakeMember.modifiers;
        }
        modifiers = NativeMethodBinder.getModifiers(method);
        return modifiers;
    }

    public String getName() {
        if (method != null) {
            return method.getName();
        }
        return fakeMember.name;
    }

    /**
     * Returns the cached array itself, so callers must not modify it; getParameterTypes hands out
     * a copy instead.
     */
    final public Class[] getUnclonedParameterTypes() {
        Class[] params = parameterTypes;
        if (params != null) {
            return params;
        }
        if (fakeMember != null) {
            return fakeMember.parameterTypes;
        }
        params = method.getParameterTypes();
        this.parameterTypes = params;
        return params;
    }

    @Override
    public Class[] getParameterTypes() {
        final Class[] unclonedAnswer = getUnclonedParameterTypes();
        return Arrays.copyOf(unclonedAnswer, unclonedAnswer.length);
    }

    /**
     * Same precedence as the parameter types: trap-normalized value if set, then the fake member,
     * then the real method, cached on first use.
     */
    public Class getReturnType() {
        Class rt = returnType;
        if (rt != null) {
            return rt;
        }
        if (fakeMember != null) {
            return fakeMember.returnType;
        }
        rt = method.getReturnType();
        this.returnType = rt;
        return rt;
    }

    /**
     * Plain real methods skip the extra branching and go straight to the real Method.
     */
    final public Object invoke(Object receiver, Object[] args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if (fakeMember != null || trapped) {
            return invokeFakeOrTrapped(receiver, args);
        }
        TraceReflection.traceAccess(method);
        return invokeWithExceptionDecoding(method, receiver, args);
    }

    private final Object invokeFakeOrTrapped(Object receiver, Object[] args)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if (fakeMember != null) {
            return fakeMember.fakeInvoke(receiver, args);
        }
        TraceReflection.traceAccess(method);
        Method trapMethod;
        if ((trapMethod = this.trapMethod) != null) {
            // For instance methods the receiver becomes the trap's first argument, e.g. args {a,
            // b} becomes {receiver, a, b}; null args means no arguments, giving just {receiver}.
            // Static methods pass args unchanged.
            if (!Modifier.isStatic(method.getModifiers())) {
                // Mirrors the NullPointerException that Method.invoke throws for a null receiver
                // on an instance method.
                if (receiver == null) {
                    throw new NullPointerException();
                }
                if (args != null) {
                    int len;
                    final Object[] args2 = new Object[(len = args.length) + 1];
                    args2[0] = receiver;
                    System.arraycopy(args, 0, args2, 1, len);
                    args = args2;
                } else {
                    args = new Object[]{receiver};
                }
            }
            return invokeWithExceptionDecoding(trapMethod, receiver, args);
        }
        // Reached only if trapped is true while trapMethod is null; initTrapMethod always sets
        // both together.
        throw BuiltInSelfTest.REFLECTION.failWithThrow("Unexpected error");
    }

    /**
     * Package-visible for reuse. Makes the member accessible before invoking; the wrapper
     * exception is passed to CatchBackend.decodeInvocationTargetException and its result is
     * thrown.
     */
    static Object invokeWithExceptionDecoding(Method method, Object receiver, Object[] args)
            throws InvocationTargetException, IllegalAccessException {
        try {
            ensureHostMemberAccessible(method);
            return method.invoke(receiver, args);
        } catch (InvocationTargetException wrapper) {
            throw CatchBackend.decodeInvocationTargetException(wrapper, MethodBackend.class);
        }
    }

    /**
     * Real backends compare by their Method and fake ones by fakeMember; a null on either side
     * gives false, and a real one against a fake two compares the method with null.
     */
    public static boolean checkEqual(MethodBackend one, MethodBackend two) {
        if (one == null || two == null) {
            return false;
        }
        if (one.method != null) {
            return one.method.equals(two.method);
        }
        return one.fakeMember.equals(two.fakeMember);
    }

    /**
     * Uses the same split as checkEqual, so equal backends hash alike.
     */
    @Override
    public int hashCode() {
        if (method != null) {
            return method.hashCode();
        }
        return fakeMember.hashCode();
    }

    @Override
    public Method getTrapMethod() {
        return trapMethod;
    }

    public static int methodModifiers() {
        return Modifier.methodModifiers();
    }

    public boolean isTrapped() {
        return trapped;
    }

    /**
     * The internal class moved packages after Java 8, so the name is chosen from the host JRE.
     */
    private static final String LANG_REFLECT_ACCESS_CLASS_STRING =
            JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/LangReflectAccess" : "jdk/internal/reflect/LangReflectAccess";

    private static final MethodAccess<Method> NEW_METHOD = new MethodAccess<>(
            BuiltInSelfTest.REFLECTION,
            LANG_REFLECT_ACCESS_CLASS_STRING +
                    ".newMethod(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;Ljava/lang/Class;[Ljava/lang/Class;IILjava/lang/String;[B[B[B)Ljava/lang/reflect/Method;"
    );

    /**
     * Builds a Method through the JDK's LangReflectAccess.newMethod with the given fields and
     * wraps it under the ReflectBackend instance; wrapping goes through the Object constructor, so
     * an invoke hook is looked up as for any real method.
     */
    public static final MethodBackend newMethod(ContainerReference containerReference,
                                                Class declaringClass, String name, Class[] parameterTypes, Class returnType,
                                                Class[] checkedExceptions, int modifiers, int slot, String signature,
                                                byte[] annotation, byte[] parameterAnnotation, byte[] annotationDefault) throws NoSuchMethodException {
        Method newMethod = NEW_METHOD.invoke(ReflectBackend.getLangReflectAccess(), declaringClass, name, parameterTypes, returnType,
                checkedExceptions, modifiers, slot, signature, annotation, parameterAnnotation, annotationDefault);
        return new MethodBackend(ReflectBackend.getInstance(), newMethod);
    }

    public Method getMethod() {
        return method;
    }

    /**
     * Fake members are never reported as default methods.
     */
    public boolean isDefault() {
        return method != null ? ReflectionUtils.isDefaultMethod(method) : false;
    }

    public String toString() {
        return super.toString(method, trapMethod);
    }
}
