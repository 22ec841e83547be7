/*
 * Gives default bodies for the four AnnotatedElement methods that Java 8 declares as default, each
 * passing this to the matching default_ helper in AnnotationHooksJava8Plus. An implementing class
 * therefore has to supply only AnnotatedElement's abstract methods itself. None of the four keeps
 * state of its own.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

import valvirel.core.env.KeepClassMember;
import valvirel.handle.lang.AnnotationHooksJava8Plus;

@Inaccessible
public interface DefaultAnnotatedElementMethodHooks extends AnnotatedElement {
    @Override
    @KeepClassMember
    public default Annotation[] getAnnotationsByType(Class annotationClass) {
        // KeepClassMember is applied to each of the four, keeping these bodies present under their
        // own names.
        return AnnotationHooksJava8Plus.default_getAnnotationsByType(this, annotationClass);
    }
    @Override
    @KeepClassMember
    public default Annotation getDeclaredAnnotation(Class annotationClass) {
        return AnnotationHooksJava8Plus.default_getDeclaredAnnotation(this, annotationClass);
    }
    @Override
    @KeepClassMember
    public default Annotation[] getDeclaredAnnotationsByType(Class annotationClass) {
        return AnnotationHooksJava8Plus.default_getDeclaredAnnotationsByType(this, annotationClass);
    }
    @Override
    @KeepClassMember
    public default boolean isAnnotationPresent(Class annotationClass) {
        return AnnotationHooksJava8Plus.default_isAnnotationPresent(this, annotationClass);
    }
}
