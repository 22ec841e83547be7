package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.image.BufferedImage;

/**
 * Implements the java.awt.image.BufferedImage methods
 * to be accessed by the prime core.
 */
@Inaccessible
public final class BufferedImageBackend {

  // Host backend;
  private final BufferedImage hostImage;

  // Guest access to the image producer, not needed in host
  private Object guestImageProducer;

  // Host backend for raster access, created on first request
  private RasterBackend rasterBackend;

  // Graphics environment backend handed to created graphics
  private final GraphicsEnvironmentBackend envBackend;

  // Friend visibility CTOR
  BufferedImageBackend(GraphicsEnvironmentBackend backend, BufferedImage img) {
    hostImage = img;
    envBackend = backend;
  }

  /**
   * The returned object is the host ColorModel itself.
   */
  public Object getColorModel() {
    return hostImage.getColorModel();
  }

  /**
   * Created on first request and reused afterwards, so every caller shares one RasterBackend over
   * the host raster.
   */
  public RasterBackend getRaster() {
    if (rasterBackend == null) {
      rasterBackend = new RasterBackend(hostImage.getRaster());
    }
    return rasterBackend;
  }

  public boolean isAlphaPremultiplied() {
    return hostImage.isAlphaPremultiplied();
  }

  /**
   * Each call creates a new host Graphics2D and a new wrapper that shares this image's environment
   * backend.
   */
  public final Graphics2DBackend createGraphics() {
    return new Graphics2DBackend(hostImage.createGraphics(), envBackend);
  }

  // Retrieves the Host reference from which the image is created.
  public Object getHostImageRef() { return hostImage; }

  // Internal
  BufferedImage getHostImage() { return hostImage; }

  public int getWidth() { return hostImage.getWidth(); }
  public int getHeight() { return hostImage.getHeight(); }
  public int getType() { return hostImage.getType(); }

  /**
   * A new wrapper is built on every call, so two results are not identical.
   */
  public ImageProducerBackend getSource() {
    return new ImageProducerBackend(hostImage.getSource());
  }

  public void setGuestProducer(Object ref) { guestImageProducer = ref; }

  public Object getGuestProducer() { return guestImageProducer; }

  public int getRGB(int x, int y) { return hostImage.getRGB(x, y); }
}
