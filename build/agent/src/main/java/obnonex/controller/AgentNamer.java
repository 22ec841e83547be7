/*
 * Chooses the agent name from flags: an explicit oceanic.agent.name wins, then the legacy JVC
 * settings, then the legacy JVM settings, and NO_NAME when none of them apply. A name found
 * through a legacy path is also written to the oceanic.agent.name system property so that later
 * reads see it. Each legacy path first rejects an explicit name combined with autoname set to
 * true.
 */
package obnonex.controller;

import obnonex.utils.Flag;

public final class AgentNamer {

    private static final String NO_NAME = "";

    public static String makeAgentName() {
        // An explicit agent name is returned as is and skips both legacy paths, so conflicting
        // legacy flags raise no error in that case.
        if (Flag.isSpecifiedByUser("oceanic.agent.name")) {
            return Flag.getValue("oceanic.agent.name");
        } else {
            final String legacyContainerName = makeLegacyJVCName();
            if (legacyContainerName != null) {
                System.setProperty("oceanic.agent.name", legacyContainerName);
                return legacyContainerName;
            }

            // Reached only when the JVC path gives null, so the JVM conflict check runs only when
            // no JVC name was found.
            final String legacyJVMName = makeLegacyJVMName();
            if (legacyJVMName != null) {
                System.setProperty("oceanic.agent.name", legacyJVMName);
                return legacyJVMName;
            }
        }

        return NO_NAME;
    }

    private static String makeLegacyJVCName() {
        checkJVCIncompatibleFlagUsage();
        if (Flag.getBoolean("oceanic.jvc.autoname")) {
            return makeLegacyJVCAutoname(Flag.getValue("oceanic.autoname.prefix"));
        } else if (Flag.isSpecifiedByUser("oceanic.jvc.name")) {
            return Flag.getValue("oceanic.jvc.name");
        } else {
            return null;
        }
    }

    @SuppressWarnings("WeakerAccess")
    static String makeLegacyJVCAutoname(String jvcAutonamePrefix) {
        if (jvcAutonamePrefix == null) {
            jvcAutonamePrefix = "";
        }
        // Removes every character other than letters, digits and underscore, so a prefix of
        // "my-app!" becomes "myapp" and the name becomes "myappts" followed by the current
        // millisecond count.
        jvcAutonamePrefix = jvcAutonamePrefix.replaceAll("[^A-Za-z0-9_]", "");
        return jvcAutonamePrefix + "ts" + System.currentTimeMillis();
    }

    @SuppressWarnings("WeakerAccess")
    static String makeLegacyJVMName() {
        checkJVMIncompatibleFlagUsage();
        if (Flag.getBoolean("oceanic.jvm.autoname")) {
            // The JVM autoname passes an empty prefix, so the name is "ts" followed by the current
            // milliseconds.
            return makeLegacyJVCAutoname("");
        } else if (Flag.isSpecifiedByUser("oceanic.jvm.name")) {
            return Flag.getValue("oceanic.jvm.name");
        } else {
            return null;
        }
    }

    private static void checkJVCIncompatibleFlagUsage() {
        if (Flag.isSpecifiedByUser("oceanic.jvc.name") && Flag.isSpecifiedByUser("oceanic.jvc.autoname") && Flag.getBoolean("oceanic.jvc.autoname")) {
            throw new IllegalArgumentException("Illegal to set both properties oceanic.jvc.name and oceanic.jvc.autoname");
        }
    }

    private static void checkJVMIncompatibleFlagUsage() {
        if (Flag.isSpecifiedByUser("oceanic.jvm.name") && Flag.isSpecifiedByUser("oceanic.jvm.autoname") && Flag.getBoolean("oceanic.jvm.autoname")) {
            throw new IllegalArgumentException("Illegal to set both properties oceanic.jvm.name and oceanic.jvm.autoname");
        }
    }

}
