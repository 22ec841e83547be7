package renlera.core;

/**
 * An exception that patch code raises in the patched program, in a language-independent form.
 * Each language has its own kind, such as JavaException.
 */
public abstract class ArmrException {
}
