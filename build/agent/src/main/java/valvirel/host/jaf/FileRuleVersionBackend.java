/*
 * Holds the process-wide source of the ruleset revision that the cached interceptors compare
 * against to decide when to reload rules. The provider must be set once before any revision is
 * read. NOOP reports a fixed revision of 1 and no reloading, while the counting update service
 * raises the revision on each refresh.
 */
package valvirel.host.jaf;

import sylara.unsafe.Inaccessible;

import valvirel.core.SingletonGuard;
import valvirel.core.config.BuiltInSelfTest;

@Inaccessible
public class FileRuleVersionBackend
{
    /**
     * Volatile so a provider set by one thread is seen by readers that do not take the class lock.
     */
    private static volatile VersionProvider versionProvider;

    public static class VersionProviders
    {
        public static VersionProvider NOOP = new VersionProvider()
        {
            @Override
            public long getRulesetRevision()
            {
                return 1L;
            }

            @Override
            public boolean supportsRuleReloading()
            {
                return false;
            }
        };
    }

    interface VersionProvider
    {
        long getRulesetRevision();

        boolean supportsRuleReloading();
    }

    public synchronized static void setVersionProviderOnce(VersionProvider newVersionProvider)
    {
        if(newVersionProvider == null)
        {
            throw new IllegalArgumentException("Version provider could not be null");
        }
        // A second set is reported to SingletonGuard; if that call returns, the new provider still
        // replaces the old one.
        if(versionProvider != null)
        {
            SingletonGuard.onAttemptToSetAgain(
                    BuiltInSelfTest.ENVIRONMENT,
                    "FileRuleVersionBackend.versionProvider is already set"
            );
        }
        versionProvider = newVersionProvider;
    }

    static VersionProvider getVersionProvider()
    {
        // Read once into a local so the null check and the return use the same value.
        VersionProvider res = versionProvider;
        if(res == null)
        {
            SingletonGuard.onNeverInitialized(
                    BuiltInSelfTest.ENVIRONMENT,
                    "FileRuleVersionBackend.versionProvider is not set"
            );
        }
        return res;
    }

    static long getRulesetRevision()
    {
        return getVersionProvider().getRulesetRevision();
    }
}
