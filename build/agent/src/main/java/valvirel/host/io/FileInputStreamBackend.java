/*
 * Reads host files for the guest through a single FileInputStream, after checking the filesystem
 * rules so that a denied read fails with the same message form as a missing file. Reads, skip,
 * available and close delegate directly to that stream. openInputChannel and getFDBackend wrap the
 * same stream's channel and descriptor.
 */
package valvirel.host.io;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.filesystem.FileSystemRuleStorage;
import valvirel.core.config.VMLog;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.nio.channels.FileChannelBackend;

@Inaccessible
public final class FileInputStreamBackend {

    /**
     * Passed as both arguments to FileChannelBackend, since the channel comes from a read-only
     * stream.
     */
    private static final int MODE_R = 1;

    private FileInputStream hostFIS;

    public FileInputStreamBackend(FileBackend fileBackend) throws FileNotFoundException {

        File hostFile = fileBackend.getHostFile();

        try {
            // Enforce security.

            String hostPath = hostFile.getAbsolutePath();
            FileSystemRuleStorage fileRules = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
            // A null rule storage means no filesystem rules are applied; a denial is reported as
            // FileNotFoundException with the "No such file or directory" message.
            if (fileRules != null && !fileRules.canReadFrom(hostPath)) {
                throw new FileNotFoundException(hostFile.getPath() + " (No such file or directory)");
            }

            // Start.

            hostFIS = new FileInputStream(hostFile);

        } catch (Throwable t) {
            // Any other failure becomes FileNotFoundException; for example, a SecurityException
            // with a null message is rethrown with the file's path as its message.
            if (!(t instanceof FileNotFoundException)) {
                // Prevent "null" message.

                String message = t.getMessage();
                if (message == null || message.isEmpty()) {
                    message = hostFile.getPath();
                }
                throw new FileNotFoundException(message);
            }
            // A FileNotFoundException is rethrown unchanged, after closing any stream that was
            // already opened.
            try {
                if (hostFIS != null) {
                    hostFIS.close();
                }
            } catch (IOException ioe) {
                // Ignore
            }

            ThrowableUtils.rethrowAsUncheckedException(t);
        }
    }

    public FileInputStreamBackend(FileDescriptorBackend fdBackend) {
        hostFIS = new FileInputStream(fdBackend.getHostFD());
    }

    public FileDescriptorBackend getFDBackend() {
        FileDescriptor fd = getFD();
        return new FileDescriptorBackend(fd);
    }

    public void close() throws IOException {
        hostFIS.close();
    }

    public int read() throws IOException {
        return hostFIS.read();
    }

    public int read(byte[] buffer, int offset, int len) throws IOException {
        return hostFIS.read(buffer, offset, len);
    }

    public int available() throws IOException {
        return hostFIS.available();
    }

    public long skip(long amount) throws IOException {
        return hostFIS.skip(amount);
    }

    /**
     * Returns null after the assertion if the descriptor cannot be read, so getFDBackend and
     * openInputChannel may pass null on.
     */
    private FileDescriptor getFD() {
        try {
            return hostFIS.getFD();
        } catch (IOException e) {
            VMLog.__assert(false, e);
            return null;
        }
    }

    public FileChannelBackend openInputChannel() {
        FileChannelBackend backend = new FileChannelBackend(MODE_R, MODE_R);

        backend.setHostChannel(hostFIS.getChannel());
        backend.setFd(getFD());

        return backend;
    }
}
