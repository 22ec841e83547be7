/*
 * Loads native libraries for guest classes, at most once per canonical path. load0 returns false
 * for a null name or a file that does not exist, and returns true at once for a path already
 * recorded. It refuses requests from bootstrap classes. A library whose name starts with the
 * configured container home is only really loaded when its file name contains an allow-list entry;
 * otherwise it is reported as loaded without loading. Any other library must pass the deny check,
 * is loaded through JNIEnvHooks and is recorded. The static initializer reads the allow-list and
 * home from flags.
 */
package com.obnonex.jvi;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.UncachedNativeSecurityInterceptor;
import valvirel.host.zones.JNIEnvHooks;

public class RuntimeSystemEnv {
    /**
     * Maps each canonical path to the path given to JNIEnvHooks; an entry is added only after a
     * load succeeds, so a failed load can be requested again.
     */
    private final HashMap loadedLibraries = new HashMap();
    private static final LogCategory LOG_CATEGORY = LogCategory.RUNTIME_BACKEND;
    private static final boolean TRACE_JNI = Flag.getBoolean("oceanic.TraceJNI");
    private static final String[] loadJreNativeLibs;
    private static final String guestJavaHome;

    public boolean load0(String name, Class guestClass) {
        String guestPath;
        if (name == null) {
            return false;
        }
        File src = new File(name);
        if (!src.exists()) {
            return false;
        }
        String srcPath;
        try {
            // The canonical path is used for the duplicate check, the deny check and as the map
            // key, so different spellings of one file resolve to the same path.
            srcPath = src.getCanonicalPath();
        } catch (IOException e) {
            throw new UnsatisfiedLinkError("File I/O Error "+e.toString());
        }
        if (loadedLibraries != null && loadedLibraries.containsKey(srcPath)) {
            // Native library was loaded already. Ignore the duplicate request.
            return true;
        }
        // A null class loader marks a bootstrap class; such requests fail the assertion and are
        // refused.
        ClassLoader guestClassLoader = guestClass.getClassLoader();
        if (guestClassLoader == null) {
            // Bootstrap code should not be loading native libraries
            final String msg =
                "Library load requested for :'" + name + "' by non-guest class '" + guestClass + "'";
            VMLog.__assert(false, msg);
            throw new UnsatisfiedLinkError(msg);
        }
        // The home prefix is matched against the name as passed in, not against the canonical
        // path.
        if (name.startsWith(guestJavaHome)) {
            // JRE native library needs to be loaded on an allow-list basis
            boolean fakeLoad = true;
            String fileName = src.getName();
            for (String next: loadJreNativeLibs) {
                // Matching is by substring of the file name, so an entry net also admits
                // libnetwork.so; empty entries are skipped because every name contains the empty
                // string.
                if (next.length() > 0 && fileName.contains(next)) {
                    fakeLoad = false;
                    break;
                }
            }
            if (fakeLoad) {
                if (TRACE_JNI) {
                    ConsoleLogger.debug(
                        "oceanic.TraceJNI",
                        "fake loading JRE native library '" +
                        src.getAbsolutePath() +
                        "' from class '" +
                        guestClass +
                        "'"
                    );
                }
                // The caller treats the library as loaded although nothing was loaded.
                return true;
            }
        }
        guestPath = srcPath;
        if (!UncachedNativeSecurityInterceptor.isAllowed(srcPath)) {
            throw new UnsatisfiedLinkError("Denied Blacklisted library, '" + srcPath + "'");
        }
        try {
            JNIEnvHooks.loadLibraryForGuest(guestClass, guestPath);
            loadedLibraries.put(srcPath, guestPath);
            VMLog.warn(LOG_CATEGORY, "loaded native library '" + guestPath + "'");
            return true;
        } catch (UnsatisfiedLinkError ule) {
            String errStr =
                "UnsatisfiedLinkError for native library '" +
                srcPath +
                "' : " +
                ule.getMessage();
            VMLog.warn(LOG_CATEGORY, errStr);
            throw ule;
        } catch (Throwable t) {
            VMLog.warn(
                LOG_CATEGORY,
                "Throwable during loading for native library '" +
                guestPath +
                "' : " +
                t.getMessage()
            );
            VMLog.__assert(false, t);
            throw new UnsatisfiedLinkError("HARD ASSERT: " + t.toString());
        }
    }

    static {
        String loadJreLibs = Flag.getValue("oceanic.LoadJRENativeLibraries");
        // Splitting "zip,,net" gives zip, an empty entry and net; load0 ignores the empty one.
        loadJreNativeLibs = loadJreLibs.split(",");
        VMLog.info(LOG_CATEGORY, "Allowed JRE native libraries are: " + Arrays.toString(loadJreNativeLibs));
        guestJavaHome = Flag.getValue("oceanic.ContainerHome");
        if (guestJavaHome == null || guestJavaHome.length() == 0) {
            BuiltInSelfTest.JNI.fail("ContainerHome property is not defined");
        }
    }
}
