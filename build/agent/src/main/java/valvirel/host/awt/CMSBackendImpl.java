package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.image.BufferedImage;

import sun.java2d.cmm.ColorTransform;

/**
 * This class decouples implementation details of the 
 * underlying CMS from the configuration of the CMS.
 * 
 * In this case, the host transform ID is the hash code
 * of the host ColorTransform.
 */
@Inaccessible
public final class CMSBackendImpl extends CMMBackend  {

  // Package visibility CTOR
  CMSBackendImpl() { } 
  
  // <!-- Specific implementation --> 
  @Override
  long getTransformID(ColorTransform hostTransform) {
    // The int hash code is widened to long. Hash codes need not be unique, so two transforms can
    // report the same ID.
    return hostTransform.hashCode();
  }

  /**
   * Both arguments are cast to BufferedImage, so any other type throws ClassCastException, while
   * null passes the cast unchanged.
   */
  public void colorConvert(final long handle, Object hostSrcImage, Object hostDstImage) { 
    final ColorTransform hostTransform = lookupHostTransform(handle);
    hostTransform.colorConvert((BufferedImage) hostSrcImage, (BufferedImage) hostDstImage);
  }
  
  @Override
  public short[] colorConvert(final long handle, short[] src, short[] dest) {
    final ColorTransform hostTransform = lookupHostTransform(handle);
    return hostTransform.colorConvert(src, dest);
  }
  
  @Override
  public byte[] colorConvert(final long handle, byte[] src, byte[] dest) {
    final ColorTransform hostTransform = lookupHostTransform(handle);
    return hostTransform.colorConvert(src, dest);
  }
  
  // <!-- Specific implementation --> 

}
