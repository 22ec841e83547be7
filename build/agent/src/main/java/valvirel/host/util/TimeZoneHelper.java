/*
 * Supplies the system time zone ID, the system GMT offset ID and the JVM's default time zone ID.
 * The first two go through a nested PrivilegedAccessor subclass that makes the TimeZone calls.
 */
package valvirel.host.util;

import sylara.unsafe.Inaccessible;

import java.util.TimeZone;

@Inaccessible
public final class TimeZoneHelper {
    public static String getSystemTimeZoneID(String javaHome, String country) {
        // Forwards javaHome to the nested accessor, which passes it to
        // TimeZone.getSystemTimeZoneID.
        return PrivilegedAccessor.getSystemTimeZoneID(javaHome);
    }

    public static String getSystemGMTOffsetID() {
        return PrivilegedAccessor.getSystemGMTOffsetID();
    }

    static String getDefaultTimeZoneID() {
        // Reads the JVM's current default zone through public API, so no accessor is needed.
        return TimeZone.getDefault().getID();
    }

    /**
     * Routes the calls through sylara.unsafe.PrivilegedAccessor, because these TimeZone members are
     * not public API.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        private static String getSystemTimeZoneID(String javaHome) {
            return TimeZone.getSystemTimeZoneID(javaHome);
        }

        private static String getSystemGMTOffsetID() {
            return TimeZone.getSystemGMTOffsetID();
        }
    }
}
