/*
 * Pairs a host multicast MembershipKey with the DatagramChannelBackend that holds it, converting
 * InetAddressStruct arguments to InetAddress before blocking or unblocking a source address.
 */
package valvirel.host.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.MembershipKey;

import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;

@Inaccessible
public class MembershipKeyBackend {
    MembershipKey key;
    DatagramChannelBackend channelBackend;

    public MembershipKeyBackend(MembershipKey key, DatagramChannelBackend channelBackend) {
        this.key = key;
        this.channelBackend = channelBackend;
    }

    public void block(InetAddressStruct struct) throws IOException {
        InetAddress source = InetAddressBackend.fromStruct(struct);
        this.key.block(source);
    }
    /**
     * Returns false without touching the map when the key is already invalid; otherwise it drops
     * the membership and removes the key from the channel backend's membershipKeyMap, and because
     * a dropped key is invalid, a second call returns false.
     */
    public boolean drop(){
        if(!key.isValid()){
            return false;
        }
        key.drop();
        this.channelBackend.membershipKeyMap.remove(key);
        return true;
    }

    public boolean isValid(){
        return this.key.isValid();
    }

    public void unblock(InetAddressStruct struct){
        InetAddress source = InetAddressBackend.fromStruct(struct);
        this.key.unblock(source);
    }
}
