/*
 * Gives the host JVM one shared accessor, through which it reaches guest classes for Java Agent
 * instrumentation. A bytecode lookup skips kernel classes and any resource name that
 * BootstrapClassLoader.isObnonexResource accepts. It then reads the .class resource through the
 * class's own loader, or the system loader when there is none, and parses it into a ClassFileInfo.
 * That info is returned only when it is compatible with the loaded class. With the REFLECTION
 * self-test enabled, compatible class files are also checked against what reflection reports. Host
 * transform requests go to JavaAgentImpl when the JRE is Java 5 or later.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.utils.InputStreamUtils;
import valvirel.handle.VC;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.ClassLoaderProxy;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.AgentGuestAccessor;
import valvirel.host.zones.KernelClassVerifier;

/**
 * Methods exported to the host JVM to access classes in the Java Agent zone.
 *
 */
public final class JavaAgentAccessor extends AgentGuestAccessor
{
	/**
	 * Single instance, created at class initialization; the static getBytesForClass does its
	 * lookups through it.
	 */
	static final JavaAgentAccessor ACCESSOR = new JavaAgentAccessor();


	private JavaAgentAccessor()
	{
		// The base class is bound to the container reference supplied by VC.
		super(VC.getContainerReference());
	}


	//
	//
	// host to guest
	//
	//


	public byte[] transformClassFromHost(
			final String defaultName,
			final byte[] defaultByteCode,
			final int defaultOffset,
			final int defaultLength,
			final ClassLoaderProxy loader)
	{
		// On a JRE older than Java 5, no transformation is attempted.
		if (BootInfo.getJRE().isJava5Plus()) {
			invokeTransformClass(defaultName, defaultByteCode, defaultOffset, defaultLength, loader);
		}

		return null;
	}

	private static byte[] invokeTransformClass(String defaultName,
											   byte[] defaultByteCode,
											   int defaultOffset,
											   int defaultLength,
											   ClassLoaderProxy loader)
	{
		return JavaAgentImpl.invokeTransformClass(defaultName, defaultByteCode, defaultOffset, defaultLength, loader);
	}

	/**
	 * Called by host - get bytes for class from container, to allow host
	 * Java Agent instrumentation of guest classes.
	 * @param clazz the class
	 * @return bytes for class, or null
	 */
	public static byte[] getBytesForClass(final Class clazz)
	{
		// Every null case of the lookup (kernel class, excluded or missing resource, incompatible
		// file, any failure) becomes a null byte array here.
		final ClassFileInfo info = ACCESSOR.getBytecodeForClass(clazz);
		return info != null ? info.getBytesTrimmed() : null;
	}

	/**
	 * Get bytes for class.
	 * @param clazz class to find bytecode for.
	 * @return byte array or null if not found.
	 */
	public ClassFileInfo getBytecodeForClass(final Class clazz)
	{
		// Kernel classes are never exposed, whatever their loader holds.
		if (KernelClassVerifier.isKernelClass(clazz)) {
			return null;
		}

		// Turns the binary name into a resource path, e.g. java.util.Map$Entry becomes
		// java/util/Map$Entry.class; the nested-class '$' is kept.
		final String fileName = clazz.getName().replace('.', '/').concat(".class");
		if (BootstrapClassLoader.isObnonexResource(fileName, null)) {
			return null;
		}

		InputStream input = null;
		try {
			// A null loader means the resource is looked up through the system class loader.
			ClassLoader loader = ClassHandle.getClassLoaderSafe(clazz);
			if (loader != null) {
				input = loader.getResourceAsStream(fileName);
			}
			else {
				input = ClassLoader.getSystemResourceAsStream(fileName);
			}

			if (input == null) {
				return null;
			}

			// The stream is read to its end and closed.
			byte[] buffer = InputStreamUtils.getBytes(input);

			final ClassFileInfo info = new ClassFileInfo(buffer);
			// Compatibility is decided once and used both to gate the self-test and to choose the
			// result.
			final boolean isCompatible = info.isCompatible(clazz);

			// Anything the self-test throws is caught below and turns the lookup into null.
			if (isCompatible && BuiltInSelfTest.REFLECTION.isEnabled()) {
				testReflectionCompatibility(info, clazz);
			}

			if (isCompatible) {
				return info;
			}
			else {
				return null;
			}
		}
		catch (Throwable failed) {
		}

		// Reached after any Throwable from reading, parsing or self-testing, so failures appear to
		// the caller as "no bytecode".
		return null;
	}



	/**
	 * Compares the parsed class file with reflection: name, superclass, modifiers, interfaces,
	 * then fields, methods and constructors, by count and then one by one. Each mismatch is
	 * reported through BuiltInSelfTest.REFLECTION.fail with a message naming the check.
	 */
	private static void testReflectionCompatibility(final ClassFileInfo codeInfo, final Class clazz)
			throws Exception
	{
		if (!codeInfo.isName(clazz) || !codeInfo.isSuperclass(clazz.getSuperclass())) {
			BuiltInSelfTest.REFLECTION.fail("class or superclass do not match");
		}

		if (!codeInfo.isModifiers(clazz.getModifiers())) {
			BuiltInSelfTest.REFLECTION.fail("class modifiers do not match");
		}

		if (!codeInfo.hasInterfaces(clazz.getInterfaces())) {
			BuiltInSelfTest.REFLECTION.fail("interfaces do not match");
		}

		// test fields: compare j.l.Class and internal info exactly
		final Field[] fields = clazz.getDeclaredFields();
		if (codeInfo.getFieldCount() != fields.length) {
			BuiltInSelfTest.REFLECTION.fail("count of fields does not match");
		}

		// A single MemberInfo is reused as the search key and is reset with set for each field,
		// method or constructor.
		MemberInfo searchFor = new MemberInfo();
		MemberInfo members = codeInfo.getFieldInfo();

		for (Field field : fields) {
			searchFor.set(field.getName(), field.getType());

			if (!members.hasMember(searchFor)) {
				BuiltInSelfTest.REFLECTION.fail("extra field in j.l.Class");
			}

			if (!codeInfo.isFieldModifiers(searchFor, field.getModifiers())) {
				BuiltInSelfTest.REFLECTION.fail("field access flags do not match");
			}
		}

		// test methods: check j.l.Class methods are all present/correct
		// in internal info (take care around <clinit>)
		final Method[] methods = clazz.getDeclaredMethods();
		final Constructor[] constructors = clazz.getDeclaredConstructors();
		// Reflection lists neither the static initializer among declared methods nor among
		// constructors, so it is counted separately. For example, 3 methods, 1 constructor and a
		// <clinit> in the class file make 5, which must equal getMethodCount.
		int clazzMethodCount = methods.length + constructors.length;

		members = codeInfo.getMethodInfo();
		if (members != null && members.hasMember("<clinit>", "()V")) {
			clazzMethodCount++;
		}

		if (codeInfo.getMethodCount() != clazzMethodCount) {
			BuiltInSelfTest.REFLECTION.fail("count of methods does not match");
		}

		for (Method method : methods) {
			searchFor.set(method.getName(), method.getParameterTypes(), method.getReturnType());

			if (!members.hasMember(searchFor)) {
				BuiltInSelfTest.REFLECTION.fail("extra method in j.l.Class");
			}

			if (!codeInfo.isMethodModifiers(searchFor, method.getModifiers())) {
				BuiltInSelfTest.REFLECTION.fail("method access flags do not match");
			}
		}

		for (Constructor con : constructors) {
			// Constructors are matched by parameter types alone, since they have no name or return
			// type to compare.
			searchFor.set(con.getParameterTypes());

			if (!members.hasMember(searchFor)) {
				BuiltInSelfTest.REFLECTION.fail("extra constructor in j.l.Class");
			}

			if (!codeInfo.isMethodModifiers(searchFor, con.getModifiers())) {
				BuiltInSelfTest.REFLECTION.fail("constructor access flags do not match");
			}
		}
	}

	/**
	 * Reads ClassLoader's bootstrapClassLoader and attachedBackend fields directly and returns
	 * them as they are.
	 */
	@Inaccessible
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
	{
		static ClassLoader getBootstrapClassLoader()
		{
			return ClassLoader.bootstrapClassLoader;
		}

		static ClassLoaderBackend getBackend(ClassLoader loader)
		{
			return loader.attachedBackend;
		}
	}
}
