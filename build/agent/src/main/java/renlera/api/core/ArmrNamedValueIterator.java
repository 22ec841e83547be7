package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrNamedValue;

/**
 * Walks the "name=value" entries of a setting once, in order.
 */
public interface ArmrNamedValueIterator {

    ArmrBoolean hasNext();

    ArmrNamedValue next();
}
