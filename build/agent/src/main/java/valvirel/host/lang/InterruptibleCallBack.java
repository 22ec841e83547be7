package valvirel.host.lang;

/**
 * Guest code to run when the host thread blocked in an interruptible I/O operation is interrupted.
 */
public interface InterruptibleCallBack {

    void callback();
}
