/*
 * Static host startup helper. init rewrites the boot class path property, which is
 * sun.boot.class.path on Java 8 and earlier and java.class.path otherwise. The other two methods
 * supply the kernel classes to preload and a kernel class list fetched once from FTHelper and
 * cached. The constructor throws AgentInstantiationError, so the class is used only through its
 * static members.
 */
package valvirel.host;

import sylara.unsafe.Inaccessible;
import sylara.unsafe.Interrupt;

import java.io.File;

import valvirel.core.config.VMLog;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.ReentrantClass;
import valvirel.core.recompiler.ReentrantQueue;
import valvirel.core.utils.AgentInstantiationError;
import valvirel.host.io.FileBackend;
import valvirel.host.io.RandomAccessFileBackend;
import valvirel.host.jvc.Container;
import valvirel.host.jvc.ContainerThreadGroup;
import valvirel.host.lang.RuntimeBackend;
import valvirel.host.lang.SystemBackend;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.net.NetworkInterfaceBackend;
import valvirel.host.net.ServerSocketBackend;
import valvirel.host.net.SocketBackend;
import valvirel.host.util.concurrent.UnsafeBackend;
import valvirel.unsafe.FTHelper;

@Inaccessible
public final class HostProperties {

  /**
   * Filled on the first getKernelClassList call, after which the same array is returned.
   */
  private static String[] lunicoreClassList = null;

  private HostProperties() {
    throw new AgentInstantiationError();
  }

  static void init() {
    // Boot classpath filter: drops all .bin entries from the boot class path property.
    final String bootClassPathPropertyName =
      JREInfo.getHostInfo().isJava8Minus() ? "sun.boot.class.path" : "java.class.path";

    // The property must be set, because a null value fails at split.
    final String[] paths = System.getProperty(bootClassPathPropertyName).split(File.pathSeparator);
    String newPath = "";
    for (int i = 0; i < paths.length; i++) {
      if (!paths[i].endsWith(".bin")) {
        // A separator is added only once newPath is non-empty. For example "a.jar:b.bin:c.jar"
        // becomes "a.jar:c.jar". If every entry ends in ".bin", the property is set to an empty
        // string.
        newPath += (newPath.length() > 0 ? File.pathSeparator : "") + paths[i];
      }
    }
    System.setProperty(bootClassPathPropertyName, newPath);
  }

  /**
   * Returns the names of the kernel classes to preload.
   */
  static String[] getPreloadKernelClassList() {
      // Builds a new array on each call. Names come from class literals, so a renamed class is
      // still listed correctly.
      return new String[] {
      Container.ContainerExitStatus.class.getName(),
      ReentrantClass.class.getName(),
      ReentrantQueue.class.getName(),

      ClassLoaderBackend.class.getName(),
      HostThread.class.getName(),

      RuntimeBackend.class.getName(),
      SystemBackend.class.getName(),
      ThreadBackend.class.getName(),
      ContainerThreadGroup.class.getName(),

      FileBackend.class.getName(),
      RandomAccessFileBackend.class.getName(),
      SocketBackend.class.getName(),
      ServerSocketBackend.class.getName(),
      NetworkInterfaceBackend.class.getName(),

      UnsafeBackend.class.getName(),

      VMLog.class.getName(),
      Interrupt.class.getName(),

    };
  }

  public static String[] getKernelClassList() {
    if (lunicoreClassList == null) {
      lunicoreClassList = FTHelper.__get_LUNI_core_list();
    }

    return lunicoreClassList;
  }

}
