package valvirel.host.awt;

import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;

import valvirel.core.config.BuiltInSelfTest;

/**
 * The class to keep a reference of the host and guest color models,
 * as well as produce the cached data sets, to be used by the guest
 * side while creating the raster data.
 */
public abstract class ColorModelStruct {

  // The references to the host and guest side representation 
  // of the color model.
  private ColorModel hostColorModel; 
  private Object guestColorModel;

  // Object initializer
  ColorModelStruct(ColorModel hostModel) { hostColorModel = hostModel; }
  
  // Identity checking (no equals()!)
  public boolean isHostColorModel(Object model) {
    // Identity:
    return hostColorModel == model;
  }
  
  public boolean isGuestColorModel(Object model) {
    // Identity:
    return guestColorModel == model;
  }
  
  public boolean hasGuestColorModel() { return guestColorModel != null; }
  
  public boolean hasHostColorModel() { return hostColorModel != null; }
  
  public Object getGuestColorModel() { return guestColorModel; }
  
  public Object getHostColorModel() { return hostColorModel; }
  
  public void setGuestColorModel(Object model) { guestColorModel = model; }
  
  /**
   * Throws ClassCastException for anything that is not a ColorModel; null is accepted.
   */
  public void setHostColorModel(Object model) { hostColorModel = (ColorModel)model; }

  // Builds the structure of a host color model to be passed to prime.
  static ColorModelStruct toStruct(ColorModel model) {
    // A null model gives a null struct instead of a fallback.
    if (model == null) { return null; }
    if (model instanceof IndexColorModel) {
      return new IndexColorModelStruct((IndexColorModel)model); 
    }
    if (model instanceof ComponentColorModel) {
      return new ComponentColorModelStruct((ComponentColorModel)model);
    }
    if (model instanceof DirectColorModel) {
      return new DirectColorModelStruct((DirectColorModel)model);
    }
    // ColorModel.getRGBdefault is a DirectColorModel, so this cast holds; the result no longer
    // describes the given model.
    BuiltInSelfTest.AWT.
        failIfEnabled("Unsupported host color model type '"+model+"'");
    // Fall back to the default RGB model
    return 
      new DirectColorModelStruct((DirectColorModel) 
          ColorModel.getRGBdefault());
  }
  
  public static final class DirectColorModelStruct extends ColorModelStruct {
    
    // All the information used to create a DirectColorModel
    public final int colorSpaceType;
    public final int bits;
    public final int rmask;
    public final int gmask;
    public final int bmask;
    public final int amask;
    public final boolean isAlphaPremultiplied;
    public final int transferType;
    
    DirectColorModelStruct(DirectColorModel model) {
      super(model);
      colorSpaceType = 
          HostImageConverters.getColorSpaceType(model.getColorSpace());
      bits = model.getPixelSize();
      rmask = model.getRedMask();
      gmask = model.getGreenMask();
      bmask = model.getBlueMask();
      amask = model.getAlphaMask();
      isAlphaPremultiplied = model.isAlphaPremultiplied();
      transferType = model.getTransferType();
    }
  }

  public static final class ComponentColorModelStruct extends ColorModelStruct {
    
    // All the information used to create a ComponentColorModel
    public final int colorSpaceType;
    public final int[] bits;
    public final boolean hasAlpha;
    public final boolean isAlphaPremultiplied;
    public final int transparency;
    public final int transferType;
    
    ComponentColorModelStruct(ComponentColorModel model) {
      super(model);
      colorSpaceType = 
          HostImageConverters.getColorSpaceType(model.getColorSpace());
      bits = model.getComponentSize();
      hasAlpha = model.hasAlpha();
      isAlphaPremultiplied = model.isAlphaPremultiplied();
      transparency = model.getTransparency();
      transferType = model.getTransferType();
    }
  }
  
  public static final class IndexColorModelStruct extends ColorModelStruct {
    
    // All the information used to create a IndexColorModel
    public final int bits;
    public final int size;
    public final int[] cmap;
    public final int start;
    public final int transferType;
    public final byte[] validBits;
    
    IndexColorModelStruct(IndexColorModel model) {
      super(model);
      bits = model.getPixelSize();
      size = model.getMapSize();
      // Sized to the map size so that getRGBs fills every entry; for a map of 256 colors, 256 ints
      // are read.
      cmap = new int[model.getMapSize()];
      model.getRGBs(cmap);
      // Always 0, because cmap is copied from index 0 of the host map.
      start = 0;
      transferType = model.getTransferType();
      if (!model.isValid()) {
        // The BigInteger is stored as its big-endian two's-complement bytes.
        validBits = model.getValidPixels().toByteArray();
      } else {
        validBits = null;
      }
    }
  }
  
}
