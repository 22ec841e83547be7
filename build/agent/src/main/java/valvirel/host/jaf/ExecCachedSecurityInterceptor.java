/*
 * Caches the process rule handle for one file path and reloads it only when the ruleset revision
 * has grown, so repeated exec checks skip the rule lookup; the NOOP instance allows everything.
 */
package valvirel.host.jaf;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.handler.CachedOperatonHandler;
import valvirel.core.armr.process.ProcessRuleStorage;
import valvirel.core.logging.ExtensionContainer;
import valvirel.host.jvc.Container;

@Inaccessible
class ExecCachedSecurityInterceptor
{
    public static final ExecCachedSecurityInterceptor NOOP = new ExecCachedSecurityInterceptor(null)
    {
        @Override
        public boolean isAllowed()
        {
            return true;
        }
    };

    private final String filePath;
    /**
     * Starts as ALLOW, which is what isAllowed uses until the container has booted.
     */
    private CachedOperatonHandler handle = CachedOperatonHandler.ALLOW;
    private long reloadCounter = 0;

    ExecCachedSecurityInterceptor(String filePath)
    {
        this.filePath = filePath;
    }

    public boolean isAllowed()
    {
        refreshRule();
        return this.handle.checkAccess(ExtensionContainer.EMPTY);
    }

    private void refreshRule()
    {
        if(!Container.instance().isBooted())
        {
            return;
        }

        // Both version providers in this code start at revision 1, above the initial 0, so the
        // first check after boot always loads the rule.
        long rulesReloadCounter = FileRuleVersionBackend.getRulesetRevision();
        if(rulesReloadCounter > this.reloadCounter)
        {
            this.reloadCounter = rulesReloadCounter;
            ProcessRuleStorage storage = (ProcessRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.PROCESS);
            // No process rules loaded means allow.
            this.handle = storage == null ? CachedOperatonHandler.ALLOW : storage.getFileHandle(filePath);
        }
    }
}
