/*
 * Gives guest code a host JPEG ImageReader. The constructor builds the JDK's internal
 * JPEGImageReader and its SPI reflectively, setInput attaches a guest stream through an
 * ImageInputStreamHostAccessor, and the remaining methods forward to the reader. Images and
 * thumbnails come back wrapped in BufferedImageBackend. Metadata is handed out as plain Object so
 * the guest can later pass it back to isReadOnly, reset or the pixel-size getters, which cast it
 * to IIOMetadata. setInput must precede the reading methods, as ImageReader requires.
 */
package valvirel.host.awt;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;

/**
 * Access to host implementation of {@link com.sun.imageio.plugins.jpeg.JPEGImageReader}.
 */
public final
class JPEGImageReaderBackend {

    /**
     * Reflective handle on the reader's internal colorSpaceCode int field, named by class path and
     * field, and guarded by isSupported before each read.
     */
    private static final FieldAccess COLOR_SPACE_CODE_FIELD = new FieldAccess(BuiltInSelfTest.AWT, "com/sun/imageio/plugins/jpeg/JPEGImageReader.colorSpaceCode");

    private static ConstructorAccess jpegImageReaderConstructor = new ConstructorAccess(BuiltInSelfTest.AWT, "com/sun/imageio/plugins/jpeg/JPEGImageReader.<init>(Ljavax/imageio/spi/ImageReaderSpi;)V");
    private static ConstructorAccess jpegImageReaderSpiConstructor = new ConstructorAccess(BuiltInSelfTest.AWT, "com/sun/imageio/plugins/jpeg/JPEGImageReaderSpi.<init>()V");

    private final ImageReader reader;
    
    
    public JPEGImageReaderBackend() {
        // The SPI instance is created first and passed to the reader constructor, matching the
        // descriptor's single ImageReaderSpi argument.
        this.reader = (ImageReader) jpegImageReaderConstructor.newInstance(jpegImageReaderSpiConstructor.newInstance());
    }
    
    /**
     * Returns the reader's internal colour space code rather than the ImageTypeSpecifier, which is
     * only checked for null. The result is 0 when the specifier is null, or, once failIfEnabled
     * returns, when the field is unavailable.
     */
    public int getRawImageType(int imageIndex) throws IOException {
        ImageTypeSpecifier type = reader.getRawImageType(imageIndex);
        if (type != null) {
            if (COLOR_SPACE_CODE_FIELD.isSupported())
                return COLOR_SPACE_CODE_FIELD.getInt(reader);
            else
                BuiltInSelfTest.AWT.failIfEnabled("colorSpaceCode field is not present");
        }
        return 0;
    }

    public void setInput(ImageInputStreamGuestAccessor accessor, boolean seekForward, boolean ignoreMetadata) {
        // Each call wraps the accessor in a fresh host stream; seekForward and ignoreMetadata keep
        // their ImageReader meaning.
        reader.setInput(new ImageInputStreamHostAccessor(accessor), seekForward, ignoreMetadata);
    }

    public BufferedImageBackend read(GraphicsEnvironmentBackend backend, int imageIndex) throws Exception {
        BufferedImage image = reader.read(imageIndex);
        // A null image from the reader stays null rather than being wrapped.
        if (image != null)
            return new BufferedImageBackend(backend, image);
        return null;
    }

    public Object /*IIOMetadata*/ getImageMetadata(int index) throws IOException {
        return reader.getImageMetadata(index);
    }

    public Object /*IIOMetadata*/ getStreamMetadata() throws IOException {
        return reader.getStreamMetadata();
    }

    /**
     * A value not obtained from getImageMetadata or getStreamMetadata fails this cast with
     * ClassCastException.
     */
    public boolean isReadOnly(Object iioMetadata) {
        return ((IIOMetadata) iioMetadata).isReadOnly();
    }

    public void reset(Object iioMetadata) {
        ((IIOMetadata) iioMetadata).reset();
    }

    public int getNumImages(boolean allowSearch) throws IOException {
        return reader.getNumImages(allowSearch);
    }

    public int getWidth(int image) throws IOException {
        return reader.getWidth(image);
    }

    public int getHeight(int image) throws IOException {
        return reader.getHeight(image);
    }

    public void abort() {
        reader.abort();
    }

    public boolean canReadRaster() {
        return reader.canReadRaster();
    }

    public boolean readerSupportsThumbnails() {
        return reader.readerSupportsThumbnails();
    }

    public int getNumThumbnails(int image) throws IOException {
        return reader.getNumThumbnails(image);
    }

    public int getThumbnailWidth(int image, int nail) throws IOException {
        return reader.getThumbnailWidth(image, nail);
    }

    public int getThumbnailHeight(int image, int nail) throws IOException {
        return reader.getThumbnailHeight(image, nail);
    }

    /**
     * Thumbnails are wrapped the same way as full images, with nail being the thumbnail index
     * within image index.
     */
    public BufferedImageBackend readThumbnail(GraphicsEnvironmentBackend backend, int index, int nail) throws Exception {
        BufferedImage image = reader.readThumbnail(index, nail);
        if (image != null)
            return new BufferedImageBackend(backend, image);
        return null;
    }

    public void reset() {
        reader.reset();
    }

    public void dispose() {
        reader.dispose();
    }

    /**
     * Reads the standard javax_imageio_1.0 metadata tree and returns, as text, the value attribute
     * of its first HorizontalPixelSize element, which that format gives in millimetres per pixel.
     * Returns null when no such element exists.
     */
    public String getAsTreeHorizontalPixelSize(Object iioMetadata) {
        IIOMetadata data = (IIOMetadata) iioMetadata;
        IIOMetadataNode node = (IIOMetadataNode) data.getAsTree("javax_imageio_1.0");
        if (node != null) {
            NodeList list = node.getElementsByTagName("HorizontalPixelSize");
            if (list.getLength() > 0) {
                Node item = list.item(0);
                if (item instanceof Element)
                    return ((Element) item).getAttribute("value");
            }
        }
        return null; // default
    }
    
    /**
     * Same lookup as getAsTreeHorizontalPixelSize, for the first VerticalPixelSize element.
     */
    public String getAsTreeVerticalPixelSize(Object iioMetadata) {
        IIOMetadata data = (IIOMetadata) iioMetadata;
        IIOMetadataNode node = (IIOMetadataNode) data.getAsTree("javax_imageio_1.0");
        if (node != null) {
            NodeList list = node.getElementsByTagName("VerticalPixelSize");
            if (list.getLength() > 0) {
                Node item = list.item(0);
                if (item instanceof Element)
                    return ((Element) item).getAttribute("value");
            }
        }
        return null; // default
    }
    
}
