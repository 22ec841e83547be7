/*
 * Chooses between a plain and an SSL server socket backend from the single TCPtoSSL rule, then
 * logs that choice through the rule. The public entry point converts the host address struct to an
 * InetAddress and delegates. The package-level overload fetches the rule set, asks it whether to
 * upgrade, creates the backend through the factory, and logs only after creation.
 */
package valvirel.host.jaf.tcptossl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetAddress;

import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.ServerSocketBackend;
import valvirel.host.net.ServerSocketBackendFactory;

/**
 * Before a server socket is created, the TCPtoSSL rule set is consulted.
 * If its rule asks for an upgrade, an SSL server socket backend is created,
 * otherwise a normal server socket backend is returned.
 */
@Inaccessible
public class TCPtoSSLBackend {

    public ServerSocketBackend getServerSocketBackend(InetAddressStruct localAddrStruct,
                                                   int port, int backlog) throws IOException {
        return getServerSocketBackend(InetAddressBackend.fromStruct(localAddrStruct), port, backlog);
    }

    ServerSocketBackend getServerSocketBackend(InetAddress localAddr, int port, int backlog) throws IOException {
        TCPtoSSLRuleSet tcPtoSSLRuleSet = getRuleSet();
        // True only when a rule exists and it is not allowed; an empty rule set yields a plain
        // socket.
        boolean shouldUpgradeServerSocketToSSL = tcPtoSSLRuleSet.shouldUpgrade();
        ServerSocketBackend serverSocket = createServerSocketBackend(localAddr, port, backlog, shouldUpgradeServerSocketToSSL);
        // Logging runs after creation so the reported port and host name come from the created
        // backend.
        logSecurityEvent(tcPtoSSLRuleSet, serverSocket);
        return serverSocket;
    }

    TCPtoSSLRuleSet getRuleSet() {
        return (TCPtoSSLRuleSet)RuleSet.getRuleSet(RuleType.NETWORK_TCPTOSSL);
    }

    ServerSocketBackend createServerSocketBackend(InetAddress localAddr, int localPort, int backlog,
                                          boolean sslServerSocket) throws IOException {
        return ServerSocketBackendFactory.createServerSocketBackend(localAddr, localPort, backlog, sslServerSocket);
    }

    private void logSecurityEvent(TCPtoSSLRuleSet tcPtoSSLRuleSet, ServerSocketBackend serverSocket) {
        // An empty set holds no rule, so getRule() would return null here.
        if (tcPtoSSLRuleSet.isEmpty()) {
            return;
        }
        tcPtoSSLRuleSet.getRule().logEvent(serverSocket.getLocalPort(), serverSocket.getInetAddress().getHostname());
    }

}
