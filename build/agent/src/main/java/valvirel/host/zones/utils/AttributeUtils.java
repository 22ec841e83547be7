/*
 * Reads generic signatures and raw type-annotation bytes for methods, fields, constructors and
 * classes, each path switched on by its own flag read once at class load. Every public getter
 * first runs isLegalClass on the declaring class and returns null when that fails. Otherwise, if
 * its flag is on, it delegates to the single JVMImpl built in the static block, and signatures are
 * also passed through NSLRManager.decodeDescriptor. With the flag off it logs a failed assertion
 * and throws UnsupportedOperationException. SunReflectImpl resolves host reflection internals by
 * descriptor string on first use and caches each accessor in a static field.
 */
package valvirel.host.zones.utils;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;

@Inaccessible
public final class AttributeUtils {
    /**
     * Both flags are fixed for the life of the class; when both are false JVM stays null and every
     * getter that passes the legality check throws.
     */
    private static final boolean USE_VM_SIGNATURE_ATTRIBUTES        = Flag.getBoolean("oceanic.UseVMSignatureAttributes");
    private static final boolean USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES = Flag.getBoolean("oceanic.UseVMTypeAnnotationsAttributes");

    /**
     * Assigned only in the static block and non-null exactly when at least one flag is on; each
     * getter dereferences it only under its own flag, so it is never null there.
     */
    private static JVMImpl JVM;
    static {
        // The host implementation is only needed when VM attributes are used
        if (USE_VM_SIGNATURE_ATTRIBUTES || USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES) {
            try {
                JVM = SunReflectImpl.__IMPL();
            } catch (Throwable e) {
                // An Error thrown from a static initializer aborts class initialization, and later
                // uses of AttributeUtils then fail with NoClassDefFoundError.
                VMLog.__assert(false, e);
                throw new InternalError("Class error");
            }
        } else {
            JVM = null;
        }
    }

    public static void init() {
        // Calling this forces class initialization, so a failure to build the implementation
        // surfaces here rather than at the first lookup; the log shows null when both flags are
        // off.
        VMLog.info(LogCategory.ATTRIBUTE_UTILS, "JVMImpl=" + JVM);
    }

    private static boolean isLegalClass(Class clazz) {
        // A null class counts as legal, so the lookup proceeds instead of returning null.
        if (clazz == null)
            return true;

        ClassLoader cl = clazz.getClassLoader();
        // A class from a ClassLoaderBackend is legal only if that loader finds a loaded guest
        // class under the NSLRManager name; classes from any other loader, including the bootstrap
        // loader, are judged by KernelClassVerifier.
        if (cl instanceof ClassLoaderBackend) {
            return ((ClassLoaderBackend) cl).findLoadedGuestClass(
                    NSLRManager.getName(clazz)
            ) != null;
        } else {
            return KernelClassVerifier.isKernelClass(clazz);
        }
    }

    /**
     * The four signature overloads share one shape: null for an illegal declaring class, the
     * decoded host signature when the flag is on, and an exception otherwise.
     */
    public static String getGenericSignature(Method target) {
        if (!isLegalClass(target.getDeclaringClass()))
            return null;

        if (USE_VM_SIGNATURE_ATTRIBUTES)
            return NSLRManager.decodeDescriptor(JVM.getGenericSignature(target));
        else VMLog.__assert(false, "not done yet");
        throw new UnsupportedOperationException();
    }

    public static String getGenericSignature(Field target) {
        if (!isLegalClass(target.getDeclaringClass()))
            return null;

        if (USE_VM_SIGNATURE_ATTRIBUTES)
            return NSLRManager.decodeDescriptor(JVM.getGenericSignature(target));
        else VMLog.__assert(false, "not done yet");
        throw new UnsupportedOperationException();
    }

    public static String getGenericSignature(Constructor target) {
        if (!isLegalClass(target.getDeclaringClass()))
            return null;

        if (USE_VM_SIGNATURE_ATTRIBUTES)
            return NSLRManager.decodeDescriptor(JVM.getGenericSignature(target));
        else VMLog.__assert(false, "not done yet");
        throw new UnsupportedOperationException();
    }

    public static String getGenericSignature(Class target) {
        if (!isLegalClass(target))
            return null;

        if (USE_VM_SIGNATURE_ATTRIBUTES) {
            String sig = JVM.getGenericSignature(target);
            return NSLRManager.decodeDescriptor(sig);
        } else VMLog.__assert(false, "not done yet");
        throw new UnsupportedOperationException();
    }

    /**
     * The type-annotation overloads follow the same gating as the signature ones, but hand back
     * the bytes without any decoding.
     */
    public static byte[] getTypeAnnotationBytes(Method target) {
        if (!isLegalClass(target.getDeclaringClass())) {
            return null;
        }

        if (USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES)
            return JVM.getTypeAnnotationBytes(target);
        else VMLog.__assert(false, "not done yet");
        throw new UnsupportedOperationException();
    }

    public static byte[] getTypeAnnotationBytes(Field target) {
        if (!isLegalClass(target.getDeclaringClass()))
            return null;

        if (USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES)
            return JVM.getTypeAnnotationBytes(target);
        else VMLog.__assert(false, "not done yet");
        throw new UnsupportedOperationException();
    }

    public static byte[] getTypeAnnotationBytes(Constructor target) {
        if (!isLegalClass(target.getDeclaringClass()))
            return null;

        if (USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES)
            return JVM.getTypeAnnotationBytes(target);
        else VMLog.__assert(false, "not done yet");
        throw new UnsupportedOperationException();
    }

    public static byte[] getTypeAnnotationBytes(Class target) {
        if (!isLegalClass(target))
            return null;

        if (USE_VM_TYPE_ANNOTATIONS_ATTRIBUTES)
            return JVM.getTypeAnnotationBytes(target);
        else VMLog.__assert(false, "not done yet");
        throw new UnsupportedOperationException();
    }


    @Inaccessible
    interface JVMImpl {
        String getGenericSignature(Method target);
        String getGenericSignature(Field target);
        String getGenericSignature(Constructor target);
        String getGenericSignature(Class target);

        byte[] getTypeAnnotationBytes(Method target);
        byte[] getTypeAnnotationBytes(Field target);
        byte[] getTypeAnnotationBytes(Constructor target);
        byte[] getTypeAnnotationBytes(Class target);
    }

    @Inaccessible
    static final class SunReflectImpl implements JVMImpl {
        /**
         * Each accessor starts null and is built on the first call of its getter, then reused for
         * every later call.
         */
        private static MethodAccess<String> getGenericSigClass;
        private static MethodAccess<String> getGenericSigConstructor;
        private static MethodAccess<String> getGenericSigField;
        private static MethodAccess<String> getGenericSigMethod;
        private static MethodAccess<byte[]> getTypeAnnoBytesMethod;
        private static MethodAccess<byte[]> getTypeAnnoBytesField;
        private static MethodAccess<byte[]> getTypeAnnoBytesConstructor;
        private static MethodAccess<byte[]> getRawTypeAnnos;

        @KeepClassMember
        static JVMImpl __IMPL() {
            return new SunReflectImpl();
        }

        public String getGenericSignature(Method target) {
            if (getGenericSigMethod == null)
                getGenericSigMethod = new MethodAccess<>(BuiltInSelfTest.REFLECTION, "java/lang/reflect/Method.getGenericSignature()Ljava/lang/String;");

            return getGenericSigMethod.invoke(target);
        }

        public String getGenericSignature(Field target) {
            if (getGenericSigField == null)
                getGenericSigField = new MethodAccess<>(BuiltInSelfTest.REFLECTION, "java/lang/reflect/Field.getGenericSignature()Ljava/lang/String;");

            return getGenericSigField.invoke(target);
        }

        public String getGenericSignature(Constructor target) {
            if (getGenericSigConstructor == null)
                getGenericSigConstructor = new MethodAccess<>(BuiltInSelfTest.REFLECTION, "java/lang/reflect/Constructor.getSignature()Ljava/lang/String;");

            return getGenericSigConstructor.invoke(target);
        }

        public String getGenericSignature(Class target) {
            if (getGenericSigClass == null) {
                getGenericSigClass = new MethodAccess<>(BuiltInSelfTest.REFLECTION, "java/lang/Class.getGenericSignature()Ljava/lang/String;");
                // If the host lacks Class.getGenericSignature, getGenericSignature0 is tried
                // instead; the choice is made once and kept in the cache.
                if (!getGenericSigClass.isSupported()) {
                    getGenericSigClass = new MethodAccess<>(BuiltInSelfTest.REFLECTION, "java/lang/Class.getGenericSignature0()Ljava/lang/String;");
                }
            }

            return getGenericSigClass.invoke(target);
        }

        public byte[] getTypeAnnotationBytes(Method target) {
            byte[] bytes;
            if (getTypeAnnoBytesMethod == null)
                getTypeAnnoBytesMethod = new MethodAccess<>(BuiltInSelfTest.REFLECTION, "java/lang/reflect/Executable.getTypeAnnotationBytes()[B");

            bytes = getTypeAnnoBytesMethod.invoke(target);
            // The host array is cloned so changes made by the caller cannot reach it; a null
            // result stays null.
            return bytes != null ? bytes.clone() : null;
        }

        public byte[] getTypeAnnotationBytes(Field target) {
            byte[] bytes;
            if (getTypeAnnoBytesField == null)
                getTypeAnnoBytesField = new MethodAccess<>(BuiltInSelfTest.REFLECTION, "java/lang/reflect/Field.getTypeAnnotationBytes0()[B");

            bytes = getTypeAnnoBytesField.invoke(target);
            return bytes != null ? bytes.clone() : null;
        }

        public byte[] getTypeAnnotationBytes(Constructor target) {
            byte[] bytes;
            if (getTypeAnnoBytesConstructor == null)
                getTypeAnnoBytesConstructor = new MethodAccess<>(BuiltInSelfTest.REFLECTION, "java/lang/reflect/Executable.getTypeAnnotationBytes()[B");

            bytes = getTypeAnnoBytesConstructor.invoke(target);
            return bytes != null ? bytes.clone() : null;
        }

        public byte[] getTypeAnnotationBytes(Class target) {
            byte[] bytes;
            if (getRawTypeAnnos == null) {
                getRawTypeAnnos = new MethodAccess<>(BuiltInSelfTest.REFLECTION, "java/lang/Class.getRawTypeAnnotations()[B");
                // When Class.getRawTypeAnnotations is not supported, the fallback is a static
                // parser method that takes the class as its argument.
                if (!getRawTypeAnnos.isSupported()) {
                    getRawTypeAnnos = new MethodAccess<>(BuiltInSelfTest.REFLECTION, "com/ibm/oti/reflect/TypeAnnotationParser.getAttributeData(Ljava/lang/Class;)[B");
                }
            }


            // The IBM accessor is static and takes the class as argument
            if (JREInfo.getHostInfo().isIBM()) {
                // Static call, so the receiver is null and the class is passed as the argument; a
                // null result becomes a fresh two-byte array of zeros, returned without cloning.
                bytes = getRawTypeAnnos.invoke(null, target);
                if (bytes == null) {
                    return new byte[] { 0, 0 };
                }
            } else {
                // Instance call on the class itself; here a null result is passed through as null.
                bytes = getRawTypeAnnos.invoke(target);
            }

            return bytes != null ? bytes.clone() : null;
        }
    }
}
