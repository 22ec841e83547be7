package renlera.api.core;

import renlera.api.ArmrBoolean;

/**
 * Walks the rules of an app once, in the order of the rules file.
 */
public interface ArmrRuleIterator {

    ArmrBoolean hasNext();

    ArmrRule next();
}
