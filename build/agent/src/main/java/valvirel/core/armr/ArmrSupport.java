/*
 * Static helpers that build ARMR objects inside the agent: a minimal application description, and
 * an ARMR list made from Java strings.
 */
package valvirel.core.armr;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.core.ArmrVersion;
import renlera.java.ArmrPrimitives;
import renlera.java.builder.ArmrMetadataBuilder;

import java.util.List;

/**
 * Utility class for ARMR specific actions
 */
public final class ArmrSupport {
    /**
     * Built once and shared by every app that makeInternalArmrApp returns.
     */
    public static final ArmrMetadata EMPTY_METADATA = new ArmrMetadataBuilder().createArmrObject();

    private ArmrSupport() {};

    /**
     * The anonymous app captures appName and requiredArmrVersion; the name is wrapped anew on each
     * getAppName call, and the app version is fixed at 1.
     */
    public static ArmrApp makeInternalArmrApp(final String appName, final ArmrVersion requiredArmrVersion) {
        return new ArmrApp() {

            @Override
            public ArmrString getAppName() {
                return ArmrPrimitives.newArmrString(appName);
            }

            @Override
            public ArmrInteger getAppVersion() {
                return ArmrPrimitives.newArmrInteger(1);
            }

            @Override
            public ArmrMetadata getMetadata() {
                return EMPTY_METADATA;
            }

            @Override
            public ArmrRuleIterator getRuleIterator() {
                // Returns null, so the app has no rules to iterate.
                return null;
            }

            @Override
            public ArmrVersion getRequiredVersion() {
                return requiredArmrVersion;
            }
        };
    }

    public static ArmrList listOfStringsToArmrListOfArmrStrings(final List<String> inputs) {
        // Null and empty input both return the shared ArmrList.EMPTY. Otherwise order is kept:
        // ["a", "b"] gives a two-element list holding the ArmrStrings "a" then "b".
        if (inputs == null || inputs.size() == 0) {
            return ArmrList.EMPTY;
        }

        ArmrObject[] result = new ArmrObject[inputs.size()];

        for (int i = 0; i < inputs.size(); i++) {
            result[i] = ArmrPrimitives.newArmrString(inputs.get(i));
        }
        return ArmrPrimitives.newArmrList(result);
    }
}
