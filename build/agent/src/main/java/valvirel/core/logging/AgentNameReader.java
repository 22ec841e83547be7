/*
 * Reads an agent name by loading the class named in AGENT_NAME_CLASS_NAME and invoking its static
 * no-argument getName through reflection, with no compile-time reference to that class. CefEvent
 * asks the reader for this name when it adds the agentName extension.
 */
package valvirel.core.logging;

import java.lang.reflect.InvocationTargetException;

import valvirel.core.utils.ReflectionUtils;

public abstract class AgentNameReader
{

    public abstract String getName();


    public static AgentNameReader getInstance()
    {
        return new AgentNameReaderFromObnonexClass();
    }


    private static class AgentNameReaderFromObnonexClass extends AgentNameReader
    {

        private static String NO_NAME = null;

        // classes relied on
        private static final String AGENT_NAME_CLASS_NAME = "obnonex.AgentName";

        // methods relied on
        // public static String getName()
        private static final String AGENT_NAME_METHOD_NAME = "getName";


        public String getName()
        {
            try
            {
                return readAgentName();
            }
            catch (Exception ignore)
            {
                // Every failure comes back as NO_NAME (null) and is not thrown: class absent,
                // method missing, access denied, an exception from getName, or a result that is
                // not a String.
                return NO_NAME;
            }
        }


        @SuppressWarnings("rawtypes")
        private static String readAgentName()
                throws ClassNotFoundException,
                       NoSuchMethodException,
                       IllegalAccessException,
                       IllegalArgumentException,
                       InvocationTargetException
        {
            // A null loader makes Class.forName use the bootstrap class loader, and false skips
            // static initialization at lookup time.
            Class agentNameClassInAgent = Class.forName(AGENT_NAME_CLASS_NAME, false, null);
            return (String) ReflectionUtils.getDeclaredMethodUnsafe(
                    agentNameClassInAgent,
                    AGENT_NAME_METHOD_NAME,
                    ReflectionUtils.NO_ARGUMENT_TYPES)
            .invoke(null, ReflectionUtils.EMPTY_ARGS);
        }

    }

}
