/*
 * Compile-only signature stand-in for the Java 8 class of the same name, whose Java 8 member
 * checkAccess(Class, Class, Object, int) JDK 17 no longer has in that form. Signatures only:
 * every body throws. The guest library compiles against it; at run time the guest JRE provides
 * the real class.
 */
package java.lang.reflect;

import java.lang.annotation.Annotation;

/** Java 8 base of Field, Method and Constructor: the access flag, its checks and annotations. */
public class AccessibleObject implements AnnotatedElement {

	public boolean override;

	protected AccessibleObject() {
	}

	public static void setAccessible(AccessibleObject[] array, boolean flag) throws SecurityException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void setAccessible(boolean flag) throws SecurityException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean isAccessible() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	@Override
	public boolean isAnnotationPresent(Class<? extends Annotation> annotationClass) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	@Override
	public <T extends Annotation> T[] getAnnotationsByType(Class<T> annotationClass) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public Annotation[] getAnnotations() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	@Override
	public <T extends Annotation> T getDeclaredAnnotation(Class<T> annotationClass) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	@Override
	public <T extends Annotation> T[] getDeclaredAnnotationsByType(Class<T> annotationClass) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public Annotation[] getDeclaredAnnotations() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public void checkAccess(Class<?> caller, Class<?> clazz, Object obj, int modifiers) throws IllegalAccessException {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
