/*
 * Intercepts calls to XMLDecoder.readObject so that every decoded object is tainted as coming from
 * XML deserialization. When deserialization hooks are compiled and the backend rule is on, the
 * read also runs inside a backend boundary. Calls with a known caller record the caller's class
 * loader on a per-thread event stack for the length of the read, and the event is closed in a
 * finally block. While inside the boundary, the decoder's exception listener is swapped for a
 * wrapper that silences reported exceptions once the backend has found an attack, and the original
 * listener is put back afterwards.
 */
package valvirel.handle.beans;

import sylara.unsafe.Inaccessible;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;

import valvirel.core.cache.ThreadStackEvent;
import valvirel.core.cache.ThreadEventStack;
import valvirel.core.env.Environment;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.CallerHookFor;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.handle.lang.ClassHandle;

@Inaccessible
public final class XMLDecoderHandle {

    /**
     * Fixed at class initialisation from the environment; when false, every read skips the
     * boundary and listener handling and is only tainted.
     */
    @KeepClassMember
    private static final boolean ACTIVE =
            Environment.getEnvironment().shouldCompileHooks(Category.DESERIAL);

    private static final Tainter deserializationTainter =
            new Tainter(TaintSource.XML_DESERIALIZATION);

    /**
     * Per-thread stack of events; one is started for each hooked read and ended in readObject's
     * finally block.
     */
    private final static ThreadEventStack DESERIAL_EVENTS = new ThreadEventStack();

    static DeserialBackend getDeserialBackend() {
        return DeserialBackend.getBackend();
    }

    @InvokeHookFor(
            method = "java/beans/XMLDecoder.readObject()Ljava/lang/Object;")
    public static Object readObjectCallerless(
            final XMLDecoder decoder) {

        // Used where no caller class is available; passing null means no class loader is recorded
        // on the event.
        return readObject(decoder, null);
    }

    @CallerHookFor(
            method = "java/beans/XMLDecoder.readObject()Ljava/lang/Object;")
    public static Object readObject(
            final XMLDecoder decoder,
            final Class caller) {

        final ThreadStackEvent currentEvent = startDeserialEvent(caller);

        try {
            return readObjectImpl(decoder);
        }
        finally {
            endDeserialEvent(currentEvent);
        }
    }

    public static Object readObjectImpl(
        final XMLDecoder decoder) {

        if(! ACTIVE)
            return deserializationTainter.taint(decoder.readObject());

        final boolean isDeserialRuleEnabled =
                getDeserialBackend().isRuleEnabled();

        // if rule disabled then the listener is not needed
        if(! isDeserialRuleEnabled)
            return deserializationTainter.taint(decoder.readObject());

        // boundary reached regardless of attack
        ExceptionListener originalExceptionListener = null;
        // If reading the listener throws, the decoder's current listener is unknown, so both
        // installing the wrapper and restoring afterwards are skipped rather than overwriting it
        // with null.
        boolean failedToGetExceptionListener = false;

        try {
            originalExceptionListener = decoder.getExceptionListener();
        }
        catch (final Throwable suppress) {
            failedToGetExceptionListener = true;
        }

        try {
            // closed in finally
            getDeserialBackend().boundaryEntered();

            if(! failedToGetExceptionListener)
                setCustomExceptionListener(decoder, originalExceptionListener);

            return deserializationTainter.taint(decoder.readObject());
        }
        finally {

            // Runs even when readObject throws, keeping each boundaryEntered call matched by an
            // exit; the original listener is restored after it.
            getDeserialBackend().boundaryExited();

            if(! failedToGetExceptionListener)
                setExceptionListener(decoder, originalExceptionListener);
        }
    }

    static ThreadStackEvent startDeserialEvent(final Class caller) {

        final ThreadStackEvent currentEvent = DESERIAL_EVENTS.startEvent();
        // The event's value is left unset when the caller is null or getClassLoaderSafe returns
        // null.
        if(caller != null) {

            ClassLoader loader =
                    ClassHandle.getClassLoaderSafe(caller);

            if(loader != null)
                currentEvent.value = loader;
        }

        return currentEvent;
    }

    static void endDeserialEvent(final ThreadStackEvent currentEvent) {

        if(currentEvent != null)
            currentEvent.endEvent();
    }

    private static void setExceptionListener(
        final XMLDecoder decoder, final ExceptionListener listener) {

        try {
            decoder.setExceptionListener(listener);
        }
        catch (final Throwable suppress) {
        }
    }

    private static void setCustomExceptionListener(
            final XMLDecoder decoder,
            final ExceptionListener originalExceptionListener) {

        try {
            decoder.setExceptionListener(
                    getDeserialExceptionListener(originalExceptionListener));
        }
        catch (final Throwable suppress) {
        }
    }

    private static ExceptionListener getDeserialExceptionListener(
        final ExceptionListener originalExceptionListener) {

        // With an original listener, exceptions are forwarded to it only until the backend reports
        // an attack; after that they are dropped.
        if(originalExceptionListener != null) {
            return new ExceptionListener() {
                @Override
                public void exceptionThrown(final Exception excp) {
                    if(! XMLDecoderHandle.getDeserialBackend().hasAttackBeenFound())
                        originalExceptionListener.exceptionThrown(excp);
                }
            };
        }

        // Without an original listener, exceptions are printed to standard error followed by
        // Continuing, again only while no attack has been found.
        return new ExceptionListener() {
            @Override
            public void exceptionThrown(final Exception excp) {
                if(! XMLDecoderHandle.getDeserialBackend().hasAttackBeenFound())
                    logAsRI(excp);
            }
        };
    }

    private static void logAsRI(final Exception excp) {
        System.err.println(excp);
        System.err.println("Continuing ...");
    }
}
