/*
 * Groups class-related helpers used by host zones: the package prefixes barred to guests,
 * instantiation that ignores access checks, bootstrap class lookup, Package creation and seal-base
 * reads, annotation member values and enclosing-class tests. The static block walks the loader
 * chain to its root only to log it, and resolves the annotation invocation handler class once.
 * getAnnotationMemberValues compares handlers against that class. Package and annotation internals
 * are reached through UniversalHooks, which picks the sealBase field path by host Java version.
 */
package valvirel.host.zones.utils;

import sylara.unsafe.Inaccessible;
import sylara.unsafe.PrivilegedAccessor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.zones.NSLRManager;

import sun.reflect.annotation.AnnotationInvocationHandler;

@Inaccessible
public final class ClassUtils {
    private static final Class RI_INVOCATION_HANDLER_CLASS;
    private static final String[] PROHIBITED_GUEST_PACKAGES = {
            "java.",
            ProGuardNames.VALVIREL_PACKAGE,
            "obnonex.",
            ProGuardNames.SYLARA_UNSAFE_PACKAGE
    };

    static {
        ClassLoader loader = ClassLoader.getSystemClassLoader();

        // Climbs to the loader whose parent is null; the result is only logged.
        while (loader.getParent() != null) {
            loader = loader.getParent();
        }

        VMLog.info(LogCategory.CLASS_UTILS, "java.ext.dirs class loader is " + loader);

        // Stays null when the class is absent, and then getAnnotationMemberValues throws for every
        // handler, since getClass never returns null.
        Class sunClass = null;
        try {
            sunClass = Class.forName("sun.reflect.annotation.AnnotationInvocationHandler");
        } catch (ClassNotFoundException e) {
            VMLog.warn(LogCategory.CLASS_UTILS, "sun.reflect.annotation.AnnotationInvocationHandler not found");
        }
        RI_INVOCATION_HANDLER_CLASS = sunClass;
    }

    /**
     * Returns the extension class loader instance, the
     * parent of the system class loader.
     */
    public static ClassLoader getExtClassLoader() {
        return ClassLoader.getSystemClassLoader().getParent();
    }

    public static String[] getProhibitedPackages() {
        // Unit-test mode returns an empty array, so no package is barred; otherwise a copy is
        // returned so callers cannot alter the shared list.
        if (DebugOptions.isHostUnitTestsRunAndExitMode()) {
            // Allow everything in unit tests
            return new String[0];
        } else {
            return Arrays.copyOf(PROHIBITED_GUEST_PACKAGES, PROHIBITED_GUEST_PACKAGES.length);
        }
    }

    /**
     * Creates a new instance of the class.  Does not
     * enforce any access checks.
     */
    public static Object newInstanceUnsafe(Class clazz)
            throws IllegalAccessException, InstantiationException {

        try {
            // Needs a declared no-argument constructor; if there is none, the failure is reported
            // as InstantiationException carrying the class name.
            Constructor con = clazz.getDeclaredConstructor(
                    ReflectionUtils.NO_ARGUMENT_TYPES);
            con.setAccessible(true);
            return con.newInstance();
        } catch (NoSuchMethodException e) {
            throw new InstantiationException(NSLRManager.getName(clazz));
        } catch (InvocationTargetException e) {
            // Rethrows the constructor's own exception unwrapped, checked ones included; the
            // return null only completes the path after that call.
            UnsafeUtils.throwException(e.getTargetException());
            return null;
        }
    }

    public static Class loadBootstrapClass(String name)
            throws ClassNotFoundException {

        // A null loader selects the bootstrap loader, and initialize=false keeps the class's
        // static initializers from running here.
        return Class.forName(name, false, null);
    }

    public static Package newPackage(
            String name, String spectitle, String specversion, String specvendor,
            String impltitle, String implversion, String implvendor, URL sealbase,
            ClassLoader loader) {

        return UniversalHooks.newPackage(
                name, spectitle, specversion, specvendor, impltitle,
                implversion, implvendor, sealbase, loader);
    }

    public static URL getSealBase(Package pack) {
        return UniversalHooks.getSealBase(pack);
    }

    public static Map<String, Object> getAnnotationMemberValues(InvocationHandler handler) {
        Class handlerClass = handler.getClass();

        // Only the handler class resolved in the static block is accepted; anything else triggers
        // an assertion and InternalError.
        if (handlerClass == RI_INVOCATION_HANDLER_CLASS) {
            return UniversalHooks.getMemberValues(handler);
        } else {
            VMLog.__assert(false, "Unknown invocation handler type=" + handlerClass);
            throw new InternalError("Unknown invocation handler type");
        }
    }

    /**
     * Walks toTest's enclosing classes outward: with sought=Outer and toTest=Outer.Inner.Deep,
     * Deep gives Inner and then Outer, so the result is true. A null sought is always false.
     */
    public static boolean isEqualOrInnerClass(Class sought, Class toTest) {
        if (sought == null) {
            return false;
        } else if (sought == toTest) {
            return true;
        }

        while (toTest != null) {
            toTest = toTest.getEnclosingClass();
            if (sought == toTest) {
                return true;
            }
        }

        return false;
    }

    static final class UniversalHooks extends PrivilegedAccessor {
        private static FieldAccess<URL> sealBaseField;

        private static void initSealBaseField() {
            // The path is java/lang/Package.sealBase on Java 8 and earlier, and
            // java/lang/Package$VersionInfo.sealBase on later hosts; it is built once and cached.
            if (sealBaseField == null) {
                sealBaseField = new FieldAccess("java/lang/Package" +
                        (JREInfo.getHostInfo().isJava8Minus() ?
                                ".sealBase" :
                                "$VersionInfo.sealBase"));
            }
        }

        static Map<String, Object> getMemberValues(InvocationHandler annoInvHandler) {
            // The cast fails for other handler types, so callers must check the handler class
            // first, as getAnnotationMemberValues does.
            return ((AnnotationInvocationHandler) annoInvHandler).memberValues;
        }

        static Package newPackage(
                String name, String spectitle, String specversion, String specvendor,
                String impltitle, String implversion, String implvendor, URL sealbase,
                ClassLoader loader) {

            return new Package(name, spectitle, specversion, specvendor, impltitle,
                    implversion, implvendor, sealbase, loader);
        }

        static URL getSealBase(Package pack) {
            initSealBaseField();

            if (JREInfo.getHostInfo().isJava8Minus()) {
                return sealBaseField.getObject(pack);
            } else {
                // Newer hosts keep the seal base in a nested version info object
                FieldAccess versionInfoField = new FieldAccess("java/lang/Package.versionInfo");
                Object versionInfo = versionInfoField.getObject(pack);

                return sealBaseField.getObject(versionInfo);
            }
        }
    };
}
