/*
 * Connects a native JNI/JVMTI agent to the guest container and answers its callbacks with
 * guest-aware lookups. Class initialisation resolves optional JDK native-library classes, calls
 * the native attach, stores the outcome and sets the native host-caller optimisation from it.
 * loadLibraryForGuest loads libraries for guest classes and tracks each load in a global counter
 * and a per-thread event, so getGuestCaller can trace JNI calls made during a library load back to
 * the guest loader that asked for it. The private methods named after JNIEnv functions resolve
 * classes, fields, methods, buffers and reflection objects through ClassLoaderBackend,
 * ReflectBackend and NSLRManager descriptor translation. Consistency checks in them run only while
 * BuiltInSelfTest.JNI is enabled.
 */
package valvirel.host.zones;

import sylara.unsafe.PrivilegedAccessor;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.Buffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.objectweb.asm.Type;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.ClassLoaderProxy;
import valvirel.host.dynatrace.DynatraceBackend;
import valvirel.host.dynatrace.DynatraceInjectorTransformer;
import valvirel.host.dynatrace.DynatraceNativeAgentSupportClassLoader;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.ExecutableBackend;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lang.reflect.MemberBackend;
import valvirel.host.lang.reflect.MethodBackend;
import valvirel.host.lang.reflect.ReflectBackend;
import valvirel.host.lang.reflect.ReflectionGuestAccessor;
import valvirel.host.nio.JNIBufferHooks;
import valvirel.host.zones.utils.ClassUtils;

/**
 * Holds only static state and static methods; every field below is shared by all threads that make
 * JNI calls.
 */
@KeepClass
public final class JNIEnvHooks
{
    /**
     * Package-visible and never written in this class; FindClass reads it, and while it is false
     * and DynatraceBackend is supported, class names resolve through the bootstrap loader.
     */
    static boolean KERNEL_CLASSES_LOADED;

    /**
     * Passed to the native attach as attachCurrentJNIEnv.
     */
    private static final boolean IS_JNI_MODE
        = Flag.getBoolean("oceanic.jnimode");

    /**
     * Assigned exactly once in the static block; false when attach returned false or threw, and in
     * that case resetHostCallerOptimisation never calls into native code.
     */
    private static final boolean ATTACHED_TO_JVMTI_AGENT;

    /**
     * Marks the threads that are currently inside loadLibraryForGuest; getGuestCaller uses the
     * current thread's event to tell its own library load from one on another thread.
     */
    private static final ThreadEventCache ONLOAD_EVENTS = new ThreadEventCache();
    /**
     * Number of guest library loads in progress across all threads; nonzero disables the
     * host-caller optimisation and makes getGuestCaller check for an in-progress load.
     */
    private static final AtomicInteger ONLOAD_COUNTER = new AtomicInteger();

    /**
     * When set, every guest library load and every rejected stack walk is logged through
     * ConsoleLogger.
     */
    private static final boolean TRACE_JNI
        = Flag.getBoolean("oceanic.TraceJNI");

    private static final boolean SUPPORT_DYNATRACE
        = Flag.getBoolean("oceanic.SupportDynatrace");

    /**
     * Stays null when ObjectAccess reports the type unsupported on this JDK; the stack filter in
     * getLoaderOfGuestLoadLibraryCaller checks for null before using it.
     */
    private static Class NATIVE_LIBRARY_CLASS;
    private static Class NATIVE_LIBRARIES_CLASS;

    /**
     * Set at most once through setGuestSystemClassLoaderBackend and handed back to native code by
     * getGuestSystemClassLoader.
     */
    private static ClassLoaderBackend guestSystemClassLoader;
    /**
     * Created last in the static block; the self-test type checks in ToReflectedMethod and
     * GetInvokeHook use it only when it reports support.
     */
    private static ObjectAccess executableType;

    /**
     * The steps run in a fixed order: the native-library types are resolved first, helper classes
     * are initialised, then attach runs, and only after that is the result stored and reported.
     */
    static
    {
        ObjectAccess NATIVE_LIBRARY = new ObjectAccess<>(BuiltInSelfTest.JNI, "jdk/internal/loader/NativeLibrary");
        if(NATIVE_LIBRARY.isSupported())
            NATIVE_LIBRARY_CLASS = NATIVE_LIBRARY.getType();
        else
            NATIVE_LIBRARY_CLASS = null;

        ObjectAccess NATIVE_LIBRARIES= new ObjectAccess<>(BuiltInSelfTest.JNI, "jdk/internal/loader/NativeLibraries");
        if(NATIVE_LIBRARIES.isSupported())
            NATIVE_LIBRARIES_CLASS = NATIVE_LIBRARIES.getType();
        else
            NATIVE_LIBRARIES_CLASS = null;

        // Runs before attach, so ClassContextSupport.INSTANCE already exists when a stack walk
        // first needs it.
        preInitialization();

        // Starts as false so that a throwing attach leaves the agent marked as detached.
        boolean attached = false;
        try
        {
            // DynatraceBackend is set up before attach, which is given the Dynatrace support
            // flags.
            DynatraceBackend.initialize();

            boolean attachCurrentJNIEnv = IS_JNI_MODE;
            // Arguments in order: self-test state, the Dynatrace flag twice (plain support and
            // agent support), the guest loader type native code should recognise, and the JNI-mode
            // flag.
            attached = attach(BuiltInSelfTest.JNI.isEnabled(),
                  SUPPORT_DYNATRACE, SUPPORT_DYNATRACE, ClassLoaderBackend.class, attachCurrentJNIEnv);

            if(!attached)
            {
                BuiltInSelfTest.JNI.fail("JNIENVHOOKS", "Attach failed with FALSE");
            }
        }

        catch(Throwable t)
        {
            VMLog.warn(LogCategory.JNI_ENV_HOOKS, "Attach failed with " + t.toString());
            VMLog.warn(LogCategory.JNI_ENV_HOOKS, t);

            // A failed attach is logged and reported to the self test but never propagated, so
            // class initialisation still completes with attached left false.
            BuiltInSelfTest.JNI.fail(t);
        }

        // Assigned outside the try because a final field may be set only once, whichever path the
        // attach took.
        ATTACHED_TO_JVMTI_AGENT = attached;

        // Has to follow the assignment above, since both the log line and
        // resetHostCallerOptimisation read ATTACHED_TO_JVMTI_AGENT.
        postInitialization();

        executableType = new ObjectAccess<>(BuiltInSelfTest.REFLECTION, "java/lang/reflect/Executable");

    }

    /**
     * Only the first non-null loader is kept; later calls are ignored once it is set, while a null
     * argument leaves the field open for a later call.
     */
    public static void setGuestSystemClassLoaderBackend(ClassLoaderBackend cl)
    {
        if(guestSystemClassLoader == null)
            guestSystemClassLoader = cl;
    }

    /**
     * Forces both helper classes through their static initialisation now, outside any native
     * callback.
     */
    private static void preInitialization()
    {
        // ensure these classes are initialized up front
        UnsafeUtils.ensureClassInitialized(ClassContextSupport.class);
        UnsafeUtils.ensureClassInitialized(LoadLibrarySupport.class);
    }

    /**
     * Logs the attach and self-test states, then sets the first optimisation state; with no load
     * in progress the counter is 0, so an attached agent starts with the optimisation enabled.
     */
    private static void postInitialization()
    {
        VMLog.info(LogCategory.JNI_ENV_HOOKS, "Attach is " + (ATTACHED_TO_JVMTI_AGENT ? "ENABLED" : "DISABLED"));
        VMLog.info(LogCategory.JNI_ENV_HOOKS, "Self testing is " + (BuiltInSelfTest.JNI.isEnabled() ? "ENABLED" : "DISABLED"));

        resetHostCallerOptimisation();
    }

    public static boolean isAttachedToJVMTI()
    {
        return ATTACHED_TO_JVMTI_AGENT;
    }

    /**
     * Implemented in the native agent; the boolean result becomes ATTACHED_TO_JVMTI_AGENT.
     */
    @KeepClassMember
    private static native boolean attach(boolean selfTestEnabled,
          boolean supportDynatrace, boolean supportDynatraceAgent,
          Class<?> guestLoaderType, boolean attachCurrentJNIEnv);

    @KeepClassMember
    private static native void setHostCallerOptimisation(boolean enabled);

    /**
     * Synchronized so that reading the counter and the native call that follows are not
     * interleaved with another thread's reset, and the last call made reflects the counter at that
     * moment.
     */
    private static synchronized void resetHostCallerOptimisation()
    {
        // the optimisation is disabled while guest JNI libraries are being loaded

        if(ATTACHED_TO_JVMTI_AGENT)
        {
            // For example, counter 1 during a load gives false and disables the optimisation;
            // after the decrement back to 0 the next reset enables it again.
            boolean enableOptimisation = ONLOAD_COUNTER.get() == 0;
            setHostCallerOptimisation(enableOptimisation);
        }
    }

    /**
     * Loads a native library on behalf of a guest class and registers it with that class loader's
     * binder; the class must come from a ClassLoaderBackend.
     */
    @SuppressWarnings("all")
    public static void loadLibraryForGuest(Class fromClass, String absoluteHostPath)
    {
        ClassLoader loader = fromClass.getClassLoader();

        if(!(loader instanceof ClassLoaderBackend))
        {
            BuiltInSelfTest.JNI.fail("Cannot load JNI library '" + absoluteHostPath + "' inside Container with class loader '" + loader + "'");
        }

        // An unsupported binder ends the call before the counter or event are touched, so nothing
        // needs undoing.
        NativeMethodBinder binder = ((ClassLoaderBackend)loader).getNativeMethodBinder();
        if(!binder.isSupported())
        {
            throw new UnsatisfiedLinkError("Cannot load native library " + absoluteHostPath);
        }

        // The event and the counter increment come before the reset, so the reset sees a nonzero
        // count and turns the optimisation off for the whole load, including JNI_OnLoad.
        ThreadEvent loadEvent = ONLOAD_EVENTS.startEvent();
        ONLOAD_COUNTER.incrementAndGet();
        try
        {
            resetHostCallerOptimisation();
            // The load goes through LoadLibrarySupport so that its class appears on the stack,
            // which is how getLoaderOfGuestLoadLibraryCaller recognises a guest-triggered load.
            LoadLibrarySupport.loadLibraryForHotSpot(fromClass, absoluteHostPath);
            // Registered only after the load returned; if the load throws, the library is not
            // registered and the finally block still restores the counter.
            binder.registerLibrary(absoluteHostPath);

            if(TRACE_JNI)
                ConsoleLogger.debug("oceanic.TraceJNI", "loaded native library '" + absoluteHostPath + "' from class '" + fromClass + "'");
        }

        finally
        {
            // Decremented before the reset so that, once the last load finishes, the reset sees 0
            // and re-enables the optimisation; the re-enable step runs only when startEvent
            // returned an event.
            ONLOAD_COUNTER.decrementAndGet();
            if(loadEvent != null)
            {
                loadEvent.endEvent();
                resetHostCallerOptimisation();
            }
        }
    }

    /**
     * Subclasses SecurityManager only to make its protected getClassContext callable; the result
     * lists one class per frame of the current thread's stack, innermost frame first.
     */
    static final class ClassContextSupport extends SecurityManager
    {
        /**
         * One shared instance; it is never installed as the system security manager, only used to
         * read stacks.
         */
        static final ClassContextSupport INSTANCE = new ClassContextSupport();

        @Override
        public Class[] getClassContext()
        {
            return super.getClassContext();
        }
    }

    /**
     * Its frames serve as the marker that getLoaderOfGuestLoadLibraryCaller searches for on the
     * stack.
     */
    static final class LoadLibrarySupport extends PrivilegedAccessor
    {
        static void loadLibraryForHotSpot(Class fromClass, String absoluteHostPath)
        {
            // Runtime.load0 takes the requesting class, so the library is bound to fromClass's
            // class loader rather than to this helper's.
            Runtime.getRuntime().load0(fromClass, absoluteHostPath);
        }
    }

    /**
     * Forces class initialisation only when the host JRE reports isIBM; on other hosts the lookups
     * run without it.
     */
    private static void ensureClassInitialized(Class clazz)
    {
        if(JREInfo.getHostInfo().isIBM())
            UnsafeUtils.ensureClassInitialized(clazz);
    }

    /**
     * Returns null until setGuestSystemClassLoaderBackend has been called with a non-null loader.
     */
    @KeepClassMember
    private static Object getGuestSystemClassLoader()
    {
        return guestSystemClassLoader;
    }

    // called from native code to find the JNI caller's class loader
    @KeepClassMember
    private static Object getGuestCaller(Class jniCaller)
    {
        // Returns the guest loader responsible for a JNI call: the caller's own loader when it is
        // a guest loader; for a host caller, null unless this thread is inside
        // loadLibraryForGuest, in which case the stack is walked to find the guest that asked for
        // the load.
        if(jniCaller != null)
        {
            // non-zero Java frames
            ClassLoader loader = jniCaller.getClassLoader();
            if(loader instanceof ClassLoaderBackend)
            {
                return loader;
            }

            // Cheap check first, so ordinary host JNI calls never pay for a stack walk.
            if(ONLOAD_COUNTER.get() == 0)
            {
                // no guest JNI_Onload in progress
                return null;
            }

            // A nonzero counter alone is not enough; only a load on this thread can explain a host
            // caller here.
            ThreadEvent ourEvent = ONLOAD_EVENTS.getCurrentEvent();
            if(ourEvent == null)
            {
                // guest JNI_Onload in progress on another thread
                return null;
            }

            // need to find the guest caller of the library load
            return getLoaderOfGuestLoadLibraryCaller();
        }
        // zero Java frames
        else if(BuiltInSelfTest.JNI.isEnabled())
        {
            // A native caller with no Java frames has no class to look at, so null is returned,
            // and it is reported when the self test is enabled.
            BuiltInSelfTest.JNI.fail("Detected JNI caller with zero Java frames");
        }

        return null;
    }

    /**
     * Walks the stack innermost-first past this class, the helpers and the JDK library-loading
     * classes; the first frame left must be LoadLibrarySupport, otherwise the load did not come
     * from loadLibraryForGuest and null is returned.
     */
    private static ClassLoaderBackend getLoaderOfGuestLoadLibraryCaller()
    {
        Class[] allClasses = ClassContextSupport.INSTANCE.getClassContext();
        if(allClasses == null)
            BuiltInSelfTest.JNI.fail("Load library error - ClassContextSupport failed");

        // Example stack during JNI_OnLoad: ClassContextSupport, JNIEnvHooks, NativeLibraries,
        // Runtime, LoadLibrarySupport, JNIEnvHooks, a guest class; the walk stops at
        // LoadLibrarySupport and hands its index on.
        for(int i = 0; i < allClasses.length; i++)
        {
            Class clazz = allClasses[i];
            // Frames are matched by ClassUtils.isEqualOrInnerClass against ClassLoader, Runtime,
            // System and the optional native-library types, which are skipped only when they were
            // resolved.
            if(clazz == ClassContextSupport.class
                ||clazz == JNIEnvHooks.class
                || ClassUtils.isEqualOrInnerClass(ClassLoader.class, clazz)
                || ClassUtils.isEqualOrInnerClass(Runtime.class, clazz)
                || ClassUtils.isEqualOrInnerClass(System.class, clazz)
                || (NATIVE_LIBRARY_CLASS != null && ClassUtils.isEqualOrInnerClass(NATIVE_LIBRARY_CLASS, clazz))
                || (NATIVE_LIBRARIES_CLASS != null && ClassUtils.isEqualOrInnerClass(NATIVE_LIBRARIES_CLASS, clazz))
            )
            {
                // skip host method calls
                continue;
            }

            if(!LoadLibrarySupport.class.isAssignableFrom(clazz))
            {
                if(TRACE_JNI)
                    ConsoleLogger.debug("oceanic.TraceJNI", "not a guest loadLibrary call so must return null");
                return null;
            }

            return getLoaderOfFirstLoadLibraryCallerFrom(allClasses, i);
        }

        // Reached when the stack is empty or made up only of skipped frames.
        throw BuiltInSelfTest.JNI.failWithThrow("Load library error");
    }

    /**
     * Scans from the LoadLibrarySupport frame outward and returns the loader of the first
     * guest-loaded class that is not itself library-loading plumbing, which is the nearest guest
     * caller of the load.
     */
    private static ClassLoaderBackend getLoaderOfFirstLoadLibraryCallerFrom(Class[] stack, int from)
    {
        // we've found a guest library load call, so now look for a guest class
        for(; from < stack.length; from++)
        {
            Class clazz = stack[from];
            if(clazz == null)
            {
                // getClassContext may leave null entries, which are skipped rather than
                // dereferenced.
                continue;
            }

            ClassLoader loader = clazz.getClassLoader();
            if(!(loader instanceof ClassLoaderBackend))
            {
                // Host classes, including this class and LoadLibrarySupport, are passed over here
                // because their loaders are not ClassLoaderBackend instances.
                continue;
            }

            // Guest-loaded classes whose names, as given by NSLRManager.getName, start with these
            // prefixes are treated as part of the load path and skipped.
            String name = NSLRManager.getName(clazz);
            if(name.startsWith("java.lang.Runtime")
                || name.startsWith("java.lang.System")
                || name.startsWith("valvirel.handle"))
            {
                // skip host class calls
                continue;
            }

            return (ClassLoaderBackend)loader;
        }

        // No guest class above the load marker means the load cannot be attributed, which is
        // reported as a self-test failure.
        throw BuiltInSelfTest.JNI.failWithThrow("Load library error");
    }

    /**
     * A Class argument is checked as the class itself, any other object by its runtime class, and
     * null stays null, which then fails the check.
     */
    private static void checkNotHostType(Class hostType, Object guestObject)
    {
        Class clazz = null;
        if(guestObject instanceof Class)
            clazz = (Class)guestObject;
        else if(guestObject != null)
            clazz = guestObject.getClass();

        checkNotHostType(hostType, clazz);
    }

    /**
     * Passes only for a non-null class that is not a host type: with hostType given, it must not
     * be assignable to it; with hostType null, it must come from a guest loader; e.g. a
     * java.nio.ByteBuffer fails against Buffer.class.
     */
    private static void checkNotHostType(Class hostType, Class guestClass)
    {
        if(guestClass != null)
        {
            if(hostType != null && !hostType.isAssignableFrom(guestClass))
                return;

            if(hostType == null && guestClass.getClassLoader() instanceof ClassLoaderBackend)
                return;
        }

        BuiltInSelfTest.JNI.fail("Guest class '" + guestClass + "'"
            + " loaded by '" + ((guestClass != null) ? guestClass.getClassLoader() : null) + "'"
            + " is host type '" + hostType + "'");
    }

    /**
     * The reverse check: passes only when both hostType and the object are non-null and the
     * object's class is assignable to hostType.
     */
    private static void checkIsHostType(Class hostType, Object hostObject)
    {
        Class hostClass = hostObject != null ? hostObject.getClass() : null;
        if(hostType == null || hostClass == null || !hostType.isAssignableFrom(hostClass))
        {
            BuiltInSelfTest.JNI.fail("Host class '" + hostClass + "'"
                + " loaded by '" + ((hostClass != null) ? hostClass.getClassLoader() : null) + "'"
                + " is not host type '" + hostType + "'");
        }
    }

    /**
     * Only logs a trapped member whose declaring class is not on the bootstrap loader; it never
     * fails the lookup.
     */
    private static void checkTrappedMemberBackend(MemberBackend backend)
    {
        // log trapped members looked up through JNI from classes not on the bootstrap loader
        if(BuiltInSelfTest.JNI.isEnabled() && backend.getTrapMethod() != null)
        {
            if(backend.getDeclaringClass().getClassLoader() != null)
            {
                VMLog.info(LogCategory.JNI_ENV_HOOKS, "JNI has looked up a trapped member " + backend.toString());
            }
        }
    }

    /**
     * Maps a guest loader object to its backend: a host ClassLoader is a self-test failure, null
     * means the bootstrap backend, and any other object goes through the bootstrap backend's
     * ClassLoaderProxy.
     */
    private static ClassLoaderBackend getClassLoaderBackend(Object loader)
    {
        if (loader instanceof ClassLoader)
            BuiltInSelfTest.JNI.fail("Invalid class loader '" + loader + "'");

        ClassLoaderBackend vbcl = BootstrapClassLoader.getBootstrapClassLoader();
        if(vbcl != null)
        {
            if(loader == null)
                return vbcl;

            ClassLoaderProxy proxy = vbcl.getClassLoaderProxy();
            if(proxy != null)
                return proxy.getClassLoaderBackend(loader);
        }

        // should never happen
        throw BuiltInSelfTest.JNI.failWithThrow("Invalid class loader state");
    }

    /**
     * Searches the class and then each superclass in turn, so a field declared lower in the
     * hierarchy hides one with the same name and descriptor higher up; static lookups also search
     * interfaces at each level.
     */
    private static Field findFieldForJNI(Class clazz, String name, String sig, boolean isStatic)
    {
        ensureClassInitialized(clazz);

        try
        {
            for(; clazz != null; clazz = clazz.getSuperclass())
            {
                FieldBackend foundField = findFieldBackendInClass(clazz, name, sig, isStatic);
                if(foundField != null)
                {
                    if(BuiltInSelfTest.JNI.isEnabled())
                        checkTrappedMemberBackend(foundField);

                    return foundField.getBackendField();
                }
            }
        }

        catch(Throwable t)
        {
            // Any failure during the search is turned into a null result, which the caller reports
            // as NoSuchFieldError; the cause reaches only the self test.
            if(BuiltInSelfTest.JNI.isEnabled())
                BuiltInSelfTest.JNI.fail(t);
        }

        return null;
    }

    /**
     * Static-ness and name must match first; then the ASM descriptor of the field type, such as
     * "I" for an int field, is compared with the JNI signature, after NSLRManager.decodeDescriptor
     * for fields declared by guest-loaded classes.
     */
    private static boolean isMatchingField(Class clazz, String name, String sig,
                                             boolean isStatic, Field hostField)
    {
        if(Modifier.isStatic(hostField.getModifiers()) == isStatic
            && hostField.getName().equals(name))
        {
            String hostSig = Type.getDescriptor(hostField.getType());
            if (hostField.getDeclaringClass().getClassLoader() instanceof ClassLoaderBackend)
                hostSig = NSLRManager.decodeDescriptor(hostSig);

            return hostSig.equals(sig);
        }

        return false;
    }

    private static FieldBackend findFieldBackendInClass(Class clazz, String name, String sig, boolean isStatic)
    {
        ReflectBackend reflectBackend = ReflectBackend.getInstance();
        // Uses the declared fields as ReflectBackend lists them for guests, not the class's own
        // reflection data.
        Field[] hostFields = (Field[])reflectBackend.getDeclaredFieldsForGuest(clazz);
        for(Field hostField : hostFields)
        {
            if(isMatchingField(clazz, name, sig, isStatic, hostField))
            {
                FieldBackend backend = reflectBackend.newFieldBackend(hostField);
                // A null backend is not final; the scan continues with the next declared field.
                if(backend != null)
                    return backend;
            }
        }

        // Only static fields can come from interfaces, so instance lookups skip this depth-first
        // search over the interfaces in declaration order.
        if(isStatic)
        {
            Class[] declaredIfaces = clazz.getInterfaces();
            for (Class iface : declaredIfaces)
            {
                FieldBackend foundField = findFieldBackendInClass(iface, name, sig, isStatic);
                if (foundField != null)
                    return foundField;
            }
        }

        return null;
    }

    /**
     * Same search as findFieldForJNI, but for methods; for instance methods only the superclass
     * chain is searched, never interfaces.
     */
    private static Method findMethodForJNI(Class clazz, String name, String sig, boolean isStatic)
    {
        ensureClassInitialized(clazz);

        try
        {
            for(; clazz != null; clazz = clazz.getSuperclass())
            {
                MethodBackend foundMethod = findMethodBackendInClass(clazz, name, sig, isStatic);
                if(foundMethod != null)
                {
                    if(BuiltInSelfTest.JNI.isEnabled())
                        checkTrappedMemberBackend(foundMethod);

                    return foundMethod.getMethod();
                }
            }
        }

        catch(Throwable t)
        {
            // Failures become null, and GetMethodID or GetStaticMethodID then throw
            // NoSuchMethodError.
            if(BuiltInSelfTest.JNI.isEnabled())
                BuiltInSelfTest.JNI.fail(t);
        }

        return null;
    }

    private static boolean isMatchingMethod(Class clazz, String name, String sig,
                                           boolean isStatic, Method hostMethod)
    {
        if(Modifier.isStatic(hostMethod.getModifiers()) == isStatic
            && hostMethod.getName().equals(name))
        {
            // The full descriptor is compared, e.g. void m(int, String) gives
            // "(ILjava/lang/String;)V", so overloads with the same name are told apart.
            String hostSig = Type.getMethodDescriptor(hostMethod);
            if (hostMethod.getDeclaringClass().getClassLoader() instanceof ClassLoaderBackend)
                hostSig = NSLRManager.decodeDescriptor(hostSig);

            return hostSig.equals(sig);
        }

        return false;
    }

    private static MethodBackend findMethodBackendInClass(Class clazz, String name, String sig, boolean isStatic)
    {
        ReflectBackend reflectBackend = ReflectBackend.getInstance();
        Method[] hostMethods = (Method[])reflectBackend.getDeclaredMethodsForGuest(clazz);
        for(Method hostMethod : hostMethods)
        {
            if(isMatchingMethod(clazz, name, sig, isStatic, hostMethod))
            {
                MethodBackend backend = reflectBackend.newMethodBackend(hostMethod);
                if(backend != null)
                    return backend;
            }
        }

        // Static methods are also searched in the interfaces of each class, depth-first in
        // declaration order.
        if(isStatic)
        {
            Class[] declaredIfaces = clazz.getInterfaces();
            for (Class iface : declaredIfaces)
            {
                MethodBackend foundMethod = findMethodBackendInClass(iface, name, sig, isStatic);
                if (foundMethod != null)
                    return foundMethod;
            }
        }

        return null;
    }

    /**
     * Constructors have no name or static flag to check, so only the descriptor is compared,
     * decoded first for guest-declared constructors.
     */
    private static boolean isMatchingConstructor(Class clazz, String sig, Constructor hostCon)
    {
        String hostSig = Type.getConstructorDescriptor(hostCon);
        if(hostCon.getDeclaringClass().getClassLoader() instanceof ClassLoaderBackend)
            hostSig = NSLRManager.decodeDescriptor(hostSig);

        return hostSig.equals(sig);
    }

    /**
     * Only constructors declared by clazz itself are searched; superclass constructors are never
     * returned.
     */
    private static Constructor findConstructorForJNI(Class clazz, String sig)
    {
        ensureClassInitialized(clazz);

        try
        {
            ReflectBackend reflectBackend = ReflectBackend.getInstance();
            Constructor[] hostCons = (Constructor[])reflectBackend.getDeclaredConstructorsForGuest(clazz);
            for(Constructor hostCon : hostCons)
            {
                if(isMatchingConstructor(clazz, sig, hostCon))
                {
                    ConstructorBackend backend = reflectBackend.newConstructorBackend(hostCon);
                    if(backend != null)
                    {
                        if(BuiltInSelfTest.JNI.isEnabled())
                            checkTrappedMemberBackend(backend);

                        return backend.getConstructor();
                    }
                }
            }
        }

        catch(Throwable t)
        {
            if(BuiltInSelfTest.JNI.isEnabled())
                BuiltInSelfTest.JNI.fail(t);
        }

        return null;
    }

///////////////////////////////////////////////////////////////////////////////
//                        HotSpot JNIEnv emulation helpers
///////////////////////////////////////////////////////////////////////////////

    @KeepClassMember
    private static Object NewDirectByteBuffer(Object guestCaller, long address, int capacity)
    {
        // guestCaller is the loader picked by getGuestCaller and is cast to ClassLoaderBackend, so
        // a buffer is created in that loader's view.
        if(BuiltInSelfTest.JNI.isEnabled())
            checkIsHostType(ClassLoaderBackend.class, guestCaller);

        return JNIBufferHooks.newDirectByteBuffer((ClassLoaderBackend)guestCaller, address, capacity);
    }

    @KeepClassMember
    private static long GetDirectBufferAddress(Object guestCaller, Object buffer)
    {
        if(BuiltInSelfTest.JNI.isEnabled())
        {
            checkIsHostType(ClassLoaderBackend.class, guestCaller);
            // Under self test the buffer has to be a guest object, not an instance of the host
            // java.nio.Buffer.
            checkNotHostType(Buffer.class, buffer);
        }

        return JNIBufferHooks.getDirectBufferAddress(buffer);
    }

    @KeepClassMember
    private static long GetDirectBufferCapacity(Object guestCaller, Object buffer)
    {
        if(BuiltInSelfTest.JNI.isEnabled())
        {
            checkIsHostType(ClassLoaderBackend.class, guestCaller);
            checkNotHostType(Buffer.class, buffer);
        }

        return JNIBufferHooks.getDirectBufferCapacity(buffer);
    }

    @KeepClassMember
    private static void EncodeSignatures(Object guestCaller, String[] signatures)
    {
        if(BuiltInSelfTest.JNI.isEnabled())
        {
            checkIsHostType(ClassLoaderBackend.class, guestCaller);
        }

        // Each descriptor is replaced in place, so the native caller reads the encoded forms back
        // from the same array; a null array is left alone.
        for(int i = 0; signatures != null && i < signatures.length; i++)
            signatures[i] = NSLRManager.encodeDescriptor(signatures[i]);
    }

    /**
     * A JNI name such as "a/b/C" becomes "a.b.C" before the bytes are defined; a null name is
     * passed on as null, and the bytes from offset 0 up to length are used.
     */
    @KeepClassMember
    private static Class DefineClass(Object guestCaller, String jniName, Object loader, byte[] buffer, int length)
    {
        if(BuiltInSelfTest.JNI.isEnabled())
        {
            checkIsHostType(ClassLoaderBackend.class, guestCaller);

            if(loader != null)
                checkNotHostType(ClassLoader.class, loader);
        }

        // Resolves the target loader through getClassLoaderBackend, so a null loader defines into
        // the bootstrap backend.
        ClassLoaderBackend backend = getClassLoaderBackend(loader);
        String javaName = null;
        if(jniName != null)
            javaName = jniName.replace('/', '.');

        return backend.defineUnprocessedGuestClass(javaName, buffer, 0, length);
    }

    /**
     * Resolves a JNI class name, either a plain internal name or an array descriptor, through the
     * caller's guest loader and initialises the result before returning it.
     */
    @KeepClassMember
    private static Class FindClass(Object guestCaller, String jniName) throws Exception
    {
        if(BuiltInSelfTest.JNI.isEnabled())
        {
            checkIsHostType(ClassLoaderBackend.class, guestCaller);
        }

        // Null, empty and dotted names are rejected outright, since JNI names use '/' separators.
        if(jniName == null || jniName.length() == 0 || jniName.indexOf('.') >= 0)
        {
            throw new NoClassDefFoundError(jniName);
        }

        // Counts the leading '[' characters; e.g. "[[Ljava/lang/String;" gives 2 dimensions.
        int dimensions;
        for(dimensions = 0; dimensions < jniName.length(); dimensions++)
        {
            if(jniName.charAt(dimensions) != '[')
                break;
        }

        // Example: "[[Ljava/lang/String;" with 2 dimensions gives "java/lang/String", while "[["
        // alone gives "" and is rejected just below.
        String fixedName = stripClassNameDecorations(dimensions, jniName);
        if(fixedName == null || fixedName.isEmpty())
        {
            throw new NoClassDefFoundError(jniName);
        }

        Class foundClass = null;
        // A single remaining letter is read as a primitive descriptor, e.g. "[I" gives int; a
        // letter outside the switch falls through to a normal class lookup.
        if(fixedName.length() == 1)
        {
            // primitive type descriptors
            switch(fixedName.charAt(0))
            {
                case 'Z':
                    foundClass = boolean.class;
                    break;

                case 'B':
                    foundClass = byte.class;
                    break;

                case 'C':
                    foundClass = char.class;
                    break;

                case 'S':
                    foundClass = short.class;
                    break;

                case 'I':
                    foundClass = int.class;
                    break;

                case 'J':
                    foundClass = long.class;
                    break;

                case 'F':
                    foundClass = float.class;
                    break;

                case 'D':
                    foundClass = double.class;
                    break;

                case 'V':
                    foundClass = void.class;
                    break;
            }
        }

        if(foundClass == null)
        {
            String javaName;

            try
            {
                javaName = fixedName.replace('/', '.');
                // before the kernel classes are loaded, Dynatrace lookups go to the bootstrap loader by name
                if (DynatraceBackend.isSupported() && !KERNEL_CLASSES_LOADED)
                {
                    // This branch returns at once, so the array wrapping and the initialisation
                    // step below are not applied to its result.
                    return Class.forName(javaName, false, null);
                }
                else {
                    ClassLoaderBackend backend = (ClassLoaderBackend) guestCaller;
                    foundClass = backend.loadGuestClass(javaName, false);
                }
            }

            catch(ClassNotFoundException cnfe)
            {
                // Loader failures are reported as NoClassDefFoundError naming the original JNI
                // string, with the ClassNotFoundException kept as its cause.
                NoClassDefFoundError error = new NoClassDefFoundError(jniName);
                error.initCause(cnfe);
                throw error;
            }
        }

        // Array.newInstance with dimensions zero-length sizes yields the array class; e.g. String
        // and 2 give String[][].class.
        if(dimensions > 0)
            foundClass = Array.newInstance(foundClass, new int[dimensions]).getClass();

        // Forces static initialisation before the class reaches native code; primitives are
        // skipped because forName cannot load them by name.
        if(!foundClass.isPrimitive())
            Class.forName(foundClass.getName(), true, foundClass.getClassLoader());

        return foundClass;
    }

    /**
     * Drops the leading '[' characters and, when both are present, a leading 'L' and trailing ';';
     * e.g. "Ljava/lang/Object;" from 0 gives "java/lang/Object", and "L;" gives "".
     */
    private static String stripClassNameDecorations(int fromIndex, String jniName)
    {
        // Nothing follows the brackets, so the empty result makes FindClass reject the name.
        if(fromIndex == jniName.length())
            return "";

        // skip any syntactic sugar required for descriptors
        int decoratorChars = 0;
        if(jniName.charAt(fromIndex) == 'L'
            && jniName.charAt(jniName.length() - 1) == ';')
        {
            decoratorChars = 1;
        }

        return jniName.substring(fromIndex + decoratorChars, jniName.length() - decoratorChars);
    }

    @KeepClassMember
    private static Class GetSuperclass(Object guestCaller, Class clazz)
    {
        if(BuiltInSelfTest.JNI.isEnabled())
            checkIsHostType(ClassLoaderBackend.class, guestCaller);

        // Null yields null instead of throwing; otherwise Class.getSuperclass applies, which is
        // also null for interfaces, primitives and Object.
        if(clazz == null)
            return null;

        return clazz.getSuperclass();
    }

    @KeepClassMember
    private static Field GetFieldID(Object guestCaller, Class clazz, String name, String sig)
        throws NoSuchFieldError
    {
        if(BuiltInSelfTest.JNI.isEnabled())
        {
            checkIsHostType(ClassLoaderBackend.class, guestCaller);
        }

        // Instance field lookup; an unmatched name or signature becomes NoSuchFieldError carrying
        // only the name.
        Field field = findFieldForJNI(clazz, name, sig, false);
        if(field != null)
            return field;

        throw new NoSuchFieldError(name);
    }

    @KeepClassMember
    private static Field GetStaticFieldID(Object guestCaller, Class clazz, String name, String sig)
        throws NoSuchFieldError
    {
        if(BuiltInSelfTest.JNI.isEnabled())
        {
            checkIsHostType(ClassLoaderBackend.class, guestCaller);
        }

        Field field = findFieldForJNI(clazz, name, sig, true);
        if(field != null)
            return field;

        throw new NoSuchFieldError(name);
    }

    /**
     * Resolves an instance method or, for "<init>", a constructor; failures throw
     * NoSuchMethodError whose message joins name and signature, e.g. "foo(I)V".
     */
    @KeepClassMember
    private static Object GetMethodID(Object guestCaller, Class clazz, String name, String sig)
        throws NoSuchMethodError
    {
        // Dynatrace lookups of Class.getModule and Module.getName on bootstrap classes
        if (DynatraceBackend.isSupported()&&  clazz.getClassLoader() == null)
        {
            // These two bootstrap lookups return the declared no-argument method directly, without
            // signature matching or ReflectBackend, and run before the self-test check.
            try {
                String className = clazz.getName();
                if (className.equals("java.lang.Class") && name.equals("getModule")) {
                    return clazz.getDeclaredMethod("getModule", ReflectionUtils.NO_ARGUMENT_TYPES);
                }

                if(className.equals("java.lang.Module") && name.equals("getName")){
                    return clazz.getDeclaredMethod("getName", ReflectionUtils.NO_ARGUMENT_TYPES);
                }
            } catch (NoSuchMethodException nsme) {
                nsme.printStackTrace();
                return null;
            }
        }

        if(BuiltInSelfTest.JNI.isEnabled())
        {
            checkIsHostType(ClassLoaderBackend.class, guestCaller);
        }

        // The constructor name routes to findConstructorForJNI, so an unmatched constructor
        // signature still ends in the NoSuchMethodError below.
        if(name.equals("<init>"))
        {
            Constructor constructor = findConstructorForJNI(clazz, sig);
            if(constructor != null)
                return constructor;
        }

        else
        {
            Method method = findMethodForJNI(clazz, name, sig, false);
            if(method != null)
                return method;
        }

        throw new NoSuchMethodError(name + sig);
    }

    @KeepClassMember
    private static Method GetStaticMethodID(Object guestCaller, Class clazz, String name, String sig)
        throws NoSuchMethodError
    {
        if(BuiltInSelfTest.JNI.isEnabled())
        {
            checkIsHostType(ClassLoaderBackend.class, guestCaller);
        }

        // Static lookups never consider constructors, so "<init>" can only fail here.
        Method method = findMethodForJNI(clazz, name, sig, true);
        if(method != null)
            return method;

        throw new NoSuchMethodError(name + sig);
    }

    @KeepClassMember
    private static Field FromReflectedField(Object guestCaller, Object guestField)
    {
        if(BuiltInSelfTest.JNI.isEnabled())
        {
            checkIsHostType(ClassLoaderBackend.class, guestCaller);
            checkNotHostType(Field.class, guestField);
        }

        // Maps a guest reflection Field to the backing host Field held by its FieldBackend; a
        // field with no backend is a failure that throws.
        ReflectionGuestAccessor accessor = ReflectBackend.getInstance().getGuestAccessor();
        FieldBackend backend = accessor.getFieldBackend(guestField);
        if(backend != null)
            return backend.getBackendField();

        throw BuiltInSelfTest.JNI.failWithThrow("FromReflectedField error for"
            + " '" + guestField + "' from '" + guestCaller + "'");
    }

    @KeepClassMember
    private static Object FromReflectedMethod(Object guestCaller, Object guestMethod)
    {
        if(BuiltInSelfTest.JNI.isEnabled())
        {
            checkIsHostType(ClassLoaderBackend.class, guestCaller);
            checkNotHostType(Method.class, guestMethod);
            // Both checks run because the guest object can be either a method or a constructor.
            checkNotHostType(Constructor.class, guestMethod);
        }

        ReflectionGuestAccessor accessor = ReflectBackend.getInstance().getGuestAccessor();
        ExecutableBackend backend = accessor.getExecutableBackend(guestMethod);
        if(backend != null)
        {
            // The backend's kind decides the host result: a Method for MethodBackend, a
            // Constructor for ConstructorBackend, and anything else falls to the failure below.
            if(backend instanceof MethodBackend)
                return ((MethodBackend)backend).getMethod();

            if(backend instanceof ConstructorBackend)
                return ((ConstructorBackend)backend).getConstructor();
        }

        throw BuiltInSelfTest.JNI.failWithThrow("FromReflectedMethod error for"
            + " '" + guestMethod + "' from '" + guestCaller + "'");
    }

    @KeepClassMember
    private static Object ToReflectedField(Object guestCaller, Class clazz, Field hostField, boolean isStatic)
    {
        if(BuiltInSelfTest.JNI.isEnabled())
        {
            checkIsHostType(ClassLoaderBackend.class, guestCaller);
            checkIsHostType(Field.class, hostField);
        }

        // Only hostField decides the result; it is wrapped as a guest Field by the guest accessor.
        ReflectionGuestAccessor accessor = ReflectBackend.getInstance().getGuestAccessor();
        return accessor.newGuestField(hostField);
    }

    @KeepClassMember
    private static Object ToReflectedMethod(Object guestCaller, Class clazz, Object hostExecutable, boolean isStatic)
    {
        if(BuiltInSelfTest.JNI.isEnabled())
        {
            checkIsHostType(ClassLoaderBackend.class, guestCaller);

            if (executableType.isSupported())
                checkIsHostType(executableType.getType(), hostExecutable);
        }

        ReflectionGuestAccessor accessor = ReflectBackend.getInstance().getGuestAccessor();

        // Methods and constructors are wrapped into their matching guest reflection types; any
        // other object is a failure that throws.
        if(hostExecutable instanceof Method)
            return accessor.newGuestMethod((Method)hostExecutable);

        if(hostExecutable instanceof Constructor)
            return accessor.newGuestConstructor((Constructor)hostExecutable);

        throw BuiltInSelfTest.JNI.failWithThrow("ToReflectedMethod error for "
            + (isStatic ? "static" : "") + "'" + hostExecutable + "'"
            + " in '" + clazz + "' from '" + guestCaller + "'");
    }

    @KeepClassMember
    private static Method GetInvokeHook(Object guestCaller, Object thisObject, Object target)
    {
        if(BuiltInSelfTest.JNI.isEnabled())
        {
            checkIsHostType(ClassLoaderBackend.class, guestCaller);
            if (executableType.isSupported())
                checkIsHostType(executableType.getType(), target);
        }

        // Only methods can have an invoke hook; for a constructor, or a method with no hook, null
        // is returned, and thisObject is never consulted.
        if(target instanceof Method)
        {
            Method trapMethod = MethodBackend.getInvokeHookMethod((Method)target);
            if(trapMethod != null)
                return trapMethod;
        }

        return null;
    }

    /**
     * Returns one byte per argument holding the first character of its descriptor, with '[' for
     * arrays; e.g. "(I[JLjava/lang/String;)V" gives 'I', '[', 'L', and entries past the last
     * argument of the argsSize-long array stay 0.
     */
    @KeepClassMember
    private static byte[] GetArgumentTypes(String methodDescriptor, int argsSize)
    {
        int nextType = 0;
        byte[] types = new byte[argsSize];

        // The descriptor is assumed to start with '(' and to contain ')', since the loop ends only
        // when it reaches that character.
        int index = 1; // skip opening '('
        for (; ; )
        {
            char nextChar = methodDescriptor.charAt(index);
            if(nextChar == ')')
                return types; // closing ')'

            types[nextType++] = (byte)nextChar;

            // Skips the remaining '[' characters of an array type so the element type is consumed
            // as part of the same argument.
            while(nextChar == '[')
                nextChar = methodDescriptor.charAt(++index);

            // Moves to the ';' that ends a class name, so the increment below lands on the next
            // argument.
            if(nextChar == 'L')
                index = methodDescriptor.indexOf(';', index);

            index++;
        }
    }

    /**
     * With Dynatrace support on, guest loaders send the class bytes through
     * DynatraceInjectorTransformer and DynatraceNativeAgentSupportClassLoader instances through
     * end; every other case returns null.
     */
    @KeepClassMember
    private static byte[] ClassFileLoadHook(ClassLoader loader, byte[] buffer)
    {
        if(SUPPORT_DYNATRACE)
        {
            if(loader instanceof ClassLoaderBackend)
                return DynatraceInjectorTransformer.ClassFileLoadHook((ClassLoaderBackend)loader, buffer);
            else  if (loader instanceof DynatraceNativeAgentSupportClassLoader)
            {
                return ((DynatraceNativeAgentSupportClassLoader) loader).end(buffer);
            }
        }

        return null;
    }
}
