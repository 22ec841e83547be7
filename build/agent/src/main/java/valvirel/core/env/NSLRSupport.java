/*
 * Routes name, descriptor and error translation through one installable implementation held in a
 * static slot. Each public static method reads the slot into a local and calls the matching
 * protected abstract Impl method when an implementation is present. Otherwise it falls back:
 * strings and the throwable come back unchanged, and Class arguments yield Class.getName(). The
 * ClassLoaderReference overloads first turn the reference into a ClassLoader through
 * ClassLoaderSupport and then take the ClassLoader path, so they share its fallback. Calls made
 * before install get the untranslated value.
 */
package valvirel.core.env;

public abstract class NSLRSupport
{
    /**
     * Null until install succeeds. Each accessor copies it to a local, so the null check and the
     * call use the same reference.
     */
    private static NSLRSupport support;

    /**
     * Only one non-null implementation can be set, and any call after that throws
     * UnsupportedOperationException. Installing null leaves the slot empty, so a later call still
     * succeeds.
     */
    public static void install(NSLRSupport impl) {
        if(support!=null) {
            throw new UnsupportedOperationException();

        }
        support = impl;
    }

    protected abstract Throwable decodeImpl(Throwable error);

    public static Throwable decode(Throwable error) {
        NSLRSupport impl = support;
        if(impl!=null) {
            return impl.decodeImpl(error);
        } else {
            return error;
        }
    }

    protected abstract String getNameImpl(Class clazz);

    /**
     * With nothing installed the result is the runtime binary name, so a nested class reads
     * Outer$Inner, and a null clazz throws NullPointerException.
     */
    public static String getName(Class clazz) {
        NSLRSupport impl = support;
        if(impl!=null) {
            return impl.getNameImpl(clazz);
        } else {
            return clazz.getName();
        }
    }

    // Encode dotted class names
    protected abstract String encodeNameImpl(String name);

    public static String encodeName(String name) {
        NSLRSupport impl = support;
        if(impl!=null) {
            name = impl.encodeNameImpl(name);
        }
        return name;
    }

    /**
     * The four ClassLoaderReference overloads convert once and delegate, so with nothing installed
     * they return their string argument unchanged.
     */
    public static String encodeName(ClassLoaderReference ref, String name) {
        return encodeName(ClassLoaderSupport.asClassLoader(ref), name);
    }

    public static String encodeDescriptor(ClassLoaderReference ref, String desc) {
        return encodeDescriptor(ClassLoaderSupport.asClassLoader(ref), desc);
    }

    public static String decodeName(ClassLoaderReference ref, String name) {
        return decodeName(ClassLoaderSupport.asClassLoader(ref), name);
    }

    public static String decodeDescriptor(ClassLoaderReference ref, String desc) {
        return decodeDescriptor(ClassLoaderSupport.asClassLoader(ref), desc);
    }

    // Encode dotted class names relative to a class loader
    protected abstract String encodeNameImpl(ClassLoader loader, String name);

    public static String encodeName(ClassLoader loader, String name) {
        NSLRSupport impl = support;
        if(impl!=null) {
            name = impl.encodeNameImpl(loader, name);
        }
        return name;
    }

    protected abstract String encodeDescriptorImpl(String desc);

    public static String encodeDescriptor(String desc) {
        NSLRSupport impl = support;
        if(impl!=null) {
            desc = impl.encodeDescriptorImpl(desc);
        }
        return desc;
    }

    protected abstract String encodeDescriptorImpl(ClassLoader loader, String name);

    public static String encodeDescriptor(ClassLoader loader, String desc) {
        NSLRSupport impl = support;
        if(impl!=null) {
            desc = impl.encodeDescriptorImpl(loader, desc);
        }
        return desc;
    }

    // Inverse operations of the encoders
    protected abstract String decodeNameImpl(String name);

    public static String decodeName(String name) {
        NSLRSupport impl = support;
        if(impl!=null) {
            name = impl.decodeNameImpl(name);
        }
        return name;
    }

    protected abstract String decodeNameImpl(Class clazz);

    public static String decodeName(Class clazz) {
        NSLRSupport impl = support;
        if(impl!=null) {
            return impl.decodeNameImpl(clazz);
        } else {
            return clazz.getName();
        }
    }

    protected abstract String decodeDescriptorImpl(String name);

    public static String decodeDescriptor(String name) {
        NSLRSupport impl = support;
        if(impl!=null) {
            name = impl.decodeDescriptorImpl(name);
        }
        return name;
    }

    // ***** Decode encoded names relative to a class loader
    protected abstract String decodeNameImpl(ClassLoader loader, String name);

    public static String decodeName(ClassLoader loader, String name) {
        NSLRSupport impl = support;
        if(impl!=null) {
            name = impl.decodeNameImpl(loader, name);
        }
        return name;
    }

    protected abstract String decodeDescriptorImpl(ClassLoader loader, String name);

    public static String decodeDescriptor(ClassLoader loader, String name) {
        NSLRSupport impl = support;
        if(impl!=null) {
            name = impl.decodeDescriptorImpl(loader, name);
        }
        return name;
    }
}
