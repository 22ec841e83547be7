package valvirel.core.armr.library;

import renlera.api.library.ArmrLibrary;

import valvirel.core.armr.handler.OperationHandler;

/**
 * Value of one library path pattern in the lookup tree of {@link LibraryRuleStorage}: the rule of
 * highest priority for that pattern, and the handler built for it on commit.
 */
final class LibraryRuleNode {

    ArmrLibrary rule;
    /**
     * Set by LibraryRuleStorage.commit; null before.
     */
    OperationHandler<String> handler;
}
