/*
 * Wraps a com.ibm.oti.shared.SharedDataHelperImpl through reflection and exchanges ByteBuffer data
 * keyed by a token string. The helper object is built once in the constructor and stored in a
 * final field. findSharedClass and storeSharedClass convert between ByteBufferBackend and the raw
 * ByteBuffer that the helper uses.
 */
package valvirel.host.com.ibm.oti.shared;

import sylara.unsafe.Inaccessible;

import java.nio.ByteBuffer;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public class SharedDataHelperImplBackend {

    private static final ConstructorAccess CONSTRUCTOR = new ConstructorAccess(
          BuiltInSelfTest.REFLECTION,
          "com/ibm/oti/shared/SharedDataHelperImpl.<init>(Ljava/lang/ClassLoader;IZZ)V"
    );

    /**
     * Unlike the constructor handle, these method handles are built from the descriptor alone,
     * without the BuiltInSelfTest.REFLECTION argument.
     */
    private static final MethodAccess FIND_SHARED_CLASS = new MethodAccess(
          "com/ibm/oti/shared/SharedDataHelperImpl.findSharedClass(Ljava/lang/String;)Ljava/nio/ByteBuffer;"
    );

    private static final MethodAccess STORE_SHARED_CLASS = new MethodAccess(
          "com/ibm/oti/shared/SharedDataHelperImpl.storeSharedClass(Ljava/lang/String;Ljava/nio/ByteBuffer;)Ljava/nio/ByteBuffer;"
    );

    private static final MethodAccess GET_HELPER_TYPE = new MethodAccess(
          "com/ibm/oti/shared/SharedDataHelperImpl.getHelperType()Ljava/lang/String;"
    );

    private final Object sharedDataHelperImpl;

    public SharedDataHelperImplBackend(ClassLoaderBackend classLoaderBackend, int id, boolean canFind, boolean canStore) {

        if (classLoaderBackend==null)
            classLoaderBackend = BootstrapClassLoader.getBootstrapClassLoader();

        sharedDataHelperImpl = CONSTRUCTOR.newInstance((ClassLoader) classLoaderBackend, id, canFind, canStore);
    }

    public ByteBufferBackend findSharedClass(String token) {
        // The returned buffer is wrapped without a null check, and null is passed as the second
        // ByteBufferBackend argument.
        return new ByteBufferBackend((ByteBuffer) FIND_SHARED_CLASS.invoke(sharedDataHelperImpl, token), null);
    }

    public ByteBufferBackend storeSharedClass(String token, ByteBufferBackend dataBackend) {
        // dataBackend must be non-null, because getByteBuffer is called on it before the helper is
        // invoked.
        return new ByteBufferBackend((ByteBuffer) STORE_SHARED_CLASS.invoke(sharedDataHelperImpl, token, dataBackend.getByteBuffer()), null);
    }

    public String getHelperType() {
        return GET_HELPER_TYPE.invokeString(sharedDataHelperImpl);
    }
}
