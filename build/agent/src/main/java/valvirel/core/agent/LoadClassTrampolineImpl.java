/*
 * For a ClassLoader receiver, asks TrampolineLoader for the named class; otherwise returns null so
 * normal loading proceeds.
 */
package valvirel.core.agent;

import valvirel.core.env.TrampolineLoader;
import valvirel.core.trampolines.LoadClassTrampoline;

final public class LoadClassTrampolineImpl extends LoadClassTrampoline {
    protected Class loadClassImpl(Object ref, String name) {
        if (ref instanceof ClassLoader) {
            return TrampolineLoader.getTrampoline(name);
        } else {
            return null;
        }
    }
}
