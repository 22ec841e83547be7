/*
 * Replaces the methods of sun.instrument.InstrumentationImpl with static hooks. Each hook is bound
 * by its MethodHookFor signature, so agent calls are answered by the guest backend. Redefinition
 * and retransformation both funnel into redefineClassesImpl, which runs each class file through
 * JavaAgentImpl's transform path and then hands it to AgentGuestAccessor.RedefineClasses.
 * Capability queries and the has-transformers setters read and write the AgentInfo that
 * JavaAgentImplJava5Plus keeps for each InstrumentationImpl. Private signatures of
 * InstrumentationImpl and TransformerManager vary, so the static accessors probe both the older
 * and newer forms and use whichever reports isSupported.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.Properties;
import java.util.jar.JarFile;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.VCBootHelper;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.lang.AgentGuestAccessor;
import valvirel.host.lang.ClassBackend;

import sun.instrument.InstrumentationImpl;
import sun.instrument.TransformerManager;

@Inaccessible
public final class JavaAgentHooksJava5Plus extends valvirel.handle.lang.JavaAgentHooks {
    /**
     * Handle on the retransformable transformer manager field. The field may be absent, so
     * getTransformerCount checks isSupported before reading it.
     */
    private static final FieldAccess<TransformerManager> M_RETRANSFORMABLE_TRANSFORMER_MANAGER = new FieldAccess(BuiltInSelfTest.INSTRUMENTATION,
            "sun/instrument/InstrumentationImpl.mRetransfomableTransformerManager");
    /**
     * The two transform signatures differ only in the trailing boolean isRetransformer.
     * PrivilegedAccessor.transform uses this one when it is supported and otherwise falls back to
     * the next one.
     */
    private static MethodAccess TRANSFORM_JAVA6PLUS = new MethodAccess(BuiltInSelfTest.INSTRUMENTATION,
            "sun/instrument/InstrumentationImpl.transform(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/lang/Class;Ljava/security/ProtectionDomain;[BZ)[B");
    private static MethodAccess TRANSFORM_JAVA5MINUS = new MethodAccess(BuiltInSelfTest.INSTRUMENTATION,
            "sun/instrument/InstrumentationImpl.transform(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/lang/Class;Ljava/security/ProtectionDomain;[B)[B");
    /**
     * Constructors taking a native agent address and capability flags. newInstrumentationImpl0
     * prefers this three-argument form and uses the two-argument form only when this one is not
     * supported.
     */
    private static ConstructorAccess<InstrumentationImpl> INSTRUMENTATION_IMPL_JAVA6PLUS = new ConstructorAccess(BuiltInSelfTest.INSTRUMENTATION,
            "sun/instrument/InstrumentationImpl.<init>(JZZ)V");

    private static ConstructorAccess<InstrumentationImpl> INSTRUMENTATION_IMPL_JAVA5MINUS = new ConstructorAccess(BuiltInSelfTest.INSTRUMENTATION,
            "sun/instrument/InstrumentationImpl.<init>(JZ)V");

    /**
     * Not final because the static initializer chooses between two signatures at class
     * initialization.
     */
    private static MethodAccess GET_SNAPSHOT_TRANSFORMER_LIST;


    /**
     * Null entries are skipped, which lets retransformClasses leave a slot empty when no bytecode
     * was found. Each file is transformed using the class's own loader and protection domain,
     * passing the whole array (offset 0, full length). A null result keeps the original bytes. All
     * classes are collected first and redefine() is called once after the loop.
     */
    private static void redefineClassesImpl(ClassDefinition[] definitions)
            throws ClassNotFoundException, UnmodifiableClassException {
        AgentGuestAccessor.RedefineClasses redefiner = new AgentGuestAccessor.RedefineClasses();
        for (ClassDefinition def : definitions) {
            if (def != null) {
                Class clazz = def.getDefinitionClass();
                byte[] classFile = def.getDefinitionClassFile();
                byte[] transformed = JavaAgentImpl.invokeTransformClassFromGuest(ClassHandle.getClassLoaderSafe(clazz),
                        clazz, clazz.getName(), classFile, 0, classFile.length, ClassHandle.getProtectionDomain(clazz));
                if (transformed != null) {
                    classFile = transformed;
                }
                redefiner.addClass(clazz, classFile);
            }
        }
        redefiner.redefine();
    }

    /**
     * The impl argument is not used; the result comes from the guest class backend alone.
     */
    private static Class[] getAllLoadedClassesImpl(InstrumentationImpl impl) {
        return ClassBackend.getAllLoadedGuestClasses();
    }

    private static Class[] getInitiatedClassesImpl(InstrumentationImpl impl, ClassLoader loader) {
        // A null loader stands for the bootstrap loader. It is mapped to that loader object so
        // getBackend can read attachedBackend; without this, the field read would throw
        // NullPointerException.
        if (loader == null) {
            loader = PrivilegedAccessor.getBootstrapClassLoader();
        }
        return ClassBackend.getInitiatedGuestClasses(PrivilegedAccessor.getBackend(loader));
    }

    /**
     * Fills three agent properties from VCBootHelper and returns the same Properties object it was
     * given, now modified.
     */
    @MethodHookFor(method = "sun/misc/VMSupport.initAgentProperties(Ljava/util/Properties;)Ljava/util/Properties;")
    public static Properties initAgentProperties(@SuppressWarnings("unused") Tag tag, Class clazz,
            Properties props) {
        StringBuilder buffer = new StringBuilder();
        props.setProperty("sun.jvm.args", VCBootHelper.getSunJvmArgs());
        props.setProperty("sun.jvm.flags", VCBootHelper.getSunJvmFlags());
        props.setProperty("sun.java.command", VCBootHelper.getSunJavaCommand());
        return props;
    }

    /**
     * The body is empty, so this hook on InstrumentationImpl's static initializer runs no code.
     */
    @MethodHookFor(method = "sun/instrument/InstrumentationImpl.<clinit>()V")
    public static void clinit(@SuppressWarnings("unused") Tag tag, @SuppressWarnings("unused") Class clazz) {

    }

    /**
     * Checks run in order: capability, null array, then null elements. All of them finish before
     * any class is touched, so one bad element means nothing is redefined.
     */
    @MethodHookFor(method = "sun/instrument/InstrumentationImpl.redefineClasses([Ljava/lang/instrument/ClassDefinition;)V")
    public static void redefineClasses(@SuppressWarnings("unused") Tag tag, InstrumentationImpl impl, ClassDefinition[] definitions)
            throws ClassNotFoundException, UnmodifiableClassException {
        if (!impl.isRedefineClassesSupported()) {
            throw new UnsupportedOperationException("redefineClasses is not supported in this environment");
        }
        if (definitions == null ) {
            throw new NullPointerException("null passed as 'definitions' in redefineClasses");
        }
        // For example, a three-element array whose second entry is null throws here before the
        // first entry is transformed.
        for (int i = 0; i < definitions.length; i++) {
            if (definitions[i] == null) {
                throw new NullPointerException("element of 'definitions' is null in redefineClasses");
            }
        }
        redefineClassesImpl(definitions);
    }

    @MethodHookFor(method = "sun/instrument/InstrumentationImpl.getAllLoadedClasses()[Ljava/lang/Class;")
    public static Class[] getAllLoadedClasses(@SuppressWarnings("unused") Tag tag, InstrumentationImpl impl) {
        return getAllLoadedClassesImpl(impl);
    }

    @MethodHookFor(method = "sun/instrument/InstrumentationImpl.getInitiatedClasses(Ljava/lang/ClassLoader;)[Ljava/lang/Class;")
    public static Class[] getInitiatedClasses(@SuppressWarnings("unused") Tag tag, InstrumentationImpl impl, ClassLoader loader) {
        return getInitiatedClassesImpl(impl, loader);
    }

    @MethodHookFor(method = "sun/instrument/InstrumentationImpl.getObjectSize(Ljava/lang/Object;)J")
    public static long getObjectSize(@SuppressWarnings("unused") Tag tag, InstrumentationImpl impl, Object objectToSize) {
        return AgentGuestAccessor.getObjectSize(objectToSize);
    }

    @MethodHookFor(method = "sun/instrument/InstrumentationImpl.isModifiableClass(Ljava/lang/Class;)Z")
    public static boolean isModifiableClass(@SuppressWarnings("unused") Tag tag, InstrumentationImpl impl, Class<?> theClass) {
        return AgentGuestAccessor.isModifiableClass(theClass);
    }

    /**
     * Both capability queries read flags from the AgentInfo looked up for this impl.
     */
    @MethodHookFor(method = "sun/instrument/InstrumentationImpl.isRetransformClassesSupported()Z")
    public static boolean isRetransformClassesSupported(@SuppressWarnings("unused") Tag tag,
                                                        InstrumentationImpl impl) {
        JavaAgentImplJava5Plus.AgentInfo info = JavaAgentImplJava5Plus.getAgentInfo(impl);
        return info.canRetransform;
    }

    @MethodHookFor(method = "sun/instrument/InstrumentationImpl.isRedefineClassesSupported()Z")
    public static boolean isRedefineClassesSupported(@SuppressWarnings("unused") Tag tag, InstrumentationImpl impl) {
        JavaAgentImplJava5Plus.AgentInfo info = JavaAgentImplJava5Plus.getAgentInfo(impl);
        return info.canRedefine;
    }

    /**
     * The nativeAgent value is ignored; only the flag is recorded in the impl's AgentInfo.
     */
    @MethodHookFor(method = "sun/instrument/InstrumentationImpl.setHasRetransformableTransformers(JZ)V")
    public static void setHasRetransformableTransformers(@SuppressWarnings("unused") Tag tag, InstrumentationImpl impl, long nativeAgent, boolean has) {
        JavaAgentImplJava5Plus.AgentInfo info = JavaAgentImplJava5Plus.getAgentInfo(impl);
        info.hasRetransformableTransformers = has;
    }

    /**
     * As above, only the boolean is stored, in info.hasTransformers.
     */
    @MethodHookFor(method = "sun/instrument/InstrumentationImpl.setHasTransformers(JZ)V")
    public static void setHasTransformers(@SuppressWarnings("unused") Tag tag, InstrumentationImpl impl, long nativeAgent,
            boolean has) {
        JavaAgentImplJava5Plus.AgentInfo info = JavaAgentImplJava5Plus.getAgentInfo(impl);
        info.hasTransformers = has;
    }

    /**
     * Retransformation is built on redefinition: the current bytecode of each class becomes a new
     * ClassDefinition and goes through the same transform-then-redefine path.
     */
    @MethodHookFor(method = "sun/instrument/InstrumentationImpl.retransformClasses([Ljava/lang/Class;)V")
    public static void retransformClasses(@SuppressWarnings("unused") Tag tag,
                                          InstrumentationImpl impl, Class<?>[] classes)
            throws UnmodifiableClassException {
        if (classes == null) {
            throw new NullPointerException();
        }
        // Primitive and array classes are rejected, naming the class, before any work starts. A
        // null element throws NullPointerException at the isPrimitive call.
        for (Class clazz: classes) {
            if (clazz.isPrimitive() || clazz.isArray()) {
                throw new UnmodifiableClassException(clazz.getName());
            }
        }
        ClassDefinition[] newDefs = new ClassDefinition[classes.length];
        for (int i = 0; i < classes.length; i++) {
            // When no bytecode is available the slot stays null, and redefineClassesImpl skips it.
            byte[] bytecode = getBytecodeForClass(classes[i]);
            if (bytecode != null) {
                newDefs[i] = new ClassDefinition(classes[i], bytecode);
            }
        }
        // This method declares only UnmodifiableClassException, so a ClassNotFoundException is
        // rethrown as NoClassDefFoundError carrying the same message.
        try {
            redefineClassesImpl(newDefs);
        } catch (ClassNotFoundException failed) {
            throw new NoClassDefFoundError(failed.getMessage());
        }

    }

    /**
     * Only the jar's path name is passed on; the two append hooks differ only in their AppendJarTo
     * target.
     */
    @MethodHookFor(method = "sun/instrument/InstrumentationImpl.appendToBootstrapClassLoaderSearch(Ljava/util/jar/JarFile;)V")
    public static void appendToBootstrapClassLoaderSearch(@SuppressWarnings("unused") Tag tag,
                                                          InstrumentationImpl impl,
                                                          JarFile jarFile) {
        JavaAgentImplJava5Plus.addToClassPath(jarFile.getName(), false,
                JavaAgentImplJava5Plus.AppendJarTo.BOOTSTRAP_CLASS_LOADER);
    }

    @MethodHookFor(method = "sun/instrument/InstrumentationImpl.appendToSystemClassLoaderSearch(Ljava/util/jar/JarFile;)V")
    public static void appendToSystemClassLoaderSearch(@SuppressWarnings("unused") Tag tag,
                                                       InstrumentationImpl impl,
                                                       JarFile jarFile) {
        JavaAgentImplJava5Plus.addToClassPath(jarFile.getName(), false,
                JavaAgentImplJava5Plus.AppendJarTo.APPEND_TO_CLASS_PATH_FOR_INSTRUMENTATION_METHOD);
    }

    /**
     * The prefixes and the retransformable flag are accepted and ignored.
     */
    @MethodHookFor(method = "sun/instrument/InstrumentationImpl.setNativeMethodPrefixes(J[Ljava/lang/String;Z)V")
    public static void setNativeMethodPrefixes(@SuppressWarnings("unused") Tag tag,
                                               InstrumentationImpl impl,
                                               long nativeAgent,
                                               String[] prefixes,
                                               boolean isRetransformable) {
        //nothing to do here
    }

    static {
        // The newer signature returns TransformerInfo[] and the older returns
        // ClassFileTransformer[]. Both are arrays, so getTransformerCount casts either to Object[]
        // and reads its length.
        MethodAccess getSnapshotTransformerListJava6Plus = new MethodAccess(BuiltInSelfTest.INSTRUMENTATION,
                "sun/instrument/TransformerManager.getSnapshotTransformerList()[Lsun/instrument/TransformerManager$TransformerInfo;");
        MethodAccess getSnapshotTransformerListJava5Minus = new MethodAccess(BuiltInSelfTest.INSTRUMENTATION,
                "sun/instrument/TransformerManager.getSnapshotTransformerList()[Ljava/lang/instrument/ClassFileTransformer;");
        if (getSnapshotTransformerListJava6Plus.isSupported()) {
            GET_SNAPSHOT_TRANSFORMER_LIST = getSnapshotTransformerListJava6Plus;
        } else {
            GET_SNAPSHOT_TRANSFORMER_LIST = getSnapshotTransformerListJava5Minus;
        }
    }

    /**
     * The arguments are not forwarded: every instance is built with address 0 and both flags
     * false.
     */
    static InstrumentationImpl newInstrumentationImpl(long dummyAddress, boolean supportRedefine,
                                                      boolean supportNativeMethodPrefix) {
        return newInstrumentationImpl0(0, false, false);
    }

    /**
     * Delegates so that the version choice and the non-public call stay inside PrivilegedAccessor.
     */
    static byte[] transform(InstrumentationImpl impl, ClassLoader loader, String classname,
                            Class classBeingRedefined, ProtectionDomain domain, byte[] data,
                            boolean isRetransformer) {
        return PrivilegedAccessor.transform(impl, loader, classname, classBeingRedefined, domain, data,
                isRetransformer);
    }

    static int getTransformerCount(InstrumentationImpl impl) {
        return PrivilegedAccessor.getTransformerCount(impl);
    }



    /**
     * Picks the constructor by isSupported. The two-argument form drops supportNativeMethodPrefix.
     */
    private static InstrumentationImpl newInstrumentationImpl0(long dummyAddress, boolean supportRedefine,
                                                      boolean supportNativeMethodPrefix) {
        if (INSTRUMENTATION_IMPL_JAVA6PLUS.isSupported()) {
            return INSTRUMENTATION_IMPL_JAVA6PLUS.newInstance(dummyAddress ,
                    supportRedefine, supportNativeMethodPrefix);
        } else {
            return INSTRUMENTATION_IMPL_JAVA5MINUS.newInstance(dummyAddress,
                    supportRedefine);
        }
    }

    /**
     * Groups the direct accesses to members of InstrumentationImpl, TransformerManager and
     * ClassLoader that the outer class needs.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static byte[] transform(InstrumentationImpl impl, ClassLoader loader, String classname,
                                Class classBeingRedefined, ProtectionDomain domain, byte[] data,
                                boolean isRetransformer) {
            // The older form has no isRetransformer parameter, so that flag is dropped on that
            // path.
            if (TRANSFORM_JAVA6PLUS.isSupported()) {
                return (byte[])TRANSFORM_JAVA6PLUS.invoke(impl, loader, classname, classBeingRedefined, domain, data,
                        isRetransformer);
            } else {
                return (byte[])TRANSFORM_JAVA5MINUS.invoke(impl, loader, classname, classBeingRedefined, domain, data);
            }
        }

        /**
         * Sums the snapshot sizes of both managers, and a manager that is null or absent adds 0.
         * For example, 2 ordinary and 1 retransformable transformers give 3. The ordinary list is
         * read through the probed handle; the retransformable one is read by a direct call.
         */
        static int getTransformerCount(InstrumentationImpl impl) {
            int count = 0;
            if (impl.mTransformerManager != null) {
                count += ((Object [])GET_SNAPSHOT_TRANSFORMER_LIST.invoke(impl.mTransformerManager)).length;
            }
            if (M_RETRANSFORMABLE_TRANSFORMER_MANAGER.isSupported()) {
                TransformerManager mRetransfomableTransformerManager =
                        M_RETRANSFORMABLE_TRANSFORMER_MANAGER.getObject(impl);
                if (mRetransfomableTransformerManager != null) {
                    count += super$getSnapshotTransformerList(mRetransfomableTransformerManager).length;
                }
            }
            return count;
        }

        static ClassLoader getBootstrapClassLoader() {
            return ClassLoader.bootstrapClassLoader;
        }

        static ClassLoaderBackend getBackend(ClassLoader loader) {
            return loader.attachedBackend;
        }

        private static TransformerManager.TransformerInfo[] super$getSnapshotTransformerList(TransformerManager manager) {
            return manager.getSnapshotTransformerList();
        }
    }
}
