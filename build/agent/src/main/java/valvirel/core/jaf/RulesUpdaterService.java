/*
 * Watches the local rules file and, when one is configured, the rules directory. On any create,
 * modify or delete event it asks the RuleWatcher to reload rules. start builds one watcher per
 * target, each notifying this service, and starts them all. stop halts them and empties the set,
 * so a later start builds fresh ones.
 */
package valvirel.core.jaf;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.jaf.util.DirWatcher;
import valvirel.core.jaf.util.FileEventListener;
import valvirel.core.jaf.util.SingleFileWatcher;
import valvirel.core.jaf.util.WatchedFileEvent;
import valvirel.core.jaf.util.Watcher;

@Inaccessible
public class RulesUpdaterService implements FileEventListener {
    interface RuleWatcher {
        File getRulesFile();
        RulesDir getRulesDir();
        void refreshRules();
    }

    private final RuleWatcher ruleWatcher;

    private final Set<Watcher> watchers = new HashSet<Watcher>();

    public RulesUpdaterService(RuleWatcher jaf) {
        this.ruleWatcher = jaf;
    }

    /**
     * This procedure acts as a file change listener for the observed rule file (and rule dir and its contents if any).
     */
    @Override
    public void fileChanged(File file, WatchedFileEvent event) {
        // Other event kinds are ignored.
        if (event == WatchedFileEvent.CREATED ||
                event == WatchedFileEvent.MODIFIED ||
                event == WatchedFileEvent.DELETED) {
            refreshRulesSilently();
        }
    }

    public void start() {
        watchers.add(new SingleFileWatcher(
                new HashSet<FileEventListener>(Arrays.asList(this)),
                this.ruleWatcher.getRulesFile()));

        final RulesDir rulesDir = this.ruleWatcher.getRulesDir();
        if (rulesDir != null) {
            watchers.add(new DirWatcher(
                    new HashSet<FileEventListener>(Arrays.asList(this)),
                    rulesDir.getDir(),
                    DirWatcher.VALID_ARMR_FILES_FILTER));
        }

        for (Watcher watcher : watchers) {
            watcher.startWatching();
        }
    }


    public void stop() {
        cleanUpWatchers();
    }

    private void cleanUpWatchers() {
        for (Watcher watcher : watchers) {
            watcher.stopWatching();
        }
        watchers.clear();
    }

    /**
     * No exception handling here; JavaApplicationFirewall.refreshRules catches and logs every
     * Throwable itself.
     */
    protected void refreshRulesSilently() {
        ruleWatcher.refreshRules();
    }
}
