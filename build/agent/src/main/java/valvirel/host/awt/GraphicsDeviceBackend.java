/*
 * Wraps a GraphicsDevice, forwarding its queries and building a GraphicsConfigurationBackend for
 * each of its configurations. It carries a defaultDevice flag that
 * GraphicsEnvironmentBackend.getScreenDevices sets for the environment's default screen.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;

/**
 * Host backend wrapper for GraphicsDevice 
 *
 */
@Inaccessible
public 
final
class GraphicsDeviceBackend
{
 /**
  * Package-private, so other backends in this package can reach the wrapped device directly.
  */
 GraphicsDevice hostDevice;

 /**
  * False unless set after construction.
  */
 private
 boolean defaultDevice;

 GraphicsDeviceBackend( GraphicsDevice dev )
  {
   hostDevice = dev;
  }

 public
 int getType()
  {
   return hostDevice.getType();
  }

 public
 String getIDstring()
  {
   return hostDevice.getIDstring();
  }

 public
 GraphicsConfigurationBackend[] getConfigurations()
  {
   GraphicsConfiguration[] confs = hostDevice.getConfigurations();
   GraphicsConfigurationBackend[] backends = new GraphicsConfigurationBackend[confs.length];
   // The default configuration is fetched once before the loop and reused for every comparison.
   GraphicsConfiguration gc, defaultConfig = hostDevice.getDefaultConfiguration();
   for( int i = 0, count = confs.length; i < count; i++ )
    {
     // The comparison uses reference identity (==), so only the exact default instance gets
     // flagged. An equal but distinct configuration object stays unflagged. The result array keeps
     // the host's configuration order.
     if( (gc = confs[i]) == defaultConfig )
      (backends[i] = new GraphicsConfigurationBackend( gc )).setDefaultConfig( true );
     else
      backends[i] = new GraphicsConfigurationBackend( gc );
    }
   return backends;
  }

 public
 boolean isFullScreenSupported()
  {
   return hostDevice.isFullScreenSupported();
  }

 public
 boolean isDisplayChangeSupported()
  {
   return hostDevice.isDisplayChangeSupported();
  }

 public
 int getAvailableAcceleratedMemory()
  {
   return hostDevice.getAvailableAcceleratedMemory();
  }

 public 
 boolean isDefaultDevice()
  {
   return defaultDevice;
  }

 public
 void setDefaultDevice(boolean defaultDevice)
  {
   this.defaultDevice = defaultDevice;
  }
}
