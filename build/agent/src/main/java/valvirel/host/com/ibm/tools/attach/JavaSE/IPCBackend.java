/*
 * Static facade over the attach API's native IPC, FileLock and CommonDirectory methods, reached
 * through MethodAccess handles in the IO self-test category. At class load it picks the "javaSE"
 * or "target" sub-package by probing for getTmpDir, then builds the other handles from that
 * choice. Most wrappers pass null as the receiver and return the raw result unchanged. Only
 * createFileWithPermissions adds logic: it checks filesystem rules first, then chooses between two
 * ways to create the file.
 */
package valvirel.host.com.ibm.tools.attach.JavaSE;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.filesystem.FileSystemRuleStorage;
import valvirel.core.utils.MethodAccess;

import static valvirel.core.config.BuiltInSelfTest.IO;

@Inaccessible
public class IPCBackend {
	/**
	 * Holds "javaSE" or "target", set once by the static block and spliced into each handle path
	 * built from it; it cannot be final because that block assigns it.
	 */
	private static String SUB_PACKAGE;
	private static MethodAccess GET_TMP_DIR;

	static {
		// Probes javaSE first: if its getTmpDir resolves, that handle is kept and the class binds
		// to javaSE; otherwise handles bind to target, e.g. CHMOD becomes
		// "com/ibm/tools/attach/target/IPC.chmod(Ljava/lang/String;I)I".
		MethodAccess getTmpDir = new MethodAccess(IO, "com/ibm/tools/attach/javaSE/IPC.getTmpDir()Ljava/lang/String;");
		if (getTmpDir.isSupported()) {
			GET_TMP_DIR = getTmpDir;
			SUB_PACKAGE = "javaSE";
		} else {
			GET_TMP_DIR = new MethodAccess(IO, "com/ibm/tools/attach/target/IPC.getTmpDir()Ljava/lang/String;");
			SUB_PACKAGE = "target";
		}
	}

	/**
	 * Static initializers run in textual order, so these fields must stay below the static block;
	 * placed above it, SUB_PACKAGE would still be null and paths would read
	 * "com/ibm/tools/attach/null/...". The suffix is a JVM method descriptor: here a String and an
	 * int in, an int out.
	 */
	private static final MethodAccess CHMOD = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.chmod(Ljava/lang/String;I)I");
	private static final MethodAccess CHOWN_FILE_TO_TARGET_ID = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.chownFileToTargetUid(Ljava/lang/String;J)I");
	private static final MethodAccess MKDIR_WITH_PERMISSIONS = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.mkdirWithPermissionsImpl(Ljava/lang/String;I)I");
	private static final MethodAccess OPEN_SEMAPHORE = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.openSemaphore(Ljava/lang/String;Ljava/lang/String;)I");
	private static final MethodAccess WAIT_SEMAPHORE = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.waitSemaphore()I");
	private static final MethodAccess NOTIFY_VM = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.notifyVm(Ljava/lang/String;Ljava/lang/String;I)I");
	private static final MethodAccess CANCEL_NOTIFY = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.cancelNotify(Ljava/lang/String;Ljava/lang/String;I)I");
	private static final MethodAccess CLOSE_SEMAPHORE = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.closeSemaphore()V");
	private static final MethodAccess DESTROY_SEMAPHORE = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.destroySemaphore()I");
	private static final MethodAccess GET_UID = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.getUid()J");
	private static final MethodAccess IS_USING_DEFAULT_UID = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.isUsingDefaultUid()Z");
	private static final MethodAccess GET_PROCESS_ID = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.getProcessId()J");
	private static final MethodAccess PROCESS_EXISTS = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.processExists(J)Z");
	private static final MethodAccess CREATE_FILE_WITH_PERMISSIONS = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.createFileWithPermissions(Ljava/lang/String;I)V");
	/**
	 * This path names javaSE directly rather than SUB_PACKAGE, and its descriptor takes a
	 * java.io.File; it is used only as the fallback in createFileWithPermissions.
	 */
	private static final MethodAccess CREATE_NEW_FILE_WITH_PERMISSIONS = new MethodAccess(IO, "com/ibm/tools/attach/javaSE/IPC.createNewFileWithPermissions(Ljava/io/File;I)V");
	private static final MethodAccess TRACEPOINT = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/IPC.tracepoint(ILjava/lang/String;)V");
	private static final MethodAccess LOCK_FILE = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/FileLock.lockFileImpl(Ljava/lang/String;IZ)J");
	private static final MethodAccess UNLOCK_FILE = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/FileLock.unlockFileImpl(J)I");
	private static final MethodAccess GET_FILE_OWNER = new MethodAccess(IO, "com/ibm/tools/attach/" + SUB_PACKAGE + "/CommonDirectory.getFileOwner(Ljava/lang/String;)J");

    /**
     * The wrappers below pass their arguments through unchanged and do not check or interpret the
     * int, long or boolean they get back.
     */
    public static int chmod(String path, int mode) {
    	return CHMOD.invokeInt(null, path, mode);
    }

    public static int chownFileToTargetUid(String path, long uid) {
    	return CHOWN_FILE_TO_TARGET_ID.invokeInt(null, path, uid);
    }

    public static int mkdirWithPermissionsImpl(String path, int perms) {
    	return MKDIR_WITH_PERMISSIONS.invokeInt(null, path, perms);
    }

    public static int openSemaphore(String name, String path) {
    	return OPEN_SEMAPHORE.invokeInt(null, name, path);
    }

    public static int waitSemaphore() {
    	return WAIT_SEMAPHORE.invokeInt(null);
    }

    public static int notifyVm(String name, String path, int descriptor) {
    	return NOTIFY_VM.invokeInt(null, name, path, descriptor);
    }

    public static int cancelNotify(String name, String path, int descriptor) {
    	return CANCEL_NOTIFY.invokeInt(null, name, path, descriptor);
    }

    public static void closeSemaphore() {
    	CLOSE_SEMAPHORE.invoke(null);
    }

    public static int destroySemaphore() {
    	return DESTROY_SEMAPHORE.invokeInt(null);
    }

    public static long getUid() {
    	return GET_UID.invokeLong(null);
    }

    public static boolean isUsingDefaultUid() {
    	return IS_USING_DEFAULT_UID.invokeBoolean(null);
    }

    public static long getProcessId() {
    	return GET_PROCESS_ID.invokeLong(null);
    }

    public static boolean processExists(long pid) {
    	return PROCESS_EXISTS.invokeBoolean(null, pid);
    }

    /**
     * The rule check runs before anything touches the disk. When FILESYSTEM rules exist and deny
     * writing to path, an IOException ending in "(Permission denied)" is thrown and nothing is
     * created. With no rule storage the check is skipped.
     */
    public static void createFileWithPermissions(String path, int mode) throws IOException {
		FileSystemRuleStorage frs = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
		if(frs != null) {
			if(!frs.canWriteTo(path)) {
				throw new IOException(path + " (Permission denied)");
			}
		}

		// Prefers the String-path creator; when that did not resolve, the path is wrapped in a
		// File for the javaSE createNewFileWithPermissions variant, with the same mode.
		if (CREATE_FILE_WITH_PERMISSIONS.isSupported()) {
			CREATE_FILE_WITH_PERMISSIONS.invoke(null, path, mode);
		} else {
			CREATE_NEW_FILE_WITH_PERMISSIONS.invoke(null, new File(path), mode);
		}
	}

    /**
     * GET_TMP_DIR is the handle the static block selected, so it reads from the same sub-package
     * that SUB_PACKAGE gives the other handles.
     */
    public static String getTmpDir() {
    	return GET_TMP_DIR.invokeString(null);
    }

    public static void tracepoint(int level, String msg) {
    	TRACEPOINT.invoke(null, level, msg);
    }

    public static long lockFileImpl(String path, int mode, boolean isReadLock) {
    	return LOCK_FILE.invokeLong(null, path, mode, isReadLock);
    }

    public static int unlockFileImpl(long lock) {
    	return UNLOCK_FILE.invokeInt(null, lock);
    }

    public static long getFileOwner(String path) {
    	return GET_FILE_OWNER.invokeLong(null, path);
    }
}
