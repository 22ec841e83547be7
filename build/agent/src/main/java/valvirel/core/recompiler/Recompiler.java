package valvirel.core.recompiler;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.utils.InstrumentationUtils;
import valvirel.core.utils.MethodAccess;

/**
 * Binary class rewriting. Class transformation and class load hooks are configured and controlled by subclasses.
 *
 */
public abstract class Recompiler {

    /** Associated log category, if any. */
    protected static final LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;

    /** Reflection package prefixes. */
    private static final String SUN_REFLECT_PACKAGE_DOT = "sun.reflect.";
    private static final String SUN_REFLECT_PACKAGE_SLASH = "sun/reflect/";
    private static final String JDK_REFLECT_PACKAGE_DOT = "jdk.internal.reflect.";
    private static final String JDK_REFLECT_PACKAGE_SLASH = "jdk/internal/reflect/";
    private static String[] CLASSES_OR_PACKAGES_TO_SKIP = null;

    static {
        // The skip list is read only when advanced debug options are unlocked; a blank value
        // leaves it null, so nothing is skipped.
        String skipClassRecompilation = Flag.getValue("oceanic.SkipClassRecompilation");
        final boolean unlockAdvancedDebugOptions = Flag.getBoolean("oceanic.UnlockAdvancedDebugOptions");
        if (unlockAdvancedDebugOptions && (skipClassRecompilation != null) && (skipClassRecompilation.trim().length() > 0)) {
            // Lowercasing pairs with the lowercasing of class names in
            // shouldSkipClassRecompilation, which makes the match case-insensitive.
            skipClassRecompilation = skipClassRecompilation.trim().toLowerCase();
            CLASSES_OR_PACKAGES_TO_SKIP = skipClassRecompilation.split("\\s*,\\s*");
        }
    }

    /** The installed recompiler. */
    private static Recompiler theRecompiler;

    /** Retrieve the installed recompiler. */
    public static Recompiler getRecompiler() {
        // A missing recompiler is reported through the self-test. If that report returns, null is
        // returned to the caller.
        if (theRecompiler == null) {
            BuiltInSelfTest.RECOMPILER.fail("No recompiler");
        }
        return theRecompiler;
    }

    /** Install the recompiler. Must initialize it. */
    public static void install(Recompiler recompiler) {
        // A recompiler can be installed only once. A second install throws and leaves the first
        // one in place.
        if (theRecompiler != null) {
            throw new IllegalStateException("Recompiler already initialized");
        }
        // The field is assigned before init(), so getRecompiler() already works during
        // initialization.
        theRecompiler = recompiler;
        recompiler.init();
    }

    /** Initialize the recompiler. */
    protected abstract void init();

    /** Installed class hooks. */
    protected final ConcurrentHashMap<String, InvokeHookInfo> invokeHooks;
    protected final ConcurrentHashMap<String, MethodHookInfo> methodHooks;
    protected final ConcurrentHashMap<String, CallerHookInfo> callerHooks;

    /** Instrumentation API. */
    protected final Instrumentation instAPI;

    /**
     * Protected constructor.
     */
    protected Recompiler(Instrumentation api) {
        instAPI = api;
        // Concurrent maps let the unsynchronized getters read while the synchronized adders write.
        invokeHooks = new ConcurrentHashMap<String, InvokeHookInfo>();
        methodHooks = new ConcurrentHashMap<String, MethodHookInfo>();
        callerHooks = new ConcurrentHashMap<String, CallerHookInfo>();
    }

    /** Retrieve the Instrumentation API. */
    public Instrumentation getInstrumentation() {
        return instAPI;
    }

    /** Return a collection for storing a set of classes. */
    public static HashSet<Class> makeContainerForClasses(Collection<? extends Class> classes) {
        // Under the self-test, a LinkedHashSet keeps insertion order so iteration is repeatable.
        // It still satisfies the HashSet return type.
        return BuiltInSelfTest.RECOMPILER.isEnabled() ? 
                new LinkedHashSet<Class>(classes) : new HashSet<Class>(classes);
    }
    
    /** Return a collection for storing a set of classes. */
    public static HashSet<Class> makeContainerForClasses(int initialSize) {
        return BuiltInSelfTest.RECOMPILER.isEnabled() ? 
                new LinkedHashSet<Class>(initialSize) : new HashSet<Class>(initialSize);
    }

    // loaded classes

    /** Retrieve an array of all active classes. */
    public abstract Class[] getAllLoadedClasses();


    // class rewriting

    /** Return the class file bytecode for the class. */
    public abstract ClassFileInfo getBytecodeForClass(Class clazz);

    /** Retrieve a special ClassVisitor. */
    protected abstract ClassWriterVisitor makeClassWriter(ReentrantClassVisitor rawRewriter);

    /** Fetch array of ClassConsumers to install. */
    protected abstract ClassConsumer[] getClassConsumers();

    /** Fetch array of MethodConsumers to install. */
    protected abstract MethodConsumer[] getMethodConsumers();

    /** Fetch array of FieldConsumers to install. */
    protected abstract FieldConsumer[] getFieldConsumers();


    // reloading

    /**
     * Reload given classes.
     */
    public abstract void reloadAll(Set<Class> classes);


    // class definition

    /**
     * Recompile the class file and define the resulting class in the VM.
     * @return the defined class
     */
    public abstract Class recompileAndDefineClass(ClassLoader loader, String defName, ClassFileInfo classFile, boolean instrument) throws Exception;    

    /**
     * Rewrite the bytecodes for the class, and return them.
     */
    public abstract byte[] recompileClass(ClassLoader loader, String defName, Class context, ClassFileInfo classFile) throws Exception;    


    // defined classes metadata
    
    /** Return whether type signatures should make use of special type handles. */
    public abstract boolean useTypedHookSignatures();

    /** Return whether injected members are used for the given class. */
    public abstract boolean useInjectedMembers(String className);


    // class hooks setup
    
    /**
     * Set method hook, returning the previous one for the target class, if any.
     */
    public synchronized MethodHookInfo setMethodHook(MethodHookInfo hook) {
        // Unlike the add methods, this replaces any existing hook for the same key and returns the
        // old one.
        return methodHooks.put(hook.getTargetClass(), hook);
    }

    /** Add method hook. */
    public synchronized void addMethodHook(MethodHookInfo hook) {
        // If a hook already exists for the target class it is kept, and the call fails.
        MethodHookInfo prevSlashed = methodHooks.putIfAbsent(hook.getTargetClass(), hook);
        if (prevSlashed != null) throw RecompilerError.invalidState();
    }

    /** Add invoke hook, registered under both the slashed and the dotted class name. */
    public synchronized void addInvokeHook(InvokeHookInfo hook) {
        String slashName = hook.getTargetClass();
        String dotName = slashName.replace('/', '.');
        // Both names must be free. Any existing hook under either form makes the call fail.
        InvokeHookInfo prevSlashed = invokeHooks.putIfAbsent(slashName, hook);
        InvokeHookInfo prevDotted = dotName.equals(slashName) ? prevSlashed : invokeHooks.putIfAbsent(dotName, hook);
        if (prevSlashed != prevDotted) throw RecompilerError.invalidState();
        if (prevSlashed != null) throw RecompilerError.invalidState();
    }

    /** Add caller hook. */
    public synchronized void addCallerHook(CallerHookInfo hook) {
        CallerHookInfo prevSlashed = callerHooks.putIfAbsent(hook.getTargetClass(), hook);
        if (prevSlashed != null) throw RecompilerError.invalidState();
    }

    /** Retrieve caller hook. */
    public CallerHookInfo getCallerHook(String internalClassName) {
        // The lookup key is the decoded name, so a hook is found only if it was registered under
        // that exact form.
        return callerHooks.get(NSLRSupport.decodeName(internalClassName));
    }

    /** Retrieve method hook. */
    public MethodHookInfo getMethodHook(String internalClassName) {
        return methodHooks.get(NSLRSupport.decodeName(internalClassName));
    }

    /** Retrieve invoke hook. */
    public InvokeHookInfo getInvokeHook(String internalClassName) {
        return invokeHooks.get(NSLRSupport.decodeName(internalClassName));
    }

    /** Retrieve invoke hook. */
    public InvokeHookInfo getInvokeHook(Class clazz) {
        // Invoke hooks are stored under both slashed and dotted names, so either form returned
        // here can match.
        return invokeHooks.get(NSLRSupport.getName(clazz));
    }


    // filters

    /**
     * A transformable class is not primitive, not an array, not a VM anonymous class, not a magic accessor
     * or reflection class, is modifiable, is not an environment class and is not configured to be skipped.
     */
    public boolean isTransformableClass(Class clazz) {
        // The environment class check and the skip list come last, after the structural checks on
        // the Class object.
        if (clazz.isPrimitive()
                || clazz.isArray()
                || isVMAnonymousClass(clazz)
                || isMagicAccessorClass(clazz)
                || isReflectionClass(clazz.getName())
                || !isModifiableClass(clazz)
                || Environment.getEnvironment().isObnonexClass(clazz)
                || shouldSkipClassRecompilation(clazz.getName()))
        {
            return false;
        }
        else {
            return true;
        }
    }

    /** Returns whether the given class should be spared from recompilation. */
    private static boolean shouldSkipClassRecompilation(String dotOrSlashClassName) {
        if (dotOrSlashClassName != null && CLASSES_OR_PACKAGES_TO_SKIP != null) {
            // Entries are plain prefixes. Entry "a.b." matches "A/B/C" once it is normalized to
            // "a.b.c".
            String dotClassName = dotOrSlashClassName.trim().replace('/', '.').toLowerCase();
            for (String classOrPackage : CLASSES_OR_PACKAGES_TO_SKIP) {
                if (classOrPackage.length() > 0 && dotClassName.trim().startsWith(classOrPackage)) {
                    return true;
                }
            }
            return false;
        }
        else {
            return false;
        }
    }

    /**
     * Magic accessor classes, reflection classes and environment classes are not transformed.
     */
    private boolean isTransformableClass(ClassLoader loader, String dotOrSlashName) {
        // This works on names only, for class files that are not yet defined as Class objects.
        if (isMagicAccessorClass(dotOrSlashName) ||
            isReflectionClass(dotOrSlashName) ||
            Environment.getEnvironment().isObnonexClass(loader, dotOrSlashName))
        {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * A class file is transformable if its name is transformable and its superclass is not a magic accessor class.
     */
    protected boolean isTransformableClass(ClassLoader loader, ClassFileInfo classFile) {
        // Here only the direct superclass is checked, by name. Class objects use isAssignableFrom
        // instead, which covers all ancestors.
        if (isTransformableClass(loader, classFile.getName()) &&
                !isMagicAccessorClass(classFile.getSuperclass()))
        {
            return true;
        }
        else {
            return false;
        }
    }

    /** Return whether given class is a VM anonymous class. */
    private static MethodAccess isVMAnonymousClass = new MethodAccess<Boolean>(
            "sun/reflect/misc/ReflectUtil.isVMAnonymousClass(Ljava/lang/Class;)Z");

    public boolean isVMAnonymousClass(Class clazz) {
        if (isVMAnonymousClass.isSupported()) {
            return isVMAnonymousClass.invokeBoolean(null, clazz);
        }
        else {
            // Without ReflectUtil, a '/' in the binary name marks a VM anonymous class, since
            // ordinary class names contain only dots.
            return clazz.getName().indexOf("/") > -1;
        }
    }

    /** Return whether the given class is a subclass of MagicAccessorImpl.
     * The MagicAccessorImpl class is looked up lazily, first in sun.reflect, then in jdk.internal.reflect.
     */
    private static Class magicAccessorImpl;

    public boolean isMagicAccessorClass(Class clazz) {
        // The MagicAccessorImpl class is looked up once and then cached for later calls.
        if (magicAccessorImpl == null) {
            try {
                // initialize=false with the bootstrap loader: the class is located without running
                // its static initializer.
                magicAccessorImpl = Class.forName("sun.reflect.MagicAccessorImpl", false, null);
            } catch (ClassNotFoundException missing) {
                try {
                    magicAccessorImpl = Class.forName("jdk.internal.reflect.MagicAccessorImpl");
                } catch (ClassNotFoundException missing2) {
                    BuiltInSelfTest.RECOMPILER.fail("sun.reflect.MagicAccessorImpl not found");
                }
            }
        }
        return magicAccessorImpl.isAssignableFrom(clazz);
    }

    /**
     * @return whether this given class is a MagicAccessorImpl type.
     * All MagicAccessorImpls have as name component AccessorImpl
     */
    private boolean isMagicAccessorClass(String dotOrSlashName) {
        // The superclass name is null for java/lang/Object, so null must yield false.
        // "jdk/internal/reflect/MethodAccessorImpl" yields true.
        return (dotOrSlashName != null &&
                (isSunReflectClass(dotOrSlashName) || isJdkReflectClass(dotOrSlashName)) &&
                dotOrSlashName.endsWith("AccessorImpl"));
    }

    /**
     * @return whether this given class is a raw modifiable class.
     * Many classes are not modifiable by instrumentation and hence cannot be transformed.
     */
    private boolean isModifiableClass(Class clazz) {
        return InstrumentationUtils.isModifiableClass(instAPI, clazz);
    }

    /**
     * We never recompile reflection classes.
     */
    private boolean isReflectionClass(String dotOrSlashName) {
        // java.lang.reflect matches subpackages too. sun.reflect and jdk.internal.reflect match
        // only their direct members.
        if (dotOrSlashName.startsWith("java.lang.reflect.") ||
            dotOrSlashName.startsWith("java/lang/reflect/") ||
            isSunReflectClass(dotOrSlashName) || isJdkReflectClass(dotOrSlashName))
        {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Return whether the class is directly in the sun.reflect package, not in a subpackage.
     */
    private boolean isSunReflectClass(String dotOrSlashName) {
        // "sun.reflect.Foo" matches. "sun.reflect.misc.ReflectUtil" does not, because a separator
        // follows the prefix.
        if (dotOrSlashName.startsWith(SUN_REFLECT_PACKAGE_DOT) &&
                dotOrSlashName.indexOf('.', SUN_REFLECT_PACKAGE_DOT.length()) < 0) {
            return true;
        }
        else if (dotOrSlashName.startsWith(SUN_REFLECT_PACKAGE_SLASH) &&
                dotOrSlashName.indexOf('/', SUN_REFLECT_PACKAGE_SLASH.length()) < 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Return whether the class is directly in the jdk.internal.reflect package, not in a subpackage.
     */
    private boolean isJdkReflectClass(String dotOrSlashName) {
        // The same direct-member rule applies as for sun.reflect, in both dotted and slashed form.
        if (dotOrSlashName.startsWith(JDK_REFLECT_PACKAGE_DOT) &&
                dotOrSlashName.indexOf('.', JDK_REFLECT_PACKAGE_DOT.length()) < 0) {
            return true;
        }  
        else if (dotOrSlashName.startsWith(JDK_REFLECT_PACKAGE_SLASH) &&
                dotOrSlashName.indexOf('/', JDK_REFLECT_PACKAGE_SLASH.length()) < 0) {
            return true;
        }       
        else {
            return false;
        }
    }

    /**
     * Return whether a declaration is an effect of an injected definition.
     */
    public abstract boolean isInjectedField(Field reflectField);
    public abstract boolean isInjectedMethod(Method reflectMethod);

    /** Return the modifiers of the given method. */
    public abstract int getModifiers(Method method);

}
