/*
 * Wraps a GraphicsConfiguration, forwarding each query to it and returning the host's own result
 * objects. It also carries a defaultConfig flag that the wrapper only stores.
 * GraphicsDeviceBackend.getConfigurations sets that flag on the wrapper for its device's default
 * configuration.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.BufferCapabilities;
import java.awt.GraphicsConfiguration;
import java.awt.ImageCapabilities;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.ColorModel;

/**
 * Host backend wrapper for GraphicsConfiguration 
 *
 */
@Inaccessible
public 
final
class GraphicsConfigurationBackend
{
 /**
  * Package-private, so other backends in this package can reach the wrapped configuration
  * directly.
  */
 GraphicsConfiguration hostConfiguration;

 /**
  * False unless set after construction; nothing here derives it from the host configuration.
  */
 private
 boolean defaultConfig;

 GraphicsConfigurationBackend( GraphicsConfiguration conf )
  {
   hostConfiguration = conf;
  }

 public
 ColorModel getColorModel()
  {
   return hostConfiguration.getColorModel();
  }

 public
 ColorModel getColorModel( int transparency )
  {
   return hostConfiguration.getColorModel( transparency );
  }

 public AffineTransform getDefaultTransform()
  {
   return hostConfiguration.getDefaultTransform();
  }

 public AffineTransform getNormalizingTransform()
  {
   return hostConfiguration.getNormalizingTransform();
  }

 public
 Rectangle getBounds()
  {
   return hostConfiguration.getBounds();
  }

 public
 BufferCapabilities getBufferCapabilities()
  {
   return hostConfiguration.getBufferCapabilities();
  }

 public
 ImageCapabilities getImageCapabilities()
  {
   return hostConfiguration.getImageCapabilities();
  }

 public
 boolean isDefaultConfig()
  {
   return defaultConfig;
  }

 public
 void setDefaultConfig( boolean defaultConfig )
  {
   this.defaultConfig = defaultConfig;
  }
}
