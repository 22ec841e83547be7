/*
 * Enumerates the logging categories and parses a comma-separated list of category names into a set
 * of them.
 */
package valvirel.core.config;

import java.util.EnumSet;
import java.util.Set;

/**
 * Keep this list in alphabetical order
 */
public enum LogCategory {

    ANNOTATION_BACKEND,
    ANNOTATION_CLASSLOADER,
    ARMR,
    ATTRIBUTE_UTILS,
    AWT,
    BIST_DYNATRACE,
    BOOTSTRAP_CLASSLOADER,
    BOOT_INFO,
    CLASS_ASSERT,
    CLASS_BACKEND,
    CLASS_LOADER_SUPPORT,
    CLASS_UTILS,
    CSRF_SAME_ORIGIN,
    CSRF_STP,
    DESERIAL,
    DIRECT_BYTE_BUFFER_PROXY,
    DNS_LOOKUP_RULE,
    DUMP_STACK,
    ENVIRONMENT,
    FILE_HANDLE,
    GUEST,
    GUEST_APPLICATION,
    GUEST_REFLECT_FILTER,
    GUEST_TOOLKIT,
    HOST,
    HOSTINIT,
    HTTP,
    HTTP_INPUT,
    IO_UTILS_HOOKS,
    JAVA_AGENT,
    JAVA_LANG_PROCESS,
    JAVA_LANG_SYSTEM,
    JAVA_NET,
    JNI_ENV_HOOKS,
    LAUNCHER,
    LOGGING,
    MAIN_LAUNCHER,
    NATIVE,
    NETWORK,
    NIO,
    NIO_BUFFERS,
    NIO_FILE,
    PARALLEL_LOADING,
    PRE_PROC_QUEUE,
    PRIV_ACCESSOR,
    PROXY_MANGLE,
    RECOMPILER,
    REFLECT_BACKEND,
    REFLECT_HANDLE,
    RENDERING_HINTS,
    RULES_UPDATER_SERVICE,
    RUNTIME_BACKEND,
    RUNTIME_ENVIRONMENT,
    SECURITY,
    SERVLET,
    SQLI,
    SUN_MISC_UNSAFE,
    TAINTING,
    THREAD_BACKEND,
    VC_BOOT_HELPER,
    VERIFIER,
    WARN,
    XSS,
    XXE;


    final static EnumSet<LogCategory> ALL_CATEGORIES = EnumSet.allOf(LogCategory.class);

    static Set<LogCategory> parseFromCsv(String categoriesCsv) {
        // Null means no filter, so every category is returned.
        if (categoriesCsv == null)
            return ALL_CATEGORIES;

        final EnumSet<LogCategory> result = EnumSet.noneOf(LogCategory.class);
        // Each entry is trimmed and matched exactly by valueOf, which is case-sensitive. For
        // example, " XSS, SQLI ,xss,bogus" yields {SQLI, XSS}, because "xss" and "bogus" throw and
        // are skipped. An empty string yields an empty set, unlike null.
        for (String category : categoriesCsv.split(",")) {
            try {
                result.add(valueOf(category.trim()));
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }
        return result;
    }

}
