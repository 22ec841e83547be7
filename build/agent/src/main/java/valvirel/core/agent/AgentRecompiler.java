package valvirel.core.agent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassWriterVisitor;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.FieldInjector;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.recompiler.ReentrantQueue;
import valvirel.core.utils.InstrumentationUtils;
import valvirel.core.utils.MethodAccess;

/**
 * The recompiler of the agent: rewrites application and JDK classes as the JVM loads or
 * retransforms them, through a ClassFileTransformer. Classes cannot gain members on
 * retransformation, so no members are injected and hook signatures stay untyped.
 */
public final class AgentRecompiler extends Recompiler {

    /** Reflective accessor for the protected ClassLoader.defineClass, created on first use. */
    private static MethodAccess defineClass;

    /** The environment whose consumers are run; set by start. */
    private AgentEnvironment environment;

    public AgentRecompiler(Instrumentation api) {
        super(api);
    }

    @Override
    protected void init() {
    }

    /**
     * Registers the hooks of the environment's trampolines, installs the class file transformer
     * and retransforms the already loaded classes that carry hooks.
     */
    void start(AgentEnvironment env) {
        this.environment = env;
        env.addTrampolines();
        InstrumentationUtils.addTransformerJava6Plus(instAPI, new Transformer(), true);

        final List<Class> hooked = new ArrayList<Class>();
        for (Class clazz : getAllLoadedClasses()) {
            final String slashName = clazz.getName().replace('.', '/');
            if ((getMethodHook(slashName) != null || getCallerHook(slashName) != null || getInvokeHook(slashName) != null)
                    && isTransformableClass(clazz)) {
                hooked.add(clazz);
            }
        }
        if (!hooked.isEmpty()) {
            reloadAll(makeContainerForClasses(hooked));
        }
    }

    @Override
    protected ClassConsumer[] getClassConsumers() {
        return environment.getClassConsumers();
    }

    @Override
    protected MethodConsumer[] getMethodConsumers() {
        return environment.getMethodConsumers();
    }

    @Override
    protected FieldConsumer[] getFieldConsumers() {
        return environment.getFieldConsumers();
    }

    @Override
    protected ClassWriterVisitor makeClassWriter(ReentrantClassVisitor rawRewriter) {
        return new ClassWriterVisitor(rawRewriter);
    }

    @Override
    public Class[] getAllLoadedClasses() {
        return instAPI.getAllLoadedClasses();
    }

    @Override
    public ClassFileInfo getBytecodeForClass(Class clazz) {
        final ClassLoader loader = clazz.getClassLoader();
        if (loader == null) {
            return null;
        }
        try {
            final InputStream input = loader.getResourceAsStream(clazz.getName().replace('.', '/') + ".class");
            if (input == null) {
                return null;
            }
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) >= 0;) {
                    out.write(buffer, 0, read);
                }
                return new ClassFileInfo(out.toByteArray());
            } finally {
                input.close();
            }
        } catch (java.io.IOException e) {
            VMLog.errorWithTrace(LOG_CATEGORY, e);
            return null;
        }
    }

    @Override
    public void reloadAll(Set<Class> classes) {
        final List<Class> transformable = new ArrayList<Class>(classes.size());
        for (Class clazz : classes) {
            if (isTransformableClass(clazz)) {
                transformable.add(clazz);
            }
        }
        if (!transformable.isEmpty()) {
            InstrumentationUtils.retransformClasses(instAPI, transformable.toArray(new Class[transformable.size()]));
        }
    }

    @Override
    public Class recompileAndDefineClass(ClassLoader loader, String defName, ClassFileInfo classFile, boolean instrument) throws Exception {
        final byte[] code = instrument ? recompileClass(loader, defName, null, classFile) : classFile.getBytesTrimmed();
        if (defineClass == null) {
            defineClass = new MethodAccess("java/lang/ClassLoader.defineClass(Ljava/lang/String;[BII)Ljava/lang/Class;");
        }
        return (Class) defineClass.invoke(loader, defName.replace('/', '.'), code, 0, code.length);
    }

    @Override
    public byte[] recompileClass(ClassLoader loader, String defName, Class context, ClassFileInfo classFile) throws Exception {
        // doDefine is false: the JVM defines the class from the bytes the transformer returns.
        return ReentrantQueue.enqueueClass(this, ClassLoaderSupport.asClassLoaderReference(loader), context, defName, classFile, false, false).getRecompiledClassFile();
    }

    @Override
    public boolean useTypedHookSignatures() {
        // The trampolines live in the bootstrap loader, where the agent's hook types are not visible.
        return false;
    }

    @Override
    public boolean useInjectedMembers(String className) {
        // Retransformation may not add fields or methods to a loaded class.
        return false;
    }

    @Override
    public boolean isInjectedField(Field reflectField) {
        return FieldInjector.isInjectedField(reflectField);
    }

    @Override
    public boolean isInjectedMethod(Method reflectMethod) {
        // No methods are injected, see useInjectedMembers.
        return false;
    }

    @Override
    public int getModifiers(Method method) {
        return method.getModifiers();
    }

    /** Rewrites each transformable class as it is loaded or retransformed. */
    private final class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                ProtectionDomain protectionDomain, byte[] classfileBuffer) {
            if (className == null || classfileBuffer == null) {
                return null;
            }
            try {
                if (classBeingRedefined != null && !isTransformableClass(classBeingRedefined)) {
                    return null;
                }
                final ClassFileInfo classFile = new ClassFileInfo(classfileBuffer);
                if (!isTransformableClass(loader, classFile)) {
                    return null;
                }
                return recompileClass(loader, className, classBeingRedefined, classFile);
            } catch (Throwable failed) {
                // A transformer must not throw; the class is then loaded unchanged.
                BuiltInSelfTest.RECOMPILER.failIfEnabled(failed);
                return null;
            }
        }
    }
}
