package valvirel.host.zones.recompiler;

import valvirel.core.recompiler.FieldInjector;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import valvirel.core.armr.patch.PatchRuleConsumer;
import valvirel.core.config.VMLog;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.jaf.sql.SQLIBackend;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassWriterVisitor;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.recompiler.ReentrantClassVisitor;
import valvirel.core.recompiler.ReentrantQueue;
import valvirel.core.recompiler.UncatchableThrowablesConsumer;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.ClassLoaderBackend;

/**
 * The recompiler of the container: rewrites the guest classes that the host class loaders define,
 * renaming the guest's java.* classes (ClassWriterRenamer) and running the guest consumers.
 */
public final class GuestRecompiler extends Recompiler {

    private ClassConsumer[] classConsumers;
    private MethodConsumer[] methodConsumers;
    private FieldConsumer[] fieldConsumers;

    public GuestRecompiler(Instrumentation api) {
        super(api);
    }

    /** Retrieve the installed guest recompiler. */
    public static GuestRecompiler getRecompiler() {
        return (GuestRecompiler) Recompiler.getRecompiler();
    }

    @Override
    protected void init() {
        classConsumers = new ClassConsumer[] {
                (ClassConsumer) UnsafeUtils.allocateInstance(AnnotationClassLoaderConsumer.class),
                (ClassConsumer) UnsafeUtils.allocateInstance(LunicoreInnerClassConsumer.class),
                (ClassConsumer) UnsafeUtils.allocateInstance(LunicoreInterfaceConsumer.class),
                (ClassConsumer) UnsafeUtils.allocateInstance(ValvirelClassAbstractModifierConsumer.class),
        };
        // The patch rules and the hidden exceptions reach guest code as they reach an application
        // in agent mode, through the trampolines that ElevateEnvironment registers for them.
        methodConsumers = new MethodConsumer[] {
                (MethodConsumer) UnsafeUtils.allocateInstance(PatchRuleConsumer.class),
                SQLIBackend.IS_UNCATCHABLE_THROWABLE_ENABLED
                        ? (MethodConsumer) UnsafeUtils.allocateInstance(UncatchableThrowablesConsumer.class) : null,
                (MethodConsumer) UnsafeUtils.allocateInstance(IntrinsicImplConsumer.class),
                (MethodConsumer) UnsafeUtils.allocateInstance(LunicoreDefaultInterfaceMethodConsumer.class),
                (MethodConsumer) UnsafeUtils.allocateInstance(LunicoreHookConsumer.class),
                (MethodConsumer) UnsafeUtils.allocateInstance(StacklessExceptionConsumer.class),
        };
        fieldConsumers = new FieldConsumer[0];
    }

    @Override
    public Class[] getAllLoadedClasses() {
        return instAPI.getAllLoadedClasses();
    }

    @Override
    public ClassFileInfo getBytecodeForClass(Class clazz) {
        final ClassLoader loader = clazz.getClassLoader();
        if (!(loader instanceof ClassLoaderBackend)) {
            return null;
        }
        try {
            final byte[] code = ((ClassLoaderBackend) loader).getResourceForHost(clazz.getName().replace('.', '/') + ".class");
            return code == null ? null : new ClassFileInfo(code);
        } catch (java.io.IOException e) {
            VMLog.errorWithTrace(LOG_CATEGORY, e);
            return null;
        }
    }

    @Override
    protected ClassWriterVisitor makeClassWriter(ReentrantClassVisitor rawRewriter) {
        return new ClassWriterRenamer(rawRewriter);
    }

    @Override
    protected ClassConsumer[] getClassConsumers() {
        return classConsumers;
    }

    @Override
    protected MethodConsumer[] getMethodConsumers() {
        return methodConsumers;
    }

    @Override
    protected FieldConsumer[] getFieldConsumers() {
        return fieldConsumers;
    }

    @Override
    public void reloadAll(Set<Class> classes) {
        final List<ClassDefinition> definitions = new ArrayList<ClassDefinition>();
        for (Class clazz : classes) {
            final ClassFileInfo info = getBytecodeForClass(clazz);
            if (info == null) {
                continue;
            }
            try {
                definitions.add(new ClassDefinition(clazz, recompileClass(clazz.getClassLoader(), clazz.getName(), clazz, info)));
            } catch (Exception e) {
                VMLog.errorWithTrace(LOG_CATEGORY, e);
            }
        }
        try {
            instAPI.redefineClasses(definitions.toArray(new ClassDefinition[definitions.size()]));
        } catch (Exception e) {
            VMLog.errorWithTrace(LOG_CATEGORY, e);
        }
    }

    @Override
    public Class recompileAndDefineClass(ClassLoader loader, String defName, ClassFileInfo classFile, boolean instrument) throws Exception {
        return ReentrantQueue.enqueueClass(this, (ClassLoaderReference) loader, null, defName, classFile, !instrument, true).getDefinedClass();
    }

    /** Rewrite and define a guest class for the given host class loader. */
    public Class recompileAndDefineClass(ClassLoader loader, String name, byte[] b, int off, int len, boolean isValvirelClass) throws Exception {
        return ReentrantQueue.enqueueClass(this, (ClassLoaderReference) loader, null, name, new ClassFileInfo(b, off, len), isValvirelClass, true).getDefinedClass();
    }

    @Override
    public byte[] recompileClass(ClassLoader loader, String defName, Class context, ClassFileInfo classFile) throws Exception {
        return ReentrantQueue.enqueueClass(this, (ClassLoaderReference) loader, context, defName, classFile, false, false).getRecompiledClassFile();
    }

    /** Rewrite the class file of a loaded guest class, for its redefinition. */
    public byte[] recompileClass(Class clazz, byte[] b, int off, int len) throws Exception {
        return recompileClass(clazz.getClassLoader(), clazz.getName(), clazz, new ClassFileInfo(b, off, len));
    }

    @Override
    public boolean useTypedHookSignatures() {
        return true;
    }

    @Override
    public boolean useInjectedMembers(String className) {
        return true;
    }

    @Override
    public boolean isInjectedField(Field reflectField) {
        return FieldInjector.isInjectedField(reflectField);
    }

    @Override
    public boolean isInjectedMethod(Method reflectMethod) {
        return ClassFileInfo.isSynthetic(reflectMethod.getModifiers());
    }

    @Override
    public int getModifiers(Method method) {
        return method.getModifiers();
    }
}
