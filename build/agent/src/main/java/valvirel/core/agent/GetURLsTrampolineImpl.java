/*
 * Routes the getURLs hook for a URLClassLoader and its URL array to
 * ClassPathSanitizer.getURLsImpl, returning its result.
 */
package valvirel.core.agent;

import java.net.URL;
import java.net.URLClassLoader;

import valvirel.core.trampolines.GetURLsTrampoline;

final public class GetURLsTrampolineImpl extends GetURLsTrampoline {
    protected URL[] getURLsImpl(java.net.URLClassLoader ucl, java.net.URL[] urls) {
        return ClassPathSanitizer.getURLsImpl(ucl, urls);
    }
}
