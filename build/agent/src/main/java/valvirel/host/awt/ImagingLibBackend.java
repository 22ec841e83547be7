/*
 * Gives guest code the host's imaging operations from sun.awt.image.ImagingLib for affine
 * transforms, convolution and byte lookup tables. Every method unwraps the guest-side image or
 * raster backends to the host objects they hold, passing null through as null. It then calls the
 * matching ImagingLib method and returns its int result unchanged. Convolution kernels arrive as
 * plain width, height and data and are rebuilt as a Kernel on the host side.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.image.BufferedImage;
import java.awt.image.Kernel;
import java.awt.image.Raster;

import sun.awt.image.ImagingLib;

/**
 * Access to host implementation of {@link sun.awt.image.ImagingLib}.
 */
@Inaccessible
public final
class ImagingLibBackend {

    public static int transformBI(BufferedImageBackend src, BufferedImageBackend dst, double[] matrix, int interpType) {
        // The held host reference is cast to BufferedImage, so a backend holding another image
        // type fails here with ClassCastException.
        BufferedImage srcImg = src != null ? (BufferedImage) src.getHostImageRef() : null;
        BufferedImage dstImg = dst != null ? (BufferedImage) dst.getHostImageRef() : null;
        return ImagingLib.transformBI(srcImg, dstImg, matrix, interpType);
    }
    
    public static int convolveBI(BufferedImageBackend src, BufferedImageBackend dst, int kernelWidth, int kernelHeight, float[] kernelData, int edgeHint) {
        BufferedImage srcImg = src != null ? (BufferedImage) src.getHostImageRef() : null;
        BufferedImage dstImg = dst != null ? (BufferedImage) dst.getHostImageRef() : null;
        // Kernel requires at least kernelWidth * kernelHeight values in kernelData, for example 9
        // for a 3 by 3 kernel; fewer values throw IllegalArgumentException before ImagingLib runs.
        return ImagingLib.convolveBI(srcImg, dstImg, new Kernel(kernelWidth, kernelHeight, kernelData), edgeHint);
    }
    
    public static int lookupByteBI(BufferedImageBackend src, BufferedImageBackend dst, byte[][] table) {
        BufferedImage srcImg = src != null ? (BufferedImage) src.getHostImageRef() : null;
        BufferedImage dstImg = dst != null ? (BufferedImage) dst.getHostImageRef() : null;
        return ImagingLib.lookupByteBI(srcImg, dstImg, table);
    }

    public static int transformRaster(RasterBackend src, RasterBackend dst, double[] matrix, int interpType) {
        Raster srcRaster = src != null ? src.getHostRaster() : null;
        Raster dstRaster = dst != null ? dst.getHostRaster() : null;
        return ImagingLib.transformRaster(srcRaster, dstRaster, matrix, interpType);
    }
    
    public static int convolveRaster(RasterBackend src, RasterBackend dst, int kernelWidth, int kernelHeight, float[] kernelData, int edgeHint) {
        Raster srcRaster = src != null ? src.getHostRaster() : null;
        Raster dstRaster = dst != null ? dst.getHostRaster() : null;
        // Rebuilds the kernel the same way as convolveBI, with the same length rule.
        return ImagingLib.convolveRaster(srcRaster, dstRaster, new Kernel(kernelWidth, kernelHeight, kernelData), edgeHint);
    }
    
    public static int lookupByteRaster(RasterBackend src, RasterBackend dst, byte[][] table) {
        Raster srcRaster = src != null ? src.getHostRaster() : null;
        Raster dstRaster = dst != null ? dst.getHostRaster() : null;
        return ImagingLib.lookupByteRaster(srcRaster, dstRaster, table);
    }
    
}
