/*
 * Gives reflective access to a class's constant pool by forwarding every query, with the held
 * class and a pool index, to static methods of JavaLangAccessBackend. Class, scalar and string
 * entries are returned as the backend gives them. Method, constructor and field entries arrive as
 * backend objects, requested with ReflectHandle's attached backend, and are wrapped into guest
 * Method, Constructor or Field objects through ReflectHandle.
 */
package sun.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.lang.reflect.Member;

import valvirel.handle.lang.ReflectHandle;
import valvirel.host.lang.reflect.ConstructorBackend;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lang.reflect.JavaLangAccessBackend;
import valvirel.host.lang.reflect.MemberBackend;
import valvirel.host.lang.reflect.MethodBackend;

public class ConstantPool {
    /**
     * The class whose pool is read. It is set only by the private constructor and passed to every
     * backend call.
     */
    @Inaccessible
    private Class clazz;
    
    @Inaccessible
    private ConstantPool(Class c) { clazz = c; }

    public int getSize() { return JavaLangAccessBackend.getSize(clazz); }

    public Class<?> getClassAt(int index) {
        return JavaLangAccessBackend.getClassAt(clazz, index);
    }

    public Class<?> getClassAtIfLoaded(int index) {
        return JavaLangAccessBackend.getClassAtIfLoaded(clazz, index);
    }

    public Member getMethodAt(int index) {
        MemberBackend methodBackend = JavaLangAccessBackend.getMethodAt(ReflectHandle.getAttachedBackend(), clazz, index);
        // MethodBackend is tested before ConstructorBackend; any other MemberBackend, or null,
        // ends in the null return.
        if (methodBackend instanceof MethodBackend) {
            return ReflectHandle.newMethod((MethodBackend) methodBackend);
        }
        if (methodBackend instanceof ConstructorBackend) {
            return ReflectHandle.newConstructor((ConstructorBackend) methodBackend);
        }
        return null;
    }

    public Member getMethodAtIfLoaded(int index) {
        MemberBackend methodBackend = JavaLangAccessBackend.getMethodAtIfLoaded(ReflectHandle.getAttachedBackend(), clazz, index);
        // Same dispatch as getMethodAt, but the member comes from the backend's IfLoaded variant.
        if (methodBackend instanceof MethodBackend)
            return ReflectHandle.newMethod((MethodBackend)methodBackend);
        if (methodBackend instanceof ConstructorBackend)
            return ReflectHandle.newConstructor((ConstructorBackend)methodBackend);
        return null;
    }

    public Field getFieldAt(int index) {
        FieldBackend fieldBackend = JavaLangAccessBackend.getFieldAt(ReflectHandle.getAttachedBackend(), clazz, index);
        // A null backend result gives a null Field instead of a wrapper.
        if (fieldBackend != null)
            return ReflectHandle.newField(fieldBackend);
        return null;
    }

    public Field getFieldAtIfLoaded(int index) {
        FieldBackend fieldBackend = 
            JavaLangAccessBackend.getFieldAtIfLoaded(ReflectHandle.getAttachedBackend(), clazz, index);
        if (fieldBackend != null)
            return ReflectHandle.newField(fieldBackend);
        return null;
    }

    public String[] getMemberRefInfoAt(int index) {
        return JavaLangAccessBackend.getMemberRefInfoAt(clazz, index);
    }

    /**
     * Each typed getter returns the backend's value directly; the index is neither checked nor
     * converted here.
     */
    public int getIntAt(int index)       { return JavaLangAccessBackend.getIntAt(clazz, index); }
    public long getLongAt(int index)     { return JavaLangAccessBackend.getLongAt(clazz, index); }
    public float getFloatAt(int index)   { return JavaLangAccessBackend.getFloatAt(clazz, index); }
    public double getDoubleAt(int index) { return JavaLangAccessBackend.getDoubleAt(clazz, index); }
    public String getStringAt(int index) { return JavaLangAccessBackend.getStringAt(clazz, index); }
    public String getUTF8At(int index)   { return JavaLangAccessBackend.getUTF8At(clazz, index); }
}
