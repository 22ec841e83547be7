/*
 * Compile-only signature stand-in for the Java 8 class of the same name, whose methods JDK 17 declares
 * with jdk.internal.reflect.ConstantPool instead of sun.reflect.ConstantPool. The guest library
 * compiles against it; at run time the guest JRE provides the real class.
 */
package sun.reflect.annotation;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Type;

import sun.reflect.ConstantPool;

/** Java 8 parser of type annotations into AnnotatedType objects. */
public final class TypeAnnotationParser {

	public static AnnotatedType buildAnnotatedType(byte[] rawAnnotations, ConstantPool cp, AnnotatedElement decl,
			Class<?> container, Type type, TypeAnnotation.TypeAnnotationTarget filter) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static AnnotatedType[] buildAnnotatedTypes(byte[] rawAnnotations, ConstantPool cp, AnnotatedElement decl,
			Class<?> container, Type[] types, TypeAnnotation.TypeAnnotationTarget filter) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static AnnotatedType buildAnnotatedSuperclass(byte[] rawAnnotations, ConstantPool cp, Class<?> decl) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public static AnnotatedType[] buildAnnotatedInterfaces(byte[] rawAnnotations, ConstantPool cp, Class<?> decl) {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
