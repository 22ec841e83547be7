/*
 * Forwards the constructor and the identity getters (getUsername, getUid, getGid, getGroups) of
 * one object to a LinuxSystemBackend kept in that object's Tag. The init hook creates the backend,
 * and the getters cast tag.reference back. For that reason a getter only works on a tag whose init
 * hook has run. The class-initializer hook does nothing, so no class-level state is built here.
 * Every hook is declared with override = false.
 */
package valvirel.handle.com.ibm.security.auth.module;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.com.ibm.security.auth.module.LinuxSystemBackend;

@Inaccessible
public class LinuxSystemHooks {
    /**
     * Unchecked cast: ClassCastException if the tag holds another type, and null if init has not
     * run on this tag.
     */
    private static LinuxSystemBackend getBackend(final Tag tag) {
        return (LinuxSystemBackend) tag.reference;
    }

    /**
     * The hook receives the Class rather than an instance and leaves its parameter unused, so
     * nothing is prepared before init.
     */
    @MethodHookFor(
            override = false,
            method = "com/ibm/security/auth/module/LinuxSystem.<clinit>()V",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static void clinit(final Tag tag, final Class<?> ignore) {
        // ignore class initializer
    }

    @MethodHookFor(
            override = false,
            method = "com/ibm/security/auth/module/LinuxSystem.<init>()V",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static void init(final Tag tag, final Object impl) {
        // One new backend per constructed object, replacing any reference the tag already held.
        tag.reference = new LinuxSystemBackend();
    }

    @MethodHookFor(
            override = false,
            method = "com/ibm/security/auth/module/LinuxSystem.getUsername()Ljava/lang/String;",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static String getUsername(final Tag tag, final Object impl) {
        // Returns the backend's username unchanged; a null from the backend reaches the caller as
        // null.
        return getBackend(tag).getUsername();
    }

    @MethodHookFor(
            override = false,
            method = "com/ibm/security/auth/module/LinuxSystem.getUid()J",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static long getUid(final Tag tag, final Object impl) {
        // The long user id comes straight from the backend, with no caching in this class.
        return getBackend(tag).getUid();
    }

    @MethodHookFor(
            override = false,
            method = "com/ibm/security/auth/module/LinuxSystem.getGid()J",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static long getGid(final Tag tag, final Object impl) {
        // Same path as getUid, but for the group id.
        return getBackend(tag).getGid();
    }

    @MethodHookFor(
            override = false,
            method = "com/ibm/security/auth/module/LinuxSystem.getGroups()[J",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static long[] getGroups(final Tag tag, final Object impl) {
        // Returns the backend's array directly, with no copy made in this method.
        return getBackend(tag).getGroups();
    }
}
