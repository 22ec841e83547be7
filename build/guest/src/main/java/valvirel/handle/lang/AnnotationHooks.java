/*
 * Converts annotations that host reflection returns into guest annotation proxies before guest
 * code sees them, and stands in for several java.lang.reflect, Class and ElementType methods
 * through intrinsic aliases. Each public lookup asks the element for its host annotations, drops
 * those the backend deems unsafe for that element, and turns the rest into proxies whose Class and
 * Annotation member values are themselves converted. Converted proxies are cached per ClassData or
 * per reflection backend, using an unlocked read followed by a locked re-check. Backend exceptions
 * recognized as annotation type mismatches are rebuilt as guest AnnotationTypeMismatchException
 * instances, and the ElementType constants are narrowed to the names the guest JRE version knows.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;
import java.lang.annotation.AnnotationTypeMismatchException;
import java.lang.annotation.ElementType;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ArraysUtils;
import valvirel.host.AnnotationClassLoader;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.AnnotationBackend;
import valvirel.host.lang.ClassData;
import valvirel.host.lang.reflect.AnnotatedElementBackend;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.MethodBackend;
import valvirel.host.zones.recompiler.BuiltInSelfTestInjector;
import valvirel.unsafe.IntrinsicImpl;

import sun.reflect.annotation.AnnotationInvocationHandler;

@Inaccessible
public class AnnotationHooks {

    /**
     * Decides in getGuestAnnotation whether an incoming annotation that is already a guest proxy
     * can be passed through unchanged, which happens only before Java 8.
     */
    private static final boolean IS_JAVA8PLUS = BootInfo.getJRE().isJava8Plus();

    /**
     * Names of the ElementType constants kept for a Java 8 guest and for a Java 7 or older guest;
     * getValuesForGuestJRE filters the host constants by these names.
     */
    private static final String[] JAVA8_ELEMENT_TYPES;
    private static final String[] JAVA7_MINUS_ELEMENT_TYPES;

    /**
     * Backend shared by every lookup for safety checks, member value extraction and mismatch
     * exception inspection.
     */
    static private final AnnotationBackend attachedBackend = AnnotationBackend.newBackend();

    /**
     * Cache of the guest ElementType constants, filled on the first ElementType_values call and
     * never handed out directly.
     */
    static private ElementType[] valuesForGuestJRE;

    // Only initialized here for Java 7 minus
    static AnnotationHooks impl;
    static {
        // On a Java 7 or older guest the base hooks below are used as they stand, so impl answers
        // false for AnnotatedType and default-method checks.
        if (BootInfo.getJRE().isJava7Minus()) {
            impl = new AnnotationHooks();
        }
        JAVA8_ELEMENT_TYPES = new String[] {
                "TYPE", "FIELD", "METHOD", "PARAMETER", "CONSTRUCTOR", "LOCAL_VARIABLE", "ANNOTATION_TYPE",
                "PACKAGE", "TYPE_PARAMETER", "TYPE_USE"
        };
        JAVA7_MINUS_ELEMENT_TYPES = new String[] {
                "TYPE", "FIELD", "METHOD", "PARAMETER", "CONSTRUCTOR", "LOCAL_VARIABLE", "ANNOTATION_TYPE", "PACKAGE"
        };
    }

    // Impl. (java 8 plus methods)
    // ----------------------------------------------------------------------------------------------
    protected boolean instanceOfAnnotatedType(AnnotatedElement element) { return false; }
    /**
     * In this base class the AnnotatedType conversion reports a failure through the reflection
     * self-test and throws what that call returns.
     */
    protected Annotation getGuestAnnotatedTypeAnnotation(AnnotatedElement element, Annotation hostAnnotation) {
        throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow("Only supported for Java8");
    }

    /**
     * With these base answers the public lookups do not short-circuit to the element's own methods
     * and run the guest conversion instead.
     */
    protected boolean instanceOfDefaultAnnotatedElementMethodHooks(AnnotatedElement element) { return false; }
    protected boolean DefaultAnnotatedElementMethodHooks_isAnnotationPresent(AnnotatedElement element, Class annotationClass) { return false; }

    // Impl. (common for Java 7/8 plus versions)
    // ----------------------------------------------------------------------------------------------

    static Annotation[] getGuestAnnotations(AnnotatedElement element, Annotation[] annotations) {
        // Null and empty arrays come back as the same reference, so no copy is made.
        if (annotations == null || annotations.length == 0) {
            return annotations;
        }

        // Compacts survivors to the front of the caller's array in place, then trims it; for [A,
        // B, C] where B is unsafe the array becomes [A', C', C] with kept 2, and the copy returns
        // [A', C']. The input array is overwritten either way.
        int kept = 0;
        for (int i = 0; i < annotations.length; ++i) {
            Annotation guestAnno = getGuestAnnotation(element, annotations[i]);
            if (guestAnno != null) {
                annotations[kept++] = guestAnno;
            }
        }
        if (kept < annotations.length) {
            annotations = ArraysUtils.copyOf(annotations, kept);
        }

        return annotations;
    }

    static Annotation getGuestAnnotation(AnnotatedElement element, Annotation annotation) {
        Annotation guestAnnotation;
        // Null means the element has no annotation of the requested type, and stays null.
        if (annotation == null) {
            return null;
        }
        // Before Java 8 an annotation that is already a guest proxy is returned unchanged instead
        // of being converted again.
        if (!IS_JAVA8PLUS && AnnotationClassLoader.isGuestAnnotationProxy(annotation)) {
            return annotation;
        }

        // Annotation types the backend rejects for this element are hidden by returning null,
        // which getGuestAnnotations then drops.
        if (!attachedBackend.isAnnotationClassSafeForGuest(element, annotation.annotationType())) {
            return null;
        }

        // Chooses where the converted proxy is cached: a Class caches in its ClassData, a
        // reflection backend caches on itself, an AnnotatedType goes through impl, and any other
        // element caches on the ClassData of its runtime class.
        if (element instanceof Class) {
            guestAnnotation = getClassAnnotation((Class) element, annotation);
        } else if (element instanceof AnnotatedElementBackend) {
            guestAnnotation = getReflectBackendAnnotation((AnnotatedElementBackend) element, annotation);
        } else if (impl.instanceOfAnnotatedType(element)) {
            guestAnnotation = impl.getGuestAnnotatedTypeAnnotation(element, annotation);
        } else {
            guestAnnotation = getClassAnnotation(element.getClass(), annotation);
        }

        // Self-test check only: a non-null result must be a guest proxy.
        if (BuiltInSelfTest.CLASSLOADING.isEnabled() && guestAnnotation != null &&
                !AnnotationClassLoader.isGuestAnnotationProxy(guestAnnotation)) {
            BuiltInSelfTest.CLASSLOADING.fail("Invalid guest annotation '" +
                    guestAnnotation + "' of type '" + guestAnnotation.getClass() + "'");
        }

        return guestAnnotation;
    }

    static Annotation getClassAnnotation(Class clazz, Annotation hostAnnotation) {
        // Without ClassData for the class there is nowhere to cache the proxy, so the annotation
        // is hidden and null is returned.
        ClassData data = ReflectHandle.getClassData(clazz);
        if (data == null) {
            return null;
        }

        // Unlocked fast path; only a cache miss takes the lock in getClassAnnotationSlow.
        Annotation guestAnno = data.getAnnotation(hostAnnotation);
        if (guestAnno == null) {
            guestAnno = getClassAnnotationSlow(data, hostAnnotation);
        }
        return guestAnno;
    }

    @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
    private static Annotation getClassAnnotationSlow(ClassData data, Annotation hostAnnotation) {
        Annotation guestAnno;
        // Re-reads under the ClassData lock so two threads missing at once do not both store a
        // proxy; the value returned by setAnnotation is what callers receive.
        synchronized (data) {
            guestAnno = data.getAnnotation(hostAnnotation);
            if (guestAnno == null) {
                guestAnno = data.setAnnotation(hostAnnotation, newGuestAnnotation(hostAnnotation));
            }
        }
        return guestAnno;
    }

    private static Annotation getReflectBackendAnnotation(AnnotatedElementBackend backend, Annotation hostAnnotation) {
        // Same two-step lookup as getClassAnnotation, keyed on the reflection backend instead of
        // ClassData.
        Annotation guestAnno = backend.getGuestAnnotation(hostAnnotation);
        if (guestAnno == null) {
            guestAnno = getReflectBackendAnnotationSlow(backend, hostAnnotation);
        }
        return guestAnno;
    }

    @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
    private static Annotation getReflectBackendAnnotationSlow(AnnotatedElementBackend backend,
                                                              Annotation hostAnnotation) {
        Annotation guestAnno;
        // Locks the backend object itself, re-checks, then stores a new proxy only if still
        // absent.
        synchronized (backend) {
            guestAnno = backend.getGuestAnnotation(hostAnnotation);
            if (guestAnno == null) {
                guestAnno = backend.setGuestAnnotation(hostAnnotation, newGuestAnnotation(hostAnnotation));
            }
        }
        return guestAnno;
    }

    private static Annotation newGuestAnnotation(Annotation hostAnnotation) {
        // A host annotation must not already be a guest proxy; this only reports through the
        // class-loading self-test and does not stop the conversion.
        if (AnnotationClassLoader.isGuestAnnotationProxy(hostAnnotation)) {
            BuiltInSelfTest.CLASSLOADING.failIfEnabled("Invalid host annotation '" + hostAnnotation +
                    "' of type '" + hostAnnotation.getClass() + "'");
        }

        AnnotationBackend.HostMemberValues hostMemberValues;
        // Member values are read in the backend's iteration order, one nextKey and one nextValue
        // per member, and the LinkedHashMap keeps that order.
        hostMemberValues = attachedBackend.getHostMemberValues(hostAnnotation);

        LinkedHashMap<String, Object> memberValues = new LinkedHashMap<>(hostMemberValues.size());
        while (hostMemberValues.hasNext()) {
            String key = hostMemberValues.nextKey();
            Object hostValue = hostMemberValues.nextValue();
            // Class and Annotation members are replaced by guest equivalents before storage; other
            // values go in unchanged.
            Object safeGuestValue = checkHostValue(hostValue);
            if (BuiltInSelfTest.CLASSLOADING.isEnabled()) {
                BuiltInSelfTestInjector.testHostObject(safeGuestValue);
            }
            memberValues.put(key, safeGuestValue);
        }

        // creates the guest annotation
        Class annoType = hostAnnotation.annotationType();

        // The proxy implements only the annotation type and is defined in that type's class
        // loader, with the JDK AnnotationInvocationHandler answering member calls from
        // memberValues.
        InvocationHandler invocationHandler = PrivilegedAccessor.newInvocationHandler(annoType, memberValues);
        return (Annotation) Proxy.newProxyInstance(annoType.getClassLoader(),
                new Class[]{annoType}, invocationHandler);
    }

    private static Object checkHostValue(Object value) {
        // Array members are rewritten in place inside the array the backend supplied and that same
        // array is returned; nested annotations are converted recursively through
        // newGuestAnnotation without going through any cache.
        if (value instanceof Class) {
            value = checkClassValue((Class) value);
        } else if (value instanceof Class[]) {
            Class[] values = (Class[]) value;
            for (int i = 0; i < values.length; ++i) {
                values[i] = checkClassValue(values[i]);
            }
            value = values;
        } else if (value instanceof Annotation) {
            value = checkAnnotationValue((Annotation) value);
        }  else if (value instanceof Annotation[]) {
            Annotation[] values = (Annotation[]) value;
            for (int i = 0; i < values.length; ++i) {
                values[i] = checkAnnotationValue(values[i]);
            }
            value = values;
        }
        return value;
    }

    @SuppressWarnings("RedundantIfStatement")
    private static Annotation checkAnnotationValue(Annotation value) {
        // Nested annotations that are not yet guest proxies get a fresh proxy on each conversion.
        if (!AnnotationClassLoader.isGuestAnnotationProxy(value)) {
            value = newGuestAnnotation(value);
        }
        return value;
    }

    @SuppressWarnings("RedundantIfStatement")
    private static Class checkClassValue(Class value) {
        // A host annotation implementation class is swapped for the bootstrap class of the same
        // name; if that lookup yields null, the conversion fails with InternalError.
        if (AnnotationClassLoader.isHostAnnotationImplClass(value)) {
            value = ClassHandle.loadBootstrapClass(value.getName());
            if (value == null) {
                throw new InternalError("Annotation error");
            }
        }
        return value;
    }

    static RuntimeException checkAnnotationTypeMismatchException(RuntimeException maybeATME) {
        // Any exception the backend does not recognize as a type mismatch is handed back unchanged
        // for the caller to rethrow.
        if (!attachedBackend.isAnnotationTypeMismatchException(maybeATME)) {
            return maybeATME;
        }

        MethodBackend elementBackend;
        // Rebuilds the mismatch with a guest Method wrapped around the element's method backend,
        // plus the found type string.
        elementBackend = attachedBackend.AnnotationTypeMismatchException_element(
                maybeATME, ReflectHandle.getAttachedBackend());
        String foundType = attachedBackend.AnnotationTypeMismatchException_foundType(maybeATME);
        return new AnnotationTypeMismatchException(
                ReflectHandle.newMethod(elementBackend), foundType);
    }

    public static Annotation getAnnotation(AnnotatedElement element, Class clazz) {
        // Elements recognized by the default-method hook delegate to their own getAnnotation
        // without conversion; all others go through getGuestAnnotation.
        if (impl.instanceOfDefaultAnnotatedElementMethodHooks(element)) {
            return element.getAnnotation(clazz);
        }
        // Runtime exceptions from the lookup or the conversion pass through
        // checkAnnotationTypeMismatchException, which returns either the same exception or a
        // rebuilt guest mismatch exception to throw.
        try {
            return getGuestAnnotation(element, element.getAnnotation(clazz));
        } catch (RuntimeException maybeATME) {
            throw checkAnnotationTypeMismatchException(maybeATME);
        }
    }

    public static Annotation[] getAnnotations(AnnotatedElement element) {
        if (impl.instanceOfDefaultAnnotatedElementMethodHooks(element)) {
            return element.getAnnotations();
        }
        try {
            // Unlike getAnnotation, a whole array is filtered, so the result may be shorter than
            // the element's own array.
            return getGuestAnnotations(element, element.getAnnotations());
        } catch (RuntimeException maybeATME) {
            throw checkAnnotationTypeMismatchException(maybeATME);
        }
    }

    public static Annotation[] getDeclaredAnnotations(AnnotatedElement element) {
        if (impl.instanceOfDefaultAnnotatedElementMethodHooks(element)) {
            return element.getDeclaredAnnotations();
        }
        try {
            return getGuestAnnotations(element, element.getDeclaredAnnotations());
        } catch (RuntimeException maybeATME) {
            throw checkAnnotationTypeMismatchException(maybeATME);
        }
    }

    public static boolean isAnnotationPresent(AnnotatedElement element, Class annotationClass) {
        if (impl.instanceOfDefaultAnnotatedElementMethodHooks(element)) {
            return impl.DefaultAnnotatedElementMethodHooks_isAnnotationPresent(element, annotationClass);
        }
        try {
            // Presence is checked on the element directly without building a proxy; an annotation
            // class unsafe for this element reports false, matching getAnnotation returning null.
            if (!attachedBackend.isAnnotationClassSafeForGuest(element, annotationClass)) {
                return false;
            }
            return element.isAnnotationPresent(annotationClass);
        } catch (RuntimeException maybeATME) {
            throw checkAnnotationTypeMismatchException(maybeATME);
        }
    }

    /**
     * Stands in for ElementType.values() in guest code and returns a fresh copy on each call so
     * callers cannot alter the cache.
     */
    @IntrinsicImpl(alias="java/lang/annotation/ElementType.values()[Ljava/lang/annotation/ElementType;")
    public static ElementType[] ElementType_values() {
        // computed lazily on first use
        if (valuesForGuestJRE == null) {
            // The check and assignment are not locked; concurrent first calls may each compute the
            // array, and every result holds the same constants.
            valuesForGuestJRE = getValuesForGuestJRE();
        }
        return ArraysUtils.copyOf(valuesForGuestJRE, valuesForGuestJRE.length);
    }

    private static ElementType[] getValuesForGuestJRE() {
        // values() hands back a fresh array, so compacting it in place below leaves ElementType's
        // own constants untouched.
        ElementType[] hostValues = ElementType.values();
        JREInfo guestJRE = BootInfo.getJRE();
        String[] guestTypes;
        // A guest that is neither Java 8 nor Java 7 or older reports an environment self-test
        // failure and receives every host constant unfiltered.
        if (guestJRE.isJava8()) {
            guestTypes = JAVA8_ELEMENT_TYPES;
        } else if (guestJRE.isJava7Minus()) {
            guestTypes = JAVA7_MINUS_ELEMENT_TYPES;
        } else {
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled("unsupported guest JRE");
            return hostValues;
        }

        // Keeps host order and compacts matches to the front; for a Java 7 or older guest on a
        // host that also defines TYPE_PARAMETER and TYPE_USE, those two are skipped and kept ends
        // at 8.
        int kept = 0;
        for (int i = 0; i < hostValues.length; ++i) {
            ElementType hostValue = hostValues[i];
            for (String next : guestTypes) {
                if (next.equals(hostValue.toString())) {
                    hostValues[kept++] = hostValue;
                }
            }
        }

        if (kept < hostValues.length) {
            hostValues = ArraysUtils.copyOf(hostValues, kept);
        }

        return hostValues;
    }

    @IntrinsicImpl(alias="java/lang/annotation/ElementType" +
            ".valueOf(Ljava/lang/String;)Ljava/lang/annotation/ElementType;")
    public static ElementType ElementType_valueOf(String name) {
        // Reads the cache directly to avoid a copy; only while it is still empty does
        // ElementType_values run to fill it.
        ElementType[] values = valuesForGuestJRE;
        if (values == null) {
            values = ElementType_values();
        }
        // Matches by constant name against the guest set only, so a host-only name such as
        // TYPE_USE on a Java 7 guest ends in an IllegalArgumentException without a message, and a
        // null name throws NullPointerException.
        for (ElementType next : values) {
            if (name.equals(next.toString())) {
                return next;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Kept as an AnnotatedElement entry point and shares isAnnotationPresent's safety filtering.
     */
    @KeepClassMember
    public static boolean AnnotatedElement_isAnnotationPresent(AnnotatedElement element, Class annotationClass) {
        return isAnnotationPresent(element, annotationClass);
    }

    @IntrinsicImpl(alias="java/lang/reflect/AnnotatedElement" +
            ".getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;")
    @KeepClassMember
    public static Annotation AnnotatedElement_getAnnotation(AnnotatedElement objref, Class annotationClass) {
        return getAnnotation(objref, annotationClass);
    }

    @IntrinsicImpl(alias="java/lang/reflect/AnnotatedElement" +
            ".getAnnotations()[Ljava/lang/annotation/Annotation;")
    @KeepClassMember
    public static Annotation[] AnnotatedElement_getAnnotations(AnnotatedElement objref) {
        return getAnnotations(objref);
    }

    @IntrinsicImpl(alias="java/lang/reflect/AnnotatedElement" +
            ".getDeclaredAnnotations()[Ljava/lang/annotation/Annotation;")
    @KeepClassMember
    public static Annotation[] AnnotatedElement_getDeclaredAnnotations(AnnotatedElement objref) {
        return getDeclaredAnnotations(objref);
    }


    /**
     * The Class variants reuse the AnnotatedElement paths, so a Class argument takes the ClassData
     * cache branch in getGuestAnnotation.
     */
    @IntrinsicImpl(alias="java/lang/Class" +
            ".getAnnotation(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;")
    public static Annotation Class_getAnnotation(Class objref, Class annotationClass) {
        return getAnnotation(objref, annotationClass);
    }

    @IntrinsicImpl(alias="java/lang/Class" +
            ".getAnnotations()[Ljava/lang/annotation/Annotation;")
    public static Annotation[] Class_getAnnotations(Class objref) {
        return getAnnotations(objref);
    }

    @IntrinsicImpl(alias="java/lang/Class" +
            ".getDeclaredAnnotations()[Ljava/lang/annotation/Annotation;")
    public static Annotation[] Class_getDeclaredAnnotations(Class objref) {
        return getDeclaredAnnotations(objref);
    }


    @IntrinsicImpl(alias="java/lang/Class" +
            ".isAnnotationPresent(Ljava/lang/Class;)Z")
    public static boolean Class_isAnnotationPresentForClass(Class clazz, Class annotationClass) {
        return isAnnotationPresent(clazz, annotationClass);
    }


    @SuppressWarnings("TypeParameterExtendsFinalClass")
    public static Annotation[][] getParameterAnnotations(MethodBackend backend) {
        try {
            // Each row is replaced in place by its filtered copy, so rows can end up shorter than
            // the backend's and differ in length; a null outer array is returned as null.
            Annotation[][] annos = backend.getParameterAnnotations();
            if (annos != null) {
                for (int i = 0; i < annos.length; ++i) {
                    annos[i] = getGuestAnnotations(backend, annos[i]);
                }
            }
            return annos;
        } catch (RuntimeException maybeATME) {
            throw checkAnnotationTypeMismatchException(maybeATME);
        }
    }

    @SuppressWarnings("TypeParameterExtendsFinalClass")
    public static Annotation[][] getParameterAnnotations(ConstructorBackend backend) {
        try {
            // Same per-row conversion as the method overload, caching proxies on the constructor
            // backend.
            Annotation[][] annos = backend.getParameterAnnotations();
            if (annos != null) {
                for (int i = 0; i < annos.length; ++i) {
                    annos[i] = getGuestAnnotations(backend, annos[i]);
                }
            }
            return annos;
        } catch (RuntimeException maybeATME) {
            throw checkAnnotationTypeMismatchException(maybeATME);
        }
    }

    /**
     * Wraps construction of the JDK-internal AnnotationInvocationHandler from
     * sun.reflect.annotation for newGuestAnnotation.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static InvocationHandler newInvocationHandler(Class<? extends Annotation> annoType,
                                                      Map<String, Object> memberValues) {
            return new AnnotationInvocationHandler(annoType, memberValues);
        }
    }
}
