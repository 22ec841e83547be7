/*
 * Completes the channel for Java 7 and later by adding remote-address lookup, input and output
 * shutdown, bind, and socket options, each forwarded to the inherited attachedBackend after the
 * usual closed checks. Options are converted by StandardSocketOptionsMarshalling between
 * SocketOption objects and the backend's enum and value structs. The supported-option set is read
 * from the backend when the object is built and then cached as an unmodifiable set.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.channels.AlreadyBoundException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.handle.net.InetAddressHandle;
import valvirel.handle.net.StandardSocketOptionsMarshalling;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.StandardSocketOptionsEnum;
import valvirel.host.nio.channels.SocketChannelBackend;

import sun.nio.ch.SelectorProviderImpl;

@KeepClass
public final class SocketChannelImplJava7Plus extends SocketChannelImplJava4Plus {
    /**
     * Shadows the superclass field of the same name; the constructor copies super.fdVal so both
     * hold the backend's value.
     */
    @KeepClassMember
    public int fdVal = -1;

    /**
     * The set of options supported by the backend.
     */
    @Inaccessible
    private Set<SocketOption<?>> defaultOptions;

    /**
     * Private, and reached through SocketChannelImplJava4Plus.newInstance, whose constructor
     * descriptor names this class on a Java 7 or later JRE.
     */
    @Inaccessible
    private SocketChannelImplJava7Plus(
        SocketChannelBackend backend,
        SelectorProviderImpl provider,
        boolean connected)
    {
        super(backend, provider, connected);
        this.fdVal = super.fdVal;
        // SocketOption specific fields
        this.defaultOptions = getDefaultOptions();
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public SocketAddress getRemoteAddress() throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }

        // Returns null when the backend's remote address converts to null.
        InetAddress ia = InetAddressHandle.fromStruct(attachedBackend.getRemoteAddress());
        return ia == null ? null : new InetSocketAddress(ia, attachedBackend.getRemotePort());
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public SocketChannel shutdownInput() throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }
        attachedBackend.shutdownInput();
        return this;
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public SocketChannel shutdownOutput() throws IOException {

        if (closed) {
            throw new ClosedChannelException();
        }
        attachedBackend.shutdownOutput();
        return this;
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public SocketChannel bind(SocketAddress local) throws IOException {
        if (closed) {
            throw new ClosedChannelException();
        }
        // Checks run in this order: closed, then pending connect, then already bound;
        // getLocalAddress is non-null once a local address exists.
        if (isConnectionPending()) {
            throw new ConnectionPendingException();
        }

        if (getLocalAddress() != null) {
            throw new AlreadyBoundException();
        }

        InetSocketAddress isa = (local == null) ? null : checkAddress(local);
        InetAddress ia = (isa == null) ? null : isa.getAddress();

        // A null local address becomes a null struct and port -1 for the backend, with
        // checkListen(0); for example, bind to port 8080 calls checkListen(8080) and passes 8080.
        int port = (isa == null) ? -1 : isa.getPort();
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            if (isa == null) {
                sm.checkListen(0);
            } else {
                sm.checkListen(port);
            }
        }

        InetAddressStruct struct = ia == null ? null : InetAddressHandle.toStruct(ia);
        attachedBackend.bind(struct, port);

        // An existing socket view is marked bound per the backend and told to refresh its local
        // and remote info.
        if (socket != null) {
            PrivilegedAccessor.setBound(socket, isBound());
            socketImpl.setRefreshLocalInfo(true);
            socketImpl.setRefreshRemoteInfo(true);
        }
        return this;
    }

    @Inaccessible
    @KeepClassMember
    @Override
    @SuppressWarnings("unchecked")
    public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException {
        // There is no closed check; the option name is mapped to the backend enum and the value to
        // a struct.
        attachedBackend.setOption(
            StandardSocketOptionsMarshalling.toEnum(name),
            StandardSocketOptionsMarshalling.toValueStruct(name, value));
        return this;
    }

    @Inaccessible
    @KeepClassMember
    @Override
    public Set<SocketOption<?>> supportedOptions() {
        // cache default options
        if (defaultOptions == null) {
            // Normally already filled by the constructor; it is only recomputed here if it is
            // still null.
            defaultOptions = getDefaultOptions();
        }
        return defaultOptions;
    }

    @Inaccessible
    private Set<SocketOption<?>> getDefaultOptions() {
        // Each backend enum is converted to a SocketOption; duplicates collapse in the HashSet,
        // and the result is wrapped so callers cannot modify it.
        StandardSocketOptionsEnum[] optionEnumArray = attachedBackend.supportedOptions();

        HashSet<SocketOption<?>> supportedOptions =
            new HashSet<SocketOption<?>>(optionEnumArray.length);

        // convert StandardSocketOptionsEnum array
        // into SocketOption<?> set
        for (StandardSocketOptionsEnum optionEnum : optionEnumArray) {
            supportedOptions.add(StandardSocketOptionsMarshalling.fromEnum(optionEnum));
        }

        return Collections.unmodifiableSet(supportedOptions);
    }

    @Inaccessible
    @KeepClassMember
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getOption(SocketOption<T> name) throws IOException {
        // The backend's value struct is converted back according to name, then cast to T
        // unchecked.
        return (T) StandardSocketOptionsMarshalling
            .fromValueStruct(name, attachedBackend.getOption(StandardSocketOptionsMarshalling.toEnum(name)));
    }
}
