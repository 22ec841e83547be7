package valvirel.handle.sun.misc;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.lang.ReflectHandle;
import valvirel.host.lang.ClassData;
import valvirel.host.lang.InterruptibleCallBack;
import valvirel.host.lang.StringBackend;
import valvirel.host.lang.ThrowableBackend;
import valvirel.host.lang.reflect.ExecutableBackend;
import valvirel.host.lang.reflect.JavaLangAccessBackend;

import sun.nio.ch.Interruptible;
import sun.reflect.ConstantPool;
import sun.reflect.annotation.AnnotationType;

/**
 * Each hook stands in for a sun.misc.JavaLangAccess method; the leading obj parameter is never
 * read by these hooks.
 */
public class JavaLangAccessHooks {

    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    /*
     * log category
     */

    private static final LogCategory LOG_CATEGORY = LogCategory.SUN_MISC_UNSAFE;

    /*
     * VM built-in hooks
     */

    private static final int MAX_SYSTEM_HOOKS = 10;

    /**
     * Fixed slots indexed by the hook number given to registerShutdownHook; nothing in this class
     * ever clears a slot.
     */
    private static final Runnable[] HOOKS = new Runnable[MAX_SYSTEM_HOOKS];

    /**
     * Guards HOOKS so the check for a free slot and the store in registerShutdownHook happen as
     * one step.
     */
    private static final Object LOCK = new Object();

    private static final ConstructorAccess<ConstantPool> CONSTANT_POOL_INIT = new ConstructorAccess<ConstantPool>(BuiltInSelfTest.REFLECTION,
            "sun/reflect/ConstantPool.<init>(Ljava/lang/Class;)V");

    /**
     *
     * Gets the {@link sun.reflect.ConstantPool} associated with the provided {@code Class} object
     *
     * @param obj null object calling this method
     * @param klass the class instance for which to retrieve the associated {@code ConstantPool}
     */

    @InvokeHookFor(method = "sun/misc/JavaLangAccess.getConstantPool(Ljava/lang/Class;)Lsun/reflect/ConstantPool;")
    public static ConstantPool getConstantPool(Object obj, Class klass) {

        // getClassData may return null, and every ClassData-based hook here branches on that.
        ClassData data = ReflectHandle.getClassData(klass);

        if (data != null) {

            // The pool is cached per class in its ClassData, so repeated calls for the same class
            // return the same instance.
            ConstantPool cpool = (ConstantPool)data.getConstantPool();

            if (cpool == null) {

                // Created on the first request and stored, so later calls reuse this instance.
                cpool = CONSTANT_POOL_INIT.newInstance(klass);
                data.setConstantPool(cpool);

            }

            return cpool;

        } else {

            //invalid class data
            return CONSTANT_POOL_INIT.newInstance(klass);

        }

    }

    /**
     *
     * Associates the provided {@code AnnotationType} object with the specified {@code Class} instance
     *
     * @param obj null value reference
     * @param klass the class instance to associate the annotation with
     * @param type the annotation type instance to assign to the provided class instance
     */

    @InvokeHookFor(method = "sun/misc/JavaLangAccess.setAnnotationType(Ljava/lang/Class;Lsun/reflect/annotation/AnnotationType;)V")
    public static void setAnnotationType(Object obj, Class klass, AnnotationType type) {

        ClassData data = ReflectHandle.getClassData(klass);

        if (data != null) {

            // Stored in the class's ClassData slot that getAnnotationType and casAnnotationType
            // also read.
            data.setAnnotationType(type);

        } else {

            if (IS_DEBUG) {

                // Missing class data only asserts in debug mode; otherwise the type is dropped
                // without notice.
                VMLog.__assert(false, "illegal class data");

            }

        }

    }

    /**
     *
     * Retrieves the {@code AnnotationType} instance associated with the specified {@code Class}. It is assumed that
     * the provided {@code Class} instance is an annotation type
     *
     * @param obj null value reference
     * @param klass the class from which to retrieve the annotation type instance
     */

    @InvokeHookFor(method = "sun/misc/JavaLangAccess.getAnnotationType(Ljava/lang/Class;)Lsun/reflect/annotation/AnnotationType;")
    public static AnnotationType getAnnotationType(Object obj, Class klass) {

        ClassData data = ReflectHandle.getClassData(klass);

        if (data != null) {

            return (AnnotationType) data.getAnnotationType();

        } else {

            if (IS_DEBUG) {

                VMLog.__assert(false, "illegal class data");

            }

            // Callers get null whenever no class data exists for klass.
            return null;

        }

    }

    @InvokeHookFor(method = "sun/misc/JavaLangAccess.getEnumConstantsShared(Ljava/lang/Class;)[Ljava/lang/Enum;")
    public static <E extends Enum<E>> E[] getEnumConstantsShared(Object obj, Class<E> klass) {

        // Unchecked cast to E[]; the element type follows from klass.
        return JavaLangAccessBackend.getEnumConstantsShared(klass);

    }

    /*
     * sun.nio.ch.Interruptible interrupt() methods.
     */

    private static final MethodAccess INTERRUPTIBLE_INTERRUPT_J6MINUS = new MethodAccess(
            "sun/nio/ch/Interruptible.interrupt()V"
    );

    /**
     * blockedOn uses the no-argument form when it is supported and falls back to this
     * Thread-taking form otherwise.
     */
    private static final MethodAccess INTERRUPTIBLE_INTERRUPT_J7PLUS = new MethodAccess(
            "sun/nio/ch/Interruptible.interrupt(Ljava/lang/Thread;)V"
    );


    /**
     *
     * Wires up the provided {@link sun.nio.ch.Interruptible} instance to the specified {@link Thread}.
     * This differs between JRE versions.
     *
     * Java 6 and below use the interrupt() method whilst Java 7+ use the interrupt(Thread) method.
     *
     * @param obj null value reference
     * @param t the thread to interrupt
     * @param b the {@code Interruptible} instance to associate the thread to
     */

    @InvokeHookFor(method = "sun/misc/JavaLangAccess.blockedOn(Ljava/lang/Thread;Lsun/nio/ch/Interruptible;)V")
    public static void blockedOn(Object obj, Thread t, Interruptible b) {

        InterruptibleCallBack intrCallBack = null;

        // A null Interruptible is passed through as a null callback rather than wrapped.
        if (b != null) { //can actually be null here!
                intrCallBack = new InterruptibleCallBack() {
                    public void callback() {
                        // Checked each time the callback fires, not when it is built; the
                        // no-argument form wins whenever the JRE supports it.
                        if (INTERRUPTIBLE_INTERRUPT_J6MINUS.isSupported()) {
                            INTERRUPTIBLE_INTERRUPT_J6MINUS.invoke(b);
                        } else {
                            INTERRUPTIBLE_INTERRUPT_J7PLUS.invoke(b, t);
                        }
                    }
                };
            }
            // Always reached, so a null b still hands null to the thread's backend.
            t.getAttachedBackend().blockedOn(intrCallBack);
    }

    /**
     *
     * Registers a new virtual machine shutdown hook to be invoked at the specified
     * hook slot. There are {@value MAX_SYSTEM_HOOKS} slots. Each slot can
     * only be registered once
     *
     * @param obj the null object context
     * @param hook hook slot to register the {@code Runnable} hook on
     * @param r the runnable hook function to register
     */

    @InvokeHookFor(method = "sun/misc/JavaLangAccess.registerShutdownHook(ILjava/lang/Runnable;)V")
    public static void registerShutdownHook(Object obj, int hook, Runnable r) {

        // Only the upper bound is tested here; a negative index throws
        // ArrayIndexOutOfBoundsException at the HOOKS access inside the lock.
        if (hook >= MAX_SYSTEM_HOOKS) {
            throw new ArrayIndexOutOfBoundsException("Exit hook index " + hook + " exceeds array size");
        }

        synchronized (LOCK) {

            // A second registration for a slot throws InternalError and leaves the existing hook
            // in place.
            if (HOOKS[hook] != null) {
                throw new InternalError("Exit hook index " + hook + " already registered");
            }

            // A null r leaves the slot empty, so that index can still be registered later.
            HOOKS[hook] = r;

            // The runtime runs the hook at exit with the application's shutdown hooks. As in the
            // VM, the caller needs no shutdownHooks permission to register it.
            final Thread hookThread = new Thread(r);
            AccessController.doPrivileged(new PrivilegedAction<Void>() {
                public Void run() {
                    Runtime.getRuntime().addShutdownHook(hookThread);
                    return null;
                }
            });

        }

    }

    /**
     *
     * Variant of registerShutdownHook(int, Runnable) taking an extra flag, which is ignored
     *
     * @param obj the null object context
     * @param hook hook slot to register the {@code Runnable} hook on
     * @param isProcessExiting ignored
     * @param r the runnable hook function to register
     */

    @InvokeHookFor(method = "sun/misc/JavaLangAccess.registerShutdownHook(IZLjava/lang/Runnable;)V")
    public static void registerShutdownHook(Object obj, int hook, boolean isProcessExiting, Runnable r) {
        // isProcessExiting is dropped, so both variants share the same slots and the same
        // duplicate rule.
        registerShutdownHook(obj, hook, r);
    }

    /**
     *
     * Gets the stack trace depth for the specified {@link Throwable}
     *
     * @param obj the null object context
     * @param t the throwable to get the stack trace depth for
     */

    @InvokeHookFor(method = "sun/misc/JavaLangAccess.getStackTraceDepth(Ljava/lang/Throwable;)I")
    public static int getStackTraceDepth(Object obj, Throwable t) {
        return ThrowableBackend.getStackTraceDepth(t);
    }

    /**
     *
     * gets the stack trace element for the given {@link Throwable} at the specified index
     *
     * @param obj the null object context
     * @param t the throwable to get the stack trace element for
     * @param i the index in the stack trace frame array to get the element for
     */

    @InvokeHookFor(method = "sun/misc/JavaLangAccess.getStackTraceElement(Ljava/lang/Throwable;I)Ljava/lang/StackTraceElement;")
    public static StackTraceElement getStackTraceElement(Object obj, Throwable t, int i) {
        return ThrowableBackend.getStackTraceElement(t, i);
    }
    
    /**
     *
     * Gets the string hash code for the {@code String}
     *
     * @param obj the null object context
     * @param string the string instance to get the hash for
     */
    
    @InvokeHookFor(method = "sun/misc/JavaLangAccess.getStringHash32(Ljava/lang/String;)I")
    public static int getStringHash32(Object obj, String string) {
        return StringBackend.getStringHash32(string);
    }

    /**
     *
     * Gets an array containing the raw annotations from the specified class
     *
     * @param obj the null object context
     * @param klass the class whose annotations are to be obtained
     */

    @InvokeHookFor(method = "sun/misc/JavaLangAccess.getRawClassAnnotations(Ljava/lang/Class;)[B")
    public static byte[] getRawClassAnnotations(Object obj, Class<?> klass) {
        return JavaLangAccessBackend.getRawClassAnnotations(klass);
    }

    /**
     *
     * Atomically sets the associated annotation type.
     *
     * @param obj the null object context
     * @param klass the class to associate the specified annotation type to
     * @param oldType the old annotation type to compare against
     * @param newType the new annotation type to set
     */

    @InvokeHookFor(method = "sun/misc/JavaLangAccess.casAnnotationType(Ljava/lang/Class;Lsun/reflect/annotation/AnnotationType;Lsun/reflect/annotation/AnnotationType;)Z")
    public static boolean casAnnotationType(Object obj, Class<?> klass, AnnotationType oldType, AnnotationType newType) {

        ClassData data = ReflectHandle.getClassData(klass);

        if (data != null) {

            // The compare-and-set itself is left to ClassData.
            return data.casAnnotationType(oldType, newType);

        } else {

            if (IS_DEBUG) {

                VMLog.__assert(false, "illegal class data");

            }

            // Without class data this reports success even though nothing is stored.
            return true;

        }

    }

    /**
     *
     * {@code Thread.setAccessControlContext()} method accessor
     *
     */

    private static MethodAccess<Void> threadSetAccessControlContext;

    /**
     *
     * Initialises the Thread.setAccessControlContext() method accessor
     *
     */

    private static void initThreadSetAccessControlContext() {

        // Resolved on first use and then reused.
        if (threadSetAccessControlContext == null) {

            threadSetAccessControlContext = new MethodAccess("java/lang/Thread.setAccessControlContext(Ljava/security/AccessControlContext;)V");

        }

    }

    /**
     *
     * Factory method to set up a new thread with the provided
     * {@code Runnable} and {@code AccessControlContext}
     *
     * @param obj null object context
     * @param target the object whose {@code Runnable} interface is to be invoked
     * @param acc the control context to associate the new thread with
     */

    @InvokeHookFor(method = "sun/misc/JavaLangAccess.newThreadWithAcc(Ljava/lang/Runnable;Ljava/security/AccessControlContext;)Ljava/lang/Thread;")
    public static Thread newThreadWithAcc(Object obj, Runnable target, AccessControlContext acc) {

        // The thread is returned unstarted.
        Thread newThread = new Thread(target);

        // Must come before the invoke below, which needs the accessor already resolved.
        initThreadSetAccessControlContext();
        // The context is set reflectively through Thread.setAccessControlContext.
        threadSetAccessControlContext.invoke(newThread, acc);

        return newThread;

    }

    /**
     *
     * Hooks sun.misc.JavaLangAccess.invokeFinalize(Object). This should not be called
     * and will log an error in debug mode.
     *
     * @param obj null object context
     * @param finalize the object to invoke finalize
     */

    @InvokeHookFor(method = "sun/misc/JavaLangAccess.invokeFinalize(Ljava/lang/Object;)V")
    public static void invokeFinalize(Object obj, Object finalize) throws Throwable {

        // Nothing is run on the object; only debug mode logs the call.
        if (IS_DEBUG) {
            VMLog.error(LOG_CATEGORY, "Not expecting JavaLangAccess.invokeFinalize(Object) to be called");
        }

    }

    /**
     *
     * Creates a new string instance from the provided character array. The specified
     * array is copied
     *
     * @param obj the null object context
     * @param data the character array to create the string instance from
     */

    @InvokeHookFor(method = "sun/misc/JavaLangAccess.newStringUnsafe([C)Ljava/lang/String;")
    public static String newStringUnsafe(Object obj, char[] data) {
        // new String(char[]) copies the array, so later writes to data do not change the returned
        // string.
        return new String(data);
    }

    /**
     *
     * Accessor for ExecutableHooks.getExecutableBackend(Executable), resolved by name
     *
     */

    private static MethodAccess<ExecutableBackend> executableGetBackend;

    /**
     *
     * Initialises the {@link #executableGetBackend}
     *
     */

    private static void initExecutableGetBackend() {

        if (executableGetBackend == null) {

            // ProGuardNames values are dotted class names; the dots become slashes to form the
            // method descriptor, e.g. a.b.C becomes a/b/C.
            executableGetBackend = new MethodAccess(
                    ProGuardNames.valvirel_handle_lang_reflect_ExecutableHooks.replace('.', '/')
                            + ".getExecutableBackend(Ljava/lang/reflect/Executable;)L" +
                    ProGuardNames.valvirel_host_lang_reflect_ExecutableBackend.replace('.', '/')
                            + ";"
            );

        }

    }

    /**
     *
     * Hooks {@link sun.misc.JavaLangAccess#getRawExecutableTypeAnnotations(java.lang.reflect.Executable)}
     *
     * @param obj the null object context
     * @param executable the executable from which its raw annotations are to be retrieved
     */

    @InvokeHookFor(method = "sun/misc/JavaLangAccess.getRawExecutableTypeAnnotations(Ljava/lang/reflect/Executable;)[B")
    public static byte[] getRawExecutableTypeAnnotations(Object obj, Object executable) { //param is really java.lang.reflect.Executable

        // Resolves the accessor before its first use below.
        initExecutableGetBackend();

        // executable is typed Object and is passed straight to the accessor, whose descriptor
        // takes a java.lang.reflect.Executable.
        return JavaLangAccessBackend.getRawExecutableTypeAnnotations(
                executableGetBackend.invoke(null, executable)
        );

    }

    /**
     *
     * Hooks {@link sun.misc.JavaLangAccess#getRawClassTypeAnnotations(Class)}
     *
     * @param obj the null object context
     * @param klass the class whose type annotations are to be retrieved
     */

    @InvokeHookFor(method = "sun/misc/JavaLangAccess.getRawClassTypeAnnotations(Ljava/lang/Class;)[B")
    public static byte[] getRawClassTypeAnnotations(Object obj, Class klass) {
        return JavaLangAccessBackend.getRawClassTypeAnnotations(klass);
    }

    /**
     *
     * Gets the declared annotation map for the specified class. Not implemented; always fails.
     *
     * @param obj the null object context
     * @param annotationContainer the class whose declared annotation map is to be retrieved
     */

    @SuppressWarnings({"rawtypes"})
    @InvokeHookFor(method = "sun/misc/JavaLangAccess.getDeclaredAnnotationMap(Ljava/lang/Class;)Ljava/util/Map;")
    public static Map getDeclaredAnnotationMap(Object obj, Class annotationContainer) {

        // Reports through VMLog first and then always throws, so callers never receive a map.
        VMLog.__assert(false, "not done yet");

        throw new AssertionError("not done yet");

    }

}
