package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.AgentInstantiationError;

/**
 * Internal names of the host JDK's shared-secrets classes, which moved between Java versions
 * (sun/misc up to 8, jdk/internal/misc in 9 to 11, jdk/internal/access from 12).
 */
@Inaccessible
public final class AccessHelper {

    private static final String PACKAGE =
            JREInfo.getHostInfo().isJava8Minus() ? "sun/misc/"
            : JREInfo.getHostInfo().isJava11Minus() ? "jdk/internal/misc/" : "jdk/internal/access/";

    public static final String SHARED_SECRETS_CLASS_STRING = PACKAGE + "SharedSecrets";
    public static final String JAVA_LANG_ACCESS_CLASS_STRING = PACKAGE + "JavaLangAccess";
    public static final String JAVA_NIO_ACCESS_CLASS_STRING = PACKAGE + "JavaNioAccess";
    public static final String JAVA_IO_FD_ACCESS_CLASS_STRING = PACKAGE + "JavaIOFileDescriptorAccess";

    /** The buffer pool type returned by JavaNioAccess.getDirectBufferPool; in jdk/internal/misc/VM from 14. */
    public static final String BUFFER_POOL_CLASS_STRING =
            JREInfo.getHostInfo().isJava13Minus() ? JAVA_NIO_ACCESS_CLASS_STRING + "$BufferPool" : "jdk/internal/misc/VM$BufferPool";

    private AccessHelper() {
        throw new AgentInstantiationError();
    }
}
