/*
 * Implements the trampoline callbacks that call sites recompiled by DeserialConsumer invoke around
 * ObjectInputStream reads. The readObject and readUnshared pre hooks enter a deserialization
 * boundary on the shared backend. The matching post hooks taint the result and leave the boundary
 * in a finally block, so every entry is balanced whether the call returned or threw. The
 * constructor hook wraps the InputStream handed to ObjectInputStream in a byte-counting filter.
 * The remaining callbacks forward access, sleep and hashCode events to the backend or to
 * DeserialHandle.
 */
package valvirel.core.deserial;

import java.io.InputStream;
import java.io.ObjectInputStream;

import valvirel.core.env.Environment;
import valvirel.core.jaf.deserial.DeserialAccessController;
import valvirel.core.jaf.deserial.DeserialBackend;
import valvirel.core.recompiler.Recompiler;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.trampolines.DeserialTrampoline;

public final class DeserialTrampolineImpl extends DeserialTrampoline {

    /**
     * Marks returned values with the Java deserialization taint source; shared by every post hook
     * below.
     */
    private static final Tainter deserializationTainter = new Tainter(TaintSource.JAVA_DESERIALIZATION);

    // eagerly initialized
    private static final DeserialBackend BACKEND;

    private static DeserialBackend getDeserialBackend() {
        return BACKEND;
    }

    static {
        // Fetched once at class initialization, so every hook works against the same backend
        // instance.
        BACKEND = DeserialBackend.getBackend();
    }

    /**
     * Finds the class loader of the first class on the call stack that is
     * not loaded by the runtime's own loaders.
     */
    static final class ClassContext extends SecurityManager {

        ClassLoader latestUserDefinedLoader() {
            // getClassContext is the protected SecurityManager method that returns the classes on
            // the current call stack, innermost first; this is why ClassContext extends
            // SecurityManager.
            Class[] classes = super.getClassContext();
            if (classes != null) {
                Environment env = Environment.getEnvironment();
                Recompiler recompiler = Recompiler.getRecompiler();
                for (Class clazz : classes) {
                    if (clazz != null) {
                        ClassLoader loader = clazz.getClassLoader();
                        // Skips classes with a null (bootstrap) loader, loaders that
                        // isObnonexLoader flags, and magic accessor or VM anonymous classes.
                        if (loader != null && !env.isObnonexLoader(loader) && !recompiler.isMagicAccessorClass(clazz) && !recompiler.isVMAnonymousClass(clazz)) {
                            return loader;
                        }
                    }
                }
            }
            return null;
        }
    }

    private static ClassContext classContext;

    @Override
    public void pauseDetection(String privilege) {
        BACKEND.pauseDeEscalation(privilege);
    }

    @Override
    public void resumeDetection(String privilege) {
        BACKEND.resumeDeEscalation(privilege);
    }

    @Override
    protected Object readObjectImpl(ObjectInputStream ois) {
        // The injected code pops this null result. boundaryEntered is paired with the
        // boundaryExited call in the post hook.
        getDeserialBackend().boundaryEntered();
        return null;
    }

    @Override
    protected Object readUnsharedImpl(ObjectInputStream ois) {
        getDeserialBackend().boundaryEntered();
        return null;
    }

    @Override
    protected InputStream java_io_ObjectInputStreamImpl(InputStream stream) {
        // The stream is wrapped so that the bytes read while an object is read are counted
        // against the maximum.
        if (stream == null || DeserialBackend.DISABLED) {
            // A null stream, or a backend disabled after a recompile failure, is passed through
            // unchanged.
            return stream;
        }
        return new DeserialFilterInputStream(stream, getDeserialBackend());
    }

    protected ClassLoader latestUserDefinedLoaderImpl(Throwable error, ClassLoader returnVal) throws Throwable {
        // An error thrown by the original call is rethrown unchanged, and no loader lookup is
        // done.
        if (error != null) {
            throw error;
        }

        // Only a loader flagged by isObnonexLoader is replaced by a stack walk, whose result may
        // be null; any other loader is returned as it came.
        if (Environment.getEnvironment().isObnonexLoader(returnVal)) {
            // Created on first need and reused on later calls.
            if (classContext == null) {
                classContext = new ClassContext();
            }
            returnVal = classContext.latestUserDefinedLoader();
        }

        return returnVal;
    }

    @Override
    protected Object readObjectImpl(Throwable error, Object returnVal, ObjectInputStream stream) throws Throwable {
        // Runs after the original readObject has returned or thrown. On success the value is
        // tainted; on failure the error is rethrown after the finally block.
        try {
            if (error == null) {
                return deserializationTainter.taint(returnVal);
            }
        }
        finally {
            // Runs on both paths so that the boundary entered by the pre hook is always left, even
            // when the read failed.
            getDeserialBackend().boundaryExited();
        }
        throw error;
    }

    @Override
    protected Object readUnsharedImpl(Throwable error, Object returnVal, ObjectInputStream stream)
                                                                        throws Throwable {
        try {
            if (error == null) {
                return deserializationTainter.taint(returnVal);
            }
        }
        finally {
            getDeserialBackend().boundaryExited();
        }
        throw error;
    }

    @Override
    protected String readLongUTFImpl(Throwable error, String returnVal, ObjectInputStream stream)
            throws Throwable {
        // These string reads have only post hooks, so they taint the result without touching the
        // boundary.
        if (error == null) {
            return deserializationTainter.taint(returnVal);
        }
        throw error;
    }

    @Override
    protected String readLineImpl(Throwable error, String returnVal, ObjectInputStream stream)
            throws Throwable {
        if (error == null) {
            return deserializationTainter.taint(returnVal);
        }
        throw error;
    }

    @Override
    protected String readStringImpl(Throwable error, String returnVal, ObjectInputStream stream, boolean param)
            throws Throwable {
        if (error == null) {
            return deserializationTainter.taint(returnVal);
        }
        throw error;
    }

    @Override
    protected String readTypeStringImpl(Throwable error, String returnVal, ObjectInputStream stream)
            throws Throwable {
        if (error == null) {
            return deserializationTainter.taint(returnVal);
        }
        throw error;
    }

    @Override
    protected String readUTFImpl(Throwable error, String returnVal, ObjectInputStream stream)
            throws Throwable {
        if (error == null) {
            return deserializationTainter.taint(returnVal);
        }
        throw error;
    }

    @Override
    protected void hashCodeInvoked(String message) {
        getDeserialBackend().hashCodeInvoked(message);
    }

    @Override
    protected void checkAccess(String message) {
        DeserialHandle.checkAccess(message);
    }

    @Override
    protected void sleepImpl(long millis, int nanos) {
        // The access check is skipped when isSleepAllowed accepts the requested duration in
        // milliseconds.
        DeserialHandle.checkAccess("java.lang.Thread.sleep()",
                                   DeserialAccessController.isSleepAllowed(millis));
    }
}
