package valvirel.host.io;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.Set;

import valvirel.core.env.KeepClass;
import valvirel.host.jaf.FileEntitySecurityWrapper;

/**
 * The host side of a guest java.io.File: the host file it names and the file system operations on
 * it, under the file rules. A file the rules do not let the guest read looks missing; one it may
 * not write cannot be changed.
 */
@Inaccessible
@KeepClass
public final class FileBackend {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();
    private static final SecureRandom TEMP_RANDOM = new SecureRandom();

    private final File hostFile;
    private FileEntitySecurityWrapper<File> security;

    public FileBackend(String path) {
        this(new File(path));
    }

    public FileBackend(String pathname, int prefixLength) {
        this(new File(pathname));
    }

    public FileBackend(String child, FileBackend parent) {
        this(parent == null ? new File(child) : new File(parent.hostFile, child));
    }

    public FileBackend(FileBackend parent, String child) {
        this(parent == null ? new File(child) : new File(parent.hostFile, child));
    }

    public FileBackend(String parent, String child) {
        this(new File(parent, child));
    }

    private FileBackend(File hostFile) {
        this.hostFile = hostFile;
    }

    public File getHostFile() {
        return hostFile;
    }

    private FileEntitySecurityWrapper<File> security() {
        FileEntitySecurityWrapper<File> wrapper = security;
        if (wrapper == null) {
            String path = hostFile.getAbsolutePath();
            wrapper = new FileEntitySecurityWrapper<File>(hostFile, path, true);
            security = wrapper;
        }
        return wrapper;
    }

    private boolean readAllowed() {
        return security().canRead();
    }

    private boolean writeAllowed() {
        return security().canWrite();
    }

    // ***** File systems *****

    public static boolean isUnixFileSystem() {
        return File.separatorChar == '/';
    }

    public static boolean isWindowsFileSystem() {
        return File.separatorChar == '\\';
    }

    /** The file system of Windows NT and later. */
    public static boolean isWinNTFileSystem() {
        return isWindowsFileSystem() && !isWin32FileSystem();
    }

    /** The file system of Windows 9x, which no supported host runs. */
    public static boolean isWin32FileSystem() {
        return isWindowsFileSystem() && OS_NAME.startsWith("windows 9");
    }

    public static String pathSeparator() {
        return File.pathSeparator;
    }

    public static String[] listRoots() {
        File[] roots = File.listRoots();
        String[] paths = new String[roots.length];
        for (int i = 0; i < roots.length; i++) {
            paths[i] = roots[i].getPath();
        }
        return paths;
    }

    /**
     * The drive letters as a bit mask: bit 0 for A:, bit 2 for C: and so on.
     */
    public static int listRootsWindows() {
        int drives = 0;
        for (File root : File.listRoots()) {
            String path = root.getPath();
            if (path.length() > 0) {
                char letter = Character.toUpperCase(path.charAt(0));
                if (letter >= 'A' && letter <= 'Z') {
                    drives |= 1 << (letter - 'A');
                }
            }
        }
        return drives;
    }

    public static boolean createFileExclusively(String path) throws IOException {
        FileBackend backend = new FileBackend(path);
        if (!backend.writeAllowed()) {
            throw new IOException("Permission denied");
        }
        return backend.hostFile.createNewFile();
    }

    /**
     * A new name in the directory: prefix, a random number and suffix (".tmp" if null).
     */
    public static String generateTempFile(String prefix, String suffix, FileBackend dir) {
        long n = TEMP_RANDOM.nextLong();
        n = (n == Long.MIN_VALUE) ? 0 : Math.abs(n);
        String name = prefix + Long.toString(n) + (suffix == null ? ".tmp" : suffix);
        return new File(dir.hostFile, name).getPath();
    }

    // ***** Paths *****

    public String resolve() {
        return hostFile.getAbsolutePath();
    }

    public String getCanonicalPath() throws IOException {
        return hostFile.getCanonicalPath();
    }

    // ***** Queries *****

    public boolean exists() {
        return readAllowed() && hostFile.exists();
    }

    public boolean isFile() {
        return readAllowed() && hostFile.isFile();
    }

    public boolean isDirectory() {
        return readAllowed() && hostFile.isDirectory();
    }

    public boolean isHidden() {
        return readAllowed() && hostFile.isHidden();
    }

    public boolean canRead() {
        return readAllowed() && hostFile.canRead();
    }

    public boolean canWrite() {
        return readAllowed() && writeAllowed() && hostFile.canWrite();
    }

    public boolean canExecute() {
        return readAllowed() && security().isAllowedFileExec() && hostFile.canExecute();
    }

    public long lastModified() {
        return readAllowed() ? hostFile.lastModified() : 0L;
    }

    public long length() {
        return readAllowed() ? hostFile.length() : 0L;
    }

    public String[] list() {
        return readAllowed() ? hostFile.list() : null;
    }

    public long getTotalSpace() {
        return readAllowed() ? hostFile.getTotalSpace() : 0L;
    }

    public long getFreeSpace() {
        return readAllowed() ? hostFile.getFreeSpace() : 0L;
    }

    public long getUsableSpace() {
        return readAllowed() ? hostFile.getUsableSpace() : 0L;
    }

    public boolean supportsFileSecurity() throws IOException {
        Path path = hostFile.toPath();
        return Files.getFileStore(path).supportsFileAttributeView(isUnixFileSystem() ? "posix" : "acl");
    }

    /**
     * True if only the owner has any permission on the file.
     */
    public boolean isAccessUserOnly() throws IOException {
        if (!isUnixFileSystem()) {
            return false;
        }
        Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(hostFile.toPath());
        for (PosixFilePermission permission : permissions) {
            switch (permission) {
            case OWNER_READ:
            case OWNER_WRITE:
            case OWNER_EXECUTE:
                break;
            default:
                return false;
            }
        }
        return true;
    }

    // ***** Changes *****

    public boolean createNewFile(String path) throws IOException {
        if (!writeAllowed()) {
            throw new IOException("Permission denied");
        }
        return hostFile.createNewFile();
    }

    public boolean delete() {
        return writeAllowed() && hostFile.delete();
    }

    public void deleteOnExit() {
        if (writeAllowed()) {
            hostFile.deleteOnExit();
        }
    }

    public boolean mkdir() {
        return writeAllowed() && hostFile.mkdir();
    }

    public boolean renameTo(FileBackend dest) {
        return writeAllowed() && dest.writeAllowed() && hostFile.renameTo(dest.hostFile);
    }

    public boolean setLastModified(long time) {
        return writeAllowed() && hostFile.setLastModified(time);
    }

    public boolean setReadOnly() {
        return writeAllowed() && hostFile.setReadOnly();
    }

    public boolean setWritable(boolean writable, boolean ownerOnly) {
        return writeAllowed() && hostFile.setWritable(writable, ownerOnly);
    }

    public boolean setReadable(boolean readable, boolean ownerOnly) {
        return writeAllowed() && hostFile.setReadable(readable, ownerOnly);
    }

    public boolean setExecutable(boolean executable, boolean ownerOnly) {
        return writeAllowed() && security().isAllowedFileExec() && hostFile.setExecutable(executable, ownerOnly);
    }

    @Override
    public String toString() {
        return hostFile.getPath();
    }
}
