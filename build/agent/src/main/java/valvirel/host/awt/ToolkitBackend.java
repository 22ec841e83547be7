/*
 * Lets the guest reach the host AWT Toolkit for screen metrics, font names, system colours and
 * image creation. Every instance uses one static host toolkit that the first constructor call
 * fetches. Images made by the toolkit load asynchronously, so createImage waits for their pixels,
 * polling for a bounded time, and hands them back as buffered-image backends, or null when loading
 * fails or the image is not a ToolkitImage.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;

import valvirel.core.config.VMLog;

import sun.awt.image.ToolkitImage;

@Inaccessible
public final class ToolkitBackend
{
    /**
     * Shared by all instances and set by the first constructor call; the static accessor below
     * reads it, so a backend must exist before it is used.
     */
    private static Toolkit hostToolkit;

    ToolkitBackend()
    {
        if(hostToolkit == null)
        {
            hostToolkit = Toolkit.getDefaultToolkit();
        }
    }

    public static ToolkitBackend attachToPrime(Object prime)
    {
        ToolkitBackend backend = new ToolkitBackend();
        return backend;
    }

    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
    {
        private static void loadSystemColors(int[] colors)
        {
            hostToolkit.loadSystemColors(colors);
        }
    }

    public void loadSystemColors(int[] colors) throws HeadlessException
    {
        PrivilegedAccessor.loadSystemColors(colors);
    }

    public void setDynamicLayout(boolean dynamic) throws HeadlessException
    {
    }

    public boolean isDynamicLayoutSet() throws HeadlessException
    {
        return false;
    }

    public boolean isDynamicLayoutActive() throws HeadlessException
    {
        return false;
    }

    public Dimension getScreenSize() throws HeadlessException
    {
        return hostToolkit.getScreenSize();
    }

    public int getScreenResolution() throws HeadlessException
    {
        return hostToolkit.getScreenResolution();
    }

    public String[] getFontList()
    {
        return hostToolkit.getFontList();
    }

    private static BufferedImageBackend toBufferedImageBackend(Image hostImage, GraphicsEnvironmentBackend backend)
    {
        // Returns null for a null image, for a non-ToolkitImage, and for a ToolkitImage whose
        // pixels did not arrive in time or failed to load.
        if(hostImage == null)
        {
            return null;
        }

        if(hostImage instanceof ToolkitImage)
        {
            BufferedImage bufImage = forceBufferImageToLoad(ToolkitImage.class.cast(hostImage));
            if(bufImage != null)
            {
                return new BufferedImageBackend(backend, bufImage);
            }
        }
        VMLog.__assert(false, "not done yet, type=" + (hostImage != null ? hostImage.getClass() : null));
        return null;
    }

    private static BufferedImage forceBufferImageToLoad(ToolkitImage image)
    {
        // Loading starts without an observer, so progress is seen only by polling for the buffered
        // image below.
        image.preload(null);
        final long timeout = 3000; // milliseconds
        long waitUntil = System.currentTimeMillis() + timeout;
        // Polls every 100 ms for up to 3000 ms, about 30 checks, and stops early once the image
        // reports an error.
        while(System.currentTimeMillis() < waitUntil && !image.hasError())
        {
            BufferedImage buf = image.getBufferedImage();
            if(buf != null)
            {
                return buf;
            }
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is set again before giving up, so callers further up still
                // see the interruption.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    public BufferedImageBackend createImage(GraphicsEnvironmentBackend backend, Object hostProducer)
    {
        // The image is built by the shared host toolkit and loaded synchronously before being
        // wrapped.
        Image hostImage = ToolkitBackend.hostToolkit.createImage((ImageProducer)hostProducer);
        return toBufferedImageBackend(hostImage, backend);
    }

    public BufferedImageBackend createImage(GraphicsEnvironmentBackend backend, byte[] data)
    {
        Image image = ToolkitBackend.hostToolkit.createImage(data);
        return toBufferedImageBackend(image, backend);
    }

    public BufferedImageBackend createImage(GraphicsEnvironmentBackend backend, byte[] data, int off, int len)
    {
        Image image = ToolkitBackend.hostToolkit.createImage(data, off, len);
        return toBufferedImageBackend(image, backend);
    }
}
