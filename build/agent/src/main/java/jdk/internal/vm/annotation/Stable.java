package jdk.internal.vm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import valvirel.core.env.KeepClass;

/*
 * Stub of the JDK annotation that marks a field whose value, once set, does not change.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@KeepClass
public @interface Stable {
}
