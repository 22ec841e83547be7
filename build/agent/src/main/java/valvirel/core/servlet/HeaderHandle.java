/*
 * Writes configured headers onto a servlet response and records which ones were written.
 * setHttpResponseHeaders is the entry point: when the header rule is enabled, it sets and logs
 * each rule's header, then stores the set of lowercase names in the thread event.
 * removeInjectedHeader reads that same event state, so it can only find a name after that call has
 * run for the current event.
 */
package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import java.util.HashSet;

import valvirel.core.access.ServletResponseAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.jaf.HeaderRule;
import valvirel.core.jaf.header.HeaderBackend;

@Inaccessible
class HeaderHandle {
  private final HeaderBackend attachedBackend = new HeaderBackend();

  boolean isRuleEnabled() {
    return attachedBackend.isRuleEnabled();
  }

  void setResponseHeader(Object httpServletResponse, String header, String value) {
    ServletResponseAccess.get().setHeader(httpServletResponse, header, value);
  }

  void setResponseHeaders(Object httpServletResponse) {
    for ( HeaderRule hr : getHeaderRules() ) {
      String header = hr.getHeaderName();
      setResponseHeader(httpServletResponse, header, hr.getHeaderValue());

      hr.logEvent(header);
    }
  }

  HeaderRule[] getHeaderRules() {
    return attachedBackend.getRulesArray();
  }

  /**
   * Names are lowercased so lookups ignore case, and two rules with the same name give one entry.
   */
  private HashSet<String> getHeaderNames() {
    HashSet<String> rules = new HashSet<String>();

    for ( HeaderRule hr : getHeaderRules() ) {
      rules.add(hr.getHeaderNameInLowerCase());
    }
    return rules;
  }

  void setHttpResponseHeaders(Object httpServletResponse, ThreadEvent event) {
    if ( isRuleEnabled() ) {
      setResponseHeaders(httpServletResponse);

      // The set is stored only after every header is set, so removeInjectedHeader returns false
      // until this runs.
      event.setState(ServletServiceEventKeys.INJECTED_HTTP_RESPONSE_HEADERS, getHeaderNames());
    }
  }

  boolean removeInjectedHeader(String header) {
    ThreadEvent event;
    if ( (event = ServletServiceEvent.getCurrentEvent()) != null ) {
      Object headerNames;
      if ( (headerNames = ServletServiceEvent.getCurrentStateValue(event, ServletServiceEventKeys.INJECTED_HTTP_RESPONSE_HEADERS)) != null ) {
        // Lowercasing the argument matches the stored names: removing "X-Custom" deletes
        // "x-custom" and returns true, and a second call returns false.
        return ((HashSet<String>) headerNames).remove(header.toLowerCase());
      }
    }
    return false;
  }
}
