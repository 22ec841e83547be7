/*
 * Collects socket rules for one host by port and, on commit, turns them into operation handlers
 * that lookups by port then return. put must run before commit: it registers each rule with the
 * compiler and merges it into a spec, either the wildcard slot or each port of its range. commit
 * builds the handlers, creates and commits the usage and taint report, then drops the compiler.
 * get falls back to the wildcard handler, which is null when no port-0 rule was added.
 */
package valvirel.core.armr.socket;

import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.java.ArmrPrimitives;

import valvirel.core.apip.armr.handler.ApipHandlerSpecification;
import valvirel.core.apip.armr.handler.ApipOperationHandler;
import valvirel.core.apip.armr.handler.ApipOperationHandlerMaker;
import valvirel.core.apip.armr.handler.ApipRuleUsageAndTaintReport;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRulePriority;
import valvirel.core.armr.handler.CefPayloadHandler;

/**
 * ApipHostHandler is the aggregation of all socket rules and their handlers targeting the same
 * host.
 * <p>
 * On commit, ApipHostHandler compiles the registered rules into ApipOperationHandlers.
 * <p>
 * Rules for a port range are stored per port of that range and compiled into one handler per port.
 * Rules for port 0 form the wildcard handler, which is returned for ports without a specific handler.
 */
final class ApipHostHandler {

    private static final int MAX_PORT = 65535;
    private final SocketRuleType socketRuleType;

    private ApipOperationHandlerMaker<SocketDescriptor, ArmrSocket> compiler;
    private ApipRuleUsageAndTaintReport<ArmrSocket> compilationReport;
    private ApipHandlerSpecification<ArmrSocket> wildcardRule; // a.k.a. '0' port
    /**
     * Indexed directly by port number, so it holds MAX_PORT + 1 slots; it is created only when the
     * first non-wildcard rule arrives.
     */
    private ApipHandlerSpecification<ArmrSocket>[] portRules;

    private ApipOperationHandler<SocketDescriptor> wildcardHandler; // a.k.a. '0' port
    private ApipOperationHandler<SocketDescriptor>[] portHandlers;

    ApipHostHandler(ArmrLogger logger, SocketRuleType socketRuleType) {
        this.socketRuleType = socketRuleType;
        CefPayloadHandler<ArmrSocket, SocketDescriptor> cefHandler = new SocketCefPayloadHandler(socketRuleType);
        this.compiler = new ApipOperationHandlerMaker<>(SocketDescriptor.TAINT_EXTRACTOR, logger, cefHandler);
    }

    void put(int fromPort, int toPort, ArmrSocket armrSocket) {
        this.compiler.register(armrSocket);

        if (fromPort == 0) {
            wildcardRule = merge(wildcardRule, armrSocket);
            return;
        }

        if (portRules == null) {
            portRules = new ApipHandlerSpecification[MAX_PORT + 1];
        }

        // A rule for ports 80 to 82 is merged into slots 80, 81 and 82, and each slot accumulates
        // every rule that covers its port.
        for (int i = fromPort; i <= toPort; i++) {
            portRules[i] = merge(portRules[i], armrSocket);
        }
    }

    ApipOperationHandler<SocketDescriptor> get(int port) {
        if (this.portHandlers != null) {
            ApipOperationHandler<SocketDescriptor> portHandler = portHandlers[port];
            if (portHandler != null) {
                return portHandler;
            }
        }
        return this.wildcardHandler;
    }

    void commit() {
        if (wildcardRule != null) {
            wildcardHandler = compiler.summonHandler(wildcardRule);
        }
        if (portRules != null) {
            configurePortHandlers();
        }
        compilationReport = compiler.createReport();
        compilationReport.commit();
        // The compiler is released here, so a put or commit after this point would call a method
        // on a null reference.
        compiler = null;
    }

    void clear() {
        this.compilationReport.clear();
    }

    private void configurePortHandlers() {
        portHandlers = new ApipOperationHandler[portRules.length];
        // Each port gets its handler from the merged spec in portRules, built only once even when
        // several rules cover that port. Port-0 rules are skipped because they were already merged
        // into the wildcard handler.
        for (ArmrSocket rule : compiler.getKnownRules()) {
            ArmrSocketOperation armrSocketOperation = rule.getSocketOperation();

            ArmrSocketType armrSocketType = socketRuleType.getArmrSocketType();
            int fromPort = ArmrPrimitives.toJavaInt(armrSocketOperation.getTargetFromPort(armrSocketType));
            int toPort = ArmrPrimitives.toJavaInt(armrSocketOperation.getTargetToPort(armrSocketType));

            if (fromPort == 0) {
                continue;
            }

            for (int port = fromPort; port <= toPort; port++) {
                if (portHandlers[port] == null) {
                    portHandlers[port] = compiler.summonHandler(this.portRules[port]);
                }
            }
        }
    }

    /**
     * Combines the new rule into the existing spec, which is null on first use for a slot, using
     * ALLOW_OR_MOST_RESTRICTIVE priority.
     */
    private static ApipHandlerSpecification<ArmrSocket> merge(ApipHandlerSpecification<ArmrSocket> apiSpec, ArmrSocket newRule) {
        return ApipHandlerSpecification.withRule(apiSpec, newRule, ArmrRulePriority.ALLOW_OR_MOST_RESTRICTIVE);
    }

}
