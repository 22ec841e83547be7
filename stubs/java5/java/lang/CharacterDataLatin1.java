/*
 * Compile-only signature stand-in for the Java 5 and 6 class of the same name, whose lookups are static
 * there (Java 8 has instance members instead). Its members are declared once, in CharacterData00; calls
 * through this class's name still compile to this class. Only what CharacterHandleJava5Plus calls.
 * Only that file compiles against it; at run time the guest JRE provides the real class.
 */
package java.lang;

/** Java 5-6 Unicode property table of the code points 0x00 to 0xFF. */
public final class CharacterDataLatin1 extends CharacterData00 {
}
