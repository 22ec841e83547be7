/*
 * Caches reflection data for one host class: method, field and constructor arrays, annotations,
 * annotation type, protection domain, signers, constant pool and generic info. Almost every cache
 * is a plain field that starts null and holds whatever its setter was given, so callers fill it in
 * and read it back. The name comes lazily from NSLRManager.decodeName. The protection domain may
 * be set once. Annotations go into a cache that is created under the object lock and read without
 * it. Whether the class has encoded native methods is fixed when the object is built.
 */
package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.Annotation;

import valvirel.core.config.VMLog;
import valvirel.core.recompiler.MemberInfo;
import valvirel.host.zones.NSLRManager;
import valvirel.host.zones.NativeMethodBinder;

/**
 * Host Java class hierarchy shouldn't be exposed to the guest java.
 */
@Inaccessible
public final class ClassData {
    private Object emptyConstructor;

    /**
     * Each array getter returns the very reference its setter stored, so a null result means that
     * cache has not been filled in yet.
     */
    private Object[] methods;
    private Object[] declaredMethods;

    private Object[] constructors;
    private Object[] declaredConstructors;

    private Object[] fields;
    private Object[] declaredFields;

    /**
     * Volatile so that getAnnotation can read, without locking, a cache published by the
     * synchronized setAnnotation.
     */
    private volatile AnnotationCache annotations;
    private Object annotationType;

    private final Class clazz;

    /**
     * Filled in by the first getName call and reused after that.
     */
    private String guestName;

    private Object protectionDomain;

    private Object[] signers;

    private Object constantPool;

    private Object genericInfo;

    /**
     * Can be true only through the MemberInfo constructor; the other two constructors always set
     * it to false.
     */
    private final boolean hasEncodedNativeMethods;

    public ClassData(Class clazz) {
        this.clazz = clazz;
        hasEncodedNativeMethods = false;
    }

    /**
     * Walks the member chain through getNextMember and stops at the first name that starts with
     * the encoded prefix. A null chain, or one with no match, leaves the flag false.
     */
    public ClassData(Class clazz, MemberInfo methodInfo) {
        this.clazz = clazz;
        boolean foundNativeMethod = false;
        while (methodInfo != null) {
            if (methodInfo.getName().startsWith(NativeMethodBinder.getEncodedPrefix())) {
                foundNativeMethod = true;
                break;
            }
            methodInfo = methodInfo.getNextMember();
        }
        hasEncodedNativeMethods = foundNativeMethod;
    }

    /**
     * Only the protection domain and the signers array reference are carried over from
     * existingData; all other caches start empty.
     */
    public ClassData(Class clazz, ClassData existingData) {
        this.clazz = clazz;
        this.protectionDomain = existingData.protectionDomain;
        this.signers = existingData.signers;
        hasEncodedNativeMethods = false;
    }

    public String getName() {
        // There is no lock here, so concurrent first callers may each decode the name and store
        // it.
        if (guestName == null) {
            guestName = NSLRManager.decodeName(this.clazz);
        }
        return guestName;
    }

    public Object getProtectionDomain() {
        return protectionDomain;
    }

    /**
     * The first non-null domain wins. Any later domain must be equal to it, or have the same
     * toString text; otherwise the call asserts and throws InternalError.
     */
    public synchronized void setProtectionDomain(Object protDom) {
        if (protectionDomain != null) {
            if (!protectionDomain.equals(protDom) && !protectionDomain.toString().equals(protDom.toString())) {
                VMLog.__assert(false, "old dom: " + protectionDomain.toString() + ", new dom: " + protDom.toString());
                throw new InternalError("old dom: " + protectionDomain.toString() + ", new dom: " + protDom.toString());
            }
        } else {
            // If protDom is null, the field stays unset and a later call can still set it.
            protectionDomain = protDom;
        }
    }

    public Object[] getSigners() {
        return signers;
    }
    public Object getConstantPool() {
        return constantPool;
    }
    public void setConstantPool(Object cpool) {
        constantPool = cpool;
    }
    public Object getGenericInfo() {
        return genericInfo;
    }
    public void setGenericInfo(Object genericInfo) {
        this.genericInfo = genericInfo;
    }


    public void setSigners(Object[] signers) {
        this.signers = signers;
    }

    public Annotation getAnnotation(Annotation annotationType) {
        // The volatile field is read once into a local, so the null check and the lookup use the
        // same cache instance.
        AnnotationCache cache = annotations;
        return cache == null ? null : cache.get(annotationType);
    }

    /**
     * The cache is created lazily under the lock and keyed by the host annotation. The method
     * returns the result of AnnotationCache.put.
     */
    public synchronized Annotation setAnnotation(final Annotation hostAnnot, final Annotation guestAnnot) {
        if (annotations == null) {
            annotations = new AnnotationCache();
        }
        return annotations.put(hostAnnot, guestAnnot);
    }

    public Object getAnnotationType() {
        return annotationType;
    }

    public void setAnnotationType(Object type) {
        annotationType = type;
    }

    /**
     * Compares by reference, not equals. For example, with the field null, casAnnotationType(null,
     * t) sets t and returns true, and a second call with null returns false.
     */
    public synchronized boolean casAnnotationType(Object oldType, Object newType) {
        if (annotationType == oldType) {
            annotationType = newType;
            return true;
        }
        return false;
    }

    public Object[] getConstructors() {
        return constructors;
    }

    public void setConstructors(Object[] constructors) {
        this.constructors = constructors;
    }

    public Object[] getDeclaredConstructors() {
        return declaredConstructors;
    }

    public void setDeclaredConstructors(Object[] declaredConstructors) {
        this.declaredConstructors = declaredConstructors;
    }

    public Object[] getMethods() {
        return methods;
    }

    public void setMethods(Object[] methods) {
        this.methods = methods;
    }

    public Object[] getDeclaredMethods() {
        return declaredMethods;
    }

    public void setDeclaredMethods(Object[] declaredMethods) {
        this.declaredMethods = declaredMethods;
    }

    public Object[] getFields() {
        return fields;
    }

    public void setFields(Object[] fields) {
        this.fields = fields;
    }

    public Object[] getDeclaredFields() {
        return declaredFields;
    }

    public void setDeclaredFields(Object[] declaredFields) {
        this.declaredFields = declaredFields;
    }

    public Object getEmptyConstructor() {
        return emptyConstructor;
    }

    public void setEmptyConstructor(Object emptyCon) {
        emptyConstructor = emptyCon;
    }

    public Class getClassRef() {
        return clazz;
    }

    public boolean hasEncodedNativeMethods() {
        return hasEncodedNativeMethods;
    }
}
