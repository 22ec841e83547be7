package renlera.core;

/**
 * A value of the patched program handed to patch code in a language-independent form. Each
 * language has its own kind, such as JavaReference.
 */
public abstract class Reference {
}
