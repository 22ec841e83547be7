/*
 * Names three log destinations; BOTH counts as local and remote, and from matches names ignoring
 * case, throwing IllegalArgumentException carrying any other text, null included.
 */
package valvirel.core.logging;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

@Inaccessible
@KeepClass
public enum LogMode {
    LOCAL,
    REMOTE,
    BOTH;

    boolean shouldLogRemotely() {
        return this == REMOTE || this == BOTH;
    }

    boolean shouldLogLocally() {
        return this == LOCAL || this == BOTH;
    }

    static LogMode from(String text){
        if(LOCAL.name().equalsIgnoreCase(text))
            return LOCAL;
        if(REMOTE.name().equalsIgnoreCase(text))
            return REMOTE;
        if(BOTH.name().equalsIgnoreCase(text))
            return BOTH;

        throw new IllegalArgumentException(text);
    }
}
