/*
 * Defines the trampoline classes in the bootstrap class loader and keeps the resulting classes for
 * lookup by name. bootup first loads a fixed priority list, then scans a jar for class entries in
 * this JRE's version directory, then for generic entries directly in the trampoline package. Each
 * class is injected only if the bootstrap loader cannot already find it, and the injected class
 * must resolve to the same bootstrap-defined class from both loaders. getTrampoline reads the
 * array bootup fills, so bootup must finish first. addRecompilerHooks reads a trampoline's class
 * bytes through the same versioned-then-generic resource lookup and passes them to
 * HookInfoFactory.
 */
package valvirel.core.env;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.recompiler.HookInfoFactory;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ClassLoaderAccess;
import valvirel.core.utils.InputStreamUtils;

/**
 * Locates and loads the {@link valvirel.core.trampolines}.
 */
final public class TrampolineLoader {
    private static final String JAVA8_MINUS_DIRECTORY = "Java8minus/";
    private static final String JAVA9_PLUS_DIRECTORY = "Java9plus/";
    /**
     * The package path of the bootstrap trampoline with no trailing slash; for a name d.e.F it
     * yields d/e.
     */
    private static final String TRAMPOLINE_DIRECTORY = ProGuardNames.valvirel_core_trampolines_BootstrapTrampoline.replace('.', '/').substring(0, ProGuardNames.valvirel_core_trampolines_BootstrapTrampoline.replace('.', '/').lastIndexOf('/'));
    /**
     * Loaded before the jar scan and in this order. Their classes enter LOADED_TYPES only when the
     * scan meets them again, since loadTrampoline then returns the existing class.
     */
    private static final String[] PRIORITY_TRAMPOLINES = new String[]{
            ProGuardNames.valvirel_core_trampolines_BootstrapTrampoline,
            "valvirel.core.trampolines.InitTrampoline",
            ProGuardNames.valvirel_core_trampolines_ProfilerTrampoline,
            "valvirel.core.trampolines.TraceExceptionsTrampoline",
            ProGuardNames.valvirel_core_trampolines_TaintTrampoline,
    };

    private static Class[] LOADED_TYPES;

    public static Class getTrampoline(String type) {
        // Only names in the trampoline package are searched; all others return null without
        // scanning.
        if (type == null || !type.startsWith("valvirel.core.trampolines.")) return null;
        for (Class aType : LOADED_TYPES) {
            if (aType != null && type.equals(aType.getName())) return aType;
        }
        return null;
    }

    private static Class bootstrapType;

    /**
     * Resolved lazily without initialization. It must be defined by the bootstrap loader,
     * otherwise an InternalError is thrown.
     */
    private static Class getBootstrapTrampoline() {
        if (bootstrapType == null) {
            try {
                bootstrapType = Class.forName(ProGuardNames.valvirel_core_trampolines_BootstrapTrampoline, false, null);
                if (bootstrapType.getClassLoader() != null) throw new InternalError("Invalid bootstrap trampoline");
            } catch (ClassNotFoundException unknown) {
                throw new InternalError("Bootstrap trampoline not found");
            }
        }
        return bootstrapType;
    }

    private static Class injectTrampoline(String type, byte[] bytes, int off, int len) throws Exception {
        // A null loader argument makes the bootstrap loader the defining loader.
        return ClassLoaderAccess.defineClass(null, type, bytes, off, len);
    }

    /**
     * Loads the recompiler hooks of the class in the trampoline's hierarchy that directly extends the bootstrap trampoline.
     */
    public static synchronized void addRecompilerHooks(Object trampoline) {
        try {
            Class type = trampoline.getClass();
            do {
                // Only the class in the chain whose direct superclass is the bootstrap trampoline
                // has its bytes loaded and passed to HookInfoFactory. The walk then continues up
                // to Object.
                if (type.getSuperclass() == getBootstrapTrampoline()) {
                    byte[] code = loadTrampolineCode(type.getName());
                    HookInfoFactory.loadHooks(code);
                }
                type = type.getSuperclass();
            } while (type != null);
        } catch (Throwable t) {
            // Failures are passed to the self-test's failIfEnabled and are not rethrown from this
            // method.
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled(t);
        }
    }

    private static byte[] loadTrampolineCode(String type) throws Exception {
        String file = type.replace('.', '/') + ".class";
        ClassLoader loader = TrampolineLoader.class.getClassLoader();
        // This class may be on the bootstrap path with a null loader, and then the system
        // resources are used.
        // A version-specific copy, when present, takes precedence over the generic one.
        String versionFile = getVersionDirectory() + file;
        // Example: for type d.e.F on a Java 9+ host, "Java9plus/d/e/F.class" is tried first, then
        // "d/e/F.class".
        InputStream input = (loader == null) ? ClassLoader.getSystemResourceAsStream(versionFile) : loader.getResourceAsStream(versionFile);
        if (input == null) {
            input = (loader == null) ? ClassLoader.getSystemResourceAsStream(file) : loader.getResourceAsStream(file);
        }
        return InputStreamUtils.getBytes(input);
    }

    private static Class loadTrampoline(String type) throws Exception {
        try {
            // A class the bootstrap loader already sees is returned without injection, so repeated
            // names and the priority list do not define a class twice.
            return Class.forName(type, false, null);
        } catch (ClassNotFoundException classNotFound) {
        }
        byte[] bytecode = loadTrampolineCode(type);
        try {
            Class injectedClass = injectTrampoline(type, bytecode, 0, bytecode.length);
            Class resolvedClass = Class.forName(type, false, null);
            // Resolved through this class's own loader so the check below can confirm that
            // delegation reaches the injected bootstrap class.
            Class loaderClass = Class.forName(type, false, TrampolineLoader.class.getClassLoader());
            // The injected class must be a bootstrap trampoline, defined by the bootstrap loader
            // and resolve to the same class from both loaders.
            if (!(getBootstrapTrampoline().isAssignableFrom(injectedClass)
                    && injectedClass.getClassLoader() == null
                    && resolvedClass.getClassLoader() == null
                    && loaderClass.getClassLoader() == null
                    && injectedClass == resolvedClass
                    && injectedClass == loaderClass)) {
                BuiltInSelfTest.ENVIRONMENT.fail("Trampoline injection failed");
            }
            return injectedClass;
        } catch (UnsupportedClassVersionError badVersion) {
            // too new for this JVM
            return null;
        }
    }

    /**
     * Locate the trampolines in a jar file and inject them.
     */
    public static void bootup(String jarFile) {
        // LOADED_TYPES is set only on success, so a failed bootup leaves it null and a later call
        // tries again.
        if (LOADED_TYPES != null) return;

        HashSet<Class> loaded = new HashSet<Class>();
        JarFile file = null;
        try {
            for (String next : PRIORITY_TRAMPOLINES) {
                loadTrampoline(next);
            }
            JarEntry entry;
            // A null property makes File resolve the jar name on its own, relative to the working
            // directory.
            String obnonexHome = System.getProperty("oceanic.OceanicHome");
            file = new JarFile(new File(obnonexHome, jarFile));
            for (Enumeration<JarEntry> it = file.entries(); it.hasMoreElements();) {
                entry = it.nextElement();
                String entryName = entry.getName();
                // The version-specific pass runs first, so a versioned copy is defined before its
                // generic entry. The second pass then gets the existing class, and the HashSet
                // drops the duplicate.
                String trampDotName = getVersionSpecificTrampoline(entryName);
                if (trampDotName != null) {
                    Class trampClass = loadTrampoline(trampDotName);
                    if (trampClass != null) {
                        loaded.add(trampClass);
                    }
                }
            }
            for (Enumeration<JarEntry> it = file.entries(); it.hasMoreElements();) {
                entry = it.nextElement();
                String entryName = entry.getName();
                String trampDotName = getGenericTrampoline(entryName);
                if (trampDotName != null) {
                    Class trampClass = loadTrampoline(trampDotName);
                    if (trampClass != null) loaded.add(trampClass);
                }
            }
            LOADED_TYPES = loaded.toArray(new Class[0]);
        } catch (Throwable t) {
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled(t);
            ConsoleLogger.severe("Nimbus Link for Java failed to initialize the current JVM configuration. Please contact the Nimbus Support team for assistance.");
            throw new UnsupportedOperationException("Nimbus Link for Java failed to initialize the current JVM configuration. Please contact the Nimbus Support team for assistance.");
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String getGenericTrampoline(String entryName) {
        return getTrampolineClass(entryName);
    }

    private static String getTrampolineClass(String entryName) {
        // Accepts only class files directly in the trampoline directory: the last slash must sit
        // exactly at the directory's length. With directory d/e, "d/e/F.class" gives d.e.F, while
        // "d/e/g/H.class" and "d/ef/X.class" are rejected.
        if (entryName.startsWith(TRAMPOLINE_DIRECTORY) && entryName.lastIndexOf('/') == TRAMPOLINE_DIRECTORY.length() && entryName.endsWith(".class")) {
            String dotName = entryName.replace('/', '.').substring(0, entryName.length() - ".class".length());
            return dotName;
        }
        return null;
    }

    private static String getVersionDirectory() {
        return JREInfo.getHostInfo().isJava8Minus() ? JAVA8_MINUS_DIRECTORY : JAVA9_PLUS_DIRECTORY;
    }

    private static String getVersionSpecificTrampoline(String entryName) {
        String versionDir = getVersionDirectory();
        if (entryName.startsWith(versionDir)) {
            // The version prefix is stripped and the generic rule applied, so
            // "Java9plus/d/e/F.class" also maps to d.e.F.
            String subName = entryName.substring(versionDir.length());
            return getTrampolineClass(subName);
        }
        return null;
    }
}
