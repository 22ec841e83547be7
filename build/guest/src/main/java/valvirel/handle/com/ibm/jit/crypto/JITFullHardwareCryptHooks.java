/*
 * Replaces the guest's full-hardware cipher class with host-side backends, one attached to each
 * guest instance created here. getCrypto first checks the caller's class loader. It then asks the
 * backend factory for the algorithm, mode and padding, and on success allocates a guest object
 * whose tag references that backend. The init, cipher and size and IV hooks forward their
 * arguments unchanged to the backend in the tag they receive. A backend must therefore be attached
 * through getCrypto before any instance hook runs. The class-initializer hook does nothing, and
 * the support query is static.
 */
package valvirel.handle.com.ibm.jit.crypto;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.lang.SunReflectionHandle;
import valvirel.host.com.ibm.jit.crypto.JITFullHardwareCryptBackend;

import sun.reflect.CallerSensitive;

@Inaccessible
public class JITFullHardwareCryptHooks {

	private static final ObjectAccess CRYPT_ACCESS = new ObjectAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt");
	
	private static final MethodAccess GET_VM_LANG_ACCESS = new MethodAccess(BuiltInSelfTest.CRYPTO,  "com/ibm/oti/vm/VM.getVMLangAccess()Lcom/ibm/oti/vm/VMLangAccess;");
	private static final MethodAccess GET_EXT_CLASSLOADER = new MethodAccess(BuiltInSelfTest.CRYPTO,  "com/ibm/oti/vm/VMLangAccess.getExtClassLoader()Ljava/lang/ClassLoader;");
	

	/**
	 * Empty hook: unlike the AES hooks, no shared instance is created here, because backends are
	 * obtained per call in getCrypto.
	 */
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareCrypt.<clinit>()V",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static void clinit(Tag tag, Class<?> clazz) {
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareCrypt.cipher([BII)V",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static void cipher(Tag tag, Object instance, byte[] in, int inLen, int inOffset) {
		
		// Nothing here checks offsets, lengths or nulls. Any bounds error surfaces from the
		// backend.
		getBackend(tag).cipher(in, inLen, inOffset);
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareCrypt.cipher([BII[BI[BI)V",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static void cipher(Tag tag, Object instance, byte[] input, int inOffset, int inLen, byte[] output, int outOffset, byte[] ctr, int counterOffset) {
		
		// This is the counter form: the counter array and its offset travel with the input and
		// output buffers to the same backend call.
		getBackend(tag).cipher(input, inOffset, inLen, output, outOffset, ctr, counterOffset);
		
	}
	
	/**
	 * Three init overloads forward, in turn, the key alone, the key plus counter, and the key,
	 * counter and MAC length; none of them is validated here.
	 */
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareCrypt.init(Z[B)V",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static void init(Tag tag, Object instance, boolean encrypt, byte[] key) {
		
		getBackend(tag).init(encrypt, key);
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareCrypt.init(Z[B[B)V",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static void init(Tag tag, Object instance, boolean encrypt, byte[] key, byte[] ctr) {
		
		getBackend(tag).init(encrypt, key, ctr);
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareCrypt.init(Z[B[BI)V",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static void init(Tag tag, Object instance, boolean encrypt, byte[] key, byte[] ctr, int macLen) {
		
		getBackend(tag).init(encrypt, key, ctr, macLen);
		
	}
	
	/**
	 * The static query needs no instance or tag, so it can be answered before any getCrypto call.
	 */
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareCrypt.isSupportedByHardware(Ljava/lang/String;Ljava/lang/String;)Z",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static boolean isSupportedByHardware(Tag tag, Class<?> clazz, String algorithm, String mode) {
		
		return JITFullHardwareCryptBackend.isSupportedByHardware(algorithm, mode);
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareCrypt.getBlockSize()I",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static int getBlockSize(Tag tag, Object instance) {
		
		return getBackend(tag).getBlockSize();
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareCrypt.getIV()[B",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static byte[] getIV(Tag tag, Object instance) {
		
		return getBackend(tag).getIV();
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareCrypt.getIVSize()I",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static int getIVSize(Tag tag, Object instance) {
		
		return getBackend(tag).getIVSize();
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareCrypt.getKeySize()I",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static int getKeySize(Tag tag, Object instance) {
		
		return getBackend(tag).getKeySize();
		
	}
	
	@CallerSensitive
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareCrypt.getCrypto(Ljava/lang/String;Ljava/lang/String;I)Lcom/ibm/jit/crypto/JITFullHardwareCrypt;",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static Object getCrypto(Tag tag, Class<?> clazz, String algorithm, String mode, int paddingStyle) {
		
		// The loader of the class two frames up decides access. A null loader means the bootstrap
		// loader.
		ClassLoader caller = SunReflectionHandle.getCallerClass(null,null,2).getClassLoader();
		
		Object vmLangAccess = GET_VM_LANG_ACCESS.invoke(null);
		Object extClassLoader = GET_EXT_CLASSLOADER.invoke(vmLangAccess);
		
		// Rejection happens before the factory is called, so a refused caller never causes a
		// backend to be created. A null loader or the extension loader passes.
		if ( caller != null && caller != extClassLoader )
			throw new SecurityException("com.ibm.jit.crypto.JITFullHardwareCrypt");
		
		// When the factory returns null, no guest object is allocated and the guest receives null.
		JITFullHardwareCryptBackend crypto = JITFullHardwareCryptBackend.getCrypto(algorithm, mode, paddingStyle);
		
		if ( crypto != null ) {
			
			// Each successful call allocates a fresh guest object. Its tag reference is the only
			// link between that object and its backend.
			Object result = CRYPT_ACCESS.allocateInstance();
			Tag t = TagAccessor.getTag(result);
			t.reference = crypto;
			return result;
			
		}
		
		return null;
		
	}
	
	/**
	 * This is an unchecked cast. An unset reference leads to a NullPointerException in the calling
	 * hook, and a reference of another type throws ClassCastException.
	 */
	private static JITFullHardwareCryptBackend getBackend(Tag tag) {
		return (JITFullHardwareCryptBackend) tag.reference;
	}
}
