/*
 * Instruments bytecode so that class loaders from latestUserDefinedLoader lookups pass through
 * LatestUserDefinedLoaderTrampoline. visitClass screens each class by its name and its
 * constant-pool method references, and a new consumer is made for each class it accepts.
 * consumeMethod records the method being visited. consumeMethodInsn adds the trampoline call after
 * each matching INVOKESTATIC, and consumeInsn inserts it before each ARETURN in a method listed in
 * ARETURN_TRAP_SIGS. Each signature is stored as owner.nameDescriptor, with a slash-separated
 * owner.
 */
package valvirel.core.agent;

import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.ReentrantClassVisitor;

final public class LatestUserDefinedLoaderConsumer extends MethodConsumer implements Opcodes {
    /**
     * Static calls whose returned loader is handed to the trampoline right after the call.
     */
    private static final String[] INVOKESTATIC_TRAP_SIGS = new String[] {
            "java/io/ObjectInputStream.latestUserDefinedLoader()Ljava/lang/ClassLoader;",
            "sun/rmi/server/MarshalInputStream.latestUserDefinedLoader()Ljava/lang/ClassLoader;",
            "sun/misc/VM.latestUserDefinedLoader()Ljava/lang/ClassLoader;" };
    /**
     * Methods whose own return value goes through the trampoline before ARETURN, so the class that
     * declares them is accepted even without a matching constant-pool reference.
     */
    private static final String[] ARETURN_TRAP_SIGS = new String[] {
            "sun/corba/Bridge.getLatestUserDefinedLoader()Ljava/lang/ClassLoader;" };

    /**
     * Name and descriptor of the method being visited, set by consumeMethod and read by
     * consumeInsn.
     */
    private String thisMethod;
    private String thisDesc;

    private LatestUserDefinedLoaderConsumer(ReentrantClassVisitor crv) {
        super(crv);
    }

    public boolean visitClass(ClassFileInfo cf) {
        final String slashName = cf.getName();

        // Classes under valvirel/ are never instrumented, so the agent's own code, including the
        // trampoline it injects calls to, is left unchanged.
        if (slashName.startsWith("valvirel/")) return false;

        // A class matches here when a signature starts with its name followed by '.', so
        // sun/corba/Bridge matches but sun/corba/BridgeX does not.
        for (String sig : ARETURN_TRAP_SIGS) {
            if (sig.startsWith(slashName)) {
                if (sig.length() > slashName.length() && sig.charAt(slashName.length()) == '.') {
                    return true;
                }
            }
        }

        int count = cf.getConstantPoolCount();

        // Constant-pool indexes start at 1, and entries that are not method references give a null
        // class and are skipped.
        for (int i = 1; i < count; i++) {
            final String className = cf.getMethodrefClass(i);
            if (className != null) {
                final String methodName = cf.getMethodrefName(i);
                final String desc = cf.getMethodrefDescriptor(i);
                if (methodName == null || desc == null) continue;

                if (isTargetMethod(className, methodName, desc)) return true;
            }
        }
        return false;
    }

    private static boolean isTargetMethod(String clazz, String method, String desc) {
        for (String sig : INVOKESTATIC_TRAP_SIGS) {
            if (isTargetMethod(sig, clazz, method, desc)) return true;
        }

        for (String sig : ARETURN_TRAP_SIGS) {
            if (isTargetMethod(sig, clazz, method, desc)) return true;
        }
        return false;
    }

    /**
     * Compares sig piece by piece without building a joined string: for clazz sun/misc/VM (11
     * chars), latestUserDefinedLoader (23) and ()Ljava/lang/ClassLoader; (25), the pieces must sit
     * at offsets 0, 12 and 35, with the dot at 11 and a total length of 60, so a trailing suffix
     * fails.
     */
    private static boolean isTargetMethod(String sig, String clazz, String method, String desc) {
        if (sig == null || clazz == null || method == null || desc == null) return false;

        final int clazzLen  = clazz.length();
        final int methLen = method.length();
        final int descLen = desc.length();

        if (sig.regionMatches(false, 0,                            clazz,  0, clazzLen) &&
            sig.regionMatches(false, clazzLen + 1,                 method, 0, methLen ) &&
            sig.regionMatches(false, clazzLen + 1 + methLen,       desc,   0, descLen ) &&
            sig.length() == (clazzLen + 1 + methLen + descLen) &&
            sig.charAt(clazzLen) == '.') return true;

        return false;
    }

    /**
     * Returns null to leave a class unchanged, or a fresh consumer bound to crv so that the
     * per-method fields belong to that class alone.
     */
    public MethodConsumer visitClass(ReentrantClassVisitor crv) {
        if (!visitClass(crv.getClassFileInfo())) return null;

        return new LatestUserDefinedLoaderConsumer(crv);
    }

    /**
     * Returning false leaves the method declaration itself unchanged; only its name and descriptor
     * are kept for consumeInsn.
     */
    public boolean consumeMethod(int access, String name, String desc, String sig, String[] ex) {
        thisMethod = name;
        thisDesc = desc;
        return false;
    }

    /**
     * The original call is written first, so its ClassLoader result is on the stack when the
     * trampoline call takes it and replaces it; returning true marks the instruction as already
     * emitted.
     */
    public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (opcode == INVOKESTATIC && isTargetMethod(owner, name, desc)) {
            getInjector().visitMethodInsn(opcode, owner, name, desc, itf);
            injectTrap();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The trap goes before the ARETURN, so the value returned is the trampoline's result rather
     * than the original one.
     */
    public boolean consumeInsn(int opcode) {
        if (opcode == ARETURN && isTargetMethod(getClassName(), thisMethod, thisDesc)) {
            injectTrap();
        }

        return false;
    }

    /**
     * Takes one ClassLoader and returns one, so it can follow a call or come before a return
     * without changing the stack depth.
     */
    private void injectTrap() {
        getInjector().visitMethodInsn(INVOKESTATIC, "valvirel/core/trampolines/LatestUserDefinedLoaderTrampoline", "latestUserDefinedLoader", "(Ljava/lang/ClassLoader;)Ljava/lang/ClassLoader;", false);
    }
}
