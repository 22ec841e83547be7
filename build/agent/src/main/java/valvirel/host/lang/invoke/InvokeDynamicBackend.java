package valvirel.host.lang.invoke;

import static valvirel.core.config.BuiltInSelfTest.REFLECTION;
import static valvirel.host.zones.NSLRManager.decodeAnyCompatibleJava$;
import static valvirel.host.zones.NSLRManager.decodeDescriptor;
import static valvirel.host.zones.NSLRManager.decodeName;
import static valvirel.host.zones.NSLRManager.encodeDescriptor;

import sylara.unsafe.Inaccessible;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lang.reflect.MemberBackend;
import valvirel.host.lang.reflect.MethodBackend;
import valvirel.host.lang.reflect.ReflectBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;

/**
 * encapsulates all the access to the JSR 292 API.
 */
@Inaccessible
public final class InvokeDynamicBackend {
    /**
     * Equals 1|8|2|4 = 15, the mode set that toStringForMethodHandlesLookup prints as the bare
     * class name.
     */
    private static final int ALL_MODES = Lookup.PACKAGE | Lookup.PUBLIC | Lookup.PRIVATE | Lookup.PROTECTED;

    /**
     * MethodHandleInfo, LambdaMetafactory and SerializedLambda are reached only through
     * MethodAccess by descriptor string. Their instances therefore travel as Object, and failures
     * are reported through REFLECTION.
     */
    private static final MethodAccess revealDirect = new MethodAccess<>(
        REFLECTION, "java/lang/invoke/MethodHandles$Lookup.revealDirect(Ljava/lang/invoke/MethodHandle;)Ljava/lang/invoke/MethodHandleInfo;");
    private static final MethodAccess<Class> getDeclaringClass = new MethodAccess<>(
        REFLECTION, "java/lang/invoke/MethodHandleInfo.getDeclaringClass()Ljava/lang/Class;");
    private static final MethodAccess<String> getName = new MethodAccess<>(
        REFLECTION, "java/lang/invoke/MethodHandleInfo.getName()Ljava/lang/String;");
    private static final MethodAccess<MethodType> getMethodType = new MethodAccess<>(
        REFLECTION, "java/lang/invoke/MethodHandleInfo.getMethodType()Ljava/lang/invoke/MethodType;");
    private static final MethodAccess getModifiers = new MethodAccess<>(
        REFLECTION, "java/lang/invoke/MethodHandleInfo.getModifiers()I");
    private static final MethodAccess getReferenceKind = new MethodAccess<>(
        REFLECTION, "java/lang/invoke/MethodHandleInfo.getReferenceKind()I");
    private static final MethodAccess<Member> methodHandlesReflectAs = new MethodAccess<>(
        REFLECTION, "java/lang/invoke/MethodHandles.reflectAs(Ljava/lang/Class;Ljava/lang/invoke/MethodHandle;)Ljava/lang/reflect/Member;");
    private static final MethodAccess<Member> methodHandleInfoReflectAs = new MethodAccess<>(
        REFLECTION, "java/lang/invoke/MethodHandleInfo.reflectAs(Ljava/lang/Class;Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/reflect/Member;");
    private static final MethodAccess isVarArgs = new MethodAccess<>(
        REFLECTION, "java/lang/invoke/MethodHandleInfo.isVarArgs()Z");
    private static final MethodAccess<String> referenceKindToString = new MethodAccess<>(
        REFLECTION, "java/lang/invoke/MethodHandleInfo.referenceKindToString(I)Ljava/lang/String;");
    private static final MethodAccess<CallSite> metafactory = new MethodAccess<>(
        REFLECTION, "java/lang/invoke/LambdaMetafactory.metafactory(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/" +
        "String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/" +
        "invoke/MethodType;)Ljava/lang/invoke/CallSite;");

    private static ObjectAccess serializedLambda;
    private static MethodAccess<String> getCapturingClass;
    private static MethodAccess<String> getFunctionalInterfaceClass;
    private static MethodAccess<String> getFunctionalInterfaceMethodSignature;
    private static MethodAccess<String> getImplClass;
    private static MethodAccess<String> getImplMethodSignature;
    private static MethodAccess<String> getInstantiatedMethodType;

    // self-test that lambda classes are properly identified.
    static
    {
        // Lambdas and metafactory exist only on Java 8+. On older hosts isLambdaClass is never
        // exercised here and the self-test is skipped.
        if (JREInfo.getHostInfo().isJava8Plus())
        {
            try
            {
                Lookup        caller   = MethodHandles.lookup();
                MethodType    TEST_SIG = MethodType.methodType(void.class);
                MethodType TEST_DEF_SIG = MethodType.methodType( Runnable.class );          // Lambda func. i/f return type, args
                // Builds the same call site javac emits for "() -> testLambda()". The factory type
                // is ()Runnable with no captured values, and both the erased and instantiated
                // run() types are ()V.
                CallSite      callSite = metafactory.invoke(null, caller, "run", TEST_DEF_SIG,
                                                                          TEST_SIG,            // Erased signature (no primitive args)
                                                                          caller.findStatic(InvokeDynamicBackend.class, "testLambda", TEST_SIG), // Testlambda implementation method
                                                                          TEST_SIG );           // Instantiated signature (with gen.args)
                MethodHandle  factory  = callSite.getTarget();
                // The factory takes no arguments because nothing is captured. Each invoke yields a
                // Runnable whose class is the spun lambda class.
                Runnable      testLambda = (Runnable)factory.invoke();
                Class         testClass  = testLambda.getClass();
                VMLog.info(LogCategory.CLASS_BACKEND, "Test Lambda class name is=" + testClass.getName());
                // If the host names or flags lambda classes differently than isLambdaClass
                // expects, the failure goes to REFLECTION.fail instead of surfacing later as
                // silent misclassification.
                if (!isLambdaClass(testClass))
                    throw new InternalError("Lambda class error; failed to identify lambda class");
            }
            catch (Throwable failed)
            {
                // Any Throwable, including the InternalError above or a metafactory linkage error,
                // is handed to REFLECTION.fail rather than aborting class initialisation.
                REFLECTION.fail(failed);
            }
        }
    }

    /**
     * Target of the self-test's findStatic. KeepClassMember keeps it present under its own name,
     * because the lookup is by the string "testLambda" and fails without it.
     */
    @KeepClassMember private static void testLambda() { }

    /**
     * A class counts as a lambda only if it is synthetic, neither anonymous nor local, and its
     * name contains "$$Lambda$". All three conditions must hold.
     */
    public static boolean isLambdaClass(Class clazz)
    {
        if (!clazz.isSynthetic())
            return false;
        return !clazz.isAnonymousClass() && !clazz.isLocalClass() &&
            clazz.getName().contains("$$Lambda$");
    }

    public static boolean isSerializedLambdaClass(Class clazz)
    {
        // Created on first use without synchronisation. Two threads may each build one, and either
        // result serves. On hosts without SerializedLambda, isSupported is false and the answer is
        // always false.
        if (serializedLambda == null)
            serializedLambda = new ObjectAccess(REFLECTION, "java/lang/invoke/SerializedLambda");
        return serializedLambda.isSupported() ? serializedLambda.isType(clazz) : false;
    }

    public static boolean isMethodHandlesLookupClass(Class clazz)
    {
        return clazz == Lookup.class;
    }

    public static String toStringForLambdaObject(Object lambdaOrSerializableLambda)
    {
        return decodeAnyCompatibleJava$(lambdaOrSerializableLambda.toString());
    }

    public static String toStringForSerializedLambda(Object serializedLambda)
    {
        return decodeAnyCompatibleJava$(serializedLambda.toString());
    }

    public static String toStringForMethodHandlesLookup(Object methodHandlesLookup)
    {
        Lookup  lookup = (Lookup)methodHandlesLookup;
        String cname   = NSLRManager.getName(lookup.lookupClass());

        // Mode bits are PUBLIC=1, PRIVATE=2, PROTECTED=4, PACKAGE=8. So 9 is public+package, 11
        // adds private, and 15 is all four. Any other set, e.g. 13, falls to default and prints as
        // hex ("d").
        switch (lookup.lookupModes())
        {
            default:
                return cname + '/' + Integer.toHexString(lookup.lookupModes());
            case 0: return cname + "/noaccess";
            case 1: return cname + "/public";
            case 9: return cname + "/package";
            case 11: return cname + "/private";
            case 15: return cname + "";
        }
    }

    /**
     * Mutates the host member's accessible flag in place so it mirrors what the guest is allowed.
     * The same object is returned so callers can cast it back to Method, Field or Constructor.
     */
    private static AccessibleObject matchAccessibleState(AccessibleObject hostMember, boolean isGuestAccessible)
    {
        if (isGuestAccessible)
        {
            if (!hostMember.isAccessible()) hostMember.setAccessible(true);
        }
        else
        {
            if (hostMember.isAccessible()) hostMember.setAccessible(false);
        }
        return hostMember;
    }

    // A class is safe for the guest if it is not an internal VM class and is either
    // loaded by a guest class loader backend or is a kernel class.
    private static boolean isSafeForGuest(Class clazz)
    {
        // Classes the bootstrap loader reports as internal are rejected before the loader or
        // kernel checks. A kernel class with such a name is therefore still refused.
        if (BootstrapClassLoader.isObnonexClass(clazz.getName())) return false;
        if (clazz.getClassLoader() instanceof ClassLoaderBackend) return true;
        return KernelClassVerifier.isKernelClass(clazz);
    }

    private static boolean isSafeForGuest(Lookup lookup, MethodHandle handle)
        throws IllegalAccessException
    {
        // revealDirect only exists from Java 8. On older hosts the resolved member cannot be
        // inspected, so only the refc class check in the callers applies.
        if (!JREInfo.getHostInfo().isJava8Plus()) return true;
        try {
            Object   methodHandleInfo = revealDirect.invoke(lookup, handle);
            // The declaring class can differ from the refc the caller passed, e.g. an inherited
            // method resolved through a guest subclass. That is why it is checked again here.
            Class    clazz            = getDeclaringClass(methodHandleInfo);

            if (!isSafeForGuest(clazz))  // check involved class
                return false;

            if (KernelClassVerifier.isKernelClass(clazz)) {
                // For kernel classes only public or protected members pass. Package-private or
                // private members throw IllegalAccessException instead of returning false, so the
                // caller sees an access error rather than "no such".
                int  modifiers = getModifiers(methodHandleInfo);            // kernel members must be public or protected
                if (!Modifier.isPublic(modifiers) && !Modifier.isProtected(modifiers))
                    throw new IllegalAccessException("member is " + Modifier.toString(modifiers) + " to package: " +
                                                     methodHandleInfo + ", from " + lookup);
            }

            return true;
        }
        catch (IllegalArgumentException e) {
            // revealDirect throws IllegalArgumentException for handles it cannot crack. This is
            // rethrown as IllegalAccessException so callers declare only the lookup exceptions.
            throw new IllegalAccessException(e.getMessage());
        }
    }

    /*
     * ----------------------------------------------------------------------------------------------------------------
     * Core MethodHandles.invoke* methods ...
     * ----------------------------------------------------------------------------------------------------------------
     */

    public static Object invokeWithArguments(MethodHandle handle, Object[] rawArgs)
        throws Throwable
    {
        List arguments = null;

        // Going through the List overload keeps the array's elements as the arguments. A null
        // array is passed on as a null list unchanged.
        if (rawArgs != null) arguments = Arrays.asList(rawArgs);
        return handle.invokeWithArguments(arguments);
    }

    /**
     * Produces a method handle which discards arguments of the given types at the given position before
     * calling the target method handle.
     *
     * @param methodHandle  the target method handle
     * @param pos position of the first discarded argument
     * @param parameters the types of the discarded arguments
     */
    public static MethodHandle dropArguments(MethodHandle methodHandle, int pos, Class<?>... parameters) {
        List<Class<?>> valueTypes = null;
        if (parameters != null) valueTypes = Arrays.asList(parameters);
        return MethodHandles.dropArguments(methodHandle, pos, valueTypes);
    }

    /*
     * ----------------------------------------------------------------------------------------------------------------
     * *Lookup* (MethodHandles.Lookup) methods ...
     * ----------------------------------------------------------------------------------------------------------------
     */


    /**
     * MethodHandles.Lookup bind(Object receiver, String name, MethodType type), succeeding only if the receiver
     * and the resolved method are safe for the guest.
     *
     * @param lookup the MethodHandles.Lookup lookup object
     * @param receiver  Requested receiver.
     * @param name  name of the method to lookup
     * @param type the signature of the method
     *
     * @throws NoSuchMethodException if lookup fails or the method is not available to the guest
     * @throws IllegalAccessException if access checking fails
     *
     */
    public static MethodHandle bind(Lookup lookup, Object receiver, String name, MethodType type)
        throws NoSuchMethodException, IllegalAccessException
    {
        // The receiver's runtime class is checked before lookup.bind resolves anything. A failed
        // check surfaces as NoSuchMethodException, hiding that the method exists.
        if (receiver == null || isSafeForGuest(receiver.getClass())) {
            MethodHandle  handle = lookup.bind(receiver, name, type);
            if (isSafeForGuest(lookup, lookup.findVirtual(receiver.getClass(), name, type))) return handle;
        }
        throw new NoSuchMethodException("no such method: " + receiver.getClass().getName() + '.' + name + type);
    }

    /**
     * MethodHandles.Lookup findConstructor(Class<?> refc, MethodType type) - succeeds only if the class and
     * the resolved constructor are safe for the guest.
     *
     * @param lookup the MethodHandles.Lookup lookup object
     * @param refc  The class defining the method.
     * @param type the signature of the method.
     *
     */
    public static MethodHandle findConstructor(Lookup lookup, Class refc, MethodType type)
        throws NoSuchMethodException, IllegalAccessException
    {
        // The same two-step pattern is used by every find* method below. First the named class is
        // checked, so a refused class is never resolved. Then the resolved member's declaring
        // class is checked. Either failure becomes NoSuchMethodException or NoSuchFieldException.
        if (isSafeForGuest(refc)) {
            MethodHandle  handle = lookup.findConstructor(refc, type);
            if (isSafeForGuest(lookup, handle)) return handle;
        }
        throw new NoSuchMethodException("no such method: " + refc.getName() + ".<init>" + type);
    }

    /**
     * MethodHandle findGetter(Class<?> refc, String name, Class<?> type) - succeeds only if the class and
     * the resolved field are safe for the guest.
     *
     * @param lookup the MethodHandles.Lookup lookup object
     * @param refc  The class defining the field.
     * @param name the name of the field.
     * @param type the field's type.
     *
     */
    public static MethodHandle findGetter(Lookup lookup, Class refc, String name, Class type)
        throws NoSuchFieldException, IllegalAccessException
    {
        if (isSafeForGuest(refc)) {
            MethodHandle  handle = lookup.findGetter(refc, name, type);
            if (isSafeForGuest(lookup, handle)) return handle;
        }
        throw new NoSuchFieldException("no such field: " + refc.getName() + '.' + name + type.getName());
    }

    /**
     * MethodHandles.Lookup findSetter - succeeds only if the class and the resolved field are safe for the guest.
     *
     * @throws NoSuchFieldException if lookup fails or the field is not available to the guest
     * @throws IllegalAccessException if access checking fails
     *
     */
    public static MethodHandle findSetter(Lookup lookup, Class refc, String name, Class type)
        throws NoSuchFieldException, IllegalAccessException
    {
        if (isSafeForGuest(refc)) {
            MethodHandle  handle = lookup.findSetter(refc, name, type);
            if (isSafeForGuest(lookup, handle)) return handle;
        }
        throw new NoSuchFieldException("no such field: " + refc.getName() + '.' + name + type.getName());
    }

    /**
     * MethodHandles.Lookup findSpecial(Class<?> refc, String name, MethodType type, Class<?> specialCaller) -
     * succeeds only if the class and the resolved method are safe for the guest.
     *
     * @param lookup the MethodHandles.Lookup lookup object
     * @throws NoSuchMethodException if lookup fails or the method is not available to the guest
     * @throws IllegalAccessException if access checking fails
     *
     */
    public static MethodHandle findSpecial(Lookup lookup, Class refc, String name, MethodType type, Class specialCaller)
        throws NoSuchMethodException, IllegalAccessException
    {
        if (isSafeForGuest(refc)) {
            MethodHandle  handle = lookup.findSpecial(refc, name, type, specialCaller);
            if (isSafeForGuest(lookup, handle)) return handle;
        }
        throw new NoSuchMethodException("no such method: " + refc.getName() + '.' + name + type);
    }

    public static MethodHandle findStatic(Lookup lookup, Class refc, String name, MethodType type)
        throws NoSuchMethodException, IllegalAccessException
    {
        if (isSafeForGuest(refc)) {
            MethodHandle  handle = lookup.findStatic(refc, name, type);
            if (isSafeForGuest(lookup, handle)) return handle;
        }
        throw new NoSuchMethodException("no such method: " + refc.getName() + '.' + name + type);
    }

    /**
     * MethodHandle findStaticGetter(Class<?> refc, String name, Class<?> type) - succeeds only if the class and
     * the resolved field are safe for the guest.
     *
     * @param lookup the MethodHandles.Lookup lookup object
     * @param refc  The class defining the field.
     * @param name the name of the field.
     * @param type the field's type.
     *
     */
    public static MethodHandle findStaticGetter(Lookup lookup, Class refc, String name, Class type)
        throws NoSuchFieldException, IllegalAccessException
    {
        if (isSafeForGuest(refc)) {
            MethodHandle  handle = lookup.findStaticGetter(refc, name, type);
            if (isSafeForGuest(lookup, handle)) return handle;
        }
        throw new NoSuchFieldException("no such field: " + refc.getName() + '.' + name + type.getName());
    }

    public static MethodHandle findStaticSetter(Lookup lookup, Class refc, String name, Class type)
        throws NoSuchFieldException, IllegalAccessException
    {
        if (isSafeForGuest(refc)) {
            MethodHandle  handle = lookup.findStaticSetter(refc, name, type);
            if (isSafeForGuest(lookup, handle)) return handle;
        }
        throw new NoSuchFieldException("no such field: " + refc.getName() + '.' + name + type.getName());
    }

    /**
     * MethodHandles.Lookup findVirtual - succeeds only if the class and the resolved method are safe for the guest.
     *
     * @throws NoSuchMethodException if lookup fails or the method is not available to the guest
     * @throws IllegalAccessException if access checking fails
     *
     */
    public static MethodHandle findVirtual(Lookup lookup, Class refc, String name, MethodType type)
        throws NoSuchMethodException, IllegalAccessException
    {
        if (isSafeForGuest(refc)) {
            MethodHandle  handle = lookup.findVirtual(refc, name, type);
            if (isSafeForGuest(lookup, handle)) return handle;
        }
        throw new NoSuchMethodException("no such method: " + refc.getName() + '.' + name + type);
    }

    /**
     * Calls MethodHandles.Lookup.unreflect(Method m) on the backend method, or on its trap method if it has one.
     *
     * @param valvirelBackend MethodBackend to turn into MethodHandle
     * @return result of Lookup.unreflect()
     * @throws IllegalAccessException if access checking fails
     */
    public static MethodHandle unreflect(Lookup lookup, MethodBackend valvirelBackend, boolean isGuestAccessible)
        throws IllegalAccessException
    {
        // With a trap method the guest-visible identity stays the backend method, but the returned
        // handle calls the trap instead.
        Method       targetMethod = valvirelBackend.getTrapMethod();
        if (targetMethod == null)
            targetMethod = valvirelBackend.getMethod();
        else
        {
            Method        hostBackendMethod = (Method)matchAccessibleState( valvirelBackend.getMethod(), isGuestAccessible );
            // access check on the original method before the trap method is resolved
            lookup.unreflect(hostBackendMethod);
            // When the lookup class is the original's declaring class or a subclass of it, the
            // trap is resolved with public access in the trap's declaring class instead of the
            // caller's lookup. The trap must then be public there.
            if (valvirelBackend.getMethod().getDeclaringClass().isAssignableFrom(lookup.lookupClass()))
                lookup = MethodHandles.publicLookup().in(valvirelBackend.getTrapMethod().getDeclaringClass());
        }
        // The accessible flag is applied to whichever method is unreflected, so a trap gets the
        // same flag as the original.
        Method        hostMethod = (Method)matchAccessibleState(targetMethod, isGuestAccessible);
        MethodHandle  methodHandle;

        methodHandle = lookup.unreflect( hostMethod );

        return methodHandle;
    }

    public static MethodHandle unreflectConstructor(Lookup lookup, ConstructorBackend valvirelBackend, boolean isGuestAccessible)
        throws IllegalAccessException
    {
        Constructor  constructor = (Constructor)matchAccessibleState( valvirelBackend.getConstructor(), isGuestAccessible );

        return lookup.unreflectConstructor(constructor);
    }

    /**
     * Calls MethodHandles.Lookup.unreflectGetter() on the backend field, or binds the field's trap method
     * for a get access if it has one.
     *
     * @throws IllegalAccessException if access checking fails
     *
     */
    public static MethodHandle unreflectGetter(Lookup lookup, FieldBackend valvirelBackend, boolean isGuestAccessible)
        throws IllegalAccessException
    {
        Method        trapField = valvirelBackend.getTrapMethod();
        MethodHandle  getterHandle;

        if (trapField == null)         // no trap: access the backend field directly
        {
            Field  f = (Field)matchAccessibleState(valvirelBackend.getBackendField(), isGuestAccessible);

            getterHandle = lookup.unreflectGetter(f);
        }
        else                      /* go through the trap method */
        {
            // Trap methods are resolved with public access only, so a field's trap must be a
            // public method of an accessible class.
            Lookup  defaultPrivilegedLookup = MethodHandles.publicLookup();

            getterHandle = defaultPrivilegedLookup.unreflect(trapField);

            // Binds the Trap.GET selector as the trap's first argument. The next insert is then
            // counted on the already-shortened handle.
            getterHandle = MethodHandles.insertArguments(getterHandle, 0, FieldBackend.Trap.GET);
            // Position 1 of the shortened handle is the trap's third parameter. For trap(Trap,
            // Object, Object) this leaves a one-argument getter. The array wrapper makes null one
            // bound value instead of a null varargs array.
            getterHandle = MethodHandles.insertArguments(getterHandle, 1, new Object[] {null});
        }

        return getterHandle;
    }

    /**
     * Calls MethodHandles.Lookup.unreflectSetter() on the backend field, or binds the field's trap method
     * for a set access if it has one.
     *
     * @param valvirelBackend FieldBackend to turn into MethodHandle
     * @return result of Lookup.unreflectSetter()
     * @throws IllegalAccessException if access checking fails
     */

    public static MethodHandle unreflectSetter(Lookup lookup, FieldBackend valvirelBackend, boolean isGuestAccessible )
        throws IllegalAccessException
    {
        Method        trapField = valvirelBackend.getTrapMethod();
        MethodHandle  setterHandle;

        if (trapField == null) {        // no trap: access the backend field directly
            Field  f = (Field)matchAccessibleState(valvirelBackend.getBackendField(), isGuestAccessible);

            setterHandle = lookup.unreflectSetter(f);
        }
        else { /* go through the trap method */
            Lookup defaultPrivilegedLookup = MethodHandles.publicLookup();

            setterHandle = defaultPrivilegedLookup.unreflect( trapField );
            // Only the selector is bound. The remaining trap parameters stay open for the setter's
            // arguments, e.g. trap(Trap, Object, Object) yields a two-argument setter.
            setterHandle = MethodHandles.insertArguments( setterHandle, 0, FieldBackend.Trap.SET );
        }

        return setterHandle;
    }

    public static MethodHandle unreflectSpecial(Lookup lookup, MethodBackend valvirelBackend, Class specialCaller,
                                                boolean isGuestAccessible)
        throws IllegalAccessException
    {
        Method  targetMethod = valvirelBackend.getTrapMethod();

        if (targetMethod == null)
            targetMethod = valvirelBackend.getMethod();
        else
        {
            Method  hostBackendMethod = (Method)matchAccessibleState(valvirelBackend.getMethod(), isGuestAccessible);

            // access check on the original method before the trap method is resolved
            lookup.unreflectSpecial(hostBackendMethod, specialCaller);
        }

        Method        hostTargetMethod = (Method)matchAccessibleState(targetMethod, isGuestAccessible);
        MethodHandle  mh;

        mh = lookup.unreflectSpecial(hostTargetMethod, specialCaller);

        return mh;
    }

    /*
     * ----------------------------------------------------------------------------------------------------------------
     * Java8 SerializedLambda methods ...
     * ----------------------------------------------------------------------------------------------------------------
     */

    public static String getCapturingClass(Serializable serializedLambda)
    {
        // Resolved on first use without synchronisation, as are the other SerializedLambda
        // accessors below. Class names pass through decodeName and signatures through
        // decodeDescriptor before the guest sees them.
        if (getCapturingClass == null)
            getCapturingClass = new MethodAccess(REFLECTION, "java/lang/invoke/SerializedLambda.getCapturingClass()Ljava/lang/String;");
        return decodeName(getCapturingClass.invoke(serializedLambda));
    }

    public static String getFunctionalInterfaceClass(Serializable serializedLambda)
    {
        if (getFunctionalInterfaceClass == null)
            getFunctionalInterfaceClass = new MethodAccess(REFLECTION, "java/lang/invoke/SerializedLambda.getFunctionalInterfaceClass()Ljava/lang/String;");
        return decodeName(getFunctionalInterfaceClass.invoke(serializedLambda));
    }

    public static String getFunctionalInterfaceMethodSignature(Serializable serializedLambda)
    {
        if (getFunctionalInterfaceMethodSignature == null)
            getFunctionalInterfaceMethodSignature = new MethodAccess(REFLECTION, "java/lang/invoke/SerializedLambda.getFunctionalInterfaceMethodSignature()Ljava/lang/String;");
        return decodeDescriptor(getFunctionalInterfaceMethodSignature.invoke(serializedLambda));
    }

    public static String getImplClass(Serializable serializedLambda)
    {
        if (getImplClass == null)
            getImplClass = new MethodAccess(REFLECTION, "java/lang/invoke/SerializedLambda.getImplClass()Ljava/lang/String;");
        return decodeName(getImplClass.invoke(serializedLambda));
    }

    public static String getImplMethodSignature(Serializable serializedLambda)
    {
        if (getImplMethodSignature == null)
            getImplMethodSignature = new MethodAccess(REFLECTION, "java/lang/invoke/SerializedLambda.getImplMethodSignature()Ljava/lang/String;");
        return decodeDescriptor(getImplMethodSignature.invoke(serializedLambda));
    }

    public static String getInstantiatedMethodType(Serializable serializedLambda)
    {
        if (getInstantiatedMethodType == null)
            getInstantiatedMethodType = new MethodAccess(REFLECTION, "java/lang/invoke/SerializedLambda.getInstantiatedMethodType()Ljava/lang/String;");
        return decodeDescriptor(getInstantiatedMethodType.invoke(serializedLambda));
    }

    /*
     * ----------------------------------------------------------------------------------------------------------------
     * MethodType methods ...
     * ----------------------------------------------------------------------------------------------------------------
     */

    public static MethodType appendParameterTypes(MethodType methodType, Class<?>[] parameterTypes)
    {
        List<Class<?>> paramTypeList = null;
        if (parameterTypes != null) paramTypeList = Arrays.asList(parameterTypes);
        return methodType.appendParameterTypes(paramTypeList);
    }

    /**
     * Parses the encoded form of the given descriptor; messages of parse errors are decoded again.
     */
    public static MethodType fromMethodDescriptorString( String typeStr, ClassLoaderBackend classLoader )
        throws IllegalArgumentException, TypeNotPresentException
    {
        // The guest's descriptor is encoded before parsing, and only the parse's
        // IllegalArgumentException message is decoded back. TypeNotPresentException passes through
        // undecoded.
        String encodedTypeStr = encodeDescriptor(typeStr);
        try {
            // The cast requires the backend to be a real ClassLoader subclass. Otherwise it throws
            // ClassCastException before parsing.
            return MethodType.fromMethodDescriptorString(encodedTypeStr, (java.lang.ClassLoader)classLoader);
        } catch (IllegalArgumentException iae) {
            String iaeMsg = iae.getMessage();
            String decoded = decodeAnyCompatibleJava$(iaeMsg);
            // Identity comparison: a new exception is built only when decoding returned a
            // different String instance. The original cause is kept, but the original stack trace
            // is not.
            if (iaeMsg != decoded) iae = new IllegalArgumentException(decoded, iae.getCause());
            throw iae;
        }
    }

    public static MethodType insertParameterTypes(MethodType methodType, int num, Class<?>[] parameterTypes) {
        List<Class<?>> paramTypeList = null;
        if (parameterTypes != null) paramTypeList = Arrays.asList(parameterTypes);
        return methodType.insertParameterTypes(num, paramTypeList);
    }

    public static MethodType methodType(Class returnType, Class<?>[] parameterTypes)
    {
        List<Class<?>> paramTypeList = null;
        if (parameterTypes != null) paramTypeList = Arrays.asList(parameterTypes);
        return MethodType.methodType(returnType, paramTypeList);
    }

    public static Class[] parameterList(MethodType methodType)
    {
        List paramList = methodType.parameterList();
        // toArray with an empty prototype allocates a Class[] of exactly the list's size.
        return  paramList != null ? (Class[])paramList.toArray(new Class[0]) : null;
    }

    /**
     * intercepted return value of MethodType.toMethodDescriptorString() decoded
     */
    public static String toMethodDescriptorString(MethodType methodType)
    {
        // The host produces the encoded descriptor form, which is decoded before returning to the
        // guest.
        String methodDescriptor = methodType.toMethodDescriptorString();
        return decodeDescriptor(methodDescriptor);
    }

    /*
     * ----------------------------------------------------------------------------------------------------------------
     * Conversion of internal valvirel reflection classes ...
     * ----------------------------------------------------------------------------------------------------------------
     */

    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
    {
        static MethodBackend newMethodBackend(ReflectBackend reflectBackend, Method method,Method trapMethod) {
            return new MethodBackend(reflectBackend, method, trapMethod);
        }

        static ConstructorBackend newConstructorBackend(ReflectBackend reflectBackend, Constructor constructorImplementor,Method trapMethod)
        {
            return new ConstructorBackend( reflectBackend, constructorImplementor, trapMethod );
        }

        static FieldBackend newFieldBackend(ReflectBackend reflectBackend, Field field, boolean readOnly, Method trapField) {
            return new FieldBackend( reflectBackend, field, readOnly, trapField);
        }
    }

    /**
     * Members revealed from a handle are wrapped with no trap method, and fields are never marked
     * read-only. Null stays null.
     */
    private static MemberBackend newMemberBackend(ReflectBackend backend, Member rm) {
        if (rm == null)
            return null;
        else if (rm instanceof Method)
            return PrivilegedAccessor.newMethodBackend(backend, (Method)rm, null);
        else if (rm instanceof Constructor)
            return PrivilegedAccessor.newConstructorBackend(backend, (Constructor)rm, null);
        // The earlier branches all return, so this plain if behaves as an else-if.
        if (rm instanceof Field)
            return PrivilegedAccessor.newFieldBackend(backend, (Field)rm, false, null);
        else {
            // Member types other than Method, Constructor or Field trip the assertion and yield
            // null.
            VMLog.__assert(false, "unknown type");
            return null;
        }
    }

    public static Object revealDirect(Lookup lookup, MethodHandle methodHandle) { return revealDirect.invoke(lookup, methodHandle); }

    /**
     * index is a MethodHandleInfo obtained from revealDirect. It is typed Object because that
     * class is reached only through MethodAccess.
     */
    public static Class getDeclaringClass(Object index) { return getDeclaringClass.invoke(index); }

    public static String getName(Object index) { return getName.invoke(index); }

    public static MethodType getMethodType(Object index) { return getMethodType.invoke(index); }

    public static int getModifiers(Object index) { return getModifiers.invokeInt(index); }

    public static int getReferenceKind(Object index) { return getReferenceKind.invokeInt(index); }

    public static MemberBackend reflectAs( ReflectBackend reflectBackend, Class expected, MethodHandle directMethodHandle )
    { return newMemberBackend(reflectBackend, methodHandlesReflectAs.invoke(null, expected, directMethodHandle)); }

    public static MemberBackend reflectAs( ReflectBackend reflectBackend, Object index, Class expected, Lookup lookup ) { return newMemberBackend(reflectBackend, methodHandleInfoReflectAs.invoke(index, expected, lookup)); }

    public static boolean isVarArgs(Object index) { return isVarArgs.invokeBoolean(index); }

    public static String referenceKindToString(int referenceKind) { return referenceKindToString.invoke(null, referenceKind); }
}
