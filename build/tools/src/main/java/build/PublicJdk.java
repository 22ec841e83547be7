package build;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Writes the running JDK's classes to a jar with every class and member public and non-final, the
 * boot class path of the first compile pass (compile only; nothing of it ships; see PlainBinding).
 * Constant fields keep final so that javac still folds them.
 */
public final class PublicJdk {
    private static final int HIDDEN = Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED;

    static int open(int access) {
        return (access & ~HIDDEN & ~Opcodes.ACC_FINAL) | Opcodes.ACC_PUBLIC;
    }

    public static void main(String[] args) throws IOException {
        FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
        Path out = Path.of(args[0]);
        Files.createDirectories(out.getParent());
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(out.toFile()));
             Stream<Path> files = Files.walk(jrt.getPath("/modules"))) {
            for (Iterator<Path> it = files.iterator(); it.hasNext();) {
                Path p = it.next();
                String name = p.toString();
                if (!name.endsWith(".class") || name.endsWith("module-info.class")) {
                    continue;
                }
                String entry = name.substring(name.indexOf('/', "/modules/".length()) + 1);
                jar.putNextEntry(new JarEntry(entry));
                jar.write(opened(Files.readAllBytes(p)));
                jar.closeEntry();
            }
        }
    }

    static byte[] opened(byte[] bytes) {
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String sig, String sup, String[] itf) {
                super.visit(version, open(access), name, sig, sup, itf);
            }

            @Override
            public void visitPermittedSubclass(String permittedSubclass) {
            }

            @Override
            public void visitInnerClass(String name, String outer, String inner, int access) {
                super.visitInnerClass(name, outer, inner, open(access));
            }

            @Override
            public FieldVisitor visitField(int access, String name, String desc, String sig, Object value) {
                int opened = value != null ? (access & ~HIDDEN) | Opcodes.ACC_PUBLIC : open(access);
                return super.visitField(opened, name, desc, sig, value);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                return super.visitMethod(open(access), name, desc, sig, ex);
            }
        }, ClassReader.SKIP_CODE);
        return writer.toByteArray();
    }
}
