/*
 * Opens a host FileOutputStream for a VM file backend after checking the filesystem write rules,
 * then forwards writes and close to that stream. The path constructor asks ArmrRules for the
 * FILESYSTEM rule storage. When rules exist and deny the absolute host path, it fails as if the
 * file were missing. The second constructor wraps an already-open host descriptor. The host
 * stream's descriptor and channel are handed out wrapped in FileDescriptorBackend and
 * FileChannelBackend objects.
 */
package valvirel.host.io;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.filesystem.FileSystemRuleStorage;
import valvirel.core.config.VMLog;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.nio.channels.FileChannelBackend;

@Inaccessible
public final class FileOutputStreamBackend
{
    private final static int MODE_W      = 0x00000002;
    private final static int MODE_APPEND = 0x00010000;

    /**
     * Flag word handed to the channel backend: it starts as MODE_W and gains MODE_APPEND in append
     * mode, so append=true gives 0x00010002.
     */
    private int type = MODE_W;

    private FileOutputStream hostFOS;

    /**
     * @param fileBackend non-null Valvirel VM file backend
     * @param append      should we append to a file
     */
    public FileOutputStreamBackend(FileBackend fileBackend, boolean append) throws FileNotFoundException
    {
        if(append)
        {
            type |= MODE_APPEND;
        }
        File hostFile = fileBackend.getHostFile();
        try
        {
            // Enforce File WRITE operation
            String hostPath = hostFile.getAbsolutePath();
            // With no filesystem rules loaded the storage is null and the write is allowed.
            FileSystemRuleStorage fileRules = (FileSystemRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
            if(fileRules != null && !fileRules.canWriteTo(hostPath))
            {
                // A denied write is reported with the same text as a missing file, so callers
                // cannot tell the two apart.
                throw new FileNotFoundException(hostFile.getPath() + " (No such file or directory)");
            }

            hostFOS = new FileOutputStream(hostFile, append);
        }
        catch(Throwable t)
        {
            // Any other failure is reported as FileNotFoundException
            if(!(t instanceof FileNotFoundException))
            {
                // Wrapping keeps the constructor's checked contract: any other throwable from the
                // host open comes out as FileNotFoundException, with the path as the message when
                // the original has none.
                String message = t.getMessage();
                if(message == null || message.isEmpty())
                {
                    message = hostFile.getPath();
                }
                throw new FileNotFoundException(message);
            }

            // Only a FileNotFoundException reaches here; if a host stream was already opened it is
            // closed before the throwable is passed to ThrowableUtils.
            try
            {
                if(hostFOS != null)
                {
                    hostFOS.close();
                }
            }
            catch(IOException ignored)
            {
            }

            ThrowableUtils.rethrowAsUncheckedException(t);
        }
    }

    public FileOutputStreamBackend(FileDescriptorBackend fdBackend) throws FileNotFoundException
    {
        // No path is opened here, so no filesystem rule is checked; the descriptor comes from the
        // given backend.
        hostFOS = new FileOutputStream(fdBackend.getHostFD());
    }

    public FileDescriptorBackend getFDBackend()
    {
        FileDescriptor fd = getFD();
        return new FileDescriptorBackend(fd);
    }

    public void write(int oneByte) throws IOException
    {
        hostFOS.write(oneByte);
    }

    public void write(byte buffer[], int offset, int len) throws IOException
    {
        hostFOS.write(buffer, offset, len);
    }

    public void close() throws IOException
    {
        hostFOS.close();
    }

    private FileDescriptor getFD()
    {
        try
        {
            return hostFOS.getFD();
        }
        catch(IOException e)
        {
            // An IOException from the host goes to VMLog.__assert and null is returned, which
            // getFDBackend and openOutputChannel then pass on.
            VMLog.__assert(false, e);
            return null;
        }
    }

    /**
     * Wraps the host stream's channel in a write-only channel backend.
     */
    public FileChannelBackend openOutputChannel()
    {
        // The first argument is always MODE_W since this stream only writes; the second carries
        // the append bit held in type.
        FileChannelBackend backend = new FileChannelBackend(MODE_W, type);
        backend.setHostChannel(hostFOS.getChannel());
        backend.setFd(getFD());
        return backend;
    }

}
