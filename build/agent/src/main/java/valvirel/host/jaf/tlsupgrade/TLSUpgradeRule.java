/*
 * Ties a TLS upgrade rule to the local port parsed from its configured parameter and logs upgrade
 * events for it.
 */
package valvirel.host.jaf.tlsupgrade;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.BaseRule;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.parser.SocketParser;
import valvirel.core.logging.CefEvent;

/**
 * Rule that controls the TLS upgrade of sockets on a local port.
 *
 */

@Inaccessible
public class TLSUpgradeRule extends BaseRule {

    private final Integer localPort;

    public TLSUpgradeRule(String configuredParameter, Action action, ArmrActionableRule armrRule) throws InvalidRuleException {
        super(configuredParameter, action, armrRule);
        // The parsed port is fixed for the rule's life and serves as its key in TLSUpgradeRuleSet.
        localPort = SocketParser.getSourcePortNumber(SocketParser.getSourcePortValueFromParameter(parameter));
    }

    void logEvent(int localPort, String protocols) {
        if (!shouldLog){
            return;
        }
        // The event message is the configured port, such as "0" for the wildcard rule, while the
        // localPort extension holds the actual socket port.
        CefEvent event = makeCefEvent(getLocalPortNumber().toString());
        event.addExtension("localPort", Integer.toString(localPort));
        event.addExtension("supportedProtocols", protocols);
        event.commit();
    }

    Integer getLocalPortNumber() {
        return localPort;
    }
}
