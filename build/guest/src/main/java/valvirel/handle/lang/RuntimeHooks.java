/*
 * Routes java.lang.Runtime methods to a RuntimeBackend held in the static runtimeBackend field.
 * The Runtime constructor hook creates that backend, and every later hook reads it, so those hooks
 * throw NullPointerException if init has not run. exit, halt, exec, load0 and removeShutdownHook
 * first call DeserialHandle.checkAccess, then consult any installed SecurityManager, and only then
 * reach the backend. exec fills in a default working directory and environment before attaching a
 * ProcessBackend. loadLibrary0 searches the caller's class loader first, then the library path
 * properties, for a file the backend can load.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.harmony.lang.RuntimePermissionCollection;
import valvirel.handle.jaf.deserial.DeserialHandle;
import valvirel.host.lang.ProcessBackend;
import valvirel.host.lang.RuntimeBackend;
import valvirel.host.lang.ThreadBackend;

@Inaccessible
public class RuntimeHooks {

	/**
	 * Declared volatile so a backend written by init on one thread is seen by hooks running on
	 * other threads. Each init call replaces the previous value.
	 */
	private static volatile RuntimeBackend runtimeBackend;

	/**
	 * exec probes this with isSupported to decide whether a missing environment array is filled
	 * from System.getenv.
	 */
	@Inaccessible
	private static final ObjectAccess PROCESS_ENVIRONMENT_CLASS
		= new ObjectAccess(BuiltInSelfTest.IO, "java/lang/ProcessEnvironment");

	@MethodHookFor(method = "java/lang/Runtime.<init>()V")
	public static void init(Tag tag, Runtime impl) {
		runtimeBackend = new RuntimeBackend();	
	}

	/**
	 * Order matters here: the access check runs before the SecurityManager check, and the backend
	 * exit happens only if both return normally.
	 */
	@MethodHookFor(method = "java/lang/Runtime.exit(I)V")
	public static void exit(Tag tag, Runtime prime, int status) {
		DeserialHandle.checkAccess("java.lang.Runtime.exit()");
		
		final SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkExit(status);
		}
		runtimeBackend.exit(status);
	}
	
	/**
	 * Unlike removeShutdownHook, there is no explicit null check here. A null hook fails with
	 * NullPointerException inside getThreadBackend when getAttachedBackend is called on it.
	 */
	@MethodHookFor(method = "java/lang/Runtime.addShutdownHook(Ljava/lang/Thread;)V")
	public static void addShutdownHook(Tag tag, Runtime prime, Thread hook) {
		final SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkPermission(RuntimePermissionCollection.SHUTDOWN_HOOKS_PERMISSION);
		}
		runtimeBackend.addShutdownHook(PrivilegedAccessor.getThreadBackend(hook));
	}
	
	@MethodHookFor(method = "java/lang/Runtime.removeShutdownHook(Ljava/lang/Thread;)Z")
	public static boolean removeShutdownHook(Tag tag, Runtime prime, Thread hook) {
		DeserialHandle.checkAccess("java.lang.Runtime.removeShutdownHook()");
		
		final SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkPermission(RuntimePermissionCollection.SHUTDOWN_HOOKS_PERMISSION);
		}
		
		// This check comes after the permission check, so a caller without permission gets a
		// SecurityException even for a null hook.
		if (hook == null) {
			throw new NullPointerException();
		}
		
		// A hook whose Thread has no attached backend never reaches the backend, and the method
		// then reports true.
		if (PrivilegedAccessor.getThreadBackend(hook) != null)
			return runtimeBackend.removeShutdownHook(PrivilegedAccessor.getThreadBackend(hook));
		
		return true;
	}
	
	@MethodHookFor(method = "java/lang/Runtime.halt(I)V")
	public static void halt(Tag tag, Runtime prime, int status) {
		DeserialHandle.checkAccess("java.lang.Runtime.halt()");
		
		final SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkExit(status);
		}
		runtimeBackend.halt(status);
	}
	
	/**
	 * This is a static hook, so its receiver slot holds a Class. Only the exit permission for
	 * status 0 is checked.
	 */
	@MethodHookFor(method = "java/lang/Runtime.runFinalizersOnExit(Z)V")
	public static void runFinalizersOnExit(Tag tag, Class<?> ignore, boolean value) {
		final SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkExit(0);
		}
	}
	
	@MethodHookFor(method = "java/lang/Runtime.exec([Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;")
	public static Process exec(Tag tag, Runtime prime, String[] cmdarray, String[] envp, File dir) throws IOException {
		// cmdarray[0] is read before any check, so a null array throws NullPointerException and an
		// empty one throws ArrayIndexOutOfBoundsException. dir may still be null at this point.
		checkForDeserial(cmdarray[0], dir);
		
	    final SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
    		securityManager.checkExec(cmdarray[0]);
		}
    	
    	// Example: with dir null and user.dir /home/app, the process starts in /home/app, and a
    	// later failure message names that directory.
    	if (dir == null) {
    		dir = new File(System.getProperty("user.dir"));
    	}
    	
    	// When the caller gives no environment, the current one is copied in as KEY=value strings.
    	// If the probe fails, null reaches attachToPrime unchanged.
    	if (envp == null && PROCESS_ENVIRONMENT_CLASS.isSupported()) {
    		envp = toStrings(System.getenv());
    	}
    	
    	// java.home is passed along with the command, environment and directory path. A null
    	// backend means the program could not be started.
    	ProcessBackend backend = ProcessBackend.attachToPrime(
    		runtimeBackend, cmdarray, envp, dir.getPath(), System.getProperty("java.home")
    	);
    	if (backend != null) {
    		ProcessHandle proc = new ProcessHandle(backend);
    		return proc.getProcess();
    	}
    	
    	// If the backend cannot be attached, a "Cannot run program" IOException is thrown.
    	throw makeExecException(cmdarray[0], dir);
	}

	/**
	 * For command ls and dir /tmp the message reads: Cannot run program "ls" in directory "/tmp".
	 * The null check matters for calls from checkForDeserial, which receives dir before exec
	 * replaces a null one.
	 */
	private static IOException makeExecException(String command, File dir) {
		StringBuilder builder = new StringBuilder("Cannot run program \"");
		builder.append(command).append("\"");
		if (dir != null) {
			builder.append(" in directory \"").append(dir.getAbsolutePath()).append("\"");
		}
	
		return new IOException(builder.toString());
	}

	/**
	 * Turns an IOException from the access check into the same Cannot run program exception that a
	 * failed attach produces, so callers see one message form.
	 */
	private static void checkForDeserial(String command, File dir)
		throws IOException {
		try {
			DeserialHandle.checkAccess("java.lang.Runtime.exec()");
		} 
		catch (Throwable ioe) {
			if (ioe instanceof IOException) {
				throw makeExecException(command, dir);	
			}
		}
	}
	
	/**
	 * Looks up each key's value in turn, so a map holding PATH=/bin and HOME=/root yields two
	 * entries in the map's key order. A null map returns null.
	 */
	private static String[] toStrings(Map<String, String> envMap) {
		if (envMap == null) {
			return null;
		}
		
		String[] strings = new String[envMap.size()];
		Iterator<String> iterator = envMap.keySet().iterator();
		// The i bound stops writes past the array if the key set yields more entries than size()
		// reported when the array was made.
		for (int i = 0; iterator.hasNext() && i < strings.length; i++) {
			final String key = iterator.next();
			final String value = envMap.get(key);
			strings[i] = key + "=" + value;
		}
		
		return strings;
	}
	
	@MethodHookFor(method = "java/lang/Runtime.availableProcessors()I")
	public static int availableProcessors(Tag tag, Runtime prime) {
		return runtimeBackend.availableProcessors();
	}

	@MethodHookFor(method = "java/lang/Runtime.freeMemory()J")
	public static long freeMemory(Tag tag, Runtime prime) {
		return runtimeBackend.freeMemory();
	}

	@MethodHookFor(method = "java/lang/Runtime.totalMemory()J")
	public static long totalMemory(Tag tag, Runtime prime) {
		return runtimeBackend.totalMemory();
	}

	@MethodHookFor(method = "java/lang/Runtime.maxMemory()J")
	public static long maxMemory(Tag tag, Runtime prime) {
		return runtimeBackend.maxMemory();
	}

	@MethodHookFor(method = "java/lang/Runtime.gc()V")
	public static void gc(Tag tag, Runtime prime) {
		runtimeBackend.gc();
	}

	@MethodHookFor(method = "java/lang/Runtime.runFinalization()V")
	public static void runFinalization(Tag tag, Runtime prime) {
		runtimeBackend.runFinalization();
	}

	@MethodHookFor(method = "java/lang/Runtime.traceInstructions(Z)V")
	public static void traceInstructions(Tag tag, Runtime prime, boolean on) {
		runtimeBackend.traceInstructions(on);
	}

	@MethodHookFor(method = "java/lang/Runtime.traceMethodCalls(Z)V")
	public static void traceMethodCalls(Tag tag, Runtime prime, boolean on) {
		runtimeBackend.traceMethodCalls(on);
	}
		
	/**
	 * Checks run in a fixed order: access check, null check, SecurityManager link check, then the
	 * absolute-path rule. A relative name such as lib/x.so is refused with UnsatisfiedLinkError
	 * before any load is tried.
	 */
	@MethodHookFor(method = "java/lang/Runtime.load0(Ljava/lang/Class;Ljava/lang/String;)V") 
	public static void load0(Tag tag, Runtime prime, Class<?> fromClass, String filename) {
		DeserialHandle.checkAccess("java.lang.Runtime.load()");
		
		if (filename == null) {
			throw new NullPointerException();
		}
		
		final SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkLink(filename);
		}
		
		if (!new File(filename).isAbsolute()) {
			throw new UnsatisfiedLinkError(
				"Expecting an absolute path of the library: " + filename
			);
		}
		
		if (!load(filename, fromClass)) {
			throw new UnsatisfiedLinkError("Can't load library: " + filename);
		}
	}

	/**
	 * Takes a bare library name, so any File.separator in it is refused. Emulated JRE libraries
	 * return at once without loading any file.
	 */
	@MethodHookFor(method = "java/lang/Runtime.loadLibrary0(Ljava/lang/Class;Ljava/lang/String;)V")
	public static void loadLibrary0(Tag tag, Runtime prime, Class<?> fromClass, String libname) {
		if (libname == null) {
			throw new NullPointerException();
		}
		
		final SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null) {
			securityManager.checkLink(libname);
		}
		
		if (libname.indexOf(File.separator) != -1) {
			throw new UnsatisfiedLinkError(
				"Directory separator should not appear in library name: " + libname
			);
		}

		if (shouldFakeLoadLibrary(libname, fromClass)) {
			return;
		}
		
		// A class with a non-null loader first gets its loader's findLibrary answer, which is an
		// absolute path or null. If that is null or the load fails, the search falls through to
		// the path properties.
		if (ClassHandle.getClassLoader(fromClass) != null) {
			final String libFullName = PrivilegedAccessor.findLibrary(
				ClassHandle.getClassLoader(fromClass), libname 
			);
			if (libFullName != null && load(libFullName, fromClass)) {
				return;
			}
		}
		
		// Entries from java.library.path come first, then sun.boot.library.path, with duplicates
		// dropped. With separator ':', the values /a:/b and /b:/c give /a, /b, /c.
		final String jlp = System.getProperty("java.library.path");
		final String vblp = System.getProperty("sun.boot.library.path");
		List<String> l = new ArrayList<String>();
		if (jlp != null) {
			for (String s : jlp.split(File.pathSeparator)) {
				if (!l.contains(s))
					l.add(s);
			}
		}
		if (vblp != null) {
			for (String s : vblp.split(File.pathSeparator)) {
				if (!l.contains(s))
					l.add(s);
			}
		}
		
		// Reached only when both properties are null, since splitting even an empty string yields
		// one entry.
		if (l.isEmpty()) {
			throw new UnsatisfiedLinkError("Can not find the library: " + libname);
		}
		
		final String[] paths = l.toArray(new String[0]);
		
		final String mappedLibName;
        // On IBM JREs outside Windows the name is built as lib + name + .so. Elsewhere
        // System.mapLibraryName decides; for example, foo becomes libfoo.so on Linux or foo.dll on
        // Windows.
        if (    JREInfo.getHostInfo().isIBM()
             && !OSInfo.getHostInfo().equals(OSInfo.WINDOWS)
        ) { // [IBM special]
        	mappedLibName = "lib"+libname+".so";
        } else {
        	mappedLibName = System.mapLibraryName(libname);
        }
        
        // Each directory gets a separator appended if it lacks one, so /usr/lib and /usr/lib/ both
        // give /usr/lib/libfoo.so. The first successful load ends the search.
        for (String path : paths) {
        	String libFullName = path;
        	if (!libFullName.endsWith(File.separator)) {
        		libFullName =  libFullName + File.separator;
        	}
        	libFullName = libFullName + mappedLibName;
			if (load(libFullName, fromClass)) {
				return;
			}
        }
        throw new UnsatisfiedLinkError("Can't find library: " + libname);
    }
	
	/**
	 * A true result from RuntimeBackend.emulateJreNativeLibrary makes loadLibrary0 return without
	 * loading any file.
	 */
	private static boolean shouldFakeLoadLibrary(String libname, Class callerClass) {
		return RuntimeBackend.emulateJreNativeLibrary(libname, callerClass);
	}
    
    /**
     * Hands the backend the File-normalised path (for example, /a//b becomes /a/b on Unix) and the
     * requesting class. The boolean result says whether the load worked.
     */
    private static boolean load(String filename, Class vcClass) {
        File f = new File(filename);
        String rawFileName = f.getPath();
        return runtimeBackend.load(rawFileName, vcClass);
    }

	/**
	 * Gives the outer class calls to Thread.getAttachedBackend and ClassLoader.findLibrary; the
	 * latter is protected on ClassLoader and returns an absolute path or null.
	 */
	@Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
	    private static ThreadBackend getThreadBackend(Thread thread) {
	        return thread.getAttachedBackend();
	    }
	    
        private static String findLibrary(ClassLoader classLoader, String libName) {
            return classLoader.findLibrary(libName);
        }
    }
}
