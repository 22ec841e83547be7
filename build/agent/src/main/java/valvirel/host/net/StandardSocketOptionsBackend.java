/*
 * Translates between the host's StandardSocketOptionsEnum constants and the JDK's
 * StandardSocketOptions objects in both directions, and turns an option value into the form the
 * host expects. fromEnum and toEnum cover the same eleven options, so a constant mapped one way
 * maps back to itself the other way; any other option or enum constant ends in
 * UnsupportedOperationException. toValueStruct dispatches on the option's declared value type
 * rather than on the option itself, passing Integer and Boolean values through and handing
 * interface and address values to their own backends.
 */
package valvirel.host.net;

import sylara.unsafe.Inaccessible;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketOption;
import java.net.StandardSocketOptions;

@Inaccessible
public final class StandardSocketOptionsBackend
{
    /**
     * Returns the raw SocketOption constant of the same name; a null argument fails at the switch
     * with NullPointerException before any case is tried.
     */
    public static SocketOption fromEnum(StandardSocketOptionsEnum optionEnum)
    {
        switch (optionEnum)
        {
        case IP_MULTICAST_IF:
            return StandardSocketOptions.IP_MULTICAST_IF;
        case IP_MULTICAST_LOOP:
            return StandardSocketOptions.IP_MULTICAST_LOOP;
        case IP_MULTICAST_TTL:
            return StandardSocketOptions.IP_MULTICAST_TTL;
        case IP_TOS:
            return StandardSocketOptions.IP_TOS;
        case SO_BROADCAST:
            return StandardSocketOptions.SO_BROADCAST;
        case SO_KEEPALIVE:
            return StandardSocketOptions.SO_KEEPALIVE;
        case SO_LINGER:
            return StandardSocketOptions.SO_LINGER;
        case SO_RCVBUF:
            return StandardSocketOptions.SO_RCVBUF;
        case SO_REUSEADDR:
            return StandardSocketOptions.SO_REUSEADDR;
        case SO_SNDBUF:
            return StandardSocketOptions.SO_SNDBUF;
        case TCP_NODELAY:
            return StandardSocketOptions.TCP_NODELAY;
        }
        
        // Reached by any enum constant without a case above; adding a constant to the enum needs a
        // case here and a matching branch in toEnum.
        throw new UnsupportedOperationException("unsupported option");
    }
    
    /**
     * Tests the option against each JDK constant with equals, in the same order as fromEnum; a
     * null option throws NullPointerException at the first test, and a platform-specific or custom
     * option falls through to the exception.
     */
    public static StandardSocketOptionsEnum toEnum(SocketOption<?> option)
    {
        if (option.equals(StandardSocketOptions.IP_MULTICAST_IF))
        {
            return StandardSocketOptionsEnum.IP_MULTICAST_IF;
        }
        if (option.equals(StandardSocketOptions.IP_MULTICAST_LOOP))
        {
            return StandardSocketOptionsEnum.IP_MULTICAST_LOOP;
        }
        if (option.equals(StandardSocketOptions.IP_MULTICAST_TTL))
        {
            return StandardSocketOptionsEnum.IP_MULTICAST_TTL;
        }
        if (option.equals(StandardSocketOptions.IP_TOS))
        {
            return StandardSocketOptionsEnum.IP_TOS;
        }
        if (option.equals(StandardSocketOptions.SO_BROADCAST))
        {
            return StandardSocketOptionsEnum.SO_BROADCAST;
        }
        if (option.equals(StandardSocketOptions.SO_KEEPALIVE))
        {
            return StandardSocketOptionsEnum.SO_KEEPALIVE;
        }
        if (option.equals(StandardSocketOptions.SO_LINGER))
        {
            return StandardSocketOptionsEnum.SO_LINGER;
        }
        if (option.equals(StandardSocketOptions.SO_RCVBUF))
        {
            return StandardSocketOptionsEnum.SO_RCVBUF;
        }
        if (option.equals(StandardSocketOptions.SO_REUSEADDR))
        {
            return StandardSocketOptionsEnum.SO_REUSEADDR;
        }
        if (option.equals(StandardSocketOptions.SO_SNDBUF))
        {
            return StandardSocketOptionsEnum.SO_SNDBUF;
        }
        if (option.equals(StandardSocketOptions.TCP_NODELAY))
        {
            return StandardSocketOptionsEnum.TCP_NODELAY;
        }
        
        throw new UnsupportedOperationException("unsupported option");
    }
    
    /**
     * Chooses by the option's declared type, compared by class identity: for SO_RCVBUF with 65536
     * the same Integer comes back unchanged, while for IP_MULTICAST_IF the NetworkInterface is
     * replaced by NetworkInterfaceBackend's struct. The value must already match that type, or the
     * cast throws ClassCastException.
     */
    public static Object toValueStruct(SocketOption<?> option, Object value)
    {
        if (option.type() == Integer.class || option.type() == Boolean.class)
        {
            return value;
        }
        if (option.type() == InetAddress.class)
        {
            return InetAddressBackend.toStruct((InetAddress)value);
        }
        if (option.type() == NetworkInterface.class)
        {
            return NetworkInterfaceBackend.toStruct((NetworkInterface)value);
        }

        throw new UnsupportedOperationException("unsupported value type");
    }
}
