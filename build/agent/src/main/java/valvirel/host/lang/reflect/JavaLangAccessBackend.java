package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.lang.AccessHelper;
import valvirel.host.zones.KernelClassVerifier;
import valvirel.host.zones.NSLRManager;

/**
 * Guest-side access to the host's JavaLangAccess and constant pool internals.
 */
@Inaccessible
public final class JavaLangAccessBackend {

    /**
     * Java 8 and earlier keep ConstantPool under sun/reflect, and later releases keep it under
     * jdk/internal/reflect. Every pool descriptor below is built from this prefix, so it must
     * match the host JRE.
     */
    private static final String CONSTANT_POOL_CLASS_STRING =
            JREInfo.getHostInfo().isJava8Minus() ? "sun/reflect/ConstantPool"
                                                 : "jdk/internal/reflect/ConstantPool";

    /**
     * Member strings take the form "owner.name(args)return", using internal class names as in a
     * JVM method descriptor.
     */
    private static final MethodAccess SHARED_SECRETS_GET_JAVA_LANG_ACCESS =
            new MethodAccess<>(AccessHelper.SHARED_SECRETS_CLASS_STRING + ".getJavaLangAccess()L"
                               + AccessHelper.JAVA_LANG_ACCESS_CLASS_STRING + ";");

    private static final MethodAccess JAVA_LANG_ACCESS_GET_CONSTANT_POOL =
            new MethodAccess<>(AccessHelper.JAVA_LANG_ACCESS_CLASS_STRING
                               + ".getConstantPool(Ljava/lang/Class;)L" + CONSTANT_POOL_CLASS_STRING + ";");

    private static final MethodAccess CONSTANT_POOL_GET_SIZE =
            new MethodAccess<>(CONSTANT_POOL_CLASS_STRING + ".getSize()I");

    private static final MethodAccess<Class> CONSTANT_POOL_GET_CLASS_AT =
            new MethodAccess<>(CONSTANT_POOL_CLASS_STRING + ".getClassAt(I)Ljava/lang/Class;");

    private static final MethodAccess<Class> CONSTANT_POOL_GET_CLASS_AT_IF_LOADED =
            new MethodAccess<>(CONSTANT_POOL_CLASS_STRING + ".getClassAtIfLoaded(I)Ljava/lang/Class;");

    private static final MethodAccess<Method> CONSTANT_POOL_GET_METHOD_AT =
            new MethodAccess<>(CONSTANT_POOL_CLASS_STRING + ".getMethodAt(I)Ljava/lang/reflect/Method;");

    private static final MethodAccess<Method> CONSTANT_POOL_GET_METHOD_AT_IF_LOADED =
            new MethodAccess<>(CONSTANT_POOL_CLASS_STRING + ".getMethodAtIfLoaded(I)Ljava/lang/reflect/Method;");

    private static final MethodAccess<Field> CONSTANT_POOL_GET_FIELD_AT =
            new MethodAccess<>(CONSTANT_POOL_CLASS_STRING + ".getFieldAt(I)Ljava/lang/reflect/Field;");

    private static final MethodAccess<Field> CONSTANT_POOL_GET_FIELD_AT_IF_LOADED =
            new MethodAccess<>(CONSTANT_POOL_CLASS_STRING + ".getFieldAtIfLoaded(I)Ljava/lang/reflect/Field;");

    private static final MethodAccess<String[]> CONSTANT_POOL_GET_MEMBER_REF_INFO_AT =
            new MethodAccess<>(CONSTANT_POOL_CLASS_STRING + ".getMemberRefInfoAt(I)[Ljava/lang/String;");

    private static final MethodAccess CONSTANT_POOL_GET_INT_AT =
            new MethodAccess<>(CONSTANT_POOL_CLASS_STRING + ".getIntAt(I)I");

    private static final MethodAccess CONSTANT_POOL_GET_LONG_AT =
            new MethodAccess<>(CONSTANT_POOL_CLASS_STRING + ".getLongAt(I)J");

    private static final MethodAccess CONSTANT_POOL_GET_FLOAT_AT =
            new MethodAccess<>(CONSTANT_POOL_CLASS_STRING + ".getFloatAt(I)F");

    private static final MethodAccess CONSTANT_POOL_GET_DOUBLE_AT =
            new MethodAccess<>(CONSTANT_POOL_CLASS_STRING + ".getDoubleAt(I)D");

    private static final MethodAccess<String> CONSTANT_POOL_GET_STRING_AT =
            new MethodAccess<>(CONSTANT_POOL_CLASS_STRING + ".getStringAt(I)Ljava/lang/String;");

    private static final MethodAccess<String> CONSTANT_POOL_GET_UTF8_AT =
            new MethodAccess<>(CONSTANT_POOL_CLASS_STRING + ".getUTF8At(I)Ljava/lang/String;");

    /**
     * Fetched on first use by getJavaLangAccess and reused after that.
     */
    private static Object javaLangAccess;

    /**
     * Returns the host JavaLangAccess instance.
     */
    private static Object getJavaLangAccess() {
        if (javaLangAccess == null) javaLangAccess = SHARED_SECRETS_GET_JAVA_LANG_ACCESS.invoke(null);

        return javaLangAccess;
    }

    /*
     * Obtains a class's constant pool after initializing the class, or null if the class is not
     * accessible to the guest.
     */
    private static Object getPool(final Class clazz) {
        // Null is rejected here because isLegalClass treats null as legal, which would otherwise
        // let a null class reach the pool lookup.
        if (clazz == null) throw new NullPointerException();

        /*
         * Verify the class is accessible before attempting to return its constant pool.
         */
        if (isLegalClass(clazz)) {
            // Initialization runs only for classes that passed the legality check, never for
            // rejected ones.
            UnsafeUtils.ensureClassInitialized(clazz);

            return JAVA_LANG_ACCESS_GET_CONSTANT_POOL.invoke(getJavaLangAccess(), clazz);
        }

        return null;
    }

    /*
     * Obtains a class's constant pool, throwing an
     * exception if it is not accessible.
     */
    private static Object verifyConstantPoolAccess(final Class clazz) {
        final Object cp = getPool(clazz);

        if (cp != null) return cp;

        // An inaccessible class gets the same IllegalArgumentException as a wrong entry type, so
        // callers cannot tell the two apart.
        throw throwWrongType();
    }

    /*
     * Various exceptions thrown by JlA constant pool accessors under errors.
     */
    private static IllegalArgumentException throwWrongType() {
        // These helpers throw by themselves. The declared return type only lets callers write
        // "throw helper()" so the compiler sees the path end. A bare call, as in getMethodAt, also
        // never returns.
        throw new IllegalArgumentException("Wrong type at constant pool index");
    }

    private static RuntimeException throwNoField() {
        throw new RuntimeException("Unable to look up field in target class");
    }

    private static RuntimeException throwNoMethod() {
        throw new RuntimeException("Unable to look up method in target class");
    }

    /*
     * Verifies if the given class is accessible by the guest.
     */
    private static boolean isLegalClass(final Class clazz) {

        // A null class counts as legal so that absent results pass through: getClassAtIfLoaded and
        // verifyClassAccess hand null back unchanged.
        if (clazz == null) return true;

        final ClassLoader loader = clazz.getClassLoader();

        // A class from a guest loader is legal only if that same loader finds it among its loaded
        // guest classes, under the name NSLRManager gives it.
        if (loader instanceof ClassLoaderBackend)
            return ((ClassLoaderBackend) loader).findLoadedGuestClass(NSLRManager.getName(clazz)) != null;

        // Classes from any other loader, including the bootstrap loader where getClassLoader() is
        // null, are legal only when they are kernel classes.
        return KernelClassVerifier.isKernelClass(clazz);
    }

    /*
     * Verifies if the given guest class is legal, throwing a NoClassDefFoundError otherwise.
     */
    private static Class verifyClassAccess(final Class targetClass) {
        if ((targetClass != null) && !isLegalClass(targetClass)) {
            // The name is put in internal form, e.g. "a.b.C" becomes "a/b/C".
            final String name = NSLRManager.getName(targetClass).replace('.', '/');

            NoClassDefFoundError error;

            // For names BootstrapClassLoader flags, the error is raised without a message, so the
            // name does not reach the guest.
            if (BootstrapClassLoader.isObnonexClass(name)) error = new NoClassDefFoundError();
            else error = new NoClassDefFoundError(name);

            throw error;
        }

        return targetClass;
    }

    /*
     * Performs a class lookup using the guest's class loader.
     */
    private static Class loadGuestClass(final String className, final ClassLoaderBackend loader) {
        /*
         * Check for invalid cp references that would make it as far as here.
         */
        if (BuiltInSelfTest.CLASSLOADING.isEnabled()) {
            // An internal class name never starts with "[" or ends with ";". Those forms are
            // descriptors and mean the caller passed the wrong encoding.
            if (className.startsWith("[") || className.endsWith(";")) {
                BuiltInSelfTest.CLASSLOADING.fail("Invalid class name encoding in '" + className + "'");
            }
        }
        /*
         * Retrieve the guest class, converting format from internal ("/") to external ('.').
         */
        try {
            // For example, "java/util/List" is requested from the guest loader as
            // "java.util.List".
            return loader.loadGuestClass(className.replace('/', '.'), false);
        } catch (ClassNotFoundException e) {
            /*
             * CNFEs thrown due to invalid guest-level references are converted to NCDFEs.
             */
            NoClassDefFoundError ncdfe = new NoClassDefFoundError(className.replace('.', '/'));

            // Keeps the ClassNotFoundException as the cause, while the guest sees the linkage
            // error the JVM would raise.
            ncdfe.initCause(e);

            throw ncdfe;
        }
    }

    /*
     * Translates the ASM type reference into a class object.
     */
    private static Class loadGuestClassFromType(final Class clazz, final Type type, final ClassLoaderBackend loader) {
        Class guestClass = null;
        switch (type.getSort()) {
            /*
             * Map primitive ASM types to their Class equivalent.
             */
            case Type.VOID:
                guestClass = void.class;
                break;
            case Type.BOOLEAN:
                guestClass = boolean.class;
                break;
            case Type.CHAR:
                guestClass = char.class;
                break;
            case Type.BYTE:
                guestClass = byte.class;
                break;
            case Type.SHORT:
                guestClass = short.class;
                break;
            case Type.INT:
                guestClass = int.class;
                break;
            case Type.FLOAT:
                guestClass = float.class;
                break;
            case Type.LONG:
                guestClass = long.class;
                break;
            case Type.DOUBLE:
                guestClass = double.class;
                break;
            /*
             * For arrays, retrieve the root type and the dimensionality, then take the
             * class of an empty array instance with that many dimensions.
             */
            case Type.ARRAY:
                // For "[[Ljava/lang/String;" the dimension count is 2 and new int[2] is {0, 0}, so
                // Array.newInstance builds an empty two-dimensional array whose class is the
                // result. The element class comes from the guest loader, not the host.
                final int dimensions = type.getDimensions();

                final Class componentType = loadGuestClass(ClassFileInfo.getRootClassConstant(type), loader);

                final Object tmpArray = Array.newInstance(componentType, new int[dimensions]);

                guestClass = tmpArray.getClass();
                break;
            case Type.OBJECT:
            case Type.METHOD:
                guestClass = loadGuestClass(ClassFileInfo.getRootClassConstant(type), loader);
                break;
            default:
                BuiltInSelfTest.CLASSLOADING.fail("Invalid constant pool type '" + type + "' in class '" + clazz
                                                  + "'");
        }

        // Self-test only: the loaded class must map back to the same descriptor as the requested
        // type.
        if (BuiltInSelfTest.CLASSLOADING.isEnabled()) {
            final Type guestType = Type.getType(guestClass);

            if (!type.equals(guestType)) {
                BuiltInSelfTest.CLASSLOADING.fail("Class lookup failed for constant pool type '" + type
                                                  + "', received '" + guestClass + "' instead");
            }
        }

        return guestClass;
    }

    /**
     * Converts a host instance of {@link java.lang.reflect.Member} into a {@link MemberBackend}.
     * It returns null if appropriate verification fails.
     * @param backend the {@link ReflectBackend} instance providing trap access calls
     * @param member an instance to a {@link java.lang.reflect.Member}
     * @return the newly converted backend object
     */
    private static MemberBackend newMemberBackend(final ReflectBackend backend, final Member member) {
        if (member == null) return null;

        /*
         * Verify the declaring class will be accessible by a guest before wrapping.
         */
        if (isLegalClass(member.getDeclaringClass())) {
            // Only Method and Constructor are wrapped, and any other Member kind yields null. The
            // filters can also drop a member, which likewise yields null.
            if (member instanceof Method) {

                final Method method = GuestReflectionFilter.filterMethod((Method) member);

                if (method != null) {return new MethodBackend(backend, method);}
            } else if (member instanceof Constructor) {
                final Constructor constructor = GuestReflectionFilter.filterConstructor((Constructor) member);

                if (constructor != null) return new ConstructorBackend(backend, constructor);
            }
        }

        return null;
    }

    /**
     * Converts a host instance of {@link java.lang.reflect.Field} into a {@link FieldBackend}.
     * It returns null if appropriate verification fails.
     * @param backend the {@link ReflectBackend} instance providing trap access calls
     * @param field an instance to a {@link java.lang.reflect.Field}
     * @return the newly converted backend object
     */
    private static FieldBackend newFieldBackend(final ReflectBackend backend, Field field) {
        if (field == null) return null;
        /*
         * Verify the declaring class will be accessible by a guest before wrapping.
         */
        if (isLegalClass(field.getDeclaringClass())) {
            // The filter may drop the field, in which case no backend is made and null is
            // returned.
            field = GuestReflectionFilter.filterField(field);

            if (field != null) return new FieldBackend(backend, field);
        }

        return null;
    }

    /**
     * Access to JLA's getEnumConstantsShared(), which obtains the values of the Enum constants.
     */
    private static MethodAccess<Enum[]> getEnumConstantsShared;

    /**
     * Access to JLA's getRawClassAnnotations().
     */
    private static MethodAccess<byte[]> getRawClassAnnotations;

    /**
     * Access to JLA's getRawExecutableTypeAnnotations() and getRawClassTypeAnnotations().
     */
    private static MethodAccess<byte[]> getRawExecutableTypeAnnotations, getRawClassTypeAnnotations;

    private static void initGetEnumConstantsShared() {
        if (getEnumConstantsShared == null) {
            getEnumConstantsShared =
                    new MethodAccess<>(BuiltInSelfTest.REFLECTION,
                                                              AccessHelper.JAVA_LANG_ACCESS_CLASS_STRING
                                                              + ".getEnumConstantsShared(Ljava/lang/Class;)[Ljava/lang/Enum;");
        }
    }

    private static void initGetRawClassAnnotations() {
        if (getRawClassAnnotations == null) {
            getRawClassAnnotations =
                    new MethodAccess<>(BuiltInSelfTest.REFLECTION,
                                                              AccessHelper.JAVA_LANG_ACCESS_CLASS_STRING
                                                              + ".getRawClassAnnotations(Ljava/lang/Class;)[B");
        }
    }

    /**
     * Returns the Enum constants from the specified enum class, or null if not applicable.
     */
    public static <E extends Enum<E>> E[] getEnumConstantsShared(final Class<E> klass) {
        // Illegal classes get null rather than an exception, the same as the annotation getters
        // below.
        if (isLegalClass(klass)) {
            /*
             * Only invoke the host method for classes a guest could access.
             */
            initGetEnumConstantsShared();

            return (E[]) getEnumConstantsShared.invoke(getJavaLangAccess(), klass);
        }

        return null;
    }

    /**
     * Returns raw class annotations
     */
    public static byte[] getRawClassAnnotations(final Class<?> klass) {
        if (isLegalClass(klass)) {
            /*
             * Verify the specified class would be accessible by a guest and invoke
             * the host method only afterwards.
             */
            initGetRawClassAnnotations();

            return getRawClassAnnotations.invoke(getJavaLangAccess(), klass);
        }

        return null;
    }

    /**
     * Returns the size of the specified constant pool.
     */
    public static int getSize(final Class clazz) {
        final Object cp = getPool(clazz);

        // Unlike the other pool accessors, an inaccessible class gives a size of 0 instead of an
        // exception.
        if (cp != null) return CONSTANT_POOL_GET_SIZE.invokeInt(cp);

        return 0;
    }

    /**
     * Retrieves a class reference from a constant pool.
     */
    public static Class<?> getClassAt(final Class clazz, final int index) {
        // An inaccessible referencing class raises IllegalArgumentException. A resolved class the
        // guest may not see raises NoClassDefFoundError instead.
        final Object cp = verifyConstantPoolAccess(clazz);
        try {
            return verifyClassAccess(CONSTANT_POOL_GET_CLASS_AT.invoke(cp, Integer.valueOf(index)));
        } catch (NoClassDefFoundError failed) {
            /*
             * If the host pool could not resolve a JRE class referenced from a guest class,
             * retry the lookup through the guest's class loader.
             */
            final String name = failed.getMessage();

            // The retry applies only when the referencing class has a guest loader and the missing
            // name lies under java, in either "java/" or "java." form. Every other failure is
            // rethrown unchanged. The retried class still passes the legality check.
            if ((name != null) && (clazz.getClassLoader() instanceof ClassLoaderBackend)
                && (name.startsWith("java/") || name.startsWith("java."))) {
                return verifyClassAccess(loadGuestClass(name, (ClassLoaderBackend) clazz.getClassLoader()));
            }

            throw failed;
        }
    }

    public static Class<?> getClassAtIfLoaded(final Class clazz, final int index) {
        final Object cp = verifyConstantPoolAccess(clazz);

        final Class value = CONSTANT_POOL_GET_CLASS_AT_IF_LOADED.invoke(cp, Integer.valueOf(index));

        // An unresolved entry gives null, which isLegalClass accepts. A resolved but illegal class
        // is also hidden as null.
        return isLegalClass(value) ? value : null ;
    }

    /**
     * Retrieves a method reference from a constant pool.
     */
    public static MemberBackend getMethodAt(final ReflectBackend backend, final Class clazz, final int index) {
        /* In all likelihood, the target method will be already resolved.
         */

        MemberBackend member = getMethodAtIfLoaded(backend, clazz, index);

        // Fast path: an entry that is already resolved and passes the filters is returned without
        // forcing resolution.
        if (member != null) return member;

        /*
         * As a last resort, trigger resolution via reflection.
         */
        final Object cp = verifyConstantPoolAccess(clazz);

        // For classes outside a guest loader, the host pool resolves the reference directly. A
        // null from wrapping means the method was filtered or is illegal, and it is reported as a
        // failed lookup.
        if (!(clazz.getClassLoader() instanceof ClassLoaderBackend)) {
            member = newMemberBackend(backend, CONSTANT_POOL_GET_METHOD_AT.invoke(cp, Integer.valueOf(index)));

            if (member != null) return member;

            throw throwNoMethod();
        }

        /*
         * If the loader is that of a guest, retrieve the reference info and resolve the
         * types through the guest's loader.
         */
        final String[] memberInfo = CONSTANT_POOL_GET_MEMBER_REF_INFO_AT.invoke(cp, Integer.valueOf(index));

        // The entry holds the class name, the member name and the descriptor, and only a method
        // descriptor contains "(". A field entry is rejected here, and throwWrongType never
        // returns.
        if ((memberInfo == null) || !memberInfo[2].contains("(")) throwWrongType();

        final ClassLoaderBackend loader = (ClassLoaderBackend) clazz.getClassLoader();

        // This is loaded outside the try below, so a missing owner class surfaces as
        // NoClassDefFoundError rather than as a failed method lookup.
        Class memberClass = loadGuestClass(memberInfo[0], loader);

        final String memberName = memberInfo[1];

        /*
         * Resolve the parameter types from the descriptor. Any failure here is reported
         * as a failed method lookup.
         */
        Class[] paramTypes;

        // Any error while loading a parameter type, NoClassDefFoundError included, becomes the
        // failed-lookup RuntimeException. For example, "(ILjava/lang/String;)V" gives int.class
        // and the guest's String class.
        try {
            final Type[] paramInfo = Type.getArgumentTypes(memberInfo[2]);

            paramTypes = new Class[paramInfo.length];

            for (int i = 0; i < paramInfo.length; i++)
                paramTypes[i] = loadGuestClassFromType(clazz, paramInfo[i], loader);

        } catch (Throwable failed) {
            throw throwNoMethod();
        }

        MemberBackend returnBackend;

        // "<init>" is the JVM name of a constructor. The return type in the descriptor plays no
        // part in matching.
        if (memberName.equals("<init>")) {
            returnBackend = backend.getConstructorForGuest(memberClass, paramTypes);
        } else {
            returnBackend = backend.getMethodForGuest(memberClass, memberName, paramTypes);
        }

        if (returnBackend != null) return returnBackend;

        // The fallback checks declared members from the referenced class up through each
        // superclass, so a method declared in an ancestor is still found. Interfaces are not
        // visited by this loop.
        do {
            if (memberName.equals("<init>")) {
                returnBackend = backend.getDeclaredConstructorForGuest(memberClass, paramTypes);
            } else {
                returnBackend = backend.getDeclaredMethodForGuest(memberClass, memberName, paramTypes);
            }

            if (returnBackend != null) return returnBackend;

            memberClass = memberClass.getSuperclass();
        } while (memberClass != null);

        throw throwNoMethod();
    }

    /**
     * Returns null when the entry is not yet resolved or its member is not legal for the guest.
     */
    public static MemberBackend getMethodAtIfLoaded(final ReflectBackend backend, final Class clazz, final int index) {
        final Object cp = verifyConstantPoolAccess(clazz);

        Member member = CONSTANT_POOL_GET_METHOD_AT_IF_LOADED.invoke(cp, Integer.valueOf(index));

        return newMemberBackend(backend, member);
    }

    /**
     * Retrieves a field reference from a constant pool.
     */
    public static FieldBackend getFieldAt(final ReflectBackend backend, final Class clazz, final int index) {
        /* In all likelihood, the target field will be already resolved.
         */

        FieldBackend field = getFieldAtIfLoaded(backend, clazz, index);

        if (field != null) return field;

        /*
         * As a last resort, trigger resolution via reflection.
         */
        final Object cp = verifyConstantPoolAccess(clazz);

        // Same split as getMethodAt: only a guest-loaded class resolves the reference by name
        // through its own loader.
        if (!(clazz.getClassLoader() instanceof ClassLoaderBackend)) {
            field = newFieldBackend(backend, CONSTANT_POOL_GET_FIELD_AT.invoke(cp, Integer.valueOf(index)));

            if (field != null) return field;

            throw throwNoField();
        }

        /*
         * If the loader is that of a guest, retrieve the reference info and resolve the
         * field through the guest's loader.
         */
        final String[] memberInfo = CONSTANT_POOL_GET_MEMBER_REF_INFO_AT.invoke(cp, Integer.valueOf(index));

        // This is the opposite check from getMethodAt: a descriptor containing "(" belongs to a
        // method and is rejected here.
        if ((memberInfo == null) || memberInfo[2].contains("(")) throwWrongType();

        final ClassLoaderBackend loader = (ClassLoaderBackend) clazz.getClassLoader();

        final Class fieldClass = loadGuestClass(memberInfo[0], loader);

        final String fieldName = memberInfo[1];

        Field hostField = null;

        try {
            // getDeclaredField is tried on fieldClass and then on each superclass in turn. Any
            // failure, including a field found in none of them, becomes the failed-lookup
            // RuntimeException.
            for (Class c = fieldClass; (hostField == null) && (c != null); c = c.getSuperclass()) {
                try {
                    hostField = c.getDeclaredField(fieldName);
                } catch (NoSuchFieldException e) {
                    // Not declared here, so the superclass is tried next.
                }
            }
        } catch (Throwable failed) {
            throw throwNoField();
        }

        if (hostField == null) throw throwNoField();

        field = newFieldBackend(backend, hostField);

        if (field != null) return field;

        throw throwNoField();
    }

    /**
     * Returns null when the entry is not yet resolved or its field is not legal for the guest.
     */
    public static FieldBackend getFieldAtIfLoaded(final ReflectBackend backend, final Class clazz, final int index) {
        final Object cp = verifyConstantPoolAccess(clazz);

        Field field = CONSTANT_POOL_GET_FIELD_AT_IF_LOADED.invoke(cp, Integer.valueOf(index));

        return newFieldBackend(backend, field);
    }

    /**
     * Returns the class name, member name and descriptor of a member reference,
     * with the names decoded for the guest.
     */
    public static String[] getMemberRefInfoAt(final Class clazz, final int index) {
        final Object cp = verifyConstantPoolAccess(clazz);

        final String[] memberInfo = CONSTANT_POOL_GET_MEMBER_REF_INFO_AT.invoke(cp, Integer.valueOf(index));

        // A missing entry returns null before the internal-class check runs.
        if (memberInfo == null) return null;

        final String className = memberInfo[0];

        /* References to internal classes are denied.
         */

        if (BootstrapClassLoader.isObnonexClass(className.replace('/', '.'))) throwWrongType();

        /* The class name and descriptor are decoded into the format seen by the guest.
         */
        try {
            // Entries 0 and 2 are replaced in the same array the pool call returned, and entry 1,
            // the member name, is left as is. A decoding error becomes IllegalArgumentException.
            memberInfo[0] = NSLRManager.decodeDescriptor(className);

            memberInfo[2] = NSLRManager.decodeDescriptor(memberInfo[2]);
        } catch (Throwable t) {
            throwWrongType();
        }

        return memberInfo;
    }

    /**
     * Retrieves an integer constant from a constant pool.
     */
    public static int getIntAt(final Class clazz, final int index) {
        // An inaccessible class throws here, unlike getSize, which returns 0.
        final Object cp = getPool(clazz);

        if (cp != null) return CONSTANT_POOL_GET_INT_AT.invokeInt(cp, index);

        throw throwWrongType();
    }

    /**
     * Retrieves a long constant from a constant pool.
     */
    public static long getLongAt(final Class clazz, final int index) {
        final Object cp = getPool(clazz);

        if (cp != null) return CONSTANT_POOL_GET_LONG_AT.invokeLong(cp, index);

        throw throwWrongType();
    }

    /**
     * Retrieves a float constant from a constant pool.
     */
    public static float getFloatAt(final Class clazz, final int index) {
        final Object cp = getPool(clazz);

        if (cp != null) return CONSTANT_POOL_GET_FLOAT_AT.invokeFloat(cp, index);

        throw throwWrongType();
    }

    /**
     * Retrieves a double constant from a constant pool.
     */
    public static double getDoubleAt(final Class clazz, final int index) {
        final Object cp = getPool(clazz);

        if (cp != null) return CONSTANT_POOL_GET_DOUBLE_AT.invokeDouble(cp, index);

        throw throwWrongType();
    }

    /**
     * Retrieves a string constant from a constant pool.
     */
    public static String getStringAt(final Class clazz, final int index) {
        return CONSTANT_POOL_GET_STRING_AT.invokeString(verifyConstantPoolAccess(clazz), index);
    }

    /**
     * Retrieves an UTF-8 constant from a constant pool, decoded for the guest where possible.
     */
    public static String getUTF8At(final Class clazz, final int index) {
        // An access failure throws, but a decoding failure falls back to the raw string, so
        // callers may receive either form.
        final String utf8 =
                CONSTANT_POOL_GET_UTF8_AT.invokeString(verifyConstantPoolAccess(clazz), index);

        try {
            return NSLRManager.decodeDescriptor(utf8);
        } catch (Throwable t) {
            return utf8;
        }
    }

    private static void initGetRawExecutableTypeAnnotations() {
        if (getRawExecutableTypeAnnotations == null) {
            getRawExecutableTypeAnnotations =
                    new MethodAccess<byte[]>(BuiltInSelfTest.REFLECTION,
                                                                        AccessHelper.JAVA_LANG_ACCESS_CLASS_STRING
                                                                        + ".getRawExecutableTypeAnnotations(Ljava/lang/reflect/Executable;)[B");
        }
    }

    /**
     * Returns raw executable annotations
     */
    public static byte[] getRawExecutableTypeAnnotations(final ExecutableBackend backend) {
        // Legality is judged by the backend's declaring class.
        if (isLegalClass(backend.getDeclaringClass())) {
            /*
             * Verify the specified class would be accessible by a guest and invoke
             * the host method only afterwards.
             */
            initGetRawExecutableTypeAnnotations();

            return getRawExecutableTypeAnnotations.invoke(getJavaLangAccess(), backend.getExecutable());
        }

        return null;
    }

    private static void initGetRawClassTypeAnnotations() {
        if (getRawClassTypeAnnotations == null) {
            getRawClassTypeAnnotations =
                    new MethodAccess<byte[]>(BuiltInSelfTest.REFLECTION,
                                                                        AccessHelper.JAVA_LANG_ACCESS_CLASS_STRING
                                                                        + ".getRawClassTypeAnnotations(Ljava/lang/Class;)[B");
        }
    }

    /**
     * Returns raw typed class annotations
     */
    public static byte[] getRawClassTypeAnnotations(final Class clazz) {
        if (isLegalClass(clazz)) {
            /*
             * Verify the specified class would be accessible by a guest and invoke
             * the host method only afterwards.
             */
            initGetRawClassTypeAnnotations();

            return getRawClassTypeAnnotations.invoke(getJavaLangAccess(), clazz);
        }

        return null;
    }

}
