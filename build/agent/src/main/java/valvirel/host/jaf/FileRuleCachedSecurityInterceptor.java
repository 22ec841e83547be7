/*
 * Keeps the read and write handlers for one path from the filesystem rules. Both are reloaded
 * together whenever the ruleset revision from FileRuleVersionBackend exceeds the one they were
 * loaded at. Unlike the exec interceptor, it does not wait for the container to boot.
 */
package valvirel.host.jaf;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.filesystem.FileSystemRuleStorage;
import valvirel.core.armr.handler.CachedOperatonHandler;
import valvirel.core.logging.ExtensionContainer;

@Inaccessible
class FileRuleCachedSecurityInterceptor
{
    private final String parameterToIntercept;
    private CachedOperatonHandler fileReadHandler = CachedOperatonHandler.ALLOW;
    private CachedOperatonHandler fileWriteHandler = CachedOperatonHandler.ALLOW;
    /**
     * Starts at 0, below the lowest revision the shown providers report, so the first check loads
     * the handlers; with the NOOP provider the revision stays 1 and they are loaded only once.
     */
    private long reloadCounter = 0;

    FileRuleCachedSecurityInterceptor(String parameterToIntercept)
    {
        this.parameterToIntercept = parameterToIntercept;
    }

    public boolean isFileReadAllowed()
    {
        refreshCache();
        return this.fileReadHandler.checkAccess(ExtensionContainer.EMPTY);
    }

    public boolean isFileWriteAllowed()
    {
        refreshCache();
        return this.fileWriteHandler.checkAccess(ExtensionContainer.EMPTY);
    }

    private void refreshCache()
    {
        if(FileRuleVersionBackend.getRulesetRevision() > this.reloadCounter)
        {
            this.reloadCounter = FileRuleVersionBackend.getRulesetRevision();
            FileSystemRuleStorage fileRules = (FileSystemRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
            // Without filesystem rules both operations are allowed.
            if(fileRules == null)
            {
                this.fileReadHandler = CachedOperatonHandler.ALLOW;
                this.fileWriteHandler = CachedOperatonHandler.ALLOW;
            }
            else
            {
                this.fileReadHandler = fileRules.getReadOperationFor(this.parameterToIntercept);
                this.fileWriteHandler = fileRules.getWriteOperationFor(this.parameterToIntercept);
            }
        }
    }
}
