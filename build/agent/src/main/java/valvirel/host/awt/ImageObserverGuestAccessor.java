package valvirel.host.awt;

/**
 * Implemented by the guest class library: a guest ImageObserver, told of image updates by the host
 * through ImageObserverProxy.
 */
public abstract class ImageObserverGuestAccessor {

    protected ImageObserverGuestAccessor() {
    }

    /** As ImageObserver.imageUpdate: true if more updates are wanted. */
    protected abstract boolean imageUpdate(int infoflags, int x, int y, int width, int height);
}
