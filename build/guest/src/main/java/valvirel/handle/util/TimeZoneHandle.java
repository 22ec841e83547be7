/*
 * Hooks on java.util.TimeZone for Oracle JREs 4 to 8 that send the system time zone ID and GMT
 * offset lookups to the host's TimeZoneHelper, and serve getDefault from the JRE's own shared
 * default zone. The two getSystemTimeZoneID overloads end in the same helper call.
 */
package valvirel.handle.util;

import sylara.unsafe.Inaccessible;

import java.util.TimeZone;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.util.TimeZoneHelper;

@Inaccessible
public final class TimeZoneHandle {

    @MethodHookFor(override = false,
                   method = "java/util/TimeZone.getSystemTimeZoneID(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static String getSystemTimeZoneID(Tag tag, Class<?> ignore,
                                             String javaHome, String country) {
        // Both overloads end here; country may be null.
        return TimeZoneHelper.getSystemTimeZoneID(javaHome, country);
    }

    @MethodHookFor(override = false,
                   method = "java/util/TimeZone.getSystemTimeZoneID(Ljava/lang/String;)Ljava/lang/String;",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static String getSystemTimeZoneID(Tag tag, Class<?> clazz, String javaHome) {
        // The one-argument form forwards with a null country, so both overloads share one lookup
        // path.
        return getSystemTimeZoneID(tag, clazz, javaHome, null);
    }

    @MethodHookFor(override = false,
                   method = "java/util/TimeZone.getSystemGMTOffsetID()Ljava/lang/String;",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static String getSystemGMTOffsetID(Tag tag, Class<?> ignore) {
        return TimeZoneHelper.getSystemGMTOffsetID();
    }

    @MethodHookFor(override = false,
                   method = "java/util/TimeZone.getDefault()Ljava/util/TimeZone;",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static TimeZone getDefault(Tag tag, Class<?> ignore) {
        // getDefaultRef gives the shared default object, so a clone is returned to keep callers
        // from changing that shared instance.
        return (TimeZone)PrivilegedAccessor.getDefaultRef().clone();
    }

    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        /**
         * Wrapper through which the package-private TimeZone.getDefaultRef is called from this
         * package.
         */
        private static TimeZone getDefaultRef() {
            return TimeZone.getDefaultRef();
        }
    }
}
