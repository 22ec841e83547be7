/*
 * Redirects the storage operations of FileSystemPreferences on Linux and Solaris to a
 * UnixPreferencesBackend, addressing keys, values and child names by each node's absolute path.
 * userRoot and systemRoot build one FileSystemPreferences per kind through its non-public
 * constructor, store the matching backend in that node's Tag and cache the node in a static field.
 * Every other hook finds the backend in the node's Tag via getBackend, attaching the user or
 * system backend on first use if the Tag holds none, then forwards the call with the node's path.
 */
package valvirel.handle.util.prefs;

import sylara.unsafe.Inaccessible;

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
import valvirel.host.util.UnixPreferencesBackend;

@Inaccessible
public final class UnixPreferencesHooks {

  /**
   * Cached user and system root nodes, each null until the first call to its factory hook; after
   * that the same instance is returned on every call.
   */
  private static Preferences userRootPrefs = null;
  private static Preferences systemRootPrefs = null;
  /**
   * Created on first use by newPreferences and shared by both root kinds.
   */
  private static ConstructorAccess<Preferences> FILE_SYSTEM_PREFERENCES_CONSTRUCTOR;


  /**
   * Chooses the backend by the node's kind, user nodes to userRoot() and system nodes to
   * systemRoot(), and stores it in the Tag's reference field so later hooks on the same node read
   * it from there.
   */
  private static UnixPreferencesBackend attachBackend(Tag tag, Preferences prefs) {
    UnixPreferencesBackend backend = prefs.isUserNode() ? UnixPreferencesBackend.userRoot() : UnixPreferencesBackend.systemRoot();
    tag.reference = backend;
    return backend;
  }

  /**
   * Returns the backend already held by the Tag; a null reference, as for a node that has not
   * passed through attachBackend, falls back to attaching one by the node's kind. A non-null
   * reference of another type fails the cast with ClassCastException.
   */
  private static UnixPreferencesBackend getBackend(Tag tag, Preferences prefs) {
    UnixPreferencesBackend backend = (UnixPreferencesBackend) tag.reference;
    if (backend == null) {
      backend = attachBackend(tag, prefs);
    }
    return backend;
  }


  @MethodHookFor(override = false,
                 method = "java/util/prefs/FileSystemPreferencesFactory.userRoot()Ljava/util/prefs/Preferences;",
                 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                 os = {OSInfo.LINUX, OSInfo.SOLARIS})
  public static Preferences userRoot(Tag tag, PreferencesFactory _this) {
    // Example: the first call builds a node with newPreferences(true), stores the user backend in
    // that node's own Tag rather than in the factory's tag parameter, which stays unused, and
    // caches the node; later calls return the cached node without touching any backend.
    if (userRootPrefs == null) {
      Preferences prefs = newPreferences(true);
      attachBackend(TagAccessor.getTag(prefs), prefs);
      userRootPrefs = prefs;
    }
    return userRootPrefs;
  }

  @MethodHookFor(override = false,
                 method = "java/util/prefs/FileSystemPreferencesFactory.systemRoot()Ljava/util/prefs/Preferences;",
                 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                 os = {OSInfo.LINUX, OSInfo.SOLARIS})
  public static Preferences systemRoot(Tag tag, PreferencesFactory _this) {
    // Same scheme as userRoot with isUserNode false, so the new node's Tag receives the system
    // backend.
    if (systemRootPrefs == null) {
      Preferences prefs = newPreferences(false);
      attachBackend(TagAccessor.getTag(prefs), prefs);
      systemRootPrefs = prefs;
    }
    return systemRootPrefs;
  }

  @MethodHookFor(override = false,
                 method = "java/util/prefs/FileSystemPreferences.putSpi(Ljava/lang/String;Ljava/lang/String;)V",
                 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                 os = {OSInfo.LINUX, OSInfo.SOLARIS})
  public static void putSpi(Tag tag, Preferences _this, String key, String value) {
    // Each storage hook passes _this.absolutePath() as the first backend argument, so the backend
    // is addressed by the node's path, such as /a or /a/b, rather than by the Preferences object.
    UnixPreferencesBackend backend = getBackend(tag, _this);
    backend.put(_this.absolutePath(), key, value);
  }

  @MethodHookFor(override = false,
                 method = "java/util/prefs/FileSystemPreferences.getSpi(Ljava/lang/String;)Ljava/lang/String;",
                 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                 os = {OSInfo.LINUX, OSInfo.SOLARIS})
  public static String getSpi(Tag tag, Preferences _this, String key) {
    UnixPreferencesBackend backend = getBackend(tag, _this);
    // Returns the backend's value for the path and key as it is; no default is applied in this
    // method.
    return backend.get(_this.absolutePath(), key);
  }

  @MethodHookFor(override = false,
                 method = "java/util/prefs/FileSystemPreferences.removeSpi(Ljava/lang/String;)V",
                 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                 os = {OSInfo.LINUX, OSInfo.SOLARIS})
  public static void removeSpi(Tag tag, Preferences _this, String key) {
    UnixPreferencesBackend backend = getBackend(tag, _this);
    backend.remove(_this.absolutePath(), key);
  }

  @MethodHookFor(override = false,
                 method = "java/util/prefs/FileSystemPreferences.keysSpi()[Ljava/lang/String;",
                 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                 os = {OSInfo.LINUX, OSInfo.SOLARIS})
  public static String[] keysSpi(Tag tag, Preferences _this) throws BackingStoreException {
    // keysSpi and childrenNamesSpi hand back the backend's arrays directly, with no copying or
    // sorting here.
    UnixPreferencesBackend backend = getBackend(tag, _this);
    return backend.keys(_this.absolutePath());
  }

  @MethodHookFor(override = false,
                 method = "java/util/prefs/FileSystemPreferences.childrenNamesSpi()[Ljava/lang/String;",
                 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                 os = {OSInfo.LINUX, OSInfo.SOLARIS})
  public static String[] childrenNamesSpi(Tag tag, Preferences _this) throws BackingStoreException {
    UnixPreferencesBackend backend = getBackend(tag, _this);
    return backend.childrenNames(_this.absolutePath());
  }

  @MethodHookFor(override = false,
                 method = "java/util/prefs/FileSystemPreferences.removeNode()V",
                 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                 os = {OSInfo.LINUX, OSInfo.SOLARIS})
  public static void removeNode(Tag tag, Preferences _this) throws BackingStoreException {
    // removeNode and removeNodeSpi both end in the same backend.removeNode call with the node's
    // path.
    UnixPreferencesBackend backend = getBackend(tag, _this);
    backend.removeNode(_this.absolutePath());
  }

  @MethodHookFor(override = false,
                 method = "java/util/prefs/FileSystemPreferences.removeNodeSpi()V",
                 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                 os = {OSInfo.LINUX, OSInfo.SOLARIS})
  public static void removeNodeSpi(Tag tag, Preferences _this) throws BackingStoreException {
    UnixPreferencesBackend backend = getBackend(tag, _this);
    backend.removeNode(_this.absolutePath());
  }

  /**
   * Declared static synchronized, so sync calls hold the UnixPreferencesHooks class lock and run
   * one at a time; syncSpi reaches the same backend.sync call without taking that lock.
   */
  @MethodHookFor(override = false,
                 method = "java/util/prefs/FileSystemPreferences.sync()V",
                 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                 os = {OSInfo.LINUX, OSInfo.SOLARIS})
  public static synchronized void sync(Tag tag, Preferences _this) throws BackingStoreException {
    UnixPreferencesBackend backend = getBackend(tag, _this);
    backend.sync(_this.absolutePath());
  }

  @MethodHookFor(override = false,
                 method = "java/util/prefs/FileSystemPreferences.syncSpi()V",
                 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                 os = {OSInfo.LINUX, OSInfo.SOLARIS})
  public static void syncSpi(Tag tag, Preferences _this) throws BackingStoreException {
    UnixPreferencesBackend backend = getBackend(tag, _this);
    backend.sync(_this.absolutePath());
  }

  @MethodHookFor(override = false,
                 method = "java/util/prefs/FileSystemPreferences.flushSpi()V",
                 jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                 os = {OSInfo.LINUX, OSInfo.SOLARIS})
  public static void flushSpi(Tag tag, Preferences _this) throws BackingStoreException {
    // flushSpi forwards to backend.flush, not to backend.sync as the two sync hooks do.
    UnixPreferencesBackend backend = getBackend(tag, _this);
    backend.flush(_this.absolutePath());
  }


  // Creates a FileSystemPreferences instance through its non-public constructor
  private static Preferences newPreferences(boolean isUserNode) {
    // The constructor handle is built lazily from BuiltInSelfTest.REFLECTION and the internal name
    // and descriptor of the single-boolean constructor, then reused for every later node.
    if (FILE_SYSTEM_PREFERENCES_CONSTRUCTOR == null) {
      FILE_SYSTEM_PREFERENCES_CONSTRUCTOR = new ConstructorAccess<Preferences>(BuiltInSelfTest.REFLECTION, "java/util/prefs/FileSystemPreferences.<init>(Z)V");
    }
    // The boolean is autoboxed into a one-element Object array to match that constructor's only
    // parameter: true builds a user node, false a system node.
    return FILE_SYSTEM_PREFERENCES_CONSTRUCTOR.newInstance(new Object[]{isUserNode});
  }
}
