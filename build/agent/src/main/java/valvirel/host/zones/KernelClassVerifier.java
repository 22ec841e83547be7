package valvirel.host.zones;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.InvokeHookInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.utils.ReflectionUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.HostProperties;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.reflect.ReflectBackend;
import valvirel.host.zones.recompiler.GuestRecompiler;
import valvirel.host.zones.recompiler.LunicoreHookConsumer;

/**
 * Helper which checks if a class is a kernel class.
 */
@Inaccessible
public final
class KernelClassVerifier
{
    private final static String[] KERNEL_CLASS_LIST;
    private final static HashMap<String,Class> KERNEL_CLASSES;
    private final static HashMap<String,Class> EXCLUDED_KERNEL_CLASSES;
    /**
     * Prefix with a trailing dot, so it matches only classes inside the encoded package and not a
     * package whose name merely starts the same way.
     */
    private final static String NSLR_PACKAGE = NSLRManager.getEncodedPrefix() + '.';
    private static Class MAGIC_ACCESSOR_IMPL;
    private static final boolean SUPPORT_DYNATRACE =  Flag.getBoolean("oceanic.SupportDynatrace");

    /**
     * Read kernel class list.
     */
    static
    {
        KERNEL_CLASS_LIST = HostProperties.getKernelClassList();
        // Sorted once here; getKernelClassList hands out clones so callers cannot reorder or
        // overwrite the shared array.
        Arrays.sort(KERNEL_CLASS_LIST);

        KERNEL_CLASSES = new HashMap<String,Class>(KERNEL_CLASS_LIST.length);
        EXCLUDED_KERNEL_CLASSES = new HashMap<String,Class>(KERNEL_CLASS_LIST.length);

        for (String name : KERNEL_CLASS_LIST)
        {
            try
            {
                String dotName = name.replace('/', '.');
                // A null loader resolves through the bootstrap loader and initializes the class,
                // so kernel classes are initialized as part of this static block.
                Class clazz = Class.forName(dotName, true, null);

                if (BootInfo.isLunicoreClassAllowedForCurrentJavaVersion(dotName))
                {
                    KERNEL_CLASSES.put(clazz.getName(), clazz);
                    // The slash form lets callers pass internal names such as java/lang/String as
                    // well as java.lang.String.
                    KERNEL_CLASSES.put(clazz.getName().replace('.', '/'), clazz);
                }
                else
                {
                    EXCLUDED_KERNEL_CLASSES.put(clazz.getName(), clazz);
                    EXCLUDED_KERNEL_CLASSES.put(clazz.getName().replace('.', '/'), clazz);
                }
            }
            catch (ClassNotFoundException e)
            {
                // A missing name is reported and the loop continues, so one absent class does not
                // stop the remaining names from being registered.
                BuiltInSelfTest.CLASSLOADING.fail(e);
            }
        }

        try
        {
            Class[] requiredKernelClasses =
            {
                // Java language.
                Object.class,
                Class.class,
                String.class,
                Boolean.class,
                Byte.class,
                Short.class,
                Character.class,
                Float.class,
                Integer.class,
                Double.class,
                Long.class,
                Throwable.class,
                ClassCastException.class,
                NullPointerException.class,
                IllegalArgumentException.class,
                InvocationTargetException.class,

                // Reflection.
                JREInfo.getHostInfo().isJava8Minus() ?
                    Class.forName("sun.reflect.ConstructorAccessorImpl") :
                    Class.forName("jdk.internal.reflect.ConstructorAccessorImpl"),
                JREInfo.getHostInfo().isJava8Minus() ?
                    Class.forName("sun.reflect.MethodAccessorImpl") :
                    Class.forName("jdk.internal.reflect.MethodAccessorImpl")
            };

            // Runs after the maps are filled; these classes must be on the allowed list, and a
            // class only on the excluded list fails here.
            for (Class c : requiredKernelClasses)
                if (!isKernelClass(c))
                    BuiltInSelfTest.CLASSLOADING.fail("Illegal class '" + c + "'");

            // Loaded with initialize false; it is only used as a supertype for isAssignableFrom
            // checks.
            MAGIC_ACCESSOR_IMPL = JREInfo.getHostInfo().isJava8Minus() ?
                Class.forName("sun.reflect.MagicAccessorImpl", false, null) :
                Class.forName("jdk.internal.reflect.MagicAccessorImpl", false, null);
        }
        catch (ClassNotFoundException e)
        {
            BuiltInSelfTest.CLASSLOADING.fail(e);
        }

        // Set only after both maps and MAGIC_ACCESSOR_IMPL are filled, so readers of the flag see
        // a complete kernel set.
        JNIEnvHooks.KERNEL_CLASSES_LOADED = true;
    }

    /**
     * Returns the list of kernel class names.
     */
    public static
    String[] getKernelClassList()
    {
        return KERNEL_CLASS_LIST.clone();
    }

    /**
     * Returns the kernel classes.
     */
    public static
    Class[] getKernelClasses()
    {
        // Each kernel class is stored under its dotted and its slash name, so the array holds
        // every class twice; 100 allowed names give 200 entries.
        return KERNEL_CLASSES.values().toArray(new Class[KERNEL_CLASSES.size()]);
    }

    /**
     * Returns the number of all kernel classes.
     */
    public static
    int getKernelClassCount()
    {
        // Counts map entries, which is twice the number of allowed kernel classes because of the
        // dotted and slash keys.
        return KERNEL_CLASSES.size();
    }

    /**
     * Returns an iterator over all kernel classes.
     */
    public static
    Iterator<Class> getKernelClassIterator()
    {
        // Yields each allowed kernel class twice, once per key form.
        return KERNEL_CLASSES.values().iterator();
    }

    /**
     * Returns an enumerator over all kernel classes.
     */
    public static
    Enumeration<Class> getKernelClassEnumeration()
    {
        return Collections.enumeration(KERNEL_CLASSES.values());
    }

    public static
    boolean isKernelClass(Class clazz)
    {
        // Fast path when we already know the defining class loader.
        if (clazz.getClassLoader() != null)
            return false;

        // Arrays are judged by their element type; int[][] unwraps to int and is accepted as
        // primitive.
        while (clazz.isArray())
            clazz = clazz.getComponentType();

        return clazz.isPrimitive() || KERNEL_CLASSES.containsKey(clazz.getName());
    }

    public static
    boolean isKernelClass(String name)
    {
        // Unlike the Class overload, a primitive name such as "int" is not accepted here, and
        // excluded classes never match.
        return KERNEL_CLASSES.containsKey(name);
    }

    public static
    boolean isExcludedKernelClass(String className)
    {
        return EXCLUDED_KERNEL_CLASSES.containsKey(className);
    }

    public static
    boolean isExcludedKernelClass(Class clazz)
    {
        return isExcludedKernelClass(clazz.getName());
    }

    public static
    Class getKernelClass(String name)
    {
        return KERNEL_CLASSES.get(name);
    }

    public static
    boolean isReflectionInflationClass(String name)
    {
        // Only names that are on the allowed kernel list can qualify, even if they match one of
        // the accessor names below.
        if (isKernelClass(name))
        {
            boolean isReflectClassName = false;

            if (JREInfo.getHostInfo().isJava8Minus())
            {
                isReflectClassName = name.equals("sun.reflect.MethodAccessor") ||
                                     name.equals("sun.reflect.ConstructorAccessorImpl") ||
                                     name.equals("sun.reflect.MethodAccessorImpl") ||
                                     name.equals("sun.reflect.MagicAccessorImpl");
            }
            else
            {
                isReflectClassName = name.equals("jdk.internal.reflect.MethodAccessor") ||
                                     name.equals("jdk.internal.reflect.ConstructorAccessorImpl") ||
                                     name.equals("jdk.internal.reflect.SerializationConstructorAccessorImpl") ||
                                     name.equals("jdk.internal.reflect.MethodAccessorImpl") ||
                                     name.equals("jdk.internal.reflect.MagicAccessorImpl");
            }

            if (isReflectClassName)
                return true;
        }

        return false;
    }

    public static
    boolean isMagicJVMClass(Class clazz)
    {
        if (!isKernelClass(clazz))
        {
            // Only classes outside the kernel set count as magic; a listed java.lang.invoke class
            // returns false.
            if (clazz.getName().startsWith("java.lang.invoke."))
                return true;

            return isMagicAccessorImplClass(clazz);
        }

        return false;
    }

    public static
    boolean isMagicJVMClass(String hostName)
    {
        if (!isKernelClass(hostName))
        {
            if (hostName.startsWith("java.lang.invoke."))
                return true;

            if (isMagicAccessorImplClass(hostName))
                return true;
        }

        return false;
    }

    public static
    boolean isMagicAccessorImplClass(Class clazz)
    {
        return MAGIC_ACCESSOR_IMPL.isAssignableFrom(clazz);
    }

    public static
    boolean isMagicAccessorImplClass(String hostName)
    {
        // The prefix check avoids a bootstrap lookup for names that cannot be accessor
        // implementations.
        if (!hostName.startsWith(JREInfo.getHostInfo().isJava8Minus() ? "sun.reflect." : "jdk.internal.reflect."))
            return false;

        try
        {
            Class clazz = Class.forName(hostName, false, null);

            return isMagicAccessorImplClass(clazz);
        }
        catch (ClassNotFoundException e)
        {
            // An unknown name is simply not magic rather than an error.
            return false;
        }
    }

    public static
    Class getMagicJVMClass(String hostName)
        throws ClassNotFoundException
    {
        if (isMagicJVMClass(hostName))
            return Class.forName(hostName, false, null);

        // Returns null for names that are not magic JVM classes; ClassNotFoundException only
        // propagates for magic names.
        return null;
    }

    /**
     * This method is used to verify all kernel classes and its super classes.
     */
    public static
    void verifyKernelClass(Class clazz)
    {
        ClassLoader loader = clazz.getClassLoader();

        // Checked before the kernel test, so such classes skip the hierarchy and member checks
        // entirely.
        if (loader instanceof ClassLoaderBackend)
            return; // Bypass for all classes loaded by a ClassLoaderBackend.

        if (loader == null && isKernelClass(clazz))
        {
            checkThisClassAndSuperClasses(clazz);
            return;
        }

        throw BuiltInSelfTest.CLASSLOADING.failIfEnabledWithThrow("Invalid kernel class '" + clazz.getName() +
                                                  "' loaded by '" + loader + "'");
    }

    /**
     * This method is used to verify ClassLoader.loadClass() calls to the bootstrap loader from the host.
     * Only kernel classes are allowed from the java. package.
     */
    public static
    Class verifyLoadClassForHost(String hostClassName, Class returnedClass)
        throws ClassNotFoundException
    {
        if (hostClassName.startsWith("java.") && !isKernelClass(hostClassName))
        {
            if (SUPPORT_DYNATRACE)
            {
                // With the Dynatrace flag set, the lookup fails quietly with a plain
                // ClassNotFoundException and no self-test report.
                throw new ClassNotFoundException(hostClassName);
            }
            else
            {
                throw illegalLoadClass(hostClassName, returnedClass, true);
            }
        }

        return returnedClass;
    }

    /**
     * This method is used to verify CL.loadClass() calls to the bootstrap loader from transdirectional recompiled (TDR) guest code.
     * NSLR encoded names are only allowed for kernel classes.
     */
    public static
    Class verifyLoadClassForGuest(String guestClassName, Class returnedClass)
        throws ClassNotFoundException
    {
        // Reuses the findLoadedClass rule, so a null returnedClass is also rejected here.
        if (verifyFindLoadedClassForGuest(guestClassName, returnedClass) != null)
            return returnedClass;

        throw illegalLoadClass(guestClassName, returnedClass, false);
    }

    /**
     * This method is used to verify CL.findLoadedClass() calls to the bootstrap loader from TDR guest code.
     * NSLR encoded names are only allowed for kernel classes.
     */
    public static
    Class verifyFindLoadedClassForGuest(String guestClassName, Class returnedClass)
    {
        // A class that was not found passes through as null.
        if (returnedClass == null)
            return null;

        if (guestClassName.startsWith(NSLR_PACKAGE) && !isKernelClass(guestClassName))
            return null;

        return returnedClass;
    }

    private static
    ClassNotFoundException illegalLoadClass(String className, Class clazz, boolean forHost)
    {
        // Skips building the report strings when the self-test is disabled; the exception is still
        // returned.
        if (BuiltInSelfTest.CLASSLOADING.isEnabled()) // Prevent expensive parameter evaluation in release mode.
        {
            BuiltInSelfTest.RECOMPILER.fail(null, "Illegal NSLR encoding for ",
                            forHost ? "host" : "guest", " loadClass() call of name '", className,
                            "' for class '" , String.valueOf(clazz), "' loaded by ",
                            String.valueOf(clazz == null ? null : clazz.getClassLoader()));
        }

        // Returned rather than thrown so callers can write "throw illegalLoadClass(...)".
        return new ClassNotFoundException(className);
    }

    private static
    void checkThisClassAndSuperClasses(Class startClass)
    {
        // Walks up to Object, so every class in the chain has its declared members checked.
        for (Class clazz = startClass; clazz != null; clazz = clazz.getSuperclass())
        {
            // Verify the modifiers of every class in the hierarchy.
            int modifiers = clazz.getModifiers();

            if (!Modifier.isPublic(modifiers) && Modifier.isProtected(modifiers))
                throw BuiltInSelfTest.CLASSLOADING.failIfEnabledWithThrow("Invalid modifiers '" + modifiers + "' for class '" + clazz.getName() + "'");

            // All super classes must also be kernel classes!
            if (!isKernelClass(clazz) && !isExcludedKernelClass(clazz))
                throw BuiltInSelfTest.CLASSLOADING.failIfEnabledWithThrow("Illegal super class '" + clazz + "' of '" + startClass + "'");

            // Only declared members are read here; inherited ones are covered when the loop
            // reaches their declaring class.
            checkFields(clazz);
            checkConstructors(clazz);
            checkMethods(clazz);
        }
    }

    /**
     * Only check indirect NMI calls from transdirectional recompiled code via kernel classes.
     * All guest classes are trusted.
     */
    private static
    void checkFields(Class clazz)
    {
        Field[] fields = clazz.getDeclaredFields();

        for (Field f : fields)
        {
            if (ReflectBackend.getInstance().isAllowedField(f))
            {
                // A field whose type is not guest compatible is only accepted if the backend traps
                // it.
                if (!isGuestMatch(f.getType()))
                {
                    // Bypass for all trapped fields.
                    if (ReflectBackend.getInstance().lookupGuestTrap(f) == null)
                        throw BuiltInSelfTest.CLASSLOADING.failIfEnabledWithThrow(f);
                }
            }
        }
    }

    /**
     * Only check indirect NMI calls from transdirectional recompiled code via kernel classes.
     * All guest classes are trusted.
     */
    private static
    void checkConstructors(Class clazz)
    {
        Constructor[] constructors = clazz.getDeclaredConstructors();

        for (Constructor c : constructors)
        {
            if (ReflectBackend.getInstance().isAllowedConstructor(c))
                verifyConstructorHook(c);
        }
    }

    /**
     * Only check indirect NMI calls from transdirectional recompiled code via kernel classes.
     * All guest classes are trusted.
     */
    private static
    void checkMethods(Class clazz)
    {
        Method[] methods = clazz.getDeclaredMethods();

        for (Method m : methods)
        {
            if (ReflectBackend.getInstance().isAllowedMethod(m))
                verifyMethodHook(m);
        }
    }

    private static
    boolean isGuestMatch(Class clazz)
    {
        while (clazz.isArray()) // Unwrap array types.
            clazz = clazz.getComponentType();

        if (clazz.isPrimitive())
            return true;

        // The name is decoded first so the class can be compared with the guest class of the same
        // decoded name.
        String decodedName = NSLRManager.decodeName(clazz.getName());

        BootstrapClassLoader bootLoader = BootstrapClassLoader.getBootstrapClassLoader();
        Class guestClass = bootLoader.findLoadedGuestClass(decodedName);

        // When a guest class exists, only that exact class object matches; otherwise the type must
        // be a kernel class.
        if (guestClass != null)
            return (guestClass == clazz);
        else
            return isKernelClass(clazz);
    }

    private static
    void verifyConstructorHook(Constructor constructor)
    {
        // All constructor parameter invocations are checked for hooks.
        Class[] params = constructor.getParameterTypes();

        for (Class param : params)
        {
            if (!isGuestMatch(param))
            {
                // The hook is looked up per incompatible parameter, so a constructor with several
                // such parameters is checked repeatedly.
                MemberInfo info = LunicoreHookConsumer.getHook(constructor.getDeclaringClass().getName());

                if (info == null)
                {
                    // Without a LUNICORE hook, the constructor must be trapped.
                    if (ReflectBackend.getInstance().lookupGuestTrap(constructor) == null)
                        throw BuiltInSelfTest.CLASSLOADING.failIfEnabledWithThrow(constructor);
                }

                // Inside a hooked host class, each constructor must be known by Oceanic.
                if (info != null && info.getMember(new MemberInfo(constructor)) == null)
                    throw BuiltInSelfTest.CLASSLOADING.failIfEnabledWithThrow(constructor);
            }
        }
    }

    private static
    void verifyMethodHook(Method method)
    {
        // All method parameter and return types must be checked. Only if all of them are guest compatible, the call can go
        // through without intervention. Otherwise, the method can only be invoked via a LUNICORE hook.
        Class[] params = method.getParameterTypes();

        for (Class param : params)
        {
            if (!isGuestMatch(param))
            {
                verifyInvokeHook(method);
                // The first incompatible parameter decides the method, and the return type is not
                // checked separately.
                return;
            }
        }

        Class returnType = method.getReturnType();

        // void is skipped because it is not primitive-checked by isGuestMatch as a value type.
        if (returnType != void.class && !isGuestMatch(returnType))
        {
            verifyInvokeHook(method);
            return;
        }
    }

    private static
    void verifyInvokeHook(Method method)
    {
        // Bypass for CharSequence's default methods:
        //   java/lang/CharSequence.codePoints()Ljava/util/stream/IntStream;
        //   java/lang/CharSequence.chars()Ljava/util/stream/IntStream;
        // Bypass for PrintStackTrace().
        //   java/lang/Throwable.printStackTrace()V
        if (method.getDeclaringClass() == CharSequence.class && ReflectionUtils.isDefaultMethod(method) ||
            Throwable.class.isAssignableFrom(method.getDeclaringClass()) && method.getName().equals("printStackTrace"))
            return;

        // Methods that are neither public nor protected must be trapped.
        int modifiers = method.getModifiers();

        if (!(Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers)))
        {
            if (ReflectBackend.getInstance().lookupGuestTrap(method) == null)
                throw BuiltInSelfTest.CLASSLOADING.failIfEnabledWithThrow(method);

            return; // All trapped methods are always allowed.
        }

        // All guest-incompatible methods must be hooked by Lunicore.
        InvokeHookInfo info = GuestRecompiler.getRecompiler().getInvokeHook(method.getDeclaringClass());

        // Passes when onInvoke returns a non-null result for this method.
        if (info == null || info.onInvoke(new MemberInfo(method), null) == null)
            throw BuiltInSelfTest.CLASSLOADING.failIfEnabledWithThrow(method);
    }
}
