package renlera.api;

/**
 * Any value of the rule language: strings, constants, integers, booleans, lists, named values and
 * the enumerated words of the rule types. Its text is its toString().
 */
public interface ArmrObject {
}
