/*
 * Maps two parallel sets of attach-side native methods, one under the javaSE package path and one
 * under the target package path, onto the same static IPCBackend calls. No hook reads or writes
 * the Tag, and the Class parameter is ignored. Each hook passes its arguments through and returns
 * the backend's result unchanged, with no translation of status codes. The two sets match pair by
 * pair, so a change to one forwarding usually needs the same change in its twin. Both
 * createNewFileWithPermissions hooks turn their File into a path string and share
 * createFileWithPermissions with the String variants.
 */
package valvirel.handle.com.ibm.tools.attach.JavaSE;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.com.ibm.tools.attach.JavaSE.IPCBackend;

/**
 * Has no fields. waitSemaphore, closeSemaphore and destroySemaphore take no name or handle, so
 * whichever semaphore they act on is chosen inside IPCBackend; openSemaphore is the only semaphore
 * hook here that passes a name and key.
 */
@Inaccessible
public class IPCHooks {
    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.chmod(Ljava/lang/String;I)I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int chmod(final Tag tag, final Class<?> ignore, final String path, final int perms) {
        // The int status from the backend is returned as is; this hook neither checks it nor
        // throws on failure.
        return IPCBackend.chmod(path, perms);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.chownFileToTargetUid(Ljava/lang/String;J)I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int chownFileToTargetUid(final Tag tag, final Class<?> ignore, final String path, final long uid) {
        // The long uid is forwarded without narrowing, so the full 64-bit value reaches the
        // backend.
        return IPCBackend.chownFileToTargetUid(path, uid);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.mkdirWithPermissionsImpl(Ljava/lang/String;I)I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int mkdirWithPermissionsImpl(final Tag tag, final Class<?> ignore, final String path,
            final int perms) {
        // Path and permission bits go to the backend unchanged; any bit checks happen there, not
        // here.
        return IPCBackend.mkdirWithPermissionsImpl(path, perms);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.openSemaphore(Ljava/lang/String;Ljava/lang/String;)I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int openSemaphore(final Tag tag, final Class<?> ignore, final String name, final String key) {
        // Name and key are passed in the same order the descriptor lists them; swapping them would
        // open a different semaphore.
        return IPCBackend.openSemaphore(name, key);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.waitSemaphore()I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int waitSemaphore(final Tag tag, final Class<?> ignore) {
        // Whatever semaphore openSemaphore set up inside the backend is what this call waits on,
        // since no argument names one.
        return IPCBackend.waitSemaphore();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.notifyVm(Ljava/lang/String;Ljava/lang/String;I)I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int notifyVm(final Tag tag, final Class<?> ignore, final String name, final String key,
            final int event) {
        // Passes the same name and key pair as openSemaphore, plus an int event, and returns the
        // backend's int result.
        return IPCBackend.notifyVm(name, key, event);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.cancelNotify(Ljava/lang/String;Ljava/lang/String;I)I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int cancelNotify(final Tag tag, final Class<?> ignore, final String name, final String key,
            final int event) {
        // Same argument shape as notifyVm, so a notify and its cancel can be issued with identical
        // name, key and event values.
        return IPCBackend.cancelNotify(name, key, event);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.closeSemaphore()V",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static void closeSemaphore(final Tag tag, final Class<?> ignore) {
        // The descriptor returns void, so nothing comes back from closing; destroySemaphore, by
        // contrast, reports an int.
        IPCBackend.closeSemaphore();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.destroySemaphore()I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int destroySemaphore(final Tag tag, final Class<?> ignore) {
        // The backend's int result is passed back unchanged for the caller to inspect.
        return IPCBackend.destroySemaphore();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.getUid()J",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static long getUid(final Tag tag, final Class<?> ignore) {
        // Both getUid hooks in this class reach the same backend method, so the javaSE and target
        // paths report the same id.
        return IPCBackend.getUid();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.isUsingDefaultUid()Z",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static boolean isUsingDefaultUid(final Tag tag, final Class<?> ignore) {
        // The backend's boolean is returned unchanged.
        return IPCBackend.isUsingDefaultUid();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.getProcessId()J",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static long getProcessId(final Tag tag, final Class<?> ignore) {
        // The process id is a long here, matching the J return type in the descriptor.
        return IPCBackend.getProcessId();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.processExists(J)Z",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static boolean processExists(final Tag tag, final Class<?> ignore, final long pid) {
        // The pid the caller passes is forwarded as a long, with no range check in this hook.
        return IPCBackend.processExists(pid);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.createFileWithPermissions(Ljava/lang/String;I)V",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static void createFileWithPermissions(final Tag tag, final Class<?> ignore, final String path,
            final int perms) throws IOException {
        // An IOException from the backend propagates to the caller, as the throws clause declares;
        // nothing is caught here.
        IPCBackend.createFileWithPermissions(path, perms);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.createNewFileWithPermissions(Ljava/io/File;I)V",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static void createNewFileWithPermissions(final Tag tag, final Class<?> ignore, final File file,
            final int perms) throws IOException {
        // A null File becomes a null path, so this hook throws no NullPointerException itself and
        // leaves null handling to the backend. For example, new File("a/b") forwards "a/b" with
        // the same perms.
        IPCBackend.createFileWithPermissions(file == null ? null : file.getPath(), perms);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.getTmpDir()Ljava/lang/String;",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static String getTmpDir(final Tag tag, final Class<?> ignore) {
        // The directory string comes from the backend and is not cached, so each call asks it
        // again.
        return IPCBackend.getTmpDir();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/IPC.tracepoint(ILjava/lang/String;)V",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static void tracepoint(final Tag tag, final Class<?> ignore, final int id, final String message) {
        // Tracepoint id and message are forwarded unchanged; the descriptor returns void, so any
        // outcome is not visible to the caller.
        IPCBackend.tracepoint(id, message);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/FileLock.lockFileImpl(Ljava/lang/String;IZ)J",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static long lockFileImpl(final Tag tag, final Class<?> ignore, final String path, final int mode,
            final boolean exclusive) {
        // Targets a FileLock method rather than IPC, but routes to the same backend. The long it
        // returns is the only lock value this class produces, and unlockFileImpl accepts a long
        // that it forwards as received.
        return IPCBackend.lockFileImpl(path, mode, exclusive);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/FileLock.unlockFileImpl(J)I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int unlockFileImpl(final Tag tag, final Class<?> ignore, final long lock) {
        // This class keeps no record of issued locks, so matching each unlock to its lock is left
        // to the caller and the backend.
        return IPCBackend.unlockFileImpl(lock);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/javaSE/CommonDirectory.getFileOwner(Ljava/lang/String;)J",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static long getFileOwner(final Tag tag, final Class<?> ignore, final String path) {
        // A third class's native method on the javaSE side; the owner id comes back as a long.
        return IPCBackend.getFileOwner(path);
    }

    /* target.IPC */

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.chmod(Ljava/lang/String;I)I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int target_chmod(final Tag tag, final Class<?> ignore, final String path, final int perms) {
        // Start of the target-package set. Every method carries a target_ prefix because its
        // parameter list matches its javaSE twin, and Java forbids two static methods with the
        // same name and parameters in one class.
        return IPCBackend.chmod(path, perms);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.chownFileToTargetUid(Ljava/lang/String;J)I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int target_chownFileToTargetUid(final Tag tag, final Class<?> ignore, final String path,
            final long uid) {
        // Twin of chownFileToTargetUid above; the long uid is forwarded unchanged.
        return IPCBackend.chownFileToTargetUid(path, uid);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.mkdirWithPermissionsImpl(Ljava/lang/String;I)I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int target_mkdirWithPermissionsImpl(final Tag tag, final Class<?> ignore, final String path,
            final int perms) {
        // Twin of mkdirWithPermissionsImpl; both sets create directories through the one backend
        // method.
        return IPCBackend.mkdirWithPermissionsImpl(path, perms);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.openSemaphore(Ljava/lang/String;Ljava/lang/String;)I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int target_openSemaphore(final Tag tag, final Class<?> ignore, final String name,
            final String key) {
        // Twin of openSemaphore, keeping the name-then-key order of the descriptor.
        return IPCBackend.openSemaphore(name, key);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.waitSemaphore()I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int target_waitSemaphore(final Tag tag, final Class<?> ignore) {
        // As in its twin, no argument names the semaphore, so the backend chooses it.
        return IPCBackend.waitSemaphore();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.notifyVm(Ljava/lang/String;Ljava/lang/String;I)I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int target_notifyVm(final Tag tag, final Class<?> ignore, final String name, final String key,
            final int event) {
        // Twin of notifyVm, with the same name, key and event triple.
        return IPCBackend.notifyVm(name, key, event);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.cancelNotify(Ljava/lang/String;Ljava/lang/String;I)I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int target_cancelNotify(final Tag tag, final Class<?> ignore, final String name, final String key,
            final int event) {
        // Mirrors cancelNotify so the target side can undo a notify with matching arguments.
        return IPCBackend.cancelNotify(name, key, event);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.closeSemaphore()V",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static void target_closeSemaphore(final Tag tag, final Class<?> ignore) {
        // Void twin of closeSemaphore; no status reaches the caller.
        IPCBackend.closeSemaphore();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.destroySemaphore()I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int target_destroySemaphore(final Tag tag, final Class<?> ignore) {
        // Returns the backend's int unchanged, as its javaSE twin does.
        return IPCBackend.destroySemaphore();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.getUid()J",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static long target_getUid(final Tag tag, final Class<?> ignore) {
        // Shares the backend call with the javaSE getUid, so both sets report one value.
        return IPCBackend.getUid();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.isUsingDefaultUid()Z",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static boolean target_isUsingDefaultUid(final Tag tag, final Class<?> ignore) {
        // Twin of isUsingDefaultUid.
        return IPCBackend.isUsingDefaultUid();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.getProcessId()J",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static long target_getProcessId(final Tag tag, final Class<?> ignore) {
        // Twin of getProcessId, returning the backend's long.
        return IPCBackend.getProcessId();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.processExists(J)Z",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static boolean target_processExists(final Tag tag, final Class<?> ignore, final long pid) {
        // Twin of processExists; the pid is not checked here.
        return IPCBackend.processExists(pid);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.createFileWithPermissions(Ljava/lang/String;I)V",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static void target_createFileWithPermissions(final Tag tag, final Class<?> ignore, final String path,
            final int perms) throws IOException {
        // The IOException from the backend propagates, as in the javaSE variant.
        IPCBackend.createFileWithPermissions(path, perms);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.createNewFileWithPermissions(Ljava/io/File;I)V",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static void target_createNewFileWithPermissions(final Tag tag, final Class<?> ignore, final File file,
            final int perms) throws IOException {
        // Same null-safe File-to-path step as the javaSE twin: a null File forwards a null path
        // and is not dereferenced.
        IPCBackend.createFileWithPermissions(file == null ? null : file.getPath(), perms);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.getTmpDir()Ljava/lang/String;",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static String target_getTmpDir(final Tag tag, final Class<?> ignore) {
        // Twin of getTmpDir; not cached.
        return IPCBackend.getTmpDir();
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/IPC.tracepoint(ILjava/lang/String;)V",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static void target_tracepoint(final Tag tag, final Class<?> ignore, final int id, final String message) {
        // Twin of tracepoint; void, so the caller sees no result.
        IPCBackend.tracepoint(id, message);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/FileLock.lockFileImpl(Ljava/lang/String;IZ)J",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static long target_lockFileImpl(final Tag tag, final Class<?> ignore, final String path, final int mode,
            final boolean exclusive) {
        // Target-side FileLock entry sharing the backend's lockFileImpl, so both package paths
        // take locks through one method.
        return IPCBackend.lockFileImpl(path, mode, exclusive);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/FileLock.unlockFileImpl(J)I",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static int target_unlockFileImpl(final Tag tag, final Class<?> ignore, final long lock) {
        // Forwards the long lock value as received, with no bookkeeping in this class.
        return IPCBackend.unlockFileImpl(lock);
    }

    @MethodHookFor(
            method = "com/ibm/tools/attach/target/CommonDirectory.getFileOwner(Ljava/lang/String;)J",
            jre = { JREInfo.IBM_5,
                    JREInfo.IBM_6,
                    JREInfo.IBM_7,
                    JREInfo.IBM_8
            })
    public static long target_getFileOwner(final Tag tag, final Class<?> ignore, final String path) {
        // Target-side CommonDirectory entry; returns the same backend owner lookup as its javaSE
        // twin.
        return IPCBackend.getFileOwner(path);
    }
}
