package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

/**
 * Implementations of the java.lang.Compiler APIs.
 * Guest java.lang.Compiler delegates its functionality to the CompilerBackend instance.
 */
@Inaccessible
public final class CompilerBackend {

    /**
     * Each method forwards to the host java.lang.Compiler static method of the same name and
     * returns its result unchanged.
     */
    public static Object command(Object arg) {
        return Compiler.command(arg);
    }

    public static boolean compileClass(Class clazz) {
        return Compiler.compileClass(clazz);
    }

    public static boolean compileClasses(String clss) {
        return Compiler.compileClasses(clss);
    }

    public static void disable() {
        Compiler.disable();
    }

    public static void enable() {
        Compiler.enable();
    }
}
