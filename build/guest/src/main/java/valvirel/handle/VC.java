package valvirel.handle;

import sylara.unsafe.Inaccessible;

import java.util.Properties;

import valvirel.core.env.KeepClassMember;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.SystemBackend;

/**
 * The guest side of the virtual container: keeps the container reference that the host hands over
 * at boot (HostInit calls __vc_init before the boot classes are initialised), so guest classes can
 * attach their backends to their own container, and adds the container's share of the system
 * properties.
 */
@Inaccessible
public final class VC
{
   private static ContainerReference containerReference;

   private VC()
   {
   }

   /**
    * Called once by the host, by reflection, with the container of this guest class library.
    */
   @KeepClassMember
   public static void __vc_init(Object containerRef)
   {
      containerReference = (ContainerReference) containerRef;
   }

   public static ContainerReference getContainerReference()
   {
      return containerReference;
   }

   /**
    * The host backend that the guest classes attach to is the container reference itself.
    */
   public static ContainerReference getAttachedBackend()
   {
      return containerReference;
   }

   /**
    * Adds the properties that this container shares with the host (their current host values) and
    * the container's class path to the guest's system properties.
    */
   public static void initProperties(Properties properties)
   {
      String[] shared = SystemBackend.getSharedPropertyArray();
      for (int i = 0; i < shared.length; i++)
      {
         String value = SystemBackend.getHostProperty(shared[i]);
         if (value != null)
         {
            properties.put(shared[i], value);
         }
      }
      properties.put("java.class.path", SystemBackend.getClassPathString());
   }
}
