/*
 * Wraps one object of the JDK's internal Kerberos configuration class and reaches its non-public
 * constructor and methods through reflective handles, each built once as a static field. Callers
 * create the wrapped object with newInstance, and every instance method then uses that object as
 * the receiver. The getDefault and getDefaultBooleanValue lookups ask JREInfo whether the host
 * runtime is Java 7, then pick either the older single-key methods or the newer String-path
 * methods.
 */
package valvirel.host.security;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class ConfigBackend {

	/**
	 * Stays null until newInstance runs, and every instance method below passes it as the
	 * receiver, so newInstance must be called first.
	 */
	private Object config = null;

	private static ConstructorAccess constructor = new ConstructorAccess(
	BuiltInSelfTest.REFLECTION,
	"sun/security/krb5/Config.<init>()V");

	/**
	 * Each handle string gives the class in slash form, then the method name after the dot, then
	 * its JVM descriptor; this one takes one String and returns a String.
	 */
	private static MethodAccess<String> methodGetDefault1 = new MethodAccess<String>(
	BuiltInSelfTest.REFLECTION,
	"sun/security/krb5/Config.getDefault(Ljava/lang/String;)Ljava/lang/String;");

	private static MethodAccess<String> methodGetDefault2 = new MethodAccess<String>(
	BuiltInSelfTest.REFLECTION,
	"sun/security/krb5/Config.getDefault(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");

	private static MethodAccess<Boolean> methodGetDefaultBooleanValue = new MethodAccess<Boolean>(
	BuiltInSelfTest.REFLECTION,
	"sun/security/krb5/Config.getDefaultBooleanValue(Ljava/lang/String;)Z");

	private static MethodAccess listTable = new MethodAccess(
	BuiltInSelfTest.REFLECTION,
	"sun/security/krb5/Config.listTable()V");

	private static MethodAccess<String> getDefaultRealm = new MethodAccess<String>(
	BuiltInSelfTest.REFLECTION,
	"sun/security/krb5/Config.getDefaultRealm()Ljava/lang/String;");

	private static MethodAccess<String> getKDCList = new MethodAccess<String>(
	BuiltInSelfTest.REFLECTION,
	"sun/security/krb5/Config.getKDCList(Ljava/lang/String;)Ljava/lang/String;");

	/**
	 * This handle takes a String[] path and serves get as well as the non-Java-7 branch of both
	 * getDefault overloads.
	 */
	private static MethodAccess<String> methodGet = new MethodAccess<String>(
	BuiltInSelfTest.REFLECTION,
	"sun/security/krb5/Config.get([Ljava/lang/String;)Ljava/lang/String;");

	private static MethodAccess<String> methodGetAll = new MethodAccess<String>(
	BuiltInSelfTest.REFLECTION,
	"sun/security/krb5/Config.getAll([Ljava/lang/String;)Ljava/lang/String;");

	private static MethodAccess<String> methodExists = new MethodAccess<String>(
	BuiltInSelfTest.REFLECTION,
	"sun/security/krb5/Config.exists([Ljava/lang/String;)Z");

	private static MethodAccess<Boolean> methodGetBooleanValue = new MethodAccess<Boolean>(
	BuiltInSelfTest.REFLECTION,
	"sun/security/krb5/Config.getBooleanValue([Ljava/lang/String;)Z");


	public ConfigBackend() {
	}

	public void newInstance() throws Exception {
		config = constructor.newInstance();
	}

	public void listTable() {
		listTable.invoke(config);
	}

	public String getDefaultRealm() throws Exception {
		return getDefaultRealm.invoke(config);
	}

	public String getKDCList(String realm) throws Exception {
		return getKDCList.invoke(config, realm);
	}

	@Override
	public String toString() {
		return config.toString();
	}

	public String getDefault(String key) {
		// Later runtimes have only the path form, so the key goes into a one-element array, and
		// that array is wrapped again so the target receives it as its single String[] argument.
		if(JREInfo.getHostInfo().isJava7())
			return methodGetDefault1.invokeOrString(null, config, key);
		else
			return methodGet.invokeOrString(null, config, new Object[]{new String[]{key}});
	}

	public String getDefault(String key, String section) {
		if(JREInfo.getHostInfo().isJava7())
			return methodGetDefault2.invokeOrString(null, config, key, section);
		else {
			// The section comes first in the path, so getDefault("kdc_timeout", "libdefaults")
			// becomes get({"libdefaults", "kdc_timeout"}), the reverse of the Java 7 argument
			// order.
			return methodGet.invokeOrString(null, config, new Object[]{new String[]{section, key}});
		}
	}

	public boolean getDefaultBooleanValue(String... args) {
		// On Java 7 only args[0] is forwarded and any further elements are dropped, so a call with
		// no arguments throws ArrayIndexOutOfBoundsException there; on other runtimes the whole
		// array is the path.
		if(JREInfo.getHostInfo().isJava7())
			 return methodGetDefaultBooleanValue.invokeOrBoolean(false, config, args[0]);
		else
			return methodGetBooleanValue.invokeOrBoolean(false, config, new Object[]{args});
	}

	public String get(String... args) {
		return methodGet.invokeOrString(null, config, new Object[]{args});
	}

	public String getAll(String... args) {
		return methodGetAll.invokeOrString(null, config, new Object[]{args});
	}

	public boolean exists(String... args) {
		return methodExists.invokeOrBoolean(false, config, new Object[]{args});
	}

	// windows stuff below...

	private final static MethodAccess<String> GET_WINDOWS_DIRECTORY = new MethodAccess<String>(
	BuiltInSelfTest.REFLECTION,
	"com/ibm/security/krb5/internal/Config.getWindowsDirectory(Z)Ljava/lang/String;");

	/**
	 * The target is static, so the receiver is null and the flag is boxed as its one argument.
	 */
	public static String getWindowsDirectory(boolean flag) {
		return GET_WINDOWS_DIRECTORY.invoke(null, Boolean.valueOf(flag));
	}
}
