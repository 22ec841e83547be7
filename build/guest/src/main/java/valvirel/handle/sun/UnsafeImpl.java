package valvirel.handle.sun;

import valvirel.host.jvc.BootInfo;
import valvirel.host.util.concurrent.UnsafeBackend;

/**
 * Guest side of sun.misc.Unsafe: holds the one host backend that the Unsafe hooks forward to. A
 * Java 8 guest gets an UnsafeBackendJava8, which also serves the Java 8 operations of
 * UnsafeImplJava8Plus. Denied accesses throw when oceanic.unsafe.error_on_illegal_access is set.
 */
public final class UnsafeImpl {

	static final UnsafeBackend attachedBackend = BootInfo.getJRE().isJava8Plus()
			? UnsafeBackend.getUnsafeBackendJava8Instance(UnsafeImpl.class, UnsafeBackend.isThrowOnIllegalaccess())
			: UnsafeBackend.newInstance(UnsafeImpl.class, UnsafeBackend.isThrowOnIllegalaccess());
}
