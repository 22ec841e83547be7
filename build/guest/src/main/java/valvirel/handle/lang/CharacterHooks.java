/*
 * Picks one Character handle variant when this class initializes and hands that class to
 * ClassBackend.initializeClassForGuest. The Java 4 check comes first. Next, the
 * CharacterData-backed variant is chosen only when both CharacterData and its of(I) method are
 * available. In all other cases the Java 5/6 variant is used.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.ClassBackend;

/**
 * Initializes the CharacterHandle variant that fits the current JRE.
 */
@Inaccessible
public final class CharacterHooks {

	static {
		if (BootInfo.getJRE().isJava4()) {
			// Java 4 version
			Class clazz = new ObjectAccess(ProGuardNames.valvirel_handle_lang_CharacterHandleJava4.replace('.', '/')).getType();
			ClassBackend.initializeClassForGuest(clazz);
		} else
		if (new ObjectAccess("java/lang/CharacterData").isSupported() &&
			new MethodAccess("java/lang/CharacterData.of(I)Ljava/lang/CharacterData;").isSupported()) {
			// Java 7+ version, backed by CharacterData
			Class clazz = new ObjectAccess(ProGuardNames.valvirel_handle_lang_CharacterHandleJava7Plus.replace('.', '/')).getType();
			ClassBackend.initializeClassForGuest(clazz);
		} else {
			// Common Java 5/6-compatible version
			Class clazz = new ObjectAccess(ProGuardNames.valvirel_handle_lang_CharacterHandleJava5Plus.replace('.', '/')).getType();
			ClassBackend.initializeClassForGuest(clazz);
		}
	}
}
