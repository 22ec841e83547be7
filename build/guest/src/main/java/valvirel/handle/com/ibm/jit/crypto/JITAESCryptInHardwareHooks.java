/*
 * Routes the guest's hardware AES class to a host-side backend. The class-initializer hook creates
 * one guest instance and stores it in the guest's static crypto field and in this class's field.
 * It then attaches a new backend to that instance through its tag. Key expansion, block encryption
 * and the support query each fetch the backend from the tag they receive. getCrypto hands out the
 * single instance only to bootstrap or extension-loader callers.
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
import valvirel.host.com.ibm.jit.crypto.JITAESCryptInHardwareBackend;

import sun.reflect.CallerSensitive;

@Inaccessible
public class JITAESCryptInHardwareHooks {

	private static final ObjectAccess CRYPTO_ACCESS = new ObjectAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware");
	private static final FieldAccess CRYPTO_FIELD = new FieldAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.crypto");
	
	private static final MethodAccess GET_VM_LANG_ACCESS = new MethodAccess(BuiltInSelfTest.CRYPTO,  "com/ibm/oti/vm/VM.getVMLangAccess()Lcom/ibm/oti/vm/VMLangAccess;");
	private static final MethodAccess GET_EXT_CLASSLOADER = new MethodAccess(BuiltInSelfTest.CRYPTO,  "com/ibm/oti/vm/VMLangAccess.getExtClassLoader()Ljava/lang/ClassLoader;");
	
	/**
	 * Holds the single guest instance made by clinit. It stays null until clinit runs, so
	 * getCrypto would return null before then.
	 */
	private static Object crypto;
	
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITAESCryptInHardware.<clinit>()V",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static void clinit(Tag tag, Class<?> clazz) {
		
		// The same object is written to the guest's static field and kept here, so getCrypto can
		// return it without reading the field back.
		crypto = CRYPTO_ACCESS.allocateInstance();
		CRYPTO_FIELD.setObject(null, crypto);
		
		// The backend hangs off the instance's tag. Every later instance hook depends on the tag
		// it receives carrying this reference.
		Tag t = TagAccessor.getTag(crypto);
		t.reference = JITAESCryptInHardwareBackend.newCrypto();
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITAESCryptInHardware.expandAESKeyInHardware([B[II)Z",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static boolean expandAESKeyInHardware(Tag tag, Object instance, byte[] key, int[] keySched, int keySize) {
		
		return getBackend(tag).expandAESKeyInHardware(key, keySched, keySize);
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITAESCryptInHardware.doAESInHardware([BII[BI[IIZ)Z",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static boolean doAESInHardware(Tag tag, Object instance, byte[] in, int inOffset, int inLen, byte[] out, int outLen, int[] keySched, int keySize, boolean enc) {
		
		return getBackend(tag).doAESInHardware(in, inOffset, inLen, out, outLen, keySched, keySize, enc);
		
	}
	
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITAESCryptInHardware.isAESSupportedByHardwareImpl()Z",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static boolean isAESSupportedByHardware(Tag tag, Object instance) {
		
		return getBackend(tag).isAESSupportedByHardwareImpl();
		
	}
	
	@CallerSensitive
	@MethodHookFor(override=false,method="com/ibm/jit/crypto/JITAESCryptInHardware.getCrypto()Lcom/ibm/jit/crypto/JITAESCryptInHardware;",jre={JREInfo.IBM_5,JREInfo.IBM_6,JREInfo.IBM_7,JREInfo.IBM_8})
	public static Object getCrypto(Tag tag, Class<?> clazz) {
		
		// The loader of the class two frames up decides access. A null loader means the bootstrap
		// loader.
		ClassLoader caller = SunReflectionHandle.getCallerClass(null,null,2).getClassLoader();
		
		Object vmLangAccess = GET_VM_LANG_ACCESS.invoke(null);
		Object extClassLoader = GET_EXT_CLASSLOADER.invoke(vmLangAccess);
		
		// Only bootstrap-loaded or extension-loaded callers get the instance. Any other loader
		// gets a SecurityException naming the guest class.
		if ( caller == null || caller == extClassLoader )
			return crypto;
		else
			throw new SecurityException("com.ibm.jit.crypto.JITAESCryptInHardware");
		
	}
	
	/**
	 * This is an unchecked cast. An unset reference makes the delegating hook throw
	 * NullPointerException, and a reference of another type throws ClassCastException.
	 */
	private static JITAESCryptInHardwareBackend getBackend(Tag tag) {
		return (JITAESCryptInHardwareBackend) tag.reference;
	}
}
