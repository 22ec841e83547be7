/*
 * Base for objects backed by a generated implementation instance. Each constructor asks
 * ObjectProxyFactory for an instance built for the given supertype and interfaces, given either as
 * classes or as names resolved in a namespace, and keeps that instance as impl. getProxy maps an
 * ObjectProxyImpl instance back to its proxy and returns null for anything else.
 */
package valvirel.core.proxies;

public abstract class ObjectProxy {

    private final Object impl;

    protected ObjectProxy(Class superType) {
        this(superType, (Class[]) null);
    }

    protected ObjectProxy(Class superType, Class[] interfaces) {
        this.impl = ObjectProxyFactory.newProxy(this, superType, interfaces);
    }

    protected ObjectProxy(Object namespace, String superType) {
        this(namespace, superType, (String[]) null);
    }

    protected ObjectProxy(Object namespace, String superType, String[] superFaces) {
        this.impl = ObjectProxyFactory.newProxy(this, namespace, superType, superFaces);
    }

    protected ObjectProxy(Object namespace, String superType, Class[] superFaces) {
        this.impl = ObjectProxyFactory.newProxy(this, namespace, superType, superFaces);
    }

    public final Object getImpl() {
        return this.impl;
    }

    public static ObjectProxy getProxy(Object impl) {
        if (impl instanceof ObjectProxyImpl) {
            return ((ObjectProxyImpl) impl).getProxy();
        }
        return null;
    }
}
