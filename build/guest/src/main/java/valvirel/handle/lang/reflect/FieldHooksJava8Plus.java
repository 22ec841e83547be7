/*
 * Adds the Java 8 Field hooks: lookup of annotations by type through AnnotationHooksJava8Plus, and
 * an annotated type built from the backend's type annotation bytes.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Field;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.lang.AnnotationHooksJava8Plus;

import sun.misc.SharedSecrets;
import sun.reflect.annotation.TypeAnnotation;
import sun.reflect.annotation.TypeAnnotationParser;

@Inaccessible
public class FieldHooksJava8Plus extends FieldHooksJava5Plus {
	@MethodHookFor(method = "java/lang/reflect/Field.getAnnotationsByType(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;")
	public static Annotation[] getAnnotationsByType(Tag tag, Field impl, Class annotationClass) {
		return AnnotationHooksJava8Plus.getAnnotationsByType(getBackend(tag), annotationClass);
	}


	@MethodHookFor(method = "java/lang/reflect/Field.getAnnotatedType()Ljava/lang/reflect/AnnotatedType;")
	public static AnnotatedType getAnnotatedType(Tag tag, Field impl) {
		// Parses the raw type annotation bytes against the declaring class's constant pool, with
		// impl as the annotated element, the declaring class as context, the generic type as the
		// base type, and FIELD as the target kind.
		return TypeAnnotationParser.buildAnnotatedType(getTypeAnnotationBytes0(tag, impl),
				SharedSecrets.getJavaLangAccess().getConstantPool(getDeclaringClass(tag, impl)),
				impl,
				getDeclaringClass(tag, impl),
				getGenericType(tag, impl),
				TypeAnnotation.TypeAnnotationTarget.FIELD);
	}
}
