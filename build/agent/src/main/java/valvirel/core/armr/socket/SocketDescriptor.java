/*
 * Carries one socket access check (hostname, IP4 bytes and port) from checkAccess to the rule
 * handlers and the log payload code.
 */
package valvirel.core.armr.socket;

import valvirel.core.armr.handler.TaintOperationHandler;

final class SocketDescriptor
{
	/**
	 * May be null; checkAccess then tries a reverse lookup, and TAINT_EXTRACTOR returns it as it
	 * is.
	 */
	final String hostName;
	final byte[] address; // used to lookup IP rules
	final int port;

	SocketDescriptor(String hostName, byte[] address, int port)
	{
		this.hostName = hostName;
		this.address = address;
		this.port = port;
	}

	public static final TaintOperationHandler.TaintStringExtractor<SocketDescriptor> TAINT_EXTRACTOR =
			new TaintOperationHandler.TaintStringExtractor<SocketDescriptor>()
			{
				@Override
				public String getPrimaryString(SocketDescriptor payload)
				{
					return payload.hostName;
				}
			};
}
