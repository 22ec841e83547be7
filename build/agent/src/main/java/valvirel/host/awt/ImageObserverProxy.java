/*
 * Lets host AWT code treat a guest-side image observer as a standard ImageObserver. Each
 * imageUpdate call is handed to the guest accessor with the flags and the updated region, and the
 * accessor's answer is returned.
 */
package valvirel.host.awt;

import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * A wrapper for the guest implementation of {@link java.awt.image.ImageObserver}.
 */
public final
class ImageObserverProxy implements ImageObserver {
    
    private final ImageObserverGuestAccessor accessor;
    

    public ImageObserverProxy(ImageObserverGuestAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
        return accessor.imageUpdate(infoflags, x, y, width, height);
    }

}
