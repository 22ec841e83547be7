/*
 * Supplies the runtime side of the latestUserDefinedLoader trap. A loader passed in is returned
 * unchanged unless it is a ValvirelClassLoader or the bootstrap-defined obnonex.safezone.Loader.
 * In that case the call stack is walked through a SecurityManager subclass to find the nearest
 * class that has a different non-null loader and is neither a magic accessor nor a VM anonymous
 * class. When no class qualifies, the configured default chooses null, the system loader's parent,
 * or the system loader.
 */
package valvirel.core.agent;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.trampolines.LatestUserDefinedLoaderTrampoline;

final class LatestUserDefinedLoaderTrampolineImpl extends LatestUserDefinedLoaderTrampoline {
    private static final String DEFAULT_LOADER_TYPE = Flag.getValue("oceanic.LatestUserDefinedLoaderDefault");
    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    private static ClassContext classContext;

    protected ClassLoader latestUserDefinedLoaderImpl(ClassLoader loader) {
        // A null loader is returned as it is, without walking the stack.
        if ((loader != null) && (isObnonexClassLoader(loader))) {
            return latestUserDefinedLoaderSlow();
        }
        return loader;
    }

    private static ClassLoader latestUserDefinedLoaderSlow() {
        // Created on first use and kept in a static field for later calls.
        if (classContext == null) classContext = new ClassContext();

        return classContext.latestUserDefinedLoader();
    }

    private static boolean isObnonexClassLoader(ClassLoader loader) {
        if (!(loader instanceof ValvirelClassLoader)) {
            Class<?> loaderClass = loader.getClass();
            // A loader that is not a ValvirelClassLoader still counts only if the bootstrap
            // loader defines it and it has exactly this class name.
            if (loaderClass.getClassLoader() != null || !loaderClass.getName().equals("obnonex.safezone.Loader")) return false;
        }

        return true;
    }

    private static final class ClassContext extends java.lang.SecurityManager {
        ClassLoader latestUserDefinedLoader() {
            // getClassContext lists the classes on the current call stack, innermost first, so the
            // first class that passes the checks is the nearest caller.
            Class[] classes = super.getClassContext();
            if (classes != null) {
                Recompiler recompiler = Recompiler.getRecompiler();
                for (Class clazz : classes) {
                    if (clazz != null) {
                        ClassLoader loader = clazz.getClassLoader();
                        if ((loader != null) && (!isObnonexClassLoader(loader)) && (!recompiler.isMagicAccessorClass(clazz)) && (!recompiler.isVMAnonymousClass(clazz))) {
                            return loader;
                        }
                    }
                }
            } else if (IS_DEBUG) {
                VMLog.debug(LogCategory.CLASS_LOADER_SUPPORT, "latestUserDefinedLoader found no classes");
            }

            // A value other than "null" or "ext" falls through to the system class loader.
            if (DEFAULT_LOADER_TYPE.equals("null"))
                return null;

            if (DEFAULT_LOADER_TYPE.equals("ext")) {
                try {
                    // If getParent throws, any exception gives null instead.
                    return ClassLoader.getSystemClassLoader().getParent();
                } catch (Exception e) {
                    return null;
                }
            }

            return ClassLoader.getSystemClassLoader();
        }
    }
}
