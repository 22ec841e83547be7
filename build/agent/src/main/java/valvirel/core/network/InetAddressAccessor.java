/*
 * Reads the host name stored in an InetAddress through reflective field accessors tied to the NET
 * self-test. getHostName first asks whether InetAddress has a holder field. If it does, it reads
 * the holder object and then that holder's hostName field; otherwise it reads hostName directly
 * from the address. The accessors are created on first use and kept in static fields for later
 * calls.
 */
package valvirel.core.network;

import java.net.InetAddress;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;

public class InetAddressAccessor {
    
    private static ObjectAccess inetAddressHolder;
    private static FieldAccess inetAddressHolderField;
    private static FieldAccess hostNameFieldAccess; 

    /**
     * Runs the init step first so both holder accessors exist before isSupported is queried.
     */
    private static boolean isInetAddressHolderSupported() {
        initInetAddressHolderSupport();
        return inetAddressHolderField.isSupported();
    }
        
    /**
     * Each accessor is built only while its static field is null, so later calls reuse the same
     * objects.
     */
    private static void initInetAddressHolderSupport() {
        if (inetAddressHolder == null) {    
            inetAddressHolder = new ObjectAccess(BuiltInSelfTest.NET, 
                "java.net.InetAddress$InetAddressHolder");
        }
        if (inetAddressHolderField == null) {    
            inetAddressHolderField = new FieldAccess(BuiltInSelfTest.NET, 
                "java/net/InetAddress.holder");
        }
    }
    
    public static String getHostName(InetAddress addr) {
        try {
            if (isInetAddressHolderSupported()) {
                // host name lives in the InetAddressHolder
                if (hostNameFieldAccess == null) {
                    hostNameFieldAccess = new FieldAccess(BuiltInSelfTest.NET, 
                        "java/net/InetAddress$InetAddressHolder.hostName");
                }
                // Two-step read: fetch the holder object from the address, then the hostName
                // string from that holder.
                return hostNameFieldAccess.getString(
                    inetAddressHolderField.getObject(addr));
            } 
            else { 
                // host name lives directly in InetAddress
                if (hostNameFieldAccess == null) {
                    hostNameFieldAccess = new FieldAccess(BuiltInSelfTest.NET, 
                        "java/net/InetAddress.hostName");
                }
                return hostNameFieldAccess.getString(addr);
            }
        }
        catch (Exception ex) {
            // Any reflective failure is reported to the NET self-test, and execution falls through
            // to return null, so callers must accept a null host name.
            BuiltInSelfTest.NET.failIfEnabled(ex);
        }
        return null;
    }
}
