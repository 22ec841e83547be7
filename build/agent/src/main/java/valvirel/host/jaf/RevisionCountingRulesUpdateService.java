/*
 * Rule updater that also serves as the revision provider, counting each rule refresh so cached
 * interceptors know to reload.
 */
package valvirel.host.jaf;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RulesUpdaterService;

@Inaccessible
public class RevisionCountingRulesUpdateService extends RulesUpdaterService implements FileRuleVersionBackend.VersionProvider
{
    private volatile long rulesReloadCounter = 1L;

    public RevisionCountingRulesUpdateService(JavaApplicationFirewall jaf)
    {
        super(jaf);
    }

    @Override
    protected void refreshRulesSilently()
    {
        try
        {
            super.refreshRulesSilently();
        }
        finally
        {
            // Incremented in finally so even a failed refresh raises the revision and the caches
            // reload from whatever rules are stored.
            ++rulesReloadCounter;
        }
    }

    @Override
    public long getRulesetRevision()
    {
        return this.rulesReloadCounter;
    }

    @Override
    public boolean supportsRuleReloading()
    {
        return true;
    }
}
