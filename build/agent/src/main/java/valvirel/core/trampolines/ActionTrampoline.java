/*
 * Static entry points that instrumented code calls, each forwarding to one registered instance.
 * The first subclass instance built becomes that instance, and its constructor argument becomes
 * the NOP sentinel. isReturn answers false for NOP without asking the instance. The replace
 * overloads hand back the given value unchanged when the action is null. The return methods
 * forward every action, so an instance must exist before any of them run.
 */
package valvirel.core.trampolines;

import jdk.internal.vm.annotation.Stable;

import valvirel.core.env.KeepClassMember;

public abstract class ActionTrampoline extends BootstrapTrampoline {

    /**
     * Set once by the first constructed instance and never replaced, so later instances are built
     * but never receive calls.
     */
    private @Stable static ActionTrampoline impl;
    /**
     * Sentinel compared by identity in isReturn; it is taken from the same first instance as impl.
     */
    private @Stable static Object NOP;

    /**
     * BootstrapTrampoline's constructor runs first, so only an instance that passes its loader
     * check reaches this registration; a later instance's nopRef is ignored.
     */
    protected ActionTrampoline(Object nopRef) {
        if (ActionTrampoline.impl == null) {
            ActionTrampoline.impl = this;
            ActionTrampoline.NOP = nopRef;
        }
    }

    @KeepClassMember
    public static boolean isReturn(Object action) {
        // Identity test against NOP only; a null action still reaches isReturnImpl unless NOP
        // itself is null.
        if (action != ActionTrampoline.NOP) {
            return impl.isReturnImpl(action);
        }
        return false;
    }
    protected abstract boolean isReturnImpl(Object action);

    @KeepClassMember
    public static boolean replace(Object action, int localVariable, boolean value){
        // A null action means "keep the original": replace(null, 3, 42) returns 42 without
        // touching impl, and every overload below follows the same rule. This tests for null, not
        // NOP, so the NOP action is passed on to replaceImpl.
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }
    protected abstract boolean replaceImpl(Object action, int localVariable, boolean value);

    @KeepClassMember
    public static byte replace(Object action, int localVariable, byte value){
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }
    protected abstract byte replaceImpl(Object action, int localVariable, byte value);

    @KeepClassMember
    public static short replace(Object action, int localVariable, short value){
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }
    protected abstract short replaceImpl(Object action, int localVariable, short value);

    @KeepClassMember
    public static char replace(Object action, int localVariable, char value){
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }
    protected abstract char replaceImpl(Object action, int localVariable, char value);

    @KeepClassMember
    public static int replace(Object action, int localVariable, int value){
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }
    protected abstract int replaceImpl(Object action, int localVariable, int value);

    @KeepClassMember
    public static float replace(Object action, int localVariable, float value){
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }
    protected abstract float replaceImpl(Object action, int localVariable, float value);

    @KeepClassMember
    public static long replace(Object action, int localVariable, long value){
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }
    protected abstract long replaceImpl(Object action, int localVariable, long value);

    @KeepClassMember
    public static double replace(Object action, int localVariable, double value){
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }
    protected abstract double replaceImpl(Object action, int localVariable, double value);

    @KeepClassMember
    public static Object replace(Object action, int localVariable, Object value){
        if (action != null) {
            return impl.replaceImpl(action, localVariable, value);
        }
        return value;
    }
    protected abstract Object replaceImpl(Object action, int localVariable, Object value);

    @KeepClassMember
    public static boolean returnBoolean(Object action) {
        // There is no null or NOP check here, so every action, including those two, goes to the
        // registered instance.
        return impl.returnBooleanImpl(action);
    }
    protected abstract boolean returnBooleanImpl(Object action);

    @KeepClassMember
    public static byte returnByte(Object action){
        return impl.returnByteImpl(action);
    }
    protected abstract byte returnByteImpl(Object action);

    @KeepClassMember
    public static short returnShort(Object action){
        return impl.returnShortImpl(action);
    }
    protected abstract short returnShortImpl(Object action);

    @KeepClassMember
    public static char returnChar(Object action){
        return impl.returnCharImpl(action);
    }
    protected abstract char returnCharImpl(Object action);

    @KeepClassMember
    public static int returnInt(Object action){
        return impl.returnIntImpl(action);
    }
    protected abstract int returnIntImpl(Object action);

    @KeepClassMember
    public static float returnFloat(Object action){
        return impl.returnFloatImpl(action);
    }
    protected abstract float returnFloatImpl(Object action);

    @KeepClassMember
    public static long returnLong(Object action){
        return impl.returnLongImpl(action);
    }
    protected abstract long returnLongImpl(Object action);

    @KeepClassMember
    public static double returnDouble(Object action){
        return impl.returnDoubleImpl(action);
    }
    protected abstract double returnDoubleImpl(Object action);

    @KeepClassMember
    public static Object returnObject(Object action){
        return impl.returnObjectImpl(action);
    }
    protected abstract Object returnObjectImpl(Object action);
}
