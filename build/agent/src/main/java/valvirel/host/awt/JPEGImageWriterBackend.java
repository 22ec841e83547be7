/*
 * Wraps the JDK's internal JPEG image writer so guest code can encode host images through it. The
 * constructor builds the writer reflectively from its service provider, and every later call
 * forwards to that one writer instance. Output goes to a guest stream through a host-side adapter,
 * so callers set the output before writing. Images come in as either a raster backend or a
 * buffered-image backend and are wrapped in an IIOImage without thumbnails or metadata.
 */
package valvirel.host.awt;

import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriter;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;

public final class JPEGImageWriterBackend
{
    /**
     * Reflective handles to the JDK-internal writer and provider constructors, given as internal
     * class name plus constructor descriptor and bound to the AWT self-test setting; both are
     * resolved once when the class loads.
     */
    private static ConstructorAccess JPEGImageWriter_init = new ConstructorAccess(BuiltInSelfTest.AWT, "com/sun/imageio/plugins/jpeg/JPEGImageWriter.<init>(Ljavax/imageio/spi/ImageWriterSpi;)V");
    private static ConstructorAccess JPEGImageWriterSpi_init = new ConstructorAccess(BuiltInSelfTest.AWT, "com/sun/imageio/plugins/jpeg/JPEGImageWriterSpi.<init>()V");

    private final ImageWriter writer;

    public JPEGImageWriterBackend()
    {
        // A new provider is created for each writer and passed to the writer's constructor, so no
        // two backends share a provider.
        writer = (ImageWriter)JPEGImageWriter_init.newInstance(JPEGImageWriterSpi_init.newInstance());
    }

    public void setOutput(ImageOutputStreamGuestAccessor accessor)
    {
        ImageOutputStreamHostAccessor hostAccessor = null;
        if (accessor != null)
        {
            // The guest stream is adapted into a host ImageOutputStream; a null accessor passes
            // null through, which clears the writer's output.
            hostAccessor = new ImageOutputStreamHostAccessor(accessor);
        }
        writer.setOutput(hostAccessor);
    }

    public void write(RasterBackend rasterBackend, BufferedImageBackend bufBackend) throws IOException
    {
        IIOImage image = null;
        // A raster is preferred when both are given; if both are null the writer receives a null
        // image, which ImageWriter rejects with IllegalArgumentException.
        if (rasterBackend != null)
        {
            image = new IIOImage(rasterBackend.getHostRaster(), null, null);
        }
        else if (bufBackend != null)
        {
            image = new IIOImage(bufBackend.getHostImage(), null, null);
        }
        writer.write(null, image, null);
    }

    public void prepareWriteSequence(Object iioMetadata) throws IOException
    {
        writer.prepareWriteSequence(null);
    }

    public void writeToSequence(RasterBackend rasterBackend, BufferedImageBackend bufBackend) throws IOException
    {
        IIOImage image = null;
        if (rasterBackend != null)
        {
            image = new IIOImage(rasterBackend.getHostRaster(), null, null);
        }
        else if (bufBackend != null)
        {
            image = new IIOImage(bufBackend.getHostImage(), null, null);
        }
        writer.writeToSequence(image, null);
    }

    public void endWriteSequence() throws IOException
    {
        writer.endWriteSequence();
    }

    public void abort()
    {
        writer.abort();
    }

    public void reset()
    {
        writer.reset();
    }

    public void dispose()
    {
        writer.dispose();
    }

    public Object[] getPreferredThumbnailSizes(Object imageTypeSpecifier, Object imageWriteParam, Object metadata, Object streamMetadata)
    {
        return writer.getPreferredThumbnailSizes(null, null, null, null);
    }

    public int getNumThumbnailsSupported(Object imageTypeSpecifier, Object imageWriteParam, Object metadata, Object streamMetadata)
    {
        return writer.getNumThumbnailsSupported(null, null, null, null);
    }
}
