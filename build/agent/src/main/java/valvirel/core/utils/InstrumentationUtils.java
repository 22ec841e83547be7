package valvirel.core.utils;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.HashSet;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;

/**
 * Miscellaneous utils methods related to {@link java.lang.instrument.Instrumentation} interface.
 */
public class InstrumentationUtils {

    private static final LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;

    // --------------------------------------------------------------
    // - Affected by JDK - Java5 - IBM J9 - Unmodifiable Classes

    private static final String[] IBM_J9_JDK5_UNMODIFIABLE_PACKAGES = {"com.ibm.", "java.io.", "java.security.", "java.text.", "java.util.", "org.", "sun."};
    /**
     * Exact class names excluded on IBM J9 Java5, alongside the package prefixes above. Only names
     * outside those prefixes add coverage: java.lang.Object and java.net.URI match no prefix,
     * while java.io.BufferedReader is already caught by "java.io.".
     */
    private static final HashSet<String> IBM_J9_JDK5_UNMODIFIABLE_CLASSES = new HashSet<>();
    static {
        Collections.addAll(IBM_J9_JDK5_UNMODIFIABLE_CLASSES,
                "java.io.BufferedReader",
                "java.io.ObjectStreamField",
                "java.lang.ApplicationShutdownHooks",
                "java.lang.Class",
                "java.lang.Object",
                "java.lang.ProcessEnvironment",
                "java.lang.Short",
                "java.lang.StackTraceElement",
                "java.net.URI",
                "java.net.URI$Parser",
                "java.security.CodeSource",
                "java.security.Permission",
                "java.text.NumberFormat",
                "sun.instrument.InstrumentationImpl"
        );
    }

    //========================================================================================================
    // METHOD ACCESS - INSTRUMENTATION

    private static final MethodAccess<Boolean> INSTRUMENTATION_IS_MODIFIABLE_CLASS = new MethodAccess<Boolean>(
            BuiltInSelfTest.RECOMPILER,
            "java/lang/instrument/Instrumentation.isModifiableClass(Ljava/lang/Class;)Z"
    );
    private static final MethodAccess<Boolean> INSTRUMENTATION_ADD_TRANSFORMER_JAVA5 = new MethodAccess<Boolean>(
            BuiltInSelfTest.RECOMPILER,
            "java/lang/instrument/Instrumentation.addTransformer(Ljava/lang/instrument/ClassFileTransformer;)V"
    );
    private static final MethodAccess<Boolean> INSTRUMENTATION_ADD_TRANSFORMER = new MethodAccess<Boolean>(
            BuiltInSelfTest.RECOMPILER,
            "java/lang/instrument/Instrumentation.addTransformer(Ljava/lang/instrument/ClassFileTransformer;Z)V"
    );
    private static final MethodAccess<Void> INSTRUMENTATION_RETRANSFORM_CLASSES = new MethodAccess<Void>(
            "java/lang/instrument/Instrumentation.retransformClasses([Ljava/lang/Class;)V" // Not supported in Java5, only available in Java6+
    );

    /**
     * @see java.lang.instrument.Instrumentation#isModifiableClass(Class)
     */
    public static boolean isModifiableClass(Instrumentation instAPI, Class clazz) {
        // Java5's Instrumentation has no isModifiableClass, so the answer is worked out here. From
        // Java6 on, the JVM is asked through reflective access, which keeps this class loadable on
        // Java5.
        if (JREInfo.getHostInfo().isJava5()) {
            if (JREInfo.getHostInfo().isIBM()) {
                String clazzName = clazz.getName();
                if(IBM_J9_JDK5_UNMODIFIABLE_CLASSES.contains(clazzName)) {
                    VMLog.debug(LOG_CATEGORY, "J9_JDK5 Skipped " + clazzName);
                    return false;
                }
                // Prefix match on the binary name, so "org." excludes every org.* class and "sun."
                // also covers sun.instrument.
                for(String packagePrefix : IBM_J9_JDK5_UNMODIFIABLE_PACKAGES) {
                    if(clazzName.startsWith(packagePrefix)) {
                        VMLog.debug(LOG_CATEGORY, "J9_JDK5 Skipped " + clazzName);
                        return false;
                    }
                }
            }
            return true; // Every class should be modifiable until proven otherwise
        } else {
            return INSTRUMENTATION_IS_MODIFIABLE_CLASS.invoke(instAPI, clazz);
        }
    }

    /**
     * {@link Instrumentation#addTransformer(ClassFileTransformer)} added in Java5
     */
    public static void addTransformerJava5(Instrumentation instAPI, ClassFileTransformer transformer) {
        INSTRUMENTATION_ADD_TRANSFORMER_JAVA5.invoke(instAPI, transformer);
    }

    /**
     * {@link Instrumentation#addTransformer(ClassFileTransformer, boolean)} introduced in Java6
     */
    public static void addTransformerJava6Plus(Instrumentation instAPI, ClassFileTransformer transformer, boolean canRetransform) {
        // The two-argument overload exists only from Java6, and the call goes through MethodAccess
        // so nothing links against it on Java5.
        INSTRUMENTATION_ADD_TRANSFORMER.invoke(instAPI, transformer, canRetransform);
    }

    /**
     * {@link Instrumentation#retransformClasses(Class[])} added in Java6
     */
    public static void retransformClasses(Instrumentation instAPI, Class<?>... classes) {
        // With the instrumentation self-test enabled, a Java5-or-older host is reported as a
        // failure before the reflective call is made.
        if(BuiltInSelfTest.INSTRUMENTATION.isEnabled() && JREInfo.getHostInfo().isJava5Minus()) {
            BuiltInSelfTest.INSTRUMENTATION.fail("Java5 does not support Instrumentation.retransformClasses()");
        }
        INSTRUMENTATION_RETRANSFORM_CLASSES.invoke(instAPI, (Object) classes);
    }

}
