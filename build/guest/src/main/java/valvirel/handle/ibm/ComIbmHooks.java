/*
 * Supplies replacement implementations for internal and native methods of an IBM-family JRE. Each
 * method is registered through a MethodHookFor or EnterHookFor annotation, which names the target
 * method by internal name and descriptor and limits it to the listed JRE versions. The static
 * __post_init_class setup returns at once unless the host is IBM; otherwise it installs a VMAccess
 * object, hands the extension class loader to VMAccess and, on IBM 6, loads a policy class. Most
 * hooks forward to ComIbmBackend, answer through SunReflectionHandle and ClassHandle, or return
 * fixed values. Three static fields hold field accessors shared across calls, and loadAgentLibrary
 * keeps per-tag state in tag.reference.
 */
package valvirel.handle.ibm;

import sylara.unsafe.Inaccessible;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.channels.SocketChannel;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.io.ObjectStreamHandle;
import valvirel.handle.lang.ClassHandle;
import valvirel.handle.lang.SunReflectionHandle;
import valvirel.handle.nio.channels.SocketChannelImplJava4Plus;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ibm.ComIbmBackend;
import valvirel.host.jvc.BootInfo;

@Inaccessible
public final class ComIbmHooks
{
	/**
	 * Runs its steps in order: store a new VMAccess instance into VM.javalangVMaccess, find the
	 * extension class loader and pass it to VMAccess.setExtClassLoader, then on IBM 6 load a
	 * policy class. Each reflective step runs only when its accessor reports supported, so a
	 * missing member skips that step and the others still run.
	 */
	private static void __post_init_class() throws Exception
	{
		// Every accessor below names an IBM-only class, field or method, so non-IBM hosts leave
		// this method at once.
		if (!JREInfo.getHostInfo().isIBM())
		{
			return;
		}
		
		ObjectAccess vmAccess = new ObjectAccess(BuiltInSelfTest.REFLECTION, "java.lang.VMAccess");
		FieldAccess vmField = new FieldAccess(BuiltInSelfTest.REFLECTION, "com/ibm/oti/vm/VM.javalangVMaccess");
		// The object is allocated and stored only when both the class and the field are supported;
		// otherwise the field keeps its current value.
		if (vmAccess.isSupported() && vmField.isSupported())
		{
			Object vmImpl = vmAccess.allocateInstance();
			vmField.setObject(null, vmImpl);
		}
		
		// walk up from the system class loader to the extension class loader
		ObjectAccess extClassLoader = new ObjectAccess("sun/misc/Launcher$ExtClassLoader");
		ClassLoader loader;
		// The loop body is empty and all the work is in the header. It follows parent links from
		// the system loader until it reaches an ExtClassLoader or runs off the chain at null. For
		// example, the chain system then ext stops at the second loader.
		for (loader = ClassLoader.getSystemClassLoader(); loader != null && !extClassLoader.isInstanceOf(loader); loader = loader.getParent())
		{
		}
		// A null loader here means the chain held no ExtClassLoader, and the failure is reported
		// under the REFLECTION self-test category.
		if (loader == null)
		{
			BuiltInSelfTest.REFLECTION.fail("Could not find ExtClassLoader");
		}
		MethodAccess setExtClassLoader = new MethodAccess(BuiltInSelfTest.REFLECTION, "java/lang/VMAccess.setExtClassLoader(Ljava/lang/ClassLoader;)V");
		if (setExtClassLoader.isSupported())
		{
			// The target is static, so the receiver is null; the argument array holds the loader
			// found by the loop.
			setExtClassLoader.invoke(null, new Object[] {loader});
		}
		
		// This step checks the JRE reported by BootInfo, not the host info tested at the top of
		// the method.
		if (BootInfo.getJRE() == JREInfo.IBM_6)
		{
			BootstrapClassLoader.getBootstrapClassLoader().loadGuestClass("org.apache.harmony.security.fortress.DefaultPolicy", false);
		}
	}
	
	/**
	 * Gets the result through getClassLoaderSafe rather than Class.getClassLoader; thisRef is not
	 * read.
	 */
	@MethodHookFor(override = false, method = "java/lang/VMAccess.getClassloader(Ljava/lang/Class;)Ljava/lang/ClassLoader;", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static ClassLoader getClassloader(Tag tag, Object thisRef, Class<?> clazz)
	{
		return ClassHandle.getClassLoaderSafe(clazz);
	}
	
	/**
	 * The incoming class is ignored. The lookup is delegated to ObjectStreamHandle with a null
	 * first argument and ObjectInputStream.class as context.
	 */
	@MethodHookFor(override = false, method = "com/ibm/oti/vm/ORBVMHelpers.LatestUserDefinedLoader()Ljava/lang/ClassLoader;", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static ClassLoader LatestUserDefinedLoader(Tag tag, final Class<?> ignore)
	{
		return ObjectStreamHandle.latestUserDefinedLoader(null, ObjectInputStream.class);
	}

	/**
	 * Always reports the aggressive option as off, whatever the command line holds.
	 */
	@MethodHookFor(override = false, method = "java/lang/J9VMInternals.isXaggressiveImpl()Z", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static boolean isXaggressiveImpl(Tag tag, final Class<?> ignore)
	{
		return false;
	}

	/**
	 * Reads the static application class loader field; getStackClassLoader uses it only when there
	 * is no system class loader.
	 */
	private static final FieldAccess<ClassLoader> APPLICATION_CLASSLOADER = new FieldAccess<ClassLoader>(BuiltInSelfTest.CLASSLOADING, "com/ibm/jvm/ClassLoader.applicationClassLoader");
	/**
	 * Stays null until getFileDescriptor first sees a SocketChannelImplJava4Plus, and is reused
	 * after that.
	 */
	private static FieldAccess fdValAccess;
	
	/**
	 * The depth argument is never read. The result is the parent of the system loader, or of the
	 * application loader when the system loader is null, rather than a loader taken from the
	 * stack.
	 */
	@MethodHookFor(method = "com/ibm/oti/vm/VM.getStackClassLoader(I)Ljava/lang/ClassLoader;", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static ClassLoader getStackClassLoader(Tag tag, final Class<?> ignore, int depth)
	{
		// no system class loader available: fall back to the application class loader
		if (ClassLoader.getSystemClassLoader() == null)
		{
			return APPLICATION_CLASSLOADER.getObject(null).getParent();
		}
		return ClassLoader.getSystemClassLoader().getParent();
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.getVMArgs()[Ljava/lang/String;", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static String[] getVMArgs(Tag tag, final Class<?> ignore)
	{
		return ComIbmBackend.getVMArgs();
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.getStackClass(I)Ljava/lang/Class;", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static Class<?> getStackClass(Tag tag, final Class<?> ignore, int depth)
	{
		// Shifts the requested depth by two before the lookup, so depth 0 asks for frame 2 and
		// depth 1 for frame 3. VM_getStackClassLoader shifts by one instead.
		return SunReflectionHandle.getCallerClass(tag, ignore, depth + 2);
	}

	@MethodHookFor(method = "com/ibm/oti/vm/VM.getNonBootstrapClassLoader()Ljava/lang/ClassLoader;", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static ClassLoader getNonBootstrapClassLoader(Tag tag, final Class<?> ignore)
	{
		// first caller class whose loader is not the bootstrap loader
		Class<?>[] classes = SunReflectionHandle.getCallerClasses(2);
		// The result is null both when no caller array comes back and when every caller class has
		// a null loader.
		if (classes != null)
		{
			for (Class<?> clazz : classes)
			{
				ClassLoader cl = ClassHandle.getClassLoaderSafe(clazz);

				// A null loader marks a bootstrap class and is skipped, so the first caller in
				// stack order with a real loader wins.
				if (cl != null)
				{
					return cl;
				}
			}
		}
		return null;
	}
	
	/**
	 * Accepts the call and does nothing; neither the loader nor the two flags are read.
	 */
	@MethodHookFor(method = "com/ibm/oti/vm/VM.initializeClassLoader(Ljava/lang/ClassLoader;ZZ)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void initializeClassLoader(Tag tag, final Class<?> ignore, ClassLoader classLoader, boolean b1, boolean b2)
	{
		
	}

	@MethodHookFor(method = "com/ibm/oti/vm/VM.findClassOrNull(Ljava/lang/String;Ljava/lang/ClassLoader;)Ljava/lang/Class;", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static Class<?> findClassOrNull(Tag tag, final Class<?> ignore, String className, ClassLoader classLoader)
	{
		try
		{
			// Passing false loads the class without initialising it. Only ClassNotFoundException
			// becomes null; any other exception propagates to the caller.
			return ClassHandle.forName(className, false, classLoader);
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
	}

	@MethodHookFor(method = "com/ibm/oti/vm/VM.dumpString(Ljava/lang/String;)V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void dumpString(Tag tag, final Class<?> ignore, String string)
	{
		// Uses print, not println, so no line break is added, and the text goes to whatever
		// System.out is at the time of the call.
		System.out.print(string);
	}

    /**
     * This hook and the next two return -1 for the index, the entry type and the count, and
     * getPathFromClassPath returns an empty array, so no class-path details are reported.
     */
    @MethodHookFor(method = "com/ibm/oti/vm/VM.getCPIndexImpl(Ljava/lang/Class;)I", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int getCPIndexImpl(Tag tag, final Class<?> ignore, Class<?> clazz)
    {
        return -1;
    }
    
    @MethodHookFor(method = "com/ibm/oti/vm/VM.getClassPathEntryType(Ljava/lang/Object;I)I", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int getClassPathEntryType(Tag tag, final Class<?> ignore, Object classpathRef, int index)
    {
    	return -1;
    }
    
    @MethodHookFor(method = "com/ibm/oti/vm/VM.getClassPathCount()I", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static int getClassPathCount(Tag tag, final Class<?> ignore)
    {
    	return -1;
    }
    
    @MethodHookFor(method = "com/ibm/oti/vm/VM.getPathFromClassPath(I)[B", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
    public static byte[] getPathFromClassPath(Tag tag, final Class<?> ignore, int index)
    {
    	// Returns a new empty array for any index, never null.
    	return new byte[0];
    }
    
	/**
	 * Both garbage-collection requests forward to ComIbmBackend with no arguments.
	 */
	@MethodHookFor(method = "com/ibm/oti/vm/VM.localGC()V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void localGC(Tag tag, final Class<?> ignore)
	{
		ComIbmBackend.localGC();
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.globalGC()V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void globalGC(Tag tag, final Class<?> ignore)
	{
		ComIbmBackend.globalGC();
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.runFinalization()V", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void runFinalization(Tag tag, final Class<?> ignore)
	{
		// intentional no-op
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.useNatives()Z", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static boolean useNatives(Tag tag, final Class<?> ignore)
	{
		return ComIbmBackend.useNatives();
	}
	
    /**
     * Always true, independent of any option or setting.
     */
    @MethodHookFor(method = "com/ibm/oti/vm/VM.enableJIT()Z", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static boolean enableJIT(Tag tag, final Class<?> ignore)
	{
		return true; 
	}
	
    @MethodHookFor(method = "com/ibm/oti/vm/VM.removeStringDuplicates()I", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static int removeStringDuplicates(Tag tag, final Class<?> ignore)
	{
		return 0; // we do not dedupe guest strings
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.getClassNameImpl(Ljava/lang/Class;)Ljava/lang/String;", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static String getClassNameImpl(Tag tag, final Class<?> ignore, Class<?> declaringClass)
	{
		// Uses the host Class.getName, so a null class throws NullPointerException.
		return declaringClass.getName();
	}
	
	/**
	 * From here on, many hooks use JREInfo.ANY_IBM instead of listing IBM_5 to IBM_8.
	 */
	@MethodHookFor(method = "com/ibm/oti/vm/VM.isBootstrapClassLoader(Ljava/lang/ClassLoader;)Z", jre = JREInfo.ANY_IBM)
	public static boolean isBootstrapClassLoader(Tag tag, final Class<?> ignore, java.lang.ClassLoader classLoader)
	{
		return classLoader == null; // null stands for the bootstrap class loader
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.allInstances(Ljava/lang/Class;[Ljava/lang/Object;)I", jre = JREInfo.ANY_IBM)
	public static int allInstances(Tag tag, final Class<?> ignore, Class<?> clazz, Object[] objects)
	{
		// The class and the caller's array are passed unchanged, and the count returned is
		// whatever the backend reports.
		return ComIbmBackend.allInstances(clazz, objects);
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.markCurrentThreadAsSystemImpl()I", jre = JREInfo.ANY_IBM)
	public static int markCurrentThreadAsSystemImpl(Tag tag, final Class<?> ignore)
	{
		return ComIbmBackend.markCurrentThreadAsSystemImpl();
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.setCommonData(Ljava/lang/String;Ljava/lang/String;)I", jre = JREInfo.ANY_IBM)
	public static int setCommonData(Tag tag, final Class<?> ignore, String env, String commonData)
	{
		return ComIbmBackend.setCommonData(env, commonData);
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.getProcessId()J", jre = JREInfo.ANY_IBM)
	public static long getProcessId(Tag tag, final Class<?> ignore)
	{
		return ComIbmBackend.getProcessId();
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.getUid()J", jre = JREInfo.ANY_IBM)
	public static long getUid(Tag tag, final Class<?> ignore)
	{
		return ComIbmBackend.getUid();
	}
	
	/**
	 * Sharing is reported as disabled at every level: this query and both Impl variants below
	 * return false.
	 */
	@MethodHookFor(method = "com/ibm/oti/shared/Shared.isSharingEnabled()Z", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static boolean isSharingEnabled(Tag tag, final Class<?> ignore)
	{
		return false;
	} 
	
	/**
	 * Unlike isSharingEnabled, this hook and the next carry override = false, as the VMAccess and
	 * ORBVMHelpers hooks above do.
	 */
	@MethodHookFor(override = false, method = "com/ibm/oti/shared/Shared.isSharingEnabledImpl()Z", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static boolean isSharingEnabledImpl(Tag tag, final Class<?> ignore)
	{
		return false;
	}

	@MethodHookFor(override = false, method = "com/ibm/oti/shared/Shared.isNonBootSharingEnabledImpl()Z", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static boolean isNonBootSharingEnabledImpl(Tag tag, final Class<?> ignore)
	{
		return false;
	}
	
	@MethodHookFor(method = "com/ibm/jvm/ClassLoader.getClassContext()[Ljava/lang/Class;", jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static Class<?>[] getClassContext(Tag tag, final Class<?> ignore)
	{
		// Asks for the caller classes with argument 0, whereas getNonBootstrapClassLoader passes
		// 2.
		return SunReflectionHandle.getCallerClasses(0);
	}
	
	/**
	 * Registered only for IBM 8, and it does nothing when called.
	 */
	@MethodHookFor(method = "java/util/stream/IntPipeline.promoteGPUCompile()V", jre = JREInfo.IBM_8)
	public static void promoteGPUCompile(Tag tag, final Class<?> ignore)
	{
		// intentional no-op
	}
	
	/**
	 * The mark hook returns the backend's long value, and the unmark hook below hands a long back
	 * to the backend unchanged.
	 */
	@MethodHookFor(method = "com/ibm/rmi/io/IIOPInputStream$LUDCLStackWalkOptimizer.LUDCLMarkFrame()J", jre = JREInfo.ANY_IBM)
	public static long LUDCLMarkFrame(Tag tag, final Class<?> ignore)
	{
		return ComIbmBackend.LUDCLMarkFrame();
	}
	
	@MethodHookFor(method = "com/ibm/rmi/io/IIOPInputStream$LUDCLStackWalkOptimizer.LUDCLUnmarkFrame(J)V", jre = JREInfo.ANY_IBM)
	public static void LUDCLUnmarkFrame(Tag tag, final Class<?> ignore, long l)
	{
		ComIbmBackend.LUDCLUnmarkFrame(l);
	}

	/**
	 * Returns the native fd of our own socket channel implementation; other channels run the original method.
	 */
	@EnterHookFor(method = "com/ibm/nio/NIOUtils.getFileDescriptor(Ljava/nio/channels/SocketChannel;)J", jre = JREInfo.ANY_IBM)
	public static Action getFileDescriptor(Tag tag, final Class<?> ignore, SocketChannel chan)
	{
		if (chan instanceof SocketChannelImplJava4Plus)
		{
			if (fdValAccess == null)
			{
				// Builds the internal field name by turning dots into slashes and appending
				// .fdVal, so a.b.C becomes a/b/C.fdVal. assertSupported runs only once, when the
				// accessor is first built.
				fdValAccess = new FieldAccess(SocketChannelImplJava4Plus.class.getName().replace('.', '/') + ".fdVal");
				fdValAccess.assertSupported();
			}
			// The int read from fdVal becomes the result of the long-returning target method.
			return new ReturnAction(fdValAccess.getInt(chan));
		}
		return Action.NOP;
	}

	@MethodHookFor(method = "org/apache/harmony/kernel/vm/VM.getStackClassLoader(I)Ljava/lang/ClassLoader;", jre = JREInfo.ANY_IBM)
	public static ClassLoader VM_getStackClassLoader(Tag tag, final Class<?> ignore, int depth)
	{
		// Shifts the depth by one and passes a null tag and class, so depth 0 asks for frame 1 and
		// depth 2 for frame 3.
		Class<?> clazz = SunReflectionHandle.getCallerClass(null, null, depth + 1);
		// When there is no caller at that depth, the result is null instead of an exception.
		return clazz != null ? ClassHandle.getClassLoaderSafe(clazz) : null;
	}
	
	@MethodHookFor(method = "com/ibm/oti/shared/SharedClassStatistics.maxSizeBytes()J", jre = JREInfo.ANY_IBM)
	public static long maxSizeBytes(Tag tag, final Class<?> ignore)
	{
		// Forwards to maxSizeBytesImpl, while freeSpaceBytes below forwards to a method of the
		// same name.
		return ComIbmBackend.maxSizeBytesImpl();
	}
	
	@MethodHookFor(method = "com/ibm/oti/shared/SharedClassStatistics.freeSpaceBytes()J", jre = JREInfo.ANY_IBM)
	public static long freeSpaceBytes(Tag tag, final Class<?> ignore)
	{
		return ComIbmBackend.freeSpaceBytes();
	}
	
	/**
	 * Receives the object as its second argument instead of a class and leaves it untouched.
	 */
	@MethodHookFor(method = "com/ibm/jvm/Stats.getStats()V", jre = JREInfo.ANY_IBM)
	public static void getStats(Tag tag, final Object impl)
	{
		// intentional no-op
	}

	@MethodHookFor(method = "com/ibm/oti/util/Util.convertFromUTF8([BII)Ljava/lang/String;", jre = JREInfo.ANY_IBM)
	public static String convertFromUTF8(Tag tag, final Class<?> ignoreCls, byte[] utfBytes, int offset, int size) throws IOException
	{
		// Offset and size are passed through unchecked, and any IOException from the backend
		// reaches the caller.
		return ComIbmBackend.convertFromUTF8(utfBytes, offset, size);
	}
	
	/**
	 * The jar bytes are never read, and every call returns 0.
	 */
	@MethodHookFor(method = "com/ibm/oti/vm/BootstrapClassLoader.addJar([B)I", jre = JREInfo.ANY_IBM)
	public static int addJar(Tag tag, final Object impl, byte[] jar)
	{
		return 0;
	}
	

	@MethodHookFor(method = "com/ibm/misc/SignalDispatcher.<clinit>()V", jre = JREInfo.ANY_IBM)
	public static void SignalDispatcher_clinit(Tag tag, final Class<?> ignore)
	{
		// intentional no-op
	}

    /**
     * This hook and the SignalDispatcher hooks after it pass the signal number and handler
     * arguments straight to ComIbmBackend and return its result.
     */
    @MethodHookFor(method = "com/ibm/misc/SignalDispatcher.signalInUse(I)Z", jre = JREInfo.ANY_IBM)
	public static boolean signalInUse(Tag tag, final Class<?> ignore, int signum)
	{
    	return ComIbmBackend.signalInUse(signum); 
	}
    

    @MethodHookFor(method = "com/ibm/misc/SignalDispatcher.installSignalHandler(IJZ)J", jre = JREInfo.ANY_IBM)
	public static long installSignalHandler(Tag tag, final Class<?> ignore, int signum, long newHandler, boolean griefImplemented)
	{
		return ComIbmBackend.installSignalHandler(signum, newHandler, griefImplemented);
	}
    

    @MethodHookFor(method = "com/ibm/misc/SignalDispatcher.raise(I)V", jre = JREInfo.ANY_IBM)
	public static void raise(Tag tag, final Class<?> ignore, int signum)
	{
		ComIbmBackend.raise(signum);
	}

    @MethodHookFor(method = "com/ibm/misc/SignalDispatcher.signalNotify(I)V", jre = JREInfo.ANY_IBM)
	public static void signalNotify(Tag tag, final Class<?> ignore, int signum)
	{
		ComIbmBackend.signalNotify(signum);
	}
    

    @MethodHookFor(method = "com/ibm/misc/SignalDispatcher.waitForSignal()I", jre = JREInfo.ANY_IBM)
	public static int waitForSignal(Tag tag, final Class<?> ignore)
	{
    	return ComIbmBackend.waitForSignal();
	}    

    @MethodHookFor(method = "com/ibm/misc/SignalDispatcher.setWinIgnoreLogoff()V", jre = JREInfo.ANY_IBM)
	public static void setWinIgnoreLogoff(Tag tag, final Class<?> ignore)
	{
		ComIbmBackend.setWinIgnoreLogoff();
	}
    
    /**
     * Uses the class name SystemIntialization exactly as spelled in the descriptor, since hooks
     * are matched by that string.
     */
    @MethodHookFor(method = "com/ibm/misc/SystemIntialization.getJCLVersion()Ljava/lang/String;", jre = JREInfo.ANY_IBM)
	public static String getJCLVersion(Tag tag, final Class<?> ignore)
	{
    	return ComIbmBackend.getJCLVersion();
	}

    @MethodHookFor(method = "com/ibm/misc/SystemIntialization.setInitialisationComplete()V", jre = JREInfo.ANY_IBM)
	public static void setInitialisationComplete(Tag tag, final Class<?> ignore)
	{
		ComIbmBackend.setInitialisationComplete();
	}
	
	/**
	 * Reads FilterInputStream.in and is checked under the IO self-test category.
	 */
	private static final FieldAccess<InputStream> FILTER_INPUT_STREAM_IN_FIELD = new FieldAccess<InputStream>(BuiltInSelfTest.IO, "java/io/FilterInputStream.in");
	
	@MethodHookFor(method = "com/ibm/jvm/io/LocalizedInputStream.unwrap(Ljava/io/FilterInputStream;)Ljava/io/InputStream;", jre = JREInfo.ANY_IBM)
	public static InputStream unwrap(Tag tag, final Class<?> ignore, FilterInputStream fis)
	{
		// Returns the stream just one level down; a FilterInputStream nested inside it is not
		// unwrapped further.
		return FILTER_INPUT_STREAM_IN_FIELD.getObject(fis);
	}	

	@MethodHookFor(method = "com/ibm/tools/attach/javaSE/Attachment.loadAgentLibrary(Ljava/lang/String;Ljava/lang/String;Z)Ljava/lang/String;", jre = JREInfo.ANY_IBM)
	public static String loadAgentLibrary(Tag tag, final Object impl, String agentLibrary, String options, boolean wait)
	{
		// tag.reference holds per-tag state. The first call on a tag creates the backend, and
		// later calls on the same tag reuse it.
		if (tag.reference == null)
		{
			// lazily create the attachment backend for this tag
			tag.reference = ComIbmBackend.newAttachmentBackend();
		}
		// The cast needs tag.reference to hold the ComIbmBackend created above; any other object
		// there throws ClassCastException.
		return ((ComIbmBackend) tag.reference).loadAgentLibrary(agentLibrary, options, wait);
	}
	
	/**
	 * The tenant hooks report no flags, ignore both setters and the debug call, and return no host
	 * tenant.
	 */
	@MethodHookFor(method = "com/ibm/oti/vm/VM.getTenantFlags()I", jre = JREInfo.ANY_IBM)
	public static int getTenantFlags(Tag tag, final Class<?> ignore)
	{
		return 0;
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.setAutoTenantScopeField(Ljava/lang/ClassLoader;Z)V", jre = JREInfo.ANY_IBM)
	public static void setAutoTenantScopeField(Tag tag, final Class<?> ignore, ClassLoader cl, boolean value)
	{
		return;
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.setHostTenant(Ljava/lang/ClassLoader;Lcom/ibm/tenant/TenantContext;)V", jre = JREInfo.ANY_IBM)
	public static void setHostTenant(Tag tag, final Class<?> ignore, ClassLoader cl, Object tenantContext)
	{
		return;
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.getHostTenant(Ljava/lang/ClassLoader;)Lcom/ibm/tenant/TenantContext;", jre = JREInfo.ANY_IBM)
	public static Object getHostTenant(Tag tag, final Class<?> ignore, ClassLoader cl)
	{
		return null;
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.tenantDebug([Ljava/lang/String;)V", jre = JREInfo.ANY_IBM)
	public static void tenantDebug(Tag tag, final Class<?> ignore, String[] args)
	{
		return;
	}
	
	/**
	 * Both CPU-time queries report 0 regardless of real usage.
	 */
	@MethodHookFor(method = "com/ibm/oti/vm/VM.getProcessCPUTime()J", jre = JREInfo.ANY_IBM)
	public static long getProcessCPUTime(Tag tag, final Class<?> ignore)
	{
		return 0L;
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.updateThreadCPUTime()J", jre = JREInfo.ANY_IBM)
	public static long updateThreadCPUTime(Tag tag, final Class<?> ignore)
	{
		return 0L;
	}
	
	@MethodHookFor(method = "com/ibm/oti/vm/VM.concatenate([Ljava/lang/String;)Ljava/lang/String;", jre = JREInfo.ANY_IBM)
	public static String concatenate(Tag tag, final Class<?> ignore, String[] strings)
	{
		StringBuilder sb = new StringBuilder();
		// Appends each element in order with no separator, so {"a","b"} gives "ab". A null element
		// appends "null", and a null array throws NullPointerException.
		for (int i = 0; i < strings.length; i++)
		{
			sb.append(strings[i]);
		}
		return sb.toString();
	}
}
