/*
 * Records a security event for a TCPtoSSL rule once a server socket has been created under it.
 */
package valvirel.host.jaf.tcptossl;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.BaseRule;
import valvirel.core.logging.CefEvent;

/**
 * Rules purpose is to force the use of SSL for ServerSockets that are created.
 *
 */

@Inaccessible
public class TCPtoSSLRule extends BaseRule {

    public TCPtoSSLRule(String configuredParameter, Action action, ArmrActionableRule armrRule) {
        super(configuredParameter, action, armrRule);
    }

    void logEvent(int localPort, String localAddress) {
        // shouldLog is inherited from BaseRule; when it is false no event is built.
        if (!shouldLog) {
            return;
        }
        CefEvent event = makeCefEvent("server socket is now secured");
        event.addExtension("localName", localAddress);
        // Extension values are strings, so the port is converted, e.g. 8443 becomes "8443".
        event.addExtension("localPort", Integer.toString(localPort));
        event.commit();
    }
}
