package valvirel.host.lang;

/**
 * The guest thread object as its host thread sees it: the host thread runs the guest's run logic
 * through it.
 */
public interface ThreadProxy {

    void invokeRun() throws Throwable;
}
