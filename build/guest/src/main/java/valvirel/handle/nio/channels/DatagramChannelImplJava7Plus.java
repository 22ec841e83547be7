/*
 * Implements the Java 7 additions to a datagram channel: bind, local and remote address queries,
 * multicast joins and socket options. It converts guest InetAddress, NetworkInterface and
 * SocketOption values into host structs and enums and forwards each call to the attached
 * DatagramChannelBackend. The backend arrives through setAttachedBackend, which also fills the
 * cached supported-option set, so it must be set before these methods run. Repeated joins that
 * produce an equal backend handle share one MembershipKey through keyMap. When a socket adaptor
 * exists, bind also copies the address and port the backend reports into its implementation.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.channels.AlreadyBoundException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.nio.channels.spi.SelectorProvider;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.handle.net.InetAddressHandle;
import valvirel.handle.net.NetworkInterfaceHandle;
import valvirel.handle.net.StandardSocketOptionsMarshalling;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.StandardSocketOptionsEnum;
import valvirel.host.nio.channels.DatagramChannelBackend;
import valvirel.host.nio.channels.MembershipKeyBackend;

@Inaccessible
@KeepClass
public final class DatagramChannelImplJava7Plus extends DatagramChannelImplJava4Plus {
    // ADDITIONAL FIELDS
    private Set<SocketOption<?>> defaultOptions;
    /**
     * Maps each backend membership handle to the MembershipKey already returned for it. Lookup
     * uses the handle's equals and hashCode, so a join that yields an equal handle gets the
     * earlier key back instead of a new one.
     */
    HashMap<MembershipKeyBackend, MembershipKey> keyMap = new HashMap<>();

    // CONSTRUCTOR AND PUBLIC METHODS
    private DatagramChannelImplJava7Plus(SelectorProvider provider) {
        super(provider);
    }

    @Override
    public void setAttachedBackend(DatagramChannelBackend attachedBackend) {
        super.setAttachedBackend(attachedBackend);
        // Filled here because getDefaultOptions reads attachedBackend and would throw
        // NullPointerException before it is set. supportedOptions recomputes the set only if this
        // has not run.
        defaultOptions = this.getDefaultOptions();
    }

    @Override
    @KeepClassMember
    public DatagramChannel bind(SocketAddress local) throws IOException {
        checkClosed();
        // Bound state is read from the backend: a non-null local address means the channel is
        // already bound, so a second bind throws AlreadyBoundException rather than rebinding.
        if(getLocalAddress() != null) {
            throw new AlreadyBoundException();
        }
        // A null argument is passed down as a null struct with port -1 rather than as a wildcard
        // address. For example, bind(null) ends in backend bind(null, -1), while an address with
        // port 5000 ends in bind(struct, 5000).
        InetSocketAddress isa = (local == null)
                               ? null
                               : checkAddress(local);
        InetAddress ia = (isa == null)
                          ? null
                          : isa.getAddress();
        int port = (isa == null)
                   ? -1
                   : isa.getPort();
        SecurityManager sm = System.getSecurityManager();
        if(sm != null) {
            // With no address requested, the listen permission is checked for port 0.
            if(isa == null) {
                sm.checkListen(0);
            } else {
                sm.checkListen(port);
            }
        }

        InetAddressStruct struct = (ia == null)
                                    ? null
                                    : InetAddressHandle.toStruct(ia);
        attachedBackend.bind(struct, port);
        // bound is set only after the backend call returns, so a failing host bind leaves it
        // unchanged.
        bound = true;
        if(socket != null) {
            PrivilegedAccessor.setBound(socket, true);
            // Address and port are read back from the socket implementation's backend rather than
            // taken from the requested values, so the adaptor reports what the host side holds
            // after binding.
            socketImpl.setLocalAddress(InetAddressHandle.fromStruct(socketImpl.
                                                                    getAttachedBackend().
                                                                    getLocalAddress()));
            socketImpl.setLocalPort(socketImpl.getAttachedBackend().getLocalPort());
        }
        return this;
    }

    @Override
    @KeepClassMember
    public SocketAddress getRemoteAddress() throws IOException {
        checkClosed();
        // A null struct from the backend maps to a null InetAddress, and the method then returns
        // null instead of throwing.
        InetAddress ia = InetAddressHandle.fromStruct(attachedBackend.getRemoteAddress());
        return (ia == null)
                ? null
                : new InetSocketAddress(ia, attachedBackend.getRemotePort());
    }

    @Override
    @KeepClassMember
    public MembershipKey join(InetAddress group, NetworkInterface interf) throws IOException {
        // The group check, the backend's group check and the security check all run before
        // checkClosed, so bad arguments are reported ahead of a closed-channel error.
        if(!group.isMulticastAddress()) {
            throw new IllegalArgumentException("Group not a multicast address");
        }
        attachedBackend.checkGroup(InetAddressHandle.toStruct(group));
        SecurityManager sm = System.getSecurityManager();
        if(sm != null) {
            sm.checkMulticast(group);
        }
        checkClosed();
        // When the backend returns a handle equal to one seen before, keyMap supplies the existing
        // key, so repeated joins of the same membership share one MembershipKey.
        MembershipKeyBackend backend = attachedBackend.join(InetAddressHandle.
                                                            toStruct(group),
                                                            NetworkInterfaceHandle.
                                                            toStruct(interf));
        // see if we already have it
        if(keyMap.containsKey(backend)) {
            return keyMap.get(backend);
        }
        // A null source marks this as an any-source membership.
        MembershipKey key = new MembershipKeyImpl(this, backend, group, interf, null);
        keyMap.put(backend, key);
        return key;
    }

    @Override
    @KeepClassMember
    public MembershipKey join(InetAddress group, NetworkInterface interf,
                              InetAddress source) throws IOException {
        if(!group.isMulticastAddress()) {
            throw new IllegalArgumentException("Group not a multicast address");
        }
        attachedBackend.checkGroup(InetAddressHandle.toStruct(group));
        // Source checks apply only when a source is given; a null source goes on to the backend in
        // whatever form toStruct gives it.
        if(source != null) {
            if(source.isAnyLocalAddress()) {
                throw new IllegalArgumentException("Source address is a wildcard address");
            }
            if(source.isMulticastAddress()) {
                throw new IllegalArgumentException("Source address is multicast address");
            }
            // Requires the same concrete address class. For example, an Inet4Address group with an
            // Inet6Address source is rejected.
            if(source.getClass() != group.getClass()) {
                throw new IllegalArgumentException("Source address is different type to group");
            }
        }
        SecurityManager sm = System.getSecurityManager();
        if(sm != null) {
            sm.checkMulticast(group);
        }
        checkClosed();
        MembershipKeyBackend backend = attachedBackend.join(InetAddressHandle.
                                                            toStruct(group),
                                                            NetworkInterfaceHandle.
                                                            toStruct(interf),
                                                            InetAddressHandle.
                                                            toStruct(source));
        // see if we already have it
        if(keyMap.containsKey(backend)) {
            return keyMap.get(backend);
        }
        MembershipKey key = new MembershipKeyImpl(this, backend, group, interf, source);
        keyMap.put(backend, key);
        return key;
    }

    @Override
    @KeepClassMember
    public <T> DatagramChannel setOption(SocketOption<T> name, T value) throws IOException {
        // Option and value are converted to the host enum and value struct and handed over in one
        // call; this side does no closed check and no value validation.
        attachedBackend.setOption(StandardSocketOptionsMarshalling.toEnum(name),
                                  StandardSocketOptionsMarshalling.
                                  toValueStruct(name, value));
        return this;
    }

    @Override
    @KeepClassMember
    public Set<SocketOption<?>> supportedOptions() {
        // Covers the case where setAttachedBackend has not filled the set; computing it then needs
        // a backend.
        if(defaultOptions == null) {
            defaultOptions = getDefaultOptions();
        }
        return defaultOptions;
    }

    // PRIVATE METHODS
    private Set<SocketOption<?>> getDefaultOptions() {
        // Builds the set once from the backend's option enums. An empty array yields an empty set.
        StandardSocketOptionsEnum[] optionEnumArray = attachedBackend.
                                                      supportedOptions();
        HashSet<SocketOption<?>> supportedOptions;
        supportedOptions = new HashSet<>(optionEnumArray.length);
        for(StandardSocketOptionsEnum optionEnum : optionEnumArray) {
            supportedOptions.add(StandardSocketOptionsMarshalling.
                                 fromEnum(optionEnum));
        }
        // Wrapped as unmodifiable because the same cached instance is returned to every caller.
        return Collections.unmodifiableSet(supportedOptions);
    }

    @Override
    @KeepClassMember
    public <T> T getOption(SocketOption<T> name) throws IOException {
        // The host value struct is converted back for the given option. The cast to T is
        // unchecked, so it depends on the marshalling returning the option's own type.
        return (T) StandardSocketOptionsMarshalling.fromValueStruct(name,
                                                                attachedBackend.
                                                                getOption(StandardSocketOptionsMarshalling.
                                                                          toEnum(name)));
    }

    @Override
    @KeepClassMember
    public SocketAddress getLocalAddress() throws IOException {
        checkClosed();
        // Returns null when the backend reports no local address; bind uses the same null to tell
        // that the channel is unbound.
        InetAddress inetAddress = InetAddressHandle.fromStruct(attachedBackend.
                                                               getLocalAddress());
        return ((inetAddress == null)
                 ? null
                 : new InetSocketAddress(inetAddress, attachedBackend.getLocalPort()));
    }
}
