/*
 * Wraps a host ImageConsumer and passes dimensions, hints, pixel data and completion status
 * straight to it. Colour models arrive as plain Objects and are cast to ColorModel. Properties are
 * not forwarded one at a time: setProperty collects them, and flushProperties hands the whole
 * batch over and clears it, so flushProperties must run for any property to reach the host. The
 * guest consumer is only held here for callers to store and read back.
 */
package valvirel.host.awt;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

import valvirel.host.zones.KernelClassVerifier;

/**
 * Forwards image consumer calls to a host ImageConsumer
 */
public final class ImageConsumerBackend {
    private final ImageConsumer hostConsumer;
    private Object guestConsumer;
    /**
     * Created on the first accepted property and reset to null after each flush, so null means
     * nothing is waiting.
     */
    private Hashtable pendingProperties;

    ImageConsumerBackend(final ImageConsumer ic) {
        this.hostConsumer = ic;
    }

    public Object getGuestConsumer() {
        return guestConsumer;
    }

    public void setGuestConsumer(final Object consumer) {
        this.guestConsumer = consumer;
    }

    public void setDimensions(final int width, final int height) {
        hostConsumer.setDimensions(width, height);
    }

    /**
     * A null value is dropped as well, and a repeated key overwrites the earlier value before the
     * flush. A null key with an accepted value makes Hashtable.put throw NullPointerException.
     */
    public void setProperty(final Object key, final Object value) {
        // Only values of kernel classes are passed on to the host consumer
        if (value != null
            && KernelClassVerifier.isKernelClass(value.getClass())) {
            if (pendingProperties == null) {
                pendingProperties = new Hashtable();
            }
            pendingProperties.put(key, value);
        }
    }

    /**
     * Each batch is sent once; properties set after a flush start a new table.
     */
    public void flushProperties() {
        if (pendingProperties != null) {
            hostConsumer.setProperties(pendingProperties);
            pendingProperties = null;
        }
    }

    /**
     * Throws ClassCastException if the object is not a host ColorModel. Both setPixels overloads
     * perform the same cast.
     */
    public void setColorModel(final Object hostColorModel) {
        hostConsumer.setColorModel((ColorModel) hostColorModel);
    }

    public void setHints(final int hints) {
        hostConsumer.setHints(hints);
    }

    public void setPixels(
        final int x,
        final int y,
        final int width,
        final int height,
        final Object hostColorModel,
        final byte[] pixels,
        final int off,
        final int scansize)
    {
        hostConsumer.setPixels(
            x,
            y,
            width,
            height,
            (ColorModel) hostColorModel,
            pixels,
            off,
            scansize);
    }

    public void setPixels(
        final int x,
        final int y,
        final int width,
        final int height,
        final Object hostColorModel,
        final int[] pixels,
        final int off,
        final int scansize)
    {
        hostConsumer.setPixels(
            x,
            y,
            width,
            height,
            (ColorModel) hostColorModel,
            pixels,
            off,
            scansize);
    }

    public void imageComplete(final int status) {
        hostConsumer.imageComplete(status);
    }
}
