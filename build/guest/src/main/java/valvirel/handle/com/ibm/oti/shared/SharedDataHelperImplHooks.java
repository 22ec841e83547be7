/*
 * Forwards a helper object's constructor, findSharedClass, storeSharedClass and getHelperType to a
 * SharedDataHelperImplBackend kept in the Tag passed with each call. The constructor hook must run
 * first, because it is the only place that stores the backend in tag.reference, and every other
 * hook reads it back through getBackend. ByteBuffers cross in both directions. An incoming buffer
 * is unwrapped to its ByteBufferBackend through the ByteBufferHooks proxy. A backend result is
 * wrapped in a new ByteBuffer handle by ByteBufferHooks.newHandle, so each call returns its own
 * handle object.
 */
package valvirel.handle.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.nio.ByteBufferHooks;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.com.ibm.oti.shared.SharedDataHelperImplBackend;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public class SharedDataHelperImplHooks {
    /**
     * Unchecked cast of the per-object state: it throws ClassCastException if the tag holds
     * another type, and yields null if the constructor hook never ran on this tag, so the callers
     * then fail on the dereference.
     */
    private static SharedDataHelperImplBackend getBackend(final Tag tag) {
        return (SharedDataHelperImplBackend) tag.reference;
    }

    @MethodHookFor(
            method = "com/ibm/oti/shared/SharedDataHelperImpl.<init>(Ljava/lang/ClassLoader;IZZ)V",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static void SharedDataHelperImpl(final Tag tag, final Object impl, final ClassLoader loader, final int id,
            final boolean canFind, final boolean canStore) {
        // A null loader is allowed and gives the backend a null loader backend; only a non-null
        // loader is asked for its attached backend.
        ClassLoaderBackend classLoaderBackend = null;
        if (loader != null) {
            classLoaderBackend = loader.getAttachedBackend();
        }
        // Replaces whatever the tag held, so running the constructor twice on one tag drops the
        // earlier backend.
        tag.reference = new SharedDataHelperImplBackend(classLoaderBackend, id, canFind, canStore);
    }

    @MethodHookFor(
            method = "com/ibm/oti/shared/SharedDataHelperImpl.findSharedClass(Ljava/lang/String;)Ljava/nio/ByteBuffer;",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static ByteBuffer findSharedClass(final Tag tag, final Object impl, final String token) {
        final ByteBufferBackend retBackend = getBackend(tag).findSharedClass(token);
        // Wraps the backend result in a fresh handle on every call, so two lookups of the same
        // token give two distinct ByteBuffer objects.
        return PrivilegedAccessor.byteBufferNewHandle(retBackend);
    }

    @MethodHookFor(
            method = "com/ibm/oti/shared/SharedDataHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/nio/ByteBuffer;)Ljava/nio/ByteBuffer;",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static ByteBuffer storeSharedClass(final Tag tag, final Object impl, final String token,
            final ByteBuffer data) {
        // The caller's buffer is reduced to its backend before the store, so the backend never
        // sees the ByteBuffer object itself.
        final ByteBufferBackend dataBackend = PrivilegedAccessor.getBackend(data);
        final ByteBufferBackend retBackend = getBackend(tag).storeSharedClass(token, dataBackend);
        return PrivilegedAccessor.byteBufferNewHandle(retBackend);
    }

    @MethodHookFor(
            method = "com/ibm/oti/shared/SharedDataHelperImpl.getHelperType()Ljava/lang/String;",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static String getHelperType(final Tag tag, final Object impl) {
        return getBackend(tag).getHelperType();
    }
    /**
     * Holds the two ByteBufferHooks conversions used above, one for each direction across the
     * boundary.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        private static ByteBuffer byteBufferNewHandle(final ByteBufferBackend backend) {
            return ByteBufferHooks.newHandle(backend);
        }

        static ByteBufferBackend getBackend(final ByteBuffer buffer) {
            // Reads the __byte_backend field of the proxy that ByteBufferHooks returns for the
            // buffer.
            return ByteBufferHooks.getProxy(buffer).__byte_backend;
        }
    }

}
