/*
 * Decodes a whole JPEG stream into a guest-usable image through javax.imageio. The stream is kept
 * from construction until decodeAsBufferedImageBackend reads it with ImageIO and wraps the result
 * together with the given graphics environment backend.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Simple replacement of decoder (does not support tables, etc.)
 */
@Inaccessible
public final
class JPEGImageDecoderImplBackend {

    private final InputStream inputStream;

    private JPEGImageDecoderImplBackend(InputStream in) {
        inputStream = in;
    }

    public static JPEGImageDecoderImplBackend newInstance(InputStream in) {
        return new JPEGImageDecoderImplBackend(in);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * On an IOException the error is printed and null is returned. If no ImageIO reader recognises
     * the data, ImageIO.read yields null and that null is wrapped.
     */
    public BufferedImageBackend decodeAsBufferedImageBackend(GraphicsEnvironmentBackend backend) {
        try {
            return new BufferedImageBackend(backend, ImageIO.read(inputStream));
        } catch (IOException e) {
            System.out.println("Can't open input Stream" + e);
            e.printStackTrace();
            return null;
        }
    }
}
