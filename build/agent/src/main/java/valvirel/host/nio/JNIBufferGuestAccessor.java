package valvirel.host.nio;

/**
 * Implemented by the guest class library: the JNI direct-buffer functions for guest buffers.
 */
public abstract class JNIBufferGuestAccessor {

    protected JNIBufferGuestAccessor() {
    }

    public abstract Object JNI_NewDirectByteBuffer(long address, int capacity, Object attached);

    public abstract long JNI_GetDirectBufferAddress(Object buffer);

    public abstract long JNI_GetDirectBufferCapacity(Object buffer);

    /** The host backend of a guest buffer, or null. */
    public abstract BufferBackend getBufferBackendOrNull(Object guestBuffer);
}
