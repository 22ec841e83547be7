package valvirel.core.logging;

public interface RemoteEventLogger {

    /**
     * Discards every event; LogService uses it as the default and in place of null.
     */
    RemoteEventLogger NOOP = new RemoteEventLogger() {
        @Override
        public void log(String message, CefEvent event) {}
    };

    /**
     * Sends a formatted event to the remote host.
     *
     * @param message CEF message
     * @param event associated log event
     */
    void log(String message, CefEvent event);
}
