/*
 * Maps a parsed ARMR rule to the security feature it enforces, and keeps for each feature the
 * label written into CEF events. fromArmrRule switches on the rule type. DNS, library, patch,
 * process, sanitization and SQL rules each map to one constant. Filesystem, HTTP, marshal and
 * socket rules are cast to their specific interface, and their flags, operation or configuration
 * pick among several constants. A rule that matches no branch is passed to the built-in self-test
 * and yields null, so callers must be ready for a null result.
 */
package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpInjectionType;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Enumeration of ARMR security features targeted by the rules. An enumeration instance can be created from
 * a matching {@link ArmrRule} object using the method: {@link #fromArmrRule(ArmrRule)}.<br>
 * Each security feature has a field "cefSecurityFeatureLabel" holding its label for CEF events.
 */
public enum ArmrSecurityFeature {
    /**
     * Constants are grouped by the rule type given as first argument; where several share a type,
     * fromArmrRule tells them apart by inspecting the rule.
     */
    ARMR_PATCH(ArmrRuleType.PATCH, "patch"),
    DNS_LOOKUP(ArmrRuleType.DNS, "dns"),
    FILESYSTEM_READ(ArmrRuleType.FILESYSTEM, "filesystem read"),
    FILESYSTEM_WRITE(ArmrRuleType.FILESYSTEM, "filesystem write"),
    FILESYSTEM_PATH_TRAVERSAL(ArmrRuleType.FILESYSTEM, "filesystem path traversal"),
    HTTP_SESSION_FIXATION(ArmrRuleType.HTTP, "session fixation"),
    HTTP_CSRF_SAME_ORIGIN(ArmrRuleType.HTTP, "http csrf same origin"),
    HTTP_CSRF_STP(ArmrRuleType.HTTP, "http csrf stp"),
    HTTP_HEADER(ArmrRuleType.HTTP, "http set header"),
    HTTP_INPUT_VALIDATION(ArmrRuleType.HTTP, "http input validation"),
    HTTP_INJECTION_PROTECTION_HEADERS(ArmrRuleType.HTTP, "http injection protection headers"),
    HTTP_INJECTION_PROTECTION_COOKIES(ArmrRuleType.HTTP, "http injection protection cookies"),
    HTTP_REDIRECT(ArmrRuleType.HTTP, "http open redirect"),
    HTTP_XSS(ArmrRuleType.HTTP, "http html xss"),
    MARSHAL_JAVA_SYSTEM(ArmrRuleType.MARSHAL, "marshal java deserialization system hardening"),
    MARSHAL_JAVA_DOS(ArmrRuleType.MARSHAL, "marshal java deserialization deny of service protection"),
    MARSHAL_EXTERNAL_XML_ENTITY(ArmrRuleType.MARSHAL, "marshal external xml entity protection"),
    NATIVE_LIBRARY(ArmrRuleType.LIBRARY, "library"),
    PROCESS_EXEC(ArmrRuleType.PROCESS, "process"),
    SANITIZATION_DATAINPUT(ArmrRuleType.SANITIZATION, "sanitization datainput"),
    SOCKET_ACCEPT(ArmrRuleType.SOCKET, "socket accept"),
    SOCKET_BIND(ArmrRuleType.SOCKET, "socket bind"),
    SOCKET_CONNECT(ArmrRuleType.SOCKET, "socket connect"),
    SOCKET_SERVERBIND(ArmrRuleType.SOCKET, "socket serverbind"),
    SOCKET_TCPTOSSL(ArmrRuleType.SOCKET, "socket tcptossl"),
    SOCKET_TLSUPGRADE(ArmrRuleType.SOCKET, "socket tlsupgrade"),
    SQL_INJECTION(ArmrRuleType.SQL, "sql injection")
    ;

    private final String cefSecurityFeatureLabel;

    /**
     * Every break in this switch ends at the self-test call below and returns null; no default
     * feature is chosen for an unmatched rule.
     */
    public static ArmrSecurityFeature fromArmrRule(ArmrRule rule) {
        switch (rule.getRuleType()) {
        case DNS:
            return DNS_LOOKUP;
        case FILESYSTEM:
            // The cast relies on a FILESYSTEM rule implementing ArmrFileSystem; a rule whose type
            // disagrees with its class fails here with ClassCastException.
            ArmrFileSystem fileSystem = (ArmrFileSystem) rule;
            // Path traversal is tested before the operation, so a read rule that also flags
            // absolute or relative traversal is reported as FILESYSTEM_PATH_TRAVERSAL, not
            // FILESYSTEM_READ.
            if (fileSystem.onPathTraversalAbsolute() == ArmrBoolean.TRUE
                    || fileSystem.onPathTraversalRelative() == ArmrBoolean.TRUE) {
                return FILESYSTEM_PATH_TRAVERSAL;
            }
            if (fileSystem.getOperation() == ArmrFileSystemOperation.READ) {
                return FILESYSTEM_READ;
            }
            if (fileSystem.getOperation() == ArmrFileSystemOperation.WRITE) {
                return FILESYSTEM_WRITE;
            }
            // A filesystem rule with no traversal flag and an operation other than READ or WRITE
            // gets no feature.
            break;
        case HTTP:
            ArmrHttp armrHttp = (ArmrHttp) rule;
            switch (armrHttp.getSecurityFeature()) {
            case INPUT_VALIDATION:
                return HTTP_INPUT_VALIDATION;
            case XSS:
                return HTTP_XSS;
            case SESSION_FIXATION:
                return HTTP_SESSION_FIXATION;
            case CSRF:
                // The CSRF algorithm chooses between the synchronized-token and same-origin
                // features; any other algorithm falls to the break and then to null.
                ArmrConstant csrfAlgorithm = armrHttp.getCsrfConfiguration().getAlgorithm();
                if (csrfAlgorithm.equals(ArmrHttpConstants.SYNCHRONIZED_TOKENS_KEY)) {
                    return HTTP_CSRF_STP;
                } else if (csrfAlgorithm.equals(ArmrHttpConstants.SAME_ORIGIN_KEY)) {
                    return HTTP_CSRF_SAME_ORIGIN;
                }
                break;
            case RESPONSE_HEADER_INJECTION:
                // Only the headers and cookies injection types have a feature; any other value
                // breaks out to the null result.
                ArmrHttpInjectionType injectionSource = armrHttp.getInjectionType();
                if (ArmrHttpInjectionType.HEADERS == injectionSource) {
                    return HTTP_INJECTION_PROTECTION_HEADERS;
                } else if (ArmrHttpInjectionType.COOKIES == injectionSource) {
                    return HTTP_INJECTION_PROTECTION_COOKIES;
                }
                break;
            case SET_HEADERS:
                return HTTP_HEADER;
            case OPEN_REDIRECT:
                return HTTP_REDIRECT;
            default:
                break;
            }
            break;
        case LIBRARY:
            return NATIVE_LIBRARY;
        case MARSHAL:
            ArmrMarshal marshal = (ArmrMarshal) rule;
            // Order matters here: the DoS flag wins over the remote code execution flag, so a rule
            // with both set to TRUE becomes MARSHAL_JAVA_DOS. The external XML entity check
            // applies only when neither flag is TRUE.
            if (marshal.onDenialOfService() == ArmrBoolean.TRUE) {
                return MARSHAL_JAVA_DOS;
            } else if (marshal.onRemoteCodeExecution() == ArmrBoolean.TRUE) {
                return MARSHAL_JAVA_SYSTEM;
            } else if (marshal.getExternalXmlEntityConfig() != null) {
                return MARSHAL_EXTERNAL_XML_ENTITY;
            }
            break;
        case PATCH:
            return ARMR_PATCH;
        case PROCESS:
            return PROCESS_EXEC;
        case SANITIZATION:
            return SANITIZATION_DATAINPUT;
        case SOCKET:
            ArmrSocket armrSocket = (ArmrSocket) rule;
            ArmrSocketOperation socketOperation = armrSocket.getSocketOperation();
            if (ArmrSocketConstants.ACCEPT_KEY.equals(socketOperation.getOperationName())) {
                // An accept rule whose action carries no attribute is plain SOCKET_ACCEPT. With an
                // attribute, only a CONNECTION target with SECURE or UPGRADE_TLS maps to a
                // feature; any other combination ends in null.
                if (!(armrSocket.getAction() instanceof ArmrActionWithAttribute)) {
                    return SOCKET_ACCEPT;
                }
                ArmrActionWithAttribute actionWithAttribute = (ArmrActionWithAttribute) armrSocket.getAction();
                if (ArmrActionTarget.CONNECTION.equals(actionWithAttribute.getTarget())) {
                    ArmrActionAttribute armrActionAttribute = actionWithAttribute.getAttribute();
                    if (ArmrActionAttribute.SECURE.equals(armrActionAttribute)) {
                        return SOCKET_TCPTOSSL;
                    } else if (ArmrActionAttribute.UPGRADE_TLS.equals(armrActionAttribute)) {
                        return SOCKET_TLSUPGRADE;
                    }
                }
            } else if (ArmrSocketConstants.BIND_KEY.equals(socketOperation.getOperationName())) {
                // The client socket flag is checked first, so a bind rule flagged for both client
                // and server sockets becomes SOCKET_BIND.
                if (socketOperation.onClientSocket() == ArmrBoolean.TRUE) {
                    return SOCKET_BIND;
                } else if (socketOperation.onServerSocket() == ArmrBoolean.TRUE) {
                    return SOCKET_SERVERBIND;
                }
            } else if (ArmrSocketConstants.CONNECT_KEY.equals(socketOperation.getOperationName())) {
                // Connect needs no further inspection; operation names other than accept, bind and
                // connect fall through to null.
                return SOCKET_CONNECT;
            }
            break;
        case SQL:
            return SQL_INJECTION;
        default:
            break;
        }
        // Reached from every unmatched branch; the message goes to the ARMR built-in self-test
        // before null is returned.
        BuiltInSelfTest.ARMR.failIfEnabled("rule with unknown security feature");
        return null;
    }

    private ArmrSecurityFeature(ArmrRuleType ruleType, String securityFeatureLabel) {
        this.cefSecurityFeatureLabel = securityFeatureLabel;
    }

    /**
     * Returns the fixed label given with the constant, for example "filesystem path traversal" for
     * FILESYSTEM_PATH_TRAVERSAL.
     */
    public String getCefSecurityFeatureLabel() {
        return cefSecurityFeatureLabel;
    }
}
