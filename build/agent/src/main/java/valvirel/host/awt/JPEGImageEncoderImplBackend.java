/*
 * Writes images and rasters to a fixed output stream as JPEG through javax.imageio. Buffered
 * images are written directly. Writable rasters are either written without a colour model through
 * a JPEG ImageWriter, or first given a ComponentColorModel chosen from an integer colour ID and
 * wrapped in a BufferedImage. getDefaultColorId maps an existing colour model's colour space and
 * alpha to one of those IDs, and isImageFormatException lets callers recognise raster format
 * errors.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RasterFormatException;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Simple replacement of encoder (does not support tables, etc.)
 */
@Inaccessible
public final
class JPEGImageEncoderImplBackend {
    /**
     * Integer colour IDs shared by getColorModel and getDefaultColorId; UNKNOWN (0) is what
     * getDefaultColorId returns for unmatched spaces, and it makes getColorModel return null.
     */
    private static final int COLOR_ID_UNKNOWN       = 0;
    private static final int COLOR_ID_GRAY          = 1;
    private static final int COLOR_ID_RGB           = 2;
    private static final int COLOR_ID_YCbCr         = 3;
    private static final int COLOR_ID_CMYK          = 4;
    private static final int COLOR_ID_PYCC          = 5;
    private static final int COLOR_ID_RGBA          = 6;
    private static final int COLOR_ID_YCbCrA        = 7; 
    private static final int COLOR_ID_RGBA_INVERTED = 8;
    private static final int COLOR_ID_YCbCrA_INVERTED = 9;
    private static final int COLOR_ID_PYCCA         = 10;
    private static final int COLOR_ID_YCCK          = 11;

    private final OutputStream outStream;

    private JPEGImageEncoderImplBackend(OutputStream dst) {
        outStream = dst;
    }

    public static JPEGImageEncoderImplBackend newInstance(OutputStream dst) {
        return new JPEGImageEncoderImplBackend(dst);
    }

    public OutputStream getOutputStream() {
        return outStream;
    }

    /**
     * Takes the colour model as Object so the caller need not hold a host ColorModel type;
     * anything other than a ColorModel fails the cast.
     */
    public int getDefaultColorId(Object hostCM) {
        return getDefaultColorId((ColorModel) hostCM);
    }    

    /**
     * True only for RasterFormatException and its subclasses.
     */
    public static boolean isImageFormatException(RuntimeException exp) {
        return exp instanceof RasterFormatException;
    }
    
    public void encode(BufferedImageBackend backend) throws IOException {
        ImageIO.write(backend.getHostImage(), "jpeg", outStream);
    }

    public void encode(BufferedImageBackend backend, int colorID, int numComponents) throws IOException {
        ImageIO.write(backend.getHostImage(), "jpeg", outStream);
    }

    public void encode(RasterBackend backend) throws IOException {
        Raster raster = backend.getHostRaster();
        if (!(raster instanceof WritableRaster))
            BuiltInSelfTest.AWT.failIfEnabled("unexpected type");
        
        WritableRaster writableRaster = (WritableRaster) raster;
        // Without a colour model the bands are written as they are; closing the ImageOutputStream,
        // as ImageIO.write does, flushes it and leaves outStream open.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        // The ImageOutputStream wraps outStream; dispose and close in the finally block release
        // the writer and flush the stream even when write throws.
        ImageOutputStream ios = ImageIO.createImageOutputStream(outStream);
        try {
            writer.setOutput(ios);
            writer.write(new IIOImage(writableRaster, null, null));
        } finally {
            writer.dispose();
            ios.close();
        }
    }

    public void encode(RasterBackend backend, int colorID, int numComponents) throws IOException {
        Raster raster = backend.getHostRaster();
        if (!(raster instanceof WritableRaster))
            BuiltInSelfTest.AWT.failIfEnabled("unexpected type");
        
        WritableRaster writableRaster = (WritableRaster) raster;
        // getColorModel returns null for IDs without a case, such as COLOR_ID_YCCK (11).
        ColorModel cm = getColorModel(writableRaster, colorID, numComponents);
        
        final boolean isRasterPremultiplied = false;
        // The image is built around writableRaster rather than a copy of it, so its samples are
        // used as they are and marked not premultiplied.
        BufferedImage image = new BufferedImage(cm, writableRaster, isRasterPremultiplied, null);
        ImageIO.write(image, "jpeg", outStream);
    }

    /**
     * Builds a ComponentColorModel with one sample size per component, each equal to the bit size
     * of the raster's data buffer type. Only GRAY, RGB, YCbCr, PYCC, CMYK, RGBA, YCbCrA and PYCCA
     * have cases, and every other ID yields null. YCbCr and PYCC IDs both use the CS_PYCC space.
     */
    private static ColorModel getColorModel(WritableRaster writableRaster, int colorID, int numComponents) {
        boolean hasAlpha = false;
        
        ColorSpace cs = null;
        switch (colorID) {
        case COLOR_ID_GRAY:
            cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            break;
        case COLOR_ID_RGB:
            cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
            break;
        case COLOR_ID_YCbCr:
        case COLOR_ID_PYCC:
            cs = ColorSpace.getInstance(ColorSpace.CS_PYCC);
            break;
        case COLOR_ID_CMYK:
            cs = ColorSpace.getInstance(ColorSpace.TYPE_CMYK);
            break;
        case COLOR_ID_RGBA: 
            hasAlpha = true; 
            cs = ColorSpace.getInstance(ColorSpace.CS_sRGB); 
            break;
        case COLOR_ID_YCbCrA: 
        case COLOR_ID_PYCCA:
            hasAlpha = true; 
            cs = ColorSpace.getInstance(ColorSpace.CS_PYCC);
            break;
        default:
            cs = null;
            break;
        }
        
        if (cs != null) {

            // Alpha IDs give TRANSLUCENT and all others give OPAQUE.
            int transparency = (hasAlpha ? 
                                Transparency.TRANSLUCENT : 
                                Transparency.OPAQUE);

            // REMIND:  does this need to consider sample format &/or
            // bandOffsets?
            int [] bits = new int[numComponents];
            int dataType = writableRaster.getDataBuffer().getDataType();
            // Worked example: a TYPE_BYTE buffer gives 8 bits, so numComponents 3 yields bits {8,
            // 8, 8}, while a TYPE_USHORT buffer would give {16, 16, 16}.
            int pixel_bits = DataBuffer.getDataTypeSize(dataType);
            for (int i = 0; i < numComponents; i++) {
                bits[i] = pixel_bits;
            }
            
            // Note that for Gray colorspace, numBands = 1, 
            // for RGB and PYCC, numBands = 3, for CMKY numBands=4
            final boolean isAlphaPremultiplied = false;
            ColorModel cm =
                new ComponentColorModel(cs, bits, hasAlpha, isAlphaPremultiplied,
                                        transparency, dataType);
            
            return cm;
        }
        return null;
    }

    /**
     * Chooses an ID from the colour space type and alpha. CMYK and GRAY ignore alpha, RGB models
     * map to the YCbCr IDs (YCbCrA when alpha is present), and unmatched types give
     * COLOR_ID_UNKNOWN. An sRGB model with alpha thus returns 7.
     */
    public int getDefaultColorId(ColorModel cm) {
        boolean alpha = cm.hasAlpha();
        ColorSpace cs = cm.getColorSpace();
        int cs_type = cs.getType();
        ColorSpace csPYCC = null;
        
        switch (cs_type) {
        case ColorSpace.TYPE_CMYK:
            return COLOR_ID_CMYK;
        case ColorSpace.TYPE_YCbCr:
            // PYCC needs to map to its own IDs
            if (csPYCC == null) {
                try {
                    csPYCC = ColorSpace.getInstance(ColorSpace.CS_PYCC);
                } catch (IllegalArgumentException iae) {
                    csPYCC = null;
                }
            }
            // A YCbCr space counts as PYCC only when it is the very instance returned for CS_PYCC,
            // since this compares references. If getInstance threw, csPYCC stays null and the
            // plain YCbCr IDs are used.
            if (cs == csPYCC) {
                return alpha ? COLOR_ID_PYCCA : COLOR_ID_PYCC; 
            }
            return alpha ? COLOR_ID_YCbCrA : COLOR_ID_YCbCr;
        case ColorSpace.TYPE_RGB:
            if (alpha == true)
                return COLOR_ID_YCbCrA;
            return COLOR_ID_YCbCr;
        case ColorSpace.TYPE_GRAY:
            return COLOR_ID_GRAY;
        default:
            return COLOR_ID_UNKNOWN;
        }
    }

    
}
