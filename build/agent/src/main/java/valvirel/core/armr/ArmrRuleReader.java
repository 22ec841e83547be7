/*
 * Static helpers that read ARMR rule actions and convert ARMR values into Java ones: ARMR booleans
 * via ArmrPrimitives, ARMR lists into String arrays, and taint-input lists into TaintSource sets.
 * Size and integer checks compare against one cached ARMR zero rather than converting to Java
 * ints.
 */
package valvirel.core.armr;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrInput;
import renlera.api.core.ArmrObjectIterator;
import renlera.java.ArmrPrimitives;

import java.util.EnumSet;

import valvirel.core.tainting.TaintSource;

public final class ArmrRuleReader {

    /**
     * Matched ignoring case, so "FULL" also enables full stacktraces.
     */
    static final String ACTION_STACKTRACE_FULL = "full";

    private static final ArmrInteger ZERO_ARMR_INTEGER = ArmrPrimitives.newArmrInteger(0);

    public static boolean shouldLog(ArmrActionableRule rule) {
        return ArmrPrimitives.toJavaBoolean(rule.getAction().shouldLog());
    }

    public static boolean isStacktraceFull(ArmrActionableRule rule) {
        // hasStacktrace is checked first so getStacktrace is only read when the attribute is
        // present.
        if (!ArmrPrimitives.toJavaBoolean(rule.getAction().hasStacktrace())) {
            return false;
        }
        return ACTION_STACKTRACE_FULL.equalsIgnoreCase(rule.getAction().getStacktrace().toString());
    }

    public static String[] toStringArray(final ArmrList list) {

        // A null list yields an empty array rather than failing.
        if (list == null) {
            return new String[0];
        }

        final String[] result = new String[ArmrPrimitives.toJavaInt(list.size())];

        final ArmrObjectIterator it = list.getObjectIterator();
        // The loop calls next exactly size times without checking hasNext, so the array length
        // fixes how many elements are read; String.valueOf renders a null element as "null".
        for (int i = 0; i < result.length; i++) {
            result[i] = String.valueOf(it.next());
        }

        return result;
    }

    public static ArmrActionType getArmrActionType(final ArmrActionableRule rule) {
        return rule.getAction().getActionType();
    }

    public static boolean isAllowedOrDetect(final ArmrActionableRule rule) {
        return isAllowedOrDetect(getArmrActionType(rule));
    }

    public static boolean isAllowedOrDetect(final ArmrActionType armrActionType) {
        // Comparing from the constant side means a null action type yields false.
        return ArmrActionType.ALLOW.equals(armrActionType) || ArmrActionType.DETECT.equals(armrActionType);
    }

    public static boolean isAllowed(final ArmrActionableRule rule) {
        return isAllowed(getArmrActionType(rule));
    }

    public static boolean isAllowed(final ArmrActionType armrActionType) {
        return ArmrActionType.ALLOW.equals(armrActionType);
    }

    /**
     * Inputs are compared by identity with the ArmrInput constants, and an EnumSet ignores
     * repeats, so duplicate inputs add nothing; for example [HTTP, DATABASE] gives {SERVLET,
     * HTTP_SERVLET, HTTP_COOKIE, DATABASE}, and an empty list gives an empty set.
     */
    public static EnumSet<TaintSource> createTaintSourcesOrEmpty(final ArmrList taintInputs) {

        final EnumSet<TaintSource> sources = EnumSet.noneOf(TaintSource.class);

        final ArmrObjectIterator it = taintInputs.getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(it.hasNext())) {

            final ArmrObject taintInput = it.next();
            if (ArmrInput.HTTP == taintInput) {

                sources.add(TaintSource.SERVLET);
                sources.add(TaintSource.HTTP_SERVLET);
                sources.add(TaintSource.HTTP_COOKIE);

            } else if (ArmrInput.DATABASE == taintInput) {

                sources.add(TaintSource.DATABASE);

            } else if (ArmrInput.DESERIALIZATION == taintInput) {

                sources.add(TaintSource.JAVA_DESERIALIZATION);
                sources.add(TaintSource.XML_DESERIALIZATION);

            } else {

                // Any input other than the three handled ones aborts the whole conversion rather
                // than being skipped.
                throw new IllegalArgumentException("unsupported taint source \"" + taintInput + "\"");
            }
        }

        return sources;
    }

    public static EnumSet<TaintSource> createTaintSources(final ArmrList taintInputs) {

        final EnumSet<TaintSource> sources = createTaintSourcesOrEmpty(taintInputs);

        // Every recognised input adds at least one source, so this only fires for an empty input
        // list.
        if (sources.isEmpty()) {
            throw new IllegalArgumentException("at least one taint source must be specified");
        }

        return sources;
    }

    public static boolean armrListSizeGreaterThanOrEqualToZero(ArmrList armrList) {
        // Combines isGreaterThan with equals to form greater-than-or-equal; a size of 0 passes
        // through the equals branch.
        return ArmrPrimitives.toJavaBoolean(armrList.size().isGreaterThan(ZERO_ARMR_INTEGER)) || armrList.size().equals(ZERO_ARMR_INTEGER);
    }

    public static boolean armrListSizeGreaterThanZero(ArmrList armrList) {
        return ArmrPrimitives.toJavaBoolean(armrList.size().isGreaterThan(ZERO_ARMR_INTEGER));
    }
    public static boolean armrListSizeIsZero(ArmrList armrList) {
        return armrList.size().equals(ZERO_ARMR_INTEGER);
    }

    /**
     * Same greater-or-equal construction as for list sizes, applied to a single integer.
     */
    public static boolean armrIntegerGreaterThanOrEqualToZero(ArmrInteger armrInteger) {
        return ArmrPrimitives.toJavaBoolean(armrInteger.isGreaterThan(ZERO_ARMR_INTEGER)) || armrInteger.equals(ZERO_ARMR_INTEGER);
    }

    public static boolean armrIntegerGreaterThanZero(ArmrInteger armrInteger) {
        return ArmrPrimitives.toJavaBoolean(armrInteger.isGreaterThan(ZERO_ARMR_INTEGER));
    }

}
