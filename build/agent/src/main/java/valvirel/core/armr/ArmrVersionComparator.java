/*
 * Compares ARMR versions: equal versions give 0, and left gives 1 when
 * right.greaterOrEqualThan(left) holds, so an ascending sort places higher versions first.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrVersion;
import renlera.java.ArmrPrimitives;

import java.util.Comparator;

public class ArmrVersionComparator implements Comparator<ArmrVersion> {
    @Override
    public int compare(ArmrVersion left, ArmrVersion right) {
        if (left.equals(right)) {
            return 0;
        } else if (ArmrPrimitives.toJavaBoolean(right.greaterOrEqualThan(left))) {
            return 1;
        } else {
            return -1;
        }
    }
}
