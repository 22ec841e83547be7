package valvirel.handle.awt;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.awt.JPEGImageEncoderImplBackend;

/**
 * Encodes for sun.awt.image.codec.JPEGImageEncoderImpl (the com.sun.image.codec.jpeg encoder) on
 * the host: each encoder keeps a JPEGImageEncoderImplBackend over its output stream in
 * tag.reference. Of an encode parameter only the encoded color ID and the number of components
 * reach the host; tables are not supported.
 */
public final class JPEGImageEncoderImplHooks {

    /**
     * The codec classes are not on the compile path, so the parameter is typed as Object and read
     * through these handles.
     */
    private static final MethodAccess GET_ENCODED_COLOR_ID = new MethodAccess(BuiltInSelfTest.AWT,
            "com/sun/image/codec/jpeg/JPEGDecodeParam.getEncodedColorID()I");
    private static final MethodAccess GET_NUM_COMPONENTS = new MethodAccess(BuiltInSelfTest.AWT,
            "com/sun/image/codec/jpeg/JPEGDecodeParam.getNumComponents()I");
    /**
     * Looked up on first use: the constructor access resolves its class at once, and the codec
     * classes need not be loaded while the container boots.
     */
    private static ConstructorAccess<RuntimeException> IMAGE_FORMAT_EXCEPTION;

    private static JPEGImageEncoderImplBackend getBackend(Tag tag) {
        return (JPEGImageEncoderImplBackend) tag.reference;
    }

    /**
     * A host RasterFormatException reaches the guest as the codec's ImageFormatException with the
     * same message; any other runtime exception is rethrown unchanged.
     */
    private static RuntimeException translate(RuntimeException failed) {
        if (JPEGImageEncoderImplBackend.isImageFormatException(failed)) {
            if (IMAGE_FORMAT_EXCEPTION == null) {
                IMAGE_FORMAT_EXCEPTION = new ConstructorAccess<RuntimeException>(BuiltInSelfTest.AWT,
                        "com/sun/image/codec/jpeg/ImageFormatException.<init>(Ljava/lang/String;)V");
            }
            return IMAGE_FORMAT_EXCEPTION.newInstance(failed.getMessage());
        }
        return failed;
    }

    /**
     * The native set-up of the guest codec library is not needed: encoding runs on the host.
     */
    @MethodHookFor(override = false, method = "sun/awt/image/codec/JPEGImageEncoderImpl.initEncoder(Ljava/lang/Class;)V")
    public static void initEncoder(Tag tag, Class ignore, Class outputStreamClass) {
        // NOP
    }

    @ExitHookFor(override = false, method = "sun/awt/image/codec/JPEGImageEncoderImpl.<init>(Ljava/io/OutputStream;)V")
    public static void init(Tag tag, Object prime, OutputStream out) {
        tag.reference = JPEGImageEncoderImplBackend.newInstance(out);
    }

    @ExitHookFor(override = false, method = "sun/awt/image/codec/JPEGImageEncoderImpl.<init>(Ljava/io/OutputStream;Lcom/sun/image/codec/jpeg/JPEGEncodeParam;)V")
    public static void init(Tag tag, Object prime, OutputStream out, /* JPEGEncodeParam */ Object param) {
        tag.reference = JPEGImageEncoderImplBackend.newInstance(out);
    }

    @MethodHookFor(override = false, method = "sun/awt/image/codec/JPEGImageEncoderImpl.getOutputStream()Ljava/io/OutputStream;")
    public static OutputStream getOutputStream(Tag tag, Object prime) {
        return getBackend(tag).getOutputStream();
    }

    @MethodHookFor(override = false, method = "sun/awt/image/codec/JPEGImageEncoderImpl.getDefaultColorId(Ljava/awt/image/ColorModel;)I")
    public static int getDefaultColorId(Tag tag, Object prime, ColorModel cm) {
        return getBackend(tag).getDefaultColorId(GuestImageConverters.lookupColorModel(cm));
    }

    @MethodHookFor(override = false, method = "sun/awt/image/codec/JPEGImageEncoderImpl.encode(Ljava/awt/image/BufferedImage;)V")
    public static void encode(Tag tag, Object prime, BufferedImage image) throws IOException {
        try {
            getBackend(tag).encode(GuestImageConverters.getBackendFor(image));
        } catch (RuntimeException failed) {
            throw translate(failed);
        }
    }

    /**
     * A null parameter encodes as encode(BufferedImage) does.
     */
    @MethodHookFor(override = false, method = "sun/awt/image/codec/JPEGImageEncoderImpl.encode(Ljava/awt/image/BufferedImage;Lcom/sun/image/codec/jpeg/JPEGEncodeParam;)V")
    public static void encode(Tag tag, Object prime, BufferedImage image, /* JPEGEncodeParam */ Object param)
            throws IOException {
        if (param == null) {
            encode(tag, prime, image);
            return;
        }
        try {
            getBackend(tag).encode(GuestImageConverters.getBackendFor(image),
                    GET_ENCODED_COLOR_ID.invokeInt(param), GET_NUM_COMPONENTS.invokeInt(param));
        } catch (RuntimeException failed) {
            throw translate(failed);
        }
    }

    @MethodHookFor(override = false, method = "sun/awt/image/codec/JPEGImageEncoderImpl.encode(Ljava/awt/image/Raster;)V")
    public static void encode(Tag tag, Object prime, Raster raster) throws IOException {
        try {
            getBackend(tag).encode(GuestImageConverters.getOrCreateRasterBackend(raster));
        } catch (RuntimeException failed) {
            throw translate(failed);
        }
    }

    /**
     * A null parameter encodes as encode(Raster) does.
     */
    @MethodHookFor(override = false, method = "sun/awt/image/codec/JPEGImageEncoderImpl.encode(Ljava/awt/image/Raster;Lcom/sun/image/codec/jpeg/JPEGEncodeParam;)V")
    public static void encode(Tag tag, Object prime, Raster raster, /* JPEGEncodeParam */ Object param)
            throws IOException {
        if (param == null) {
            encode(tag, prime, raster);
            return;
        }
        try {
            getBackend(tag).encode(GuestImageConverters.getOrCreateRasterBackend(raster),
                    GET_ENCODED_COLOR_ID.invokeInt(param), GET_NUM_COMPONENTS.invokeInt(param));
        } catch (RuntimeException failed) {
            throw translate(failed);
        }
    }
}
