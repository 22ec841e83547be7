/*
 * Compile-only signature stand-in for the Java 8 class of the same name, whose field
 * constructorAccessor JDK 17 types as jdk.internal.reflect.ConstructorAccessor instead of the Java 8
 * sun.reflect.ConstructorAccessor. Signatures only: every body throws. Declared abstract so that the
 * JDK 17 base class's abstract members need no bodies here. The guest library compiles against it;
 * at run time the guest JRE provides the real class.
 */
package java.lang.reflect;

import java.lang.annotation.Annotation;

import sun.reflect.ConstructorAccessor;
import sun.reflect.generics.repository.ConstructorRepository;

/** Java 8 reflective constructor: its public members and the cached fields the guest hooks fill. */
public abstract class Constructor<T> extends Executable {

	public transient String signature;
	public transient ConstructorRepository genericInfo;
	public volatile ConstructorAccessor constructorAccessor;

	Constructor() {
	}

	public Class<T> getDeclaringClass() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public String getName() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public int getModifiers() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public TypeVariable<Constructor<T>>[] getTypeParameters() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public Class<?>[] getParameterTypes() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public int getParameterCount() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public Type[] getGenericParameterTypes() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public Class<?>[] getExceptionTypes() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public Type[] getGenericExceptionTypes() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public String toGenericString() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public T newInstance(Object... initargs) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean isVarArgs() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public boolean isSynthetic() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public <A extends Annotation> A getAnnotation(Class<A> annotationClass) {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public Annotation[] getDeclaredAnnotations() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public Annotation[][] getParameterAnnotations() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public AnnotatedType getAnnotatedReturnType() {
		throw new UnsupportedOperationException("compile-only signature");
	}

	public AnnotatedType getAnnotatedReceiverType() {
		throw new UnsupportedOperationException("compile-only signature");
	}
}
