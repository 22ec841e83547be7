/*
 * Supplies guest-side replacements for the SerializedLambda accessors,
 * MethodHandles.Lookup.revealDirect, the InfoFromMemberName and MethodHandleInfo methods, and
 * MethodHandles.reflectAs, and forwards each one to InvokeDynamicBackend. revealDirect wraps the
 * host's answer in a newly allocated InfoFromMemberName, and a tag on that object references the
 * host info. The InfoFromMemberName hooks later read that host object back through the tag, so
 * they work on infos created through revealDirect. Paths that return a member turn a MemberBackend
 * into a Method, Constructor or Field through the reflect hook classes.
 */
package valvirel.handle.lang.invoke;

import sylara.unsafe.Inaccessible;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleInfo;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Member;
import java.lang.reflect.ReflectPermission;
import java.security.Permission;
import java.util.Objects;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ObjectAccess;
import valvirel.core.utils.TagAccess;
import valvirel.handle.lang.ReflectHandle;
import valvirel.handle.lang.reflect.ConstructorHooks;
import valvirel.handle.lang.reflect.FieldHooks;
import valvirel.handle.lang.reflect.MethodHooks;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.lang.invoke.InvokeDynamicBackend;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lang.reflect.MemberBackend;
import valvirel.host.lang.reflect.MethodBackend;
import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class InvokeDynamicHooksJava8Plus
{
    /**
     * Each SerializedLambda accessor here is a one-line delegation: the guest object is passed
     * unchanged and the backend produces the string.
     */
    @IntrinsicImpl(alias = "java/lang/invoke/SerializedLambda.getCapturingClass()Ljava/lang/String;")
    public static String getCapturingClass(SerializedLambda serializedLambda) throws Throwable {
        return InvokeDynamicBackend.getCapturingClass(serializedLambda);
    }

    @IntrinsicImpl(alias = "java/lang/invoke/SerializedLambda.getFunctionalInterfaceClass()Ljava/lang/String;")
    public static String getFunctionalInterfaceClass(SerializedLambda serializedLambda) throws Throwable {
        return InvokeDynamicBackend.getFunctionalInterfaceClass(serializedLambda);
    }

    @IntrinsicImpl(alias = "java/lang/invoke/SerializedLambda.getFunctionalInterfaceMethodSignature()Ljava/lang/String;")
    public static String getFunctionalInterfaceMethodSignature(SerializedLambda serializedLambda) throws Throwable {
        return InvokeDynamicBackend.getFunctionalInterfaceMethodSignature(serializedLambda);
    }

    @IntrinsicImpl(alias = "java/lang/invoke/SerializedLambda.getImplClass()Ljava/lang/String;")
    public static String getImplClass(SerializedLambda serializedLambda) throws Throwable {
        return InvokeDynamicBackend.getImplClass(serializedLambda);
    }

    @IntrinsicImpl(alias = "java/lang/invoke/SerializedLambda.getImplMethodSignature()Ljava/lang/String;")
    public static String getImplMethodSignature(SerializedLambda serializedLambda) throws Throwable {
        return InvokeDynamicBackend.getImplMethodSignature(serializedLambda);
    }

    @IntrinsicImpl(alias = "java/lang/invoke/SerializedLambda.getInstantiatedMethodType()Ljava/lang/String;")
    public static String getInstantiatedMethodType(SerializedLambda serializedLambda) throws Throwable {
        return InvokeDynamicBackend.getInstantiatedMethodType(serializedLambda);
    }

//
// java.lang.invoke.InfoFromMemberName
//

    private static ObjectAccess<MethodHandleInfo> infoFromMemberName = null;
    /**
     * Created on first use by getMethodHandleInfoTag. It is shared by newMethodHandleInfo, which
     * stores host references through it, and by the InfoFromMemberName hooks, which read those
     * references back.
     */
    private static TagAccess methodHandleInfoTag = null;

    /**
     * Builds the guest MethodHandleInfo for a host-side info object. A null host info yields null
     * rather than an empty wrapper.
     */
    private static MethodHandleInfo newMethodHandleInfo(Object hostInfo) {
        if (hostInfo == null) {
            return null;
        }

        // The ObjectAccess for InfoFromMemberName is built on first need. It resolves the class
        // through the bootstrap loader under the REFLECTION self-test category.
        if (infoFromMemberName == null) {
            infoFromMemberName = new ObjectAccess<MethodHandleInfo>(
                    BuiltInSelfTest.REFLECTION,
                    BootstrapClassLoader.getBootstrapClassLoader(),
                    "java.lang.invoke.InfoFromMemberName");
        }

        // The instance comes from allocateInstance rather than a constructor call. The state the
        // hooks rely on is the host reference attached on the next line.
        MethodHandleInfo info = infoFromMemberName.allocateInstance();
        getMethodHandleInfoTag().setReference(info, hostInfo);
        return info;
    }

    private static TagAccess getMethodHandleInfoTag() {
        if (methodHandleInfoTag == null) {
            methodHandleInfoTag = new TagAccess(BuiltInSelfTest.REFLECTION);
        }
        return methodHandleInfoTag;
    }

    /**
     * The backend resolves the handle against the lookup, and the result is wrapped so guest code
     * receives a java.lang.invoke.MethodHandleInfo.
     */
    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles$Lookup.revealDirect(Ljava/lang/invoke/MethodHandle;)Ljava/lang/invoke/MethodHandleInfo;")
    public static MethodHandleInfo MethodHandles$Lookup_revealDirect(MethodHandles.Lookup handles, MethodHandle handle) {
        Object hostInfo = InvokeDynamicBackend.revealDirect(handles, handle);
        return newMethodHandleInfo(hostInfo);
    }

    /**
     * This getter, like getName, getMethodType, getModifiers and getReferenceKind below, ignores
     * the info argument. It fetches the host info attached to the tag by newMethodHandleInfo and
     * asks the backend for the attribute. The annotation limits these hooks to ORACLE_8 on the
     * listed systems.
     */
    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/InfoFromMemberName.getDeclaringClass()Ljava/lang/Class;",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static Class<?> getDeclaringClass(Tag tag, MethodHandleInfo info) {
        return InvokeDynamicBackend.getDeclaringClass(methodHandleInfoTag.getReference(tag));
    }

    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/InfoFromMemberName.getName()Ljava/lang/String;",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static String getName(Tag tag, MethodHandleInfo info) {
        return InvokeDynamicBackend.getName(methodHandleInfoTag.getReference(tag));
    }

    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/InfoFromMemberName.getMethodType()Ljava/lang/invoke/MethodType;",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static MethodType getMethodType(Tag tag, MethodHandleInfo info) {
        return InvokeDynamicBackend.getMethodType(methodHandleInfoTag.getReference(tag));
    }

    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/InfoFromMemberName.getModifiers()I",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static int getModifiers(Tag tag, MethodHandleInfo info) {
        return InvokeDynamicBackend.getModifiers(methodHandleInfoTag.getReference(tag));
    }

    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/InfoFromMemberName.getReferenceKind()I",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static int getReferenceKind(Tag tag, MethodHandleInfo info) {
        return InvokeDynamicBackend.getReferenceKind(methodHandleInfoTag.getReference(tag));
    }

    /**
     * Built from the info's own getters rather than from the tag, and MethodHandleInfo.toString
     * formats the kind, class, name and type into one string.
     */
    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/InfoFromMemberName.toString()Ljava/lang/String;",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static String toString(Tag tag, MethodHandleInfo that) {
        return MethodHandleInfo
                .toString(that.getReferenceKind(),
                        that.getDeclaringClass(),
                        that.getName(),
                        that.getMethodType());
    }

    /**
     * Passes the guest info itself, together with the attached backend and the lookup, to the
     * backend. The resulting MemberBackend is turned into a reflection object by newMember, so a
     * null result stays null.
     */
    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/InfoFromMemberName.reflectAs(Ljava/lang/Class;Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/reflect/Member;",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static java.lang.reflect.Member reflectAs(
            Tag tag, MethodHandleInfo that, Class<? extends Member> expected, MethodHandles.Lookup lookup) {
        MemberBackend backend = InvokeDynamicBackend.reflectAs(
                ReflectHandle.getAttachedBackend(), that, expected, lookup);
        return newMember(backend);
    }

//
// java.lang.invoke.MethodHandleInfo
//

    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/MethodHandleInfo.isVarArgs()Z",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static boolean isVarArgs(Tag tag, MethodHandleInfo info) {
        // Uses the same tag-to-host lookup as the InfoFromMemberName getters.
        return InvokeDynamicBackend.isVarArgs(methodHandleInfoTag.getReference(tag));
    }

    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/MethodHandleInfo.referenceKindToString(I)Ljava/lang/String;",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static String referenceKindToString(Tag tag, Class<?> ignore, int referenceKind) {
        // The Class slot stands where the static interface method has no receiver and is unused.
        // Turning the kind number into text is left wholly to the backend.
        return InvokeDynamicBackend.referenceKindToString(referenceKind);
    }

    @MethodHookFor(
            override = false,
            method = "java/lang/invoke/MethodHandleInfo.referenceKindToString(ILjava/lang/Class;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/String;",
            jre = JREInfo.ORACLE_8,
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static String referenceKindToString(Tag tag, Class<?> ignore, int kind, Class<?> defc, String name, MethodType type) {
        // name and type are checked explicitly because String.format would otherwise print "null"
        // for them; a null defc fails at getName.
        Objects.requireNonNull(name);
        Objects.requireNonNull(type);
        // For example, kind text K, defc java.lang.String, name "length" and type ()int give "K
        // java.lang.String.length:()int".
        return String.format("%s %s.%s:%s", referenceKindToString(tag, ignore, kind), defc.getName(), name, type);
    }

//
// java.lang.invoke.MethodHandles
//

    private static final Permission ACCESS_PERMISSION = new ReflectPermission("suppressAccessChecks");

    @IntrinsicImpl(alias = "java/lang/invoke/MethodHandles.reflectAs(Ljava/lang/Class;Ljava/lang/invoke/MethodHandle;)Ljava/lang/reflect/Member;")
    public static java.lang.reflect.Member MethodHandles_reflectAs(Class<? extends Member> expected, MethodHandle target) {
        // When a SecurityManager is installed, the caller must hold
        // ReflectPermission("suppressAccessChecks") before any member is resolved. Without a
        // manager the check is skipped.
        SecurityManager smgr = System.getSecurityManager();
        if (smgr != null) {
            smgr.checkPermission(ACCESS_PERMISSION);
        }

        MemberBackend backend = InvokeDynamicBackend.reflectAs(ReflectHandle.getAttachedBackend(), expected, target);
        return newMember(backend);
    }

    /**
     * Dispatches on the backend's concrete type, tested in the order Method, Constructor, Field. A
     * null backend passes through as null.
     */
    private static java.lang.reflect.Member newMember(MemberBackend backend) {
        if (backend == null) {
            return null;
        }

        if (backend instanceof MethodBackend) {
            return newMethod(((MethodBackend) backend));
        } else if (backend instanceof ConstructorBackend) {
            return newConstructor(((ConstructorBackend) backend));
        } else if (backend instanceof FieldBackend) {
            return newField(((FieldBackend) backend));
        }

        // Any other MemberBackend subtype trips the VM assertion, and if execution continues past
        // it, null is returned.
        VMLog.__assert(false, "unknown type");
        return null;
    }

    /**
     * This helper and the two below hand the typed backend to the matching reflect hook class,
     * which builds the guest reflection object.
     */
    private static java.lang.reflect.Method newMethod(MethodBackend backend) {
        return MethodHooks.newMethod(backend);
    }

    private static java.lang.reflect.Constructor newConstructor(ConstructorBackend backend) {
        return ConstructorHooks.newConstructor(backend);
    }

    private static java.lang.reflect.Field newField(FieldBackend backend) {
        return FieldHooks.newField(backend);
    }
}
