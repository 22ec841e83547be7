package valvirel.core.logging;

/**
 * Source-specific CEF extensions, written onto an event only when the event is built, so nothing
 * is computed for checks that log no event.
 */
public interface ExtensionContainer {

    /**
     * Writes no extension.
     */
    ExtensionContainer EMPTY = new ExtensionContainer() {
        @Override
        public void writeTo(CefEvent event) {}
    };

    /**
     * Adds this container's extensions to the event.
     *
     * @param event event being built
     */
    void writeTo(CefEvent event);
}
