package valvirel.core.env;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;

/**
 * On Java 9+ relaxes the method handle access checks of sun.invoke.util.VerifyAccess for the
 * agent's own classes, so their lookups may reach non-public JDK members.
 */
public final class JdkVerifyAccessTransformer implements ClassFileTransformer {
  private static final String VERIFY_ACCESS = "sun/invoke/util/VerifyAccess";

  private JdkVerifyAccessTransformer() {
  }

  public static void install(final Instrumentation api) {
    if (!JREInfo.getHostInfo().isJava9Plus()) return;
    try {
      api.addTransformer(new JdkVerifyAccessTransformer(), true);
      api.retransformClasses(Class.forName(VERIFY_ACCESS.replace('/', '.'), false, null));
    } catch (Throwable t) {
      BuiltInSelfTest.ENVIRONMENT.failIfEnabled(t);
    }
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer) {
    if (loader != null || !VERIFY_ACCESS.equals(className) || classfileBuffer == null) return null;
    try {
      final ClassReader reader = new ClassReader(classfileBuffer);
      final ClassWriter writer = new ClassWriter(reader, 0);
      reader.accept(new ClassVisitor(Opcodes.ASM7, writer) {
        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
          final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
          // The lookup class is parameter 3 of isMemberAccessible and 1 of isClassAccessible.
          final int lookupClass = "isMemberAccessible".equals(name) ? 3 : "isClassAccessible".equals(name) ? 1 : -1;
          if (lookupClass < 0 || (access & Opcodes.ACC_STATIC) == 0 || !desc.endsWith(")Z")) return mv;
          return new MethodVisitor(Opcodes.ASM7, mv) {
            @Override
            public void visitCode() {
              super.visitCode();
              final Label checked = new Label();
              super.visitVarInsn(Opcodes.ALOAD, lookupClass);
              super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
              super.visitLdcInsn(ProGuardNames.VALVIREL_CORE_PACKAGE + ".");
              super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z", false);
              super.visitJumpInsn(Opcodes.IFEQ, checked);
              super.visitInsn(Opcodes.ICONST_1);
              super.visitInsn(Opcodes.IRETURN);
              super.visitLabel(checked);
              super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
              super.visitMaxs(Math.max(maxStack, 2), maxLocals);
            }
          };
        }
      }, 0);
      return writer.toByteArray();
    } catch (Throwable t) {
      BuiltInSelfTest.ENVIRONMENT.failIfEnabled(t);
      return null;
    }
  }
}
