package build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Makes public, in a jar that holds ASM, the few ASM members that the agent reaches and stock ASM
 * hides: the MethodWriter class and its accessFlags field, and ClassReader.readUtf(int,int,char[]).
 */
public final class OpenAsm {
    public static void main(String[] args) throws IOException {
        Path jarPath = Path.of(args[0]);
        Path tmp = jarPath.resolveSibling(jarPath.getFileName() + ".tmp");
        try (JarFile in = new JarFile(jarPath.toFile());
             JarOutputStream out = new JarOutputStream(Files.newOutputStream(tmp))) {
            for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
                JarEntry entry = e.nextElement();
                byte[] bytes;
                try (InputStream s = in.getInputStream(entry)) {
                    bytes = s.readAllBytes();
                }
                if (entry.getName().equals("org/objectweb/asm/MethodWriter.class")
                        || entry.getName().equals("org/objectweb/asm/ClassReader.class")) {
                    bytes = open(bytes);
                }
                out.putNextEntry(new JarEntry(entry.getName()));
                out.write(bytes);
                out.closeEntry();
            }
        }
        Files.move(tmp, jarPath, StandardCopyOption.REPLACE_EXISTING);
    }

    static byte[] open(byte[] bytes) {
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String sig, String sup, String[] itf) {
                super.visit(version, name.endsWith("MethodWriter") ? PublicJdk.open(access) : access, name, sig, sup, itf);
            }

            @Override
            public FieldVisitor visitField(int access, String name, String desc, String sig, Object value) {
                return super.visitField(name.equals("accessFlags") ? PublicJdk.open(access) : access, name, desc, sig, value);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                boolean open = name.equals("readUtf") && desc.equals("(II[C)Ljava/lang/String;");
                return super.visitMethod(open ? PublicJdk.open(access) : access, name, desc, sig, ex);
            }
        }, 0);
        return writer.toByteArray();
    }
}
