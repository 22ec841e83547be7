/*
 * Builds two arrays of fully qualified class names used at boot: taint trampolines and string
 * hooks chosen by one flag, and a long ordered list of handle and hook classes chosen for a given
 * runtime, including some JDK classes such as java.lang.ClassLoader and java.util.Arrays. Neither
 * method keeps state, so they can be called in any order. Most entries of the boot list depend on
 * the JREInfo and OSInfo passed in. A few instead use process-wide checks: JREInfo.getHostInfo(),
 * FileBackend.isUnixFileSystem() and TLSUpgradeBackend.isTLSUpgrade().
 */
package valvirel.host;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.tainting.TaintDebugger;
import valvirel.host.io.FileBackend;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;

/**
 * Static helper that builds the class-name lists used at boot. Names are plain strings, so
 * building a list loads none of the classes it names. Each list keeps a fixed length and uses null
 * for entries that do not apply, so callers must skip nulls instead of expecting a packed array.
 */
public final class VCBootInfoHelper {

	/**
	 * Returns a new array on every call, so a caller may change it without affecting later calls.
	 * The length is always nine. The three test entries are null unless
	 * TaintDebugger.TEST_TAINTING is set. They sit between GuestTaintTrampolineImpl and the
	 * Common* trampolines, so turning the flag on or off never shifts the index of any other
	 * entry. ToStringHooks is always last.
	 */
	public static String[] getTaintImplClasses() {
		// Only the constant flag decides which entries are present. Nothing here depends on the
		// runtime being booted, unlike getOrderedBootClasses.
		return new String[] {
				"valvirel.handle.tainting.GuestTaintTrampolineImpl",
				TaintDebugger.TEST_TAINTING ? "valvirel.handle.tainting.GuestTestStringTrampolineImpl" : null,
				TaintDebugger.TEST_TAINTING ? "valvirel.core.tainting.TestStringBufferTrampolineImpl" : null,
				TaintDebugger.TEST_TAINTING ? "valvirel.core.tainting.TestStringBuilderTrampolineImpl" : null,
				"valvirel.handle.tainting.GuestStringTrampolineImpl",
				"valvirel.core.tainting.CommonStringBufferTrampolineImpl",
				"valvirel.core.tainting.CommonStringBuilderTrampolineImpl",
				"valvirel.core.tainting.CommonStringConstructorTrampolineImpl",
				"valvirel.handle.lang.ToStringHooks",
		};
	}

	// Entries are null where the class does not apply to the given runtime.
	public static String[] getOrderedBootClasses(final JREInfo JRE_INFO, final OSInfo OS_INFO) {
		// Both arguments are dereferenced, so neither may be null. Gates can be lower bounds
		// (isJava8Plus), upper bounds (isJava6Minus, isJava7Minus) or exact versions (isJava5,
		// isJava6); IBM and TLS entries also need isIBM or isTLSUpgrade. MathHooks checks the host
		// JRE rather than JRE_INFO. Preferences hooks are never null: exactly one of the Windows
		// or Unix names is used. The nested nio ternaries parse as isJava7Plus ? (windows ? W : U)
		// : null. For example, non-IBM Java 8 on Windows yields WindowsPathHooks, while
		// SunVMHandle, ResourceBundleHandle and every IBM entry become null.
		return new String[] {
				"valvirel.handle.lang.StringHooksForLunicore",
				JRE_INFO.isJava6Plus() ? "valvirel.handle.lang.StringHooksForLunicoreJava6Plus" : null,
				JRE_INFO.isJava5Plus() ? "valvirel.handle.lang.StringBuilderHooksForLunicore" : null,
				"valvirel.handle.lang.StringBufferHooksForLunicore",
				JRE_INFO.isSAP() ? "valvirel.handle.lang.SAPHooks" : null,
				"valvirel.handle.access.GuestAccessLoader",
				"valvirel.handle.env.GuestTrampolineLoader", "valvirel.handle.sun.UnsafeHooks",
				JRE_INFO.isJava8Plus() ? "valvirel.handle.sun.UnsafeHooksJava8Plus" : null,
				"valvirel.handle.lunicore.UnsupportedLunicoreHooks",
				JRE_INFO.isJava8Plus() ? "valvirel.handle.lunicore.CharSequenceHooks" : null,
				"valvirel.handle.lang.SunReflectionHandle",
				"valvirel.handle.lang.SunReflectionFactoryHooks",
				JRE_INFO.isJava5Plus() ? "valvirel.handle.sun.misc.JavaLangAccessHooks" : null,
				"valvirel.handle.sun.misc.SharedSecretsHooks",
				JRE_INFO.isJava5Plus() ? "valvirel.handle.sun.misc.SharedSecretsHooksJava5Plus" : null,
				"valvirel.handle.lang.ClassHandle",
				JRE_INFO.isJava5Plus() ? "valvirel.handle.lang.ClassHandleJava5Plus" : null,
				JRE_INFO.isJava8Plus() ? "valvirel.handle.lang.ClassHandleJava8Plus" : null,
				JRE_INFO.isJava5Plus() ? "valvirel.handle.lang.AnnotationHooks" : null,
				JRE_INFO.isJava8Plus() ? "valvirel.handle.lang.AnnotationHooksJava8Plus" : null,
				"valvirel.handle.lang.ThrowableHooks", "valvirel.handle.lang.IntegerHandle",
				JREInfo.getHostInfo().isJava11Plus() ? "valvirel.handle.lang.MathHooks" : null,
				"valvirel.handle.lang.CharacterHooks", "valvirel.handle.lang.ByteHandle",
				"valvirel.handle.lang.ShortHandle",
				"valvirel.handle.lang.ReflectHandle", "valvirel.handle.lang.LongHandle",
				"valvirel.handle.lang.BooleanHandle", "valvirel.handle.lang.SecurityManagerHandle",
				"valvirel.handle.lang.JavaAgentAccessor", "valvirel.handle.lang.JavaAgentHooks",
				JRE_INFO.isJava5Plus() ? "valvirel.handle.lang.JavaAgentHooksJava5Plus" : null,
				"valvirel.handle.lang.ProxyHooks",
				"valvirel.handle.lang.ReflectAccessHooks",
				JRE_INFO.isJava7Plus() ? "valvirel.handle.lang.invoke.InvokeDynamicHooks" : null,
				JRE_INFO.isJava8Plus() ? "valvirel.handle.lang.invoke.InvokeDynamicHooksJava8Plus" : null,
				"valvirel.handle.VC",
				"valvirel.handle.nio.channels.FileChannelHooks",
				"valvirel.handle.nio.NioBufferHooks", "valvirel.handle.nio.ByteBufferHooks",
				"valvirel.handle.nio.MappedByteBufferHooks",
				"valvirel.handle.nio.CharBufferHooks",
				"valvirel.handle.nio.FloatBufferHooks",
				"valvirel.handle.nio.IntBufferHooks",
				"valvirel.handle.nio.DoubleBufferHooks",
				"valvirel.handle.nio.ShortBufferHooks",
				"valvirel.handle.nio.LongBufferHooks",
				"valvirel.handle.nio.StringCharBufferHooks",
				"valvirel.handle.nio.HeapByteBufferHooks",
				"valvirel.handle.nio.HeapMappedByteBufferHooks",
				"valvirel.handle.nio.HeapCharBufferHooks",
				"valvirel.handle.nio.HeapDoubleBufferHooks",
				"valvirel.handle.nio.HeapFloatBufferHooks",
				"valvirel.handle.nio.HeapIntBufferHooks",
				"valvirel.handle.nio.HeapLongBufferHooks",
				"valvirel.handle.nio.HeapShortBufferHooks",
				"valvirel.handle.nio.DirectByteBufferHooks",
				"valvirel.handle.nio.DirectCharBufferHooks",
				"valvirel.handle.nio.DirectDoubleBufferHooks",
				"valvirel.handle.nio.DirectFloatBufferHooks",
				"valvirel.handle.nio.DirectIntBufferHooks",
				"valvirel.handle.nio.DirectLongBufferHooks", "valvirel.handle.nio.DirectShortBufferHooks",
				"valvirel.handle.lang.RuntimeHooks", "valvirel.handle.lang.SystemHooks",
				JRE_INFO.isJava5Plus() ? "valvirel.handle.lang.ProcessBuilderHooks" : null,
				"valvirel.handle.security.SeedGeneratorHooks", "valvirel.handle.security.AccessControllerHooks",
				"valvirel.handle.security.DoPrivilegedHooks", "valvirel.handle.security.DoPrivilegedCallerHooks",
				JRE_INFO.isJava6Plus() ? "valvirel.handle.security.DoPrivilegedCallerHooksJava6Plus" : null,
				JRE_INFO.isJava8Plus() ? "valvirel.handle.security.DoPrivilegedCallerHooksJava8Plus" : null,
				FileBackend.isUnixFileSystem() ? "valvirel.handle.com.sun.security.auth.module.UnixSystemHooks" : null,
				"valvirel.handle.security.ConfigHooks", "valvirel.handle.sql.DriverManagerHandle",
				"valvirel.handle.net.LinuxSocketOptionsHooks",
				"valvirel.handle.net.SolarisSocketOptionsHooks",
				"valvirel.handle.net.SocketImplFrontend",
				JRE_INFO.isJava6Plus() ? "valvirel.handle.net.InterfaceAddressHandle" : null,
				"valvirel.handle.net.ServerSocketImplFrontend",
				"valvirel.handle.net.InetAddressHandle",
				"valvirel.handle.net.NetworkInterfaceHandle", "valvirel.handle.net.DatagramSocketHandle",
				JRE_INFO.isJava7Plus() ? "valvirel.handle.net.DatagramSocketHandleJava7Plus" : null,
				"valvirel.handle.net.DatagramPacketHandle", "valvirel.handle.net.ServerSocketHandle",
				"valvirel.handle.net.SocketHandle",
				JRE_INFO.isJava5Plus() ? "valvirel.handle.net.SocketHandleJava5Plus" : null,
				"valvirel.handle.net.AuthenticatorHooks",
				JRE_INFO.isJava5Plus() ? "valvirel.handle.net.AuthenticatorHooksJava5Plus" : null,
				"valvirel.handle.net.URIHandle", "valvirel.handle.net.URLClassLoaderHooks",
				"valvirel.handle.net.URLHooks",
				TLSUpgradeBackend.isTLSUpgrade() && JRE_INFO.isJava6Minus() ? "valvirel.handle.net.ssl.TLSUpgradeHooks" : null,
				TLSUpgradeBackend.isTLSUpgrade() && (JRE_INFO.isJava5() || JRE_INFO.isJava6())
						? "valvirel.handle.net.ssl.SSLContextHooksJava5Plus" : null,
				TLSUpgradeBackend.isTLSUpgrade() && JRE_INFO.isJava6() ? "valvirel.handle.net.ssl.SSLSocketHandleJava6Plus" : null,
				JRE_INFO.isJava7Minus() ? "valvirel.handle.util.ResourceBundleHandle" : null,
				"valvirel.handle.util.concurrent.atomic.AtomicLongHandle",
				"valvirel.handle.util.concurrent.locks.LockSupportHooks",
				"valvirel.handle.util.zip.InflaterHooks",
				"valvirel.handle.util.zip.CRC32Hooks",
				"valvirel.handle.util.zip.ZipFileHooks",
				"valvirel.handle.util.zip.ZipEntryHooks",
				"valvirel.handle.util.zip.DeflaterHooks",
				"valvirel.handle.util.zip.Adler32Hooks", "valvirel.handle.util.TimeZoneHandle",
				"valvirel.handle.util.AbstractSetHooks",
				"valvirel.handle.util.AbstractMapHooks",
				JRE_INFO.isJava5Plus() ? "valvirel.handle.util.EnumMapHooks" : null,
				"valvirel.handle.util.HashtableHooks",
				"valvirel.handle.util.IdentityHashMapHooks",
				"valvirel.handle.text.BidiHandle",
				JRE_INFO.isJava6Plus() ? "valvirel.handle.io.ConsoleHandle" : null,
				"valvirel.handle.io.FileHandle",
				"valvirel.handle.io.FileInputStreamHandle",
				"valvirel.handle.io.FileOutputStreamHandle",
				"valvirel.handle.io.RandomAccessFileHandle", "valvirel.handle.io.ObjectStreamHandle",
				"valvirel.handle.io.CORBAHooks",
				"valvirel.handle.io.FileDescriptorHandle",
				JRE_INFO.isJava5Plus() ? "valvirel.handle.lang.management.ManagementHooks" : null,
				JRE_INFO.isJava6Plus() ? "valvirel.handle.lang.management.ManagementHooksJava6Plus" : null,
				JRE_INFO.isJava8Plus() ? "valvirel.handle.lang.management.ManagementHooksJava8Plus" : null,
				JRE_INFO.isJava6Minus() ? "valvirel.handle.lang.SunVMHandle" : null,
				"valvirel.handle.lang.CompilerHooks",
				"valvirel.handle.util.logging.FileHandlerHandle",
				OS_INFO.isCompatible(OSInfo.WINDOWS) ? "valvirel.handle.util.prefs.WindowsPreferencesHooks"
						: "valvirel.handle.util.prefs.UnixPreferencesHooks",
				"valvirel.handle.nio.channels.spi.SelectorProviderHooks",
				JRE_INFO.isJava7Plus() ? "valvirel.handle.nio.channels.spi.SelectorProviderHooksJava7Plus" : null,
				"valvirel.handle.nio.channels.SelectionKeyHandle",
				"valvirel.handle.nio.channels.spi.AbstractInteruptibleChannelHandle",
				"valvirel.handle.nio.BufferHooks",
				JRE_INFO.isJava5Plus() ? "valvirel.handle.lang.ProcessEnvironmentHooks" : null,
				"valvirel.handle.print.PrintServiceHandle", "valvirel.handle.print.PrintServiceLookupHandle",
				"valvirel.handle.security.RSAKeyPairGeneratorHandle",
				"valvirel.handle.security.RSAPublicKeyHandle", "valvirel.handle.security.RSASignatureHandle",
				"valvirel.handle.security.KeyStoreHandle", "valvirel.handle.security.KeyHandle",
				"valvirel.handle.security.RSACipherHandle",
				"valvirel.handle.security.SunECHooks",
				"valvirel.handle.awt.GraphicsHooks", "valvirel.handle.nio.channels.FileLockImplHooks",
				JRE_INFO.isJava7Plus() ? "valvirel.handle.nio.channels.FileLockImplHooksJava7Plus" : null,
				JRE_INFO.isJava7Plus() ? OS_INFO.isCompatible(OSInfo.WINDOWS) ? "valvirel.handle.nio.file.WindowsPathHooks"
						: "valvirel.handle.nio.file.UnixPathHooks" : null,
				JRE_INFO.isJava7Plus()
						? OS_INFO.isCompatible(OSInfo.WINDOWS) ? "valvirel.handle.nio.file.WindowsFileSystemProviderHooks"
								: "valvirel.handle.nio.file.UnixFileSystemProviderHooks"
						: null,
				JRE_INFO.isJava7Plus() ? OS_INFO.isCompatible(OSInfo.WINDOWS) ? "valvirel.handle.nio.file.WindowsFileSystemHooks"
						: "valvirel.handle.nio.file.UnixFileSystemHooks" : null,
				JRE_INFO.isJava7Plus()
						? OS_INFO.isCompatible(OSInfo.WINDOWS) ? "valvirel.handle.nio.file.WindowsDirectoryStreamHooks"
								: "valvirel.handle.nio.file.UnixDirectoryStreamHooks"
						: null,
				JRE_INFO.isJava7Plus() ? OS_INFO.isCompatible(OSInfo.WINDOWS) ? "valvirel.handle.nio.file.WindowsFileStoreHooks"
						: "valvirel.handle.nio.file.UnixFileStoreHooks" : null,
				JRE_INFO.isJava7Plus()
						? OS_INFO.isCompatible(OSInfo.WINDOWS) ? "valvirel.handle.nio.file.WindowsAttributeViewHooks"
								: "valvirel.handle.nio.file.UnixAttributeViewHooks"
						: null,
				JRE_INFO.isJava7Plus()
						? OS_INFO.isCompatible(OSInfo.WINDOWS)
								? "valvirel.handle.nio.channels.WindowsAsynchronousChannelProviderHooks"
								: "valvirel.handle.nio.channels.UnixAsynchronousChannelProviderHooks"
						: null,
				JRE_INFO.isJava7Plus()
						? OS_INFO.isCompatible(OSInfo.WINDOWS)
								? "valvirel.handle.nio.channels.WindowsAsynchronousChannelGroupHooks"
								: "valvirel.handle.nio.channels.UnixAsynchronousChannelGroupHooks"
						: null,
				JRE_INFO.isJava7Plus() ? "valvirel.handle.nio.channels.AsynchronousSocketChannelHooks" : null,
				JRE_INFO.isJava7Plus() ? "valvirel.handle.nio.channels.AsynchronousServerSocketChannelHooks" : null,
				JRE_INFO.isJava7Plus() ? "valvirel.handle.nio.channels.AsynchronousFileChannelHooks" : null,
				JRE_INFO.isJava7Plus() ? "valvirel.handle.nio.channels.FutureHooks" : null,
				"valvirel.handle.lang.ProcessHandle",
				"valvirel.handle.sun.PerfHooks",
				"valvirel.handle.lang.reflect.ArrayHooks",
				"valvirel.handle.VCBootHelper",
				"valvirel.handle.sun.MiscHandle",
				"valvirel.handle.sun.IOUtilHooks",
				JRE_INFO.isJava7Minus() ? "valvirel.handle.sun.rmi.server.MarshalInputStreamHandle" : null,
				"valvirel.handle.sun.misc.ClassLoaderUtilHooks",
				"valvirel.handle.sun.misc.URLClassPathHooks",
				"valvirel.handle.sun.net.NTLMAuthHooks",
				"valvirel.handle.sun.net.ResolverConfigurationHooks",
				"java.lang.ClassLoader", "java.lang.ClassLoader$BootstrapClassLoader", "java.lang.Package",
				"java.lang.Thread", "java.lang.ThreadGroup", "java.lang.Compiler",
				"valvirel.handle.lang.reflect.ReflectHelperHooks",
				JRE_INFO.isJava7Plus() ? "valvirel.handle.lang.reflect.ReflectHelperHooksJava7Plus" : null,
				JRE_INFO.isJava8Plus() ? "valvirel.handle.lang.reflect.ParameterHooks" : null,
				JRE_INFO.isJava8Plus() ? "valvirel.handle.lang.reflect.ExecutableHooks" : null,
				"valvirel.handle.lang.reflect.FieldHooks",
				JRE_INFO.isJava5Plus() ? "valvirel.handle.lang.reflect.FieldHooksJava5Plus" : null,
				JRE_INFO.isJava8Plus() ? "valvirel.handle.lang.reflect.FieldHooksJava8Plus" : null,
				"valvirel.handle.lang.reflect.MethodHooks",
				JRE_INFO.isJava5Plus() ? "valvirel.handle.lang.reflect.MethodHooksJava5Plus" : null,
				JRE_INFO.isJava8Plus() ? "valvirel.handle.lang.reflect.MethodHooksJava8Plus" : null,
				"valvirel.handle.lang.reflect.ConstructorHooks",
				JRE_INFO.isJava5Plus() ? "valvirel.handle.lang.reflect.ConstructorHooksJava5Plus" : null,
				JRE_INFO.isJava8Plus() ? "valvirel.handle.lang.reflect.ConstructorHooksJava8Plus" : null,
				"java.lang.ref.Reference", "java.lang.ref.PhantomReference",
				"java.lang.ref.ReferenceQueue", "java.lang.ref.SoftReference",
				"java.lang.ref.WeakReference", "java.security.AccessController",
				"valvirel.handle.harmony.lang.RuntimePermissionCollection",
				"valvirel.handle.harmony.vm.VMStack", "java.nio.Buffer",
				"valvirel.handle.util.ArraysHooks",
				"java.util.Arrays", "valvirel.handle.awt.JPEGImageDecoderImplHooks",
				"valvirel.handle.awt.JPEGImageEncoderImplHooks",
				"valvirel.handle.dynatrace.DynatraceHooks",
				"valvirel.handle.lunicore.LunicoreHelper",
				JRE_INFO.isJava6Plus() ? "valvirel.handle.lunicore.LunicoreHelperJava6Plus" : null,
				JRE_INFO.isJava7Plus() ? "valvirel.handle.lunicore.LunicoreHelperJava7Plus" : null,
				JRE_INFO.isJava8Plus() ? "valvirel.handle.lunicore.LunicoreHelperJava8Plus" : null,
				"valvirel.handle.sun.misc.SignalHooks",
				"valvirel.handle.beans.XMLDecoderHandle",
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus() ? "valvirel.handle.ibm.ComIbmHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus() ? "valvirel.handle.ibm.IBMManagementHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava8Plus() ? "valvirel.handle.ibm.IBMManagementInternalHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus() ? "valvirel.handle.com.ibm.jvm.TraceHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus() ? "valvirel.handle.com.ibm.net.SocketUtilHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus() ? "valvirel.handle.com.ibm.tools.attach.JavaSE.IPCHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus() ? "valvirel.handle.com.ibm.jit.crypto.JITFullHardwareCryptHooks"
						: null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus() ? "valvirel.handle.com.ibm.jit.crypto.JITFullHardwareDigestHooks"
						: null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus() ? "valvirel.handle.com.ibm.jit.crypto.JITAESCryptInHardwareHooks"
						: null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus() ? "valvirel.handle.com.ibm.jit.crypto.JITTRNGInHardwareHooks"
						: null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus() ? "valvirel.handle.com.ibm.jit.CryptoHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus() ? "valvirel.handle.com.ibm.jit.JITHelpersHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus() ? "valvirel.handle.com.ibm.jvm.DumpHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus() ? "valvirel.handle.com.ibm.security.auth.module.LinuxSystemHooks"
						: null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus() ? "valvirel.handle.com.ibm.oti.shared.SharedClassURLHelperImplHooks"
						: null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus()
						? "valvirel.handle.com.ibm.oti.shared.SharedClassURLClasspathHelperImplHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus()
						? "valvirel.handle.com.ibm.oti.shared.SharedClassTokenHelperImplHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus()
						? "valvirel.handle.com.ibm.oti.shared.SharedDataHelperImplHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus()
						? "valvirel.handle.com.ibm.oti.shared.SharedClassCacheInfoHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus()
						? "valvirel.handle.com.ibm.oti.shared.SharedClassUtilitiesHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus()
						? "valvirel.handle.com.ibm.lang.management.JvmCpuMonitorInfoHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus()
						? "valvirel.handle.com.ibm.virtualization.management.GuestOSProcessorUsageHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus()
						? "valvirel.handle.com.ibm.virtualization.management.GuestOSMemoryUsageHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava5Plus()
						? "valvirel.handle.com.ibm.virtualization.management.GuestOSHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava8Plus()
						? "valvirel.handle.com.ibm.virtualization.management.internal.GuestOSProcessorUsageHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava8Plus()
						? "valvirel.handle.com.ibm.virtualization.management.internal.GuestOSMemoryUsageHooks" : null,
				JRE_INFO.isIBM() && JRE_INFO.isJava8Plus()
						? "valvirel.handle.com.ibm.virtualization.management.internal.GuestOSHooks" : null, };
	}

}
