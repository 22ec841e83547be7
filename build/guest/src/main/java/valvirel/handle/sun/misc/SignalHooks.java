package valvirel.handle.sun.misc;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 *
 * Method hooks for sun.misc.Signal.
 *
 *
 */

@SuppressWarnings({"unused"})
public final class SignalHooks {

    /**
     *
     * Gets the signal number
     *
     * @param tag the tag
     * @param impl the signal instance
     */

    @MethodHookFor(method = "sun/misc/Signal.getNumber()I")
    public static int getNumber(Tag tag, Signal impl) {
        // Every Signal reports number 1, whatever name it was constructed with.
        return 1;
    }

    /**
     *
     * Gets the signal name
     *
     * @param tag the tag
     * @param impl the signal instance
     */

    @MethodHookFor(method = "sun/misc/Signal.getName()Ljava/lang/String;")
    public static String getName(Tag tag, Signal impl) {
        // The name is always empty, since the constructor hook keeps nothing.
        return "";
    }

    /**
     *
     * Overrides the base object equals() method
     *
     * @param tag the tag
     * @param impl the signal instance
     * @param obj the object to compare against
     */

    @MethodHookFor(method = "sun/misc/Signal.equals(Ljava/lang/Object;)Z")
    public static boolean equals(Tag tag, Signal impl, Object obj) {

        // Any two Signal instances compare equal, which keeps equals consistent with the constant
        // hashCode below.
        if (obj instanceof Signal) {
            return true;
        } else {
            return false;
        }

    }

    /**
     *
     * Gets the signal hash code
     *
     * @param tag the tag
     * @param impl the signal instance
     */

    @MethodHookFor(method = "sun/misc/Signal.hashCode()I")
    public static int hashCode(Tag tag, Signal impl) {
        // A constant hash matches equals above, where every Signal is equal to every other.
        return 1;
    }

    /**
     *
     * Gets the string representation of the specified signal
     *
     * @param tag the tag
     * @param impl the signal instance
     */

    @MethodHookFor(method = "sun/misc/Signal.toString()Ljava/lang/String;")
    public static String toString(Tag tag, Signal impl) {
        // Always empty, like getName.
        return "";
    }

    /**
     *
     * Hooks the Signal(String) constructor; does nothing
     *
     * @param tag the tag
     * @param impl the signal instance
     * @param name the name of the signal instance
     */

    @MethodHookFor(method = "sun/misc/Signal.<init>(Ljava/lang/String;)V")
    public static void Signal(Tag tag, Signal impl, String name) {}

    /**
     *
     * Hooks the static Signal.handle(Signal, SignalHandler)
     *
     * @param tag the tag
     * @param prime Signal class token
     * @param sig the signal to handle
     * @param handler the handler to use for the signal
     */

    @MethodHookFor(method = "sun/misc/Signal.handle(Lsun/misc/Signal;Lsun/misc/SignalHandler;)Lsun/misc/SignalHandler;")
    public static synchronized SignalHandler handle(Tag tag, Class prime, Signal sig, SignalHandler handler) throws IllegalArgumentException {
        // No handler is installed; the given handler is simply handed back as the result.
        return handler;
    }

    /**
     *
     * Hooks static Signal.raise(Signal)
     *
     * @param tag the tag
     * @param prime Signal class token
     * @param sig the signal to raise
     */

    @MethodHookFor(method = "sun/misc/Signal.raise(Lsun/misc/Signal;)V")
    public static void raise(Tag tag, Class prime, Signal sig) throws IllegalArgumentException {}

}
