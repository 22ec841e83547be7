package obnonex.connectivity.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;

/**
 * Streams a 200 response body into the target file, replacing its content. Any other status
 * throws and leaves the file alone.
 */
public final class FileDownloadHandler implements HttpResponseHandler<File> {

    private final File target;

    public FileDownloadHandler(File target) {
        this.target = target;
    }

    @Override
    public File parseResponse(HttpResponse connection) throws IOException {
        if (connection.getResponseCode() != 200) {
            throw ApiExceptions.badStatusCode(connection);
        }
        final InputStream in = connection.getInputStream();
        try {
            final OutputStream out = new FileOutputStream(target);
            try {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return target;
    }
}
