/*
 * Pairs each checked socket operation with the socket side, CLIENT or SERVER, whose target address
 * its rules use, and with its ARMR operation key. Each constant also decides whether hostname
 * rules are allowed and which CEF fields the address and port fill.
 */
package valvirel.core.armr.socket;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.socket.ArmrSocketType;

import valvirel.core.logging.CefEvent;

public enum SocketRuleType
{
	/**
	 * Accept reports the peer as the remote IP and the port as the local port.
	 */
	SOCKET_ACCEPT(ArmrSocketType.SERVER, ArmrSocketConstants.ACCEPT_KEY) {
		@Override
		void writeSpecializedExtensions(CefEvent event, String ipAddress, int port)
		{
			event.addExtension("remoteIpAddress", ipAddress);
			event.addExtension("localPort", Integer.toString(port));
		}

		@Override
		boolean isFqdnConfigurationSupported()
		{
			return true;
		}
	},

	SOCKET_BIND(ArmrSocketType.CLIENT, ArmrSocketConstants.BIND_KEY) {
		@Override
		void writeSpecializedExtensions(CefEvent event, String ipAddress, int port)
		{
			event.addExtension("localIpAddress", ipAddress);
			event.addExtension("localPort", Integer.toString(port));
		}

		@Override
		boolean isFqdnConfigurationSupported()
		{
			return false;
		}
	},

	/**
	 * Connect reports both the IP and the port as remote.
	 */
	SOCKET_CONNECT(ArmrSocketType.CLIENT, ArmrSocketConstants.CONNECT_KEY) {
		@Override
		void writeSpecializedExtensions(CefEvent event, String ipAddress, int port)
		{
			event.addExtension("remoteIpAddress", ipAddress);
			event.addExtension("remotePort", Integer.toString(port));
		}

		@Override
		boolean isFqdnConfigurationSupported()
		{
			return true;
		}
	},

	/**
	 * Shares BIND_KEY with SOCKET_BIND. addRule tells the two apart by the rule's client and
	 * server socket flags, and the SERVER side here selects the server target.
	 */
	SOCKET_SERVERBIND(ArmrSocketType.SERVER, ArmrSocketConstants.BIND_KEY) {
		@Override
		void writeSpecializedExtensions(CefEvent event, String ipAddress, int port)
		{
			event.addExtension("localIpAddress", ipAddress);
			event.addExtension("localPort", Integer.toString(port));
		}

		@Override
		boolean isFqdnConfigurationSupported()
		{
			return false;
		}
	};

	private final ArmrSocketType armrSocketType;
	private final ArmrConstant operationName;

	SocketRuleType(ArmrSocketType type, ArmrConstant operation)
	{
		this.armrSocketType = type;
		this.operationName = operation;
	}

	/**
	 * True only for accept and connect, which matches the two hostname tables in
	 * ArmrSocketRuleStorage.
	 */
	abstract boolean isFqdnConfigurationSupported();
	abstract void writeSpecializedExtensions(CefEvent event, String ipAddress, int port);

	ArmrSocketType getArmrSocketType()
	{
		return armrSocketType;
	}

	ArmrConstant getOperationName()
	{
		return operationName;
	}
}
