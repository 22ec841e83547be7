/*
 * Builds java.awt.image objects (color models, color spaces, ICC profiles, sample models, rasters,
 * data buffers, buffered images and two image ops) from plain arguments, and reads their
 * properties back through static methods that take and return Object and cast to the concrete AWT
 * type. Rasters and data buffers are wrapped in RasterBackend and DataBufferBackend, and
 * makeBufferedImage and the raster factories unwrap them again through getHostRaster and
 * getHostBuffer. Two pieces of static state are shared: an identity map from rendered images to
 * their BufferedImageBackend, guarded by the class lock, and a lazily built identity table that
 * maps predefined color spaces and profiles to their CS_* types. Readers cast without checking, so
 * a caller dispatches with the is* predicates first, or a wrong object fails with
 * ClassCastException.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RescaleOp;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.IdentityHashMap;

import valvirel.core.cache.WeakIdentityHashMap;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;

@Inaccessible
public final class HostImageConverters {

	/**
	 * Identity-keyed registry of image backends, left null until the first setRenderedImageBackend
	 * call, so lookups before any registration return null without building a map.
	 */
	private static WeakIdentityHashMap<Object, BufferedImageBackend> renderedImageBackends;

	/**
	 * Returns null both when nothing was ever registered and when this particular object has no
	 * entry; synchronized with the setter because both read and create the map under the class
	 * lock.
	 */
	public static synchronized BufferedImageBackend getRenderedImageBackend(Object renderedImage) {
		return renderedImageBackends == null? null: renderedImageBackends.get(renderedImage);
	}

	/**
	 * Creating the map inside the same lock as the put keeps two first callers from each
	 * installing a separate map and losing one registration.
	 */
	public static synchronized void setRenderedImageBackend(Object renderedImage, BufferedImageBackend backend) {
		if(renderedImageBackends == null)
			renderedImageBackends = new WeakIdentityHashMap<>();
		renderedImageBackends.put(renderedImage, backend);
	}


	/**
	 * Lookup table from predefined ColorSpace and ICC_Profile instances to their CS_* type, built
	 * on first use; volatile so a reader sees the map only after all ten entries are in it.
	 */
	private static volatile IdentityHashMap<Object, Integer> GET_INSTANCE_TYPES;

	/**
	 * Built without a lock, so racing first calls may each build a table; any of them holds the
	 * same entries, and the field is assigned only after the map is filled.
	 */
	private static IdentityHashMap<Object, Integer> getInstanceTypes() {
		if(GET_INSTANCE_TYPES == null) {
			IdentityHashMap<Object, Integer> instanceTypes = new IdentityHashMap<>(10);
			// Keys are compared by identity, so only the instances handed out by getInstance are
			// found; a separately constructed color space with the same profile gets no type.
			instanceTypes.put(ColorSpace.getInstance(ColorSpace.CS_sRGB), ColorSpace.CS_sRGB);
			instanceTypes.put(ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB), ColorSpace.CS_LINEAR_RGB);
			instanceTypes.put(ColorSpace.getInstance(ColorSpace.CS_CIEXYZ), ColorSpace.CS_CIEXYZ);
			instanceTypes.put(ColorSpace.getInstance(ColorSpace.CS_PYCC), ColorSpace.CS_PYCC);
			instanceTypes.put(ColorSpace.getInstance(ColorSpace.CS_GRAY), ColorSpace.CS_GRAY);
			// Profiles and color spaces are distinct objects, so one table serves both kinds of
			// lookup without collisions.
			instanceTypes.put(ICC_Profile.getInstance(ColorSpace.CS_sRGB), ColorSpace.CS_sRGB);
			instanceTypes.put(ICC_Profile.getInstance(ColorSpace.CS_LINEAR_RGB), ColorSpace.CS_LINEAR_RGB);
			instanceTypes.put(ICC_Profile.getInstance(ColorSpace.CS_CIEXYZ), ColorSpace.CS_CIEXYZ);
			instanceTypes.put(ICC_Profile.getInstance(ColorSpace.CS_PYCC), ColorSpace.CS_PYCC);
			instanceTypes.put(ICC_Profile.getInstance(ColorSpace.CS_GRAY), ColorSpace.CS_GRAY);
			GET_INSTANCE_TYPES = instanceTypes;
		}
		return GET_INSTANCE_TYPES;
	}

	/**
	 * @return the ColorSpace.CS_* type of a predefined color space or ICC profile;
	 *         the object must be one of them.
	 */
	public static int getColorSpaceOrProfileType(Object spaceOrProfile) {
		// The Integer from the table is unboxed directly, so an object that is not a predefined
		// space or profile makes the lookup return null and the unboxing throw
		// NullPointerException.
		return getInstanceTypes().get(spaceOrProfile);
	}

	/**
	 * @return the ColorSpace.CS_* type of a predefined color space,
	 *         or -1 if the object is not one of them.
	 */
	public static int getColorSpaceType(Object colorSpace) {
		// The -1 result marks any non-predefined space, for example an ICC_ColorSpace built from a
		// custom profile; getHostColorSpace treats that value as its unsupported case.
		final Integer type = getInstanceTypes().get(colorSpace);
	    return type != null? type: -1;
	}

	/**
	 * @return the ColorSpace.CS_* type of a predefined ICC profile,
	 *         or -1 if the profile is not one of them.
	 */
	static int getICC_ProfileType(ICC_Profile profile) {
		// Same table as getColorSpaceType, typed for profiles; a non-predefined profile yields -1,
		// which getHostICC_Profile accepts.
		final Integer type = getInstanceTypes().get(profile);
	    return type != null? type: -1;
	}


    /**
     * validBits has bit i set when colormap entry i is a valid pixel; null leaves every entry
     * valid.
     */
    public static Object makeIndexColorModel(int bits, int size, int[] cmap, int start, int transferType, byte[] rawValidBits) {
        BigInteger validBits = null;
        if(rawValidBits != null) {
            // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading byte such
            // as 0x80 gives 128 (only pixel 7 valid) instead of a negative number; it also accepts
            // the extra leading zero byte that ColorModel_getValidPixels may produce.
            validBits = new BigInteger(1, rawValidBits);
        }
        return new IndexColorModel(bits, size, cmap, start, transferType, validBits);
    }

    public static Object makeComponentColorModel(Object hostColorSpace, int[] bits, boolean hasAlpha, boolean isAlphaPremultiplied, int transparency, int transferType) {
        // hostColorSpace must be a ColorSpace, for example one from getColorSpace; any other
        // object throws ClassCastException here.
        return new ComponentColorModel((ColorSpace)hostColorSpace, bits, hasAlpha, isAlphaPremultiplied, transparency, transferType);
    }


    public static Object getDefaultColorSpace() {
        // Returns the same sRGB instance used as a table key, so getColorSpaceType on this result
        // yields CS_sRGB.
        return ColorSpace.getInstance(ColorSpace.CS_sRGB);
    }

	/**
	 * @param colorSpaceType ColorSpace.CS_* type of a predefined color space.
	 */
	public static Object getColorSpace(int colorSpaceType) {
		// Public entry point; the substitution rules for -1 and unknown types are those of
		// getHostColorSpace.
		return getHostColorSpace(colorSpaceType);
	}

	public static Object getICC_Profile(int colorSpaceType) {
		return getHostICC_Profile(colorSpaceType);
	}


	/**
	 * @param colorSpaceType ColorSpace.CS_* type of a predefined color space, or -1. Non-valid color space is substituted by CS_sRGB.
	 */
	static ColorSpace getHostColorSpace(int colorSpaceType) {
		// The -1 sentinel from getColorSpaceType reports through the self test and log assertion,
		// then continues with sRGB, so a custom color space degrades to sRGB instead of failing.
		if(colorSpaceType == -1) {
			BuiltInSelfTest.AWT.failIfEnabled("Unsupported type '" + colorSpaceType + "', not done yet");
			VMLog.__assert(false, "not done yet");
			colorSpaceType = ColorSpace.CS_sRGB;
		}
		// Any other value that getInstance rejects, for example 12345, throws
		// IllegalArgumentException, which is reported and replaced with sRGB as well.
		try {
			return ColorSpace.getInstance(colorSpaceType);
		} catch(IllegalArgumentException failed) {  // colorSpaceType isn't one of supported color spaces
			BuiltInSelfTest.AWT.failIfEnabled(failed);
			return ColorSpace.getInstance(ColorSpace.CS_sRGB);
		}
	}

	/**
	 * @param colorSpaceType ColorSpace.CS_* type of a predefined ICC profile, or -1. Non-valid profile is substituted by CS_sRGB.
	 */
	static ICC_Profile getHostICC_Profile(int colorSpaceType) {
		// Mirrors getHostColorSpace for profiles: -1 and rejected types both end in the predefined
		// sRGB profile.
		if(colorSpaceType == -1) {
			BuiltInSelfTest.AWT.failIfEnabled("Unsupported type '" + colorSpaceType + "', not done yet");
			VMLog.__assert(false, "not done yet");
			colorSpaceType = ColorSpace.CS_sRGB;
		}
		try {
			return ICC_Profile.getInstance(colorSpaceType);
		} catch(IllegalArgumentException failed) {  // colorSpaceType isn't one of supported color spaces
			BuiltInSelfTest.AWT.failIfEnabled(failed);
			return ICC_Profile.getInstance(ColorSpace.CS_sRGB);
		}
	}


    /**
     * Mask arguments select the bits of each pixel for red, green, blue and alpha; an amask of 0
     * gives a model without alpha.
     */
    public static Object makeDirectColorModel(Object hostColorSpace, int bits, int rmask, int gmask, int bmask, int amask, boolean isAlphaPremultiplied, int transferType) {
        return new DirectColorModel((ColorSpace)hostColorSpace, bits, rmask, gmask, bmask, amask, isAlphaPremultiplied, transferType);
    }

    public static BufferedImageBackend makeBufferedImage(GraphicsEnvironmentBackend backend, Object hostModel, RasterBackend hostRaster,
                                                         boolean isRasterPremultiplied, Object[][] rawProperties) {
        // The raster is unwrapped from its backend; the color model must already be a ColorModel
        // or the cast throws.
        ColorModel colorModel = (ColorModel) hostModel;
        Raster raster = hostRaster.getHostRaster();
        // BufferedImage accepts only a WritableRaster, so a read-only raster is rewrapped over the
        // same sample model and data buffer; the pixels are shared, not copied.
        if(!(raster instanceof WritableRaster)) {
            raster = Raster.createWritableRaster(raster.getSampleModel(), raster.getDataBuffer(),
                                                 new Point(raster.getSampleModelTranslateX(), raster.getSampleModelTranslateY()));
        }
        // Each row of rawProperties is a key/value pair read from indexes 0 and 1; a later row
        // with the same key replaces the earlier value, and null rawProperties leaves the image
        // without properties.
        Hashtable properties = null;
        if(rawProperties != null) {
            properties = new Hashtable(rawProperties.length);
            for(Object[] prop: rawProperties)
                properties.put(prop[0], prop[1]);
        }
        BufferedImage hostImage = new BufferedImage(colorModel, (WritableRaster) raster, isRasterPremultiplied, properties);
        // The new image is wrapped together with the graphics environment backend it was created
        // for.
        return new BufferedImageBackend(backend, hostImage);
    }

    /**
     * The transform object must be an AffineTransform; interpolationType is one of the
     * AffineTransformOp TYPE_* constants.
     */
    public static Object makeAffineTransformOp(Object hostAffineTransform, int interpolationType) {
        return new AffineTransformOp((AffineTransform) hostAffineTransform, interpolationType);
    }


    public static Object makeRescaleOp(float[] scaleFactors, float[] offsets) {
        // Rendering hints are passed as null; the two arrays give a per-band scale and offset, out
        // = in * scale + offset.
        return new RescaleOp(scaleFactors, offsets, null);
    }


    public static final Object makeModel_TYPE_INT_ARGB() {
        // isColorModel_getRGBDefault compares a model against this same call by identity.
        return ColorModel.getRGBdefault();
    }

	/**
	 * Band k of the pixel at column j, row i is read at i*scanlineStride + j*pixelStride +
	 * bandOffsets[k]; for 4 byte bands with bandOffsets {3,2,1,0}, pixelStride is 4 and
	 * scanlineStride at least 4*w. (x, y) becomes the raster's upper-left location.
	 */
	public static RasterBackend createInterleavedRasterBackend(DataBufferBackend dataBuffer, int w, int h, int scanlineStride, int pixelStride, int[] bandOffsets, int x, int y) {
		final WritableRaster raster = Raster.createInterleavedRaster(dataBuffer.getHostBuffer(),
			w, h, scanlineStride, pixelStride, bandOffsets, new Point(x, y));
		return new RasterBackend(raster);
	}

	/**
	 * Each band k lives in its own bank bankIndices[k], starting at bandOffsets[k], with rows
	 * scanlineStride elements apart.
	 */
	public static RasterBackend createBandedRasterBackend(DataBufferBackend dataBuffer, int w, int h, int scanlineStride, int[] bankIndices, int[] bandOffsets, int x, int y) {
		final WritableRaster raster = Raster.createBandedRaster(dataBuffer.getHostBuffer(),
			w, h, scanlineStride, bankIndices, bandOffsets, new Point(x, y));
		return new RasterBackend(raster);
	}

	/**
	 * One pixel per buffer element, split into bands by the masks; with {0xFF0000, 0xFF00, 0xFF}
	 * the value 0x123456 has bands 0x12, 0x34 and 0x56.
	 */
	public static RasterBackend createPackedRasterBackend(DataBufferBackend bufBackend, int w, int h, int scanlineStride, int[] bandMasks, int x, int y) {
		final WritableRaster raster = Raster.createPackedRaster(bufBackend.getHostBuffer(),
			w, h, scanlineStride, bandMasks, new Point(x, y));
		return new RasterBackend(raster);
	}

	/**
	 * Single-band variant that packs several pixels into one element; with bitsPerPixel 1 on a
	 * byte buffer each byte holds 8 pixels.
	 */
	public static RasterBackend createPackedRasterBackend(DataBufferBackend dataBuffer, int w, int h, int bitsPerPixel, int x, int y) {
		final WritableRaster raster = Raster.createPackedRaster(dataBuffer.getHostBuffer(),
			w, h, bitsPerPixel, new Point(x, y));
		return new RasterBackend(raster);
	}

	public static RasterBackend createRasterBackend(Object hostSampleModel, DataBufferBackend db, int x, int y) {
		// The result may be read-only; makeBufferedImage rewraps such a raster when it is turned
		// into an image.
		final Raster raster = Raster.createRaster((SampleModel) hostSampleModel, db.getHostBuffer(), new Point(x, y));
		return new RasterBackend(raster);
	}

	public static RasterBackend createWritableRasterBackend(Object hostSampleModel, DataBufferBackend db, int x, int y) {
		final WritableRaster raster = Raster.createWritableRaster((SampleModel) hostSampleModel, db.getHostBuffer(), new Point(x, y));
		return new RasterBackend(raster);
	}


    /**
     * The getters below cast the model to the class named in the method name and return the value
     * the AWT model reports.
     */
    public static int SampleModel_getDataType(Object hostModel) {
        final SampleModel model = (SampleModel) hostModel;
        return model.getDataType();
    }

    public static int SampleModel_getWidth(Object hostModel) {
        final SampleModel model = (SampleModel) hostModel;
        return model.getWidth();
    }

    public static int SampleModel_getHeight(Object hostModel) {
        final SampleModel model = (SampleModel) hostModel;
        return model.getHeight();
    }

    /**
     * PixelInterleavedSampleModel and BandedSampleModel extend ComponentSampleModel, so this
     * variant also accepts both of them.
     */
    public static int ComponentSampleModel_getPixelStride(Object hostModel) {
        final ComponentSampleModel model = (ComponentSampleModel) hostModel;
        return model.getPixelStride();
    }
    public static int PixelInterleavedSampleModel_getPixelStride(Object hostModel) {
        final PixelInterleavedSampleModel model = (PixelInterleavedSampleModel) hostModel;
        return model.getPixelStride();
    }

    public static int ComponentSampleModel_getScanlineStride(Object hostModel) {
        final ComponentSampleModel model = (ComponentSampleModel) hostModel;
        return model.getScanlineStride();
    }
    public static int PixelInterleavedSampleModel_getScanlineStride(Object hostModel) {
        final PixelInterleavedSampleModel model = (PixelInterleavedSampleModel) hostModel;
        return model.getScanlineStride();
    }
    public static int BandedSampleModel_getScanlineStride(Object hostModel) {
        final BandedSampleModel model = (BandedSampleModel) hostModel;
        return model.getScanlineStride();
    }
    public static int MultiPixelPackedSampleModel_getScanlineStride(Object hostModel) {
        final MultiPixelPackedSampleModel model = (MultiPixelPackedSampleModel) hostModel;
        return model.getScanlineStride();
    }
    public static int SinglePixelPackedSampleModel_getScanlineStride(Object hostModel) {
        final SinglePixelPackedSampleModel model = (SinglePixelPackedSampleModel) hostModel;
        return model.getScanlineStride();
    }

    /**
     * Bank index k tells which bank of the data buffer holds band k.
     */
    public static int[] ComponentSampleModel_getBankIndices(Object hostModel) {
        final ComponentSampleModel model = (ComponentSampleModel) hostModel;
        return model.getBankIndices();
    }
    public static int[] BandedSampleModel_getBankIndices(Object hostModel) {
        final BandedSampleModel model = (BandedSampleModel) hostModel;
        return model.getBankIndices();
    }

    public static int[] ComponentSampleModel_getBandOffsets(Object hostModel) {
        final ComponentSampleModel model = (ComponentSampleModel) hostModel;
        return model.getBandOffsets();
    }
    public static int[] PixelInterleavedSampleModel_getBandOffsets(Object hostModel) {
        final PixelInterleavedSampleModel model = (PixelInterleavedSampleModel) hostModel;
        return model.getBandOffsets();
    }
    public static int[] BandedSampleModel_getBandOffsets(Object hostModel) {
        final BandedSampleModel model = (BandedSampleModel) hostModel;
        return model.getBandOffsets();
    }

    /**
     * Bits occupied by one pixel; for 4-bit pixels in a byte buffer it is 4, so two pixels share
     * each byte.
     */
    public static int MultiPixelPackedSampleModel_getPixelBitStride(Object hostModel) {
        final MultiPixelPackedSampleModel model = (MultiPixelPackedSampleModel) hostModel;
        return model.getPixelBitStride();
    }
    /**
     * Bit position of the first pixel within the first element of each row, counted from the start
     * of that element.
     */
    public static int MultiPixelPackedSampleModel_getDataBitOffset(Object hostModel) {
        final MultiPixelPackedSampleModel model = (MultiPixelPackedSampleModel) hostModel;
        return model.getDataBitOffset();
    }

    /**
     * One mask per band, in band order, as used when the model was made with
     * makeSinglePixelPackedSampleModel.
     */
    public static int[] SinglePixelPackedSampleModel_getBitMasks(Object hostModel) {
        final SinglePixelPackedSampleModel model = (SinglePixelPackedSampleModel) hostModel;
        return model.getBitMasks();
    }


    public static boolean  isPixelInterleavedSampleModel(Object hostModel) {
        // Checked before isComponentSampleModel by any dispatcher, since the broader check is also
        // true for this subclass.
        return hostModel instanceof PixelInterleavedSampleModel;
    }

    public static boolean  isBandedSampleModel(Object hostModel) {
        // Like the interleaved case, a banded model also passes isComponentSampleModel, so this
        // more specific test comes first.
        return hostModel instanceof BandedSampleModel;
    }

    public static boolean  isMultiPixelPackedSampleModel(Object hostModel) {
        return hostModel instanceof MultiPixelPackedSampleModel;
    }

    public static boolean  isSinglePixelPackedSampleModel(Object hostModel) {
        return hostModel instanceof SinglePixelPackedSampleModel;
    }

    public static boolean  isComponentSampleModel(Object hostModel) {
        // True for plain component models and for the interleaved and banded subclasses alike.
        return hostModel instanceof ComponentSampleModel;
    }

/**
 * Creates a ComponentSampleModel. A sample is located at
 * <pre>  value = data[bankIndices[k]][i*scanlineStride + j*pixelStride + bandOffset[k]]
 * </pre>
 * @param dataType  The data type for storing samples
 * @param w         The width (in pixels) of the region of
 *                                image data described
 * @param h         The height (in pixels) of the region of
 *                                image data described
 * @param pixelStride         The pixel stride of the region
 *                                of image data described
 */
    public static Object makeComponentSampleModel(int dataType, int w, int h, int pixelStride, int scanlineStride, int[] bankIndices, int[] bandOffsets) {
        return new ComponentSampleModel(dataType, w, h, pixelStride, scanlineStride, bankIndices, bandOffsets);
    }

    public static Object makePixelInterleavedSampleModel(int dataType, int w, int h, int pixelStride, int scanlineStride, int[] bandOffsets) {
        // Samples sit at i*scanlineStride + j*pixelStride + bandOffsets[k] in a single bank.
        return new PixelInterleavedSampleModel(dataType, w, h, pixelStride, scanlineStride, bandOffsets);
    }

    public static Object makeBandedSampleModel(int dataType, int w, int h, int scanlineStride, int[] bankIndices, int[] bandOffsets) {
        // Each band k lives in bank bankIndices[k] starting at bandOffsets[k], with no pixel
        // stride because consecutive samples of a band are adjacent.
        return new BandedSampleModel(dataType, w, h, scanlineStride, bankIndices, bandOffsets);
    }

    public static Object makeMultiPixelPackedSampleModel(int dataType, int w, int h, int numberOfBits, int scanlineStride, int dataBitOffset) {
        // numberOfBits is the bit width of one pixel, and dataBitOffset skips that many bits at
        // the start of each row.
        return new MultiPixelPackedSampleModel(dataType, w, h, numberOfBits, scanlineStride, dataBitOffset);
    }

    public static Object makeSinglePixelPackedSampleModel(int dataType, int w, int h, int scanlineStride, int[] bitMasks) {
        // One element per pixel; the bands are the masked bits of that element.
        return new SinglePixelPackedSampleModel(dataType, w, h, scanlineStride, bitMasks);
    }

    public static final RasterBackend makeRaster_TYPE_INT_RGB(DataBufferBackend hostBuffer, int width, int height, int scanlineStride, int[] bandMasks, int pointX, int pointY) {
        // Same construction as the masked createPackedRasterBackend; the masks chosen by the
        // caller decide the pixel layout.
        WritableRaster hostRaster = Raster.createPackedRaster(hostBuffer.getHostBuffer(), width, height, scanlineStride, bandMasks, new Point(pointX, pointY));
        return new RasterBackend(hostRaster);
    }

    @SuppressWarnings("unused")
    public static final RasterBackend makeRaster_TYPE_4BYTE_ABGR(DataBufferBackend hostBuffer, int width, int height, int scanlineStride, int pixelStride, int[] bandOffsets, int pointX, int pointY) {
        // Same construction as createInterleavedRasterBackend with interleaved bytes; the order of
        // bandOffsets decides which byte feeds which band.
        WritableRaster hostRaster = Raster.createInterleavedRaster(hostBuffer.getHostBuffer(), width, height, scanlineStride, pixelStride, bandOffsets, new Point(pointX, pointY));
        return new RasterBackend(hostRaster);
    }

    @SuppressWarnings("unused")
    public static final RasterBackend makeRaster_TYPE_INT_ARGB(DataBufferBackend hostBuffer, int width, int height, int scanlineStride, int[] bandMasks, int pointX, int pointY) {
        // Built exactly like makeRaster_TYPE_INT_RGB; an alpha band comes only from a fourth mask
        // in bandMasks.
        WritableRaster hostRaster = Raster.createPackedRaster(hostBuffer.getHostBuffer(), width, height, scanlineStride, bandMasks, new Point(pointX, pointY));
        return new RasterBackend(hostRaster);
    }

    @SuppressWarnings("unused")
    public static final RasterBackend makeRaster_TYPE_INT_ARGB_PRE(DataBufferBackend hostBuffer, int width, int height, int scanlineStride, int[] bandMasks, int pointX, int pointY) {
        // Identical construction; whether samples are treated as premultiplied is decided by the
        // color model, not by this raster.
        WritableRaster hostRaster = Raster.createPackedRaster(hostBuffer.getHostBuffer(), width, height, scanlineStride, bandMasks, new Point(pointX, pointY));
        return new RasterBackend(hostRaster);
    }


	public static DataBufferBackend makeBuffer_Double(double[][] bankdata, int size, int[] offsets) {
		// Each inner array is one bank; size is the number of usable elements per bank, and
		// offsets[k] is where bank k's data begins.
		final DataBufferDouble hostBuffer = new DataBufferDouble(bankdata, size, offsets);
		return new DataBufferBackend(hostBuffer);
	}

	public static DataBufferBackend makeBuffer_Float(float[][] bankdata, int size, int[] offsets) {
		final DataBufferFloat hostBuffer =  new DataBufferFloat(bankdata, size, offsets);
		return new DataBufferBackend(hostBuffer);
	}

	public static DataBufferBackend makeBuffer_Short(short[][] bankdata, int size, int[] offsets) {
		// Short and UShort buffers take the same short arrays but read samples as signed and
		// unsigned respectively, so 0xFFFF is -1 in the first and 65535 in the second.
		final DataBufferShort hostBuffer = new DataBufferShort(bankdata, size, offsets);
		return new DataBufferBackend(hostBuffer);
	}

	public static DataBufferBackend makeBuffer_UShort(short[][] bankdata, int size, int[] offsets) {
		final DataBufferUShort hostBuffer = new DataBufferUShort(bankdata, size, offsets);
		return new DataBufferBackend(hostBuffer);
	}

    @SuppressWarnings("unused")
    public static final DataBufferBackend makeBuffer_Byte(byte[][] bankdata, int size, int[] offsets) {
        // Byte banks follow the same size and offsets rules as the other factories.
        final DataBufferByte nativeBuf = new DataBufferByte(bankdata, size, offsets);
        return new DataBufferBackend(nativeBuf);
    }

    @SuppressWarnings("unused")
	public static final DataBufferBackend makeBuffer_Int(int[][] bankdata, int size, int[] offsets) {
		// For a single packed int image a typical call passes one bank of w*h pixels with offsets
		// {0}.
		final DataBufferInt hostBuffer = new DataBufferInt(bankdata, size, offsets);
		return new DataBufferBackend(hostBuffer);
	}


    /**
     * Index, direct and component color models are separate AWT classes, so at most one of these
     * three predicates is true for a given model.
     */
    public static boolean  isIndexColorModel(Object hostModel) {
        return hostModel instanceof IndexColorModel;
    }

    public static boolean  isDirectColorModel(Object hostModel) {
        return hostModel instanceof DirectColorModel;
    }

    public static boolean  isComponentColorModel(Object hostModel) {
        return hostModel instanceof ComponentColorModel;
    }


    public static int[] ColorModel_getRGBs(Object hostModel) {
        final IndexColorModel model = (IndexColorModel) hostModel;
        // The array is sized to the map size, so getRGBs fills every entry with an ARGB value; the
        // result can be passed back to makeIndexColorModel with start 0.
        final int[] cmap = new int[model.getMapSize()];
        model.getRGBs(cmap);
        return cmap;
    }

    @SuppressWarnings("unused")
    public static byte[] ColorModel_getValidPixels(Object hostModel) {
        final IndexColorModel model = (IndexColorModel) hostModel;
		byte[] validBits = null;
        // Returns null when every colormap entry is valid, which makeIndexColorModel reads back as
        // all valid; otherwise the two's complement bytes of the bit set are returned.
        if(!model.isValid())
        	validBits = model.getValidPixels().toByteArray();
        return validBits;
    }

    public static int ColorModel_getPixelSize(Object hostModel) {
        final ColorModel model = (ColorModel) hostModel;
        // Total bits per pixel, for example 32 for the default ARGB model.
        return model.getPixelSize();
    }

    public static int ColorModel_getMapSize(Object hostModel) {
        final IndexColorModel model = (IndexColorModel) hostModel;
        // Only index models have a map; any other model fails the cast.
        return model.getMapSize();
    }

    public static int ColorModel_getTransferType(Object hostModel) {
        final ColorModel model = (ColorModel) hostModel;
        // One of the DataBuffer TYPE_* constants.
        return model.getTransferType();
    }

    public static Object ColorModel_getColorSpace(Object hostModel) {
        final ColorModel model = (ColorModel) hostModel;
        // The returned space can be passed to getColorSpaceType to recover a CS_* type, or -1 if
        // it is not predefined.
        return model.getColorSpace();
    }

    public static int[] ColorModel_getComponentSize(Object hostModel) {
        final ColorModel model = (ColorModel) hostModel;
        // Bits per color and alpha component, in component order.
        return model.getComponentSize();
    }

    public static boolean ColorModel_hasAlpha(Object hostModel) {
        final ColorModel model = (ColorModel) hostModel;
        return model.hasAlpha();
    }

    public static boolean ColorModel_isAlphaPremultiplied(Object hostModel) {
        final ColorModel model = (ColorModel) hostModel;
        return model.isAlphaPremultiplied();
    }

    public static int ColorModel_getTransparency(Object hostModel) {
        final ColorModel model = (ColorModel) hostModel;
        // One of the Transparency constants OPAQUE, BITMASK or TRANSLUCENT.
        return model.getTransparency();
    }

    @SuppressWarnings("unused")
	public static boolean isColorModel_getRGBDefault(Object hostModel) {
		// Identity comparison: an equal but separately created ARGB model returns false.
		return hostModel == ColorModel.getRGBdefault();
	}

    public static int ColorModel_getRedMask(Object hostModel) {
        final DirectColorModel model = (DirectColorModel) hostModel;
        // The mask getters below apply to direct models only; for the default ARGB model they give
        // 0xFF0000, 0xFF00, 0xFF and 0xFF000000.
        return model.getRedMask();
    }

    public static int ColorModel_getGreenMask(Object hostModel) {
        final DirectColorModel model = (DirectColorModel) hostModel;
        return model.getGreenMask();
    }

    public static int ColorModel_getBlueMask(Object hostModel) {
        final DirectColorModel model = (DirectColorModel) hostModel;
        return model.getBlueMask();
    }

    public static int ColorModel_getAlphaMask(Object hostModel) {
        final DirectColorModel model = (DirectColorModel) hostModel;
        // An alpha mask of 0 means the model has no alpha component.
        return model.getAlphaMask();
    }


    public static boolean  isICC_ColorSpace(Object hostSpace) {
        // True for ICC-based color spaces, whether or not getColorSpaceType maps them to a
        // predefined type.
        return hostSpace instanceof ICC_ColorSpace;
    }
}
