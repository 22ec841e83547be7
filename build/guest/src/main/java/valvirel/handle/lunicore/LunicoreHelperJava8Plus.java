/*
 * Gives guest code Java 8 behaviour: chars and codePoints delegate to CharSequence,
 * SerializedLambda readResolve goes entirely to the backend, and five trap handlers cover
 * SerializedLambda's String fields. Each trap handler sends a SET trap to the backend setter for
 * that field and returns null, while every other trap kind reads the value through the public
 * SerializedLambda getter. init registers the class with the helper backend.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.lang.invoke.SerializedLambda;
import java.util.stream.IntStream;

import valvirel.core.env.KeepClassMember;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lunicore.LunicoreHelperBackend;

/**
 * Implementations of Java 8+ helpers.
 */
@Inaccessible
public final class LunicoreHelperJava8Plus {

    /**
     * Registers this class as a guest helper class with the backend.
     */
    @KeepClassMember
    private static void init() {
        LunicoreHelperBackend.addGuestLunicoreHelperClass(LunicoreHelperJava8Plus.class);
    }

    /**
     * Dispatch is virtual, so a receiver that overrides chars() uses its own version; otherwise
     * each char value is streamed as an int without combining surrogates.
     */
    @KeepClassMember
    public static IntStream java_lang_CharSequence_chars(CharSequence receiver) {
        return receiver.chars();
    }

    /**
     * Unlike chars, a valid surrogate pair becomes a single code point; an unpaired surrogate is
     * streamed as its own value.
     */
    @KeepClassMember
    public static IntStream java_lang_CharSequence_codePoints(CharSequence receiver) {
        return receiver.codePoints();
    }

    @KeepClassMember
    public static Object java_lang_invoke_SerializedLambda_readResolve(SerializedLambda receiver) throws ReflectiveOperationException {
        // Any ReflectiveOperationException raised by the backend passes straight through to the
        // caller.
        return LunicoreHelperBackend.SerializedLambda_readResolve(receiver);
    }

    @KeepClassMember
    public static String
    java_lang_invoke_SerializedLambda_functionalInterfaceClass(FieldBackend.Trap trap, SerializedLambda receiver,
                                                               Object otherValue) throws Exception {
        // The value is cast to String before the backend call, so a non-String value throws
        // ClassCastException while null is passed on unchanged.
        if (trap == FieldBackend.Trap.SET) {
            LunicoreHelperBackend.SerializedLambda_functionalInterfaceClass(receiver, (String) otherValue);
            return null;
        } else {
            return receiver.getFunctionalInterfaceClass();
        }
    }

    @KeepClassMember
    public static String
    java_lang_invoke_SerializedLambda_functionalInterfaceMethodSignature(FieldBackend.Trap trap, SerializedLambda receiver,
                                                                         Object otherValue) throws Exception {
        // Follows the same pattern as functionalInterfaceClass: SET forwards the cast String and
        // returns null, and any other trap reads through the getter.
        if (trap == FieldBackend.Trap.SET) {
            LunicoreHelperBackend.SerializedLambda_functionalInterfaceMethodSignature(receiver, (String) otherValue);
            return null;

        } else {
            return receiver.getFunctionalInterfaceMethodSignature();
        }
    }

    @KeepClassMember
    public static String java_lang_invoke_SerializedLambda_implClass(FieldBackend.Trap trap, SerializedLambda receiver,
                                                                     Object otherValue) throws Exception {
        // SET writes through the backend; a GET or any other trap returns getImplClass.
        if (trap == FieldBackend.Trap.SET) {
            LunicoreHelperBackend.SerializedLambda_implClass(receiver, (String) otherValue);
            return null;

        } else {
            return receiver.getImplClass();
        }
    }

    @KeepClassMember
    public static String java_lang_invoke_SerializedLambda_implMethodSignature(FieldBackend.Trap trap, SerializedLambda receiver,
                                                                               Object otherValue) throws Exception {
        // SET hands the new signature string to the backend; other traps return the current value
        // from the getter.
        if (trap == FieldBackend.Trap.SET) {
            LunicoreHelperBackend.SerializedLambda_implMethodSignature(receiver, (String) otherValue);
            return null;

        } else {
            return receiver.getImplMethodSignature();
        }
    }

    @KeepClassMember
    public static String
    java_lang_invoke_SerializedLambda_instantiatedMethodType(FieldBackend.Trap trap, SerializedLambda receiver,
                                                             Object otherValue) throws Exception {
        // A non-String value fails the cast before anything is stored; other traps return
        // getInstantiatedMethodType.
        if (trap == FieldBackend.Trap.SET) {
            LunicoreHelperBackend.SerializedLambda_instantiatedMethodType(receiver, (String) otherValue);
            return null;

        } else {
            return receiver.getInstantiatedMethodType();
        }
    }
}
