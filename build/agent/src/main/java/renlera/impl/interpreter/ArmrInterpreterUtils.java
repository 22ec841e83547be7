package renlera.impl.interpreter;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrObjectIterator;

/**
 * Finds values inside the nested values of rule settings.
 */
public final class ArmrInterpreterUtils {

    private ArmrInterpreterUtils() {
    }

    /**
     * The value itself when it is a string, else the first string found depth-first in a list or
     * in the value of a named value; null when there is none.
     */
    public static ArmrString findFirstArmrString(ArmrObject value) {
        return findFirst(value, ArmrString.class);
    }

    /**
     * As findFirstArmrString, for integers.
     */
    public static ArmrInteger findFirstArmrInteger(ArmrObject value) {
        return findFirst(value, ArmrInteger.class);
    }

    /**
     * The value of the first "name=value" entry of the list with that name, or null.
     */
    public static ArmrObject findArmrNamedValue(ArmrConstant name, ArmrList values) {
        ArmrObjectIterator it = values.getObjectIterator();
        while (it.hasNext() == ArmrBoolean.TRUE) {
            ArmrObject next = it.next();
            if (next instanceof ArmrNamedValue && name.equals(((ArmrNamedValue) next).getName())) {
                return ((ArmrNamedValue) next).getArmrObject();
            }
        }
        return null;
    }

    private static <T extends ArmrObject> T findFirst(ArmrObject value, Class<T> type) {
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        if (value instanceof ArmrNamedValue) {
            return findFirst(((ArmrNamedValue) value).getArmrObject(), type);
        }
        if (value instanceof ArmrList) {
            ArmrObjectIterator it = ((ArmrList) value).getObjectIterator();
            while (it.hasNext() == ArmrBoolean.TRUE) {
                T found = findFirst(it.next(), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
