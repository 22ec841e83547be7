/*
 * Backs a reflective parameter either as a wrapper around a real java.lang.reflect.Parameter or as
 * a position inside a fake member. For real parameters each query calls the matching Parameter
 * method through a MethodAccess built on first use and kept in a static field shared by all
 * instances. Fake parameters answer fixed values (no name present, modifiers 0, name "arg" plus
 * index, not implicit, synthetic or varargs) except the type, which is read from the fake member's
 * parameter types. Equality and hashing follow the same split.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AnnotatedElement;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public final class ParameterBackend extends AnnotatedElementBackend {

    /**
     * Created by the first real-parameter constructor and then shared by all instances.
     */
    private static ObjectAccess parameterAccess;

    /**
     * Zero-based position in the fake member's parameters; always 0 for real parameters.
     */
    private final int fakeMemberParam;

    private static MethodAccess isNamePresent;
    private static MethodAccess getModifiers;
    private static MethodAccess<String> getName;
    private static MethodAccess<Class> getType;
    private static MethodAccess isImplicit;
    private static MethodAccess isSynthetic;
    private static MethodAccess isVarArgs;

    ParameterBackend(AnnotatedElement annotatedElement) {
        super(annotatedElement);

        if (parameterAccess == null) {
            parameterAccess = new ObjectAccess(
                    BuiltInSelfTest.REFLECTION,
                    "java/lang/reflect/Parameter"
            );
        }

        parameterAccess.cast(annotatedElement);

        fakeMemberParam = 0;
    }

    ParameterBackend(FakeMemberInfo fakeMember, int param) {
        super(fakeMember);
        fakeMemberParam = param;

        // Example: a fake member with 2 parameter types accepts 0 or 1; param 2 is reported to the
        // self test when enabled, then rejected with IllegalArgumentException.
        if(param < 0 || param >= fakeMember.parameterTypes.length) {
            BuiltInSelfTest.REFLECTION.failIfEnabled(
                    "Invalid param index, " +
                            "param=" + param + ", total params=" + fakeMember.parameterTypes.length
            );
            throw new IllegalArgumentException();
        }
    }

    /**
     * This overloads rather than overrides equals(Object), so it is chosen only when the
     * argument's static type is ParameterBackend. A real parameter compares wrapped elements; a
     * fake one needs the same fake member and the same index.
     */
    public boolean equals(ParameterBackend that) {
        if(null == that) {
            return false;
        }

        if(null != annotatedElement) {
            return annotatedElement.equals(that.annotatedElement);
        }

        return fakeMember.equals(that.fakeMember)
                && fakeMemberParam == that.fakeMemberParam;
    }

    @Override
    public int hashCode() {
        if(null != annotatedElement) {
            return annotatedElement.hashCode();
        }

        // XOR with the index separates parameters of the same fake member; index 0 leaves the
        // member's hash unchanged.
        return fakeMember.hashCode() ^ fakeMemberParam;
    }

    public boolean isNamePresent() {
        if(null != fakeMember) {
            return false;
        }
        // Built on the first real-parameter call and reused by every instance afterwards; the
        // other accessors below follow the same pattern.
        if (null == isNamePresent) {
            isNamePresent = new MethodAccess(
                    BuiltInSelfTest.REFLECTION,
                    "java/lang/reflect/Parameter.isNamePresent()Z"
            );
        }
        return isNamePresent.invokeBoolean(annotatedElement);
    }

    public int getModifiers() {
        if(null != fakeMember) {
            return 0;
        }
        if (null == getModifiers) {
            getModifiers = new MethodAccess(
                    BuiltInSelfTest.REFLECTION,
                    "java/lang/reflect/Parameter.getModifiers()I"
            );
        }
        return getModifiers.invokeInt(annotatedElement);
    }

    public String getName() {
        if(null != fakeMember) {
            // Example: the third parameter, index 2, is named "arg2".
            return "arg" + fakeMemberParam;
        }
        if (null == getName) {
            getName = new MethodAccess(
                    BuiltInSelfTest.REFLECTION,
                    "java/lang/reflect/Parameter.getName()Ljava/lang/String;"
            );
        }
        return getName.invoke(annotatedElement);
    }

    public Class getType() {
        if(null != fakeMember) {
            // fakeMemberParam was range-checked in the constructor, so this index is within the
            // array.
            return fakeMember.parameterTypes[fakeMemberParam];
        }
        if (null == getType) {
            getType = new MethodAccess(
                    BuiltInSelfTest.REFLECTION,
                    "java/lang/reflect/Parameter.getType()Ljava/lang/Class;"
            );
        }
        return getType.invoke(annotatedElement);
    }

    public boolean isImplicit() {
        if(null != fakeMember) {
            return false;
        }
        if (null == isImplicit) {
            isImplicit = new MethodAccess(
                    BuiltInSelfTest.REFLECTION,
                    "java/lang/reflect/Parameter.isImplicit()Z"
            );
        }
        return isImplicit.invokeBoolean(annotatedElement);
    }

    public boolean isSynthetic() {
        if(null != fakeMember) {
            return false;
        }
        if (null == isSynthetic) {
            isSynthetic = new MethodAccess(
                    BuiltInSelfTest.REFLECTION,
                    "java/lang/reflect/Parameter.isSynthetic()Z"
            );
        }
        return isSynthetic.invokeBoolean(annotatedElement);
    }

    public boolean isVarArgs() {
        if(null != fakeMember) {
            return false;
        }
        if (null == isVarArgs) {
            isVarArgs = new MethodAccess(
                    BuiltInSelfTest.REFLECTION,
                    "java/lang/reflect/Parameter.isVarArgs()Z"
            );
        }
        return isVarArgs.invokeBoolean(annotatedElement);
    }
}
