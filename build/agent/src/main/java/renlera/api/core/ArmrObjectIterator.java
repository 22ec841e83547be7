package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;

/**
 * Walks the values of a list or of metadata once, in order.
 */
public interface ArmrObjectIterator {

    ArmrBoolean hasNext();

    ArmrObject next();
}
