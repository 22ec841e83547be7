/*
 * Names CEF event types: eight shared constants plus any custom name. Equality and hashing use the
 * name only, so two custom instances with the same name are equal and interchangeable as map keys.
 */
package valvirel.core.logging;

public class CefEventType
{

    public static final CefEventType LOAD_RULE = new CefEventType("Load Rule");
    public static final CefEventType LINK_RULE = new CefEventType("Link Rule");
    public static final CefEventType EXECUTE_RULE = new CefEventType("Execute Rule");
    public static final CefEventType UNLINK_RULE = new CefEventType("Unlink Rule");
    public static final CefEventType UNLOAD_RULE = new CefEventType("Unload Rule");

    public static final CefEventType RELOAD_RULES = new CefEventType("Reload Rules");
    public static final CefEventType SYNTAX_ERROR = new CefEventType("Syntax Error");
    public static final CefEventType WARNING = new CefEventType("Warning");

    private static final CefEventType[] NON_CUSTOM_TYPES = {
            LOAD_RULE,
            LINK_RULE,
            EXECUTE_RULE,
            UNLINK_RULE,
            UNLOAD_RULE,

            SYNTAX_ERROR,
            RELOAD_RULES,
            WARNING,
    };


    /**
     * Null gives null rather than an exception. A known name returns its shared constant, so "Link
     * Rule" gives LINK_RULE; any other name gets a new instance on each call.
     */
    public static CefEventType fromString(String name)
    {
        if (name == null)
        {
            return null;
        }
        // used to avoid creation of a new CefEventType each time this method is called
        for (CefEventType event : NON_CUSTOM_TYPES)
        {
            if (name.equals(event.name))
            {
                return event;
            }
        }
        return new CefEventType(name);
    }


    private final String name;


    /**
     * Reached only through the constants and fromString. It rejects a null name so that equals and
     * hashCode can rely on one being present.
     */
    private CefEventType(String name)
    {
        super();
        if (name == null)
        {
            throw new NullPointerException("name of CEF event type cannot be null");
        }
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof CefEventType))
        {
            return false;
        }
        CefEventType otherEvent = (CefEventType) obj;
        return name.equals(otherEvent.name);
    }

}
