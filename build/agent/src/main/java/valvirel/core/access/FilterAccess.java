package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;

/**
 * Filter.doFilter on filters passed as Object, resolved by JVM descriptor.
 */
public class FilterAccess extends Access {

  private static FilterAccess access;

  public static void install(final FilterAccess impl) {
    checkInstall(access, impl);
    access = impl;
  }

  public static FilterAccess get() {
    return access;
  }

  final MegamorphicMethod doFilter = new MegamorphicMethod("javax/servlet/Filter.doFilter(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V");

  public void doFilter(final Object filter, final Object request, final Object response, final Object filterChain) {
    doFilter.invoke(filter, request, response, filterChain);
  }
}
