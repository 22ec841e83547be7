/*
 * Stands in for a java.awt.GraphicsConfiguration on the guest side, pairing the owning
 * GraphicsDeviceHandle with one host GraphicsConfigurationBackend.
 * GraphicsDeviceHandle.initConfigs creates these handles, one per backend configuration; getDevice
 * answers locally, while color models, transforms, bounds and capability queries are passed to the
 * backend and returned as it gives them.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.AWTException;
import java.awt.BufferCapabilities;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.ImageCapabilities;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.VolatileImage;

import valvirel.core.config.VMLog;
import valvirel.host.awt.GraphicsConfigurationBackend;

@Inaccessible
public final class GraphicsConfigurationHandle extends GraphicsConfiguration
{
    /**
     * Host configuration that answers the delegated queries; set in the constructor and not
     * reassigned in this class.
     */
    GraphicsConfigurationBackend attachedBackend;
    /**
     * Back-reference to the device that built this handle, so getDevice returns that same guest
     * object rather than a new wrapper on each call.
     */
    GraphicsDeviceHandle device;

    GraphicsConfigurationHandle(GraphicsDeviceHandle device, GraphicsConfigurationBackend backend)
    {
        attachedBackend = backend;
        this.device = device;
    }


    @Override
    public GraphicsDevice getDevice()
    {
        return device;
    }

    @Override
    public BufferedImage createCompatibleImage(int width, int height)
    {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    @Override
    public BufferedImage createCompatibleImage(int width, int height, int transparency)
    {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    @Override
    public VolatileImage createCompatibleVolatileImage(int width, int height)
    {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    @Override
    public VolatileImage createCompatibleVolatileImage(int width, int height, int transparency)
    {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    @Override
    public VolatileImage createCompatibleVolatileImage(int width, int height, ImageCapabilities caps) throws AWTException
    {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    @Override
    public VolatileImage createCompatibleVolatileImage(int width, int height, ImageCapabilities caps, int transparency) throws AWTException
    {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    @Override
    public ColorModel getColorModel()
    {
        // The backend methods already return AWT types here, so, unlike the glyph vector path, no
        // GuestGraphicsConverters step is applied to the result.
        return attachedBackend.getColorModel();
    }

    @Override
    public ColorModel getColorModel(int transparent)
    {
        // The transparency value is forwarded untouched; no range check happens on this side.
        return attachedBackend.getColorModel(transparent);
    }

    @Override
    public AffineTransform getDefaultTransform()
    {
        return attachedBackend.getDefaultTransform();
    }

    @Override
    public AffineTransform getNormalizingTransform()
    {
        return attachedBackend.getNormalizingTransform();
    }

    @Override
    public Rectangle getBounds()
    {
        return attachedBackend.getBounds();
    }


    @Override
    public BufferCapabilities getBufferCapabilities()
    {
        return attachedBackend.getBufferCapabilities();
    }

    @Override
    public ImageCapabilities getImageCapabilities()
    {
        return attachedBackend.getImageCapabilities();
    }
}
