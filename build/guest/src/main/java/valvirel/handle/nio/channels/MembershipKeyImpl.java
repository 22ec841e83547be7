/*
 * A MembershipKey for a multicast channel. Block, unblock, drop and validity are delegated to a
 * MembershipKeyBackend, while the channel, group, interface and source are fixed when the key is
 * built. Addresses are converted with InetAddressHandle.toStruct before they reach the backend.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.channels.MembershipKey;
import java.nio.channels.MulticastChannel;

import valvirel.handle.net.InetAddressHandle;
import valvirel.host.nio.channels.MembershipKeyBackend;

@Inaccessible
public class MembershipKeyImpl extends MembershipKey {
    /**
     * These fields are package-private and set only in the constructor.
     */
    MulticastChannel ch;
    MembershipKeyBackend attachedBackend;
    InetAddress group;
    NetworkInterface netIf;
    InetAddress source;

    public MembershipKeyImpl(MulticastChannel ch, MembershipKeyBackend attachedBackend,
            InetAddress group, NetworkInterface interf, InetAddress source) {
        this.attachedBackend = attachedBackend;
        this.ch = ch;
        this.group = group;
        this.netIf = interf;
        this.source = source;
    }

    /**
     * Returns this so calls can be chained. The source is converted to a struct for the backend.
     */
    @Override
    public MembershipKey block(InetAddress source) throws IOException {
        attachedBackend.block(InetAddressHandle.toStruct(source));
        return this;
    }

    @Override
    public MulticastChannel channel() {
        return ch;
    }

    /**
     * The channel must be a DatagramChannelImplJava7Plus, or the cast throws. Its keyMap is keyed
     * by the backend, not by this key.
     */
    @Override
    public void drop() {
        // forget the key only when the backend reports that it was dropped
        if (attachedBackend.drop()) {
            ((DatagramChannelImplJava7Plus) ch).keyMap.remove(attachedBackend);
        }
    }

    @Override
    public InetAddress group() {
        return group;
    }

    @Override
    public boolean isValid() {
        return attachedBackend.isValid();
    }

    @Override
    public NetworkInterface networkInterface() {
        return netIf;
    }

    @Override
    public InetAddress sourceAddress() {
        return source;
    }

    /**
     * Like block, it returns this and passes the address as a struct.
     */
    @Override
    public MembershipKey unblock(InetAddress toUnblock) {
        attachedBackend.unblock(InetAddressHandle.toStruct(toUnblock));
        return this;
    }

    /**
     * Produces "<group,ifname>", or "<group,ifname,source>" when a source is set, using numeric
     * host addresses.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append('<');
        sb.append(group().getHostAddress());
        sb.append(',');
        sb.append(networkInterface().getName());
        if (sourceAddress() != null) {
            sb.append(',');
            sb.append(sourceAddress().getHostAddress());
        }
        sb.append('>');
        return sb.toString();
    }
}
