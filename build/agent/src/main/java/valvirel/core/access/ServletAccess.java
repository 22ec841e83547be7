/*
 * Calls Servlet.service on a servlet, request and response held as plain Objects, through a method
 * handle named only by a descriptor string, so no servlet type is referenced at compile time;
 * install sets the single instance that get returns.
 */
package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;

public class ServletAccess extends Access {

  private static ServletAccess access;

  public static void install(final ServletAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static ServletAccess get() {
    return access;
  }

  final MegamorphicMethod service = new MegamorphicMethod("javax/servlet/Servlet.service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V");

  public void service(final Object servlet, final Object request, final Object response) {
    service.invoke(servlet, request, response);
  }
}
