package valvirel.core.armr.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrSeverity;
import renlera.api.core.ArmrVersion;
import renlera.api.socket.ArmrAddress;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.impl.core.ArmrActionImpl;
import renlera.java.ArmrPrimitives;

import valvirel.core.armr.ArmrSupport;
import valvirel.core.utils.NetworkUtils;

/**
 * Utility class for generating internal ALLOW socket rules at runtime for a fixed
 * IP4 address and port.
 */
class InternalArmrSocketRulesFactory
{
	/**
	 * NOTE: Expand this class to support IP6 if ever needed.
	 * Creates an ARMR rule that allows the given socket operation on the specified host and port.
	 * @param ipAddress IP4 address to generate the rule for.
	 * @param port Port number to generate the rule for.
	 * @return An ARMR rule that allows access to the given host and port for the given socket rule type.
	 */
	static ArmrSocket createInternalRule(
			final SocketRuleType socketRuleType,
			final byte[] ipAddress,
			final int port,
			final ArmrVersion latestArmrVersion)
	{
		// The same string backs getTargetIpAddress and getIpAddress, so the rule reports the
		// address it is stored under.
		final String ip = NetworkUtils.ip4AddressToString(ipAddress);
		final String ipPortLabel = NetworkUtils.hostPortToString(ip, port);
		// The enum name is followed directly by the host and port label, with no separator.
		final String appName = "internal ALLOW mod for " + socketRuleType + ipPortLabel;
		final String ruleName = "internal ALLOW rule for " + socketRuleType + ipPortLabel;

		// Client-side operation targeting exactly this IP and port.
		final ArmrSocketOperation armrSocketOperation = new ArmrSocketOperation()
		{
			@Override
			public ArmrBoolean onServerSocket()
			{
				return ArmrBoolean.FALSE;
			}

			@Override
			public ArmrBoolean onClientSocket()
			{
				return ArmrBoolean.TRUE;
			}

			@Override
			public ArmrString getTargetIpAddress(ArmrSocketType socketType)
			{
				return ArmrPrimitives.newArmrString(ip);
			}

			@Override
			public ArmrAddress getTargetAddress(ArmrSocketType socketType)
			{
				return new ArmrAddress()
				{
					@Override
					public ArmrString getHostname()
					{
						return null;
					}

					@Override
					public ArmrString getIpAddress()
					{
						return ArmrPrimitives.newArmrString(ip);
					}

					@Override
					public ArmrBoolean hasHostname()
					{
						return ArmrBoolean.FALSE;
					}

					@Override
					public ArmrBoolean hasIpAddress()
					{
						return ArmrBoolean.TRUE;
					}
				};
			}

			@Override
			public ArmrInteger getTargetToPort(ArmrSocketType socketType)
			{
				return ArmrPrimitives.newArmrInteger(port);
			}

			@Override
			public ArmrInteger getTargetFromPort(ArmrSocketType socketType)
			{
				return ArmrPrimitives.newArmrInteger(port);
			}

			@Override
			public ArmrConstant getOperationName()
			{
				// Passed back through addRule, this maps to the same SocketRuleType. Client socket
				// is true and server socket false, so bind becomes SOCKET_BIND.
				return socketRuleType.getOperationName();
			}
		};

		return new ArmrSocket()
		{
			@Override
			public ArmrList getDataInputs()
			{
				// Inputs, target OS list, code and API filter are left null.
				return null;
			}

			@Override
			public ArmrList getTargetOSList()
			{
				return null;
			}

			@Override
			public ArmrRuleType getRuleType()
			{
				return ArmrRuleType.SOCKET;
			}

			@Override
			public ArmrString getRuleName()
			{
				return ArmrPrimitives.newArmrString(ruleName);
			}

			@Override
			public ArmrCode getCode()
			{
				return null;
			}

			@Override
			public ArmrApp getApp()
			{
				return ArmrSupport.makeInternalArmrApp(appName, latestArmrVersion);
			}

			@Override
			public ArmrAction getAction()
			{
				// CheckStyle skip VariableDeclarationUsageDistanceCheck
				ArmrString noStacktrace = null;
				// A new ALLOW action with an empty message and unknown severity is built on every
				// call.
				return new ArmrActionImpl
				(
					ArmrActionType.ALLOW,
					ArmrPrimitives.newArmrString(""),
					ArmrSeverity.UNKNOWN,
					ArmrBoolean.FALSE,
					noStacktrace
				);
			}

			@Override
			public ArmrSocketOperation getSocketOperation()
			{
				return armrSocketOperation;
			}

			@Override
			public ArmrMetadata getMetadata()
			{
				return ArmrSupport.EMPTY_METADATA;
			}

			@Override
			public ArmrApiFilter getApiFilter()
			{
				return null;
			}
		};
	}
}
