package build;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The second compile pass. The first compiles every source against the opened JDK (jdk-public.jar),
 * where javac may bind to JDK members that are not public. This one compiles again, against the
 * plain JDK with the first pass's classes on the class path, every source file that holds no class
 * extending sylara.unsafe.PrivilegedAccessor (nested ones included): only those classes may reach
 * JDK members that are not public. Its classes replace the first pass's.
 * Arguments: the classes folder, the compile-only stubs folder, the class path, the source roots.
 */
public final class PlainBinding {
    private static final String PRIVILEGED_ACCESSOR = "sylara/unsafe/PrivilegedAccessor";

    public static void main(String[] args) throws IOException {
        Path classes = Path.of(args[0]);
        // Each class's superclass and its source file (package folder and name).
        Map<String, String> superOf = new HashMap<>();
        Map<String, String> sourceOf = new HashMap<>();
        Map<String, List<Path>> classFilesOf = new HashMap<>();
        List<Path> classFiles;
        try (Stream<Path> s = Files.walk(classes)) {
            classFiles = s.filter(p -> p.toString().endsWith(".class")).toList();
        }
        for (Path file : classFiles) {
            new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                String name;

                @Override
                public void visit(int version, int access, String n, String sig, String sup, String[] itf) {
                    name = n;
                    superOf.put(n, sup);
                }

                @Override
                public void visitSource(String source, String debug) {
                    String key = name.substring(0, name.lastIndexOf('/') + 1) + source;
                    sourceOf.put(name, key);
                    classFilesOf.computeIfAbsent(key, k -> new ArrayList<>()).add(file);
                }
            }, ClassReader.SKIP_CODE);
        }
        Set<String> privileged = new HashSet<>();
        for (String c : superOf.keySet()) {
            for (String s = superOf.get(c); s != null; s = superOf.get(s)) {
                if (PRIVILEGED_ACCESSOR.equals(s)) {
                    privileged.add(sourceOf.get(c));
                    break;
                }
            }
        }
        List<String> sources = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            Path root = Path.of(args[i]);
            try (Stream<Path> s = Files.walk(root)) {
                for (Path p : s.filter(f -> f.toString().endsWith(".java")).toList()) {
                    String key = root.relativize(p).toString().replace('\\', '/');
                    if (!privileged.contains(key)) {
                        sources.add(p.toString());
                        for (Path old : classFilesOf.getOrDefault(key, List.of())) {
                            Files.delete(old);
                        }
                    }
                }
            }
        }
        List<String> options = new ArrayList<>(List.of("-source", "8", "-target", "8", "-encoding", "UTF-8", "-g",
                "-nowarn", "-Xlint:-options", "-Xmaxerrs", "10000",
                // The JDK's internal packages are seen as the opened JDK shows them; access stays as in the JDK.
                "-XDignore.symbol.file", "-Xbootclasspath/p:" + args[1],
                "-classpath", classes + java.io.File.pathSeparator + args[2], "-sourcepath", "", "-d", classes.toString()));
        options.addAll(sources);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        System.out.println("Compiling " + sources.size() + " source files against the plain JDK; "
                + privileged.size() + " that hold PrivilegedAccessor classes keep the opened JDK's binding");
        if (javac.run(null, null, null, options.toArray(new String[0])) != 0) {
            System.exit(1);
        }
    }
}
