package build;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The build check that the agent's jars refer to no JDK class or member that they may not reach at
 * run time: a class, field or method that is not public to them, a final JDK class extended or a
 * final JDK method overridden. Classes that extend sylara.unsafe.PrivilegedAccessor are exempt (the
 * agent makes them exempt from the JVM's access checks); the agent opens the JDK's modules, so
 * module exports are not checked. A JDK class or member that the running JDK lacks is left alone:
 * the code reaches some only on the older JDKs that have them.
 * Arguments: the jars to check. Fails (exit 1) listing each reference.
 */
public final class AccessCheck {
    private static final String PRIVILEGED_ACCESSOR = "sylara/unsafe/PrivilegedAccessor";

    /** A class as the JVM sees it: access, supertypes and members (name + descriptor to access). */
    static final class Info {
        final boolean jdk;
        int version;
        int access;
        String superName;
        String[] interfaces;
        final Map<String, Integer> fields = new HashMap<>();
        final Map<String, Integer> methods = new HashMap<>();

        Info(byte[] bytes, boolean jdk) {
            this.jdk = jdk;
            new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public void visit(int version, int acc, String name, String sig, String sup, String[] itf) {
                    Info.this.version = version & 0xFFFF;
                    access = acc;
                    superName = sup;
                    interfaces = itf;
                }

                @Override
                public FieldVisitor visitField(int acc, String name, String desc, String sig, Object value) {
                    fields.put(name + ":" + desc, acc);
                    return null;
                }

                @Override
                public MethodVisitor visitMethod(int acc, String name, String desc, String sig, String[] ex) {
                    methods.put(name + desc, acc);
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        }
    }

    private final Map<String, byte[]> project = new HashMap<>();
    private final Map<String, Optional<Info>> infos = new HashMap<>();
    private final TreeSet<String> faults = new TreeSet<>();

    public static void main(String[] args) throws IOException {
        AccessCheck check = new AccessCheck();
        for (String jar : args) {
            try (JarFile file = new JarFile(jar)) {
                for (JarEntry entry : file.stream().toList()) {
                    String name = entry.getName();
                    if (name.endsWith(".class") && !name.endsWith("module-info.class")) {
                        try (InputStream in = file.getInputStream(entry)) {
                            check.project.put(name.substring(0, name.length() - 6), in.readAllBytes());
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, byte[]> c : check.project.entrySet()) {
            if (!check.subclass(c.getKey(), PRIVILEGED_ACCESSOR)) {
                check.scan(c.getKey(), c.getValue());
            }
        }
        check.faults.forEach(System.err::println);
        if (!check.faults.isEmpty()) {
            System.err.println(check.faults.size() + " references to JDK classes or members that are not reachable at run time;"
                    + " only classes that extend " + PRIVILEGED_ACCESSOR + " may make them");
            System.exit(1);
        }
        System.out.println("Access check: " + check.project.size() + " classes, no unreachable JDK reference");
    }

    Info info(String name) {
        return infos.computeIfAbsent(name, n -> {
            try {
                byte[] bytes = project.get(n);
                if (bytes != null) {
                    return Optional.of(new Info(bytes, false));
                }
                try (InputStream in = ClassLoader.getPlatformClassLoader().getResourceAsStream(n + ".class")) {
                    return in == null ? Optional.empty() : Optional.of(new Info(in.readAllBytes(), true));
                }
            }
            catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }).orElse(null);
    }

    static String pkg(String name) {
        return name.substring(0, Math.max(0, name.lastIndexOf('/')));
    }

    boolean subclass(String c, String d) {
        for (; c != null; c = info(c) == null ? null : info(c).superName) {
            if (c.equals(d)) {
                return true;
            }
        }
        return false;
    }

    /** The class that declares the field or method, as the JVM resolves it from owner; null when unknown. */
    String resolve(String owner, String key, boolean field, TreeSet<String> seen) {
        Info i = info(owner);
        if (i == null || !seen.add(owner)) {
            return null;
        }
        if ((field ? i.fields : i.methods).containsKey(key)) {
            return owner;
        }
        if (!field && i.superName != null) {
            String d = resolve(i.superName, key, false, seen);
            if (d != null) {
                return d;
            }
        }
        for (String itf : i.interfaces) {
            String d = resolve(itf, key, field, seen);
            if (d != null) {
                return d;
            }
        }
        return field && i.superName != null ? resolve(i.superName, key, true, seen) : null;
    }

    void scan(String name, byte[] bytes) {
        Info self = info(name);
        checkClass(name, self.superName, name);
        Info sup = info(self.superName);
        if (sup != null && sup.jdk && (sup.access & Opcodes.ACC_FINAL) != 0) {
            faults.add(name + ": extends the final class " + self.superName);
        }
        for (String itf : self.interfaces) {
            checkClass(name, itf, name);
        }
        for (Map.Entry<String, Integer> m : self.methods.entrySet()) {
            if ((m.getValue() & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)) == 0 && !m.getKey().startsWith("<")) {
                for (String s = self.superName; s != null && info(s) != null; s = info(s).superName) {
                    Integer acc = info(s).methods.get(m.getKey());
                    if (acc != null && info(s).jdk && (acc & Opcodes.ACC_FINAL) != 0 && (acc & Opcodes.ACC_PRIVATE) == 0
                            && ((acc & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) != 0 || pkg(s).equals(pkg(name)))) {
                        faults.add(name + ": overrides the final method " + s + "." + m.getKey());
                    }
                }
            }
        }
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            String source = name;

            @Override
            public void visitSource(String file, String debug) {
                source = pkg(name).isEmpty() ? file : pkg(name) + "/" + file;
            }

            @Override
            public MethodVisitor visitMethod(int acc, String method, String desc, String sig, String[] ex) {
                return new MethodVisitor(Opcodes.ASM9) {
                    int line;

                    String at() {
                        return source + ":" + line + " (" + name + "." + method + ")";
                    }

                    @Override
                    public void visitLineNumber(int l, Label start) {
                        line = l;
                    }

                    @Override
                    public void visitTypeInsn(int opcode, String type) {
                        checkClass(name, type, at());
                    }

                    @Override
                    public void visitMultiANewArrayInsn(String desc, int dims) {
                        checkClass(name, desc, at());
                    }

                    @Override
                    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
                        if (type != null) {
                            checkClass(name, type, at());
                        }
                    }

                    @Override
                    public void visitLdcInsn(Object value) {
                        constant(value);
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String owner, String field, String fdesc) {
                        checkMember(name, owner, field + ":" + fdesc, true, opcode, at());
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String m, String mdesc, boolean itf) {
                        checkMember(name, owner, m + mdesc, false, opcode, at());
                    }

                    @Override
                    public void visitInvokeDynamicInsn(String n, String d, Handle bsm, Object... args) {
                        constant(bsm);
                        for (Object a : args) {
                            constant(a);
                        }
                    }

                    void constant(Object value) {
                        if (value instanceof Type && ((Type) value).getSort() != Type.METHOD) {
                            checkClass(name, ((Type) value).getInternalName(), at());
                        }
                        else if (value instanceof Handle) {
                            Handle h = (Handle) value;
                            boolean field = h.getTag() <= Opcodes.H_PUTSTATIC;
                            int opcode = h.getTag() == Opcodes.H_INVOKESTATIC || h.getTag() == Opcodes.H_GETSTATIC
                                    || h.getTag() == Opcodes.H_PUTSTATIC ? Opcodes.INVOKESTATIC : Opcodes.INVOKEVIRTUAL;
                            checkMember(name, h.getOwner(), h.getName() + (field ? ":" : "") + h.getDesc(), field, opcode, at());
                        }
                    }
                };
            }
        }, 0);
    }

    void checkClass(String from, String type, String where) {
        String element = type.replaceFirst("^\\[+L?", "").replaceFirst(";$", "");
        Info i = info(element);
        if (i != null && i.jdk && (i.access & Opcodes.ACC_PUBLIC) == 0 && !pkg(element).equals(pkg(from))) {
            faults.add(where + ": refers to " + element + ", which is not public");
        }
    }

    void checkMember(String from, String owner, String key, boolean field, int opcode, String where) {
        if (owner.startsWith("[")) {
            return;
        }
        checkClass(from, owner, where);
        String declaring = resolve(owner, key, field, new TreeSet<>());
        Info d = declaring == null ? null : info(declaring);
        if (d == null || !d.jdk) {
            return;
        }
        int acc = (field ? d.fields : d.methods).get(key);
        boolean samePackage = pkg(declaring).equals(pkg(from));
        boolean ok;
        if ((acc & Opcodes.ACC_PUBLIC) != 0) {
            ok = true;
        }
        else if ((acc & Opcodes.ACC_PRIVATE) != 0) {
            ok = false;
        }
        else if ((acc & Opcodes.ACC_PROTECTED) != 0) {
            // Outside the package, a protected instance member is reached only on the accessing class's
            // own kind; javac names that kind as the owner from Java 5 class files on (older ones name the
            // declaring class).
            ok = samePackage || subclass(from, declaring) && ((acc & Opcodes.ACC_STATIC) != 0
                    || opcode == Opcodes.INVOKESPECIAL || subclass(owner, from) || info(from).version < Opcodes.V1_5);
        }
        else {
            ok = samePackage;
        }
        if (!ok) {
            faults.add(where + ": refers to " + declaring + "." + key + ", which is "
                    + ((acc & Opcodes.ACC_PRIVATE) != 0 ? "private" : (acc & Opcodes.ACC_PROTECTED) != 0 ? "protected" : "package-private")
                    + (declaring.equals(owner) ? "" : " (through " + owner + ")"));
        }
    }
}
