/*
 * Forwards the guest's hardware random-number class, whose hooked methods are static, to a host
 * backend. Neither hook reads its tag or class argument. Both cover only the IBM 6 to 8 runtimes,
 * where the other crypto hooks also include IBM 5.
 */
package valvirel.handle.com.ibm.jit.crypto;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.com.ibm.jit.crypto.JITTRNGInHardwareBackend;

@Inaccessible
public class JITTRNGInHardwareHooks {
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITTRNGInHardware.isTRNGSupportedByHardwareImpl()Z",jre={JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static boolean isTRNGSupportedByHardwareImpl(Tag tag, Class<?> clazz) {
		
		return JITTRNGInHardwareBackend.isTRNGSupportedByHardwareImpl();
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITTRNGInHardware.randomImpl([BII)I",jre={JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static int randomImpl(Tag tag, Class<?> clazz, byte[] bytesToFill, int pad, int lengthToFill) {
		
		// The buffer, pad and length pass to the backend unchanged, and its int result returns to
		// the guest.
		return JITTRNGInHardwareBackend.randomImpl(bytesToFill, pad, lengthToFill);
		
	}
}
