package valvirel.core.tainting;

import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.trampolines.JDKTaintPropagationTrampoline;

/**
 * Builds the results of the hooked JDK methods through the StringBuilder trampoline, so that the
 * taint of each part ends up at its place in the result.
 */
public final class JDKTaintPropagationTrampolineImpl extends JDKTaintPropagationTrampoline {

    @Override
    protected String joinImpl(CharSequence delimiter, Iterable<? extends CharSequence> elements) {
        // A null element is written as "null", as String.join does.
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (CharSequence element : elements) {
            if (!first) {
                FastStringBuilderTrampoline.append_CharSequence(builder, delimiter);
            }
            FastStringBuilderTrampoline.append_CharSequence(builder, element);
            first = false;
        }
        return FastStringBuilderTrampoline.toString(builder);
    }
}
