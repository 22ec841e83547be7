/*
 * Builds the log text and extension fields for a socket event from the matched rule and the
 * SocketDescriptor. The default message joins the hostname and IP with the port and puts the
 * rule's action in front of it through BaseRule. The extensions are delegated to the
 * SocketRuleType given at construction.
 */
package valvirel.core.armr.socket;

import renlera.api.socket.ArmrSocket;

import valvirel.core.armr.handler.CefPayloadHandler;
import valvirel.core.jaf.Action;
import valvirel.core.jaf.BaseRule;
import valvirel.core.logging.CefEvent;
import valvirel.core.utils.NetworkUtils;

final class SocketCefPayloadHandler implements CefPayloadHandler<ArmrSocket, SocketDescriptor>
{
	private final SocketRuleType ruleType;

	SocketCefPayloadHandler(SocketRuleType ruleType)
	{
		this.ruleType = ruleType;
	}

	@Override
	public String getDefaultMessage(ArmrSocket rule, SocketDescriptor payload)
	{
		String ipAddress = NetworkUtils.ip4AddressToString(payload.address);
		String hostOrIp = payload.hostName == null ? ipAddress : payload.hostName + "/" + ipAddress;
		String hostPort = NetworkUtils.hostPortToString(hostOrIp, payload.port);
		Action legacyAction = Action.fromArmrAction(rule.getAction());
		return BaseRule.getCefLogMessage(legacyAction, hostPort);
	}

	@Override
	public void addPayloadExtensions(CefEvent event, SocketDescriptor payload)
	{
		ruleType.writeSpecializedExtensions(event, NetworkUtils.ip4AddressToString(payload.address), payload.port);
	}
}
