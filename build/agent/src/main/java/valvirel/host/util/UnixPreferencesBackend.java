/*
 * Wraps either the user or the system root Preferences node and runs each operation on a node
 * looked up by absolute path from that root. Instances come only from userRoot or systemRoot,
 * because the constructor is private. Every call repeats the node lookup instead of keeping nodes.
 */
package valvirel.host.util;

import sylara.unsafe.Inaccessible;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

@Inaccessible
public final class UnixPreferencesBackend {
    private final Preferences pref;

    private UnixPreferencesBackend(Preferences pref) {
        this.pref = pref;
    }

    private Preferences getNode(String absPath) {
        // Preferences.node creates the node and any missing ancestors, so even get or keys on an
        // unknown path leaves an empty node behind.
        return pref.node(absPath);
    }

    public static UnixPreferencesBackend userRoot() {
        return new UnixPreferencesBackend(Preferences.userRoot());
    }

    public static UnixPreferencesBackend systemRoot() {
        return new UnixPreferencesBackend(Preferences.systemRoot());
    }

    public void put(String absPath, String key, String value) {
        getNode(absPath).put(key, value);
    }

    public String get(String absPath, String key) {
        // The null default makes a missing key come back as null.
        return getNode(absPath).get(key, null);
    }

    public void remove(String absPath, String key) {
        getNode(absPath).remove(key);
    }

    public String[] keys(String absPath) throws BackingStoreException {
        return getNode(absPath).keys();
    }

    public String[] childrenNames(String absPath) throws BackingStoreException {
        return getNode(absPath).childrenNames();
    }

    public void removeNode(String absPath) throws BackingStoreException {
        getNode(absPath).removeNode();
    }

    public void sync(String absPath) throws BackingStoreException {
        getNode(absPath).sync();
    }

    public void flush(String absPath) throws BackingStoreException {
        getNode(absPath).flush();
    }
}
