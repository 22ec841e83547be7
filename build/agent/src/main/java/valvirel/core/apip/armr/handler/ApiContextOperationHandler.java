/*
 * Wraps an operation handler so its check runs only for requests whose URI the API context filter
 * accepts; elsewhere access is allowed. The URI is read from the current servlet event on each
 * check, and is null when no event is active.
 */
package valvirel.core.apip.armr.handler;

import valvirel.core.apip.armr.handler.filter.ApiContextFilter;
import valvirel.core.armr.handler.CachedOperatonHandler;
import valvirel.core.armr.handler.OperationHandler;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.logging.ExtensionContainer;
import valvirel.core.servlet.ServletServiceEvent;

/**
 * API-specific operation handler: applies the base handler only when the current
 * request URL is accepted by the API context filter.
 */
final class ApiContextOperationHandler<P> extends OperationHandler<P> {
    private final OperationHandler<P> baseHandler;
    private final ApiContextFilter apiContextFilter;

    
    public ApiContextOperationHandler(OperationHandler<P> baseHandler, ApiContextFilter apiContextFilter) {
        this.baseHandler = baseHandler;
        this.apiContextFilter = apiContextFilter;
    }

    @Override
    public boolean checkAccess(P payload, ExtensionContainer cefExtensions) {
        ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
        String currentUrl = (currentEvent == null) ? null : ServletServiceEvent.getCurrentHttpRequestURI(currentEvent);
        if (apiContextFilter.accepts(currentUrl)) {
            return baseHandler.checkAccess(payload, cefExtensions);
        } else {
            return true;
        }
    }

    @Override
    public CachedOperatonHandler cacheFor(final P payload) {
        // The cached handler fixes only the payload; the URI check is repeated on every call,
        // since the request can differ each time the cached handler is used.
        return new CachedOperatonHandler() {
            @Override
            public boolean checkAccess(ExtensionContainer cefExtensions) {
                return ApiContextOperationHandler.this.checkAccess(payload, cefExtensions);
            }
        };
    }

}
