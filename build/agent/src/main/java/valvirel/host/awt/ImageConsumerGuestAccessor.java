/*
 * Bridges a host ImageConsumer to a guest-side implementation. The nested consumer receives AWT
 * producer calls and forwards dimensions, hints, pixels and completion to the abstract methods a
 * subclass supplies. Properties and standalone colour-model changes are dropped. Instead, each
 * setPixels call converts its ColorModel into a ColorModelStruct, reusing the last conversion
 * while the same host model keeps arriving. Each accessor owns exactly one such consumer, made at
 * construction and handed out by getHostConsumer.
 */
package valvirel.host.awt;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

import valvirel.core.env.KeepClassMember;

public abstract class ImageConsumerGuestAccessor {
    // ImageConsumer

    static final class ImageConsumerImpl implements ImageConsumer {
        private final ImageConsumerGuestAccessor accessor;
        /**
         * Holds the most recent conversion, so a run of setPixels calls with one colour model
         * converts it only once.
         */
        private ColorModelStruct lastColorModel;

        ImageConsumerImpl(final ImageConsumerGuestAccessor ga) {
            this.accessor = ga;
        }

        @Override
        @KeepClassMember
        public void setDimensions(final int width, final int height) {
            accessor.setDimensions(width, height);
        }

        @Override
        @KeepClassMember
        public void setProperties(final Hashtable<?, ?> props) {
            // Properties are not forwarded to the guest
        }

        @Override
        @KeepClassMember
        public void setColorModel(final ColorModel model) {
            // The color model is passed along with each setPixels call
        }

        @Override
        @KeepClassMember
        public void setHints(final int hintflags) {
            accessor.setHints(hintflags);
        }

        /**
         * A null model stays null. Otherwise the cached struct is kept when isHostColorModel
         * matches the incoming model, and only a different model triggers a fresh conversion that
         * replaces the cache. For example, pixels sent with models A, A, then B convert twice, and
         * switching back to A converts again.
         */
        private ColorModelStruct toStruct(final ColorModel model) {
            if (model == null) {
                return null;
            }

            ColorModelStruct hcm = this.lastColorModel;

            if (hcm == null || !hcm.isHostColorModel(model)) {
                hcm = ColorModelStruct.toStruct(model);
                lastColorModel = hcm;
            }
            return hcm;
        }

        @Override
        @KeepClassMember
        public void setPixels(final int x, final int y, final int w, final int h, final ColorModel model, final byte[] pixels, final int off, final int scansize) {
            accessor.setPixels(x, y, w, h, toStruct(model), pixels, off, scansize);
        }

        @Override
        @KeepClassMember
        public void setPixels(final int x, final int y, final int w, final int h, final ColorModel model, final int[] pixels, final int off, final int scansize) {
            accessor.setPixels(x, y, w, h, toStruct(model), pixels, off, scansize);
        }

        @Override
        @KeepClassMember
        public void imageComplete(final int status) {
            accessor.imageComplete(status);
        }

    }

    /**
     * Built while this accessor is still being constructed, but the nested constructor only stores
     * the reference, so no subclass method runs until a producer calls in.
     */
    private final ImageConsumer hostConsumer = new ImageConsumerImpl(this);

    protected ImageConsumerGuestAccessor() {

    }

    /**
     * Returns the same instance for the life of this accessor.
     */
    ImageConsumer getHostConsumer() {
        return hostConsumer;
    }

    public abstract void setDimensions(int width, int height);

    /** @see ImageConsumer#setHints(int) */
    public abstract void setHints(int hints);

    /** @see ImageConsumer#setPixels(int, int, int, int, ColorModel, byte[], int, int) */
    public abstract void setPixels(int x, int y, int w, int h, ColorModelStruct model, byte pixels[], int off, int scansize);

    /** @see ImageConsumer#setPixels(int, int, int, int, ColorModel, int[], int, int) */
    public abstract void setPixels(int x, int y, int w, int h, ColorModelStruct model, int[] pixels, int off, int scansize);

    /** @see ImageConsumer#imageComplete(int) */
    public abstract void imageComplete(int status);

}
