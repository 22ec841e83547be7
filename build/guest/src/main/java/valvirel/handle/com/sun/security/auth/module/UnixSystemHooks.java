/*
 * Hook methods for the platform UnixSystem class on the listed Oracle JREs under Linux and
 * Solaris, each matched to one target method by its descriptor. getUnixInfo has an empty body,
 * while the four getters return whatever UnixSystemBackend reports. No hook reads its Tag or
 * Object argument, and no state is shared between the hooks. So the user name, uid, gid and groups
 * come from the host backend rather than from the hooked class.
 */
package valvirel.handle.com.sun.security.auth.module;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.security.UnixSystemBackend;

/**
 *  hooks for unix-specific platform flows.
 *
 */
@Inaccessible
final public class UnixSystemHooks {
    
    /**
     *  intentionally does nothing.
     */
    @MethodHookFor(override = false,
                   method = "com/sun/security/auth/module/UnixSystem.getUnixInfo()V", 
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, 
                   os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static void getUnixInfo(Tag tag, Object prime) {}

    /**
     *  delegates to the host backend.
     */
    @MethodHookFor(override = false,
                   method = "com/sun/security/auth/module/UnixSystem.getUsername()Ljava/lang/String;", 
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, 
                   os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static String getUsername(Tag tag, Object prime) {
        // The tag and prime arguments are ignored, so every UnixSystem instance gets the same host
        // user name.
        return UnixSystemBackend.getUsername();
    }
    
    /**
     *  delegates to the host backend.
     */
    @MethodHookFor(override = false,
                   method = "com/sun/security/auth/module/UnixSystem.getUid()J",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, 
                   os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static long getUid(Tag tag, Object prime) {
        // The uid is returned as a long, which matches the J return type in the hooked descriptor.
        return UnixSystemBackend.getUid();
    }
    
    /**
     *  delegates to the host backend.
     */
    @MethodHookFor(override = false,
                   method = "com/sun/security/auth/module/UnixSystem.getGid()J",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, 
                   os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static long getGid(Tag tag, Object prime) {
        // The gid is returned as a long, which matches the J return type in the hooked descriptor.
        return UnixSystemBackend.getGid();
    }
    
    
    /**
     *  delegates to the host backend.
     */
    @MethodHookFor(override = false,
                   method = "com/sun/security/auth/module/UnixSystem.getGroups()[J",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}, 
                   os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static long[] getGroups(Tag tag, Object prime) {
        // The backend's array is handed back as is, with no copy made in this hook.
        return UnixSystemBackend.getGroups();
    }
}
