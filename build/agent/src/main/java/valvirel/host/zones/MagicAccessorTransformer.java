package valvirel.host.zones;

import sylara.unsafe.Inaccessible;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;

/**
 * Makes the classes that extend sylara.unsafe.PrivilegedAccessor exempt from the JVM's access
 * checks: as PrivilegedAccessor loads, its superclass becomes the JDK's MagicAccessorImpl, whose
 * subclasses the JVM lets reach any class and member. From Java 9 the JVM allows a superclass of
 * jdk.internal.reflect only to classes of the boot loader: PrivilegedAccessor is one (the agent's
 * jars are on the boot class path), so its subclasses keep it as their superclass and are exempt
 * whichever loader defines them, the container's BootstrapClassLoader too.
 */
@Inaccessible
public final class MagicAccessorTransformer implements ClassFileTransformer {

    private static final String PRIVILEGED_ACCESSOR = "sylara/unsafe/PrivilegedAccessor";
    private static final String MAGIC_ACCESSOR_IMPL = JREInfo.getHostInfo().isJava8Minus() ?
            "sun/reflect/MagicAccessorImpl" : "jdk/internal/reflect/MagicAccessorImpl";

    private static boolean initialized;

    private MagicAccessorTransformer() {
    }

    /**
     * Installs the transformer once; classes loaded from then on are rewritten.
     */
    public static synchronized void initialize(Instrumentation api) {
        if (initialized) {
            return;
        }
        initialized = true;
        api.addTransformer(new MagicAccessorTransformer());
        VMLog.info(LogCategory.HOSTINIT, "PrivilegedAccessor now extends " + MAGIC_ACCESSOR_IMPL);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // A loaded class keeps its superclass, so only new definitions are rewritten.
        if (classBeingRedefined != null || classfileBuffer == null) {
            return null;
        }
        try {
            ClassReader reader = new ClassReader(classfileBuffer);
            if (!PRIVILEGED_ACCESSOR.equals(reader.getClassName())) {
                return null;
            }
            ClassWriter writer = new ClassWriter(reader, 0);
            reader.accept(new SuperclassRewriter(writer, reader.getSuperName()), 0);
            return writer.toByteArray();
        }
        catch (Throwable failed) {
            // A transformer's exception would be dropped by the JVM; the class then loads unchanged.
            VMLog.error(LogCategory.HOSTINIT, failed);
            return null;
        }
    }

    /**
     * Replaces the superclass and the constructor calls to it.
     */
    private static final class SuperclassRewriter extends ClassVisitor {

        private final String superName;

        SuperclassRewriter(ClassVisitor next, String superName) {
            super(Opcodes.ASM9, next);
            this.superName = superName;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            super.visit(version, access, name, signature, MAGIC_ACCESSOR_IMPL, interfaces);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
            if (!"<init>".equals(name)) {
                return mv;
            }
            return new MethodVisitor(Opcodes.ASM9, mv) {
                @Override
                public void visitMethodInsn(int opcode, String owner, String methodName, String methodDescriptor, boolean isInterface) {
                    if (opcode == Opcodes.INVOKESPECIAL && superName.equals(owner) && "<init>".equals(methodName)) {
                        owner = MAGIC_ACCESSOR_IMPL;
                    }
                    super.visitMethodInsn(opcode, owner, methodName, methodDescriptor, isInterface);
                }
            };
        }
    }
}
