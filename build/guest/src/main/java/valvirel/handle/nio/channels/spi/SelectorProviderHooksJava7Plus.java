/*
 * Hooks the Java 7+ `openDatagramChannel(ProtocolFamily)` overload so that it creates a guest
 * datagram channel over a host backend opened for the requested family, in the same way as the
 * no-argument form.
 */
package valvirel.handle.nio.channels.spi;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.ProtocolFamily;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.handle.nio.channels.DatagramChannelImplJava4Plus;
import valvirel.handle.nio.channels.DatagramChannelImplJava7Plus;
import valvirel.host.nio.channels.DatagramChannelBackend;

import sun.nio.ch.SelectorProviderImpl;

@Inaccessible
public class SelectorProviderHooksJava7Plus {

  @MethodHookFor(override = false, method = "sun/nio/ch/SelectorProviderImpl.openDatagramChannel(Ljava/net/ProtocolFamily;)Ljava/nio/channels/DatagramChannel;")
  public static DatagramChannel openDatagramChannel(Tag tag, SelectorProviderImpl impl, ProtocolFamily family) throws IOException {
    // The family reaches the backend as its `StandardProtocolFamily` ordinal, `INET` giving 0 and
    // `INET6` giving 1; a `ProtocolFamily` that is not a `StandardProtocolFamily` fails the cast
    // with `ClassCastException`.
    DatagramChannelBackend backend = DatagramChannelBackend.openDatagramChannel(((StandardProtocolFamily) family).ordinal());
    // The shared factory is expected to return the Java 7+ subclass here, or the cast fails.
    DatagramChannelImplJava7Plus datagramImpl = (DatagramChannelImplJava7Plus) DatagramChannelImplJava4Plus.newInstance(impl);
    datagramImpl.setAttachedBackend(backend);
    return datagramImpl;
  }
}
