/*
 * Stands in for native and selected Java methods of the guest's AWT, Java2D, font, ImageIO JPEG,
 * printing and Windows toolkit classes, through hook annotations that name the guest method, JRE
 * family and OS each static method replaces, enters or exits. Many natively implemented
 * initializers get empty bodies or fixed answers. Image, raster, glyph and stroke work is
 * forwarded to host-side backend objects after guest objects are converted through
 * GuestImageConverters, GuestGraphicsConverters and TextLayoutHooks. Per-object state lives in the
 * Tag passed to each hook: its reference field holds the image backend, JPEG reader or writer
 * backend, or image source proxy created on first use, so later hooks on the same guest object
 * find it again. Class-wide state is limited to lazily built field and method accessors, the
 * attached font backend, the registered-font flag, the remembered ImageIO cache directory and the
 * debug self-test event cache.
 */
package valvirel.handle.awt;

import com.sun.imageio.plugins.jpeg.JPEGImageReader;
import com.sun.imageio.plugins.jpeg.JPEGImageWriter;

import sylara.unsafe.Inaccessible;

import java.awt.AWTKeyStroke;
import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.InvokeHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.awt.BufferedImageBackend;
import valvirel.host.awt.FileImageSourceProxy;
import valvirel.host.awt.HostGraphicsConverters;
import valvirel.host.awt.ImageIOBackend;
import valvirel.host.awt.ImageInputStreamGuestAccessor;
import valvirel.host.awt.ImageOutputStreamGuestAccessor;
import valvirel.host.awt.ImagingLibBackend;
import valvirel.host.awt.JPEGImageReaderBackend;
import valvirel.host.awt.JPEGImageWriterBackend;
import valvirel.host.awt.RasterBackend;
import valvirel.host.awt.URLImageSourceProxy;
import valvirel.host.awt.font.FontManagerBackend;
import valvirel.host.awt.font.GlyphVectorBackend;
import valvirel.host.jvc.BootInfo;

import sun.misc.Unsafe;

@Inaccessible
public class AwtSysNativeTraps {
	/**
	 * Read once when the class initializes; initIt uses it to choose between answering
	 * FcFontConfiguration.init() itself and returning Action.NOP.
	 */
	private static final boolean IS_OPENJDK = BootInfo.getJRE().isOpenJDK();

	/**
	 * Accessor for the guest's Disposer.getQueue(); StrikeCache_clinit calls it with a null
	 * receiver to fill StrikeCache.refQueue with that queue.
	 */
	private static final MethodAccess DISPOSER_GET_QUEUE = new MethodAccess(BuiltInSelfTest.AWT, "sun/java2d/Disposer.getQueue()Ljava/lang/ref/ReferenceQueue;");

	private static volatile boolean fontsLoadedFake = false;
	private static volatile boolean fontFilesLoadedFake = false;

	/**
	 * Set by the first successful font registration and never cleared afterwards; it is a plain
	 * static field, not volatile.
	 */
	private static boolean hasRegisteredFonts = false;

	public static boolean hasRegisteredFonts() {
		return hasRegisteredFonts;
	}

	/**
	 * Only the fact that some font was registered is kept; the Font argument is not stored, and
	 * repeated calls leave the flag true.
	 */
	public static void setRegisteredFont(Font font) {
		if (!hasRegisteredFonts) {
			hasRegisteredFonts = true;
		}
	}

	/**
	 * Host font backend shared by preferLocaleFonts, preferProFonts and getFontPathNative; it
	 * stays null until initClass runs, and those hooks dereference it without a check.
	 */
	static FontManagerBackend attachedBackend;

	/**
	 * Attaches at most once: a second call finds the field already set and keeps the existing
	 * backend.
	 */
	static void initClass() {
		if (attachedBackend == null) {
			attachedBackend = FontManagerBackend.attachToGuest();
		}
	}

	/**
	 * On OpenJDK the enter hook answers FcFontConfiguration.init() with ReturnAction.RETURN_TRUE;
	 * on any other JRE it returns Action.NOP.
	 */
	@EnterHookFor(method = "sun/font/FcFontConfiguration.init()Z")
	public static Action initIt(Tag tag, Object ref) {
		if (IS_OPENJDK) {
			return ReturnAction.RETURN_TRUE;
		} else {
			return Action.NOP;
		}
	}

	/**
	 * Invoke hook: the guest's getDefaultPlatformFont() call is answered by the host font backend,
	 * and the receiver is not used.
	 */
	@InvokeHookFor(method = "sun/font/SunFontManager.getDefaultPlatformFont()[Ljava/lang/String;")
	public static String[] getDefaultPlatformFont(Object ref) {
		return FontManagerBackend.getDefaultPlatformFont();
	}

	/**
	 * Exit hook run after the guest factory has built the raster. A host backend is made from the
	 * same buffer, size, scanline stride, pixel stride, band offsets and location only when none
	 * is registered yet, so a raster whose backend already exists keeps it. The guest raster is
	 * returned unchanged.
	 */
	@ExitHookFor(method = "java/awt/image/Raster.createInterleavedRaster(Ljava/awt/image/DataBuffer;IIII[ILjava/awt/Point;)Ljava/awt/image/WritableRaster;")
	public static WritableRaster createInterleavedRaster(Tag tag, Class ignore, DataBuffer buf, int w, int h,
			int scanlineStride, int pixelStride, int[] bandoffsets, Point location, WritableRaster raster) {
		RasterBackend backend = GuestImageConverters.getRasterBackend(raster);
		if (backend == null) {
			GuestImageConverters.createInterleavedRasterBackend(raster, buf, w, h, scanlineStride, pixelStride,
					bandoffsets, location);
		}
		return raster;
	}

	/**
	 * Same pattern as createInterleavedRaster, with bank indices and band offsets describing the
	 * banded layout for the host backend.
	 */
	@ExitHookFor(method = "java/awt/image/Raster.createBandedRaster(Ljava/awt/image/DataBuffer;III[I[ILjava/awt/Point;)Ljava/awt/image/WritableRaster;")
	public static WritableRaster createBandedRaster(Tag tag, Class ignore, DataBuffer buf, int w, int h,
			int scanlineStride, int bankindices[], int bandoffsets[], Point location, WritableRaster raster) {
		RasterBackend backend = GuestImageConverters.getRasterBackend(raster);
		if (backend == null) {
			GuestImageConverters.createBandedRasterBackend(raster, buf, w, h, scanlineStride, bankindices, bandoffsets,
					location);
		}
		return raster;
	}

	/**
	 * Packed variant taking explicit band masks; the backend is created only if the raster has
	 * none yet.
	 */
	@ExitHookFor(method = "java/awt/image/Raster.createPackedRaster(Ljava/awt/image/DataBuffer;III[ILjava/awt/Point;)Ljava/awt/image/WritableRaster;")
	public static WritableRaster createPackedRaster(Tag tag, Class ignore, DataBuffer buf, int w, int h,
			int scanlineStride, int[] bandmasks, Point location, WritableRaster raster) {
		RasterBackend backend = GuestImageConverters.getRasterBackend(raster);
		if (backend == null) {
			GuestImageConverters.createPackedRasterBackend(raster, buf, w, h, scanlineStride, bandmasks, location);
		}
		return raster;
	}

	/**
	 * Packed variant described by bits per pixel instead of masks; like the other raster hooks it
	 * skips creation when a backend already exists.
	 */
	@ExitHookFor(method = "java/awt/image/Raster.createPackedRaster(Ljava/awt/image/DataBuffer;IIILjava/awt/Point;)Ljava/awt/image/WritableRaster;")
	public static WritableRaster createPackedRaster(Tag tag, Class ignore, DataBuffer buf, int w, int h,
			int bitsPerPixel, Point location, WritableRaster raster) {
		RasterBackend backend = GuestImageConverters.getRasterBackend(raster);
		if (backend == null) {
			GuestImageConverters.createPackedRasterBackend(raster, buf, w, h, bitsPerPixel, location);
		}
		return raster;
	}

	/**
	 * Writable results are routed to createWritableRaster so they get the writable backend kind;
	 * only read-only rasters reach createRasterBackend below.
	 */
	@ExitHookFor(method = "java/awt/image/Raster.createRaster(Ljava/awt/image/SampleModel;Ljava/awt/image/DataBuffer;Ljava/awt/Point;)Ljava/awt/image/Raster;")
	public static Raster createRaster(Tag tag, Class ignore, SampleModel model, DataBuffer buf, Point location,
			Raster raster) {
		if (raster instanceof WritableRaster) {
			return createWritableRaster(tag, ignore, model, buf, location, (WritableRaster) raster);
		}
		RasterBackend backend = GuestImageConverters.getRasterBackend(raster);
		if (backend == null) {
			GuestImageConverters.createRasterBackend(raster, model, buf, location);
		}
		return raster;
	}

	/**
	 * Also reached from createRaster for writable results; the null check keeps a second call from
	 * replacing a backend that is already registered.
	 */
	@ExitHookFor(method = "java/awt/image/Raster.createWritableRaster(Ljava/awt/image/SampleModel;Ljava/awt/image/DataBuffer;Ljava/awt/Point;)Ljava/awt/image/WritableRaster;")
	public static WritableRaster createWritableRaster(Tag tag, Class ignore, SampleModel model, DataBuffer buf,
			Point location, WritableRaster raster) {
		RasterBackend backend = GuestImageConverters.getRasterBackend(raster);
		if (backend == null) {
			GuestImageConverters.createWritableRasterBackend(raster, model, buf, location);
		}
		return raster;
	}

	/**
	 * On Windows the toolkit thread start is answered with true; the Runnable and ThreadGroup are
	 * not used here.
	 */
	@MethodHookFor(override = false, method = "sun/awt/windows/WToolkit.startToolkitThread(Ljava/lang/Runnable;Ljava/lang/ThreadGroup;)Z", os = OSInfo.WINDOWS)
	public static boolean startToolkitThread(Tag tag, Class ignore, Runnable run, ThreadGroup tg) {
		return true;
	}

	@MethodHookFor(override = false, method = "sun/java2d/Disposer.initIDs()V")
	public static void Disposer_initIDs(Tag tag, Class ignore) {
		// NOP
	}

	@MethodHookFor(override = false, method = "sun/awt/image/ImageRepresentation.initIDs()V")
	public static void ImageRepresentation_initIDs(Tag tag, Class ignore) {
		// NOP
	}

	/**
	 * Answered with false for the boolean init() signature.
	 */
	@MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.init()Z")
	public static boolean ImagingLib_init(Tag tag, Class ignore) {
		// indicate that the Java library should be used.
		return false;
	}

	/**
	 * The void init() and init(int) signatures get empty bodies, so there is no result to report
	 * for them.
	 */
	@MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.init()V")
	public static void ImagingLib_initJava5Minus(Tag tag, Class ignore) {
	}

	@MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.init(I)V")
	public static void ImagingLib_initJavaSAP(Tag tag, Class ignore, int version) {
	}

	/**
	 * Both guest images are mapped to their host BufferedImageBackend; the matrix and
	 * interpolation type are passed unchanged, and the host's int status goes back to the guest as
	 * is.
	 */
	@MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.transformBI(Ljava/awt/image/BufferedImage;Ljava/awt/image/BufferedImage;[DI)I")
	public static int ImagingLib_transformBI(Tag tag, Class ignore, BufferedImage src, BufferedImage dst,
			double[] matrix, int interpType) {
		return ImagingLibBackend.transformBI(GuestImageConverters.getBackendFor(src),
				GuestImageConverters.getBackendFor(dst), matrix, interpType);
	}

	/**
	 * The Kernel is flattened into width, height and a fresh float array, since
	 * getKernelData(null) allocates one; a 3x3 kernel yields width 3, height 3 and 9 floats.
	 */
	@MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.convolveBI(Ljava/awt/image/BufferedImage;Ljava/awt/image/BufferedImage;Ljava/awt/image/Kernel;I)I")
	public static int ImagingLib_convolveBI(Tag tag, Class ignore, BufferedImage src, BufferedImage dst,
			Kernel kernel, int edgeHint) {
		int kernelWidth = kernel.getWidth();
		int kernelHeight = kernel.getHeight();
		float[] kernelData = kernel.getKernelData(null);
		return ImagingLibBackend.convolveBI(GuestImageConverters.getBackendFor(src),
				GuestImageConverters.getBackendFor(dst), kernelWidth, kernelHeight, kernelData, edgeHint);
	}

	/**
	 * The byte lookup table array is handed to the backend as is; the status comes from
	 * ImagingLibBackend.lookupByteBI.
	 */
	@MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.lookupByteBI(Ljava/awt/image/BufferedImage;Ljava/awt/image/BufferedImage;[[B)I")
	public static int ImagingLib_lookupByteBI(Tag tag, Class ignore, BufferedImage src, BufferedImage dst,
			byte[][] table) {
		return ImagingLibBackend.lookupByteBI(GuestImageConverters.getBackendFor(src),
				GuestImageConverters.getBackendFor(dst), table);
	}

	/**
	 * Both rasters are cast to WritableRaster to find their backends, so a read-only Raster fails
	 * with ClassCastException, and a raster no factory hook registered gives a null backend.
	 */
	@MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.transformRaster(Ljava/awt/image/Raster;Ljava/awt/image/Raster;[DI)I")
	public static int ImagingLib_transformRaster(Tag tag, Class ignore, Raster src, Raster dst, double[] matrix,
			int interpType) {
		return ImagingLibBackend.transformRaster(GuestImageConverters.getRasterBackend((WritableRaster) src),
				GuestImageConverters.getRasterBackend((WritableRaster) dst), matrix, interpType);
	}

	/**
	 * Same kernel flattening as convolveBI, applied to raster backends found through the same
	 * WritableRaster casts.
	 */
	@MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.convolveRaster(Ljava/awt/image/Raster;Ljava/awt/image/Raster;Ljava/awt/image/Kernel;I)I")
	public static int ImagingLib_convolveRaster(Tag tag, Class ignore, Raster src, Raster dst, Kernel kernel,
			int edgeHint) {
		int kernelWidth = kernel.getWidth();
		int kernelHeight = kernel.getHeight();
		float[] kernelData = kernel.getKernelData(null);
		return ImagingLibBackend.convolveRaster(GuestImageConverters.getRasterBackend((WritableRaster) src),
				GuestImageConverters.getRasterBackend((WritableRaster) dst), kernelWidth, kernelHeight, kernelData,
				edgeHint);
	}

	/**
	 * Same WritableRaster casts as the other raster operations; the table goes to the backend
	 * unchanged.
	 */
	@MethodHookFor(override = false, method = "sun/awt/image/ImagingLib.lookupByteRaster(Ljava/awt/image/Raster;Ljava/awt/image/Raster;[[B)I")
	public static int ImagingLib_lookupByteRaster(Tag tag, Class ignore, Raster src, Raster dst, byte[][] table) {
		return ImagingLibBackend.lookupByteRaster(GuestImageConverters.getRasterBackend((WritableRaster) src),
				GuestImageConverters.getRasterBackend((WritableRaster) dst), table);
	}

	/**
	 * Exit hook on the URL-only constructor: a proxy for the URL is stored in the tag so later
	 * hooks on the same image source can reach it.
	 */
	@ExitHookFor(override = false, method = "sun/awt/image/URLImageSource.<init>(Ljava/net/URL;)V")
	public static void URLImageSource_init(Tag tag, Object ignore, URL url) {
		tag.reference = new URLImageSourceProxy(url);
	}

	/**
	 * Uses the proxy left in the tag by the URL-only constructor hook and hands it the connection;
	 * if no proxy is stored, the connection is not recorded.
	 */
	@ExitHookFor(override = false, method = "sun/awt/image/URLImageSource.<init>(Ljava/net/URL;Ljava/net/URLConnection;)V")
	public static void URLImageSource_init(Tag tag, Object ignore, URL url, URLConnection conn) {
		URLImageSourceProxy proxy = (URLImageSourceProxy) tag.reference;
		if (proxy != null) {
			proxy.setGuestURLConnection(conn);
		}
	}

	/**
	 * Stores a proxy holding the file name in the tag, as the URL constructor hook does for URLs.
	 */
	@ExitHookFor(override = false, method = "sun/awt/image/FileImageSource.<init>(Ljava/lang/String;)V")
	public static void FileImageSource_init(Tag tag, Object ignore, String fileName) {
		tag.reference = new FileImageSourceProxy(fileName);
	}

	/**
	 * Empty hook for the layout engine's static initializer.
	 */
	@MethodHookFor(override = false, method = "sun/font/SunLayoutEngine.<clinit>()V")
	public static void SunLayoutEngine_clinit(Tag tag, Class ignore) {
		// NOP
	}

	/**
	 * Like the other initIDs hooks that follow, this one is limited by its os list to Linux,
	 * Solaris and Windows and has an empty body.
	 */
	@MethodHookFor(override = false, method = "java/awt/image/Kernel.initIDs()V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void kernel_initIDs(Tag tag, final Class<?> ignore) {
		// NOP
	}

	@MethodHookFor(override = false, method = "sun/java2d/pipe/Region.initIDs()V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void region_initIDs(Tag tag, final Class<?> ignore) {
		// NOP
	}

	@MethodHookFor(override = false, method = "java/awt/image/ColorModel.initIDs()V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void colorModel_initIDs(Tag tag, final Class<?> ignore) {
		// NOP
	}

	@MethodHookFor(override = false, method = "java/awt/image/IndexColorModel.initIDs()V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void indexColorModel_initIDs(Tag tag, final Class<?> ignore) {
		// NOP
	}

	@MethodHookFor(override = false, method = "java/awt/image/BufferedImage.initIDs()V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void BufferedImage_initIDs(Tag tag, final Class<?> ignore) {
		// NOP
	}

	/**
	 * The image's host backend is looked up once per tag and cached in tag.reference, so later
	 * getRGB calls on the same image skip the lookup; x and y go to the backend without range
	 * checks here.
	 */
	@MethodHookFor(override = false, method = "java/awt/image/BufferedImage.getRGB(II)I")
	public static int BufferedImage_getRGB(Tag tag, BufferedImage image, int x, int y) {
		if (tag.reference == null) {
			BufferedImageBackend backend = GuestImageConverters.getBackendFor(image);
			tag.reference = backend;
		}
		return ((BufferedImageBackend) tag.reference).getRGB(x, y);
	}

	@MethodHookFor(override = false, method = "java/awt/image/Raster.initIDs()V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void Raster_initIDs(Tag tag, final Class<?> ignore) {
		// NOP
	}

	@MethodHookFor(override = false, method = "java/awt/image/SampleModel.initIDs()V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void sampleModel_initIDs(Tag tag, final Class<?> ignore) {
		// NOP
	}

	@MethodHookFor(override = false, method = "java/awt/image/SinglePixelPackedSampleModel.initIDs()V", os = {
			OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void singlePixelPackedSampleModel_initIDs(Tag tag, final Class<?> ignore) {
		// NOP
	}

	@MethodHookFor(override = false, method = "sun/awt/image/IntegerComponentRaster.initIDs()V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void integerComponentRaster_initIDs(Tag tag, final Class<?> ignore) {
		// NOP
	}

	@MethodHookFor(override = false, method = "java/awt/image/ComponentSampleModel.initIDs()V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void ComponentSampleModel_initIDs(Tag tag, final Class<?> ignore) {
		// NOP
	}

	@MethodHookFor(override = false, method = "java/awt/Font.initIDs()V", os = { OSInfo.LINUX, OSInfo.SOLARIS,
			OSInfo.WINDOWS })
	public static void font_init(Tag tag, final Class<?> ignore) {
		// NOP
	}

	@MethodHookFor(override = false, method = "sun/awt/image/ByteComponentRaster.initIDs()V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void ByteComponentRaster_initIDs(Tag tag, final Class<?> ignore) {
		// NOP
	}

	/**
	 * Limited to the JREInfo.ANY_4, ANY_5 and ANY_6 families; the Font argument is not used.
	 */
	@MethodHookFor(override = false, method = "java/awt/Font.pDispose()V", jre = { JREInfo.ANY_4, JREInfo.ANY_5,
			JREInfo.ANY_6}, os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void font_pDispose(Tag tag, final Font font) {
		// NOP
	}

	@MethodHookFor(override = false, method = "sun/awt/FontDescriptor.initIDs()V", os = { OSInfo.LINUX, OSInfo.SOLARIS,
			OSInfo.WINDOWS })
	public static void FontDescriptor_initIDs(Tag tag, final Class<?> ignore) {
		// NOP
	}

	@MethodHookFor(override = false, method = "sun/java2d/SurfaceData.initIDs()V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void SurfaceData_initIDs(Tag tag, final Class<?> ignore) {
		// NOP
	}

	@MethodHookFor(override = false, method = "sun/awt/image/ToolkitImage.setup()V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void setupToolkitImage(Tag tag, final Class<?> ignore) {
		// NOP
	}

	@MethodHookFor(override = false, method = "sun/awt/image/BytePackedRaster.initIDs()V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void BytePackedRaster_initIDs(Tag tag, final Class<?> ignore) {
		// NOP
	}

	@MethodHookFor(override = false, method = "sun/awt/image/ShortComponentRaster.initIDs()V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void ShortComponentRaster_initIDs(Tag tag, final Class<?> ignore) {
		// NOP
	}

	/**
	 * Forwards to the attached font backend, so initClass must have run before guest code reaches
	 * this; the GraphicsEnvironment argument is not used.
	 */
	@MethodHookFor(override = false, method = "java/awt/GraphicsEnvironment.preferLocaleFonts()V")
	public static void preferLocaleFonts(Tag tag, GraphicsEnvironment env) {
		attachedBackend.preferLocaleFonts();
	}

	/**
	 * Same precondition as preferLocaleFonts: attachedBackend must already be set.
	 */
	@MethodHookFor(override = false, method = "java/awt/GraphicsEnvironment.preferProportionalFonts()V")
	public static void preferProFonts(Tag tag, GraphicsEnvironment env) {
		attachedBackend.preferProportionalFonts();
	}

	/**
	 * Both loadFonts and loadFontFiles get empty bodies on the listed systems.
	 */
	@MethodHookFor(override = false, method = "sun/java2d/SunGraphicsEnvironment.loadFonts()V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void loadFonts(Tag tag, Object impl) {
		// NOP
	}

	@MethodHookFor(override = false, method = "sun/java2d/SunGraphicsEnvironment.loadFontFiles()V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void loadFontFiles(Tag tag, Object impl) {
		// NOP
	}

	/**
	 * Registered for the Oracle 4 to 6 JREs only; any call reports "not implemented yet" through
	 * VMLog.__assert.
	 */
	@MethodHookFor(override = false, method = "sun/font/FontManager.setSameHandle(Ljava/awt/Font;Ljava/awt/Font;)V", jre = {
			JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6 }, os = { OSInfo.AIX, OSInfo.LINUX, OSInfo.SOLARIS,
					OSInfo.WINDOWS })
	public static void setSameHandle(Tag tag, Class<?> ignore, Font font1, Font font2) {
		VMLog.__assert(false, "not implemented yet");
	}
	
	/**
	 * The caller's long array is handed to the host font backend to be filled in place; nothing is
	 * returned.
	 */
	@MethodHookFor(override = false, method = "sun/font/StrikeCache.getGlyphCacheDescription([J)V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void getGlyphCacheDescription(Tag tag, Class<?> ignore, long[] infoArray) {
		FontManagerBackend.getGlyphCacheDescription(infoArray);
	}
	
	/**
	 * Reaching this hook is reported through VMLog.__assert; if execution continues, null is
	 * returned as the font path.
	 */
	@MethodHookFor(override = false, method = "sun/font/FontManager.getFontPath(Z)Ljava/lang/String;", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static String getFontPath(Tag tag, Class<?> ignore, boolean noType1Fonts) {
		VMLog.__assert(false, "who is calling this?");
		return null;
	}

	@MethodHookFor(override = false, method = "sun/font/FontManager.setNativeFontPath(Ljava/lang/String;)V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void setNativeFontPath(Tag tag, Class<?> ignore, String path) {
		VMLog.__assert(false, "who is calling this?");
	}

	/**
	 * Accessor used by the Java 7 and 8 invoke hook to run the guest's own registerFont before the
	 * result is recorded.
	 */
	private static final MethodAccess REGISTER_FONT_METHOD = new MethodAccess(BuiltInSelfTest.AWT, "sun/font/FontManager.registerFont(Ljava/awt/Font;)Z");

	/**
	 * Invoke hook for Java 7 and 8: the real registerFont runs through REGISTER_FONT_METHOD on the
	 * same receiver with the same font, and its boolean result is recorded and returned.
	 */
	@InvokeHookFor(method = "sun/font/FontManager.registerFont(Ljava/awt/Font;)Z", jre = { JREInfo.ANY_7, JREInfo.ANY_8 }, os = {
		OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static boolean registerFont(Object thisRef, Font font) {
		boolean success = REGISTER_FONT_METHOD.invokeBoolean(thisRef, new Object[] { font });
		return registerFontImpl(font, success);
	}

	/**
	 * Exit hook for Java 4 to 6: the method's result arrives as the success argument instead of
	 * being obtained by calling it.
	 */
	@ExitHookFor(override = false, method = "sun/font/FontManager.registerFont(Ljava/awt/Font;)Z", jre = { JREInfo.ANY_4,
		JREInfo.ANY_5, JREInfo.ANY_6 }, os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static boolean registerFont(Tag tag, Class<?> clazz, Font font, boolean success) {
		return registerFontImpl(font, success);
	}

	// registerFont has return unchanged
	private static boolean registerFontImpl(Font font, boolean success) {
		// Only a true result marks that fonts were registered; false leaves hasRegisteredFonts as
		// it was.
		if (success) {
			setRegisteredFont(font);
		}
		return success;
	}

	/**
	 * Reports through VMLog.__assert; the fonts array is left untouched.
	 */
	@MethodHookFor(override = false, method = "sun/font/FontManager.getFontConfig(Ljava/lang/String;[Lsun/font/FontManager$FontConfigInfo;)V", os = { OSInfo.LINUX,
		OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void getFontConfig(Tag tag, Class<?> ignore, String locale, Object[] fonts) {
		VMLog.__assert(false, "who is calling this?");
	}	

	@MethodHookFor(override = false, method = "sun/font/FontManager.getPlatformFontVar()Z", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static boolean getPlatformFontVar(Tag tag, Class<?> ignore) {
		VMLog.__assert(false, "who's calling this?");
		return false;
	}

	@MethodHookFor(override = false, method = "sun/font/FontManager.setCreatedFont(Ljava/awt/Font;)V", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void setCreatedFont(Tag tag, Class<?> ignore, Font font) {
		VMLog.__assert(false, "who is calling this?");
	}	
	
	/**
	 * Answered from the Font's own createdFont field through the nested accessor, not from a font
	 * manager table.
	 */
	@MethodHookFor(override = false, method = "sun/font/FontManager.isCreatedFont(Ljava/awt/Font;)Z", os = { OSInfo.LINUX,
			OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static boolean isCreatedFont(Tag tag, Class<?> ignore, Font font) {
		return PrivilegedAccessor.getCreatedFont(font);
	}	

	/**
	 * Reads and writes Font.createdFont directly as a field; isCreatedFont uses the getter.
	 */
	@Inaccessible
	final static class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
	
		static void setCreatedFont(Font font, boolean createdFont) {
			font.createdFont = createdFont;
		}	
		
		static boolean getCreatedFont(Font font) {
			return font.createdFont;
		}	
	}

	@MethodHookFor(override = false, method = "sun/font/FontManager.initIDs(Z)V", os = { OSInfo.LINUX, OSInfo.SOLARIS,
			OSInfo.WINDOWS })
	public static void FontManager_initIDs(Tag tag, Class<?> ignore, boolean init) {
		// NOP
	}

	@MethodHookFor(override = false, method = "sun/font/FontManager.initIDs()V", jre = { JREInfo.ANY_4, JREInfo.ANY_5,
		JREInfo.ANY_6 }, os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void FontManager_initIDs(Tag tag, Class<?> ignore) {
		// NOP
	}
	
	/**
	 * The glyph vector is built on the host from the font's name, style and getSize() integer size
	 * plus a host copy of the render context. It is then wrapped by GlyphVectorHooks.make together
	 * with the guest font and guest context.
	 */
	@MethodHookFor(override = false, method = "java/awt/Font.createGlyphVector(Ljava/awt/font/FontRenderContext;Ljava/lang/String;)Ljava/awt/font/GlyphVector;")
	public static GlyphVector createGlyphVector(Tag tag, Font thisRef, FontRenderContext frc, String value) {
		GlyphVectorBackend backend =
			GlyphVectorBackend.createGlyphVector(thisRef.getName(),
				thisRef.getStyle(), thisRef.getSize(),
				TextLayoutHooks.toHostFontRenderContext(frc), value);
		return GlyphVectorHooks.make(thisRef, frc, backend);
	}	
	
	/**
	 * Same construction as the String overload, with the characters passed as an array.
	 */
	@MethodHookFor(override = false, method = "java/awt/Font.createGlyphVector(Ljava/awt/font/FontRenderContext;[C)Ljava/awt/font/GlyphVector;")
	public static GlyphVector createGlyphVector(Tag tag, Font thisRef, FontRenderContext frc, char[] value) {
		GlyphVectorBackend backend =
			GlyphVectorBackend.createGlyphVector(thisRef.getName(),
				thisRef.getStyle(), thisRef.getSize(),
				TextLayoutHooks.toHostFontRenderContext(frc), value);
		return GlyphVectorHooks.make(thisRef, frc, backend);
	}
	
	/**
	 * The iterator's range is copied into an array of getEndIndex() minus getBeginIndex() chars,
	 * walking from first() until DONE, and the char[] overload does the rest. For begin 2 and end
	 * 5, three chars are copied into positions 0 to 2.
	 */
	@MethodHookFor(override = false, method = "java/awt/Font.createGlyphVector(Ljava/awt/font/FontRenderContext;Ljava/text/CharacterIterator;)Ljava/awt/font/GlyphVector;")
	public static GlyphVector createGlyphVector(Tag tag, Font thisRef, FontRenderContext frc, CharacterIterator text) {
		int start = text.getBeginIndex();
		int limit = text.getEndIndex();
		int len = limit - start; 
		char[] chars = new char[len]; 
		int n=0;
		for (char c = text.first(); c != CharacterIterator.DONE; c = text.next()) {
			chars[n++] = c;
		}
		return createGlyphVector(tag, thisRef, frc, chars);
	}

	/**
	 * Takes glyph codes rather than characters; the int array goes to the backend unchanged.
	 */
	@MethodHookFor(override = false, method = "java/awt/Font.createGlyphVector(Ljava/awt/font/FontRenderContext;[I)Ljava/awt/font/GlyphVector;")
	public static GlyphVector createGlyphVector(Tag tag, Font thisRef, FontRenderContext frc, int[] value) {
		GlyphVectorBackend backend =
			GlyphVectorBackend.createGlyphVector(thisRef.getName(),
				thisRef.getStyle(), thisRef.getSize(),
				TextLayoutHooks.toHostFontRenderContext(frc), value);
		return GlyphVectorHooks.make(thisRef, frc, backend);
	}

	/**
	 * start, limit and flags go to the backend's layoutGlyphVector unchanged, together with the
	 * whole char array rather than a copy of the start to limit slice.
	 */
	@MethodHookFor(override = false, method = "java/awt/Font.layoutGlyphVector(Ljava/awt/font/FontRenderContext;[CIII)Ljava/awt/font/GlyphVector;")
	public static GlyphVector layoutGlyphVector(Tag tag, Font thisRef, FontRenderContext frc, char[] value, int start, int limit, int flags) {
		GlyphVectorBackend backend =
			GlyphVectorBackend.layoutGlyphVector(thisRef.getName(),
				thisRef.getStyle(), thisRef.getSize(),
				TextLayoutHooks.toHostFontRenderContext(frc), value, start, limit, flags);
		return GlyphVectorHooks.make(thisRef, frc, backend);
	}	
	
	/**
	 * The guest stroke and shape are converted to their host counterparts, the host builds the
	 * stroked outline, and the resulting host shape is wrapped back into a guest Shape.
	 */
	@MethodHookFor(override = false, method = "java/awt/BasicStroke.createStrokedShape(Ljava/awt/Shape;)Ljava/awt/Shape;")
	public static Shape BasicStroke_createStrokedShape(Tag tag, BasicStroke stroke, Shape shape) {
		Object hostShape = HostGraphicsConverters.createStrokedShape(GuestGraphicsConverters.lookupBasicStroke(stroke), GuestGraphicsConverters.lookupShape(shape, true));
		return GuestGraphicsConverters.makeShape(hostShape);
	}
	
    /**
     * Lazily built accessors for StrikeCache static fields; each is created on the first
     * StrikeCache_clinit call and reused afterwards.
     */
    private static FieldAccess unsafeFieldAccess;
    private static FieldAccess refQueueFieldAccess;
    private static FieldAccess disposeListenersFieldAccess;
    private static FieldAccess minstrikesFieldAccess;
    private static FieldAccess recentStrikeIndexFieldAccess;

    /**
     * Last File passed to ImageIO_setCacheDirectory, kept so the getter can hand back the same
     * instance.
     */
    private static File cacheDirectory;
	/**
	 * Lazily built accessors for the guest JPEG class's band offset tables; see JPEG_bOffsRGB()
	 * and JPEG_bandOffsets().
	 */
	private static FieldAccess JPEG_bOffsRGB;
	private static FieldAccess JPEG_bandOffsets;
	/**
	 * Created on first use by startBIST while holding the class lock.
	 */
	private static ThreadEventCache bistCache;

	/**
	 * Replaces StrikeCache's static initializer on Java 7 and 8. It sets unsafe to
	 * Unsafe.getUnsafe(), refQueue to the Disposer queue, disposeListeners to a new list with
	 * capacity 1, MINSTRIKES to 8 and recentStrikeIndex to 0. Accessors are built only while still
	 * null, so a repeated call reuses them and writes the fields again.
	 */
	@MethodHookFor(override = false, method = "sun/font/StrikeCache.<clinit>()V", jre = { JREInfo.ANY_7, JREInfo.ANY_8 }, os = {
		OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
	public static void StrikeCache_clinit(Tag tag, Class<?> clazz) {
		// initializes the static fields of StrikeCache on the guest
		if (unsafeFieldAccess == null) {
			unsafeFieldAccess = new FieldAccess(BuiltInSelfTest.AWT, "sun/font/StrikeCache.unsafe");		
		}
		unsafeFieldAccess.setObject(null, Unsafe.getUnsafe());
		if (refQueueFieldAccess == null) {
			refQueueFieldAccess = new FieldAccess(BuiltInSelfTest.AWT, "sun/font/StrikeCache.refQueue");
		}
		// The queue comes from a call into the guest's Disposer, so this step depends on that
		// class being usable at this point.
		refQueueFieldAccess.setObject(null, DISPOSER_GET_QUEUE.invoke(null));
		if (disposeListenersFieldAccess == null) {
			disposeListenersFieldAccess = new FieldAccess(BuiltInSelfTest.AWT, "sun/font/StrikeCache.disposeListeners");		
		}		
		disposeListenersFieldAccess.setObject(null, new ArrayList(1));
		if (minstrikesFieldAccess == null) {
			minstrikesFieldAccess = new FieldAccess(BuiltInSelfTest.AWT, "sun/font/StrikeCache.MINSTRIKES");		
		}		
		minstrikesFieldAccess.setInt(null, 8);
		if (recentStrikeIndexFieldAccess == null) {
			recentStrikeIndexFieldAccess = new FieldAccess(BuiltInSelfTest.AWT, "sun/font/StrikeCache.recentStrikeIndex");		
		}			
		recentStrikeIndexFieldAccess.setInt(null, 0);
	}


	/**
	 * On Linux and Solaris under Java 7 and 8 the X11 font path comes from the attached backend,
	 * so initClass must have run; noType1Fonts is passed along.
	 */
	@MethodHookFor(override = false, method = "sun/awt/X11FontManager.getFontPath(Z)Ljava/lang/String;", jre = { JREInfo.ANY_7,
		JREInfo.ANY_8 }, os = { OSInfo.LINUX, OSInfo.SOLARIS })
	public static String getFontPathNative(Tag tag, Object prime, boolean noType1Fonts) {
		return attachedBackend.getFontPath(noType1Fonts);
	}

	/**
	 * Empty body: fcInfo and the fonts array keep whatever the caller put in them.
	 */
	@MethodHookFor(override = false, method = "sun/font/FontConfigManager.getFontConfig(Ljava/lang/String;Lsun/font/FontConfigManager$FontConfigInfo;[Lsun/font/FontConfigManager$FcCompFont;Z)V", jre = {
		JREInfo.ANY_7, JREInfo.ANY_8 }, os = { OSInfo.LINUX, OSInfo.SOLARIS })
	public static void getFontConfig(Tag tag, Class ignore, String locale, Object fcInfo, Object[] fonts, boolean includeFallbacks) {
	}

	/**
	 * Reports a font configuration version of 0.
	 */
	@MethodHookFor(override = false, method = "sun/font/FontConfigManager.getFontConfigVersion()I", jre = { JREInfo.ANY_7,
		JREInfo.ANY_8 }, os = { OSInfo.LINUX, OSInfo.SOLARIS })
	public static int getFontConfigVersion(Tag tag, Class ignore) {
		return 0;
	}

	/**
	 * The use-cache flag is kept only in the host ImageIO backend, which is also where the getter
	 * reads it.
	 */
	@MethodHookFor(method = "javax/imageio/ImageIO.setUseCache(Z)V")
	public static void ImageIO_setUseCache(Tag tag, Class ignore, boolean value) {
		ImageIOBackend.setUseCache(value);
	}

	@MethodHookFor(method = "javax/imageio/ImageIO.getUseCache()Z")
	public static boolean ImageIO_getUseCache(Tag tag, Class ignore) {
		return ImageIOBackend.getUseCache();
	}

	/**
	 * A non-null File that is not an existing directory is rejected before anything changes, and
	 * null clears the setting. The absolute path goes to the host backend, and the File object
	 * itself is remembered for the getter.
	 */
	@MethodHookFor(method = "javax/imageio/ImageIO.setCacheDirectory(Ljava/io/File;)V")
	public static void ImageIO_setCacheDirectory(Tag tag, Class ignore, File file) {
		// TODO: support MemoryCache (on-heap)
		if (file != null && !file.isDirectory()) {
			throw new IllegalArgumentException("Not a directory!");
		}
		String path = file != null ? file.getAbsolutePath() : null; 
		ImageIOBackend.setCacheDirectory(path);
		cacheDirectory = file;
	}

	/**
	 * A File is rebuilt from the host path; when it equals the remembered one, the remembered
	 * instance is returned, and no host path gives null. Setting a relative File named cache
	 * stores its absolute path, and since that absolute File does not equal the relative one, a
	 * fresh File is returned in that case.
	 */
	@MethodHookFor(method = "javax/imageio/ImageIO.getCacheDirectory()Ljava/io/File;")
	public static File ImageIO_getCacheDirectory(Tag tag, Class ignore) {
		// TODO: support MemoryCache (on-heap)
		String path = ImageIOBackend.getCacheDirectory(); 
		File file = path != null ? new File(path) : null;
		if (file != null && file.equals(cacheDirectory)) {
			return cacheDirectory;
		}
		return file;
	}

	/**
	 * Lazily stores one reader backend per tag; tag.reference must be null or a
	 * JPEGImageReaderBackend, otherwise the cast fails.
	 */
	private static JPEGImageReaderBackend getJPEGImageReaderBackend(Tag tag) {
		JPEGImageReaderBackend backend = (JPEGImageReaderBackend) tag.reference;
		if (backend == null) {
			backend = new JPEGImageReaderBackend();
			tag.reference = backend;
		}
		return backend;
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.initReaderIDs(Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;)V")
	public static void initReaderIDs(Tag tag, Class<?> ignore, Class<?> ignore1, Class<?> ignore2, Class<?> ignore3) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.initReaderIDs(Ljava/lang/Class;)V")
	public static void initReaderIDs(Tag tag, Class<?> ignore, Class<?> ignore1) {
	}

	/**
	 * No native reader structure is allocated: 0 is returned as its pointer. The pointer-taking
	 * hooks around this one ignore it, and decoder state lives in the tag's backend.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.initJPEGImageReader()J")
	public static long initJPEGImageReader(Tag tag, Object ref) {
		return 0L;
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.resetReader(J)V")
	public static void resetReader(Tag tag, Object ref, long structPointer) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.setSource(JLjavax/imageio/stream/ImageInputStream;)V")
	public static void setSource(Tag tag, Object ref, long structPointer, ImageInputStream source) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.setSource(J)V")
	public static void setSource(Tag tag, Object ref, long structPointer) {
	}

	/**
	 * Returns false without touching the stream; width, height, types and metadata are answered by
	 * the backend hooks further down.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.readImageHeader(JZZ)Z")
	public static boolean readImageHeader(Tag tag, Object ref, long structPointer, boolean clearTables,
			boolean requireImage) {
		return false;
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.setOutColorSpace(JI)V")
	public static void setOutColorSpace(Tag tag, Object ref, long structPointer, int colorSpaceCode) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.readImage(JI)V")
	public static void readImage(Tag tag, Object ref, long structPointer, int pixelFormat) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.abortRead(J)V")
	public static void abortRead(Tag tag, Object ref, long structPointer) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.resetLibraryState(J)V")
	public static void resetLibraryState(Tag tag, JPEGImageReader prime, long structPointer) {
		// NOP
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.disposeReader(J)V")
	public static void disposeReader(Tag tag, Object ref, long structPointer) {
	}

	/**
	 * Exit hook that runs after the guest's setInput. A non-null input is wrapped in an accessor
	 * that the host backend reads through, and null clears the backend's input with a null
	 * accessor. A non-null input that is not an ImageInputStream fails the cast.
	 */
	@ExitHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.setInput(Ljava/lang/Object;ZZ)V")
	public static void setInput(Tag tag,  JPEGImageReader prime, Object input, boolean seekForward, boolean ignoreMetadata) {
		ImageInputStreamGuestAccessor accessor = null;
		if (input != null) {
			accessor = new ImageInputStreamGuestAccessorImpl((ImageInputStream) input);
		}
		getJPEGImageReaderBackend(tag).setInput(accessor, seekForward, ignoreMetadata);
	}
	
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getImageMetadata(I)Ljavax/imageio/metadata/IIOMetadata;")
	public static IIOMetadata getImageMetadata(Tag tag, Object ref, int imageIndex) throws IOException {
		// The wrapper gets the backend from a second getJPEGImageReaderBackend call, which returns
		// the instance already stored in the tag; null host metadata gives null to the guest.
		Object hostData = getJPEGImageReaderBackend(tag).getImageMetadata(imageIndex);			
		if (hostData != null) {
			return new JPEGIIOMetadata(getJPEGImageReaderBackend(tag), hostData);
		}
		return null;		
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getStreamMetadata()Ljavax/imageio/metadata/IIOMetadata;")
	public static IIOMetadata getStreamMetadata(Tag tag, Object ref) throws IOException {
		// Same wrapping as getImageMetadata, for the stream-level metadata.
		Object hostData = getJPEGImageReaderBackend(tag).getStreamMetadata();
		if (hostData != null) {
			return new JPEGIIOMetadata(getJPEGImageReaderBackend(tag), hostData);
		}		
		return null;
	}

	/**
	 * Count, width and height come straight from the backend for the given index; these hooks are
	 * declared to throw IOException to the guest caller.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getNumImages(Z)I")
	public static int getNumImages(Tag tag, Object ref, boolean param) throws IOException {
		return getJPEGImageReaderBackend(tag).getNumImages(param);
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getWidth(I)I")
	public static int getWidth(Tag tag, Object ref, int imageIndex) throws IOException {
		return getJPEGImageReaderBackend(tag).getWidth(imageIndex);
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getHeight(I)I")
	public static int getHeight(Tag tag, Object ref, int imageIndex) throws IOException {
		return getJPEGImageReaderBackend(tag).getHeight(imageIndex);
	}

	/**
	 * Only positive codes are mapped; 0 or a negative code yields null, as does a positive code
	 * toImageTypeSpecifier does not handle.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getRawImageType(I)Ljavax/imageio/ImageTypeSpecifier;")
	public static ImageTypeSpecifier getRawImageType(Tag tag, Object ref, int imageIndex) throws IOException {
		int colorSpaceCode = getJPEGImageReaderBackend(tag).getRawImageType(imageIndex);
		if (colorSpaceCode > 0) {
			return toImageTypeSpecifier(colorSpaceCode);
		}
		return null;
	}

	/**
	 * Reads the static bOffsRGB array of the guest JPEG class on each call, through an accessor
	 * created once.
	 */
	private static int[] JPEG_bOffsRGB() {
		if (JPEG_bOffsRGB == null) {
			JPEG_bOffsRGB = new FieldAccess(BuiltInSelfTest.AWT, "com/sun/imageio/plugins/jpeg/JPEG.bOffsRGB");
		}
		return (int[]) JPEG_bOffsRGB.getObject(null);
	}

	/**
	 * Same lazy accessor pattern for the two-dimensional bandOffsets table; toImageTypeSpecifier
	 * reads rows 2 and 3 of it.
	 */
	private static int[][] JPEG_bandOffsets() {
		if (JPEG_bandOffsets == null) {
			JPEG_bandOffsets = new FieldAccess(BuiltInSelfTest.AWT, "com/sun/imageio/plugins/jpeg/JPEG.bandOffsets");
		}
		return (int[][]) JPEG_bandOffsets.getObject(null);
	}

	/**
	 * Host color spaces for the JPEG type mapping: sRGB is fetched when this class initializes,
	 * and YCC on first request.
	 */
	public static class JPEG_JCS {
		public static final ColorSpace sRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB );
		
		private static ColorSpace  YCC = null;
		private static boolean yccInited = false;

		/**
		 * The lookup is tried only once: yccInited is set in finally, so if getInstance throws
		 * IllegalArgumentException, YCC stays null and later calls return null without retrying.
		 */
		public static ColorSpace getYCC() {
			if (!yccInited) {
				try {
					YCC = ColorSpace.getInstance(ColorSpace.CS_PYCC);
				}
				catch(IllegalArgumentException e) {
				}
				finally {
					yccInited = true;
				}
			}
			return YCC;
		}
	}

	// maps a JPEG color space code reported by the backend to an image type
	private static ImageTypeSpecifier toImageTypeSpecifier(int colorSpaceCode) {
		switch (colorSpaceCode) {
		
		case 1:
			return ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_BYTE_GRAY);
		
		// Interleaved bytes in sRGB with no alpha and not premultiplied, with band order taken
		// from the guest's bOffsRGB table.
		case 2:
			return ImageTypeSpecifier.createInterleaved(JPEG_JCS.sRGB,
					JPEG_bOffsRGB(),
					DataBuffer.TYPE_BYTE,
					false,
					false);
		
		case 6:
			// One int per pixel; by createPacked's parameter order red is the top byte, then green
			// and blue, with alpha in the low byte, not premultiplied.
			return ImageTypeSpecifier.createPacked(JPEG_JCS.sRGB,
					0xff000000,
					0x00ff0000,
					0x0000ff00,
					0x000000ff,
					DataBuffer.TYPE_INT,
					false);

		// Interleaved YCC bytes using row 2 of the guest band offset table, with no alpha; null
		// when the YCC color space could not be created.
		case 5:
			if (JPEG_JCS.getYCC() != null) {
				return ImageTypeSpecifier.createInterleaved(JPEG_JCS.getYCC(),
						JPEG_bandOffsets()[2],
						DataBuffer.TYPE_BYTE,
						false,
						false);
			} else {
				return null;
			}

		// Same as code 5 but with row 3 of the offset table and alpha enabled.
		case 10:
			if (JPEG_JCS.getYCC() != null) {
				return ImageTypeSpecifier.createInterleaved(JPEG_JCS.getYCC(),
						JPEG_bandOffsets()[3],
						DataBuffer.TYPE_BYTE,
						true,
						false);
			} else {
				return null;
			}

		default:
			return null;
		}
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getImageTypes(I)Ljava/util/Iterator;")
	public static Iterator getImageTypes(Tag tag, Object ref, int imageIndex) throws IOException {
		// returns a list of possible image types of this image reader taking into account the color space of the raw image.
		ArrayList list = new ArrayList(1);
		int colorSpaceCode = getJPEGImageReaderBackend(tag).getRawImageType(imageIndex);

		// Each raw code expands to an ordered list of specifier codes: 1 gives 1 then 2; 2 gives
		// 2, 1, 5; 3 has no specifier of its own and gives 2, 1, 5; 7 gives 6; 6 and 10 give only
		// themselves; 5 gives 5 then 2. Any other code gives an empty iterator.
		switch (colorSpaceCode) {
		case 1:
			list.add(toImageTypeSpecifier(colorSpaceCode));
			list.add(toImageTypeSpecifier(2));
			break;

		case 2:
			list.add(toImageTypeSpecifier(colorSpaceCode));
			list.add(toImageTypeSpecifier(1));
			list.add(toImageTypeSpecifier(5));
			break;

		case 3:
			list.add(toImageTypeSpecifier(2));
			list.add(toImageTypeSpecifier(1));
			list.add(toImageTypeSpecifier(5));
			break;

		case 7:
			list.add(toImageTypeSpecifier(6));
			break;

		case 6:
			list.add(toImageTypeSpecifier(colorSpaceCode));
			break;

		case 5:
			list.add(toImageTypeSpecifier(colorSpaceCode));
			list.add(toImageTypeSpecifier(2));
			break;

		case 10:
			list.add(toImageTypeSpecifier(colorSpaceCode));
			break;

		default:
			break;
		}
		return list.iterator();		
	}

	/**
	 * Exit hooks for abort, reset and dispose run after the guest method and forward the same
	 * operation to the tag's backend, creating one if the reader never had one.
	 */
	@ExitHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.abort()V")
	public static void abort(Tag tag, Object ref) {
		getJPEGImageReaderBackend(tag).abort();
	}
	
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.canReadRaster()Z")
	public static boolean canReadRaster(Tag tag, Object ref) {
		return getJPEGImageReaderBackend(tag).canReadRaster();
	}

	/**
	 * Hooks readRaster. When the backend can read rasters, the whole image is read through the
	 * read hook and getData() returns a copy of its pixels. Otherwise, or when the image is null,
	 * UnsupportedOperationException is thrown.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.readRaster(ILjavax/imageio/ImageReadParam;)Ljava/awt/image/Raster;")
	public static Raster canReadRaster(Tag tag, Object ref, int index, ImageReadParam param) throws Exception {
		if (canReadRaster(tag, ref)) {
			BufferedImage image = read(tag, ref, index, param);
			if (image != null) {
				return image.getData();
			}
		}
		throw new UnsupportedOperationException("readRaster not supported!");
	}

	/**
	 * Thumbnail support, count and sizes are answered by the backend for the given image and
	 * thumbnail indexes.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.readerSupportsThumbnails()Z")
	public static boolean readerSupportsThumbnails(Tag tag, Object ref) {
		return getJPEGImageReaderBackend(tag).readerSupportsThumbnails();
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getNumThumbnails(I)I")
	public static int getNumThumbnails(Tag tag, Object ref, int imageIndex) throws IOException {
		return getJPEGImageReaderBackend(tag).getNumThumbnails(imageIndex);
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getThumbnailWidth(II)I")
	public static int getThumbnailWidth(Tag tag, Object ref, int imageIndex, int thumbnailIndex) throws IOException {
		return getJPEGImageReaderBackend(tag).getThumbnailWidth(imageIndex, thumbnailIndex);
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.getThumbnailHeight(II)I")
	public static int getThumbnailHeight(Tag tag, Object ref, int imageIndex, int thumbnailIndex) throws IOException {
		return getJPEGImageReaderBackend(tag).getThumbnailHeight(imageIndex, thumbnailIndex);
	}

	/**
	 * The thumbnail is decoded on the host against the host graphics environment backend and
	 * converted to a guest BufferedImage by GuestImageConverters.getImageFor.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.readThumbnail(II)Ljava/awt/image/BufferedImage;")
	public static BufferedImage readThumbnail(Tag tag, Object ref, int imageIndex, int thumbnailIndex)
			throws Exception {
		JPEGImageReaderBackend backend = getJPEGImageReaderBackend(tag);
		return GuestImageConverters.getImageFor(backend.readThumbnail(GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend(), imageIndex, thumbnailIndex));
	}

	@ExitHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.reset()V")
	public static void reset(Tag tag, Object ref) {
		getJPEGImageReaderBackend(tag).reset();
	}

	@ExitHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.dispose()V")
	public static void dispose(Tag tag, Object ref) {
		getJPEGImageReaderBackend(tag).dispose();
	}
	
	/**
	 * Decodes the image at imageIndex on the host, using the host graphics environment backend,
	 * and converts the result into a guest BufferedImage.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageReader.read(ILjavax/imageio/ImageReadParam;)Ljava/awt/image/BufferedImage;")
	public static BufferedImage read(Tag tag, Object prime, int imageIndex, ImageReadParam param) throws Exception {
		JPEGImageReaderBackend backend = getJPEGImageReaderBackend(tag);
		return GuestImageConverters.getImageFor(backend.read(GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend(), imageIndex));
	}
	
	/**
	 * Synchronized on the class, so two threads asking for the same tag's backend at once get one
	 * instance; tag.reference must be null or a JPEGImageWriterBackend.
	 */
	private synchronized static JPEGImageWriterBackend getJPEGImageWriterBackend(Tag tag) {
		JPEGImageWriterBackend backend = (JPEGImageWriterBackend) tag.reference;
		if (backend == null) {
			backend = new JPEGImageWriterBackend();
			tag.reference = backend;
		}
		return backend;
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.initWriterIDs(Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;)V")
	public static void initWriterIDs(Tag tag, Class<?> ignore, Class<?> ignore1, Class<?> ignore2, Class<?> ignore3) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.initWriterIDs(Ljava/lang/Class;Ljava/lang/Class;)V")
	public static void initWriterIDs(Tag tag, Class<?> ignore, Class<?> ignore1, Class<?> ignore2) {
	}

	/**
	 * As with the reader, no native structure is allocated: 0 is returned as its pointer, and the
	 * pointer-taking writer hooks ignore it.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.initJPEGImageWriter()J")
	public static long initJPEGImageWriter(Tag tag, Object prime) {
		return 0L;
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.setDest(JLjavax/imageio/stream/ImageOutputStream;)V")
	public static void setDest(Tag tag, Object prime, long structPointer, Object destination) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.setDest(J)V")
	public static void setDest(Tag tag, Object prime, long structPointer) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.resetInternalState()V")
	public static void resetInternalStateJPEGImageWriter(Tag tag, Object prime) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.abortWrite(J)V")
	public static void abortWrite(Tag tag, Object prime, long structPointer) {
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.resetWriter(J)V")
	public static void resetWriter(Tag tag, Object prime, long structPointer) {
	}
	
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.disposeWriter(J)V")
	public static void disposeWriter(Tag tag, Object prime, long structPointer) {
	}

	/**
	 * Exit hook after the guest's setOutput: a non-null output is wrapped for the host backend to
	 * write through, and null clears it; other output types fail the ImageOutputStream cast.
	 */
	@ExitHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.setOutput(Ljava/lang/Object;)V")
	public static void setOutput(Tag tag, Object prime, Object output) {
		ImageOutputStreamGuestAccessor accessor = null;
		if (output != null) {
			accessor = new ImageOutputStreamGuestAccessorImpl((ImageOutputStream) output);
		}
		getJPEGImageWriterBackend(tag).setOutput(accessor);
	}

	
	/**
	 * A null image is rejected before the backend is touched. If the IIOImage holds a raster, its
	 * backend is found or created; otherwise the rendered image's backend is used, so the backend
	 * receives exactly one non-null source. Stream metadata and the write param are not passed on.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.write(Ljavax/imageio/metadata/IIOMetadata;Ljavax/imageio/IIOImage;Ljavax/imageio/ImageWriteParam;)V")
	public static void write(Tag tag, JPEGImageWriter prime, IIOMetadata streamMetadata, IIOImage image, ImageWriteParam param) throws IOException {
		if (image == null) {
			throw new IllegalArgumentException("image is null!");
		}
		
		RasterBackend rasterBackend = null;
		BufferedImageBackend bufBackend = null;
		if (image.hasRaster()) {
			Raster raster = image.getRaster();
			rasterBackend = GuestImageConverters.getOrCreateRasterBackend(raster);
		}
		else {
			RenderedImage ri = image.getRenderedImage();
			bufBackend = GuestImageConverters.getBackendFor(ri);
		}
			
		JPEGImageWriterBackend backend = getJPEGImageWriterBackend(tag);
		backend.write(rasterBackend, bufBackend);
	}

	/**
	 * The guest metadata argument is not passed on; the backend receives null.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.prepareWriteSequence(Ljavax/imageio/metadata/IIOMetadata;)V")
	public static void prepareWriteSequence(Tag tag, Object ref, IIOMetadata data) throws IOException {
		JPEGImageWriterBackend backend = getJPEGImageWriterBackend(tag);
		backend.prepareWriteSequence(null);
	}

	/**
	 * Same null check and raster path as write, but a RenderedImage that is not a BufferedImage is
	 * converted with getAsRasterBackend and reaches the backend as a raster instead of an image.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.writeToSequence(Ljavax/imageio/IIOImage;Ljavax/imageio/ImageWriteParam;)V")
	public static void writeToSequence(Tag tag, Object ref, IIOImage image, ImageWriteParam param) throws IOException {
		if (image == null) {
			throw new IllegalArgumentException("image is null!");
		}
		
		RasterBackend rasterBackend = null;
		BufferedImageBackend bufBackend = null;
		if (image.hasRaster()) {
			Raster raster = image.getRaster();
			rasterBackend = GuestImageConverters.getOrCreateRasterBackend(raster);
		}
		else {
			RenderedImage ri = image.getRenderedImage();
			if (ri instanceof BufferedImage) {
				bufBackend = GuestImageConverters.getBackendFor((BufferedImage)ri);	
			}
			else {
				rasterBackend = GuestImageConverters.getAsRasterBackend(ri);
			}
		}

		JPEGImageWriterBackend backend = getJPEGImageWriterBackend(tag);
		backend.writeToSequence(rasterBackend, bufBackend);
	}
	
	/**
	 * Ends the sequence on the same per-tag backend that prepareWriteSequence and writeToSequence
	 * used.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.endWriteSequence()V")
	public static void endWriteSequence(Tag tag, Object ref) throws IOException {
		JPEGImageWriterBackend backend = getJPEGImageWriterBackend(tag);
		backend.endWriteSequence();
	}
	
	/**
	 * Unlike the reader's abort, which is an exit hook, the writer's abort, reset and dispose are
	 * method hooks that forward directly to the backend.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.abort()V")
	public static void abortWriter(Tag tag, Object ref) {
		JPEGImageWriterBackend backend = getJPEGImageWriterBackend(tag);
		backend.abort();
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.reset()V")
	public static void resetWriter(Tag tag, Object ref) {
		JPEGImageWriterBackend backend = getJPEGImageWriterBackend(tag);
		backend.reset();
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.dispose()V")
	public static void disposeWriter(Tag tag, Object ref) {
		JPEGImageWriterBackend backend = getJPEGImageWriterBackend(tag);
		backend.dispose();
	}

	/**
	 * Host Dimension objects are copied width and height into new guest Dimensions through
	 * HostGraphicsConverters; a host result of two sizes gives a guest array of two, and a null
	 * host result gives null.
	 */
	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.getPreferredThumbnailSizes(Ljavax/imageio/ImageTypeSpecifier;Ljavax/imageio/ImageWriteParam;Ljavax/imageio/metadata/IIOMetadata;Ljavax/imageio/metadata/IIOMetadata;)[Ljava/awt/Dimension;")
	public static Dimension[] getPreferredThumbnailSizes(Tag tag, Object ref, ImageTypeSpecifier type, ImageWriteParam param, IIOMetadata data1, IIOMetadata data2) {
		JPEGImageWriterBackend backend = getJPEGImageWriterBackend(tag);
		// TODO: type, param, data1 and data2 are ignored
		Object[] hostDims = backend.getPreferredThumbnailSizes(null, null, null, null);
		if (hostDims != null) {
			Dimension[] dims = new Dimension[hostDims.length];
			for (int i=0; i<hostDims.length; i++) {
				dims[i] = new Dimension(	
						HostGraphicsConverters.Dimension_width(hostDims[i]),
						HostGraphicsConverters.Dimension_height(hostDims[i]));
			}
			return dims;
		}
		return null;
	}

	@MethodHookFor(method = "com/sun/imageio/plugins/jpeg/JPEGImageWriter.getNumThumbnailsSupported(Ljavax/imageio/ImageTypeSpecifier;Ljavax/imageio/ImageWriteParam;Ljavax/imageio/metadata/IIOMetadata;Ljavax/imageio/metadata/IIOMetadata;)I")
	public static int getNumThumbnailsSupported(Tag tag, Object ref, ImageTypeSpecifier type, ImageWriteParam param, IIOMetadata data1, IIOMetadata data2) {
		// The four descriptor arguments reach the backend as nulls.
		JPEGImageWriterBackend backend = getJPEGImageWriterBackend(tag);
		// TODO: type, param, data1 and data2 are ignored
		return backend.getNumThumbnailsSupported(null, null, null, null);	
	}

	/**
	 * On Linux and Solaris the printer initializer answers false.
	 */
	@MethodHookFor(override = false, method = "sun/print/CUPSPrinter.initIDs()Z", os = { OSInfo.LINUX, OSInfo.SOLARIS })
	public static boolean CUPSPrinter_initIDs(Tag tag, Class<?> ignore) {
		return false;
	}

	/**
	 * Empty hook for PhysicalStrike's static initializer on the listed systems.
	 */
	@MethodHookFor(override = false, method = "sun/font/PhysicalStrike.<clinit>()V", os = { OSInfo.LINUX, OSInfo.SOLARIS,
			OSInfo.WINDOWS })
	public static void PhysicalStrike_clinit(Tag tag, Class<?> clazz) {
	}

	/**
	 * Windows-only group: display and toolkit queries get fixed answers, such as true here, a null
	 * default screen device and -1 for both resolutions, and the remaining calls have empty
	 * bodies.
	 */
	@MethodHookFor(override = false, method = "sun/java2d/windows/WindowsFlags.initNativeFlags()Z", os = OSInfo.WINDOWS)
	public static boolean initNativeFlags(Tag tag, Class<?> ignore) {
		return true;
	}

	@MethodHookFor(override = false, method = "sun/awt/windows/WToolkit.initIDs()V", os = OSInfo.WINDOWS)
	public static void initIDs(Tag tag, Class<?> ignore) {
	}

	@MethodHookFor(override = false, method = "sun/awt/windows/WToolkit.postDispose()V", os = OSInfo.WINDOWS)
	public static void postDispose(Tag tag, Class<?> ignore) {
	}

	@MethodHookFor(override = false, method = "sun/awt/Win32GraphicsEnvironment.initDisplayWrapper()V", os = OSInfo.WINDOWS)
	public static void initDisplayWrapper(Tag tag, Class<?> ignore) {
	}

	/**
	 * No GraphicsDevice is created; the guest receives null.
	 */
	@MethodHookFor(override = false, method = "sun/awt/Win32GraphicsEnvironment.getDefaultScreenDevice()Ljava/awt/GraphicsDevice;", os = OSInfo.WINDOWS)
	public static GraphicsDevice getDefaultScreenDevice(Tag tag, Object env) {
		return null;
	}

	@MethodHookFor(override = false, method = "sun/awt/Win32GraphicsEnvironment.getXResolution()I", os = OSInfo.WINDOWS)
	public static int getXResolution(Tag tag, Object env) {
		return -1;
	}

	@MethodHookFor(override = false, method = "sun/awt/Win32GraphicsEnvironment.getYResolution()I", os = OSInfo.WINDOWS)
	public static int getYResolution(Tag tag, Object env) {
		return -1;
	}

	@MethodHookFor(override = false, method = "sun/awt/Win32GraphicsEnvironment.displayChanged()V", os = OSInfo.WINDOWS)
	public static void displayChanged(Tag tag, Object env) {
	}

	@MethodHookFor(override = false, method = "sun/awt/Win32GraphicsEnvironment.registerJREFontsForPrinting()V", os = OSInfo.WINDOWS)
	public static void registerJREFontsForPrinting(Tag tag, Class<?> ignore) {
	}

	@MethodHookFor(override = false, method = "sun/awt/Win32GraphicsEnvironment.isVistaOS()Z", os = OSInfo.WINDOWS)
	public static boolean isVistaOS(Tag tag, Class<?> ignore) {
		return false;
	}

	@MethodHookFor(override = false, method = "sun/awt/Win32FontManager.getEUDCFontFile()Ljava/lang/String;", os = OSInfo.WINDOWS)
	public static String getEUDCFontFile(Tag tag, Class<?> ignore) {
		return null;
	}

	/**
	 * The Windows font path is an empty string, not null, while getEUDCFontFile answers null.
	 */
	@MethodHookFor(override = false, method = "sun/awt/Win32FontManager.getFontPath(Z)Ljava/lang/String;", os = OSInfo.WINDOWS)
	public static String getFontPath(Tag tag, Object sunFontManager, boolean noType1Fonts) {
		return "";
	}

	/**
	 * The three maps and the locale are left as passed; nothing is added to them.
	 */
	@MethodHookFor(override = false, method = "sun/awt/Win32FontManager.populateFontFileNameMap0(Ljava/util/HashMap;Ljava/util/HashMap;Ljava/util/HashMap;Ljava/util/Locale;)V", os = OSInfo.WINDOWS)
	public static void populateFontFileNameMap0(Tag tag, Class<?> ignore, HashMap fontToFileMap, HashMap fontToFamilyMap, HashMap familyToFontListMap,
			Locale locale) {
	}

	/**
	 * Synchronized so concurrent first calls create a single cache; the event it returns, or null,
	 * decides whether testColorModel goes on.
	 */
	private synchronized static ThreadEvent startBIST() {
		if (bistCache == null) {
			bistCache = new ThreadEventCache();
		}
		return bistCache.startEvent();
	}

	// built-in self test: in debug mode, checks that the color model can be looked up on the host
	private static void testColorModel(ColorModel model) {
		if (!DebugOptions.isDebug()) {
			return;
		}
		ThreadEvent event = startBIST();
		if (event == null) {
			return;
		}
		// A null lookup result and any thrown Throwable are both reported through VMLog.__assert;
		// once the event was started, the finally block ends it on every path, including the
		// return inside the catch.
		try {
			Object hostRef = GuestImageConverters.lookupColorModel(model);
			if (hostRef == null) {
				VMLog.__assert(false, "ColorModel lookup failed");
			}
		}
		catch (Throwable failed) {
			VMLog.__assert(false, failed);
			return;
		}
		finally {
			event.endEvent();
		}
	}

	/**
	 * This and each ColorModel constructor exit hook below run the debug self-test on the newly
	 * built model; outside debug mode testColorModel returns at once.
	 */
	@ExitHookFor(override = false, method = "java/awt/image/ComponentColorModel.<init>(Ljava/awt/color/ColorSpace;[IZZII)V")
	public static void bistForComponentColorModel(Tag tag, ColorModel thisRef, Object colorSpace, int[] bits,
			boolean hasAlpha, boolean isAlphaPremultiplied, int transparency, int transferType) {
		testColorModel(thisRef);
	}

	@ExitHookFor(override = false, method = "java/awt/image/ComponentColorModel.<init>(Ljava/awt/color/ColorSpace;ZZII)V")
	public static void bistForComponentColorModel(Tag tag, ColorModel thisRef, Object colorSpace, boolean hasAlpha,
			boolean isAlphaPremultiplied, int transparency, int transferType) {
		testColorModel(thisRef);
	}

	@ExitHookFor(override = false, method = "java/awt/image/DirectColorModel.<init>(IIII)V")
	public static void bistForDirectColorModel(Tag tag, ColorModel thisRef, int bits, int rmask, int gmask, int bmask) {
		testColorModel(thisRef);
	}

	@ExitHookFor(override = false, method = "java/awt/image/DirectColorModel.<init>(IIIII)V")
	public static void bistForDirectColorModel(Tag tag, ColorModel thisRef, int bits, int rmask, int gmask, int bmask,
			int amask) {
		testColorModel(thisRef);
	}

	@ExitHookFor(override = false, method = "java/awt/image/DirectColorModel.<init>(Ljava/awt/color/ColorSpace;IIIIIZI)V")
	public static void bistForDirectColorModel(Tag tag, ColorModel thisRef, Object colorSpace, int bits, int rmask,
			int gmask, int bmask, int amask, boolean isAlphaPremultiplied, int transferType) {
		testColorModel(thisRef);
	}

	@ExitHookFor(override = false, method = "java/awt/image/IndexColorModel.<init>(II[B[B[B)V")
	public static void bistForIndexColorModel(Tag tag, ColorModel thisRef, int bits, int size, byte[] r, byte[] g,
			byte[] b) {
		testColorModel(thisRef);
	}

	@ExitHookFor(override = false, method = "java/awt/image/IndexColorModel.<init>(II[B[B[BI)V")
	public static void bistForIndexColorModel(Tag tag, ColorModel thisRef, int bits, int size, byte[] r, byte[] g,
			byte[] b, int trans) {
		testColorModel(thisRef);
	}

	@ExitHookFor(override = false, method = "java/awt/image/IndexColorModel.<init>(II[B[B[B[B)V")
	public static void bistForIndexColorModel(Tag tag, ColorModel thisRef, int bits, int size, byte[] r, byte[] g,
			byte[] b, byte[] a) {
		testColorModel(thisRef);
	}

	@ExitHookFor(override = false, method = "java/awt/image/IndexColorModel.<init>(II[BIZ)V")
	public static void bistForIndexColorModel(Tag tag, ColorModel thisRef, int bits, int size, byte[] cmap, int start,
			boolean hasalpha) {
		testColorModel(thisRef);
	}

	@ExitHookFor(override = false, method = "java/awt/image/IndexColorModel.<init>(II[BIZI)V")
	public static void bistForIndexColorModel(Tag tag, ColorModel thisRef, int bits, int size, byte[] cmap, int start,
			boolean hasalpha, int trans) {
		testColorModel(thisRef);
	}

	@ExitHookFor(override = false, method = "java/awt/image/IndexColorModel.<init>(II[IIZII)V")
	public static void bistForIndexColorModel(Tag tag, ColorModel thisRef, int bits, int size, int[] cmap, int start,
			boolean hasalpha, int trans, int transferType) {
		testColorModel(thisRef);
	}

	@ExitHookFor(override = false, method = "java/awt/image/IndexColorModel.<init>(II[IIILjava/math/BigInteger;)V")
	public static void bistForIndexColorModel(Tag tag, ColorModel thisRef, int bits, int size, int[] cmap, int start,
			int transferType, BigInteger validBits) {
		testColorModel(thisRef);
	}

	/**
	 * Enter hook on GeneralPath's static initializer that returns Action.NOP; it does not call
	 * testColorModel.
	 */
	@EnterHookFor(override = false, method = "java/awt/geom/GeneralPath.<clinit>()V")
	public static Action bistForIndexColorModel(Tag tag, Class<?> ignore) {
		return Action.NOP;
	}

	/**
	 * Creates the key stroke subclass through its declared no-argument constructor, made
	 * accessible under doPrivileged. A missing constructor, a null result, or any of the caught
	 * reflective or initializer failures reaches the guest as IllegalArgumentException with the
	 * same message, so callers cannot tell the causes apart.
	 */
	@MethodHookFor(override = false, method = "java/awt/AWTKeyStroke.allocateNewInstance(Ljava/lang/Class;)Ljava/awt/AWTKeyStroke;")
	public static AWTKeyStroke AWTKeyStroke_allocateNewInstance(Tag tag, Class<?> ignore, Class<?> subclass) {
		Constructor ctor = getCtor(subclass);
		String couldNotInstantiate = "subclass could not be instantiated";
		if (ctor == null) {
			throw new IllegalArgumentException(couldNotInstantiate);
		}
		AWTKeyStroke stroke = null;
		try {
			// The null Object[] is accepted as an empty argument list for a zero-parameter
			// constructor.
			stroke = (AWTKeyStroke) ctor.newInstance((Object[]) null);
			if (stroke == null) {
				throw new IllegalArgumentException(couldNotInstantiate);
			}
			return stroke;
		}
		catch (NoSuchMethodError e) {
			throw new IllegalArgumentException(couldNotInstantiate);
		}
		catch (ExceptionInInitializerError e) {
			throw new IllegalArgumentException(couldNotInstantiate);
		}
		catch (InstantiationException e) {
			throw new IllegalArgumentException(couldNotInstantiate);
		}
		catch (IllegalAccessException e) {
			throw new IllegalArgumentException(couldNotInstantiate);
		}
		catch (InvocationTargetException e) {
			throw new IllegalArgumentException(couldNotInstantiate);
		}
	}

	// looks up the no-argument constructor and makes it accessible
	private static Constructor getCtor(Class clazz) {
		Constructor ctor = AccessController.doPrivileged(new PrivilegedAction<Constructor>() {
			@Override
			public Constructor run() {
				try {
					// A null parameter-type array is treated as empty, so this asks for the
					// no-argument constructor; NoSuchMethodException or SecurityException becomes
					// a null result, which the caller rejects.
					Constructor ctor = clazz.getDeclaredConstructor((Class[]) null);
					if (ctor != null) {
						ctor.setAccessible(true);
					}
					return ctor;
				}
				catch (SecurityException | NoSuchMethodException e) {
					return null;
				}
			}
		});
		return ctor;
	}

	@MethodHookFor(override = false, method = "sun/font/FreetypeFontScaler.initIDs(Ljava/lang/Class;)V")
	public static void FreetypeFontScaler_initIDS(Tag tag, Class<?> ignore1, Class<?> ignore2) {
	}

	@MethodHookFor(override = false, method = "java/awt/Toolkit.initIDs()V")
	public static void Toolkit_initIDs(Tag tag, Class<?> ignore) {
	}

}
