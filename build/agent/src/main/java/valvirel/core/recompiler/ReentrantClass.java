/*
 * Carries one class through recompilation. The constructor passes the class bytes through the
 * native agent's transform and builds a ReentrantClassVisitor over the result. run() then advances
 * the ProcessState from the class checks (package and class-file version) to method recompilation,
 * where the bytes may be replaced and optionally dumped to disk. It stops at DEFINE_CLASS_STATE,
 * where a separate defineClass() call defines the processed bytes or reuses the existing class and
 * caches it in the queue. Static flags read at class load control dumping to a directory, with
 * counters shared by all instances.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.dynatrace.DynatraceBackendWrapper;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.env.NativeAgentSupport;

@Inaccessible
public final class ReentrantClass {

	private static final LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;
	/**
	 * Set once in the static initializer from the oceanic.VerifyClassFileVersion flag.
	 */
	private static final boolean VERIFY_CLASS_FILE_VERSION;

	/**
	 * Fetched from the environment on the first version check and reused afterwards.
	 */
	private static JREInfo appJRE;
	/**
	 * These dump settings are written only by initLogCompilation; the two index counters are
	 * incremented under the ReentrantClass lock so each dump gets its own suffix.
	 */
	private static boolean saveToDisk;
	private static boolean saveWithDirs;
	private static File savePath;
	private static int saveRedefineIndex;
	private static int saveBeforeIndex;

	private static final boolean IS_DEBUG = BuiltInSelfTest.RECOMPILER.isEnabled() || DebugOptions.isDebug();

	private final ReentrantQueue queue;
	private final String name;
	private final boolean isObnonexClass;
	private final String realName;
	private final ReentrantClassVisitor classVisitor;

	/**
	 * Moves forward only through nextState(), and each step method first checks that it is in its
	 * expected state.
	 */
	private ProcessState state;
	private ClassFileInfo classFile;
	private ClassLoaderReference classLoader;
	private Class<?> currentDefinition;
	private Class<?> definedClass;
	private LookupKey thisClassKey;
	private boolean doDefine;

	/**
	 * Links to neighbouring entries; this class never reads or writes them itself.
	 */
	ReentrantClass nextClass;
	ReentrantClass prevClass;

	ReentrantClass(
			final Recompiler recompiler,
			final ReentrantQueue queue,
			final ClassLoaderReference cl,
			final Class currentDefinition,
			final String name,
			final ClassFileInfo classFile,
			final boolean isObnonexClass,
			final boolean doDefine)
	{
		state = ProcessState.PROCESS_CLASS_STATE;

		this.queue = queue;
		this.name = name;
		this.isObnonexClass = isObnonexClass;
		this.currentDefinition = currentDefinition;
		this.doDefine = doDefine;

		setClassLoaderBackend(cl);

		// A null result means the transform kept the bytes. A non-null array replaces the class
		// file starting at offset 0, and this must happen before the visitor is built so that it
		// reads the transformed bytes.
		final byte[] newCode = NativeAgentSupport.transform(cl, name, classFile.getBytes(), classFile.getStartIndex(), classFile.getLength());
		if (newCode != null) {
			classFile.reset(newCode, 0, newCode.length);
		}
		this.classFile = classFile;

		classVisitor = new ReentrantClassVisitor(recompiler, this, name, classFile.getBytes(), classFile.getStartIndex(), classFile.getLength());
		// Taken from the class file itself, so it can differ from the requested name, which is
		// still used for NSLR encoding and as the toString fallback.
		realName = classVisitor.getClassName();
	}

	ClassFileInfo getClassFileInfo() {
		return classFile;
	}

	LookupKey getClassKey() {
		// Built on first request and cached.
		if (thisClassKey == null) {
			thisClassKey = new LookupKey(realName);
		}

		return thisClassKey;
	}

	boolean isAlreadyLoaded() {
		return (currentDefinition != null);
	}

	Class getCurrentDefinition() {
		return currentDefinition;
	}

	public Class<?> getDefinedClass() {
		ProcessState.DEFINED_STATE.checkState(state);

		return definedClass;
	}

	public boolean isCodeModified() {
		return classVisitor.isCodeModified();
	}

	public byte[] getRecompiledClassFile() {
		// Only valid once processMethods has stored the recompiled bytes.
		if ((getState() != ProcessState.DEFINE_CLASS_STATE) && (getState() != ProcessState.DEFINED_STATE)) {
			throw RecompilerError.invalidState();
		}

		return classFile.getBytesTrimmed();
	}

	boolean isObnonexClass() {
		return isObnonexClass;
	}

	void defineClass() {
		ProcessState.DEFINE_CLASS_STATE.checkState(state);

		if (IS_DEBUG) {
			final String verb = (doDefine ? "Defining" : "Redefining")
					+ " preprocessed class=";

			final String msg =
					verb + realName
					+ " with classloader=" + classLoader
					+ ReentrantQueue.logQueue(queue);

			VMLog.debug(LogCategory.PRE_PROC_QUEUE, msg);
		}

		// Encodes the requested name, not the name read from the class file.
		final String checkedName = NSLRSupport.encodeName(classLoader, name);

		Class<?> clazz;
		// When doDefine is false nothing new is defined: the already loaded currentDefinition
		// becomes the result, which the debug message reports as "Redefining".
		if (doDefine) {
			// init for dynatrace
			DynatraceBackendWrapper dynatraceBackendWrapper = Environment.getEnvironment().getDynatraceBackendWrapper();
			// The undo transformer is initialised before the processed class reaches the class
			// loader.
			if (dynatraceBackendWrapper.isSupported()) {
				dynatraceBackendWrapper.initUndoTransformer();
			}

			clazz = classLoader.defineProcessedGuestClass(checkedName, classFile.getBytes(), classFile.getStartIndex(), classFile.getLength(), classVisitor.getMemberInfo());
		} else {
			clazz = currentDefinition;
		}

		definedClass = clazz;

		if (clazz != null) {
			// The cache key is built from the Class name converted to slash form; a null class is
			// not cached.
			queue.addToCache(new LookupKey(clazz.getName().replace('.', '/')), clazz);
		}

		// Moves from DEFINE_CLASS_STATE to DEFINED_STATE.
		state = state.nextState();
	}

	/**
	 * Each step advances the state itself. If processMethods throws, the state stays at
	 * PROCESS_METHODS_STATE, so a later run() retries recompilation without repeating the class
	 * checks.
	 */
	void run() throws RecompilerInterrupt {
		for (;;) {
			switch (state) {
				case PROCESS_CLASS_STATE:
					processClass();
					break;

				case PROCESS_METHODS_STATE:
					processMethods();
					break;

				case DEFINE_CLASS_STATE:
				case DEFINED_STATE:
					return;

				default:
					final AssertionError ae = new AssertionError("invalid state=" + state);
					VMLog.__assert(false, ae.getMessage());
					throw ae;
			}
		}
	}

	/**
	 * Returns nothing: it throws SecurityException when the class loader names a prohibited
	 * package for the dotted class name, and returns normally when that lookup gives null.
	 */
	private void isDisallowedClass() {
		// allow builtin replicodes!
		if (isObnonexClass && realName.startsWith("valvirel/")) {
			return;
		}

		String dottedName = realName.replace('/','.');
		String prohibitedPackage;
		prohibitedPackage = classLoader.isDisallowedClass(dottedName);
		if (prohibitedPackage == null) {
			return;
		}

		throw new SecurityException("Prohibited package name: " + prohibitedPackage);
	}

	private void processClass() {
		ProcessState.PROCESS_CLASS_STATE.checkState(state);

		// The package check runs before the version check, so a prohibited class fails with
		// SecurityException even if its version is also too new.
		isDisallowedClass();

		verifyClassFileVersion();

		state = state.nextState();
	}

	private void verifyClassFileVersion() {
		// Skipped when the flag is off, for obnonex classes, and for names starting with
		// valvirel/.
		if (!VERIFY_CLASS_FILE_VERSION ||
		     isObnonexClass ||
		     realName.startsWith("valvirel/"))
			return;
		
		if (appJRE == null)
			appJRE = Environment.getEnvironment().getApplicationJRE();
		// Only major versions are compared: a class with major 61 against an application JRE limit
		// of 55 throws with the text "61.0".
		if (classFile.getMajorVersion() > appJRE.getMajorClassVersion()) {
			throw new UnsupportedClassVersionError(realName + " : Unsupported major.minor version " +
					classFile.getMajorVersion() + ".0");
		}
	}

	private void processMethods() throws RecompilerInterrupt {
		ProcessState.PROCESS_METHODS_STATE.checkState(state);

		final byte[] bytecode = classVisitor.recompile();

		// A null result means the visitor changed nothing, so the current bytes are kept.
		if (bytecode != null) {
			classFile.reset(bytecode);
		}

		// Dumps after the reset, so the file holds the recompiled bytes.
		if (saveToDisk) {
			saveToDisk();
		}

		state = state.nextState();
	}

	private final void saveToDisk() {
		if (!saveToDisk || savePath == null)
			return;

		String fileName = realName;
		// A class that is already loaded gets a "+N" suffix, for example "a/B+3", so repeated
		// redefinitions do not overwrite each other.
		if (currentDefinition != null) {
			int redefineIndex;
			synchronized (ReentrantClass.class) {
				redefineIndex = ++ saveRedefineIndex;
			}

			fileName = fileName + "+" + redefineIndex;
		}

		saveToDisk(fileName, classFile.getBytes(), classFile.getStartIndex(), classFile.getLength());
	}

	/**
	 * Dumps a class under its slash name with a "-N" suffix from its own counter, for example
	 * "a.B" becomes "a/B-2".
	 */
	static void saveBeforeToDisk(String className, byte[] code, int off, int len) {
		if (!saveToDisk || savePath == null)
			return;

		String fileName = className.replace('.','/');

		int beforeIndex;
		synchronized (ReentrantClass.class) {
			beforeIndex = ++ saveBeforeIndex;
		}

		fileName = fileName + "-" + beforeIndex;

		saveToDisk(fileName, code, off, len);
	}

	/**
	 * Failures are logged rather than thrown, so dumping never stops class processing.
	 */
	private static void saveToDisk(String slashName, byte[] code, int off, int len) {
		if (!saveToDisk || savePath == null)
			return;

		try {
			final String fileName = slashName + ".class";
			File saveToFile = null;

			if (saveWithDirs) {
				// With directories, "a/b/C.class" becomes savePath/a/b/C.class and the package
				// directories are created; a name without a slash goes straight into savePath.
				int lastPackageIndex = fileName.lastIndexOf('/');
				if (lastPackageIndex < 0) {
					saveToFile = new File(savePath, fileName);
				}
				else {
					String dirNames = fileName.substring(0, lastPackageIndex);
					String className = fileName.substring(lastPackageIndex + 1, fileName.length());
					dirNames = dirNames.replace('/', File.separatorChar);

					final File saveToDirs = new File(savePath, dirNames);
					saveToDirs.mkdirs();
					saveToFile = new File(saveToDirs, className);
				}
			}
			else {
				// Without directories, "a/b/C.class" becomes savePath/JVC_a_b_C.class.
				String className = fileName.replace('/', '_');
				saveToFile = new File(savePath, "JVC_" + className);
			}

			FileOutputStream fout = new FileOutputStream(saveToFile);
			fout.write(code, off, len);
			fout.flush();
			fout.close();
		}
		catch (Throwable ignore) {
			VMLog.errorWithTrace(LOG_CATEGORY, ignore);
		}
	}

	public String getClassName() {
		return realName;
	}

	public ClassLoaderReference getClassLoaderReference() {
		return classLoader;
	}

	public void setClassLoaderBackend(final ClassLoaderReference backend) {
		classLoader = backend;
	}

	@Override
	public String toString() {
		String bestName = realName;
		// Falls back to the requested name when realName is null.
		if (bestName == null) {
			bestName = name;
		}

		return bestName + "[state=" + state + "]";
	}

	public ProcessState getState() {
		return state;
	}

	enum ProcessState {

		PROCESS_CLASS_STATE,
		PROCESS_METHODS_STATE,
		DEFINE_CLASS_STATE,
		DEFINED_STATE;

		/**
		 * Wraps around after the last state: DEFINED_STATE has ordinal 3, (3 + 1) % 4 = 0, which
		 * is PROCESS_CLASS_STATE.
		 */
		ProcessState nextState() {
			final int index = (ordinal() + 1) % values().length;
			return values()[index];
		}

		/**
		 * A mismatch is reported to VMLog.__assert and then thrown as an AssertionError.
		 */
		void checkState(final ProcessState actualState) {
			if (this == actualState)
				return;

			final AssertionError ae = new AssertionError("wrong state=" + actualState);
			VMLog.__assert(false, ae.getMessage());
			throw ae;
		}
	}

	/**
	 * Name key that treats dots and slashes alike: "a.B" and "a/B" have the same hash and are
	 * equal. It stores the notation it was given and derives the other one lazily.
	 */
	static final class LookupKey {

		private final int hashCode;
		private String slashName;
		private String dotName;

		LookupKey(final String name) {
			int hash = 0;
			boolean dotNotation = false;

			final int length = name.length();
			for (int i = 0; i < length; i++) {
				final char nextChar;
				char ch = name.charAt(i);

				if (ch == '.') {
					dotNotation = true;
					nextChar = '/';
				} else {
					nextChar = ch;
				}

				// Each '.' is hashed as '/', so the result equals the String hash of the slash
				// form.
				hash = 31 * hash + nextChar;
			} // for

			hashCode = hash;

			// Any single dot makes the whole name count as dotted.
			if (dotNotation) {
				slashName = null;
				dotName = name;
			} else {
				slashName = name;
				dotName = null;
			}
		}

		public String getInternalName() {
			if (slashName == null) {
				slashName = dotName.replace('.', '/');
			}

			return slashName;
		}

		public String getName() {
			if (dotName == null) {
				dotName = slashName.replace('/', '.');
			}

			return dotName;
		}

		@Override
		public final boolean equals(Object val) {
			if (this == val) {
				return true;
			}

			if (val instanceof LookupKey) {
				final LookupKey otherKey = (LookupKey) val;
				// Hashes are compared first, so characters are only compared when the hashes
				// match.
				if (hashCode == otherKey.hashCode) {
					return equalsName(otherKey);
				} // hash check
			} // class check

			return false;
		}

		/**
		 * Uses String.equals when both keys have the same notation available, and otherwise
		 * compares character by character; a lazily filled name from getInternalName or getName
		 * lets the fast path apply.
		 */
		private boolean equalsName(final LookupKey other) {
			String thisName = slashName;
			String otherName = other.slashName;

			// check same name:
			if (thisName != null) {
				if (otherName != null) {
					return thisName.equals(otherName);
				}

				otherName = other.dotName;
			} else {
				if (otherName == null) {
					return dotName.equals(other.dotName);
				}

				thisName = dotName;
			}

			// check different notations:
			if (thisName.length() != otherName.length()) {
				return false;
			}

			final int length = thisName.length();
			for (int i = 0; i < length; i++) {
				final char thisChar = thisName.charAt(i);
				final char otherChar = otherName.charAt(i);
				// '.' and '/' match each other in either direction, so "a/B" equals "a.B", while
				// "a/B" does not equal "a_B".
				if ((otherChar != thisChar) &&
						(!((otherChar == '/' || otherChar == '.') &&
								(thisChar == '/' || thisChar == '.'))))
				{
					return false;
				}
			}

			return true;
		}

		@Override
		public final int hashCode() {
			return hashCode;
		}

		@Override
		public final String toString() {
			return getInternalName();
		}
	}

	static {
		// Runs at class load, so later changes to these flags have no effect.
		final String flag = "oceanic.VerifyClassFileVersion";
		VERIFY_CLASS_FILE_VERSION = Flag.getBoolean(flag);

		final String cmd = Flag.getValue("oceanic.LogCompilation");
		if (cmd != null) {
			initLogCompilation(cmd.split(","));
		}
	}

	/**
	 * Ignored unless advanced debug options are unlocked. Comma-separated options: "true" enables
	 * dumping, "+dirs" keeps package directories, and "file=<path>" sets the target directory.
	 */
	private static void initLogCompilation(String[] cmds) {
		final String flag = "oceanic.UnlockAdvancedDebugOptions";
		if (!Flag.getBoolean(flag)) {
			return;
		}

		for (String next: cmds) {
			if (next.equals("true")) {
				saveToDisk = true;

			} else if (next.equals("+before")) {

			} else if (next.equals("+dirs")) {
				saveWithDirs = true;

			} else if (next.startsWith("file=")) {
				savePath = new File(next.substring("file=".length(), next.length()));
			}
		}

		if (!saveToDisk) {
			return;
		}

		// Dumping needs a directory; without file= it is switched back off.
		if (savePath == null) {
			saveToDisk = false;
			return;
		}

		boolean savePathError = false;
		// A missing directory is created; if creation fails, or the path is not a writable
		// directory, dumping is disabled with a warning.
		if (!savePath.exists() && !savePath.mkdirs()) {
			savePathError = true;
		}

		if (savePathError ||
		!savePath.isDirectory() ||
		!savePath.canWrite()) {
			saveToDisk = false;
			ConsoleLogger.warning("LogCompilation", "invalid directory '" + savePath + "'");

		} else {
			try {
				// Old .class files are removed at startup so the directory only holds dumps from
				// this run; failures are logged.
				cleanSavePath(savePath);
			}
			catch (Throwable ignore) {
				VMLog.errorWithTrace(LOG_CATEGORY, ignore);
			}
		}
	}

	/**
	 * Recurses into subdirectories and deletes only files ending in .class, keeping the
	 * directories and any other files.
	 */
	private static void cleanSavePath(File savePath) throws IOException {
		final File[] files = savePath.listFiles();
		if (files != null) {
			for (File file: files) {
				// recursive dirs...
				if (file.isFile() && file.getName().endsWith(".class")) {
					file.delete();

				} else if (file.isDirectory()) {
					cleanSavePath(file);
				}
			} // for files
		} // not empty
	}
}
