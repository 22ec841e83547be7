/*
 * Replaces the guest's full-hardware digest class with host-side digest backends. The hook for
 * getDigest, named getCrypto here, checks the caller's class loader. It then obtains a backend for
 * the algorithm name and wraps it in a newly allocated guest object through that object's tag.
 * update, digestFinal, init and the IV and state readers forward to the backend found in the tag
 * they receive. getCryptoHardwareFeatures instead sets the guest's disable flag when that field
 * exists and reports no features.
 */
package valvirel.handle.com.ibm.jit.crypto;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.lang.SunReflectionHandle;
import valvirel.host.com.ibm.jit.crypto.JITFullHardwareDigestBackend;

import sun.reflect.CallerSensitive;

@Inaccessible
public class JITFullHardwareDigestHooks {

	private static final ObjectAccess DIGEST_ACCESS = new ObjectAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest");
	
	private static final MethodAccess GET_VM_LANG_ACCESS = new MethodAccess(BuiltInSelfTest.CRYPTO,  "com/ibm/oti/vm/VM.getVMLangAccess()Lcom/ibm/oti/vm/VMLangAccess;");
	private static final MethodAccess GET_EXT_CLASSLOADER = new MethodAccess(BuiltInSelfTest.CRYPTO,  "com/ibm/oti/vm/VMLangAccess.getExtClassLoader()Ljava/lang/ClassLoader;");
	
	/**
	 * This field is optional: the features hook checks isSupported before writing, so a runtime
	 * without the field is tolerated.
	 */
	private static final FieldAccess DISABLE_HARDWARE_ACCELERTION_FIELD = new FieldAccess(BuiltInSelfTest.CRYPTO,  "com/ibm/jit/crypto/JITFullHardwareDigest.disableHardwareAcceleration");
	
	
	/**
	 * Empty hook: no shared state is set up, because each digest object gets its backend in
	 * getCrypto.
	 */
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareDigest.<clinit>()V",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static void clinit(Tag tag, Class<?> clazz) {
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareDigest.digestFinal([BIIJ)V",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static void digestFinal(Tag tag, Object instance, byte[] in, int inOffset, int inLen, long length) {
		
		// The overall message length arrives as a separate long alongside the final chunk's offset
		// and length.
		getBackend(tag).digestFinal(in, inOffset, inLen, length);
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareDigest.update([BII)V",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static void update(Tag tag, Object instance, byte[] in, int inOffset, int inLen) {
		
		getBackend(tag).update(in, inOffset, inLen);
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareDigest.init([B)V",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static void init(Tag tag, Object instance, byte[] iv) {
		
		getBackend(tag).init(iv);
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareDigest.isSupportedByHardware(Ljava/lang/String;)Z",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static boolean isSupportedByHardware(Tag tag, Class<?> clazz, String algname) {
		
		return JITFullHardwareDigestBackend.isSupportedByHardware(algname);
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareDigest.getIV([BI)[B",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static byte[] getIV(Tag tag, Object instance, byte[] array, int arraySize) {
		
		return getBackend(tag).getIV(array, arraySize);
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareDigest.getState([BII)[B",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static byte[] getState(Tag tag, Object instance, byte[] array, int arraySize, int stateSize) {
		
		// The caller's array and both sizes pass through unchanged. The guest receives whatever
		// array the backend returns.
		return getBackend(tag).getState(array, arraySize, stateSize);
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareDigest.getIVSize()I",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static int getIVSize(Tag tag, Object instance) {
		
		return getBackend(tag).getIVSize();
		
	}
	
	@CallerSensitive
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITFullHardwareDigest.getDigest(Ljava/lang/String;)Lcom/ibm/jit/crypto/JITFullHardwareDigest;",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static Object getCrypto(Tag tag, Class<?> clazz, String algorithm) {
		
		// The loader of the class two frames up decides access. A null loader means the bootstrap
		// loader.
		ClassLoader caller = SunReflectionHandle.getCallerClass(null,null,2).getClassLoader();
		
		Object vmLangAccess = GET_VM_LANG_ACCESS.invoke(null);
		Object extClassLoader = GET_EXT_CLASSLOADER.invoke(vmLangAccess);
		
		// A null loader or the extension loader passes. Any other loader is refused before a
		// backend is requested.
		if ( caller != null && caller != extClassLoader )
			throw new SecurityException("com.ibm.jit.crypto.JITFullHardwareDigest");
		
		// When this returns null, nothing is allocated and null goes back to the guest.
		JITFullHardwareDigestBackend crypto = JITFullHardwareDigestBackend.getDigest(algorithm);
		
		if ( crypto != null ) {
			
			// The fresh guest object is tied to its backend only through the tag reference.
			Object result = DIGEST_ACCESS.allocateInstance();
			Tag t = TagAccessor.getTag(result);
			t.reference = crypto;
			return result;
			
		}
		
		return null;
		
	}
	
	/**
	 * Unlike the other hooks, this one gives no override flag or runtime list, so the annotation's
	 * defaults apply.
	 */
	@MethodHookFor(method="com/ibm/jit/crypto/JITFullHardwareDigest.getCryptoHardwareFeatures()I")
	public static int getCryptoHardwareFeatures(Tag tag, Object instance)	{
		
		// With a null receiver, the write sets the guest class's static disable flag when the
		// field exists. The result is 0 in either case.
		if ( DISABLE_HARDWARE_ACCELERTION_FIELD.isSupported() )
			DISABLE_HARDWARE_ACCELERTION_FIELD.setBoolean(null, true);
		
		return 0;
	
	}
	
	/**
	 * This is an unchecked cast. An unset reference makes the calling hook throw
	 * NullPointerException.
	 */
	private static JITFullHardwareDigestBackend getBackend(Tag tag) {
		return (JITFullHardwareDigestBackend) tag.reference;
	}
}
