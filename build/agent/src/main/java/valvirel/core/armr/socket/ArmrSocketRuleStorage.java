/*
 * Holds socket access rules in per-operation lookup tables and decides whether a socket operation
 * on an IP4 address and port may proceed. addRule maps each rule's operation to one or more
 * SocketRuleType values. It files the rule, by IP or hostname, into a per-address ApipHostHandler
 * that keeps rules by port range. checkAccess tries an exact IP match, then a hostname match, then
 * the wildcard IP, and allows the access when none of these matches. The constructor first seeds
 * allow rules for the configured controller and Elasticsearch endpoints; commit and clear are
 * forwarded to every handler, and equality rests on the set of added rules.
 */
package valvirel.core.armr.socket;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.socket.ArmrAddress;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.java.ArmrPrimitives;

import java.net.UnknownHostException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.apip.armr.handler.ApipOperationHandler;
import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.cache.FqdnLookupTable;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ControllerModeChecker;
import valvirel.core.config.Flag;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;
import valvirel.core.logging.ExtensionContainer;
import valvirel.core.utils.NetworkUtils;

/**
 * Stores ARMR socket rules.
 */
public class ArmrSocketRuleStorage extends ArmrBoundedRuleStorage<ArmrSocket>
{
	// NOTE: Expand this class to support IP6 if ever needed
	private static final byte[] LOCALHOST_IP = new byte[]{127, 0, 0, 1};

	/**
	 * Every rule that addRule fully accepted. isEmpty, equals and hashCode look only at this set,
	 * so the internal allow rules stored by the constructor never count here.
	 */
	private final Set<ArmrSocket> rulesInStorage = new HashSet<>();

	/**
	 * One table per SocketRuleType, keyed by a 4-byte address; each value holds that address's
	 * rules by port range. ipRules picks the table for a type.
	 */
	private final IpAddressLookupTable<ApipHostHandler> acceptIpRules = new IpAddressLookupTable<>();
	private final IpAddressLookupTable<ApipHostHandler> bindIpRules = new IpAddressLookupTable<>();
	private final IpAddressLookupTable<ApipHostHandler> connectIpRules = new IpAddressLookupTable<>();
	private final IpAddressLookupTable<ApipHostHandler> serverBindIpRules = new IpAddressLookupTable<>();

	/**
	 * Hostname tables exist only for accept and connect, the two types whose
	 * isFqdnConfigurationSupported returns true; addRule rejects bind rules that give a hostname.
	 */
	private final FqdnLookupTable<ApipHostHandler> acceptFqdnRules = new FqdnLookupTable<>();
	private final FqdnLookupTable<ApipHostHandler> connectFqdnRules = new FqdnLookupTable<>();

	public ArmrSocketRuleStorage(ArmrLogger logger, ArmrVersion latestArmrVersion)
	{
		super(logger);
		// Internal allow rules are stored before any configured rule, so later rules for the same
		// address are added to the same handler that already holds them.
		createInternalRules(latestArmrVersion);
	}

	private IpAddressLookupTable<ApipHostHandler> ipRules(SocketRuleType type)
	{
		switch(type)
		{
			case SOCKET_ACCEPT:
				return acceptIpRules;
			case SOCKET_BIND:
				return bindIpRules;
			case SOCKET_CONNECT:
				return connectIpRules;
			case SOCKET_SERVERBIND:
				return serverBindIpRules;
			default:
				throw new IllegalArgumentException("unsupported socket rule type " + type);
		}
	}

	/**
	 * Throws for bind and server bind. Every caller checks isFqdnConfigurationSupported first, so
	 * only accept and connect reach this switch.
	 */
	private FqdnLookupTable<ApipHostHandler> fqdnRules(SocketRuleType type)
	{
		switch(type)
		{
			case SOCKET_ACCEPT:
				return acceptFqdnRules;
			case SOCKET_CONNECT:
				return connectFqdnRules;
			default:
				throw new IllegalArgumentException("unsupported socket rule type " + type);
		}
	}

	/**
	 * @return true if the given access (socket operation, socketAddress, port) is allowed, otherwise false
	 *          In the case of no matching rule, this returns true
	 */
	public boolean checkAccess(SocketRuleType ruleType, String hostName, byte[] ipAddress, int port)
	{
		SocketDescriptor descriptor = new SocketDescriptor(hostName, ipAddress, port);
		return checkAccess(ruleType, descriptor);
	}

	private boolean checkAccess(SocketRuleType type, SocketDescriptor descriptor)
	{
		// NOTE: expand this class to support IP6 if ever needed
		if(descriptor.address.length != 4)
		{
			// Addresses that are not 4 bytes long, such as a 16-byte IP6 address, are allowed
			// without any lookup; the self-test hook only reports the case.
			BuiltInSelfTest.NET.failIfEnabled("Socket rules only supports IP4 addresses");
			return true;
		}

		// Negative ports are clamped, so a port of -1 is looked up as 0.
		int portOrAny = Math.max(descriptor.port, 0);
		IpAddressLookupTable<ApipHostHandler> ipRules = ipRules(type);
		// Null when the address has no handler, or when its handler has no rule covering the port;
		// in either case the search goes on.
		ApipOperationHandler<SocketDescriptor> ipOperation = retrieve(ipRules, descriptor.address, portOrAny);
		if(ipOperation != null)
			return ipOperation.checkAccess(descriptor, ExtensionContainer.EMPTY);

		if(type.isFqdnConfigurationSupported())
		{
			FqdnLookupTable<ApipHostHandler> fqdnRules = fqdnRules(type);
			if(!fqdnRules.isEmpty())
			{
				// A hostname supplied by the caller is preferred; otherwise a reverse lookup of
				// the address is tried. The lookup is only reached when the hostname table has
				// entries.
				String host = descriptor.hostName == null ?
						NetworkUtils.resolveIpToHostname(descriptor.address) :
						descriptor.hostName;

				// When no hostname is known, the hostname step is skipped and the wildcard address
				// is tried next.
				if(host != null)
				{
					ApipOperationHandler<SocketDescriptor> fqdnHandler =
							retrieveFqdn(fqdnRules, host, portOrAny);
					if(fqdnHandler != null)
						return fqdnHandler.checkAccess(descriptor);
				}
			}
		}

		// Catch-all rules stored under the ANY_IP4 address apply only after both specific lookups
		// have found nothing.
		ApipOperationHandler<SocketDescriptor> ipWildcardHandler = retrieve(ipRules, SocketConstants.ANY_IP4, portOrAny);
		if(ipWildcardHandler != null)
			return ipWildcardHandler.checkAccess(descriptor, ExtensionContainer.EMPTY);

		return true;
	}

	/**
	 * Add an ARMR rule to this Socket ruleset
	 * @return true if the rule was added successfully
	 */
	@Override
	public boolean addRule(ArmrSocket rule)
	{
		// Determine what type of socket configuration rule this is from the operation.
		ArmrConstant operation = rule.getSocketOperation().getOperationName();
		// CheckStyle skip RightCurlyCheck
		EnumSet<SocketRuleType> socketRuleTypes = EnumSet.noneOf(SocketRuleType.class);
		{
			// One operation may yield several types: a bind rule can apply to client sockets,
			// server sockets or both, which gives SOCKET_BIND, SOCKET_SERVERBIND or both.
			if(ArmrSocketConstants.ACCEPT_KEY.equals(operation))
			{
				socketRuleTypes.add(SocketRuleType.SOCKET_ACCEPT);
			}
			else if(ArmrSocketConstants.BIND_KEY.equals(operation))
			{
				if(ArmrPrimitives.toJavaBoolean(rule.getSocketOperation().onClientSocket()))
					socketRuleTypes.add(SocketRuleType.SOCKET_BIND);
				if(ArmrPrimitives.toJavaBoolean(rule.getSocketOperation().onServerSocket()))
					socketRuleTypes.add(SocketRuleType.SOCKET_SERVERBIND);
			}
			else if(ArmrSocketConstants.CONNECT_KEY.equals(operation))
			{
				socketRuleTypes.add(SocketRuleType.SOCKET_CONNECT);
			}
		}

		// The set is empty for an unknown operation, or for a bind rule marked for neither client
		// nor server sockets.
		if(socketRuleTypes.isEmpty())
		{
			logger.logRuleLinkError(rule, "socket rule configuration not supported");
			return false;
		}

		for(SocketRuleType socketRuleType : socketRuleTypes)
		{
			// The target address and ports are read for this type's socket side, CLIENT or SERVER,
			// so a bind rule covering both sides may supply a different target for each side.
			ArmrSocketType armrSocketType = socketRuleType.getArmrSocketType();

			// Extract parameters from the rule
			ArmrSocketOperation armrSocketOperation = rule.getSocketOperation();
			ArmrAddress armrAddress = armrSocketOperation.getTargetAddress(armrSocketType);
			// The from and to ports are passed on unchanged and stored as one port range.
			int fromPort = ArmrPrimitives.toJavaInt(armrSocketOperation.getTargetFromPort(armrSocketType));
			int toPort = ArmrPrimitives.toJavaInt(armrSocketOperation.getTargetToPort(armrSocketType));

			if(ArmrPrimitives.toJavaBoolean(armrAddress.hasIpAddress()))
			{
				// Store the rule at a (host, port-range) entry in the table
				String ipAddress = armrAddress.getIpAddress().toString();
				// A string that does not parse as an IP4 address yields null, and the whole rule
				// is rejected.
				byte[] address =  NetworkUtils.parseIP4Address(ipAddress);
				if(address == null)
				{
					logger.logRuleLinkError(rule, "invalid IP4 address");
					return false;
				}

				store(ipRules(socketRuleType), address, fromPort, toPort, rule, socketRuleType);
			}
			else if(ArmrPrimitives.toJavaBoolean(armrAddress.hasHostname()))
			{
				// Only accept and connect have hostname tables; fqdnRules would throw for the
				// other types.
				if(socketRuleType.isFqdnConfigurationSupported())
				{
					String hostname = armrAddress.getHostname().toString();
					storeFqdn(
							fqdnRules(socketRuleType),
							hostname,
							fromPort,
							toPort,
							rule,
							socketRuleType);
				}
				else
				{
					logger.logRuleLinkError(rule, "FQDN is not supported in the socket " + socketRuleType.getOperationName() + " rule configuration");
					return false;
				}
			}
			else
			{
				// An address with neither an IP nor a hostname rejects the rule; the self-test
				// hook only reports it.
				BuiltInSelfTest.ARMR.failIfEnabled("ARMR Socket provided ArmrAddress " +
						"with neither IP nor the hostname.");
				return false;
			}
		}

		// The rule is recorded only after every type has been stored, so a rule rejected on any
		// path is absent from this set.
		rulesInStorage.add(rule);
		return true;
	}

	private void store
	(
			IpAddressLookupTable<ApipHostHandler> ipAddressLookupTable,
			byte[] address,
			int fromPort,
			int toPort,
			ArmrSocket rule,
			SocketRuleType socketRuleType
	)
	{
		// Each address gets one handler per table, created on its first rule with the logger and
		// rule type. Later rules for the same address share that handler's port map.
		ApipHostHandler existingPortMap = ipAddressLookupTable.get(address);
		if(existingPortMap == null)
		{
			ApipHostHandler newHandler = new ApipHostHandler(getLogger(), socketRuleType);
			newHandler.put(fromPort, toPort, rule);
			ipAddressLookupTable.put(address, newHandler);
		}
		else
		{
			existingPortMap.put(fromPort, toPort, rule);
		}
	}

	private void storeFqdn
	(
		FqdnLookupTable<ApipHostHandler> fqdnLookupTable,
		String fqdn,
		int fromPort,
		int toPort,
		ArmrSocket rule,
		SocketRuleType socketRuleType
	)
	{
		// Same scheme as store, keyed by hostname instead of by address bytes.
		ApipHostHandler existingPortMap = fqdnLookupTable.get(fqdn);
		if(existingPortMap == null)
		{
			ApipHostHandler newHandler = new ApipHostHandler(getLogger(), socketRuleType);
			newHandler.put(fromPort, toPort, rule);
			fqdnLookupTable.put(fqdn, newHandler);
		}
		else
		{
			existingPortMap.put(fromPort, toPort, rule);
		}
	}

	private static ApipOperationHandler<SocketDescriptor> retrieve
	(
		IpAddressLookupTable<ApipHostHandler> ipRules,
		byte[] ipAddress,
		int port
	)
	{
		// Two-level lookup: address to handler, then port to the rule whose range covers it. A
		// miss at either level gives null.
		ApipHostHandler existingPortMap = ipRules.get(ipAddress);
		if(existingPortMap == null)
			return null;
		return existingPortMap.get(port);
	}

	private static ApipOperationHandler<SocketDescriptor> retrieveFqdn
	(
		FqdnLookupTable<ApipHostHandler> fqdnRules,
		String host,
		int port
	)
	{
		ApipHostHandler existingPortMap = fqdnRules.get(host);
		if(existingPortMap == null)
			return null;
		return existingPortMap.get(port);
	}

	// ------------------------------------------------------------------------
	// Collection methods
	// ------------------------------------------------------------------------

	@Override
	public boolean isEmpty()
	{
		// Internal allow rules are not in rulesInStorage, so a storage holding only those rules
		// still reports empty.
		return rulesInStorage.isEmpty();
	}

	@Override
	public ArmrRuleType getRuleType()
	{
		return ArmrRuleType.SOCKET;
	}

	// ------------------------------------------------------------------------
	// API methods
	// ------------------------------------------------------------------------

	@Override
	public boolean commit()
	{
		// Every handler in all six tables is committed, including those holding internal rules;
		// the result is always true.
		for(ApipHostHandler hostHandler : acceptIpRules.getValues())
		{
			hostHandler.commit();
		}

		for(ApipHostHandler hostHandler : bindIpRules.getValues())
		{
			hostHandler.commit();
		}

		for(ApipHostHandler hostHandler : connectIpRules.getValues())
		{
			hostHandler.commit();
		}

		for(ApipHostHandler hostHandler : serverBindIpRules.getValues())
		{
			hostHandler.commit();
		}

		for(ApipHostHandler portMap : acceptFqdnRules.getValues())
		{
			portMap.commit();
		}

		for(ApipHostHandler portMap : connectFqdnRules.getValues())
		{
			portMap.commit();
		}

		return true;
	}

	@Override
	public void clear()
	{
		// Clears each handler in place and empties rulesInStorage; table keys are left as they are.
		rulesInStorage.clear();
		for(ApipHostHandler hostHandler : acceptIpRules.getValues())
		{
			hostHandler.clear();
		}

		for(ApipHostHandler hostHandler : bindIpRules.getValues())
		{
			hostHandler.clear();
		}

		for(ApipHostHandler hostHandler : connectIpRules.getValues())
		{
			hostHandler.clear();
		}

		for(ApipHostHandler hostHandler : serverBindIpRules.getValues())
		{
			hostHandler.clear();
		}

		for(ApipHostHandler portMap : acceptFqdnRules.getValues())
		{
			portMap.clear();
		}

		for(ApipHostHandler portMap : connectFqdnRules.getValues())
		{
			portMap.clear();
		}
	}

	/**
	 * Called from the constructor. Nothing is added unless the user set the controller host flag,
	 * and the Elasticsearch rules are also skipped in portal mode.
	 */
	private void createInternalRules(ArmrVersion latestArmrVersion)
	{
		// NOTE: Expand this class to support IP6 if ever needed

		// If a Controller host is not specified, bypass making internal rules
		if(!Flag.isSpecifiedByUser("oceanic.ControllerHost"))
			return;

		// Always allow connecting to the configured Elasticsearch instance,
		// even if the socket ruleset would deny it.
		if(!ControllerModeChecker.isPortal())
		{
			// With the relay enabled, the target is the loopback address at the relay port;
			// otherwise the configured host is resolved.
			if(Flag.getBoolean("oceanic.ElasticsearchRelay"))
			{
				makeInternalAllowRules(
						LOCALHOST_IP,
						Flag.getInteger("oceanic.ElasticsearchRelayPort"),
						latestArmrVersion);
			}
			else
			{
				String flag = "oceanic.ElasticsearchHost";
				String host = Flag.getValue(flag);
				try
				{
					makeInternalAllowRules(
							host,
							Flag.getIntOrZero("oceanic.ElasticsearchPort"),
							latestArmrVersion);
				}
				catch(UnknownHostException uhe)
				{
					// A host that cannot be resolved is logged and skipped, and construction still
					// completes.
					logInvalidMcConfigurationHost(flag, host);
				}
			}
		}

		// Always allow connecting to the configured controller,
		// even if the socket ruleset would deny it.
		if(Flag.getBoolean("oceanic.ControllerRelay"))
		{
			makeInternalAllowRules(
					LOCALHOST_IP,
					Flag.getInteger("oceanic.ControllerRelayPort"),
					latestArmrVersion);
		}
		else
		{
			// Same relay-or-resolve choice as for Elasticsearch, applied to the controller
			// endpoint.
			String flag = "oceanic.ControllerHost";
			String host = Flag.getValue(flag);
			try
			{
				makeInternalAllowRules(
						host,
						Flag.getIntOrZero("oceanic.ControllerPort"),
						latestArmrVersion);
			}
			catch(UnknownHostException uhe)
			{
				logInvalidMcConfigurationHost(flag, host);
			}
		}
	}

	private void logInvalidMcConfigurationHost(String flag, String host)
	{
		logger.logEngineEvent(
				CefEventType.RELOAD_RULES,
				CefSeverity.LOW,
				"Invalid host format: " + flag + "=" + host);
	}

	private void makeInternalAllowRules(String host, int port, ArmrVersion latestArmrVersion)
		throws UnknownHostException
	{
		// A resolution failure reaches createInternalRules as UnknownHostException.
		byte[] ipAddress =  NetworkUtils.resolveIpAddressFromHost(host);
		makeInternalAllowRules(ipAddress, port, latestArmrVersion);
	}

	private void makeInternalAllowRules(byte[] ipAddress, int port, ArmrVersion latestArmrVersion)
	{
		// NOTE: Expand this class to support IP6 if ever needed
		makeInternalAllowRule(SocketRuleType.SOCKET_CONNECT, ipAddress, port, latestArmrVersion);
		// Each endpoint gets one connect and one bind allow rule; no accept, server bind or
		// hostname rules are created.
		makeInternalAllowRule(SocketRuleType.SOCKET_BIND, ipAddress, port, latestArmrVersion);
	}

	private void makeInternalAllowRule(SocketRuleType type, byte[] ipAddress, int port, ArmrVersion latestArmrVersion)
	{
		// The range is the single port, so port 5000 gives from 5000 to 5000. The rule goes
		// straight into the table and never into rulesInStorage.
		store(
				ipRules(type),
				ipAddress,
				port,
				port,
				InternalArmrSocketRulesFactory.createInternalRule(type, ipAddress, port, latestArmrVersion),
				type);
	}

	// ------------------------------------------------------------------------
	// Overridden methods
	// ------------------------------------------------------------------------

	@Override
	public boolean equals(Object other)
	{
		if(this == other)
			return true;

		if(!(other instanceof ArmrSocketRuleStorage))
			return false;

		ArmrSocketRuleStorage otherStorage = (ArmrSocketRuleStorage)other;
		// Equality uses only the added rules, not the table contents or the internal rules.
		return this.rulesInStorage.equals(otherStorage.rulesInStorage);
	}

	@Override
	public int hashCode()
	{
		return rulesInStorage.hashCode();
	}
}
