package valvirel.host.nio.channels;

/**
 * Implemented by the guest class library: hands the outcome of a host asynchronous channel
 * operation to the guest's CompletionHandler.
 */
public abstract class CompletionHandlerGuestAccessor {

    protected CompletionHandlerGuestAccessor() {
    }

    public abstract void completed(Object result, Object attachment);

    public abstract void failed(Throwable error, Object attachment);
}
