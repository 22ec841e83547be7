/*
 * Compile-only signature stand-in for the Java 8 class of the same name, which JDK 17 no longer has.
 * The guest library compiles against it; at run time the guest JRE provides the real class.
 */
package sun.reflect;

/** Java 8 view of a class's constant pool (the guest library brings its own implementation). */
public class ConstantPool {
}
