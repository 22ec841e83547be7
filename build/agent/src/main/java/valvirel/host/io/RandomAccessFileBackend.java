/*
 * Opens a host RandomAccessFile for a VM file backend after checking filesystem read and write
 * rules, then forwards seek, length, read, write and close to it. Two flag words are kept. The
 * type word selects which rule checks run and is passed on to channels. The mode word is turned
 * into the r/w/s/d string the host constructor takes. The absolute host path resolved at
 * construction is kept for channel backends opened later through openRandomChannel.
 */
package valvirel.host.io;

import renlera.api.core.ArmrRuleType;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.filesystem.FileSystemRuleStorage;
import valvirel.core.config.VMLog;
import valvirel.core.env.Environment;
import valvirel.core.utils.FileUtils;
import valvirel.core.utils.ThrowableUtils;
import valvirel.host.nio.channels.FileChannelBackend;

@Inaccessible
public final class RandomAccessFileBackend
{
    /**
     * Bit flags shared by type and mode; R, W, S and D match the values parseMode(String) adds per
     * letter, and MODE_APPEND is only added by openRandomChannel.
     */
    public static final int MODE_R       = 0x00000001;
    public static final int MODE_W       = 0x00000002;
    public static final int MODE_S       = 0x00000004;
    public static final int MODE_D       = 0x00000008;
    public static final int MODE_APPEND  = 0x00010000;

    private RandomAccessFile hostRAF;
    private final int type;
    /**
     * Not final because openRandomChannel can add MODE_APPEND to it.
     */
    private int mode;
    private String hostPath;

    public RandomAccessFileBackend(FileBackend fileBackend, int type, int mode) throws FileNotFoundException
    {
        this.type = type;
        this.mode = mode;
        File hostFile = fileBackend.getHostFile();
        String path = hostFile.getPath();
        try
        {
            // The path is resolved against the user directory so rules are matched against an
            // absolute host path.
            hostPath = FileUtils.resolveAbsolutePath(path, Environment.USER_DIR);

            // Enforce File WRITE operation
            if((type & MODE_W) != 0)
            {
                // Write is checked before read, so for read-write access a denied write is the
                // failure reported; either denial uses the missing-file text.
                FileSystemRuleStorage fileRules = (FileSystemRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
                if(fileRules != null && !fileRules.canWriteTo(hostPath))
                {
                    throw new FileNotFoundException(path + " (No such file or directory)");
                }
            }

            // Enforce File READ operation
            if((type & MODE_R) != 0)
            {
                FileSystemRuleStorage fileRules = (FileSystemRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
                if(fileRules != null && !fileRules.canReadFrom(hostPath))
                {
                    throw new FileNotFoundException(path + " (No such file or directory)");
                }
            }

            // The int mode is turned back into letters, so 3 becomes "rw". A combination the host
            // rejects, such as "w" alone, throws IllegalArgumentException, which the catch below
            // turns into FileNotFoundException.
            hostRAF = new RandomAccessFile(hostFile, parseMode(mode));
        }
        catch(Throwable t)
        {
            // Any other failure is reported as FileNotFoundException
            if(!(t instanceof FileNotFoundException))
            {
                // Failures other than FileNotFoundException, including the mode errors above, are
                // rethrown as FileNotFoundException, with the path as the message when the
                // original has none.
                String message = t.getMessage();
                if(message == null || message.isEmpty())
                {
                    message = path;
                }
                throw new FileNotFoundException(message);
            }

            try
            {
                // If a host file was already opened it is closed before the throwable is passed to
                // ThrowableUtils.
                if(hostRAF != null)
                {
                    hostRAF.close();
                }
            }
            catch(IOException ignored)
            {
            }

            ThrowableUtils.rethrowAsUncheckedException(t);
        }
    }

    public FileDescriptorBackend getFDBackend()
    {
        FileDescriptor fd = getFD();
        return new FileDescriptorBackend(fd);
    }

    public void close() throws IOException
    {
        hostRAF.close();
    }

    public void seek(long position) throws IOException
    {
        hostRAF.seek(position);
    }

    public void setLength(long newLength) throws IOException
    {
        hostRAF.setLength(newLength);
    }

    public long getFilePointer() throws IOException
    {
        return hostRAF.getFilePointer();
    }

    public long length() throws IOException
    {
        return hostRAF.length();
    }

    public void write(int oneByte) throws IOException
    {
        hostRAF.write(oneByte);
    }

    public void write(byte buffer[], int offset, int len) throws IOException
    {
        hostRAF.write(buffer, offset, len);;
    }

    public int read() throws IOException
    {
        return hostRAF.read();
    }

    public int read(byte buffer[], int offset, int len) throws IOException
    {
        return hostRAF.read(buffer, offset, len);
    }

    private FileDescriptor getFD()
    {
        try
        {
            return hostRAF.getFD();
        }
        catch(IOException e)
        {
            // An IOException from the host goes to VMLog.__assert and null is returned to
            // getFDBackend or openRandomChannel.
            VMLog.__assert(false, e);
            return null;
        }
    }


    /**
     * Opens a channel with neither append nor delete-on-close.
     */
    public FileChannelBackend openRandomChannel()
    {
        return openRandomChannel(false, false);
    }

    /**
     * Opens a channel backend over the host file, optionally in append mode.
     */
    public FileChannelBackend openRandomChannel(boolean append, boolean deleteOnClose)
    {
        // The append bit is ORed into the mode field itself, so it stays set for every later
        // channel opened from this backend.
        if(append)
        {
            mode |= MODE_APPEND;
        }
        // The channel is given this backend's descriptor, host file, both flag words and resolved
        // path.
        FileChannelBackend backend = new FileChannelBackend(getFD(), hostRAF, type, mode, hostPath, deleteOnClose);
        return backend;
    }

    /**
     * Converts a mode string made of 'r', 'w', 's' and 'd' into mode flags.
     */
    public static int parseMode(String mode)
    {
        // Letters add their flag values, so "rwd" gives 1 + 2 + 8 = 11 and an empty string gives
        // 0. A repeated letter adds twice, so "rr" gives 2, the same as "w".
        int modeToInt = 0;
        for(int i = 0; i < mode.length(); i++)
        {
            if(mode.charAt(i) == 'r')
            {
                ++modeToInt;
            }
            else if(mode.charAt(i) == 'w')
            {
                modeToInt += 2;
            }
            else if(mode.charAt(i) == 's')
            {
                modeToInt += 4;
            }
            else if(mode.charAt(i) == 'd')
            {
                modeToInt += 8;
            }
            else
            {
                throw new IllegalArgumentException("Illegal mode \"" + mode + "\" must be one of \"r\", \"w\", \"s\", or \"d\"");
            }
        }
        return modeToInt;
    }


    /**
     * Letters are appended in the fixed order r, w, s, d, so 13 gives "rsd"; a value with none of
     * these bits, such as 0 or MODE_APPEND alone, is rejected.
     */
    private static String parseMode(int mode)
    {
        StringBuffer iOOptions = new StringBuffer();
        if((mode & MODE_R) != 0)
        {
            iOOptions.append('r');
        }
        if((mode & MODE_W) != 0)
        {
            iOOptions.append('w');
        }
        if((mode & MODE_S) != 0)
        {
            iOOptions.append('s');
        }
        if((mode & MODE_D) != 0)
        {
            iOOptions.append('d');
        }
        String modeToString = iOOptions.toString();
        if(modeToString.isEmpty())
        {
            throw new IllegalArgumentException("Illegal mode \"" + mode + "\" must be one of \"r\", \"w\", \"s\", or \"d\"");
        }
        return modeToString;
    }
}
