/*
 * Combines an optional untainted and an optional tainted handler for one operation: the tainted
 * handler is asked first and its ALLOW or PROTECT result decides, while any other result defers to
 * the untainted handler, and no untainted handler means allow.
 */
package valvirel.core.apip.armr.handler;

import valvirel.core.armr.handler.CachedOperatonHandler;
import valvirel.core.armr.handler.OperationHandler;
import valvirel.core.armr.handler.TaintOperationHandler;
import valvirel.core.logging.ExtensionContainer;

public class ApipOperationHandler<P> {

    private final OperationHandler<P> untaintedHandler;
    private final TaintOperationHandler<P> taintedHandler;

    ApipOperationHandler(OperationHandler<P> untaintedHandler, TaintOperationHandler<P> taintedHandler) {
        this.untaintedHandler = untaintedHandler;
        this.taintedHandler = taintedHandler;
    }

    public boolean checkAccess(P payload) {
        return checkAccess(payload, ExtensionContainer.EMPTY);
    }

    /**
     * Example: when the tainted handler answers neither ALLOW nor PROTECT and the untainted
     * handler is null, the result is true.
     */
    public boolean checkAccess(P payload, ExtensionContainer cefExtensions) {
        if (taintedHandler != null) {
            switch (taintedHandler.checkAccess(payload, cefExtensions)) {
                case ALLOW: return true;
                case PROTECT: return false;
            }
        }

        if (untaintedHandler == null) {
            return true;
        } else {
            return untaintedHandler.checkAccess(payload, cefExtensions);
        }
    }

    public ApipRuleCheckResult checkRuleAccess(P payload) {
        return checkRuleAccess(payload, ExtensionContainer.EMPTY);
    }

    /**
     * Follows the same order as checkAccess but reports NO_MATCHING_RULE, instead of allowing,
     * when the tainted handler gave no decision and there is no untainted handler.
     */
    public ApipRuleCheckResult checkRuleAccess(P payload, ExtensionContainer cefExtensions) {
        if (taintedHandler != null) {
            switch (taintedHandler.checkAccess(payload, cefExtensions)) {
                case ALLOW: return ApipRuleCheckResult.ALLOW;
                case PROTECT: return ApipRuleCheckResult.DENY;
            }
        }

        if (untaintedHandler == null) {
            return ApipRuleCheckResult.NO_MATCHING_RULE;
        } else {
            return untaintedHandler.checkAccess(payload, cefExtensions) ? ApipRuleCheckResult.ALLOW : ApipRuleCheckResult.DENY;
        }
    }

    /**
     * A non-null cached handler from the tainted handler is used as is; a null one falls through
     * to the untainted handler's cache, or to CachedOperatonHandler.ALLOW when none exists.
     */
    public CachedOperatonHandler cacheFor(P payload) {
        if (taintedHandler != null) {
            CachedOperatonHandler maybeTaintedHandle = taintedHandler.cacheFor(payload);
            if (maybeTaintedHandle != null) {
                return maybeTaintedHandle;
            }
        }

        if (untaintedHandler == null) {
            return CachedOperatonHandler.ALLOW;
        } else {
            return untaintedHandler.cacheFor(payload);
        }
    }

}
