/*
 * Replaces the JDK's default selector provider and its factory methods, so that every NIO channel,
 * pipe and selector it opens is a guest object wrapped around a freshly opened host backend.
 * `provider` stands in for `DefaultSelectorProvider.create` and returns one cached instance. Its
 * class is `PollSelectorProvider` when the host file system is Unix-like and
 * `WindowsSelectorProvider` otherwise. Each `open*` hook first opens the backend, which can fail
 * with `IOException` before any guest object exists, and then builds the guest channel from that
 * backend and the calling provider. `inheritedChannel` reports no inherited channel.
 */
package valvirel.handle.nio.channels.spi;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.nio.channels.DatagramChannelImplJava4Plus;
import valvirel.handle.nio.channels.PipeImpl;
import valvirel.handle.nio.channels.SelectorImpl;
import valvirel.handle.nio.channels.ServerSocketChannelImplJava4Plus;
import valvirel.handle.nio.channels.SocketChannelImplJava4Plus;
import valvirel.host.io.FileBackend;
import valvirel.host.nio.channels.DatagramChannelBackend;
import valvirel.host.nio.channels.PipeBackend;
import valvirel.host.nio.channels.SelectorImplBackend;
import valvirel.host.nio.channels.ServerSocketChannelBackend;
import valvirel.host.nio.channels.SocketChannelBackend;

import sun.nio.ch.SelectorProviderImpl;

@Inaccessible
public class SelectorProviderHooks {

  /**
   * `volatile`, so a provider published by one thread is seen by the others without locking.
   */
  private volatile static SelectorProvider provider = null;
  /**
   * The provider class is chosen once, when this class initialises, from the host file system
   * type.
   */
  private static final ObjectAccess<SelectorProvider> SELECTOR_PROVIDER = new ObjectAccess<SelectorProvider>(BuiltInSelfTest.IO,
      (FileBackend.isUnixFileSystem()) ? "sun/nio/ch/PollSelectorProvider" : "sun/nio/ch/WindowsSelectorProvider");

  private static SelectorProvider newProvider() {
    // The instance comes from `ObjectAccess` rather than from a constructor call written here.
    return SELECTOR_PROVIDER.allocateInstance();
  }

  @MethodHookFor(override = false, method = "sun/nio/ch/DefaultSelectorProvider.create()Ljava/nio/channels/spi/SelectorProvider;", jre = { JREInfo.ORACLE_4,
      JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 }, os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
  public static SelectorProvider provider(Tag tag, Class<?> clazz) {
    // The first call creates the provider, and later calls return the cached one; `tag` and
    // `clazz` are not used.
    if (provider == null) {
      provider = newProvider();
    }

    return provider;
  }

  @MethodHookFor(override = false, method = "sun/nio/ch/SelectorProviderImpl.openDatagramChannel()Ljava/nio/channels/DatagramChannel;")
  public static DatagramChannel openDatagramChannel(Tag tag, SelectorProviderImpl impl) throws IOException {
    DatagramChannelBackend backend = DatagramChannelBackend.openDatagramChannel();
    // The cast requires the factory to return a `DatagramChannelImplJava4Plus`; the backend is
    // attached afterwards, so the channel has no backend until the next line.
    DatagramChannelImplJava4Plus datagramImpl = (DatagramChannelImplJava4Plus) DatagramChannelImplJava4Plus.newInstance(impl);
    datagramImpl.setAttachedBackend(backend);
    return datagramImpl;
  }

  @MethodHookFor(override = false, method = "sun/nio/ch/SelectorProviderImpl.openPipe()Ljava/nio/channels/Pipe;")
  public static Pipe openPipe(Tag tag, SelectorProviderImpl impl) throws IOException {
    PipeBackend backend = PipeBackend.openPipe();
    // One backend serves both ends of the pipe, which reach it through their own
    // `getAttachedBackend`.
    PipeImpl pipeImpl = new PipeImpl(impl);
    pipeImpl.setAttachedBackend(backend);
    return pipeImpl;
  }

  @MethodHookFor(override = false, method = "sun/nio/ch/PollSelectorProvider.openSelector()Ljava/nio/channels/spi/AbstractSelector;")
  public static AbstractSelector openSelectorUnix(Tag tag, SelectorProviderImpl impl) throws IOException {
    // The Unix and Windows `openSelector` hooks are identical: each opens a selector backend for
    // `impl` and wraps it in `SelectorImpl`.
    SelectorImplBackend backend = SelectorImplBackend.openSelector(impl);
    return new SelectorImpl(impl, backend);
  }

  @MethodHookFor(override = false, method = "sun/nio/ch/WindowsSelectorProvider.openSelector()Ljava/nio/channels/spi/AbstractSelector;")
  public static AbstractSelector openSelectorWindows(Tag tag, SelectorProviderImpl impl) throws IOException {
    SelectorImplBackend backend = SelectorImplBackend.openSelector(impl);
    return new SelectorImpl(impl, backend);
  }

  @MethodHookFor(override = false, method = "sun/nio/ch/SelectorProviderImpl.openServerSocketChannel()Ljava/nio/channels/ServerSocketChannel;")
  public static ServerSocketChannel openServerSocketChannel(Tag tag, SelectorProviderImpl impl) throws IOException {
    ServerSocketChannelBackend backend = ServerSocketChannelBackend.openServerSocketChannel();
    // Unlike datagram channels and pipes, the backend goes to the factory directly instead of
    // being attached after construction.
    return ServerSocketChannelImplJava4Plus.newInstance(backend, impl);
  }

  @MethodHookFor(override = false, method = "sun/nio/ch/SelectorProviderImpl.openSocketChannel()Ljava/nio/channels/SocketChannel;")
  public static SocketChannel openSocketChannel(Tag tag, SelectorProviderImpl impl) throws IOException {
    SocketChannelBackend backend = SocketChannelBackend.openSocketChannel();
    return SocketChannelImplJava4Plus.newInstance(backend, impl, false);
  }

  @MethodHookFor(override = false, method = "sun/nio/ch/PollSelectorProvider.inheritedChannel()Ljava/nio/channels/Channel;")
  public static Channel inheritedChannel(Tag tag, SelectorProviderImpl impl) throws IOException {
    // With no channel reported, `System.inheritedChannel` gives callers null on the providers this
    // hook covers.
    return null;

  }

}
