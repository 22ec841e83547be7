/*
 * Exposes static ImageIO operations to the host side. Cache settings pass through, with
 * directories converted between path strings and File. Images are read from or written to either
 * plain streams or guest-backed image streams wrapped in host accessors. Decoded images are
 * wrapped in BufferedImageBackend together with the given graphics environment backend, and
 * writing unwraps the host image first. hasWriter looks up ImageIO.getWriter through a lazily
 * built MethodAccess.
 */
package valvirel.host.awt;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

/**
 * ImageIO host-side backend class
 */
public final class ImageIOBackend {
    /**
     * Built on the first hasWriter call and reused afterwards.
     */
    private static MethodAccess getWriter;

    public static void setUseCache(final boolean value) {
        ImageIO.setUseCache(value);
    }

    public static boolean getUseCache() {
        return ImageIO.getUseCache();
    }

    public static void setCacheDirectory(final String path) {
        // A null path passes null to ImageIO, which then uses its default temporary directory.
        final File file = path != null ? new File(path) : null;
        ImageIO.setCacheDirectory(file);
    }

    public static String getCacheDirectory() {
        final File path = ImageIO.getCacheDirectory();
        // Returned as an absolute path, or null when no directory is set.
        return path != null ? path.getAbsolutePath() : null;
    }

    public static boolean hasWriter(
        final BufferedImageBackend backend,
        final String format)
    {
        if (getWriter == null) {
            getWriter =
                new MethodAccess<>(
                    BuiltInSelfTest.AWT,
                    "javax/imageio/ImageIO.getWriter(Ljava/awt/image/RenderedImage;Ljava/lang/String;)Ljavax/imageio/ImageWriter;");
        }
        // When the lookup is not supported, every format is reported as writable.
        if (getWriter.isSupported()) {
            final Object writer = getWriter.invoke(null, backend.getHostImage(), format);
            return writer != null;
        }
        else {
            return true;
        }
    }

    public static BufferedImageBackend read(
        final GraphicsEnvironmentBackend backend,
        final InputStream stream)
        throws IOException
    {
        // ImageIO returns null when no installed reader recognises the data, and that comes back
        // as a null backend.
        final BufferedImage image = ImageIO.read(stream);
        return image != null ? new BufferedImageBackend(backend, image) : null;
    }

    public static boolean write(
        final BufferedImageBackend backend,
        final String format,
        final ImageOutputStreamGuestAccessor output)
        throws IOException
    {
        ImageOutputStreamHostAccessor accessor = null;
        // A null guest output or null backend is passed on as null, and ImageIO.write rejects null
        // arguments with IllegalArgumentException.
        if (output != null) {
            accessor = new ImageOutputStreamHostAccessor(output);
        }
        BufferedImage image = null;
        if (backend != null) {
            image = backend.getHostImage();
        }
        return ImageIO.write(image, format, accessor);
    }

    public static BufferedImageBackend read(
        final GraphicsEnvironmentBackend backend,
        final ImageInputStreamGuestAccessor input)
        throws IOException
    {
        // Likewise, a null input reaches ImageIO.read as null and is rejected there.
        ImageInputStreamHostAccessor accessor = null;
        if (input != null) {
            accessor = new ImageInputStreamHostAccessor(input);
        }
        final BufferedImage image = ImageIO.read(accessor);
        return image != null ? new BufferedImageBackend(backend, image) : null;
    }

    public static boolean write(
        final BufferedImageBackend backend,
        final String format,
        final OutputStream stream)
        throws IOException
    {
        // Unlike the guest-stream overload, a null backend here fails at getHostImage with
        // NullPointerException.
        return ImageIO.write(backend.getHostImage(), format, stream);
    }

}
