/*
 * Offers two ways to reach java.util.prefs data. Static methods look up a node by absolute path in
 * the user or system tree, chosen by a flag. Instance methods act on the single Preferences node
 * an instance wraps. Instances start at a root from userRoot or systemRoot, and childSpi builds
 * further instances by calling AbstractPreferences.childSpi through a nested PrivilegedAccessor
 * subclass.
 */
package valvirel.host.util;

import sylara.unsafe.Inaccessible;

import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

@Inaccessible
public final class WindowsPreferencesBackend {
    private final Preferences pref;

    private WindowsPreferencesBackend(Preferences pref) {
        this.pref = pref;
    }

    public static WindowsPreferencesBackend userRoot() {
        return new WindowsPreferencesBackend(Preferences.userRoot());
    }

    public static WindowsPreferencesBackend systemRoot() {
        return new WindowsPreferencesBackend(Preferences.systemRoot());
    }

    private static Preferences getNode(String absPath, boolean userTree) {
        // Fetches the root on every call instead of using an instance field, which is what lets
        // the path-based methods be static; node creates any missing nodes along the path.
        return (userTree ? Preferences.userRoot() : Preferences.systemRoot()).node(absPath);
    }

    public static void put(String absPath, boolean userTree, String key, String value) {
        getNode(absPath, userTree).put(key, value);
    }

    public static String get(String absPath, boolean userTree, String key) {
        // Returns null when the key is absent.
        return getNode(absPath, userTree).get(key, null);
    }

    public static void remove(String absPath, boolean userTree, String key) {
        getNode(absPath, userTree).remove(key);
    }

    public static String[] keys(String absPath, boolean userTree) throws BackingStoreException {
        return getNode(absPath, userTree).keys();
    }

    public static String[] childrenNames(String absPath, boolean userTree) throws BackingStoreException {
        return getNode(absPath, userTree).childrenNames();
    }

    public static void removeNode(String absPath, boolean userTree) throws BackingStoreException {
        getNode(absPath, userTree).removeNode();
    }

    public static void sync(String absPath, boolean userTree) throws BackingStoreException {
        getNode(absPath, userTree).sync();
    }

    public static void flush(String absPath, boolean userTree) throws BackingStoreException {
        getNode(absPath, userTree).flush();
    }

    /**
     * The instance methods act only on the wrapped node itself, with no path lookup.
     */
    public void put(String key, String value) {
        pref.put(key, value);
    }

    public String get(String key) {
        // Same null default as the static get, so a missing key yields null.
        return pref.get(key, null);
    }

    public void remove(String key) {
        pref.remove(key);
    }

    public String[] keys() throws BackingStoreException {
        return pref.keys();
    }

    public String[] childrenNames() throws BackingStoreException {
        return pref.childrenNames();
    }

    public void removeNode() throws BackingStoreException {
        pref.removeNode();
    }

    public void sync() throws BackingStoreException {
        pref.sync();
    }

    public void flush() throws BackingStoreException {
        pref.flush();
    }

    public WindowsPreferencesBackend childSpi(String name) {
        // The cast needs the wrapped node to be an AbstractPreferences, otherwise a
        // ClassCastException is thrown; the returned child is wrapped in a new instance.
        return new WindowsPreferencesBackend(PrivilegedAccessor.childSpi((AbstractPreferences) pref, name));
    }

    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static AbstractPreferences childSpi(AbstractPreferences pref, String name) {
            // AbstractPreferences.childSpi is protected, so the call sits in the accessor class
            // and not in the public wrapper.
            return pref.childSpi(name);
        }
    }
}
