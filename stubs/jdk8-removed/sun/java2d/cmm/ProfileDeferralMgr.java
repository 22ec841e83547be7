/*
 * Compile-only stand-in for sun.java2d.cmm.ProfileDeferralMgr of the Java 8 runtime (removed in
 * JDK 17). Only the member the host calls; at run time the Java 8 class is used.
 */
package sun.java2d.cmm;

/**
 * Activates the ICC profiles whose loading the Java 8 runtime deferred.
 */
public class ProfileDeferralMgr {

    /**
     * Loads every deferred profile; the real work is done by the runtime's own class.
     */
    public static void activateProfiles() {
        throw new UnsupportedOperationException("compile-only stand-in");
    }
}
