package valvirel.handle.util.prefs;

import sylara.unsafe.Inaccessible;

import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.util.WindowsPreferencesBackend;

/**
 * Redirects WindowsPreferences and WindowsPreferencesFactory methods on Windows to
 * WindowsPreferencesBackend. A node's Tag.reference holds its backend when this class built the
 * node. A node with no backend is addressed instead by its absolute path plus its user-or-system
 * flag.
 */
@Inaccessible
public final
class WindowsPreferencesHooks {
    /**
     * Resolved on the first newPreferences call and reused for every later node.
     */
    static private
    ConstructorAccess<Preferences> WINDOWS_PREFERENCES_CONSTRUCTOR;

    /**
     * Callers must set a backend on the returned node's tag before handing the node out. Otherwise
     * every SPI call on it falls back to lookup by path.
     */
    static private
    Preferences newPreferences() {
        if (WINDOWS_PREFERENCES_CONSTRUCTOR == null)
            WINDOWS_PREFERENCES_CONSTRUCTOR = new ConstructorAccess<Preferences>(
                BuiltInSelfTest.REFLECTION,
                "java/util/prefs/WindowsPreferences" + ".<init>(I[B)V");

        // -1 and null fill the int and byte[] constructor parameters. The init hook below leaves
        // both unused.
        return WINDOWS_PREFERENCES_CONSTRUCTOR.newInstance(new Object[]{-1, null});
    }

    /**
     * Empty body: the handle and directory bytes are dropped here. A node's state is whatever
     * backend is set on its tag.
     */
    @MethodHookFor(
        override = false,
        method = "java/util/prefs/WindowsPreferences"
            + ".<init>(I[B)V",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = OSInfo.WINDOWS)
    public static
    void init(Tag tag,
        Preferences prefs,
        int rootNativeHandle,
        byte[] rootDirectory)
    {
    }

    @MethodHookFor(
        override = false,
        method = "java/util/prefs/WindowsPreferences"
            + ".putSpi(Ljava/lang/String;Ljava/lang/String;)V",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = OSInfo.WINDOWS)
    public static
    void putSpi(Tag tag,
        Preferences prefs,
        String key,
        String value)
    {
        WindowsPreferencesBackend backend;
        backend = (WindowsPreferencesBackend) tag.reference;

        // The backend attached by childSpi, userRoot or systemRoot takes precedence. Without one,
        // the path and the user flag select the node.
        if (backend != null)
            backend.put(key, value);
        else
            WindowsPreferencesBackend.put(
                prefs.absolutePath(),
                prefs.isUserNode(),
                key,
                value);
    }

    @MethodHookFor(
        override = false,
        method = "java/util/prefs/WindowsPreferences"
            + ".getSpi(Ljava/lang/String;)Ljava/lang/String;",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = OSInfo.WINDOWS)
    public static
    String getSpi(Tag tag,
        Preferences prefs,
        String key)
    {
        WindowsPreferencesBackend backend;
        backend = (WindowsPreferencesBackend) tag.reference;

        if (backend != null)
            return backend.get(key);
        else
            return WindowsPreferencesBackend.get(
                prefs.absolutePath(),
                prefs.isUserNode(),
                key);
    }

    @MethodHookFor(
        override = false,
        method = "java/util/prefs/WindowsPreferences"
            + ".removeSpi(Ljava/lang/String;)V",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = OSInfo.WINDOWS)
    public static
    void removeSpi(Tag tag,
        Preferences prefs,
        String key)
    {
        WindowsPreferencesBackend backend;
        backend = (WindowsPreferencesBackend) tag.reference;

        if (backend != null)
            backend.remove(key);
        else
            WindowsPreferencesBackend.remove(
                prefs.absolutePath(),
                prefs.isUserNode(),
                key);
    }

    @MethodHookFor(
        override = false,
        method = "java/util/prefs/WindowsPreferences"
            + ".keysSpi()[Ljava/lang/String;",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = OSInfo.WINDOWS)
    public static
    String[] keysSpi(Tag tag,
        Preferences prefs)
        throws BackingStoreException
    {
        WindowsPreferencesBackend backend;
        backend = (WindowsPreferencesBackend) tag.reference;

        if (backend != null)
            return backend.keys();
        else
            return WindowsPreferencesBackend.keys(
                prefs.absolutePath(),
                prefs.isUserNode());
    }

    @MethodHookFor(
        override = false,
        method = "java/util/prefs/WindowsPreferences"
            + ".childrenNamesSpi()[Ljava/lang/String;",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = OSInfo.WINDOWS)
    public static
    String[] childrenNamesSpi(Tag tag,
        Preferences prefs)
        throws BackingStoreException
    {
        WindowsPreferencesBackend backend;
        backend = (WindowsPreferencesBackend) tag.reference;

        if (backend != null)
            return backend.childrenNames();
        else
            return WindowsPreferencesBackend.childrenNames(
                prefs.absolutePath(),
                prefs.isUserNode());
    }

    @MethodHookFor(
        override = false,
        method = "java/util/prefs/WindowsPreferences"
            + ".removeNodeSpi()V",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = OSInfo.WINDOWS)
    public static
    void removeNodeSpi(Tag tag,
        Preferences prefs)
        throws BackingStoreException
    {
        WindowsPreferencesBackend backend;
        backend = (WindowsPreferencesBackend) tag.reference;

        if (backend != null)
            backend.removeNode();
        else
            WindowsPreferencesBackend.removeNode(
                prefs.absolutePath(),
                prefs.isUserNode());
    }

    /**
     * Declared synchronized on the class, so sync calls on any node, user or system, run one at a
     * time. syncSpi takes no such lock.
     */
    @MethodHookFor(
        override = false,
        method = "java/util/prefs/WindowsPreferences"
            + ".sync()V",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = OSInfo.WINDOWS)
    public
    synchronized
    static
    void sync(Tag tag,
        Preferences prefs)
        throws BackingStoreException
    {
        WindowsPreferencesBackend backend;
        backend = (WindowsPreferencesBackend) tag.reference;

        if (backend != null)
            backend.sync();
        else
            WindowsPreferencesBackend.sync(
                prefs.absolutePath(),
                prefs.isUserNode());
    }

    /**
     * Makes the same backend call as sync; the two differ only in the class lock.
     */
    @MethodHookFor(
        override = false,
        method = "java/util/prefs/WindowsPreferences"
            + ".syncSpi()V",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = OSInfo.WINDOWS)
    public static
    void syncSpi(Tag tag,
        Preferences prefs)
        throws BackingStoreException
    {
        WindowsPreferencesBackend backend;
        backend = (WindowsPreferencesBackend) tag.reference;

        if (backend != null)
            backend.sync();
        else
            WindowsPreferencesBackend.sync(
                prefs.absolutePath(),
                prefs.isUserNode());
    }

    /**
     * Maps to backend.flush, not to sync.
     */
    @MethodHookFor(
        override = false,
        method = "java/util/prefs/WindowsPreferences"
            + ".flushSpi()V",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = OSInfo.WINDOWS)
    public static
    void flushSpi(Tag tag,
        Preferences prefs)
        throws BackingStoreException
    {
        WindowsPreferencesBackend backend;
        backend = (WindowsPreferencesBackend) tag.reference;

        if (backend != null)
            backend.flush();
        else
            WindowsPreferencesBackend.flush(
                prefs.absolutePath(),
                prefs.isUserNode());
    }

    /**
     * Each call wraps the child in a new guest node. AbstractPreferences calls childSpi only for
     * names missing from its child cache, so it keeps one object per live child name.
     */
    @MethodHookFor(
        override = false,
        method = "java/util/prefs/WindowsPreferences"
            + ".childSpi(Ljava/lang/String;)Ljava/util/prefs/AbstractPreferences;",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = OSInfo.WINDOWS)
    public static
    AbstractPreferences childSpi(Tag tag,
        AbstractPreferences prefs,
        String name)
    {
        WindowsPreferencesBackend backend;
        backend = (WindowsPreferencesBackend) tag.reference;

        WindowsPreferencesBackend childSpiBackend;
        childSpiBackend = null;

        if (backend != null) {
            // The child's backend comes from the parent's backend, so a child node inherits the
            // parent's backend route.
            childSpiBackend = backend.childSpi(name);

            Preferences guestPrefs;
            guestPrefs = newPreferences();
                // instantiate the Preferences class as expected by the guest
            TagAccessor.getTag(guestPrefs).reference = childSpiBackend;
            // WindowsPreferences extends AbstractPreferences, so the cast holds for the object
            // newPreferences built.
            return (AbstractPreferences) guestPrefs;
        }

        return null;
    }



    /**
     * Root nodes are built once and shared: every userRoot call returns the same object, and
     * systemRoot works the same way. The backend fields keep the objects attached to those roots'
     * tags.
     */
    static private
    WindowsPreferencesBackend userRootBackend = null;

    static private
    WindowsPreferencesBackend systemRootBackend = null;

    static private
    Preferences userRootPrefs = null;

    static private
    Preferences systemRootPrefs = null;

    @MethodHookFor(
        override = false,
        method = "java/util/prefs/WindowsPreferencesFactory"
            + ".userRoot()Ljava/util/prefs/Preferences;",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = OSInfo.WINDOWS)
    public static
    Preferences userRoot(Tag tag,
        PreferencesFactory factory)
    {
        // The first call builds the node and then attaches the backend. The tag and factory
        // arguments are not consulted.
        if (userRootPrefs == null) {
            userRootPrefs = newPreferences();
            userRootBackend = WindowsPreferencesBackend.userRoot();

            TagAccessor.getTag(userRootPrefs).reference = userRootBackend;
        }

        return userRootPrefs;
    }

    @MethodHookFor(
        override = false,
        method = "java/util/prefs/WindowsPreferencesFactory"
            + ".systemRoot()Ljava/util/prefs/Preferences;",
        jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
        os = OSInfo.WINDOWS)
    public static
    Preferences systemRoot(Tag tag,
        PreferencesFactory factory)
    {
        // Same build-once pattern as userRoot, cached in its own field.
        if (systemRootPrefs == null) {
            systemRootPrefs = newPreferences();
            systemRootBackend = WindowsPreferencesBackend.userRoot();

            TagAccessor.getTag(systemRootPrefs).reference = systemRootBackend;
        }

        return systemRootPrefs;
    }
}
