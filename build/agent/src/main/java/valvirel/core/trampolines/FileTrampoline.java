package valvirel.core.trampolines;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;

/**
 * File system and process trampoline. FileConstructorConsumer puts a call of the java_io_* hooks
 * before each file stream constructor, with copies of its arguments; the annotated hooks guard the
 * File permission and space queries, Runtime.exec, ProcessBuilder.start and the class loaders'
 * resource lookups. A denied open or exec fails the way the JDK reports a refused file.
 */
public abstract class FileTrampoline extends BootstrapTrampoline
{
	private static FileTrampoline impl;

	protected FileTrampoline()
	{
		// The first instance constructed wins, and later ones are ignored.
		if (impl == null)
			impl = this;
	}

	protected abstract String[] toCommandArray(String command);

	protected abstract boolean pathTraversalEvent(File file);

	protected abstract Object findResourceImpl(ClassLoader loader, String path);

	protected abstract Object findResourcesImpl(ClassLoader loader, String path);

	protected abstract boolean readEvent(File file);

	protected abstract boolean writeEvent(File file);

	protected abstract boolean execEvent(String[] cmd, String[] env, File dir);

	protected abstract boolean execEvent(File file);

	protected abstract boolean execEvent(ProcessBuilder builder);

	protected abstract boolean setWritableImpl(File file, boolean writable, boolean ownerOnly);

	protected abstract boolean setWritableImpl(File file, boolean writable);

	protected abstract boolean setReadableImpl(File file, boolean readable, boolean ownerOnly);

	protected abstract boolean setReadableImpl(File file, boolean readable);

	protected abstract boolean setExecutableImpl(File file, boolean executable, boolean ownerOnly);

	protected abstract boolean setExecutableImpl(File file, boolean executable);

	protected abstract boolean canExecuteImpl(File file);

	protected abstract long getTotalSpaceImpl(File file);

	protected abstract long getFreeSpaceImpl(File file);

	protected abstract long getUsableSpaceImpl(File file);

	protected abstract boolean loadLibraryEvent(String filename);

	private static FileNotFoundException makeDeniedException(File file)
	{
		return new FileNotFoundException(file.getPath() + " (Permission denied)");
	}

	private static IOException makeExecDeniedException(String program)
	{
		return new IOException("Cannot run program \"" + program + "\": error=13, Permission denied");
	}

	/*
	 * File stream constructors. A null name or file is left to the constructor, which throws for
	 * it as before.
	 */

	private static void checkRead(File file)
		throws FileNotFoundException
	{
		if (impl != null && file != null && !(impl.pathTraversalEvent(file) && impl.readEvent(file)))
			throw makeDeniedException(file);
	}

	private static void checkWrite(File file)
		throws FileNotFoundException
	{
		if (impl != null && file != null && !(impl.pathTraversalEvent(file) && impl.writeEvent(file)))
			throw makeDeniedException(file);
	}

	/**
	 * Every RandomAccessFile mode reads; the modes other than "r" also write.
	 */
	private static void checkRandomAccess(File file, String mode)
		throws FileNotFoundException
	{
		checkRead(file);
		if (mode != null && !mode.equals("r"))
			checkWrite(file);
	}

	private static File toFile(String name)
	{
		return name != null ? new File(name) : null;
	}

	public static void java_io_FileInputStream(String name)
		throws FileNotFoundException
	{
		checkRead(toFile(name));
	}

	public static void java_io_FileInputStream(File file)
		throws FileNotFoundException
	{
		checkRead(file);
	}

	public static void java_io_FileOutputStream(String name)
		throws FileNotFoundException
	{
		checkWrite(toFile(name));
	}

	public static void java_io_FileOutputStream(String name, boolean append)
		throws FileNotFoundException
	{
		checkWrite(toFile(name));
	}

	public static void java_io_FileOutputStream(File file)
		throws FileNotFoundException
	{
		checkWrite(file);
	}

	public static void java_io_FileOutputStream(File file, boolean append)
		throws FileNotFoundException
	{
		checkWrite(file);
	}

	public static void java_io_RandomAccessFile(String name, String mode)
		throws FileNotFoundException
	{
		checkRandomAccess(toFile(name), mode);
	}

	public static void java_io_RandomAccessFile(File file, String mode)
		throws FileNotFoundException
	{
		checkRandomAccess(file, mode);
	}

	/*
	 * Processes
	 */

	/**
	 * An empty command is left to exec, which rejects it as before.
	 */
	private static void checkExec(String[] cmd, String[] env, File dir)
		throws IOException
	{
		if (impl != null && cmd != null && cmd.length > 0 && !impl.execEvent(cmd, env, dir))
			throw makeExecDeniedException(cmd[0]);
	}

	private static String[] toCommandArray0(String command)
	{
		// A null command is left to exec, which throws for it as before.
		return impl != null && command != null ? impl.toCommandArray(command) : null;
	}

	@InvokeHookFor(method = "java/lang/Runtime.exec(Ljava/lang/String;)Ljava/lang/Process;")
	public static Process exec(Runtime runtime, String command)
		throws IOException
	{
		checkExec(toCommandArray0(command), null, null);
		return runtime.exec(command);
	}

	@InvokeHookFor(method = "java/lang/Runtime.exec(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Process;")
	public static Process exec(Runtime runtime, String command, String[] envp)
		throws IOException
	{
		checkExec(toCommandArray0(command), envp, null);
		return runtime.exec(command, envp);
	}

	@InvokeHookFor(method = "java/lang/Runtime.exec(Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;")
	public static Process exec(Runtime runtime, String command, String[] envp, File dir)
		throws IOException
	{
		checkExec(toCommandArray0(command), envp, dir);
		return runtime.exec(command, envp, dir);
	}

	@InvokeHookFor(method = "java/lang/Runtime.exec([Ljava/lang/String;)Ljava/lang/Process;")
	public static Process exec(Runtime runtime, String[] cmdarray)
		throws IOException
	{
		checkExec(cmdarray, null, null);
		return runtime.exec(cmdarray);
	}

	@InvokeHookFor(method = "java/lang/Runtime.exec([Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Process;")
	public static Process exec(Runtime runtime, String[] cmdarray, String[] envp)
		throws IOException
	{
		checkExec(cmdarray, envp, null);
		return runtime.exec(cmdarray, envp);
	}

	@InvokeHookFor(method = "java/lang/Runtime.exec([Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;")
	public static Process exec(Runtime runtime, String[] cmdarray, String[] envp, File dir)
		throws IOException
	{
		checkExec(cmdarray, envp, dir);
		return runtime.exec(cmdarray, envp, dir);
	}

	@InvokeHookFor(method = "java/lang/ProcessBuilder.start()Ljava/lang/Process;")
	public static Process start(ProcessBuilder builder)
		throws IOException
	{
		// An empty command is left to start, which rejects it as before.
		if (impl != null && !builder.command().isEmpty() && !impl.execEvent(builder))
			throw makeExecDeniedException(builder.command().get(0));
		return builder.start();
	}

	/*
	 * Native libraries: System.load and Runtime.load end in Runtime.load0, whose caller class
	 * stays the application's since the hook runs on entry. From Java 15 on, these and
	 * System.loadLibrary all load the library's resolved file through NativeLibraries, which is
	 * checked there instead.
	 */

	@EnterHookFor(method = "java/lang/Runtime.load0(Ljava/lang/Class;Ljava/lang/String;)V", jre = {JREInfo.ANY_4, JREInfo.ANY_5,
		JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8, JREInfo.ANY_9, JREInfo.ANY_10, JREInfo.ANY_11, JREInfo.ANY_12, JREInfo.ANY_13, JREInfo.ANY_14})
	public static Object load0(Object proxy, Runtime runtime, Class fromClass, String filename)
	{
		if (impl != null && filename != null && !impl.loadLibraryEvent(filename))
			throw new UnsatisfiedLinkError("Denied library '" + filename + "'");
		return null;
	}

	/**
	 * The name is the canonical path of the file, or the name of a library built into the JVM. What a class
	 * of the boot loader loads for itself is the JDK's own library, not the application's.
	 */
	@EnterHookFor(method = "jdk/internal/loader/NativeLibraries.loadLibrary(Ljava/lang/Class;Ljava/lang/String;Z)Ljdk/internal/loader/NativeLibrary;")
	public static Object loadLibrary(Object proxy, Object libraries, Class fromClass, String name, boolean isBuiltin)
	{
		return isBuiltin || fromClass == null || fromClass.getClassLoader() == null ? null : load0(proxy, null, fromClass, name);
	}

	/*
	 * Class loader resources: the implementation answers with the action to take on entry.
	 */

	@EnterHookFor(method = "java/lang/ClassLoader.findResource(Ljava/lang/String;)Ljava/net/URL;", override = true)
	public static Object findResource(Object proxy, ClassLoader loader, String name)
	{
		return impl != null ? impl.findResourceImpl(loader, name) : null;
	}

	@EnterHookFor(method = "java/lang/ClassLoader.findResources(Ljava/lang/String;)Ljava/util/Enumeration;", override = true)
	public static Object findResources(Object proxy, ClassLoader loader, String name)
	{
		return impl != null ? impl.findResourcesImpl(loader, name) : null;
	}

	/*
	 * File permissions and space
	 */

	@InvokeHookFor(method = "java/io/File.setWritable(ZZ)Z")
	public static boolean setWritable(File file, boolean writable, boolean ownerOnly)
	{
		return impl != null ? impl.setWritableImpl(file, writable, ownerOnly) : file.setWritable(writable, ownerOnly);
	}

	@InvokeHookFor(method = "java/io/File.setWritable(Z)Z")
	public static boolean setWritable(File file, boolean writable)
	{
		return impl != null ? impl.setWritableImpl(file, writable) : file.setWritable(writable);
	}

	@InvokeHookFor(method = "java/io/File.setReadable(ZZ)Z")
	public static boolean setReadable(File file, boolean readable, boolean ownerOnly)
	{
		return impl != null ? impl.setReadableImpl(file, readable, ownerOnly) : file.setReadable(readable, ownerOnly);
	}

	@InvokeHookFor(method = "java/io/File.setReadable(Z)Z")
	public static boolean setReadable(File file, boolean readable)
	{
		return impl != null ? impl.setReadableImpl(file, readable) : file.setReadable(readable);
	}

	@InvokeHookFor(method = "java/io/File.setExecutable(ZZ)Z")
	public static boolean setExecutable(File file, boolean executable, boolean ownerOnly)
	{
		return impl != null ? impl.setExecutableImpl(file, executable, ownerOnly) : file.setExecutable(executable, ownerOnly);
	}

	@InvokeHookFor(method = "java/io/File.setExecutable(Z)Z")
	public static boolean setExecutable(File file, boolean executable)
	{
		return impl != null ? impl.setExecutableImpl(file, executable) : file.setExecutable(executable);
	}

	@InvokeHookFor(method = "java/io/File.canExecute()Z")
	public static boolean canExecute(File file)
	{
		return impl != null ? impl.canExecuteImpl(file) : file.canExecute();
	}

	@InvokeHookFor(method = "java/io/File.getTotalSpace()J")
	public static long getTotalSpace(File file)
	{
		return impl != null ? impl.getTotalSpaceImpl(file) : file.getTotalSpace();
	}

	@InvokeHookFor(method = "java/io/File.getFreeSpace()J")
	public static long getFreeSpace(File file)
	{
		return impl != null ? impl.getFreeSpaceImpl(file) : file.getFreeSpace();
	}

	@InvokeHookFor(method = "java/io/File.getUsableSpace()J")
	public static long getUsableSpace(File file)
	{
		return impl != null ? impl.getUsableSpaceImpl(file) : file.getUsableSpace();
	}
}
