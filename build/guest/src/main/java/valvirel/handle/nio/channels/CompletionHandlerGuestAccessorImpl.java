/*
 * Wraps a CompletionHandler. Each result is first passed through GuestChannelUtils.getTypeForGuest
 * and then given to the wrapped handler. When accept checks are enabled, the result is treated as
 * a newly accepted AsynchronousSocketChannel and checked with the SecurityManager's checkAccept
 * before delivery. If the check fails, or reading the remote address throws, the new channel is
 * closed and the error goes to failed instead of completed. Failures are forwarded unchanged.
 */
package valvirel.handle.nio.channels;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import valvirel.host.nio.channels.CompletionHandlerGuestAccessor;

@Inaccessible
public class CompletionHandlerGuestAccessorImpl extends  CompletionHandlerGuestAccessor {

    /**
     * The "inner" completion handler to which the results are forwarded.
     */
    private CompletionHandler guestHandler;

    /**
     * Whether accept security checks have to be done on the completed result.
     */
    private boolean needsAcceptChecks = false;

    /**
     * The access control context which should be used for the security checks.
     */
    private AccessControlContext callerContext;

    protected CompletionHandlerGuestAccessorImpl(CompletionHandler handler
    ) {
        // Accept checks are off and there is no context, so results are only converted and
        // forwarded.
        this(handler, false, null);
    }

    protected CompletionHandlerGuestAccessorImpl(final CompletionHandler handler, final boolean doAcceptChecks, final AccessControlContext callerCon) {

    	// A null handler is rejected here, so completed and failed can forward without checking
    	// it.
    	if(handler == null) {
    		throw new NullPointerException();
    	}
    	
        guestHandler = handler;
        needsAcceptChecks = doAcceptChecks;
        callerContext = callerCon;
    }

    private Throwable doAcceptChecks(final AsynchronousSocketChannel newSocket) {
        try {
            final InetSocketAddress remote = (InetSocketAddress) newSocket.getRemoteAddress();
            // With a caller context, checkAccept runs inside doPrivileged with that context, so
            // that context's permissions apply. Without one, the check runs with whatever context
            // the completing thread has.
            if (callerContext != null) {
                AccessController.doPrivileged(new PrivilegedAction<Void>() {
                    public Void run () {
                        SecurityManager sm = System.getSecurityManager();
                        if (sm != null) {
                            sm.checkAccept(remote.getAddress().getHostAddress(), remote.getPort());
                        }
                        return null;
                    }
                }, callerContext);
            } else {
                SecurityManager sm = System.getSecurityManager();
                if (sm != null) {
                    sm.checkAccept(remote.getAddress().getHostAddress(), remote.getPort());
                }
            }
        } catch (SecurityException x) {
            // The new channel is closed before the error is returned, so it is never delivered. A
            // failure while closing is attached as a suppressed exception.
            try {
                newSocket.close();
            } catch (Throwable suppressed) {
                x.addSuppressed(suppressed);
            }

            return x;
        } catch (IOException e) {
        	try {
                newSocket.close();
            } catch (Throwable suppressed) {
                e.addSuppressed(suppressed);
            }
        	return e;
        }
        return null;
    }
    
    public void completed (final Object result, final Object attachment) {
    	// care about the object we should forward
    	final Object guestResult = GuestChannelUtils.getTypeForGuest(result);
    	if(needsAcceptChecks) {
    		// When checks are enabled, the converted result is cast to AsynchronousSocketChannel.
    		// A non-null error is delivered through failed, and completed is skipped.
    		final Throwable error = doAcceptChecks((AsynchronousSocketChannel) guestResult);
    		if(error != null) {
    			failed(error, attachment);
    			return;
    		}
    	}
        guestHandler.completed(guestResult, attachment);
    }

    public void failed (final Throwable error, final Object attachment) {
        guestHandler.failed(error, attachment);
    }

}
