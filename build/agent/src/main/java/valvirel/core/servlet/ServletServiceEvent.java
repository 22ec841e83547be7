package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.tainting.TaintDescription;

/**
 * Class which provides functionality to read and retrieve information stored about an
 * ongoing servlet service request.
 */
@Inaccessible
public final class ServletServiceEvent {

    /**
     * This single cache is behind both startEvent and getCurrentEvent. All other methods work only
     * on an event the caller passes in, never on the cache directly.
     */
    private static final ThreadEventCache EVENTS = new ThreadEventCache();

    /**
     * Starts a new servlet service event by creating a new {@link ThreadEvent} and
     * stores the event as the topmost event in the calling thread's call stack.
     *
     * @return the created {@link ThreadEvent}
     */
    public static ThreadEvent startEvent() {
        // The returned event is what endCurrentEvent expects later, and it is what callers must
        // pass to the accessors below.
        return EVENTS.startEvent();
    }

    /**
     * Ends the given event.
     *
     * @param event
     *    the currently running {@link ThreadEvent}
     */
    public static void endCurrentEvent(ThreadEvent event) {
        // A null event is ignored, so callers can end whatever startEvent or getCurrentEvent gave
        // them without checking first.
        if (event != null) {
            event.endEvent();
        }
    }

    /**
     * Gets the current {@link ThreadEvent} if available (i.e., if a servlet service
     * call has been reached).
     * @return the current {@link ThreadEvent} or null if none
     */
    public static ThreadEvent getCurrentEvent() {
        return EVENTS.getCurrentEvent();
    }

    /**
     * Gets the current event state stored under the given key value.
     *
     * @param event
     *    the current {@link ThreadEvent}
     * @param key
     *    the unique key
     *
     * @return
     *    the data stored under the key or null if none
     */
    static Object getCurrentStateValue(ThreadEvent event, Object key) {
        // Every accessor in this class treats a null event as meaning no service call is in
        // progress. Getters return null or false, and setters drop the value without any signal.
        if (event != null) {
            // This is the untyped path to the same state map. The typed getters below cast their
            // keys to String or TaintDescription, so writing another type under one of those keys
            // here makes them throw ClassCastException.
            return event.getState(key);
        }
        return null;
    }

    /**
     * Sets a current event state with the given key and the corresponding value.
     *
     * @param event
     *    the current {@link ThreadEvent}
     * @param key
     *    the key
     * @param value
     *    the value
     * @return
     *    true if the state was set, false if there is no event
     */
    static boolean setCurrentState(ThreadEvent event, Object key, Object value) {
        // Unlike the typed setters, this reports whether the value was kept. false means there was
        // no event, not that the key was rejected.
        if (event != null) {
            event.setState(key, value);
            return true;
        }
        return false;
    }

    /**
     * Clears the current state event at the position pointed by the given key.
     * @param event
     *    the current {@link ThreadEvent}
     * @param key
     *    the key
     * @return
     *    true if the state was cleared, false if there is no event
     */
    public static boolean clearCurrentState(ThreadEvent event, Object key) {
        if (event != null) {
            event.clearState(key);
            // true means an event existed, not that the key held a value before clearing.
            return true;
        }
        return false;
    }

    /**
     * Sets the current HTTP request URI going to be serviced. Note that this is *not* the
     * current request URI calculated at the moment of a {@link javax.servlet.http.HttpServletRequest#getRequestURI }
     * invocation (see {@link #setCurrentHttpRequestURI(ThreadEvent, String)}).
     *
     * @param event
     *    the current {@link ThreadEvent}
     * @param value
     *    the URL description
     *
     * @see #getHttpRequestURI(ThreadEvent)
     */
    public static void setHttpRequestURI(ThreadEvent event, String value) {
        if (event != null) {
            // This key holds the URI seen when service was entered. It is kept apart from
            // HTTP_CURRENT_REQUEST_URI so that later getRequestURI values cannot overwrite it.
            event.setState(ServletServiceEventKeys.HTTP_REQUEST_URI, value);
        }
    }


    /**
     * Gets the current HTTP request URI being serviced. Note that this is *not* the
     * current request URI calculated at the moment of a {@link javax.servlet.http.HttpServletRequest#getRequestURI }
     * invocation (see {@link #getCurrentHttpRequestURI(ThreadEvent)}).
     * @param event
     *    the current {@link ThreadEvent}
     * @return
     *    the current request URI being serviced or null if none can be per-
     *    formed
     *
     * @see #setHttpRequestURI(ThreadEvent, String)
     */
    public static String getHttpRequestURI(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.HTTP_REQUEST_URI);
        }
        return null;
    }

    /**
     * Sets the current {@link javax.servlet.http.HttpServletRequest#getRequestURI() getRequestURI()}
     * being serviced.
     *
     * @param event
     *    the current {@link ThreadEvent}
     * @param value
     *    the current request URI string
     *
     * @see #setHttpRequestURI(ThreadEvent, String)
     */
    public static void setCurrentHttpRequestURI(ThreadEvent event, String value) {
        if (event != null) {
            // This key is separate from HTTP_REQUEST_URI, so each call replaces only the current
            // value and the entry URI is kept.
            event.setState(ServletServiceEventKeys.HTTP_CURRENT_REQUEST_URI, value);
        }
    }


    /**
     * Gets the current HTTP request URI being serviced. Note that this is *not* the
     * initial request URI being serviced at the moment of a
     * {@link javax.servlet.Servlet#service } invocation. See
     * {@link #setHttpRequestURI(ThreadEvent, String)}.
     * @param event
     *    the current {@link ThreadEvent}
     * @return
     *    the current request URI being serviced or null if none can be per-
     *    formed
     *
     * @see #setCurrentHttpRequestURI(ThreadEvent, String)
     */
    public static String getCurrentHttpRequestURI(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.HTTP_CURRENT_REQUEST_URI);
        }
        return null;
    }

    /**
     * Sets the current HTTP request method being serviced.
     * @param event
     *    the current {@link ThreadEvent}
     * @param value
     *    the HTTP request method
     *
     * @see #getHttpRequestMethod(ThreadEvent)
     */
    public static void setHttpRequestMethod(ThreadEvent event, String value) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.HTTP_REQUEST_METHOD, value);
        }
    }

    /**
     * Gets the current HTTP request method (e.g., get, put, post, etc.) being
     * serviced.
     * @param event
     *    the current {@link ThreadEvent}
     * @return
     *    the HTTP request method or null if none can be inferred from the current
     *    servlet service context
     *
     * @see #setHttpRequestMethod(ThreadEvent, String)
     */
    public static String getHttpRequestMethod(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.HTTP_REQUEST_METHOD);
        }
        return null;
    }

    /**
     * Sets the current HTTP session ID as a String.
     * @param event
     *    the current {@link ThreadEvent}
     * @param value
     *    the Session ID
     *
     * @see #getCurrentHttpSessionID(ThreadEvent)
     */
    static void setHttpSessionID(ThreadEvent event, String value) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.REQUEST_HTTP_SESSION_ID, value);
        }
    }


    /**
     * Gets the current HTTP Session ID value being serviced.
     * @param event
     *    the current {@link ThreadEvent}
     * @return
     *    the session ID or null if none can be retrieved
     *
     * @see #setHttpSessionID(ThreadEvent, String)
     */
    public static String getCurrentHttpSessionID(ThreadEvent event) {
        if (event != null) {
            // TaintDataFactory compares this value with its UNKNOWN_SESSION_ID to decide whether a
            // stored taint description may be reused.
            return (String)event.getState(ServletServiceEventKeys.REQUEST_HTTP_SESSION_ID);
        }
        return null;
    }

    /**
     * Sets the current HTTP request remote ip address.
     * @param event
     *    the current {@link ThreadEvent}
     * @param value
     *    the ip address in string format
     *
     * @see #getCurrentRequestRemoteIpAddress(ThreadEvent)
     */
    public static void setRequestRemoteIpAddress(ThreadEvent event, String value) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS, value);
        }
    }


    /**
     * Gets the current request ip address.
     * @param event
     *    the current {@link ThreadEvent}
     * @return
     *    the remote ip address in String format
     *
     * @see #setRequestRemoteIpAddress(ThreadEvent, String)
     */
    public static String getCurrentRequestRemoteIpAddress(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS);
        }
        return null;
    }

    /**
     * Sets the current remote user being serviced by the application.
     * @param event
     *    the current {@link ThreadEvent}
     * @param value
     *    a string representation of the current user being serviced
     *
     * @see #getCurrentRequestRemoteUser(ThreadEvent)
     */
    static void setRequestRemoteUser(ThreadEvent event, String value) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.REQUEST_REMOTE_USER, value);
        }
    }


    /**
     * Gets the remote user being serviced by the current request.
     * @param event
     *    the current {@link ThreadEvent}
     * @return
     *    the remote user being serviced or null if none can be found
     *
     * @see #setRequestRemoteUser(ThreadEvent, String)
     */
    public static String getCurrentRequestRemoteUser(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.REQUEST_REMOTE_USER);
        }
        return null;
    }

    /**
     * Stores the ServletResponse of the current service call.
     *
     * @param event
     *    the current {@link ThreadEvent}
     * @param value
     *    the ServletResponse object
     *
     * @see #getCurrentServletResponse(ThreadEvent)
     */
    static void setServletResponse(ThreadEvent event, Object value) {
        if (event != null) {
            // The value is stored as Object, so nothing here checks that it is a response. Readers
            // must cast it themselves.
            event.setState(ServletServiceEventKeys.SERVLET_RESPONSE, value);
        }
    }


    /**
     * Gets the current Servlet Response
     * @param event
     *    the current {@link ThreadEvent}
     * @return
     *    the {@link Object} corresponding to the currently executing service
     *
     * @see #setServletResponse(ThreadEvent, Object)
     */
    public static Object getCurrentServletResponse(ThreadEvent event) {
        if (event != null) {
            return event.getState(ServletServiceEventKeys.SERVLET_RESPONSE);
        }
        return null;
    }

    /**
     * Sets the current HTTP request local address being serviced.
     * @param event
     *    the event state
     * @param value
     *    the local address in string format
     *
     * @see #getCurrentRequestLocalAddress(ThreadEvent)
     */
    static void setRequestLocalAddress(ThreadEvent event, String value) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS, value);
        }
    }


    /**
     * Gets the current request local address which is being serviced.
     * @param event
     *    the current event state
     * @return
     *    the local address or null if none can be found
     *
     * @see #setRequestLocalAddress(ThreadEvent, String)
     */
    public static String getCurrentRequestLocalAddress(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS);
        }
        return null;
    }

    /**
     * Sets the current HTTP request local port being serviced.
     * @param event
     *    the event state
     * @param value
     *    the local port in string format
     *
     * @see #getCurrentRequestLocalPort(ThreadEvent)
     */
    public static void setRequestLocalPort(ThreadEvent event, String value) {
        if (event != null) {
            // The port is kept as the given string. No parsing or range check is done here.
            event.setState(ServletServiceEventKeys.REQUEST_LOCAL_PORT, value);
        }
    }


    /**
     * Gets the current request local port which is being serviced.
     * @param event
     *    the current event state
     * @return
     *    the local port or null if none can be found
     *
     * @see #setRequestLocalPort(ThreadEvent, String)
     */
    public static String getCurrentRequestLocalPort(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.REQUEST_LOCAL_PORT);
        }
        return null;
    }

    /**
     * Sets current request local name.
     * @param event
     *    the event state
     * @param value
     *    the local name in string format
     *
     * @see #getCurrentLocalName(ThreadEvent)
     */
    static void setLocalName(ThreadEvent event, String value) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.LOCAL_NAME, value);
        }
    }


    /**
     * Gets the last set local name from the current request state
     * @param event
     *    the current event state.
     * @return
     *    String representation of the local name saved from the ongoing HTTP request
     * @see #setLocalName(ThreadEvent, String)
     */
    static String getCurrentLocalName(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.LOCAL_NAME);
        }
        return null;
    }


    /**
     * Sets current request server name.
     * @param event
     *    the event state
     * @param value
     *    the server name in string format
     *
     * @see #getCurrentServerName(ThreadEvent)
     */
    static void setServerName(ThreadEvent event, String value) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.REQUEST_SERVER_NAME, value);
        }
    }


    /**
     * Gets the last set server name from the current request state.
     * @param event
     *    the current event state.
     * @return
     *    String representation of the server name saved from the ongoing HTTP request
     * @see #setServerName(ThreadEvent, String)
     */
    static String getCurrentServerName(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.REQUEST_SERVER_NAME);
        }
        return null;
    }


    /**
     * Records whether the serviced request is an HTTP servlet request.
     *
     * @param event
     *    the event state
     * @param isHttpServletRequest
     *   true if a service request was an HTTP one, false otherwise
     *
     * @see #isHttpServletRequest(ThreadEvent)
     */
    static void seenHttpServletRequest(
        ThreadEvent event,
        boolean isHttpServletRequest)
    {
        if (event != null) {
            // The boolean is autoboxed on storage. isHttpServletRequest relies on that by
            // comparing against Boolean.TRUE.
            event.setState(ServletServiceEventKeys.IS_HTTP_REQUEST, isHttpServletRequest);
        }
    }


    /**
     * Gets the last set isHttpServletRequest value from the current event state.
     * @param event
     *    the event state
     * @return
     *    true if the service request object is an HttpServletRequest instance, false
     *    otherwise
     *
     * @see #seenHttpServletRequest(ThreadEvent, boolean)
     */
    static boolean isHttpServletRequest(ThreadEvent event) {
        if (event != null) {
            // Identity comparison works because autoboxing true in seenHttpServletRequest yields
            // Boolean.TRUE. A Boolean created by other means and stored under this key reads as
            // false, and so does an absent key.
            return event.getState(ServletServiceEventKeys.IS_HTTP_REQUEST) == Boolean.TRUE;
        }
        return false;
    }

    /**
     * Sets the current HTTP request cookies being serviced as a single CSV string.
     *
     * @param event
     *    the current event state
     * @param value
     *    a string representation of the current cookies being serviced
     *
     * @see #getHttpCookiesCsv(ThreadEvent)
     */
    static void setHttpCookiesCsv(ThreadEvent event, String value) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.REQUEST_HTTP_COOKIES_CSV, value);
        }
    }


    /**
     * Gets the taint description stored in the current servlet service
     * request processing.
     *
     * @param event
     *    the current {@link ThreadEvent}
     *
     * @return
     *    the current taint description
     *
     * @see #setTaintDescription(ThreadEvent, TaintDescription)
     */
    static TaintDescription getTaintDesciption(ThreadEvent event) {
        if (event != null) {
            // This holds whatever setTaintDescription stored last. TaintDataFactory overwrites it
            // each time it rebuilds the description.
            return (TaintDescription)event.getState(ServletServiceEventKeys.SERVLET_REQUEST_TAINT_DESCRIPTION);
        }
        return null;
    }

    /**
     * Gets the current HTTP request cookies as a CSV string.
     * @param event
     *    the current event state
     * @return
     *    the current cookies CSV string or null if none can be inferred
     *
     * @see #setHttpCookiesCsv(ThreadEvent, String)
     */
    public static String getHttpCookiesCsv(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.REQUEST_HTTP_COOKIES_CSV);
        }
        return null;
    }

    /**
     * Stores the current taint description for the current HTTP request.
     *
     * @param event
     *    the current {@link ThreadEvent}
     *
     * @param taintDescription
     *    the corresponding metadata
     *
     * @see #getTaintDesciption(ThreadEvent)
     */
    static void setTaintDescription(
        ThreadEvent event,
        TaintDescription taintDescription)
    {
        if (event != null) {
            event.setState(ServletServiceEventKeys.SERVLET_REQUEST_TAINT_DESCRIPTION, taintDescription);
        }
    }

    /**
     * Records the fact that the HTTP request service call under analysis failed the
     * CSRF origin validation check.
     *
     * @param event
     *    the current event state
     *
     * @see #hasCSRFOriginValidationFailed(ThreadEvent)
     */
    static void csrfOriginValidationFailed(ThreadEvent event) {
        if (event != null) {
            // This is a one-way flag. There is no matching setter that records a pass.
            event.setState(ServletServiceEventKeys.CSRF_ORIGIN_VALIDATION_FAILED, Boolean.TRUE);
        }
    }

    /**
     * Gets the flag set up upon the current event if the CSRF origin validation
     * check failed.
     * @param event
     *    the current event state
     * @return
     *    true if the CSRF origin validation failure was recorded, false otherwise
     *
     * @see #csrfOriginValidationFailed
     */
    static boolean hasCSRFOriginValidationFailed(ThreadEvent event) {
        if (event != null) {
            // Only presence is tested, so any non-null value under this key, including
            // Boolean.FALSE, reads as a failure. The flag stays set until the key is cleared with
            // clearCurrentState.
            return event.getState(ServletServiceEventKeys.CSRF_ORIGIN_VALIDATION_FAILED) != null;
        }
        return false;
    }

 }
