/*
 * Converts AWT imaging objects between the guest side and host-side backends in both directions.
 * The lookup methods turn a guest ColorModel, ColorSpace, SampleModel, DataBuffer, Raster,
 * BufferedImage, image op, producer or observer into a host object built through
 * HostImageConverters, and the get methods rebuild guest java.awt.image objects from host
 * backends. A guest BufferedImage, Raster or DataBuffer remembers its backend in a tag slot
 * obtained from TagAccessor, so converting it again returns that backend instead of building a new
 * one. A BufferedImage is converted bottom-up: the DataBuffer first, then the SampleModel and
 * Raster, then the ColorModel and properties, and the host image last, with each level tagged as
 * it is made. Standard color spaces and ICC profiles are matched by identity against a lazily
 * built map of type constants.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.LookupOp;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.RescaleOp;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.awt.BufferedImageBackend;
import valvirel.host.awt.DataBufferBackend;
import valvirel.host.awt.FileImageSourceProxy;
import valvirel.host.awt.Graphics2DBackend;
import valvirel.host.awt.HostImageConverters;
import valvirel.host.awt.ImageConsumerBackend;
import valvirel.host.awt.ImageObserverGuestAccessor;
import valvirel.host.awt.ImageObserverProxy;
import valvirel.host.awt.ImageProducerGuestAccessor;
import valvirel.host.awt.ImageProducerProxy;
import valvirel.host.awt.RasterBackend;
import valvirel.host.awt.URLImageSourceProxy;

import sun.awt.image.FileImageSource;
import sun.awt.image.URLImageSource;

/**
 * Every member is static. The only state held here is the shared color space map; every other
 * guest-to-host association lives in the tags of the converted objects themselves.
 */
@Inaccessible
public final class GuestImageConverters {


    /**
     * Maps each standard ColorSpace and ICC_Profile instance to its ColorSpace type constant. It
     * is null until the first call to getInstanceTypes and never reset after that.
     */
    private static volatile IdentityHashMap<Object, Integer> GET_INSTANCE_TYPES;

    /**
     * Builds the map on first use and returns it on every later call. The map is an
     * IdentityHashMap, so a space or profile matches only if it is the very object that
     * ColorSpace.getInstance or ICC_Profile.getInstance returned for that constant. An equal but
     * separately created object maps to nothing.
     */
    private static IdentityHashMap<Object, Integer> getInstanceTypes() {
        // cache ColorSpace.getInstance(i) instances
        if (GET_INSTANCE_TYPES == null) {
            // The expected size of 10 matches the five color spaces plus the five profiles put
            // below.
            IdentityHashMap<Object, Integer> map = new IdentityHashMap<>(10);
            map.put(ColorSpace.getInstance(ColorSpace.CS_sRGB), ColorSpace.CS_sRGB);
            map.put(ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB), ColorSpace.CS_LINEAR_RGB);
            map.put(ColorSpace.getInstance(ColorSpace.CS_CIEXYZ), ColorSpace.CS_CIEXYZ);
            map.put(ColorSpace.getInstance(ColorSpace.CS_GRAY), ColorSpace.CS_GRAY);
            map.put(ColorSpace.getInstance(ColorSpace.CS_PYCC), ColorSpace.CS_PYCC);

            map.put(ICC_Profile.getInstance(ColorSpace.CS_sRGB), ColorSpace.CS_sRGB);
            map.put(ICC_Profile.getInstance(ColorSpace.CS_LINEAR_RGB), ColorSpace.CS_LINEAR_RGB);
            map.put(ICC_Profile.getInstance(ColorSpace.CS_CIEXYZ), ColorSpace.CS_CIEXYZ);
            map.put(ICC_Profile.getInstance(ColorSpace.CS_GRAY), ColorSpace.CS_GRAY);
            map.put(ICC_Profile.getInstance(ColorSpace.CS_PYCC), ColorSpace.CS_PYCC);
            // The field is published before the check runs, because verifyColorSpaceTypes calls
            // getInstanceTypes again. That nested call must find the map already set, so it
            // returns the map instead of building another one.
            GET_INSTANCE_TYPES = map;
            verifyColorSpaceTypes();
        }
        return GET_INSTANCE_TYPES;
    }

    /**
     * This is a self-test that runs only when the AWT self-test is enabled. For each of the ten
     * keys it asks the host for its own instance of the same type constant, then asks the host
     * which type that instance is. It reports a failure if the two type numbers differ.
     */
    private static void verifyColorSpaceTypes() {
        if (!BuiltInSelfTest.AWT.isEnabled()) return;
        Iterator iterator = GET_INSTANCE_TYPES.keySet().iterator();
        while (iterator.hasNext()) {
            Object guestVal = iterator.next();
            int guestType = getInstanceTypes().get(guestVal);

            Object hostVal;
            // Color spaces and profiles share one map, so the key's class decides which host
            // factory gets asked.
            if (guestVal instanceof ColorSpace) {
                hostVal = HostImageConverters.getColorSpace(guestType);
            } else {
                hostVal = HostImageConverters.getICC_Profile(guestType);
            }
            int hostType = HostImageConverters.getColorSpaceOrProfileType(
                    hostVal);
            if (hostType != guestType) {
                BuiltInSelfTest.AWT.fail("Types don't match");
            }
        }
    }

    /**
     * Returns the type constant for one of the five standard guest color spaces, or -1 for any
     * other space. For example, passing ColorSpace.getInstance(ColorSpace.CS_GRAY) returns
     * CS_GRAY, while an ICC_ColorSpace built from a loaded profile returns -1.
     */
    public static int getColorSpaceType(ColorSpace space) {
        Integer type = getInstanceTypes().get(space);
        if (type != null) {
            return (int) type;
        } else {
            return -1;
        }
    }

    /**
     * This is the ICC_Profile counterpart of getColorSpaceType. The standard profile for a
     * constant maps back to that constant, and any other profile object yields -1.
     */
    public static int getICC_ProfileType(ICC_Profile profile) {
        Integer type = getInstanceTypes().get(profile);
        if (type != null) {
            return (int) type;
        } else {
            return -1;
        }
    }

    /**
     * Does the reverse of getColorSpaceType, turning a type constant back into the guest's shared
     * ColorSpace instance.
     */
    public static ColorSpace getGuestColorSpace(int colorSpaceType) {
        if (colorSpaceType == -1) {
            BuiltInSelfTest.AWT.failIfEnabled("Unsupported type '" + colorSpaceType + "', not done yet");
            VMLog.__assert(false, "not done yet");
            colorSpaceType = ColorSpace.CS_sRGB;
        }
        try {
            // If getInstance rejects the constant with IllegalArgumentException, the failure is
            // reported to the self-test and the sRGB instance is returned. Callers therefore
            // always get a usable space.
            return ColorSpace.getInstance(colorSpaceType);
        } catch (IllegalArgumentException failed) {
            BuiltInSelfTest.AWT.failIfEnabled(failed);
            return ColorSpace.getInstance(ColorSpace.CS_sRGB);
        }
    }

    /**
     * This mirrors getGuestColorSpace for ICC profiles, with the same sRGB fallback when
     * ICC_Profile.getInstance rejects the constant.
     */
    public static ICC_Profile getGuestICC_Profile(int colorSpaceType) {
        if (colorSpaceType == -1) {
            BuiltInSelfTest.AWT.failIfEnabled("Unsupported type '" + colorSpaceType + "', not done yet");
            VMLog.__assert(false, "not done yet");
            colorSpaceType = ColorSpace.CS_sRGB;
        }
        try {
            return ICC_Profile.getInstance(colorSpaceType);
        } catch (IllegalArgumentException failed) {
            BuiltInSelfTest.AWT.failIfEnabled(failed);
            return ICC_Profile.getInstance(ColorSpace.CS_sRGB);
        }
    }

    /**
     * Wraps a guest ImageProducer so the host can drive it. The host calls these public methods
     * with its consumer backend, and each call is forwarded to the guest producer with the
     * matching guest consumer.
     */
    public static class ImageProducerGuestAccessorImpl extends ImageProducerGuestAccessor {

        private final ImageProducer producer;
        /**
         * This is the host-facing proxy created for this accessor. It is the object handed out by
         * lookupImageProducer.
         */
        private final Object hostImageProducer;

        ImageProducerGuestAccessorImpl(ImageProducer imageProducer) {
            this.producer = imageProducer;
            // The proxy is built with this accessor, so the proxy's calls come back to the methods
            // below.
            this.hostImageProducer = new ImageProducerProxy(this);
        }

        private Object getHostImageProducer() {
            return this.hostImageProducer;
        }

        /**
         * Maps a host consumer backend to its guest ImageConsumer. The first call for a backend
         * creates a GuestImageConsumer, which registers itself on the backend. Later calls return
         * that same object, so removeConsumer hands the producer the very consumer that
         * addConsumer registered. A null backend yields null, which is passed to the producer
         * unchanged.
         */
        private ImageConsumer getGuestConsumer(ImageConsumerBackend backend) {
            if (backend == null) return null;
            ImageConsumer consumer = (ImageConsumer) backend.getGuestConsumer();
            // if this consumer is registered for the first time?
            if (consumer == null) {
                consumer = new GuestImageConsumer(backend);
            }
            return consumer;
        }

        /**
         * The four methods below share one pattern: resolve the guest consumer, then call the
         * same-named method on the guest producer.
         */
        public void addConsumer(ImageConsumerBackend backend) {
            ImageConsumer consumer = getGuestConsumer(backend);
            producer.addConsumer(consumer);
        }

        public void removeConsumer(ImageConsumerBackend backend) {
            ImageConsumer consumer = getGuestConsumer(backend);
            producer.removeConsumer(consumer);
        }

        public void startProduction(ImageConsumerBackend backend) {
            ImageConsumer consumer = getGuestConsumer(backend);
            producer.startProduction(consumer);
        }

        public void requestTopDownLeftRightResend(ImageConsumerBackend backend) {
            ImageConsumer consumer = getGuestConsumer(backend);
            producer.requestTopDownLeftRightResend(consumer);
        }

    }

    /**
     * Receives pixel delivery from a guest producer and forwards each ImageConsumer callback to
     * the host consumer backend. Color models are converted to host models along the way, and
     * pixel arrays are passed through unchanged.
     */
    @KeepClass
    public static class GuestImageConsumer implements ImageConsumer {

        private final ImageConsumerBackend consumerBackend;

        GuestImageConsumer(ImageConsumerBackend backend) {
            this.consumerBackend = backend;
            // Registering here is what lets getGuestConsumer find this object again for the same
            // backend.
            backend.setGuestConsumer(this);
        }

        @Override
        @KeepClassMember
        public void setDimensions(int width, int height) {
            consumerBackend.setDimensions(width, height);
        }

        @Override
        @KeepClassMember
        public void setProperties(Hashtable props) {
            // A null or empty table sends nothing, and in that case flushProperties is not called
            // either.
            if (props == null) return;
            if (props.size() == 0) return;
            Iterator iterator = props.keySet().iterator();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                consumerBackend.setProperty(key, props.get(key));
            }
            // Flush runs once, after every key has been sent with setProperty, so the backend
            // receives the whole table as one batch.
            consumerBackend.flushProperties();
        }

        @Override
        @KeepClassMember
        public void setColorModel(ColorModel model) {
            // Converts the guest model through lookupColorModel. An unsupported ColorModel class
            // throws UnsupportedOperationException here, before the backend is called.
            Object hostColorModel = lookupColorModel(model);
            consumerBackend.setColorModel(hostColorModel);
        }

        @Override
        @KeepClassMember
        public void setHints(int hints) {
            consumerBackend.setHints(hints);
        }

        @Override
        @KeepClassMember
        public void setPixels(int x, int y, int width, int height, ColorModel model, byte[] pixels, int off, int scansize) {
            // The model is converted on every call, because a producer may switch models between
            // pixel blocks. The byte and int variants differ only in the pixel array type they
            // forward.
            Object hostColorModel = lookupColorModel(model);
            consumerBackend.setPixels(x, y, width, height, hostColorModel, pixels, off, scansize);
        }

        @Override
        @KeepClassMember
        public void setPixels(int x, int y, int width, int height, ColorModel model, int[] pixels, int off, int scansize) {
            Object hostColorModel = lookupColorModel(model);
            consumerBackend.setPixels(x, y, width, height, hostColorModel, pixels, off, scansize);
        }

        @Override
        @KeepClassMember
        public void imageComplete(int status) {
            consumerBackend.imageComplete(status);
        }

    }

    /**
     * Pairs a guest ImageObserver with the image it watches. The host-side callback carries only
     * the flags and rectangle, so this object supplies the image.
     */
    public static class ImageObserverGuestAccessorImpl extends ImageObserverGuestAccessor {

        private final ImageObserver observer;
        private final Image image;
        private final Object hostImageObserver;

        ImageObserverGuestAccessorImpl(Image img, ImageObserver imageObserver) {
            this.observer = imageObserver;
            this.image = img;
            this.hostImageObserver = new ImageObserverProxy(this);
        }

        private Object getHostImageObserver() {
            return this.hostImageObserver;
        }

        /**
         * Called through the host proxy. It returns the guest observer's answer, so a false result
         * from the guest reaches the host unchanged.
         */
        protected boolean imageUpdate(int infoflags, int x, int y, int width, int height) {
            return observer.imageUpdate(image, infoflags, x, y, width, height);
        }

    }

    // to create a backend instances for guest arguments before
    public static Object lookupImageObserver(Image image, ImageObserver observer) {
        // Returns null if either argument is null. Otherwise it returns a fresh proxy on each
        // call, since nothing is cached for observers.
        if (image == null) return null;
        if (observer == null) return null;
        return new ImageObserverGuestAccessorImpl(image, observer).getHostImageObserver();
    }

    // to create a backend instances for guest arguments before
    public static Object lookupImageProducer(ImageProducer prod) {
        // Sources that decode a URL or a file already carry a proxy in their tag and are handled
        // by dedicated paths. Any other producer is wrapped in a new accessor whose host proxy is
        // returned.
        if (prod == null) return null;
        if (prod instanceof URLImageSource) {
            return lookupURLImageSource((URLImageSource) prod);
        } else if (prod instanceof FileImageSource) {
            return lookupFileImageSource((FileImageSource) prod);
        }
        return new ImageProducerGuestAccessorImpl(prod).getHostImageProducer();
    }

    // to create a backend instances for guest arguments before
    private static FileImageSourceProxy lookupFileImageSource(FileImageSource source) {
        // The proxy is read from the source's tag, so the tag must already hold a
        // FileImageSourceProxy before this is called.
        if (source == null) return null;
        FileImageSourceProxy proxy = (FileImageSourceProxy) TagAccessor.getTag(source).reference;

        InputStream is;
        // If the file cannot be opened, this returns null and leaves the decoder uninitialised.
        // Otherwise the buffered stream is handed to the proxy's decoder.
        try {
            is = new BufferedInputStream(new FileInputStream(proxy.getImageFile()));
        } catch (FileNotFoundException failed) {
            return null;
        }
        proxy.initDecoder(is);
        return proxy;
    }

    // to create a backend instances for guest arguments before
    private static URLImageSourceProxy lookupURLImageSource(URLImageSource source) {
        if (source == null) return null;
        // As with files, the URL source's tag must already hold its URLImageSourceProxy.
        URLImageSourceProxy proxy = (URLImageSourceProxy) TagAccessor.getTag(source).reference;
        InputStream is = null;
        String type = null;
        URLConnection c = null;
        try {
            // Opening the stream is what connects. The content type is read afterwards so that the
            // decoder can be chosen from it.
            c = getConnection(proxy);
            is = c.getInputStream();
            type = c.getContentType();
        } catch (IOException e) {
            // On failure, an opened stream is closed. If no stream was obtained and the connection
            // is HTTP, the connection is disconnected instead. Either way the method returns null
            // and the decoder is not initialised.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    // ignored
                }
            } else if (c instanceof HttpURLConnection) {
                ((HttpURLConnection) c).disconnect();
            }
            return null;
        }
        proxy.initDecoder(is, type);
        return proxy;
    }

    /**
     * Uses a connection cached on the proxy at most once: it is cleared as it is taken, so a
     * second lookup of the same source opens a fresh connection from the URL.
     */
    private static URLConnection getConnection( URLImageSourceProxy proxy) throws IOException {
        URL url = (URL) proxy.getGuestURL();
        URLConnection conn = (URLConnection) proxy.getGuestURLConnection();
        URLConnection c;
        if (conn != null) {
            // use the cached connection
            c = conn;
            proxy.setGuestURLConnection(null);
        } else {
            c = url.openConnection();
        }
        return c;
    }

    // to create a guest instance
    public static ColorModel getColorModel(Object hostModel) {
        // Rebuilds a guest ColorModel from a host one, testing the host model for the indexed,
        // component and direct kinds in that order. Any other kind is reported to the self-test
        // and then throws UnsupportedOperationException.
        if (hostModel == null) return null;
        if (HostImageConverters.isIndexColorModel(hostModel))
            return getIndexColorModel(hostModel);
        if (HostImageConverters.isComponentColorModel(hostModel))
            return getComponentColorModel(hostModel);
        if (HostImageConverters.isDirectColorModel(hostModel))
            return getDirectColorModel(hostModel);
        String msg = "Cannot get ColorModel '" + hostModel + "' of type '"
                + (hostModel != null ? hostModel.getClass() : null) + "'";
        BuiltInSelfTest.AWT.failIfEnabled(msg);
        throw new UnsupportedOperationException(msg);
    }

    // to create a backend instances for guest arguments before
    public static Object lookupColorModel(ColorModel model) {
        // This is the guest-to-host counterpart of getColorModel. It dispatches on the guest class
        // through instanceof and uses the same three supported kinds and the same exception for
        // the rest.
        if (model == null) return null;
        if (model instanceof IndexColorModel)
            return lookupIndexColorModel((IndexColorModel) model);
        if (model instanceof ComponentColorModel)
            return lookupComponentColorModel((ComponentColorModel) model);
        if (model instanceof DirectColorModel)
            return lookupDirectColorModel((DirectColorModel) model);
        String msg = "Cannot lookup ColorModel '" + model + "' of type '"
                + (model != null ? model.getClass() : null) + "'";
        BuiltInSelfTest.AWT.failIfEnabled(msg);
        throw new UnsupportedOperationException(msg);
    }

    // to create a guest instance
    public static ComponentColorModel getComponentColorModel(Object hostModel) {
        // Copies the host model's color space, per-component bit sizes, alpha flags, transparency
        // and transfer type into a new guest model. The color space goes through getColorSpace, so
        // it becomes one of the guest's standard instances.
        if (hostModel == null) return null;
        return new ComponentColorModel(
                getColorSpace(HostImageConverters.ColorModel_getColorSpace(hostModel)),
                HostImageConverters.ColorModel_getComponentSize(hostModel),
                HostImageConverters.ColorModel_hasAlpha(hostModel),
                HostImageConverters.ColorModel_isAlphaPremultiplied(hostModel),
                HostImageConverters.ColorModel_getTransparency(hostModel),
                HostImageConverters.ColorModel_getTransferType(hostModel)
        );
    }

    // to create a backend instances for guest arguments before
    public static Object lookupComponentColorModel(ComponentColorModel model) {
        if (model == null) return null;
        // The guest color space is converted first, because the host model must be built on a host
        // color space.
        Object hostColorSpace = lookupColorSpace(model.getColorSpace());
        return HostImageConverters.makeComponentColorModel(
                hostColorSpace,
                model.getComponentSize(),
                model.hasAlpha(),
                model.isAlphaPremultiplied(),
                model.getTransparency(),
                model.getTransferType());
    }

    // to create a guest instance
    public static IndexColorModel getIndexColorModel(Object hostModel) {
        // Rebuilds an indexed model from the host's ARGB palette, starting at palette entry 0.
        if (hostModel == null) return null;
        int[] cmap = HostImageConverters.ColorModel_getRGBs(hostModel);
        byte[] rawValidBits = HostImageConverters.ColorModel_getValidPixels(hostModel);
        BigInteger validBits = null;
        // A null byte array means every pixel is valid, and the validBits argument stays null.
        // Otherwise the bytes are read as a positive big-endian number, one bit per pixel index.
        if (rawValidBits != null) {
            validBits = new BigInteger(1, rawValidBits);
        }
        return new IndexColorModel(
                HostImageConverters.ColorModel_getPixelSize(hostModel),
                HostImageConverters.ColorModel_getMapSize(hostModel),
                cmap,
                0, // start
                HostImageConverters.ColorModel_getTransferType(hostModel),
                validBits
        );
    }

    // to create a backend instances for guest arguments before
    public static Object lookupIndexColorModel(IndexColorModel model) {
        if (model == null) return null;
        // The palette array is sized to the map size, so getRGBs fills exactly one ARGB int per
        // entry.
        int[] cmap = new int[model.getMapSize()];
        model.getRGBs(cmap);
        byte[] validBits = null;
        // Valid bits are sent only when some pixel is marked invalid. For example, if only pixels
        // 0 and 2 are valid the mask is 5, toByteArray gives the single byte 0x05, and
        // getIndexColorModel reads it back as 5. A leading zero byte that toByteArray adds, as for
        // 128, leaves the value unchanged when it is read back.
        if (!model.isValid()) {
            validBits = model.getValidPixels().toByteArray();
        }
        return HostImageConverters.makeIndexColorModel(
                model.getPixelSize(),
                model.getMapSize(),
                cmap,
                0, // start
                model.getTransferType(),
                validBits
        );
    }

    // to create a guest instance
    public static DirectColorModel getDirectColorModel(Object hostModel) {
        if (hostModel == null) return null;
        // The host's default ARGB model maps to the guest's ColorModel.getRGBdefault() instance.
        // That keeps the identity test in lookupDirectColorModel working when the model is sent
        // back.
        if (HostImageConverters.isColorModel_getRGBDefault(hostModel)) {
            return (DirectColorModel) ColorModel.getRGBdefault();
        } else {
            return new DirectColorModel(
                    getColorSpace(HostImageConverters.ColorModel_getColorSpace(hostModel)),
                    HostImageConverters.ColorModel_getPixelSize(hostModel),
                    HostImageConverters.ColorModel_getRedMask(hostModel),
                    HostImageConverters.ColorModel_getGreenMask(hostModel),
                    HostImageConverters.ColorModel_getBlueMask(hostModel),
                    HostImageConverters.ColorModel_getAlphaMask(hostModel),
                    HostImageConverters.ColorModel_isAlphaPremultiplied(hostModel),
                    HostImageConverters.ColorModel_getTransferType(hostModel)
            );
        }
    }

    // to create a backend instances for guest arguments before
    public static Object lookupDirectColorModel(DirectColorModel model) {
        // Sends the guest's default RGB model, matched by identity, as the host's TYPE_INT_ARGB
        // model. Any other direct model is rebuilt from its color space, pixel size, four channel
        // masks, premultiplied flag and transfer type.
        if (model == null) return null;
        if (model == ColorModel.getRGBdefault()) {
            return HostImageConverters.makeModel_TYPE_INT_ARGB();
        } else {
            Object hostColorSpace = lookupColorSpace(model.getColorSpace());
            return HostImageConverters.makeDirectColorModel(
                    hostColorSpace,
                    model.getPixelSize(),
                    model.getRedMask(),
                    model.getGreenMask(),
                    model.getBlueMask(),
                    model.getAlphaMask(),
                    model.isAlphaPremultiplied(),
                    model.getTransferType()
            );
        }
    }

    // to create a backend instances for guest arguments before
    public static Object lookupColorSpace(ColorSpace space) {
        // Only the exact class ICC_ColorSpace is handled, so a subclass of ICC_ColorSpace does not
        // take this path.
        if (space == null) return null;
        Class clazz = space.getClass();
        if (clazz == java.awt.color.ICC_ColorSpace.class) {
            return lookupICC_ColorSpace((ICC_ColorSpace) space);
        }
        VMLog.__assert(false, "not done yet");
        return null;
    }

    // to create a guest instance
    public static ColorSpace getColorSpace(Object hostSpace) {
        // Maps a host color space to the guest's shared instance of the same type constant. If
        // getInstance rejects the constant, the sRGB instance is used instead.
        if (hostSpace == null) return null;
        int instanceType = HostImageConverters.getColorSpaceType(hostSpace);
        if (instanceType >= 0) {
            try {
                return ColorSpace.getInstance(instanceType);
            } catch (IllegalArgumentException failed) {
                BuiltInSelfTest.AWT.failIfEnabled(failed);
                return ColorSpace.getInstance(ColorSpace.CS_sRGB);
            }
        }
        // use built-in color space
        if (BuiltInSelfTest.AWT.isEnabled()) {
            VMLog.__assert(false, "not done yet for getInstanceType=" + instanceType + " of type=" + hostSpace);
            BuiltInSelfTest.AWT.fail("Unknown color space");
        }
        return ColorSpace.getInstance(ColorSpace.CS_sRGB);
    }

    // to create a backend instances for guest arguments before
    public static Object lookupICC_ColorSpace(ICC_ColorSpace space) {
        // Looks the guest space up by identity in the type map and asks the host for its space of
        // that type. When there is no type or no host space, the host's default color space is
        // returned.
        if (space == null) return null;
        int instanceType = getColorSpaceType(space);
        if (instanceType >= 0) {
            Object hostSpace = HostImageConverters.getColorSpace(instanceType);
            if (hostSpace != null) return hostSpace;
        }
        // use built-in color space
        if (BuiltInSelfTest.AWT.isEnabled()) {
            VMLog.__assert(false, "not done yet for getInstanceType=" + instanceType + " of type=" + space);
            BuiltInSelfTest.AWT.fail("Unknown color space");
        }
        return HostImageConverters.getDefaultColorSpace();
    }

    // to create a backend instances for guest arguments before
    public static Object lookupICC_Profile(ICC_Profile profile) {
        // Looks up the profile's type constant by identity and returns the host's profile of the
        // same type when the host has one.
        if (profile == null) return null;
        int instanceType = getICC_ProfileType(profile);
        if (instanceType >= 0) {
            Object hostProfile = HostImageConverters.getICC_Profile(instanceType);
            if (hostProfile != null) return hostProfile;
        }
        VMLog.__assert(false, "not done yet");
        return null;
    }

    /**
     * Reuses the image's backend if it is already tagged, or creates it through getBackendFor. It
     * then opens host-side graphics on it and wraps them in a guest handle, so drawing lands in
     * the host image.
     */
    public static Graphics2D createGraphics(BufferedImage image) {
        BufferedImageBackend backendImg = getBackendFor(image);
        Graphics2DBackend backend = backendImg.createGraphics();
        return Graphics2DHandle.newHandle(backend, null);
    }

    /**
     * Classes are compared exactly, so a subclass of a supported op yields null. Only
     * AffineTransformOp and RescaleOp produce a host op.
     */
    public static Object offloadBufferedImageOp(BufferedImageOp imageOp) {
        if (imageOp == null) {
            return null;
        } else {
            Class clazz = imageOp.getClass();
            if (clazz == AffineTransformOp.class) {
                return lookupAffineTransform((AffineTransformOp) imageOp);
            } else if (clazz == RescaleOp.class) {
                return lookupRescaleOp((RescaleOp) imageOp);
            } else if (clazz == ColorConvertOp.class) {
                VMLog.__assert(false, "not done yet");
            } else if (clazz == ConvolveOp.class) {
                VMLog.__assert(false, "not done yet");
            } else if (clazz == LookupOp.class) {
                VMLog.__assert(false, "not done yet");
            }
        }
        return null;
    }

    /**
     * Creates the host counterpart of the given AffineTransformOp.
     *
     * @param imageOp the guest AffineTransformOp
     * @return the host AffineTransformOp, or null for a null imageOp
     */
    public static Object lookupAffineTransform(AffineTransformOp imageOp) {
        if (imageOp == null) return null;
        AffineTransform opTransform = imageOp.getTransform();
        return HostImageConverters.makeAffineTransformOp(
                GuestGraphicsConverters.lookupAffineTransform(opTransform, true).valueRef,
                imageOp.getInterpolationType()
        );
    }

    public static Object lookupRescaleOp(RescaleOp imageOp) {
        if (imageOp == null) return null;
        // Passing null to the getters makes each one allocate a new array holding the factors or
        // offsets.
        return HostImageConverters.makeRescaleOp(
                imageOp.getScaleFactors(null),
                imageOp.getOffsets(null)
        );
    }

    /**
     * Only an exact BufferedImage is converted here, through its backend's host image reference.
     */
    public static Object lookupImage(Image image) {
        if (image == null) return null;
        Class clazz = image.getClass();
        if (clazz == BufferedImage.class) {
            return lookupBufferedImage((BufferedImage) image);
        }
        VMLog.__assert(false, "not done yet");
        return null;
    }

    /**
     * Builds a guest BufferedImage around a host backend, from the converted color model and a
     * raster rebuilt from the host raster, with no properties. The image is tagged with the
     * backend, so a later getBackendFor returns this same backend instead of creating another host
     * image.
     */
    public static BufferedImage getImageFor(BufferedImageBackend backend) {
        if (backend == null) return null;

        BufferedImage img = new BufferedImage(
                getColorModel(backend.getColorModel()),
                getWritableRaster(backend.getRaster()),
                backend.isAlphaPremultiplied(),
                null
        );
        setTagReference(img, backend);
        return img;
    }

    /**
     * Rebuilds the sample model and data buffer on the guest side, using the backend's
     * sample-model translation as the raster location. These are the same two values that
     * getOrCreateRasterBackend sends the other way.
     */
    public static WritableRaster getWritableRaster(RasterBackend backend) {
        if (backend == null) return null;

        SampleModel sampleModel = getSampleModel(backend.getSampleModel());
        DataBuffer dataBuffer = getDataBuffer(backend.getDataBuffer());
        Point location = new Point(backend.getSampleModelTranslateX(), backend.getSampleModelTranslateY());
        WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, location);

        // Tagging the raster lets getOrCreateRasterBackend find this backend rather than making a
        // second one.
        setRasterBackend(raster, backend);
        return raster;
    }

    public static boolean hasBackend(BufferedImage image) {
        if (image == null) return false;
        // This is true once the image has been tagged, either by getImageFor or by getBackendFor.
        return getTagReference(image) != null;
    }

    /**
     * Returns the backend associated with this image in guest, or null if there is none
     */
    private static BufferedImageBackend getTagReference(RenderedImage image) {
        // A BufferedImage keeps its backend in its own tag. Any other RenderedImage has its
        // backend kept by HostImageConverters.
        if (image instanceof BufferedImage) {
            return (BufferedImageBackend) TagAccessor.getTag(image).reference;
        } else if (image != null) {
            return HostImageConverters.getRenderedImageBackend(image);
        } else {
            return null;
        }
    }

    private static void setTagReference(RenderedImage image, BufferedImageBackend backend) {
        if (image instanceof BufferedImage) {
            TagAccessor.getTag(image).reference = backend;
        } else if (image != null) {
            HostImageConverters.setRenderedImageBackend(image, backend);
        }
    }

    /**
     * Creates the backend on first use, so every later call for the same image returns the same
     * host image reference.
     */
    public static Object lookupBufferedImage(BufferedImage image) {
        if (image == null) return null;

        BufferedImageBackend backend = getBackendFor(image);
        return backend.getHostImageRef();
    }

    /**
     * Returns the backend tagged on a BufferedImage when there is one. Otherwise it builds a new
     * host image from the raster backend, the converted color model, the alpha-premultiplied flag
     * and the image properties, then tags the image so the next call takes the early return.
     */
    public static BufferedImageBackend getBackendFor(RenderedImage img) {
        if (img == null) return null;
        BufferedImageBackend backendImg = null;
        RasterBackend hostRaster = null;

        if (img instanceof BufferedImage) {
            backendImg = getTagReference(img);
            if (backendImg != null) return backendImg;
            // Other RenderedImages have their data taken from getRasterFor. Their tag is not
            // consulted here, so each call builds a new host image.
            hostRaster = getOrCreateRasterBackend(((BufferedImage)img).getRaster());
        } else {
            hostRaster = getOrCreateRasterBackend(getRasterFor(img));
        }

        ColorModel colorModel = img.getColorModel();
        Object hostModel = lookupColorModel(colorModel);
        boolean isRasterPremultiplied = colorModel.isAlphaPremultiplied();
        Object[][] rawProperties = null;
        String[] propNames = img.getPropertyNames();
        // Only properties whose values pass isSupportedPropertyType are sent, as name and value
        // pairs. For example, names "a" mapped to "x" and "b" mapped to an int array give the
        // single pair ["a","x"], and an error is logged for "b". Null values are dropped without a
        // log entry. rawProperties stays null when there are no names, and becomes an empty array
        // when every property is dropped.
        if (propNames != null && propNames.length > 0) {
            ArrayList savedProps = new ArrayList(propNames.length);
            for (String name : propNames) {
                if (name == null) continue;
                Object value = img.getProperty(name);
                if (isSupportedPropertyType(value)) {
                    savedProps.add(new Object[]{name, value});
                } else if (value != null) {
                    VMLog.error(LogCategory.AWT, "Ignoring BufferedImage property key="
                            + name + ", value=" + value.getClass());
                }
            }
            rawProperties = (Object[][]) savedProps.toArray(new Object[savedProps.size()][]);
        }

        backendImg = HostImageConverters.makeBufferedImage(
                GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend(),
                hostModel,
                hostRaster,
                isRasterPremultiplied,
                rawProperties
        );
        setTagReference(img, backendImg);
        return backendImg;
    }

    /**
     * Only strings and boxed primitives are accepted as property values.
     */
    private static boolean isSupportedPropertyType(Object value) {
        return (value instanceof String || value instanceof Boolean
                || value instanceof Byte || value instanceof Short
                || value instanceof Character || value instanceof Integer
                || value instanceof Float || value instanceof Double
                || value instanceof Long);
    }

    /**
     * A raster that already has a tagged backend returns it. Otherwise a backend is built from the
     * raster's sample model, data buffer and sample-model translation, and the raster is tagged by
     * the create methods.
     */
    public static RasterBackend getOrCreateRasterBackend(Raster raster) {
        if (raster == null) return null;

        RasterBackend backend = getRasterBackend(raster);
        if (backend == null) {
            // no backend yet, create one sharing this raster's data
            Point location = new Point(raster.getSampleModelTranslateX(), raster.getSampleModelTranslateY());
            backend = createRasterBackend(raster, raster.getSampleModel(), raster.getDataBuffer(), location);
        }
        return backend;
    }

    /**
     * Returns this image data as RasterBackend
     */
    public static RasterBackend getAsRasterBackend(RenderedImage image) {
        // A BufferedImage gives up its writable raster directly. Any other image goes through
        // getRasterFor.
        if (image instanceof BufferedImage) {
            WritableRaster raster = ((BufferedImage) image).getRaster();
            return getOrCreateRasterBackend(raster);
        } else {
            return getOrCreateRasterBackend(getRasterFor(image));
        }
    }

    /**
     * Takes tile (0,0) first. If that throws, for example because the image's tile grid does not
     * include index 0, it falls back to getData, which returns the image data as one raster.
     */
    private static Raster getRasterFor(RenderedImage image) {
        Raster raster;
        try {
            // fast path
            raster = image.getTile(0, 0);
        } catch (Exception failed) {
            // slow path
            raster = image.getData();
        }
        return raster;
    }

    /**
     * Returns null when the raster has not been tagged yet.
     */
    public static RasterBackend getRasterBackend(Raster raster) {
        return (RasterBackend) TagAccessor.getTag(raster).reference;
    }

    private static void setRasterBackend(Raster raster, RasterBackend backend) {
        TagAccessor.getTag(raster).reference = backend;
    }

    /**
     * The four create methods share one pattern. Each converts the data buffer through
     * lookupBuffer, so a buffer shared by several rasters maps to one host buffer, then calls the
     * matching host factory and tags the raster. A null location is treated as (0,0).
     */
    public static RasterBackend createInterleavedRasterBackend(WritableRaster raster, DataBuffer dataBuffer, int w, int h,
                                                               int scanlineStride, int pixelStride, int[] bandOffsets, Point location) {
        DataBufferBackend bufBackend = lookupBuffer(dataBuffer);
        RasterBackend backend = HostImageConverters.createInterleavedRasterBackend(
                bufBackend, w, h, scanlineStride, pixelStride,
                bandOffsets, getX(location), getY(location));
        setRasterBackend(raster, backend);
        return backend;
    }

    public static RasterBackend createBandedRasterBackend(WritableRaster raster, DataBuffer dataBuffer, int w, int h, int scanlineStride,
                                                          int[] bankIndices, int[] bandOffsets, Point location) {
        DataBufferBackend bufBackend = lookupBuffer(dataBuffer);
        RasterBackend backend = HostImageConverters.createBandedRasterBackend(
                bufBackend, w, h, scanlineStride,
                bankIndices, bandOffsets,
                getX(location), getY(location));
        setRasterBackend(raster, backend);
        return backend;
    }

    public static RasterBackend createPackedRasterBackend(WritableRaster raster, DataBuffer dataBuffer, int w, int h,
                                                          int scanlineStride, int[] bandMasks, Point location) {
        DataBufferBackend bufBackend = lookupBuffer(dataBuffer);
        RasterBackend backend = HostImageConverters.createPackedRasterBackend(
                bufBackend, w, h, scanlineStride, bandMasks,
                getX(location), getY(location));
        setRasterBackend(raster, backend);
        return backend;
    }

    /**
     * This overload takes a single bits-per-pixel value instead of band masks and a scanline
     * stride.
     */
    public static RasterBackend createPackedRasterBackend(WritableRaster raster, DataBuffer dataBuffer,
                                                          int w, int h, int bitsPerPixel, Point location) {
        DataBufferBackend bufBackend = lookupBuffer(dataBuffer);
        RasterBackend backend = HostImageConverters.createPackedRasterBackend(
                bufBackend, w, h, bitsPerPixel,
                getX(location), getY(location));
        setRasterBackend(raster, backend);
        return backend;
    }

    /**
     * Writable rasters are sent to createWritableRasterBackend, so the host gets a writable raster
     * for them. Only a plain Raster takes the read-only factory below.
     */
    public static RasterBackend createRasterBackend(Raster raster, SampleModel sm, DataBuffer db, Point location) {
        if (raster instanceof WritableRaster) {
            return createWritableRasterBackend((WritableRaster) raster, sm, db, location);
        }

        DataBufferBackend bufBackend = lookupBuffer(db);
        RasterBackend backend = HostImageConverters.createRasterBackend(
                lookupSampleModel(sm), bufBackend,
                getX(location), getY(location));
        setRasterBackend(raster, backend);
        return backend;
    }

    public static RasterBackend createWritableRasterBackend(WritableRaster raster, SampleModel sm, DataBuffer db, Point location) {
        DataBufferBackend bufBackend = lookupBuffer(db);
        RasterBackend backend = HostImageConverters.createWritableRasterBackend(
                lookupSampleModel(sm), bufBackend,
                getX(location), getY(location));
        setRasterBackend(raster, backend);
        return backend;
    }

    /**
     * A null point gives 0, so a null location in the create methods places the raster at the
     * origin.
     */
    private static int getX(Point p) {
        return p!= null ? p.x : 0;
    }

    private static int getY(Point p) {
        return p!= null ? p.y : 0;
    }

    /**
     * PixelInterleavedSampleModel and BandedSampleModel are subclasses of ComponentSampleModel, so
     * they are tested before it. Testing the parent first would rebuild them as the wrong class.
     */
    public static SampleModel getSampleModel(Object hostModel) {
        if (hostModel == null) return null;

        if (HostImageConverters.isPixelInterleavedSampleModel(hostModel))
            return getPixelInterleavedSampleModel(hostModel);
        if (HostImageConverters.isBandedSampleModel(hostModel))
            return getBandedSampleModel(hostModel);
        if (HostImageConverters.isMultiPixelPackedSampleModel(hostModel))
            return getMultiPixelPackedSampleModel(hostModel);
        if (HostImageConverters.isSinglePixelPackedSampleModel(hostModel))
            return getSinglePixelPackedSampleModel(hostModel);
        if (HostImageConverters.isComponentSampleModel(hostModel))
            return getComponentSampleModel(hostModel);

        String msg = "Cannot get SampleModel '" + hostModel + "' of type '"
                + (hostModel != null ? hostModel.getClass() : null) + "'";
        BuiltInSelfTest.AWT.failIfEnabled(msg);
        throw new UnsupportedOperationException(msg);
    }

    /**
     * This uses the same order as getSampleModel, for the same reason: the ComponentSampleModel
     * subclasses are matched before ComponentSampleModel itself.
     */
    public static Object lookupSampleModel(SampleModel model) {
        if (model == null) {
            return null;
        } else if (model instanceof PixelInterleavedSampleModel) {
            return makePixelInterleavedSampleModel((PixelInterleavedSampleModel) model);
        } else if (model instanceof BandedSampleModel) {
            return makeBandedSampleModel((BandedSampleModel) model);
        } else if (model instanceof MultiPixelPackedSampleModel) {
            return makeMultiPixelPackedSampleModel((MultiPixelPackedSampleModel) model);
        } else if (model instanceof SinglePixelPackedSampleModel) {
            return makeSinglePixelPackedSampleModel((SinglePixelPackedSampleModel) model);
        } else if (model instanceof ComponentSampleModel) {
            return makeComponentSampleModel((ComponentSampleModel) model);
        } else {
            String msg = "Cannot load SampleModel '" + model + "' of type '"
                    + (model != null ? model.getClass() : null) + "'";
            BuiltInSelfTest.AWT.failIfEnabled(msg);
            throw new UnsupportedOperationException(msg);
        }
    }

    /**
     * Builds a guest model from the host's data type, size, strides, bank indices and band
     * offsets. The make method below sends the same fields the other way.
     */
    private static ComponentSampleModel getComponentSampleModel(Object hostModel) {
        if (hostModel == null) return null;
        return new ComponentSampleModel(
                HostImageConverters.SampleModel_getDataType(hostModel),
                HostImageConverters.SampleModel_getWidth(hostModel),
                HostImageConverters.SampleModel_getHeight(hostModel),
                HostImageConverters.ComponentSampleModel_getPixelStride(hostModel),
                HostImageConverters.ComponentSampleModel_getScanlineStride(hostModel),
                HostImageConverters.ComponentSampleModel_getBankIndices(hostModel),
                HostImageConverters.ComponentSampleModel_getBandOffsets(hostModel));
    }

    private static Object makeComponentSampleModel(ComponentSampleModel model) {
        return HostImageConverters.makeComponentSampleModel(
                model.getDataType(), model.getWidth(), model.getHeight(),
                model.getPixelStride(), model.getScanlineStride(),
                model.getBankIndices(), model.getBandOffsets());
    }

    /**
     * The interleaved pair below carries the same fields as the component model, except bank
     * indices, because interleaved samples live in one bank.
     */
    private static PixelInterleavedSampleModel getPixelInterleavedSampleModel(Object hostModel) {
        if (hostModel == null) return null;
        return new PixelInterleavedSampleModel(
                HostImageConverters.SampleModel_getDataType(hostModel),
                HostImageConverters.SampleModel_getWidth(hostModel),
                HostImageConverters.SampleModel_getHeight(hostModel),
                HostImageConverters.PixelInterleavedSampleModel_getPixelStride(hostModel),
                HostImageConverters.PixelInterleavedSampleModel_getScanlineStride(hostModel),
                HostImageConverters.PixelInterleavedSampleModel_getBandOffsets(hostModel));
    }

    private static Object makePixelInterleavedSampleModel(PixelInterleavedSampleModel model) {
        return HostImageConverters.makePixelInterleavedSampleModel(
                model.getDataType(),
                model.getWidth(),
                model.getHeight(),
                model.getPixelStride(),
                model.getScanlineStride(),
                model.getBandOffsets()
        );
    }

    /**
     * The banded pair sends the scanline stride, bank indices and band offsets, but no pixel
     * stride.
     */
    private static BandedSampleModel getBandedSampleModel(Object hostModel) {
        if (hostModel == null) return null;
        return new BandedSampleModel(
                HostImageConverters.SampleModel_getDataType(hostModel),
                HostImageConverters.SampleModel_getWidth(hostModel),
                HostImageConverters.SampleModel_getHeight(hostModel),
                HostImageConverters.BandedSampleModel_getScanlineStride(hostModel),
                HostImageConverters.BandedSampleModel_getBankIndices(hostModel),
                HostImageConverters.BandedSampleModel_getBandOffsets(hostModel)
        );
    }

    private static Object makeBandedSampleModel(BandedSampleModel model) {
        return HostImageConverters.makeBandedSampleModel(
                model.getDataType(),
                model.getWidth(),
                model.getHeight(),
                model.getScanlineStride(),
                model.getBankIndices(),
                model.getBandOffsets()
        );
    }

    /**
     * For multi-pixel packing, several pixels share one data element. The bit stride and the
     * starting bit offset locate each pixel.
     */
    private static MultiPixelPackedSampleModel getMultiPixelPackedSampleModel(Object hostModel) {
        if (hostModel == null) return null;
        return new MultiPixelPackedSampleModel(
                HostImageConverters.SampleModel_getDataType(hostModel),
                HostImageConverters.SampleModel_getWidth(hostModel),
                HostImageConverters.SampleModel_getHeight(hostModel),
                HostImageConverters.MultiPixelPackedSampleModel_getPixelBitStride(hostModel),
                HostImageConverters.MultiPixelPackedSampleModel_getScanlineStride(hostModel),
                HostImageConverters.MultiPixelPackedSampleModel_getDataBitOffset(hostModel)
        );
    }

    private static Object makeMultiPixelPackedSampleModel(MultiPixelPackedSampleModel model) {
        return HostImageConverters.makeMultiPixelPackedSampleModel(
                model.getDataType(),
                model.getWidth(),
                model.getHeight(),
                model.getPixelBitStride(),
                model.getScanlineStride(),
                model.getDataBitOffset()
        );
    }

    /**
     * For single-pixel packing, each pixel fills one data element and the bit masks pick out its
     * bands.
     */
    private static SinglePixelPackedSampleModel getSinglePixelPackedSampleModel(Object hostModel) {
        if (hostModel == null) return null;
        return new SinglePixelPackedSampleModel(
                HostImageConverters.SampleModel_getDataType(hostModel),
                HostImageConverters.SampleModel_getWidth(hostModel),
                HostImageConverters.SampleModel_getHeight(hostModel),
                HostImageConverters.SinglePixelPackedSampleModel_getScanlineStride(hostModel),
                HostImageConverters.SinglePixelPackedSampleModel_getBitMasks(hostModel)
        );
    }

    private static Object makeSinglePixelPackedSampleModel(SinglePixelPackedSampleModel model) {
        return HostImageConverters.makeSinglePixelPackedSampleModel(
                model.getDataType(),
                model.getWidth(),
                model.getHeight(),
                model.getScanlineStride(),
                model.getBitMasks()
        );
    }

    /**
     * Tags the new buffer with the backend, so converting it back through lookupBuffer returns the
     * same backend.
     */
    private static DataBuffer getDataBuffer(DataBufferBackend backend) {
        if (backend == null) return null;
        DataBuffer dataBuffer = newDataBuffer(backend);
        setTagReference(dataBuffer, backend);
        return dataBuffer;
    }

    /**
     * Chooses the guest DataBuffer class from the backend's type test and passes the bank arrays,
     * size and per-bank offsets to the matching constructor. A backend that fails every test is
     * reported to the self-test and then throws UnsupportedOperationException.
     */
    private static DataBuffer newDataBuffer(DataBufferBackend backend) {
        if (backend.isDataBufferInt()) {
            return new DataBufferInt(
                    backend.DataBufferInt_getBankData(),
                    backend.getSize(),
                    backend.getOffsets()
            );
        } else if (backend.isDataBufferUShort()) {
            return new DataBufferUShort(
                    backend.DataBufferUShort_getBankData(),
                    backend.getSize(),
                    backend.getOffsets()
            );
        } else if (backend.isDataBufferByte()) {
            return new DataBufferByte(
                    backend.DataBufferByte_getBankData(),
                    backend.getSize(),
                    backend.getOffsets()
            );
        } else if (backend.isDataBufferDouble()) {
            return new DataBufferDouble(
                    backend.DataBufferDouble_getBankData(),
                    backend.getSize(),
                    backend.getOffsets()
            );
        } else if (backend.isDataBufferFloat()) {
            return new DataBufferFloat(
                    backend.DataBufferFloat_getBankData(),
                    backend.getSize(),
                    backend.getOffsets()
            );
        } else if (backend.isDataBufferShort()) {
            return new DataBufferShort(
                    backend.DataBufferShort_getBankData(),
                    backend.getSize(),
                    backend.getOffsets()
            );
        }
        String msg = "Cannot get DataBuffer '" + backend + "' of type '"
                + (backend != null ? backend.getClass() : null) + "'";
        BuiltInSelfTest.AWT.failIfEnabled(msg);
        throw new UnsupportedOperationException(msg);
    }

    /**
     * Returns the tagged backend when the buffer has one. Otherwise it builds a host buffer of the
     * matching element type from the bank arrays, size and per-bank offsets, and tags the buffer
     * so the next lookup reuses it.
     */
    private static DataBufferBackend lookupBuffer(DataBuffer db) {
        DataBufferBackend backendBuf = getTagReference(db);
        if (backendBuf != null) return backendBuf;

        if (db instanceof DataBufferInt) {
            // The bank arrays and offsets are read through PrivilegedAccessor, which returns the
            // package-private fields of the buffer.
            DataBufferInt dbi = (DataBufferInt) db;
            backendBuf = HostImageConverters.makeBuffer_Int(
                    PrivilegedAccessor.getBankdata(dbi),
                    dbi.getSize(),
                    PrivilegedAccessor.getOffsets(dbi)
            );
        } else if (db instanceof DataBufferUShort) {
            DataBufferUShort dbs = (DataBufferUShort) db;
            backendBuf = HostImageConverters.makeBuffer_UShort(
                    PrivilegedAccessor.getBankdata(dbs),
                    dbs.getSize(),
                    PrivilegedAccessor.getOffsets(dbs)
            );
        } else if (db instanceof DataBufferByte) {
            DataBufferByte dbb = (DataBufferByte) db;
            backendBuf = HostImageConverters.makeBuffer_Byte(
                    PrivilegedAccessor.getBankdata(dbb),
                    dbb.getSize(),
                    PrivilegedAccessor.getOffsets(dbb)
            );
        } else if (db instanceof DataBufferDouble) {
            DataBufferDouble dbd = (DataBufferDouble) db;
            backendBuf = HostImageConverters.makeBuffer_Double(
                    PrivilegedAccessor.getBankdata(dbd),
                    dbd.getSize(),
                    PrivilegedAccessor.getOffsets(dbd)
            );
        } else if (db instanceof DataBufferFloat) {
            DataBufferFloat dbf = (DataBufferFloat) db;
            backendBuf = HostImageConverters.makeBuffer_Float(
                    PrivilegedAccessor.getBankdata(dbf),
                    dbf.getSize(),
                    PrivilegedAccessor.getOffsets(dbf)
            );
        } else if (db instanceof DataBufferShort) {
            DataBufferShort dbs = (DataBufferShort) db;
            backendBuf = HostImageConverters.makeBuffer_Short(
                    PrivilegedAccessor.getBankdata(dbs),
                    dbs.getSize(),
                    PrivilegedAccessor.getOffsets(dbs)
            );
        } else {
            // Any other DataBuffer class is reported to the self-test and then throws
            // UnsupportedOperationException.
            String msg = "Cannot load DataBuffer '" + db + "' of type '"
                    + (db != null ? db.getClass() : null) + "'";
            BuiltInSelfTest.AWT.failIfEnabled(msg);
            throw new UnsupportedOperationException(msg);
        }
        setTagReference(db, backendBuf);
        return backendBuf;
    }

    private static DataBufferBackend getTagReference(DataBuffer dataBuffer) {
        return (DataBufferBackend) TagAccessor.getTag(dataBuffer).reference;
    }

    private static void setTagReference(DataBuffer dataBuffer, DataBufferBackend backend) {
        TagAccessor.getTag(dataBuffer).reference = backend;
    }

    /**
     * Reads package-private fields of java.awt.image classes and returns each field's array
     * reference as stored.
     */
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        static int[] getBitMasks(SinglePixelPackedSampleModel model) {
            return model.bitMasks;
        }

        static Hashtable getProperties(BufferedImage img) {
            return img.properties;
        }

        /**
         * Returns every bank of an int buffer, indexed first by bank.
         */
        static int[][] getBankdata(DataBufferInt dbi) {
            return dbi.bankdata;
        }

        /**
         * Returns the start offset of each bank, which is declared on DataBuffer and so works for
         * every buffer type.
         */
        static int[] getOffsets(DataBuffer dbi) {
            return dbi.offsets;
        }

        static byte[][] getBankdata(DataBufferByte dbb) {
            return dbb.bankdata;
        }

        static short[][] getBankdata(DataBufferUShort dbs) {
            return dbs.bankdata;
        }

        static double[][] getBankdata(DataBufferDouble dbd) {
            return dbd.bankdata;
        }

        static float[][] getBankdata(DataBufferFloat dbf) {
            return dbf.bankdata;
        }

        static short[][] getBankdata(DataBufferShort dbs) {
            return dbs.bankdata;
        }

    }


}
