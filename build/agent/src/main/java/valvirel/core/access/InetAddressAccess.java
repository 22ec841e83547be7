package valvirel.core.access;

import java.net.InetAddress;
import java.net.UnknownHostException;

import valvirel.core.utils.MegamorphicMethod;

/**
 * InetAddress operations on addresses passed as Object.
 */
public class InetAddressAccess extends Access {

  private static InetAddressAccess access;

  public static void install(final InetAddressAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static InetAddressAccess get() {
    return access;
  }

  /** The private reverse lookup behind InetAddress.getHostName, reached by its JVM descriptor. */
  final MegamorphicMethod<String> getHostFromNameService = new MegamorphicMethod<String>(getPlatformLoader(),
      "java/net/InetAddress.getHostFromNameService(Ljava/net/InetAddress;Z)Ljava/lang/String;");

  public Object getByName(final String host) throws UnknownHostException {
    return InetAddress.getByName(host);
  }

  public Object[] getAllByName(final String host) throws UnknownHostException {
    return InetAddress.getAllByName(host);
  }

  public String getHostAddress(final Object inetAddress) {
    return ((InetAddress) inetAddress).getHostAddress();
  }

  public String getCanonicalHostName(final Object inetAddress) throws UnknownHostException {
    return ((InetAddress) inetAddress).getCanonicalHostName();
  }

  public String getHostFromNameService(final Object inetAddress, final boolean checkSecurityManagerConnect) {
    return getHostFromNameService.invokeString(null, inetAddress, checkSecurityManagerConnect);
  }
}
