/*
 * Builds taint origin descriptions as string-to-string extension maps, behind one abstract
 * getExtensions method with three private variants that are created only through the static
 * factories. A label becomes a one-entry map under the key taintData, and a name/value pair
 * becomes a one-entry map under that name. A servlet thread event is read once, at construction,
 * into a map that holds only the request details that were non-null. The two shared constants are
 * label descriptions, so callers that cannot or may not read the request reuse them instead of
 * building new objects.
 */
package valvirel.core.tainting;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.servlet.ServletServiceEvent;

/**
 * Describes the origin of a tainting as a map of extensions.  Call {@link #fromServletThreadEvent} for a
 * description of the current servlet request.
 */
public abstract class TaintDescription {
  /**
   * Both are built through fromLabel, so getExtensions on either returns a singleton map from
   * taintData to the given text.
   */
  public static final TaintDescription
      DISABLED_DESCRIPTION = fromLabel ("Request metadata is disabled"),
      UNAVAILABLE_REQUEST_DESCIPTION = fromLabel ("Request metadata is unavailable");

  public static TaintDescription fromLabel(final String s) {
    return new TaintDescriptionFromLabel (s);
  }

  /**
   * See {@link #UNAVAILABLE_REQUEST_DESCIPTION} for the {@code null} {@code threadEvent} case.
   */
  public static TaintDescription fromServletThreadEvent(final ThreadEvent te) {
    // The new description reads the request information of the event passed in.
    return te == null ? UNAVAILABLE_REQUEST_DESCIPTION : new TaintDescriptionOfServletRequest (te);
  }

  public static TaintDescription fromKeyValuePair(final String extensionName, final String extensionValue) {
    return new TaintDescriptionFromKeyValuePair (extensionName, extensionValue);
  }

  public abstract Map<String, String> getExtensions();

  private static class TaintDescriptionFromLabel extends TaintDescription {
    private final String taintDescription;

    private TaintDescriptionFromLabel(final String s) {
      // A null label is stored as the empty string, so the map never holds a null value under
      // taintData.
      taintDescription = s == null ? "" : s;
    }

    @Override
    public Map<String, String> getExtensions() {
      // Collections.singletonMap returns an immutable one-entry map, so callers cannot add keys to
      // a label description.
      return Collections.singletonMap ("taintData", taintDescription);
    }
  }

  private static class TaintDescriptionOfServletRequest extends TaintDescription {
    /**
     * Filled only in the constructor, with at most six keys, one for each getter below; the event
     * itself is not kept, so later changes to the request do not reach this description.
     */
    private final HashMap<String, String> result = new HashMap<> (6);

    /**
     * Capture the servlet request information of the given event.
     */
    private TaintDescriptionOfServletRequest(final ThreadEvent te) {
      // Each getter's result is stored only when it is non-null, so a missing detail leaves no key
      // rather than a null value; if getCurrentHttpSessionID returns null, the map has no
      // httpSessionId entry.
      String httpRequestUri = ServletServiceEvent.getHttpRequestURI (te);
      if (httpRequestUri != null) {
        result.put ("httpRequestUri", httpRequestUri);
      }

      String internalHttpRequestUri = ServletServiceEvent.getCurrentHttpRequestURI (te);
      if (internalHttpRequestUri != null) {
        result.put ("internalHttpRequestUri", internalHttpRequestUri);
      }

      String sessionId = ServletServiceEvent.getCurrentHttpSessionID (te);
      if (sessionId != null) {
        result.put ("httpSessionId", sessionId);
      }

      String requestRemoteUser = ServletServiceEvent.getCurrentRequestRemoteUser (te);
      if (requestRemoteUser != null) {
        result.put ("httpRemoteUser", requestRemoteUser);
      }

      String cookiesCsv = ServletServiceEvent.getHttpCookiesCsv (te);
      if (cookiesCsv != null) {
        result.put ("httpCookies", cookiesCsv);
      }

      String remoteIpAddress = ServletServiceEvent.getCurrentRequestRemoteIpAddress (te);
      if (remoteIpAddress != null) {
        result.put ("remoteIpAddress", remoteIpAddress);
      }
    }

    @Override
    public Map<String, String> getExtensions() {
      // Returns the same mutable HashMap on every call, not a copy.
      return result;
    }
  }

  private static class TaintDescriptionFromKeyValuePair extends TaintDescription {
    private final String extensionName;
    private final String extensionValue;

    public TaintDescriptionFromKeyValuePair(final String name, final String value) {
      extensionName = name;
      extensionValue = value;
    }

    @Override
    public Map<String, String> getExtensions() {
      return Collections.singletonMap (extensionName, extensionValue);
    }
  }
}
