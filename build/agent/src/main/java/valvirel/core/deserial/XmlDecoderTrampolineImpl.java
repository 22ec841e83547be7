/*
 * Implements the XMLDecoder trampoline callbacks. Entry and exit events mark the deserialization
 * boundary on the shared backend. Decoded objects and string element values are tainted with the
 * XML deserialization source. Exception listeners are installed so that their own failures are
 * swallowed, and the custom listener stops reporting decoder exceptions once the backend has found
 * an attack.
 */
package valvirel.core.deserial;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;

import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.trampolines.XmlDecoderTrampoline;

/**
 * Hooks for XMLDecoder deserialization.
 */
public class XmlDecoderTrampolineImpl extends XmlDecoderTrampoline {

    private static final Tainter deserializationTainter = new Tainter(TaintSource.XML_DESERIALIZATION);

    // eagerly initialized
    private static final DeserialBackend BACKEND;

    private static DeserialBackend getDeserialBackend() {
        return BACKEND;
    }

    static {
        BACKEND = DeserialBackend.getBackend();
    }

    @Override
    protected void readObjectEntryEvent() {
        getDeserialBackend().boundaryEntered();
    }

    @Override
    protected void readObjectExitEvent() {
        getDeserialBackend().boundaryExited();
    }

    @Override
    protected Object readObjectImpl(XMLDecoder decoder) {
        // The decoder's own readObject runs here, and its result is tainted before the caller sees
        // it.
        return deserializationTainter.taint(decoder.readObject());
    }

    @Override
    protected void setExceptionListener(XMLDecoder decoder, ExceptionListener el){
        // Any Throwable from setting the listener is ignored, so listener setup never interrupts
        // decoding.
        try {
            decoder.setExceptionListener(el);
        }
        catch (Throwable ignore) {
        }
    }
    
    @Override
    protected void setCustomExceptionListener(XMLDecoder decoder, ExceptionListener originalListener){
        try {
            decoder.setExceptionListener(getDeserialExceptionListener(originalListener));            
        }
        catch (Throwable ignore) {
        }
    }
    
    @Override
    protected Object getStringElementValue(Object handler, String value, Object result) {
        // The handler and the raw value are ignored; only the computed result is tainted.
        return deserializationTainter.taint(result);
    }
    
    private ExceptionListener getDeserialExceptionListener(final ExceptionListener originalListener) {
        // A caller-supplied listener is wrapped. Without one, a listener that prints to stderr is
        // used instead.
        if (originalListener != null) {
            // We have an exception listener set by the caller.
            return new ExceptionListener() {
                @Override
                public void exceptionThrown(Exception e) {
                    if (!BACKEND.hasAttackBeenFound()) {
                        originalListener.exceptionThrown(e);
                    }
                }
            };
        }
        return new ExceptionListener() {
            @Override
            public void exceptionThrown(Exception e) {
                if (!BACKEND.hasAttackBeenFound()) {
                    logAsRI(e);
                }
            }
        };
    }

    // log XmlDecoder error messages as RI does them
    private static void logAsRI(Exception e) {
        // Prints the exception followed by "Continuing ..." to standard error.
        System.err.println(e);
        System.err.println("Continuing ...");
    }
}
