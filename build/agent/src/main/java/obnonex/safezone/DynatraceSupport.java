package obnonex.safezone;

import java.lang.reflect.InvocationHandler;

/**
 * Holds the container's handler of Dynatrace commands for the guest. It sits with the start-up
 * classes so that the host side finds it without a class loader; the host's Dynatrace support
 * hands the handler over once the guest agent is up.
 */
final class DynatraceSupport {

  private static volatile InvocationHandler guestHandler;

  private DynatraceSupport() {}

  static void init(final InvocationHandler handler) {
    guestHandler = handler;
  }
}
