package obnonex.localfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import obnonex.controller.ControllerException;

/**
 * File checks and edits on the configuration and rules files.
 */
public final class FileOperations {

    private static final String BACKUP_SUFFIX = ".bak";

    private FileOperations() {
    }

    /**
     * The file may be missing, but must not be a directory.
     */
    public static void verifyNotDirectory(File file) throws ControllerException {
        if (file.isDirectory()) {
            throw new ControllerException("\"" + file + "\" is a directory, a file is expected.");
        }
    }

    /**
     * The existing file must be readable and writable.
     */
    public static void verifyFilePermissions(File file) throws IOException {
        if (!file.canRead() || !file.canWrite()) {
            throw new IOException("\"" + file + "\" must be readable and writable.");
        }
    }

    /**
     * Copies the file to the same name with ".bak" appended, replacing an earlier backup. A missing
     * file is not backed up.
     */
    public static void makeBackup(File file) throws IOException {
        if (!file.isFile()) {
            return;
        }
        final InputStream in = new FileInputStream(file);
        try {
            final OutputStream out = new FileOutputStream(new File(file.getPath() + BACKUP_SUFFIX));
            try {
                final byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Appends the text at the end of the file, creating the file if needed.
     */
    public static void append(File file, String text) throws IOException {
        final Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "ISO-8859-1");
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }
}
