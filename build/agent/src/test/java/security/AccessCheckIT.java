package security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** The build's access check (build.AccessCheck) refuses JDK references that fail at run time. */
class AccessCheckIT {
    @TempDir
    Path dir;

    /** A class that builds the JDK's package-private CompoundEnumeration and calls the private AssertionError(String). */
    private static byte[] reaching(String name, String superName) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, superName, null);
        writer.visitSource(name.substring(name.lastIndexOf('/') + 1) + ".java", null);
        MethodVisitor m = writer.visitMethod(Opcodes.ACC_STATIC, "run", "()V", null, null);
        m.visitCode();
        m.visitTypeInsn(Opcodes.NEW, "java/lang/CompoundEnumeration");
        m.visitInsn(Opcodes.POP);
        m.visitTypeInsn(Opcodes.NEW, "java/lang/AssertionError");
        m.visitInsn(Opcodes.DUP);
        m.visitLdcInsn("failed");
        m.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/AssertionError", "<init>", "(Ljava/lang/String;)V", false);
        m.visitInsn(Opcodes.ATHROW);
        m.visitMaxs(0, 0);
        m.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    /** Ordinary classes, a class nested in a PrivilegedAccessor class among them, are refused; the PrivilegedAccessor class passes. */
    @Test
    void onlyPrivilegedAccessorsReachHiddenJdkMembers() throws Exception {
        Path jar = dir.resolve("test.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            String[][] classes = {{"app/Plain", "java/lang/Object"}, {"app/Access", "sylara/unsafe/PrivilegedAccessor"},
                {"app/Access$1", "java/lang/Object"}};
            for (String[] c : classes) {
                out.putNextEntry(new JarEntry(c[0] + ".class"));
                out.write(reaching(c[0], c[1]));
            }
        }
        File root = Agent.HOME.getAbsoluteFile().getParentFile();
        Agent.Run run = Agent.java(dir, "-cp", new File(root, "build/tools/target/classes") + File.pathSeparator
            + new File(Agent.HOME, "core.jar"), "build.AccessCheck", jar.toString());
        assertEquals(1, run.exit, run.out);
        for (String c : new String[] {"app/Plain", "app/Access$1"}) {
            assertTrue(run.out.contains(c + ".run): refers to java/lang/CompoundEnumeration, which is not public"), run.out);
            assertTrue(run.out.contains(c + ".run): refers to java/lang/AssertionError.<init>(Ljava/lang/String;)V, which is private"), run.out);
        }
        assertFalse(run.out.contains("app/Access.run"), run.out);
    }
}
