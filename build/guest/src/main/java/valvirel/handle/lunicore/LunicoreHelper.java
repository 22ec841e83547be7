/*
 * Sets up a guest-side reflection layer over the kernel classes. It registers itself with
 * LunicoreHelperBackend and then decides, from BootInfo.getJRE() and JREInfo.getHostInfo(), which
 * kernel constructors, methods and fields to hide. Next it traps selected members, pairing each
 * with a public static replacement below that the backend finds in this class. Field replacements
 * receive a FieldBackend.Trap code, and most refuse anything but GET.
 * loadLunicoreMembersFromClassFile is a separate pass: it compares each kernel class file with
 * reflection and adds fake Constructor and Method objects for whatever reflection leaves out.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Comparator;
import java.util.InvalidPropertiesFormatException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.lang.ReflectHandle;
import valvirel.handle.lang.StringHooksForLunicore;
import valvirel.handle.lang.ThrowableHooks;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.ClassData;
import valvirel.host.lang.ThrowableBackend;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.FakeMemberInfo;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lang.reflect.MethodBackend;
import valvirel.host.lunicore.LunicoreHelperBackend;
import valvirel.host.zones.KernelClassVerifier;

/**
 * Helper methods used by Lunicore itself. These helper methods are not
 * available to normal guest applications.
 */
@Inaccessible
public final class LunicoreHelper {

    /**
     * Shared empty descriptor list for parameterless methods. hideMethod's varargs receives it as
     * the array itself, so no new array is made per call.
     */
    private static final String[] NO_ARGS = new String[0];

    /**
     * Registers this class with the backend, then hides kernel class members
     * that the guest JRE version does not have and traps selected kernel
     * class members to the replacement methods in this class. Failures are
     * reported to the class loading self test.
     */
    public static void init() throws Exception {
        // This call runs outside the try, so an exception here leaves init directly instead of
        // being reported to the CLASSLOADING self test.
        LunicoreHelperBackend.addGuestLunicoreHelperClass(LunicoreHelper.class);
        try {
            // Hiding comes first and runs regardless of version; the version-gated groups follow,
            // and every trap step runs only after all hiding is done.
            hideUnsupportedLunicoreHooks();
            // Two version sources are consulted. Groups keyed on BootInfo.getJRE() remove members
            // newer than that level; for example, a 5-or-older level hides both String(byte[],
            // Charset) constructors. Groups keyed on JREInfo.getHostInfo() depend on the running
            // host.
            if (BootInfo.getJRE().isJava5Minus()) {
                hideJava6Constructors();
            }
            if (BootInfo.getJRE().isJava6Minus()) {
                hideJava7Fields();
                hideJava7Methods();
                hideJava7Constructors();
            }

            // hideJava8PlusConstructors and hideJava9PlusConstructors catch their own
            // NoSuchMethodException, so a missing constructor in them never reaches the catch
            // below.
            if (JREInfo.getHostInfo().isJava8Plus()) {
                hideJava8PlusConstructors();
            }

            if (JREInfo.getHostInfo().isJava9Plus()) {
                hideJava9PlusConstructors();
            }

            if (JREInfo.getHostInfo().isJava12Plus()) {
                hideJava12PlusFields();
                hideJava12PlusMethods();
            }

            if (JREInfo.getHostInfo().isJava15Plus()) {
                hideJava15PlusMethods();
            }

            // The first trap step only acts on one host vendor, through the vendor check inside
            // it; the later trap steps do not check the vendor.
            trapPrivateKernelEmulationMethods();

            // trapNumberConstructors, trapRawStringConstructors and the following string steps
            // register constructor traps, each paired with a same-shaped static factory below such
            // as java_lang_Byte(String).
            trapNumberConstructors();
            trapRawStringConstructors();
            trapStringTaintConstructors();
            if (BootInfo.getJRE().isJava6Plus()) {
                // The charset group is gated here, and the Charset-typed variants inside it are
                // gated again on the same level.
                trapStringCharsetConstructors();
            }
            trapSerialPersistentFields();
            trapReadObjectMethods();
            trapWriteObjectMethods();
            trapThrowableFieldsAndMethods();
            trapCaseInsensitiveOrderField();
            // The Lookup constructor trap is registered only from level 7 upward, and its second
            // variant also depends on the host being 13 or lower.
            if (BootInfo.getJRE().isJava7Plus()) {
                trapMethodHandlesLookupConstructor();
            }
            // Default methods of CharSequence and the SerializedLambda members are trapped only
            // from guest level 8 upward.
            if (BootInfo.getJRE().isJava8Plus()) {
                trapCharSequenceDefaultMethods();
                trapSerializedLambdaMethods();
            }
        } catch (Throwable failed) {
            // Any Throwable from a step lands here, so every step after the failing one is
            // skipped. init then returns normally with the failure recorded in the self test.
            BuiltInSelfTest.CLASSLOADING.fail(failed);
        }
    }


    /**
     * For every kernel class, adds fake constructors and methods for the
     * members found in its class file that reflection does not report.
     */
    public static void loadLunicoreMembersFromClassFile() throws Exception {
        // Each kernel class reported by KernelClassVerifier is processed independently; an
        // exception from one class stops the loop for the remaining ones.
        Class<?>[] kernelClasses = KernelClassVerifier.getKernelClasses();
        for (Class<?> clazz : kernelClasses) {
            fakeMembersFromClassFile(clazz);
        }

    }

    /**
     * Turns the binary name into a resource path, e.g. java.lang.String becomes
     * java/lang/String.class, and reads those bytes through the bootstrap loader. It builds a
     * MemberInfo chain from reflection, then walks the class file's method list and fakes every
     * member not in that chain.
     */
    private static void fakeMembersFromClassFile(Class<?> clazz)
            throws Exception {
        byte[] guestBytes = BootstrapClassLoader
                .getBootstrapClassLoader().findUnsafeResourceAsBytes(
                        clazz.getName().replace('.', '/').concat(".class"));

        // When the bootstrap loader has no such resource, the class keeps exactly the members
        // reflection already reports.
        if(guestBytes==null){
            return;
        }

        // Constructors enter the chain under the name <init> with a void return type, so they
        // compare like class-file constructor entries.
        Constructor[] cc = clazz.getDeclaredConstructors();
        MemberInfo reflectInfo = null;
        for (Constructor c: cc) {
              MemberInfo info = new MemberInfo("<init>", c.getParameterTypes(), void.class);
            // The value returned by setNextMember is kept as the current chain, so each pass
            // extends the chain built so far.
            reflectInfo = info.setNextMember(reflectInfo);
        }
        Method[] mm = clazz.getDeclaredMethods();
        for (Method m: mm) {
            MemberInfo info = new MemberInfo(m.getName(),m.getParameterTypes(),
                    m.getReturnType());
            reflectInfo = info.setNextMember(reflectInfo);
        }

        ClassFileInfo classFile = new ClassFileInfo(guestBytes);
        MemberInfo fileInfo = classFile.getMethodInfo();
        ClassData data = ReflectHandle.getClassData(clazz);
        while (fileInfo != null) {
            // A null chain means the class declares no constructor or method to reflection, so
            // every class-file member counts as missing.
            if (reflectInfo == null || !reflectInfo.hasMember(fileInfo)) {
                // Missing <init> entries become fake constructors and other names become fake
                // methods; the static initializer <clinit> is never faked.
                if(fileInfo.getName().equals("<init>")) {
                    // Each missing member is added in its own call, so a class with three missing
                    // methods goes through fakeMethodFromClassFile three times.
                    fakeConstructorFromClassFile(clazz,data,classFile,fileInfo);
                } else if(!fileInfo.getName().equals("<clinit>")){
                    fakeMethodFromClassFile(clazz,data,classFile,fileInfo);
                }
            }
            fileInfo = fileInfo.getNextMember();
        }
    }

    /**
     * Allocates a Constructor array of length kept and copies min(cons.length, kept) entries. With
     * 4 constructors and kept = 5, slots 0–3 are copied and slot 4 stays null for the caller to
     * fill; a kept below the length would truncate.
     */
    private static Constructor[] copyOfConstructorArray(Constructor[] cons, int kept) {
        Constructor[] arrayOfCons = (Constructor[])Array.newInstance(Constructor.class, kept);
        System.arraycopy(cons, 0, arrayOfCons, 0, Math.min(cons.length, kept));
        return arrayOfCons;
    }

    /**
     * Method counterpart of copyOfConstructorArray, with the same rules: with 2 methods and kept =
     * 3, slot 2 is left null.
     */
    private static Method[] copyOfMethodArray(Method[] methods, int kept) {
        Method[] arrayOfMethods =
                (Method[])Array.newInstance(Method.class, kept);
        System.arraycopy(methods, 0, arrayOfMethods, 0, Math.min(methods.length, kept));
        return arrayOfMethods;
    }

    /**
     * Grows the current declared constructors by one slot and places a Constructor backed by a
     * FakeMemberInfo for the class-file entry there. It then stores the enlarged array in the
     * class's ClassData.
     */
    private static void fakeConstructorFromClassFile(Class<?> clazz,ClassData cd, ClassFileInfo classInfo ,MemberInfo memberInfo) throws Exception {
        Constructor[] cons = clazz.getDeclaredConstructors();
        Constructor[] newCons = copyOfConstructorArray(cons,cons.length +1);
        newCons[cons.length] = ReflectHandle.newConstructor(new ConstructorBackend(new FakeMemberInfo(clazz,classInfo,memberInfo)));
        cd.setDeclaredConstructors(newCons);
    }

    /**
     * Same as fakeConstructorFromClassFile but for methods: the current declared methods grow by
     * one slot, filled with a MethodBackend-based Method and stored via setDeclaredMethods.
     */
    private static void fakeMethodFromClassFile(Class<?> clazz,ClassData cd, ClassFileInfo classInfo ,MemberInfo memberInfo) throws Exception {
        Method[] members = clazz.getDeclaredMethods();
        Method[] newMembers = copyOfMethodArray(members,members.length +1);
        newMembers[members.length] = ReflectHandle.newMethod(new MethodBackend(new FakeMemberInfo(clazz,classInfo,memberInfo)));
        cd.setDeclaredMethods(newMembers);
    }



    /**
     * Traps every kernel method named chars or codePoints with no parameters, starting the
     * backend's search at CharSequence.
     */
    private static void trapCharSequenceDefaultMethods()
            throws NoSuchMethodException {
        trapAllMethods("java.lang.CharSequence", "chars", new String[0]);
        trapAllMethods("java.lang.CharSequence", "codePoints", new String[0]);
    }

    /**
     * Traps SerializedLambda.readResolve() and five SerializedLambda fields. The field traps go
     * through trapAllFields, which has no per-field catch, so the first failure propagates to
     * init.
     */
    private static void trapSerializedLambdaMethods() throws Exception {
        trapAllMethods("java.lang.invoke.SerializedLambda", "readResolve",
                new String[0]);
        trapAllFields("java.lang.invoke.SerializedLambda",
                "functionalInterfaceClass");
        trapAllFields("java.lang.invoke.SerializedLambda",
                "functionalInterfaceMethodSignature");
        trapAllFields("java.lang.invoke.SerializedLambda", "implClass");
        trapAllFields("java.lang.invoke.SerializedLambda",
                "implMethodSignature");
        trapAllFields("java.lang.invoke.SerializedLambda",
                "instantiatedMethodType");
    }

    /**
     * Lookup(Class) is always trapped here; the descriptor array uses JVM notation, so
     * Ljava/lang/Class; means one Class parameter.
     */
    private static void trapMethodHandlesLookupConstructor()
            throws NoSuchMethodException {
        trapConstructor("java.lang.invoke.MethodHandles$Lookup",
                new String[]{"Ljava/lang/Class;"});


        if (JREInfo.getHostInfo().isJava13Minus()) {
            trapConstructor("java.lang.invoke.MethodHandles$Lookup",
                    new String[]{"Ljava/lang/Class;","I"});
        }



    }

    private static void trapThrowableFieldsAndMethods()
            throws NoSuchFieldException, NoSuchMethodException {
        // trap stackTrace field.
        trapAllFields("java.lang.Throwable", "stackTrace");
        // suppressedExceptions is trapped only from guest level 7, the level from which
        // hideJava7Fields stops hiding it.
        if (BootInfo.getJRE().isJava7Plus()) {
            trapAllFields("java.lang.Throwable", "suppressedExceptions");
        }
        // trap stack trace methods.
        trapAllMethods("java.lang.Throwable", "getStackTrace", new String[0]);
        trapAllMethods("java.lang.Throwable", "setStackTrace",
                new String[]{"[Ljava/lang/StackTraceElement;"});
        trapAllMethods("java.lang.Throwable", "printStackTrace", new String[0]);
        trapAllMethods("java.lang.Throwable", "printStackTrace",
                new String[]{"Ljava/io/PrintStream;"});
        trapAllMethods("java.lang.Throwable", "printStackTrace",
                new String[]{"Ljava/io/PrintWriter;"});
    }

    private static void trapCaseInsensitiveOrderField()
            throws NoSuchFieldException, NoSuchMethodException {
        // Paired with java_lang_String_CASE_INSENSITIVE_ORDER below, which answers GET with
        // StringHooksForLunicore's comparator and rejects any other trap code.
        trapAllFields("java.lang.String", "CASE_INSENSITIVE_ORDER");
    }


    private static void hideUnsupportedLunicoreHooks()
            throws NoSuchFieldException {
        // Hands the currently attached reflection backend and the UnsupportedLunicoreHooks class
        // to LunicoreHelperBackend, which does the hiding itself.
        LunicoreHelperBackend.hideUnsupportedLunicoreHooks(
                ReflectHandle.getAttachedBackend(),
                UnsupportedLunicoreHooks.class);
    }

    /**
     * Runs only when the guest level is 6 or lower, and hides Throwable.suppressedExceptions.
     */
    private static void hideJava7Fields() throws NoSuchFieldException {
        hideThrowableFields();
    }

    /**
     * Runs with hideJava7Fields when the guest level is 6 or lower, covering Character methods,
     * the primitive compare methods and the Throwable suppression methods.
     */
    private static void hideJava7Methods() throws NoSuchMethodException {
        hideCharacterMethods();
        hideCompareMethods();
        hideThrowableMethods();
    }

    /**
     * Hides serialPersistentFields on several kernel classes, and Throwable.suppressedExceptions,
     * when the host reports Java 12 or newer. The String, StringBuffer and Class entries also need
     * guest level 6 or higher, and MethodType's needs level 7 or higher.
     */
    private static void hideJava12PlusFields() throws NoSuchFieldException {
        hideField("java.lang.ExceptionInInitializerError",
                "serialPersistentFields");
        hideField("java.lang.reflect.UndeclaredThrowableException",
                "serialPersistentFields");
        hideField("java.lang.ClassNotFoundException", "serialPersistentFields");
        hideField("java.lang.Throwable", "suppressedExceptions");
        if (BootInfo.getJRE().isJava6Plus()) {
            hideField("java.lang.String", "serialPersistentFields");
            hideField("java.lang.StringBuffer", "serialPersistentFields");
            hideField("java.lang.String", "CASE_INSENSITIVE_ORDER");
            hideField("java.lang.Class", "serialPersistentFields");
        }
        if (BootInfo.getJRE().isJava7Plus()) {
            hideField("java.lang.invoke.MethodType", "serialPersistentFields");
        }
    }

    /**
     * Hides the constant-description members and a few Class and String methods on hosts reporting
     * Java 12 or newer. NO_ARGS marks a parameterless method, while a single Lookup descriptor
     * marks resolveConstantDesc(MethodHandles.Lookup).
     */
    private static void hideJava12PlusMethods() throws NoSuchMethodException {
        hideMethod("java.lang.Enum", "describeConstable", NO_ARGS);
        hideMethod("java.lang.Integer", "describeConstable", NO_ARGS);
        hideMethod("java.lang.Integer", "resolveConstantDesc",
                "Ljava/lang/invoke/MethodHandles$Lookup;");
        hideMethod("java.lang.String", "transform",
                "Ljava/util/function/Function;");
        hideMethod("java.lang.String", "describeConstable", NO_ARGS);
        hideMethod("java.lang.String", "resolveConstantDesc",
                "Ljava/lang/invoke/MethodHandles$Lookup;");

        hideMethod("java.lang.Class", "componentType", NO_ARGS);
        hideMethod("java.lang.Class", "describeConstable", NO_ARGS);
        hideMethod("java.lang.Class", "arrayType", NO_ARGS);

        hideMethod("java.lang.Float", "describeConstable", NO_ARGS);
        hideMethod("java.lang.Float", "resolveConstantDesc",
                "Ljava/lang/invoke/MethodHandles$Lookup;");

        hideMethod("java.lang.Double", "describeConstable", NO_ARGS);
        hideMethod("java.lang.Double", "resolveConstantDesc",
                "Ljava/lang/invoke/MethodHandles$Lookup;");

        hideMethod("java.lang.Long", "describeConstable", NO_ARGS);
        hideMethod("java.lang.Long", "resolveConstantDesc",
                "Ljava/lang/invoke/MethodHandles$Lookup;");
        hideMethod("java.lang.constant.ConstantDesc", "resolveConstantDesc",
                "Ljava/lang/invoke/MethodHandles$Lookup;");
        hideMethod("java.lang.constant.Constable", "describeConstable", NO_ARGS);
        // TypeVariable.getAnnotatedBounds is hidden only from guest level 5, and the MethodHandle
        // and MethodType entries only from level 7.
        if (BootInfo.getJRE().isJava5Plus()) {
            hideMethod("java.lang.reflect.TypeVariable", "getAnnotatedBounds",
                    NO_ARGS);
        }
        if (BootInfo.getJRE().isJava7Plus()) {
            hideMethod("java.lang.invoke.MethodHandle", "describeConstable",
                    NO_ARGS);
            hideMethod("java.lang.invoke.MethodType", "describeConstable",
                    NO_ARGS);
        }
    }

    private static void hideJava15PlusMethods() throws NoSuchMethodException {

        // permittedSubclasses is hidden only when the host reports exactly Java 15, not on later
        // hosts.
        if (JREInfo.getHostInfo().isJava15()) {
            hideMethod("java.lang.Class", "permittedSubclasses", NO_ARGS);
        }
        if (JREInfo.getHostInfo().isJava15Plus()) {
            hideMethod("java.lang.Boolean", "describeConstable", NO_ARGS);

            hideMethod("java.lang.Byte", "describeConstable", NO_ARGS);

            hideMethod("java.lang.Character", "describeConstable", NO_ARGS);

            hideMethod("java.lang.Short", "describeConstable", NO_ARGS);
        }
        // defineHiddenClassWithClassData is hidden on hosts reporting 16 or newer. Its descriptors
        // are byte[], Object, boolean and a ClassOption array, so all four must match the real
        // signature.
        if (JREInfo.getHostInfo().isJava16Plus()) {
            hideMethod("java.lang.invoke.MethodHandles$Lookup",
                    "defineHiddenClassWithClassData", "[B",
                    "Ljava/lang/Object;", "Z",
                    "[Ljava/lang/invoke/MethodHandles$Lookup$ClassOption;");

        }
        // defineHiddenClass(byte[], boolean, ClassOption...) is hidden whenever the guest level is
        // 7 or higher, as long as init reached this method at all.
        if (BootInfo.getJRE().isJava7Plus()) {
            hideMethod("java.lang.invoke.MethodHandles$Lookup",
                    "defineHiddenClass", "[B", "Z",
                    "[Ljava/lang/invoke/MethodHandles$Lookup$ClassOption;");
        }
    }

    /**
     * Each hide here swallows NoSuchMethodException, so a host without one of these constructors
     * continues with the next step.
     */
    private static void hideJava8PlusConstructors() {
        // The MethodHandle(MethodType, LambdaForm) constructor is skipped when the vendor check on
        // JREInfo in this condition holds.
        if (BootInfo.getJRE().isJava7Plus()
                && !JREInfo.getHostInfo().isIBM()) {
            try {
                hideConstructor("java.lang.invoke.MethodHandle", new String[]{
                        "Ljava/lang/invoke/MethodType;",
                        "Ljava/lang/invoke/LambdaForm;"});
            } catch (NoSuchMethodException realms) {
            }
        }
        try {
            hideConstructor("java.lang.Class",
                    new String[]{"Ljava/lang/ClassLoader;"});
        } catch (NoSuchMethodException realms) {
        }
    }

    /**
     * Hides Class(ClassLoader, Class) on hosts reporting Java 9 or newer; an absent constructor is
     * ignored.
     */
    public static void hideJava9PlusConstructors() {
        try {
            hideConstructor("java.lang.Class",
                    new String[] { "Ljava/lang/ClassLoader;",
                            "Ljava/lang/Class;" }  );
        } catch (NoSuchMethodException realms) {
        }
    }

    /**
     * Hides String(byte[], Charset) and String(byte[], int, int, Charset) when the guest level is
     * 5 or lower.
     */
    private static void hideJava6Constructors() throws NoSuchMethodException {
        hideConstructor("java.lang.String", new String[]{
                "[B", "Ljava/nio/charset/Charset;"});
        hideConstructor("java.lang.String", new String[]{
                "[B", "I", "I", "Ljava/nio/charset/Charset;"});
    }

    /**
     * Hides the constructors added at level 7; the shared descriptor arrays are reused, e.g.
     * fourArgTypes matches (String, Throwable, boolean, boolean) on Error, Exception,
     * RuntimeException and Throwable.
     */
    private static void hideJava7Constructors() throws NoSuchMethodException {
        // JavaSE 1.7
        String[] oneArgTypes = new String[]{"Ljava/lang/Throwable;"};
        String[] twoArgTypes = new String[]{
                "Ljava/lang/String;", "Ljava/lang/Throwable;"};
        String[] fourArgTypes = new String[]{
                "Ljava/lang/String;", "Ljava/lang/Throwable;",
                "Z", "Z"
        };
        hideConstructor("java.lang.AssertionError", twoArgTypes);
        hideConstructor("java.lang.Error", fourArgTypes);
        hideConstructor("java.lang.Exception", fourArgTypes);
        hideConstructor("java.lang.LinkageError", twoArgTypes);
        hideConstructor("java.lang.RuntimeException", fourArgTypes);
        hideConstructor("java.lang.Throwable", fourArgTypes);
        hideConstructor("java.util.ConcurrentModificationException", twoArgTypes);
        hideConstructor("java.util.ConcurrentModificationException", oneArgTypes);
    }

    /**
     * Only applies when the host vendor check holds. It traps Class.privateGetPublicMethods and
     * Throwable.getOurStackTrace, plus the element and depth helpers on hosts reporting Java 8 or
     * older.
     */
    private static void trapPrivateKernelEmulationMethods() throws Exception {
        if (JREInfo.getHostInfo().isOracle()) {
            trapMethod("java.lang.Class", "privateGetPublicMethods",
                    new String[0]);
            trapMethod("java.lang.Throwable", "getOurStackTrace",
                    new String[0]);
            if (JREInfo.getHostInfo().isJava8Minus()) {
                trapMethod("java.lang.Throwable", "getStackTraceElement",
                        new String[]{"I"});
                trapMethod("java.lang.Throwable", "getStackTraceDepth",
                        new String[0]);
            }
        }
    }

    /**
     * Returns the trap method in this class that stands in for the given
     * kernel class field.
     */
    private static Object getTrapMethodForField(Object realField) {
        // The returned object goes unchanged to ReflectHandle.addTrappedField; it is typed Object,
        // so the backend decides how the pairing is represented.
        return LunicoreHelperBackend.getTrapMethodForField
                (LunicoreHelper.class, realField);
    }

    /**
     * Returns the trap method in this class that stands in for the given
     * kernel class method.
     */
    private static Object getTrapMethodForMethod(Object realMethod) {
        // Used both by trapMethod and, inside a per-method try, by trapAllMethods.
        return LunicoreHelperBackend.getTrapMethodForMethod
                (LunicoreHelper.class, realMethod);
    }

    /**
     * Returns the trap method in this class that stands in for the given
     * kernel class constructor.
     */
    private static Object getTrapMethodForConstructor(Object realConstructor) {
        // Used only by trapConstructor, whose result is registered with addTrappedConstructor.
        return LunicoreHelperBackend.getTrapMethodForConstructor
                (LunicoreHelper.class, realConstructor);
    }

    /**
     * The single-element descriptor array is reused: six calls see I (int). Index 0 is then
     * overwritten with C (char), so the same array describes isSurrogate(char). The order
     * therefore matters.
     */
    private static void hideCharacterMethods() throws NoSuchMethodException {
        // Character methods taking an int, then isSurrogate(char)
        String[] paramType = new String[]{"I"};
        hideMethod("java.lang.Character", "isAlphabetic", paramType);
        hideMethod("java.lang.Character", "isBmpCodePoint", paramType);
        hideMethod("java.lang.Character", "isIdeographic", paramType);
        hideMethod("java.lang.Character", "highSurrogate", paramType);
        hideMethod("java.lang.Character", "lowSurrogate", paramType);
        hideMethod("java.lang.Character", "getName", paramType);
        paramType[0] = "C";
        hideMethod("java.lang.Character", "isSurrogate", paramType);
    }

    private static void hideCompareMethods() throws NoSuchMethodException {
        // xxx.compare(a, b) methods
        hideMethod("java.lang.Byte", "compare", "B", "B");
        hideMethod("java.lang.Character", "compare", "C", "C");
        hideMethod("java.lang.Integer", "compare", "I", "I");
        hideMethod("java.lang.Long", "compare", "J", "J");
        hideMethod("java.lang.Short", "compare", "S", "S");
        hideMethod("java.lang.Boolean", "compare", "Z", "Z");
    }

    private static void hideThrowableMethods() throws NoSuchMethodException {
        // Throwable.getSuppressed() and Throwable.addSuppressed()
        hideMethod("java.lang.Throwable", "getSuppressed");
        hideMethod("java.lang.Throwable", "addSuppressed",
                "Ljava/lang/Throwable;");
    }

    private static void hideThrowableFields() throws NoSuchFieldException {
        hideField("java.lang.Throwable", "suppressedExceptions");
    }

    /**
     * Resolves the kernel constructor by class name and descriptor list, then registers it as
     * hidden; a lookup failure surfaces as NoSuchMethodException to the caller.
     */
    private static void hideConstructor(String className, String[] hostParamTypes)
            throws NoSuchMethodException {
        Object realCon = LunicoreHelperBackend.getKernelClassConstructor(className,
                hostParamTypes);
        ReflectHandle.addHiddenConstructor(realCon);
    }

    /**
     * Callers may pass a ready array or separate descriptor strings; both reach the backend lookup
     * as the same String array.
     */
    private static void hideMethod(String className, String methodName,
                                   String... hostParamTypes)
            throws NoSuchMethodException {
        Object realMethod = LunicoreHelperBackend.getKernelClassMethod(className,
                methodName, hostParamTypes);
        ReflectHandle.addHiddenMethod(realMethod);
    }

    /**
     * Resolves the named kernel field and registers it as hidden; an unknown field name raises
     * NoSuchFieldException.
     */
    private static void hideField(String className, String fieldName)
            throws NoSuchFieldException {
        Object realField = LunicoreHelperBackend.getKernelClassField(className,
                fieldName);
        ReflectHandle.addHiddenField(realField);
    }

    private static void trapSerialPersistentFields()
            throws NoSuchFieldException, NoSuchMethodException {
        // Uses java.lang.Object as the root name for the backend's search. Each field found is
        // paired with a trap method such as java_lang_String_serialPersistentFields below.
        trapAllFields("java.lang.Object", "serialPersistentFields");
    }

    /**
     * Registers a trap for every field the backend returns for the root and name. There is no
     * per-field catch, so the first lookup failure ends the loop and propagates.
     */
    private static void trapAllFields(String rootClassName, String fieldName)
            throws NoSuchFieldException, NoSuchMethodException {
        Object[] realFields = LunicoreHelperBackend.getAllKernelClassFields(
                rootClassName, fieldName);
        for (Object realField : realFields) {
            Object trapMethod = getTrapMethodForField(realField);
            ReflectHandle.addTrappedField(realField, trapMethod);
        }
    }

    /**
     * Resolves one constructor by exact descriptor list and pairs it with its replacement; the
     * caller decides whether a NoSuchMethodException is fatal.
     */
    private static void trapConstructor(String className, String[] hostParams)
            throws NoSuchMethodException {
        Object realConstructor = LunicoreHelperBackend.getKernelClassConstructor(
                className, hostParams);
        Object trapMethod = getTrapMethodForConstructor(realConstructor);
        ReflectHandle.addTrappedConstructor(realConstructor, trapMethod);
    }

    /**
     * Single-method counterpart of trapAllMethods, with no catch, so any lookup failure
     * propagates.
     */
    private static void trapMethod(String className, String methodName,
                                   String[] hostParams)
            throws NoSuchMethodException {
        Object realMethod = LunicoreHelperBackend.getKernelClassMethod(className,
                methodName, hostParams);
        Object trapMethod = getTrapMethodForMethod(realMethod);
        ReflectHandle.addTrappedMethod(realMethod, trapMethod);
    }

    /**
     * Each raw constructor is tried in its own try, so an absent (char[], boolean) constructor
     * does not stop the (int, int, char[]) one. The (char[], int) variant is only tried when the
     * guest vendor check on BootInfo holds.
     */
    private static void trapRawStringConstructors() {
        try {
            String[] hostParams = new String[]{"[C", "Z"};
            trapConstructor("java.lang.String", hostParams);
        } catch (NoSuchMethodException realms) {
        }
        try {
            String[] hostParams = new String[]{"I", "I", "[C"};
            trapConstructor("java.lang.String", hostParams);
        } catch (NoSuchMethodException realms) {
        }
        if (BootInfo.getJRE().isSAP()) {
            try {
                String[] hostParams = new String[]{"[C", "I"};
                trapConstructor("java.lang.String", hostParams);
            } catch (NoSuchMethodException realms) {
            }
        }
    }

    /**
     * One descriptor array is rewritten between calls, registering seven traps in order. There is
     * no catch, so a missing constructor aborts the remaining ones and the rest of init.
     */
    private static void trapStringTaintConstructors() throws NoSuchMethodException {
        String[] hostParams = new String[]{"Ljava/lang/String;"};
        trapConstructor("java.lang.String", hostParams);
        hostParams[0] = "Ljava/lang/StringBuilder;";
        trapConstructor("java.lang.String", hostParams);
        hostParams[0] = "Ljava/lang/StringBuffer;";
        trapConstructor("java.lang.String", hostParams);

        hostParams[0] = "Ljava/lang/String;";
        trapConstructor("java.lang.StringBuilder", hostParams);
        hostParams[0] = "Ljava/lang/CharSequence;";
        trapConstructor("java.lang.StringBuilder", hostParams);

        hostParams[0] = "Ljava/lang/String;";
        trapConstructor("java.lang.StringBuffer", hostParams);
        hostParams[0] = "Ljava/lang/CharSequence;";
        trapConstructor("java.lang.StringBuffer", hostParams);
    }

    /**
     * The four byte[]-based constructors taking no Charset are always trapped. The two Charset
     * variants are added from guest level 6 and map to no replacement shown in this class.
     */
    private static void trapStringCharsetConstructors() throws NoSuchMethodException {
        String[] hostParams = new String[]{"[B"};
        trapConstructor("java.lang.String", hostParams);

        hostParams = new String[]{"[B", "I", "I"};
        trapConstructor("java.lang.String", hostParams);

        hostParams = new String[]{"[B", "I", "I", "Ljava/lang/String;"};
        trapConstructor("java.lang.String", hostParams);

        hostParams = new String[]{"[B", "Ljava/lang/String;"};
        trapConstructor("java.lang.String", hostParams);

        if (BootInfo.getJRE().isJava6Plus()) {
            hostParams = new String[]{"[B",
                    "Ljava/nio/charset/Charset;"};
            trapConstructor("java.lang.String", hostParams);

            hostParams = new String[]{"[B", "I", "I",
                    "Ljava/nio/charset/Charset;"};
            trapConstructor("java.lang.String", hostParams);
        }
    }

    /**
     * Traps Byte, Short, Integer and Long constructors taking a String; each gets a fresh array,
     * and each maps to the same-named factory below.
     */
    private static void trapNumberConstructors() throws NoSuchMethodException {
        String[] hostParams = new String[]{"Ljava/lang/String;"};
        trapConstructor("java.lang.Byte", hostParams);

        hostParams = new String[]{"Ljava/lang/String;"};
        trapConstructor("java.lang.Short", hostParams);

        hostParams = new String[]{"Ljava/lang/String;"};
        trapConstructor("java.lang.Integer", hostParams);

        hostParams = new String[]{"Ljava/lang/String;"};
        trapConstructor("java.lang.Long", hostParams);
    }

    private static void trapReadObjectMethods() throws NoSuchMethodException {
        String[] hostParams = new String[]{"Ljava/io/ObjectInputStream;"};
        // Searches from java.lang.Object for every kernel readObject(ObjectInputStream), pairing
        // each with a java_..._readObject method in this class.
        trapAllMethods("java.lang.Object", "readObject", hostParams);
    }

    private static void trapWriteObjectMethods() throws NoSuchMethodException {
        String[] hostParams = new String[]{"Ljava/io/ObjectOutputStream;"};
        // Mirror of trapReadObjectMethods for writeObject(ObjectOutputStream).
        trapAllMethods("java.lang.Object", "writeObject", hostParams);
    }

    private static void trapAllMethods(String rootClassName, String methodName,
                                       String[] hostParams) throws NoSuchMethodException {
        Object[] realMethods = LunicoreHelperBackend.getAllKernelClassMethods(
                rootClassName, methodName, hostParams);
        // Each method is trapped in its own try, so on newer hosts a method without a matching
        // replacement is logged and the loop continues.
        for (Object realMethod : realMethods) {
            try {
                Object trapMethod = getTrapMethodForMethod(realMethod);
                ReflectHandle.addTrappedMethod(realMethod, trapMethod);
            } catch (Throwable nsme) {
                // On hosts reporting Java 8 or older, a NoSuchMethodException is rethrown and
                // stops the loop; every other Throwable is only logged.
                if (JREInfo.getHostInfo().isJava8Minus()
                        && nsme instanceof NoSuchMethodException) {
                    throw (NoSuchMethodException) nsme;
                }
                // Otherwise a method that could not be trapped is only logged.
                VMLog.debug(LogCategory.GUEST, "LunicoreHelper.trapAllMethods(), missed method: " + methodName);
            }
        }
    }

    /**
     * Lazily created zero-length array that the Class and String serialPersistentFields traps hand
     * out on GET.
     */
    private static ObjectStreamField[] EMPTY_serialPersistentFields;

    /**
     * The first call creates the empty array and caches it; later calls return that same instance.
     */
    private static ObjectStreamField[] getEmptySerialPersistentFields() {
        ObjectStreamField[] ret = EMPTY_serialPersistentFields;
        if (ret == null) {
            ret = new ObjectStreamField[0];
            EMPTY_serialPersistentFields = ret;
        }
        return ret;
    }

    /**
     * Called when <code>StringBuilder.readObject()</code> is being emulated.
     *
     * @param builder   The <code>StringBuilder</code> object.
     * @param input     The input stream used by <code>readObject()</code>.
     */
    @KeepClassMember
    public static void java_lang_StringBuilder_readObject(StringBuilder builder,
                                                          ObjectInputStream input) throws IOException, ClassNotFoundException {
        // Reads the default fields first, then an int count followed by a char[] value. This is
        // the same order java_lang_StringBuilder_writeObject writes them, and changing either side
        // breaks round-tripping.
        input.defaultReadObject();
        LunicoreHelperBackend.java_lang_StringBuilder_readObject
                (builder, input.readInt(), (char[]) input.readObject());
    }

    /**
     * Called when <code>StringBuilder.writeObject()</code> is being emulated.
     *
     * @param builder  The <code>StringBuilder</code> object.
     * @param output    The output stream used by <code>writeObject()</code>.
     */
    @KeepClassMember
    public static void java_lang_StringBuilder_writeObject(
            StringBuilder builder, ObjectOutputStream output)
            throws IOException {
        // Writes default fields, then the count as an int and the value array as an object, which
        // is exactly what the readObject counterpart consumes.
        output.defaultWriteObject();
        output.writeInt(LunicoreHelperBackend.getCount(builder));
        output.writeObject(LunicoreHelperBackend.getValue(builder));
    }

    /**
     * Called when <code>StringBuffer.readObject()</code> is being emulated.
     *
     * @param buffer   The <code>StringBuffer</code> object.
     * @param input     The input stream used by <code>readObject()</code>.
     */
    @KeepClassMember
    public static void java_lang_StringBuffer_readObject(
            StringBuffer buffer, ObjectInputStream input)
            throws IOException, ClassNotFoundException {
        // Reads by name with defaults, so a missing value gives null and a missing count gives 0.
        // The shared flag is written but never passed to the backend.
        ObjectInputStream.GetField fields = input.readFields();
        LunicoreHelperBackend.java_lang_StringBuffer_readObject
                (buffer, (char[]) fields.get("value", null), fields.get("count", 0));
    }

    /**
     * Called when <code>StringBuffer.writeObject()</code> is being emulated.
     *
     * @param buffer  The <code>StringBuffer</code> object.
     * @param output    The output stream used by <code>writeObject()</code>.
     */
    @KeepClassMember
    public static void java_lang_StringBuffer_writeObject(
            StringBuffer buffer, ObjectOutputStream output)
            throws IOException {
        // The three names must match the ObjectStreamField list from
        // java_lang_StringBuffer_serialPersistentFields; shared is always written as false.
        ObjectOutputStream.PutField fields = output.putFields();
        fields.put("value", LunicoreHelperBackend.getValue(buffer));
        fields.put("count", LunicoreHelperBackend.getCount(buffer));
        fields.put("shared", false);
        output.writeFields();
    }

    /**
     * Called when <code>Enum.readObject()</code> is being emulated.
     *
     * @param type   The <code>Enum</code> object.
     * @param input     The input stream used by <code>readObject()</code>.
     */
    @KeepClassMember
    public static void java_lang_Enum_readObject(Enum type, ObjectInputStream input)
            throws IOException, ClassNotFoundException {
        // Every deserialization attempt of an enum through this path fails, whatever the stream
        // holds.
        throw new InvalidObjectException("can't deserialize enum");
    }

    /**
     * Called when <code>InvalidPropertiesFormatException.readObject()</code> is being emulated.
     *
     * @param type   The <code>InvalidPropertiesFormatException</code> object.
     * @param input     The input stream used by <code>readObject()</code>.
     */
    @KeepClassMember
    public static void java_util_InvalidPropertiesFormatException_readObject(
            InvalidPropertiesFormatException type, ObjectInputStream input)
            throws IOException, ClassNotFoundException {
        // Reading always fails with NotSerializableException, matching writeObject below, so
        // neither direction works for this type.
        throw new NotSerializableException("Not serializable.");
    }

    /**
     * Called when <code>InvalidPropertiesFormatException.writeObject()</code> is being emulated.
     *
     * @param type    The <code>InvalidPropertiesFormatException</code> object.
     * @param output    The output stream used by <code>writeObject()</code>.
     */
    @KeepClassMember
    public static void java_util_InvalidPropertiesFormatException_writeObject(
            InvalidPropertiesFormatException type, ObjectOutputStream output)
            throws IOException {
        throw new NotSerializableException("Not serializable.");
    }

    /**
     * Called when <code>Throwable.getStackTrace()</code> is being emulated.
     *
     * @param type  The <code>Throwable</code> object.
     * @return      The Throwable stacktrace.
     */
    @KeepClassMember
    public static StackTraceElement[] java_lang_Throwable_getStackTrace(
            Throwable type) throws Exception {
        // Delegates to the Throwable's own getStackTrace, and any exception it raises passes
        // through unchanged.
        return type.getStackTrace();
    }

    /**
     * Called when <code>Throwable.setStackTrace()</code> is being emulated.
     *
     * @param type  The <code>Throwable</code> object.
     * @param trace      The Throwable stacktrace to set.
     */
    @KeepClassMember
    public static void java_lang_Throwable_setStackTrace(
            Throwable type, StackTraceElement[] trace) throws Exception {
        // Stores the given array through setStackTrace; a null array or null element makes that
        // call throw NullPointerException, as the standard method does.
        type.setStackTrace(trace);
    }

    /**
     * Called when <code>Throwable.printStackTrace()</code> is being emulated.
     *
     * @param type  The <code>Throwable</code> object.
     */
    @KeepClassMember
    public static void java_lang_Throwable_printStackTrace(Throwable type) {
        // The three printStackTrace replacements each forward to the matching overload on the
        // Throwable itself.
        type.printStackTrace();
    }

    /**
     * Called when <code>Throwable.printStackTrace(PrintStream)</code> is being emulated.
     *
     * @param type  The <code>Throwable</code> object.
     * @param ps    The PrintStream to use for output.
     */
    @KeepClassMember
    public static void java_lang_Throwable_printStackTrace(
            Throwable type, PrintStream ps) {
        type.printStackTrace(ps);
    }

    /**
     * Called when <code>Throwable.printStackTrace(PrintWriter)</code> is being emulated.
     *
     * @param type The <code>Throwable</code> object.
     * @param pw   The PrintWriter to use for output.
     */
    @KeepClassMember
    public static void java_lang_Throwable_printStackTrace(
            Throwable type, PrintWriter pw) {
        type.printStackTrace(pw);
    }

    /**
     * Called when <code>Throwable.readObject()</code> is being emulated.
     *
     * @param type  The <code>Throwable</code> object.
     * @param s     The input stream used by <code>readObject()</code>.
     */
    @KeepClassMember
    public static void java_lang_Throwable_readObject(Throwable type,
                                                      ObjectInputStream s) throws IOException, ClassNotFoundException {
        // The default fields must be read before the backend's post-read step runs on the
        // Throwable.
        s.defaultReadObject();
        LunicoreHelperBackend.java_lang_Throwable_readObject(type);
    }

    /**
     * Called when <code>Throwable.writeObject()</code> is being emulated.
     *
     * @param type  The <code>Throwable</code> object.
     * @param s     The output stream used by <code>writeObject()</code>.
     */
    @KeepClassMember
    public static void java_lang_Throwable_writeObject(Throwable type,
                                                       ObjectOutputStream s) throws IOException {

        // The flag from the before step is handed to the after step. Because of the finally, the
        // after step runs even when defaultWriteObject throws IOException.
        boolean setBack = LunicoreHelperBackend.java_lang_Throwable_writeObject_before(type);
        try {
            s.defaultWriteObject();
        } finally {
            LunicoreHelperBackend.java_lang_Throwable_writeObject_after(type, setBack);
        }
    }

    /**
     * Called when <code>CertPathBuilderException.printStackTrace()</code> is being emulated.
     *
     * @param exp  The <code>CertPathBuilderException</code> object.
     */
    @KeepClassMember
    public static void java_security_cert_CertPathBuilderException_printStackTrace(
            Exception exp) {
        // Both CertPathBuilderException replacements take an Exception and reuse the Throwable
        // printStackTrace forwarding, so their output matches plain Throwable printing.
        LunicoreHelper.java_lang_Throwable_printStackTrace(exp);
    }

    /**
     * Called when <code>CertPathBuilderException.printStackTrace(PrintStream)</code> is being emulated.
     *
     * @param exp  The <code>CertPathBuilderException</code> object.
     * @param ps    The PrintStream to use for output.
     */
    @KeepClassMember
    public static void java_security_cert_CertPathBuilderException_printStackTrace(
            Exception exp, PrintStream ps) {
        LunicoreHelper.java_lang_Throwable_printStackTrace(exp, ps);
    }

    /**
     * Called when <code>CertPathBuilderException.printStackTrace(PrintWriter)</code> is being emulated.
     *
     * @param exp  The <code>CertPathBuilderException</code> object.
     * @param pw    The PrintWriter to use for output.
     */
    @KeepClassMember
    public static void java_security_cert_CertPathBuilderException_printStackTrace(
            Exception exp, PrintWriter pw) {
        LunicoreHelper.java_lang_Throwable_printStackTrace(exp, pw);
    }

    /**
     * Called when <code>CertStoreException.printStackTrace()</code> is being emulated.
     *
     * @param exp  The <code>CertStoreException</code> object.
     */
    @KeepClassMember
    public static void java_security_cert_CertStoreException_printStackTrace(
            Exception exp) {
        // CertStoreException gets the same forwarding as CertPathBuilderException, one method per
        // printStackTrace overload.
        LunicoreHelper.java_lang_Throwable_printStackTrace(exp);
    }

    /**
     * Called when <code>CertStoreException.printStackTrace(PrintStream)</code> is being emulated.
     *
     * @param exp  The <code>CertStoreException</code> object.
     * @param ps    The PrintStream to use for output.
     */
    @KeepClassMember
    public static void java_security_cert_CertStoreException_printStackTrace(
            Exception exp, PrintStream ps) {
        LunicoreHelper.java_lang_Throwable_printStackTrace(exp, ps);
    }

    /**
     * Called when <code>CertStoreException.printStackTrace(PrintWriter)</code> is being emulated.
     *
     * @param exp  The <code>CertStoreException</code> object.
     * @param pw    The PrintWriter to use for output.
     */
    @KeepClassMember
    public static void java_security_cert_CertStoreException_printStackTrace(
            Exception exp, PrintWriter pw) {
        LunicoreHelper.java_lang_Throwable_printStackTrace(exp, pw);
    }

    /**
     * Called when <code>Class.serialPersistentFields</code> is being emulated.
     *
     * @param trap      The trap code.
     * @param target    The affected <code>Class</code> object.
     * @param value     New value, if trap is <code>SET</code>.
     */
    @KeepClassMember
    public static ObjectStreamField[] java_lang_Class_serialPersistentFields(
            FieldBackend.Trap trap, Class target, Object value) throws IllegalAccessException {
        // GET returns the shared empty array and value is ignored; any other trap code, such as
        // SET, is refused with IllegalAccessException.
        if (trap == FieldBackend.Trap.GET) {
            return getEmptySerialPersistentFields();
        }
        throw new IllegalAccessException();
    }

    /**
     * Called when <code>String.serialPersistentFields</code> is being emulated.
     *
     * @param trap      The trap code.
     * @param target    The affected <code>String</code> object.
     * @param value     New value, if trap is <code>SET</code>.
     */
    @KeepClassMember
    public static ObjectStreamField[] java_lang_String_serialPersistentFields(
            FieldBackend.Trap trap, String target, Object value) throws IllegalAccessException {
        // Same rule as for Class: GET yields the cached zero-length array and all other trap codes
        // throw.
        if (trap == FieldBackend.Trap.GET) {
            return getEmptySerialPersistentFields();
        }
        throw new IllegalAccessException();
    }

    /**
     * Cache for the StringBuffer field list, built on the first GET.
     */
    private static ObjectStreamField[] StringBuffer_serialPersistentFields;


    /**
     * GET returns three fields, value as char[], count as int and shared as boolean. Their names
     * are the ones the StringBuffer readObject and writeObject replacements use; SET is refused.
     */
    @KeepClassMember
    public static ObjectStreamField[] java_lang_StringBuffer_serialPersistentFields(
            FieldBackend.Trap trap, StringBuffer target, Object value) throws IllegalAccessException {
        if (trap == FieldBackend.Trap.GET) {
            ObjectStreamField[] ret = StringBuffer_serialPersistentFields;
            if (ret == null) {
                ret = new ObjectStreamField[]{
                        new ObjectStreamField("value", char[].class),
                        new ObjectStreamField("count", Integer.TYPE),
                        new ObjectStreamField("shared", Boolean.TYPE)
                };
                StringBuffer_serialPersistentFields = ret;
            }
            return ret;
        }
        throw new IllegalAccessException();
    }

    /**
     * Cache for the single-entry field list of ClassNotFoundException.
     */
    private static ObjectStreamField[] ClassNotFoundException_serialPersistentFields;

    /**
     * GET describes one serial field named ex of type Throwable; any other trap code throws
     * IllegalAccessException.
     */
    @KeepClassMember
    public static ObjectStreamField[] java_lang_ClassNotFoundException_serialPersistentFields(
            FieldBackend.Trap trap, ClassNotFoundException target, Object value) throws IllegalAccessException {
        if (trap == FieldBackend.Trap.GET) {
            ObjectStreamField[] ret =
                    ClassNotFoundException_serialPersistentFields;
            if (ret == null) {
                ret = new ObjectStreamField[]{
                        new ObjectStreamField("ex", Throwable.class),
                };
                ClassNotFoundException_serialPersistentFields = ret;
            }
            return ret;
        }
        throw new IllegalAccessException();
    }

    /**
     * Built once from an internal class name plus method descriptor for setCause(Throwable). It is
     * shared by the three readObject replacements that restore a cause.
     */
    private static final MethodAccess SET_CAUSE = new MethodAccess(
            "java/lang/Throwable.setCause(Ljava/lang/Throwable;)V");

    /**
     * Reads the ex field, defaulting to null when absent, and installs a non-null value as the
     * cause through SET_CAUSE; a null ex leaves the cause untouched.
     */
    @KeepClassMember
    public static void java_lang_ClassNotFoundException_readObject(
            ClassNotFoundException t, ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField fields = in.readFields();
        Throwable exception = (Throwable) fields.get("ex", null);
        if (exception != null) {
            SET_CAUSE.invoke(t, new Object[]{exception});
        }
    }

    /**
     * Writes the current cause under ex, so a cause written here comes back through the readObject
     * replacement above.
     */
    @KeepClassMember
    public static void java_lang_ClassNotFoundException_writeObject(
            ClassNotFoundException t, ObjectOutputStream out)
            throws IOException {
        ObjectOutputStream.PutField fields = out.putFields();
        fields.put("ex", t.getCause());
        out.writeFields();
    }

    /**
     * Cache for the single-entry field list of ExceptionInInitializerError.
     */
    private static ObjectStreamField[] ExceptionInInitializerError_serialPersistentFields;

    /**
     * GET describes one serial field named exception of type Throwable; other trap codes throw.
     */
    @KeepClassMember
    public static ObjectStreamField[] java_lang_ExceptionInInitializerError_serialPersistentFields(
            FieldBackend.Trap trap, ExceptionInInitializerError target, Object value) throws IllegalAccessException {
        if (trap == FieldBackend.Trap.GET) {
            ObjectStreamField[] ret =
                    ExceptionInInitializerError_serialPersistentFields;
            if (ret == null) {
                ret = new ObjectStreamField[]{
                        new ObjectStreamField("exception", Throwable.class),
                };
                ExceptionInInitializerError_serialPersistentFields = ret;
            }
            return ret;
        }
        throw new IllegalAccessException();
    }

    /**
     * Reads exception, defaulting to null, and sets it as the cause only when present.
     */
    @KeepClassMember
    public static void java_lang_ExceptionInInitializerError_readObject(
            ExceptionInInitializerError t, ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField fields = in.readFields();
        Throwable exception = (Throwable) fields.get("exception", null);
        if (exception != null) {
            SET_CAUSE.invoke(t, new Object[]{exception});
        }
    }

    /**
     * Stores getCause() under exception, the name the readObject replacement above looks up.
     */
    @KeepClassMember
    public static void java_lang_ExceptionInInitializerError_writeObject(
            ExceptionInInitializerError t, ObjectOutputStream out)
            throws IOException {
        ObjectOutputStream.PutField fields = out.putFields();
        fields.put("exception", t.getCause());
        out.writeFields();
    }

    /**
     * Cache for the single-entry field list of UndeclaredThrowableException.
     */
    private static ObjectStreamField[] UndeclaredThrowableException_serialPersistentFields;

    /**
     * GET describes one Throwable field named undeclaredThrowable; other trap codes throw
     * IllegalAccessException.
     */
    @KeepClassMember
    public static ObjectStreamField[] java_lang_reflect_UndeclaredThrowableException_serialPersistentFields(
            FieldBackend.Trap trap, UndeclaredThrowableException target, Object value) throws IllegalAccessException {
        if (trap == FieldBackend.Trap.GET) {
            ObjectStreamField[] ret =
                    UndeclaredThrowableException_serialPersistentFields;
            if (ret == null) {
                ret = new ObjectStreamField[]{
                        new ObjectStreamField("undeclaredThrowable",
                                Throwable.class),
                };
                UndeclaredThrowableException_serialPersistentFields = ret;
            }
            return ret;
        }
        throw new IllegalAccessException();
    }

    /**
     * Restores undeclaredThrowable as the cause through SET_CAUSE when the stream holds a non-null
     * value.
     */
    @KeepClassMember
    public static void java_lang_reflect_UndeclaredThrowableException_readObject(
            UndeclaredThrowableException t, ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField fields = in.readFields();
        Throwable exception = (Throwable) fields.get("undeclaredThrowable", null);
        if (exception != null) {
            SET_CAUSE.invoke(t, new Object[]{exception});
        }
    }

    /**
     * Writes getCause() under undeclaredThrowable, mirroring the read side.
     */
    @KeepClassMember
    public static void java_lang_reflect_UndeclaredThrowableException_writeObject(
            UndeclaredThrowableException t, ObjectOutputStream out)
            throws IOException {
        ObjectOutputStream.PutField fields = out.putFields();
        fields.put("undeclaredThrowable", t.getCause());
        out.writeFields();
    }

    /**
     * Called when <code>Throwable.stackTrace</code> is being emulated.
     *
     * @param trap      The trap code, either <code>GET</code> or <code>SET</code>.
     * @param target    The affected <code>Throwable</code> object.
     * @param value     New value, if trap is <code>SET</code>.
     * @return          The <code>Throwable.stackTrace</code> value, if trap is
     *                  <code>GET</code>, <code>null</code> otherwise.
     */
    @KeepClassMember
    public static StackTraceElement[] java_lang_Throwable_stackTrace(
            FieldBackend.Trap trap, Throwable target, Object value) {
        // Any code other than GET is handled as a set. value is cast to StackTraceElement[], so
        // another type raises ClassCastException before ThrowableHooks stores it.
        if (trap == FieldBackend.Trap.GET) {
            return ThrowableHooks.getStackTraceField(target);
        }
        StackTraceElement[] trace = (StackTraceElement[]) value;
        ThrowableHooks.setStackTraceField(target, trace);
        return null;
    }

    /**
     * Called when <code>String.CASE_INSENSITIVE_ORDER</code> is being
     * emulated.
     *
     * @param trap      The trap code.
     * @param target    The affected <code>String</code> object.
     * @param value     New value, if trap is <code>SET</code>.
     */
    @KeepClassMember
    public static Comparator java_lang_String_CASE_INSENSITIVE_ORDER(
            FieldBackend.Trap trap, String target, Object value)
            throws IllegalAccessException {
        // Only reads are allowed; the comparator comes from StringHooksForLunicore rather than the
        // field itself.
        if (trap == FieldBackend.Trap.GET) {
            return StringHooksForLunicore.CASE_INSENSITIVE_ORDER();
        }
        throw new IllegalAccessException();
    }

    /**
     * Called when the <code>String.String(String)</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static String java_lang_String(String string) {
        // The String, StringBuilder and StringBuffer replacements from here on each build a new
        // object with the matching public constructor.
        return new String(string);
    }

    /**
     * Called when the <code>String.String(StringBuilder)</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static String java_lang_String(StringBuilder builder) {
        return new String(builder);
    }

    /**
     * Called when the <code>String.String(StringBuffer)</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static String java_lang_String(StringBuffer buffer) {
        return new String(buffer);
    }

    /**
     * Called when the <code>StringBuilder.StringBuilder(String)</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static StringBuilder java_lang_StringBuilder(String string) {
        return new StringBuilder(string);
    }

    /**
     * Called when the <code>StringBuilder.StringBuilder(CharSequence)</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static StringBuilder java_lang_StringBuilder(CharSequence charSequence) {
        return new StringBuilder(charSequence);
    }

    /**
     * Called when the <code>StringBuffer.StringBuffer(String)</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static StringBuffer java_lang_StringBuffer(String string) {
        return new StringBuffer(string);
    }

    /**
     * Called when the <code>StringBuffer.StringBuffer(CharSequence)</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static StringBuffer java_lang_StringBuffer(CharSequence charSequence) {
        return new StringBuffer(charSequence);
    }

    /**
     * Called when the <code>String.String(byte[])</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static String java_lang_String(byte[] bytes) {
        // The byte-based replacements decode with the matching String constructor. The
        // charset-name variants throw UnsupportedEncodingException for an unknown name, just as
        // the constructor does.
        return new String(bytes);
    }

    /**
     * Called when the <code>String.String(byte[],int,int)</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static String java_lang_String(
            byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length);
    }

    /**
     * Called when the <code>String.String(byte[],int,int,String)</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static String java_lang_String(
            byte[] bytes, int offset, int length, String charsetName)
            throws UnsupportedEncodingException {
        return new String(bytes, offset, length, charsetName);
    }

    /**
     * Called when the <code>String.String(byte[],String)</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static String java_lang_String(byte[] bytes, String charsetName)
            throws UnsupportedEncodingException {
        return new String(bytes, charsetName);
    }

    /**
     * Called when the <code>String.String(char[],boolean)</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static String java_lang_String(char[] value, boolean flag) {
        // Unlike the replacements above, the three raw constructors below build the String in
        // LunicoreHelperBackend instead of with new.
        return LunicoreHelperBackend.newStringCharBoolean(value, flag);
    }

    /**
     * Called when the <code>String.String(int,int,char[])</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static String java_lang_String(int offset, int count, char[] value) {
        return LunicoreHelperBackend.newStringIntIntChar(offset, count, value);
    }

    /**
     * Called when the <code>String.String(char[],int)</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static String java_lang_String(char[] value, int count) {
        return LunicoreHelperBackend.newStringCharInt(value, count);
    }

    /**
     * Called when the <code>Byte.Byte(String)</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static Byte java_lang_Byte(String string) {
        // The number replacements parse with the boxed constructors, so invalid text raises
        // NumberFormatException as the standard constructors do.
        return new Byte(string);
    }

    /**
     * Called when the <code>Short.Short(String)</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static Short java_lang_Short(String string) {
        return new Short(string);
    }

    /**
     * Called when the <code>Integer.Integer(String)</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static Integer java_lang_Integer(String string) {
        return new Integer(string);
    }

    /**
     * Called when the <code>Long.Long(String)</code> constructor is being
     * emulated.
     */
    @KeepClassMember
    public static Long java_lang_Long(String string) {
        return new Long(string);
    }

    /**
     * Called when the <code>Class.privateGetPublicMethods()</code> is being
     * emulated.
     */
    @KeepClassMember
    public static Method[] java_lang_Class_privateGetPublicMethods(Class clazz) {
        // The public method list is taken from ReflectHandle, so methods hidden or faked earlier
        // are seen as ReflectHandle reports them.
        return ReflectHandle.getMethods(clazz);
    }

    /**
     * Called when the <code>Throwable.getOurStackTrace()</code> is being
     * emulated.
     */
    @KeepClassMember
    public static StackTraceElement[] java_lang_Throwable_getOurStackTrace(
            Throwable throwable) {
        // The trace comes from the ThrowableBackend instance's guest view, not from the host's own
        // stack trace state.
        return ThrowableBackend.getBackend().getStackTraceForGuest(throwable);
    }

    /**
     * Called when the <code>Throwable.getStackTraceElement(int)</code> is being
     * emulated.
     */
    @KeepClassMember
    public static StackTraceElement
                java_lang_Throwable_getStackTraceElement(Throwable throwable,
                                                         int index) {
        // Trapped only on hosts reporting Java 8 or older; index and throwable go straight to
        // ThrowableBackend.
        return ThrowableBackend.getStackTraceElement(throwable, index);
    }

    /**
     * Called when the <code>Throwable.getStackTraceDepth()</code> is being
     * emulated.
     */
    @KeepClassMember
    public static int
              java_lang_Throwable_getStackTraceDepth(Throwable throwable) {
        // Also trapped only on hosts reporting Java 8 or older; the depth comes from
        // ThrowableBackend's static helper.
        return ThrowableBackend.getStackTraceDepth(throwable);
    }
}
