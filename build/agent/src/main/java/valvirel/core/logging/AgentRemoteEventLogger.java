/*
 * Adapts a CefEvent to a CefEventListener: log passes the message, the event's node id, its five
 * header fields and its filtered extension pairs to the peer.
 */
package valvirel.core.logging;

import valvirel.core.ai.logging.cef.CefEventListener;

public final class AgentRemoteEventLogger implements RemoteEventLogger
{

    private final CefEventListener peer;


    public AgentRemoteEventLogger(CefEventListener peer)
    {
        this.peer = peer;
    }


    @Override
    public void log(String message, CefEvent cefEvent)
    {
        peer.cefEvent(
                message,
                cefEvent.getAgentId(),
                cefEvent.getHeaderProperties(),
                cefEvent.getMcExtensions());
    }

}
