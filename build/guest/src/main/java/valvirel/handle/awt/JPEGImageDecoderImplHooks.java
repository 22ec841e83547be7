package valvirel.handle.awt;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;

import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.awt.JPEGImageDecoderImplBackend;

/**
 * Decodes for sun.awt.image.codec.JPEGImageDecoderImpl (the com.sun.image.codec.jpeg decoder) on
 * the host: each decoder keeps a JPEGImageDecoderImplBackend over its input stream in
 * tag.reference, and the decoded host image comes back as a guest BufferedImage. Decode
 * parameters and tables stay with the guest decoder and are not used.
 */
public final class JPEGImageDecoderImplHooks {

    private static JPEGImageDecoderImplBackend getBackend(Tag tag) {
        return (JPEGImageDecoderImplBackend) tag.reference;
    }

    /**
     * The native set-up of the guest codec library is not needed: decoding runs on the host.
     */
    @MethodHookFor(override = false, method = "sun/awt/image/codec/JPEGImageDecoderImpl.initDecoder(Ljava/lang/Class;)V")
    public static void initDecoder(Tag tag, Class ignore, Class inputStreamClass) {
        // NOP
    }

    @ExitHookFor(override = false, method = "sun/awt/image/codec/JPEGImageDecoderImpl.<init>(Ljava/io/InputStream;)V")
    public static void init(Tag tag, Object prime, InputStream in) {
        tag.reference = JPEGImageDecoderImplBackend.newInstance(in);
    }

    @ExitHookFor(override = false, method = "sun/awt/image/codec/JPEGImageDecoderImpl.<init>(Ljava/io/InputStream;Lcom/sun/image/codec/jpeg/JPEGDecodeParam;)V")
    public static void init(Tag tag, Object prime, InputStream in, /* JPEGDecodeParam */ Object param) {
        tag.reference = JPEGImageDecoderImplBackend.newInstance(in);
    }

    @MethodHookFor(override = false, method = "sun/awt/image/codec/JPEGImageDecoderImpl.getInputStream()Ljava/io/InputStream;")
    public static InputStream getInputStream(Tag tag, Object prime) {
        return getBackend(tag).getInputStream();
    }

    /**
     * Gives null when the host could not read the stream.
     */
    @MethodHookFor(override = false, method = "sun/awt/image/codec/JPEGImageDecoderImpl.decodeAsBufferedImage()Ljava/awt/image/BufferedImage;")
    public static BufferedImage decodeAsBufferedImage(Tag tag, Object prime) throws IOException {
        return GuestImageConverters.getImageFor(
                getBackend(tag).decodeAsBufferedImageBackend(GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend()));
    }

    /**
     * The raster of the decoded image; null when the host could not read the stream.
     */
    @MethodHookFor(override = false, method = "sun/awt/image/codec/JPEGImageDecoderImpl.decodeAsRaster()Ljava/awt/image/Raster;")
    public static Raster decodeAsRaster(Tag tag, Object prime) throws IOException {
        BufferedImage image = decodeAsBufferedImage(tag, prime);
        return (image != null) ? image.getRaster() : null;
    }
}
