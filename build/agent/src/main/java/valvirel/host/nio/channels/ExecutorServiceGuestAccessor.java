package valvirel.host.nio.channels;

/**
 * Implemented by the guest class library: lets host asynchronous channel groups run their tasks on
 * a guest ExecutorService.
 */
public abstract class ExecutorServiceGuestAccessor {

    protected ExecutorServiceGuestAccessor() {
    }

    public abstract void execute(Runnable command);

    public abstract void shutdown();

    public abstract boolean isShutdown();

    public abstract boolean isTerminated();

    public abstract boolean awaitTermination(long timeInMilliseconds) throws InterruptedException;
}
