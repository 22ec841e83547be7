/*
 * Swaps the ImageProducer that BufferedImage.getSource returns for a host-backed producer whenever
 * the image has a backend. getSource runs after the original call and reuses a producer stored on
 * the backend, building one only when none is stored. That producer wraps each guest consumer in
 * an ImageConsumerAccessor, keeps the latest one and forwards every request to the
 * ImageProducerBackend. The accessor carries host pixel callbacks back to the guest consumer,
 * converting each ColorModelStruct into a guest ColorModel first.
 */
package valvirel.handle.awt;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.awt.BufferedImageBackend;
import valvirel.host.awt.ColorModelStruct;
import valvirel.host.awt.ImageConsumerGuestAccessor;
import valvirel.host.awt.ImageProducerBackend;

@KeepClass
public final class BufferedImageHooks {
  /**
   * Tracks one consumer at a time: addConsumer, startProduction and requestTopDownLeftRightResend
   * each replace currentConsumer. After adding A and then B, isConsumer(A) is false.
   */
  static final class TempImageProducer implements ImageProducer {
    final ImageProducerBackend backend;
    final ColorModel imageColorModel;
    /**
     * The accessor last handed to the backend; it is null before any registration, after removal,
     * or when a null consumer was passed in.
     */
    ImageConsumerAccessor currentConsumer;

    TempImageProducer(ImageProducerBackend backend, ColorModel imageColorModel) {
      this.backend = backend;
      this.imageColorModel = imageColorModel;
    }

    @KeepClassMember
    @Override
    public void addConsumer(ImageConsumer ic) {
      currentConsumer = ImageConsumerAccessor.getAccessor(ic, imageColorModel);
      backend.addConsumer(currentConsumer);
    }

    @KeepClassMember
    @Override
    public boolean isConsumer(ImageConsumer ic) {
      // Identity is checked on the wrapped consumer, not on the accessor, because every
      // registering call builds a new accessor.
      return currentConsumer != null && currentConsumer.consumer == ic;
    }

    @KeepClassMember
    @Override
    public void removeConsumer(ImageConsumer ic) {
      // Reading the field once means the check and the backend call use the same accessor even if
      // another call replaces the field in between. A consumer other than the current one is
      // ignored.
      final ImageConsumerAccessor oldConsumer = currentConsumer;
      if (oldConsumer != null && oldConsumer.consumer == ic) {
        currentConsumer = null;
        backend.removeConsumer(oldConsumer);
      }
    }

    @KeepClassMember
    @Override
    public void startProduction(ImageConsumer ic) {
      currentConsumer = ImageConsumerAccessor.getAccessor(ic, imageColorModel);
      backend.startProduction(currentConsumer);
    }

    @KeepClassMember
    @Override
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
      currentConsumer = ImageConsumerAccessor.getAccessor(ic, imageColorModel);
      backend.requestTopDownLeftRightResend(currentConsumer);
    }
  }

  /**
   * Adapts host callbacks to a guest ImageConsumer, passing dimensions, hints and completion
   * status through unchanged.
   */
  static final class ImageConsumerAccessor extends ImageConsumerGuestAccessor {
    private final ImageConsumer consumer;
    private final ColorModel imageColorModel;

    private ImageConsumerAccessor(ImageConsumer ic, ColorModel imageColorModel) {
      this.consumer = ic;
      this.imageColorModel = imageColorModel;
    }

    /**
     * A null consumer yields null, so no accessor ever wraps null.
     */
    static ImageConsumerAccessor getAccessor(ImageConsumer ic, ColorModel imageColorModel) {
      return ic != null ? new ImageConsumerAccessor(ic, imageColorModel) : null;
    }

    public void setDimensions(int width, int height) {
      consumer.setDimensions(width, height);
    }

    public void setHints(int hintflags) {
      consumer.setHints(hintflags);
    }

    public void setPixels(
        int x, int y, int w, int h, ColorModelStruct model, byte[] pixels, int off, int scansize) {
      // The color model is rebuilt from the struct on every call; pixels, off and scansize pass
      // through untouched.
      ColorModel guestModel = ColorModelSupport.fromStruct(model);
      consumer.setPixels(x, y, w, h, guestModel, pixels, off, scansize);
    }

    public void setPixels(
        int x, int y, int w, int h, ColorModelStruct model, int[] pixels, int off, int scansize) {
      ColorModel guestModel = ColorModelSupport.fromStruct(model);
      consumer.setPixels(x, y, w, h, guestModel, pixels, off, scansize);
    }

    public void imageComplete(int status) {
      consumer.imageComplete(status);
    }
  }

  @ExitHookFor(
      override = false,
      method = "java/awt/image/BufferedImage.getSource()Ljava/awt/image/ImageProducer;")
  public static ImageProducer getSource(Tag tag, BufferedImage image, ImageProducer returnValue) {
    // An image without a backend keeps the producer the original getSource returned.
    if (!GuestImageConverters.hasBackend(image)) {
      return returnValue;
    }

    BufferedImageBackend imageBackend = GuestImageConverters.getBackendFor(image);
    // Because the producer is cached on the backend, repeated getSource calls on one image return
    // the same object.
    ImageProducer result = (ImageProducer) imageBackend.getGuestProducer();
    if (result == null) {
      result = new TempImageProducer(imageBackend.getSource(), image.getColorModel());
      imageBackend.setGuestProducer(result);
    }
    return result;
  }
}
