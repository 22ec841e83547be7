/*
 * Wraps a GraphicsEnvironment, usually the local one obtained through attachToPrime. It turns the
 * environment's screen devices and fonts into wrapper objects or plain values. It also owns two
 * caches, one for shapes and one for paints, created with the backend. Their getters hand them out
 * by reference, so every caller of one backend shares the same two caches.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Locale;

import valvirel.core.cache.LRUCache;
import valvirel.core.cache.PairCache;

/**
 * Host backend wrapper for GraphicsEnvironment 
 *
 */
@Inaccessible
public 
final
class GraphicsEnvironmentBackend
{
 GraphicsEnvironment hostEnvironment;

 PairCache shapeCache;

 PairCache paintCache;

 GraphicsEnvironmentBackend( GraphicsEnvironment env )
  {
   hostEnvironment = env;
   // Each backend gets new caches, so every attachToPrime call starts with empty ones.
   shapeCache = new LRUCache( 128 );
   paintCache = new LRUCache( 128 );
  }

 public 
 PairCache getShapeCache()
  {
   return shapeCache;
  }

 public 
 PairCache getPaintCache()
  {
   return paintCache;
  }

 public 
 String[] getInstalledFontFamilyNames( String language, String country, String variant )
  {
   // Builds the Locale from its three parts. getAvailableFontFamilyNames with three arguments does
   // the same.
   return hostEnvironment.getAvailableFontFamilyNames( new Locale( language, country, variant ) );
  }

 public
 Object[][] getAllFonts()
  {
   Font[] allFonts = hostEnvironment.getAllFonts();
   // Each row holds [name, style, size] as String, Integer, Integer. For example, a bold 12-point
   // font gives {name, Integer(Font.BOLD), Integer(12)}.
   Object[][] raw = new Object[allFonts.length][3];
   Font font;
   for( int i = 0; i < allFonts.length; i ++ )
    {
     font = allFonts[i];
     raw[i][0] = font.getName();
     raw[i][1] = new Integer( font.getStyle() );
     raw[i][2] = new Integer( font.getSize() );
    }
   return raw;
  }

 public
 static
 GraphicsEnvironmentBackend attachToPrime()
  {
   // A new wrapper, with new caches, is created on every call.
   return new GraphicsEnvironmentBackend( GraphicsEnvironment.getLocalGraphicsEnvironment() );
  }

 public 
 GraphicsDeviceBackend[] getScreenDevices()
  {
   GraphicsDevice[] devs = hostEnvironment.getScreenDevices();
   // The default device is fetched once and matched by reference identity. Only that exact
   // instance gets its defaultDevice flag set, and the result array keeps the host's device order.
   GraphicsDevice gd, defaultDev = hostEnvironment.getDefaultScreenDevice();
   GraphicsDeviceBackend[] backends = new GraphicsDeviceBackend[devs.length];
   for( int i = 0, count = devs.length; i < count; i++ )
    {
     if( (gd = devs[i]) == defaultDev )
      (backends[i] = new GraphicsDeviceBackend( gd )).setDefaultDevice( true );
     else
      backends[i] = new GraphicsDeviceBackend( gd );
    }
   return backends;
  }

 public 
 String[] getAvailableFontFamilyNames()
  {
   return hostEnvironment.getAvailableFontFamilyNames();
  }

 public 
 String[] getAvailableFontFamilyNames( String lang, String country, String var )
  {
   return hostEnvironment.getAvailableFontFamilyNames( new Locale( lang, country, var ) );
  }

 public 
 Point getCenterPoint()
  {
   return hostEnvironment.getCenterPoint();
  }

 public 
 Rectangle getMaximumWindowBounds()
  {
   return hostEnvironment.getMaximumWindowBounds();
  }
}
