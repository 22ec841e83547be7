/*
 * Mirrors the bootstrap signatures of java.lang.invoke.StringConcatFactory and forwards call site
 * creation to the first subclass instance constructed. At run time, concat and concatWithConstants
 * inspect the arguments and hand the call to the subclass only when a String, StringBuilder or
 * StringBuffer argument is tainted according to TaintTrampoline. Otherwise they run the supplied
 * handle directly.
 */
package valvirel.core.trampolines;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

@KeepClass
public abstract class StringConcatFactoryTrampoline extends BootstrapTrampoline {

    private static StringConcatFactoryTrampoline impl;
    
    protected StringConcatFactoryTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * Lets subclasses reach the shared instance, which the private static field hides from them.
     */
    protected final StringConcatFactoryTrampoline getImpl() {
        return impl;
    }

    protected abstract String concatWithConstantsImpl(MethodHandle handle, String recipe, Object[] constants, MethodType type, Object[] args) throws Throwable;

    protected abstract CallSite makeConcatWithConstantsImpl(MethodHandles.Lookup caller, String name, MethodType type, String recipe, Object[] constants) throws StringConcatException;

    protected abstract String concatImpl(MethodHandle handle, MethodType type, Object[] args) throws Throwable;

    protected abstract CallSite makeConcatImpl(MethodHandles.Lookup caller, String name, MethodType type) throws StringConcatException;

    @KeepClassMember
    public static CallSite makeConcatWithConstants(MethodHandles.Lookup caller, String name, MethodType type, String recipe, Object[] constants) throws StringConcatException {
        return impl.makeConcatWithConstantsImpl(caller, name, type, recipe, constants);
    }

    @KeepClassMember
    public static String concatWithConstants(MethodHandle handle, String recipe, Object[] constants, MethodType type, Object[] args) throws Throwable {
        // The taint scan runs on every concatenation, so the subclass sees only calls with a
        // tainted text argument.
        if (isTainted(type, args)) {
            return impl.concatWithConstantsImpl(handle, recipe, constants, type, args);
        } else {
            // invokeExact requires the handle's type to be exactly (Object[])String; any other
            // type throws WrongMethodTypeException.
            return (String) handle.invokeExact(args);
        }
    }

    /**
     * Scans parameters in order and returns on the first tainted one. For type (String,int)String
     * with args ["a",1], only index 0 is checked and the int is skipped. Parameter types are
     * matched by identity, so Object, CharSequence and primitive slots never count. args must hold
     * at least parameterCount elements.
     */
    private static boolean isTainted(MethodType type, Object[] args) {
        for (int i = 0, n = type.parameterCount(); i < n; i++) {
            Class<?> paramType = type.parameterType(i);
            if (paramType == TaintTrampoline.STRING_CLASS) {
                if (TaintTrampoline.isTainted((String) args[i])) {
                    return true;
                }
            } else if (paramType == TaintTrampoline.STRING_BUILDER_CLASS) {
                if (TaintTrampoline.isTainted((StringBuilder) args[i])) {
                    return true;
                }
            } else if (paramType == TaintTrampoline.STRING_BUFFER_CLASS) {
                if (TaintTrampoline.isTainted((StringBuffer) args[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    @KeepClassMember
    public static CallSite makeConcat(final MethodHandles.Lookup lookup, final String name, final MethodType concatType) throws StringConcatException {
        return impl.makeConcatImpl(lookup, name, concatType);
    }

    @KeepClassMember
    public static String concat(final MethodHandle handle, final MethodType type, final Object[] args) throws Throwable {
        if (isTainted(type, args)) {
            return impl.concatImpl(handle, type, args);
        } else {
            return (String) handle.invokeExact(args);
        }
    }

}
