/*
 * Stands in for three natives of sun.awt.image.BufImgSurfaceData on Oracle runtimes 4 through 8
 * under Linux, Solaris and Windows. Each hook has an empty body, so calling the native leaves no
 * effect.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.image.IndexColorModel;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;

@Inaccessible
public class BufImgSurfaceData {

  /**
   * The descriptor (J)V names a native taking one long and returning void; the receiver slot is
   * typed as Class rather than as an instance.
   */
  @MethodHookFor(
    override = false,
    method = "sun/awt/image/BufImgSurfaceData.freeNativeICMData(J)V",
    jre = {
      JREInfo.ORACLE_4,
      JREInfo.ORACLE_5,
      JREInfo.ORACLE_6,
      JREInfo.ORACLE_7,
      JREInfo.ORACLE_8
    },
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
  )
  public static void freeNativeICMData(Tag __tag, Class<?> __this, long pData) {
    // TODO: class 'sun/awt/image/BufImgSurfaceData' 
    // native 'freeNativeICMData' is not yet supported
  }

  /**
   * Both class arguments, the color model class and its color-data class, are accepted and
   * ignored.
   */
  @MethodHookFor(
    override = false,
    method = "sun/awt/image/BufImgSurfaceData.initIDs(Ljava/lang/Class;Ljava/lang/Class;)V",
    jre = {
      JREInfo.ORACLE_4,
      JREInfo.ORACLE_5,
      JREInfo.ORACLE_6,
      JREInfo.ORACLE_7,
      JREInfo.ORACLE_8
    },
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
  )
  public static void initIDs(Tag __tag, Class<?> __this, Class ICM, Class ICMColorData) {
    // the native call is replaced by a no-op
  }

  /**
   * The six ints in the descriptor map in order to offset, bitoffset, width, height, pixStr and
   * scanStr. Here the receiver is the surface-data object itself, not its Class.
   */
  @MethodHookFor(
    override = false,
    method = "sun/awt/image/BufImgSurfaceData.initRaster(Ljava/lang/Object;IIIIIILjava/awt/image/IndexColorModel;)V",
    jre = {
      JREInfo.ORACLE_4,
      JREInfo.ORACLE_5,
      JREInfo.ORACLE_6,
      JREInfo.ORACLE_7,
      JREInfo.ORACLE_8
    },
    os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS}
  )
  public static void initRaster(
      Tag __tag,
      sun.awt.image.BufImgSurfaceData __this,
      Object theArray,
      int offset,
      int bitoffset,
      int width,
      int height,
      int pixStr,
      int scanStr,
      IndexColorModel icm) {
    // the native call is replaced by a no-op
  }
}
