/*
 * Connects this host runtime to a Dynatrace agent running in the same JVM. When the
 * oceanic.SupportDynatrace flag is off, install and activateDynatraceInjectorTransformer only scan
 * the JVM arguments, and halt the process if such an agent was given. When the flag is on, the
 * process attaches to itself and loads a helper agent jar to obtain an Instrumentation, then
 * registers class loader, transformer and injector hooks with it. GuestHandler relays commands
 * from guest code to the agent's controller, and BootstrapAgent_clinit copies static state from a
 * host class to its guest twin. Most remaining static methods each forward one call, named by a
 * descriptor string, either to a static agent method or to the instance cached by
 * getAgentInstance.
 */
package valvirel.host.dynatrace;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.security.ProtectionDomain;
import java.util.BitSet;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;
import valvirel.host.BootstrapClassLoader;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.jvc.Container;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.nio.ByteBufferBackend;
import valvirel.host.zones.NSLRManager;

//----------------------------------------------------------------------------//
//                                                                            //
//                           D y n a t r a c e B a c k e n d                  //
//                                                                            //
//----------------------------------------------------------------------------//
/**
 *
 *  Dynatrace support methods.
 *
 */

@SuppressWarnings("rawtypes")
public final
class DynatraceBackend
{
    /**
     * The jar name is resolved against the oceanic.OceanicHome property in getEndInstrumentation.
     * The class named on the next line must be inside that jar, because it is looked up in the
     * system class loader after the jar is loaded as an agent.
     */
    private final static String END_AGENT_JAR_FILENAME = "endagent.jar";
    private final static String END_AGENT_CLASS_NAME = "obnonex.endagent.EndAgent";
 
    /**
     * Command names are matched against command.toString() in GuestHandler.invoke. Only
     * HANDLE_COMMAND leads to a call into the agent; the other three are accepted and dropped.
     */
    private final static String HANDLE_COMMAND = "HANDLE_COMMAND";
    private final static String ADD_EVENTS = "ADD_EVENTS";
    private final static String GET_METHOD = "GET_METHOD";
    private final static String GET_FIELD = "GET_FIELD";
 
    /**
     * Read once in the static initializer, so changing the flag later has no effect on this class.
     */
    private final static boolean SUPPORT_DYNATRACE;
    /**
     * Cached by getEndInstrumentation after the first successful self-attach. While attempts fail
     * it stays null, so each later call tries the attach again.
     */
    private static Instrumentation endInstrumentation;
    /**
     * Guards initUndoTransformer so that UndoDynatraceTransformer is registered at most once.
     */
    private static boolean installedUndoTransformer;

    /**
     * The attach property is set here, before any method of this class can run, so it is already
     * in place when getEndInstrumentation attaches the JVM to its own process ID.
     */
    static
    {
        System.setProperty("jdk.attach.allowAttachSelf", "true");
        SUPPORT_DYNATRACE = Flag.getBoolean("oceanic.SupportDynatrace");
    }


    public static boolean isSupported()
    {
        return SUPPORT_DYNATRACE;
    }


    /**
     * Matches on the fully qualified name including the trailing dot, so com.dynatrace.agent.X
     * gives true while com.dynatracex.X gives false. A null class gives false rather than
     * throwing.
     */
    public static boolean isDynatraceClass(Class clazz)
    {
        return (clazz != null) && clazz.getName().startsWith("com.dynatrace.");
    }

    //========================================================================//
    //                                                                        //
    // Creation                                                               //
    //                                                                        //
    //========================================================================//

    public static void initialize()
        throws Exception
    {
        // Initialize these classes through the bootstrap class loader.

        Class.forName(ClassFileInfo.class.getName(), true, null);
        // A null loader makes forName resolve through the bootstrap class loader, and true runs
        // each static initializer now. A class not visible to the bootstrap loader makes forName
        // throw ClassNotFoundException, which initialize passes on to its caller.
        Class.forName(ClassLoaderBackend.class.getName(), true, null);
        Class.forName(NSLRManager.class.getName(), true, null);
    }


    /**
     * Scans the JVM start arguments for a native agent option whose text contains dtagent or
     * oneagent, for example -agentlib:oneagent, and logs before halting the JVM with status 1.
     * Runtime.halt skips shutdown hooks, so nothing else runs after the message. Only -agentpath:
     * and -agentlib: options are checked; -javaagent: options are never matched.
     */
    private static
    void failIfDynatraceLoaded()
    {
        for (final String arg : ManagementFactory.getRuntimeMXBean()
            .getInputArguments())
        {
            if (arg.startsWith("-agentpath:") ||
                arg.startsWith("-agentlib:"))
            {
                if (arg.contains("dtagent") || arg.contains("oneagent"))
                {
                    ConsoleLogger.severe(
                        "Dynatrace Agent detected. Property " +
                        "\"oceanic.SupportDynatrace" +
                        "=true\" must be set when Dynatrace Agent is used.");
                        Runtime.getRuntime().halt(1);
                }
            }
        }
    }


    /**
     * Static synchronized, like activateDynatraceInjectorTransformer, so the two methods lock the
     * same class object and never run their setup at the same time.
     */
    public static synchronized
    void install()
    {
        // With support off, a present agent is fatal; with no agent present the method simply
        // returns.
        if (!SUPPORT_DYNATRACE)
        {
            failIfDynatraceLoaded();
            return;
        }

        final RuntimeMXBean bean =
            ManagementFactory.getRuntimeMXBean();
        final List<String> args = bean.getInputArguments();

        // A value of -1 means not found. Each index records only the first matching argument.
        int dtraceAgent = -1;
        int obnonexAgent = -1;

        String dtraceAgentArg = null;
        String obnonexAgentArg = null;

        for (int i = 0; i < args.size(); i++)
        {
            final String arg = args.get(i);

            if (arg.startsWith("-agentpath:") ||
                arg.startsWith("-agentlib:"))
            {
                // The else-if means one argument counts for at most one of the two agents. Once
                // the first Dynatrace argument is recorded, a later argument matching dtagent or
                // oneagent is checked against obnonex instead.
                if ((dtraceAgent < 0) &&
                    (arg.contains("dtagent") || arg.contains("oneagent")))
                {
                    dtraceAgent = i;
                    dtraceAgentArg = arg;
                }
                else if ((obnonexAgent < 0) &&
                         arg.contains("obnonex"))
                {
                    obnonexAgent = i;
                    obnonexAgentArg = arg;
                }
            }
        }

        // A missing agent is only a warning. The setup below still runs whether or not the agent
        // was found.
        if (dtraceAgent < 0)
        {
            ConsoleLogger.warning(
                "Property \"oceanic.SupportDynatrace" +
                "=true\" but Dynatrace Agent is not detected.");
        }

        // Both installers receive the same cached Instrumentation. The argument is evaluated
        // before the install call, so if the first getEndInstrumentation call fails,
        // UnsupportedOperationException leaves install before either installer runs.
        DynatraceNativeAgentSupportClassLoader.install
            (getEndInstrumentation());

        DynatraceOneAgentTransformer.install
            (getEndInstrumentation());
    }


    public static
    void initUndoTransformer()
    {
        // The flag is set before addTransformer, so if getEndInstrumentation throws, the
        // registration is not retried on later calls. The true argument registers the transformer
        // as able to take part in retransformation.
        if (SUPPORT_DYNATRACE &&
            !installedUndoTransformer)
        {
            installedUndoTransformer = true;

            getEndInstrumentation()
                .addTransformer(new UndoDynatraceTransformer(), true);
        }
    }


    /**
     * Passes the bytecode of classes defined by a ClassLoaderBackend to
     * DynatraceInjectorTransformer.ClassFileLoadHook and returns its result. For any other loader,
     * including the bootstrap loader given as null, it returns null, which the instrumentation API
     * treats as leaving the class unchanged.
     */
    static final
    class UndoDynatraceTransformer
        implements ClassFileTransformer
    {
        @Override
        public
        byte[] transform(final ClassLoader loader,
                         final String className,
                         final Class<?> clazz,
                         final ProtectionDomain domain,
                         final byte[] bytecode)
            throws IllegalClassFormatException
        {
            if (loader instanceof ClassLoaderBackend)
            {
                try
                {
                    final byte[] result = DynatraceInjectorTransformer
                        .ClassFileLoadHook((ClassLoaderBackend) loader, 
                                           bytecode);
                    return result;
                }
                catch (Throwable failed)
                {
                    // A failure is reported to the self-test and then rethrown unchecked. The
                    // instrumentation API does not let a transformer's exception fail the class
                    // load; loading goes on as if null had been returned.
                    BuiltInSelfTest.DYNATRACE.failIfEnabled(failed);
                    throw new UnsupportedOperationException(failed);
                }
            }
            return null;
        }
    }


    /**
     * Lazily performs the self-attach, returns the agent's Instrumentation and caches it in
     * endInstrumentation. It first picks a class loader that can see the attach API, then attaches
     * to this process by ID, then loads endagent.jar as an agent, and finally reads the
     * Instrumentation from that agent class's static getInstrumentation. Every failure is reported
     * to BuiltInSelfTest.DYNATRACE and rethrown as UnsupportedOperationException, leaving the
     * cache null.
     */
    static
    Instrumentation getEndInstrumentation()
    {
        if (endInstrumentation != null)
        {
            return endInstrumentation;
        }

        try
        {
            final ClassLoader loader;

            // On Java 8 and older, the attach API lives in the JDK's tools.jar. That jar sits one
            // directory above java.home, because java.home then points at the jre subdirectory.
            // The null parent makes the new loader delegate straight to the bootstrap loader.
            if (JREInfo.getHostInfo().isJava8Minus())
            {
                final String javaHome = System.getProperty("java.home");
                final File toolsFile = new File(javaHome, "../lib/tools.jar");

                // A runtime without tools.jar fails here with FileNotFoundException, which the
                // catch turns into UnsupportedOperationException.
                if (!toolsFile.isFile())
                {
                    throw new FileNotFoundException(toolsFile.toString());
                }

                loader = new URLClassLoader
                    (new URL[]{toolsFile.toURL()}, (ClassLoader) null);
            }
            else
            {
                // On later releases the attach API is part of the platform and can be reached from
                // the system class loader.
                loader = ClassLoader.getSystemClassLoader();
            }

            // Descriptors use the JVM internal form: the class path with slashes, then the method
            // name and its signature. Here attach takes a String and returns a VirtualMachine. It
            // is static, so null is passed as the receiver below.
            final MethodAccess virtualMachine =
                new MethodAccess<>
                (BuiltInSelfTest.DYNATRACE,
                 loader,
                 "com/sun/tools/attach/VirtualMachine" +
                 ".attach(Ljava/lang/String;)" +
                 "Lcom/sun/tools/attach/VirtualMachine;");

            // The process ID from OSInfo is the attach target, so the JVM attaches to itself.
            final Object vm =
                virtualMachine.invoke
                    (null,
                     OSInfo.getProcessID());

            final MethodAccess loadAgent =
                new MethodAccess<>
                (BuiltInSelfTest.DYNATRACE,
                 loader,
                 "com/sun/tools/attach/VirtualMachine" +
                 ".loadAgent(Ljava/lang/String;)V");

            // If oceanic.OceanicHome is unset, string concatenation yields a path that starts with
            // the text null, as in null/endagent.jar.
            final String endAgentPath =
                System.getProperty("oceanic.OceanicHome") +
                        "/" + END_AGENT_JAR_FILENAME;
 
            loadAgent
                .invoke(vm,
                        endAgentPath);
 
            // An agent jar loaded through loadAgent is appended to the system class path, which is
            // why the agent class is found through the system class loader. The false argument
            // defers its static initialization until the getInstrumentation call.
            final Class endAgent =
                Class.forName(END_AGENT_CLASS_NAME, false,
                              ClassLoader.getSystemClassLoader());
            final Method getInstrumentation =
                endAgent.getDeclaredMethod("getInstrumentation",
                                           ReflectionUtils.NO_ARGUMENT_TYPES);

            // If the agent returns null, endInstrumentation stays null, and the next call repeats
            // the whole attach and agent load.
            endInstrumentation =
                (Instrumentation) getInstrumentation.invoke(null);
        }
        catch (Throwable failed)
        {
            BuiltInSelfTest.DYNATRACE.failIfEnabled(failed);
            throw new UnsupportedOperationException(failed);
        }

        return endInstrumentation;
    }

    /**
     * Uses the same gate as install: with support off it only checks for a forbidden agent. With
     * support on, it passes the shared Instrumentation to the injector, attaching first if no
     * earlier call has done so.
     */
    public static synchronized
    void activateDynatraceInjectorTransformer()
    {
        if (!SUPPORT_DYNATRACE)
        {
            failIfDynatraceLoaded();
            return;
        }
        DynatraceInjectorTransformer.activate(getEndInstrumentation());
    }

    /**
     * Loads the guest-side support class through the bootstrap loader without initializing it. The
     * reflective invoke then triggers initialization and hands impl over as the InvocationHandler.
     * setAccessible lets the call reach init whatever its access modifier, and reflection
     * exceptions propagate to the caller.
     */
    public static
    void activateGuestSupport(final GuestHandler impl)
        throws Exception
    {
        final Class clazz =
            Class.forName
            ("obnonex.safezone.DynatraceSupport", false, null);
        final Method method =
            clazz.getDeclaredMethod("init", InvocationHandler.class);

        method.setAccessible(true);
        method.invoke(null, impl);
    }

    //========================================================================//
    //                                                                        //
    // Guest dynatrace agent support                                          //
    //                                                                        //
    //========================================================================//

    public abstract static class GuestHandler
        implements InvocationHandler
    {
        /**
         * Resolved on first use and then shared by every GuestHandler instance, because both
         * fields are static.
         */
        private static Method handleCommand;
        private static Method addEvents;

        /**
         * Subclasses turn the raw bytes of a HANDLE_COMMAND request into the buffer object that
         * the agent's handleCommand expects as its third argument.
         */
        public abstract Object newGuestBuffer(byte[] data);

        /**
         * Serves as the InvocationHandler given to the guest. The first argument is read as a
         * command name through toString, not used as a proxy. Every normal path returns null, and
         * any Throwable from the dispatch is handed to BuiltInSelfTest.DYNATRACE.fail.
         */
        public
        Object invoke(final Object command,
                      final Method method,
                      final Object[] params)
        {
            // Commands are ignored once the container is gone or shutting down.
            final Container container =
                BootstrapClassLoader.getBootstrapClassLoader()
                .getContainerReference().dereference();

            if ((container == null) ||
                container.shuttingDown())
            {
                return null;
            }

            try
            {
                final String commandString = command.toString();

                if (commandString.equals(HANDLE_COMMAND))
                {
                    // params is changed in place: element 2 arrives as a byte[] and is replaced by
                    // the guest buffer, so the array then matches handleCommand(int, int,
                    // ByteBuffer). A params array shorter than three elements, or one holding
                    // something other than a byte[] at index 2, ends in the catch.
                    params[2] = newGuestBuffer((byte[]) params[2]);
                    handleCommand(params);
                }
                else if (commandString.equals(ADD_EVENTS))
                {
                    // Ignored.
                }
                else if (commandString.equals(GET_METHOD) ||
                         commandString.equals(GET_FIELD))
                {
                    // Ignored.
                }
            }
            catch (Throwable failed)
            {
                BuiltInSelfTest.DYNATRACE.fail(failed);
            }
            return null;
        }

        protected
        void handleCommand(final Object[] params)
            throws Exception
        {
            // Looked up lazily because the controller class is a guest class, reached through the
            // bootstrap loader's guest loading only when first needed.
            if (handleCommand == null)
            {
                handleCommand = getMethod
                    ("com.dynatrace.diagnostics.agent.Controller",
                     "handleCommand",
                     new Class[]{int.class, int.class,
                                 getClass("java.nio.ByteBuffer")});
            }
            // The target is static, so null is the receiver and params supplies the three
            // arguments in order.
            handleCommand.invoke(null, params);
        }

        protected
        void addEvents()
            throws Exception
        {
            // Cached like handleCommand; this target takes no arguments and is also invoked with a
            // null receiver.
            if (addEvents == null)
            {
                addEvents = getMethod
                    ("com.dynatrace.diagnostics.agent.EventSender",
                     "addEvents",
                     ReflectionUtils.NO_ARGUMENT_TYPES);
            }
            addEvents.invoke(null);
        }

        /**
         * Both reflective lookups in GuestHandler go through here, so guest classes are always
         * resolved by the bootstrap loader's loadGuestClass, with initialization not requested.
         */
        private static
        Class getClass(final String guestName)
            throws Exception
        {
            return BootstrapClassLoader.getBootstrapClassLoader()
                .loadGuestClass(guestName, false);
        }

        /**
         * getDeclaredMethod finds only methods declared on that class itself, not inherited ones.
         * It throws NoSuchMethodException when the parameter types differ. setAccessible lets
         * invoke reach non-public methods.
         */
        private static
        Method getMethod(final String className,
                         final String name,
                         final Class[] params)
            throws Exception
        {
            final Class clazz = getClass(className);
            final Method method = clazz.getDeclaredMethod(name, params);

            method.setAccessible(true);
            return method;
        }
    }


    /**
     * Precondition: the guest class and the bootstrap-loaded host class of the same name declare
     * their fields in the same order, and the guest has at least as many. Fields are paired by
     * index, and only their names are compared. For example, a host static int counter holding 7
     * sets the guest's counter to 7, while a static final int or a static String is skipped.
     * Fields are read and written with a null receiver, so every copied field must be static.
     */
    public static
    void BootstrapAgent_clinit(final Class guestClazz)
       throws Exception
    {
        // Copy the state of the non-final primitive static fields
        // from the host class to the guest class.

        final Class hostClazz = Class.forName
            (guestClazz.getName(), false, null);
        final Field[] hostFields = hostClazz.getDeclaredFields();
        final Field[] guestFields = guestClazz.getDeclaredFields();

        for (int i = 0; i < hostFields.length; i++)
        {
            final Field hostField = hostFields[i];
            final Field guestField = guestFields[i];

            // A name mismatch means the two declaration orders differ, which the pairing by index
            // cannot handle.
            if (!guestField.getName().equals(hostField.getName()))
            {
                throw new AssertionError
                    ("Fields don't match, " +
                     guestField + ", " +
                     hostField);
            }
            // Only the guest field's modifiers and type are checked. Final fields and
            // reference-typed fields keep the guest's own values.
            if (Modifier.isFinal(guestField.getModifiers()) ||
                !guestField.getType().isPrimitive())
            {
                continue;
            }

            guestField.setAccessible(true);
            // Both sides need setAccessible, since either field may be private.
            hostField.setAccessible(true);

            // get boxes the host value, and set unboxes it into the guest field's primitive type.
            guestField.set(null, hostField.get(null));
        }
    }

    //========================================================================//
    //                                                                        //
    // Nativeagent methods                                                    //
    //                                                                        //
    //========================================================================//

    private static Object agentInstance;


    /**
     * Returns the agent's native interface object, fetched once from the static
     * AgentNative.getInstance and then cached. A null result is turned into an exception so that
     * it reaches BuiltInSelfTest.DYNATRACE.fail. If fail returns normally, this method returns
     * null, and the next call tries again because the cache is still empty.
     */
    private static
    Object getAgentInstance()
    {
        if (agentInstance != null)
        {
            return agentInstance;
        }

        try
        {
            final MethodAccess instanceAccess =
            new MethodAccess<>
                ("com/dynatrace/diagnostics/agent/AgentNative" +
                 ".getInstance()Lcom/dynatrace/diagnostics/agent" +
                 "/AgentNativeInterface;");

            agentInstance = instanceAccess.invoke(null);

            if (agentInstance == null)
            {
                throw new IllegalArgumentException
                    ("AgentNativeInterface cannot be null");
            }
        }
        catch (Throwable failed)
        {
            BuiltInSelfTest.DYNATRACE.fail(failed);
        }
        return agentInstance;
    }

    //========================================================================//
    //========================================================================//


    private static
    MethodAccess startLinkedPath =
    new MethodAccess
        <Integer>
    ("com/dynatrace/diagnostics/agent/introspection/CICSIntrospection" +
     ".startLinkedPath([B)I");

    public static
    int startLinkedPath(final byte[] bytes)
    {
        return startLinkedPath.invokeInt(null, (Object) bytes);
    }


    private static
    MethodAccess endPath =
    new MethodAccess
        <Integer>
    ("com/dynatrace/diagnostics/agent/introspection/CICSIntrospection" +
     ".endPath()I");

    /**
     * Also static, with descriptor ()I: no arguments and an int result.
     */
    public static
    int endPath()
    {
        return endPath.invokeInt(null);
    }

    //========================================================================//
    //========================================================================//


    private static
    MethodAccess getLibraryStatus =
    new MethodAccess
        <Integer>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".getLibraryStatus()I");

    /**
     * Uses a null receiver, unlike most AgentNative forwards below, so it does not trigger the
     * instance lookup in getAgentInstance.
     */
    public static
    int getLibraryStatus()
    {
        return getLibraryStatus.invokeInt(null);
    }


    private static
    MethodAccess defineAdditionalAgentClass =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".defineAdditionalAgentClass" +
     "(Ljava/lang/ClassLoader;Ljava/lang/String;)V");

    /**
     * From here on, most AgentNative calls use getAgentInstance() as the receiver, so the first of
     * them performs the instance lookup. The loader fills the ClassLoader parameter of the
     * descriptor, and classname fills the String parameter.
     */
    public static
    void defineAdditionalAgentClass
    (final ClassLoaderBackend loader,
     final String classname)
    {
        defineAdditionalAgentClass
            .invoke(getAgentInstance(),
                    loader,
                    classname);
    }


    private static
    MethodAccess logNative =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".logNative(ILjava/lang/String;)V");

    public static
    void logNative(final int value,
                   final String string)
    {
        logNative.invoke
            (getAgentInstance(),
             Integer.valueOf(value),
             string);
    }


    private static
    MethodAccess getCurrentThreadCpuTime =
    new MethodAccess
        <Long>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".getCurrentThreadCpuTime()J");

    public static
    long getCurrentThreadCpuTime()
    {
        // Like the getters after it, this takes its receiver from getAgentInstance. If that lookup
        // failed and returned null, the null is passed on as the receiver.
        return getCurrentThreadCpuTime
            .invokeLong(getAgentInstance());
    }


    private static
    MethodAccess isGettingThreadCpuTimeExpensive =
    new MethodAccess
        <Boolean>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".isGettingThreadCpuTimeExpensive()Z");

    public static
    boolean isGettingThreadCpuTimeExpensive()
    {
        return isGettingThreadCpuTimeExpensive
            .invokeBoolean(getAgentInstance());
    }


    private static
    MethodAccess getCurrentThreadCount =
    new MethodAccess
        <Integer>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".getCurrentThreadCount()I");

    public static
    int getCurrentThreadCount()
    {
        return getCurrentThreadCount
            .invokeInt(getAgentInstance());
    }


    private static
    MethodAccess getTickFrequency =
    new MethodAccess
        <Long>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".getTickFrequency()J");

    /**
     * Values from getTickFrequency, getConnectTickCount and tickCount are returned unchanged; no
     * unit conversion happens on this side.
     */
    public static
    long getTickFrequency()
    {
        return getTickFrequency
            .invokeLong(getAgentInstance());
    }


    private static
    MethodAccess getConnectTickCount =
    new MethodAccess
        <Long>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".getConnectTickCount()J");

    public static
    long getConnectTickCount()
    {
        return getConnectTickCount
            .invokeLong(getAgentInstance());
    }


    private static
    MethodAccess getConnectTimeStamp =
    new MethodAccess
        <Long>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".getConnectTimeStamp()J");

    public static
    long getConnectTimeStamp()
    {
        return getConnectTimeStamp
            .invokeLong(getAgentInstance());
    }


    private static
    MethodAccess getUnloadedClassesJVMPI =
    new MethodAccess
        <Long>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".getUnloadedClassesJVMPI()J");

    public static
    long getUnloadedClassesJVMPI()
    {
        return getUnloadedClassesJVMPI
            .invokeLong(getAgentInstance());
    }


    private static
    MethodAccess getTotalLoadedClassesJVMPI =
    new MethodAccess
        <Long>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".getTotalLoadedClassesJVMPI()J");

    public static
    long getTotalLoadedClassesJVMPI()
    {
        return getTotalLoadedClassesJVMPI
            .invokeLong(getAgentInstance());
    }


    private static
    MethodAccess getGCActivationsJVMPI =
    new MethodAccess
        <Long>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".getGCActivationsJVMPI()J");

    public static
    long getGCActivationsJVMPI()
    {
        return getGCActivationsJVMPI
            .invokeLong(getAgentInstance());
    }


    private static
    MethodAccess setProcessPerformanceSubscriptions =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".setProcessPerformanceSubscriptions(Ljava/util/BitSet;)V");

    /**
     * Reflective handles on private java.util.BitSet fields, written as class.field in internal
     * form. setProcessPerformanceSubscriptions and the three getters below use them to build or
     * read a BitSet through its internal state.
     */
    private final static FieldAccess<long[]> BIT_SET_WORDS =
    new FieldAccess<long[]>
        ("java/util/BitSet.words");

    private final static FieldAccess BIT_SET_WORDS_IN_USE =
    new FieldAccess("java/util/BitSet.wordsInUse");
    private final static FieldAccess BIT_SET_SIZE_IS_STICKY =
        new FieldAccess("java/util/BitSet.sizeIsSticky");

    /**
     * Builds a fresh BitSet, overwrites its words array, in-use count and sticky flag, and then
     * passes it to the agent. Example: words {5L} with wordsInUse 1 gives a set with bits 0 and 2,
     * since 5 is binary 101. BitSet methods consult only the first wordsInUse words, so the same
     * words with wordsInUse 0 read as empty. The set is returned to the caller.
     */
    public static
    Object setProcessPerformanceSubscriptions
    (final long[] words,
     final int wordsInUse,
     final boolean sizeIsSticky)
    {
        final BitSet bitset = new BitSet();

        BIT_SET_WORDS
            .setObject(bitset, words);
        BIT_SET_WORDS_IN_USE
            .setInt(bitset, wordsInUse);
        BIT_SET_SIZE_IS_STICKY
            .setBoolean(bitset, sizeIsSticky);

        setProcessPerformanceSubscriptions
            .invoke(getAgentInstance(), bitset);

        return bitset;
    }


    /**
     * Each getter reads one private field of a set passed as Object, so the argument must really
     * be a java.util.BitSet.
     */
    public static
    long[] getBitSetWords(final Object hostBitset)
    {
        return BIT_SET_WORDS.getObject(hostBitset);
    }


    public static
    int getBitSetWordsInUse(final Object hostBitset)
    {
        return BIT_SET_WORDS_IN_USE.getInt(hostBitset);
    }


    public static
    boolean getBitSetSizeIsSticky(final Object hostBitset)
    {
        return BIT_SET_SIZE_IS_STICKY.getBoolean(hostBitset);
    }


    private static
    MethodAccess getGCCollectionTimeJVMPI =
    new MethodAccess
        <Long>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".getGCCollectionTimeJVMPI()J");

    public static
    long getGCCollectionTimeJVMPI()
    {
        return getGCCollectionTimeJVMPI
            .invokeLong(getAgentInstance());
    }


    private static
    MethodAccess tickCount =
    new MethodAccess
        <Long>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".tickCount()J");

    public static
    long tickCount()
    {
        return tickCount
            .invokeLong(getAgentInstance());
    }


    private static
    MethodAccess getLoadedClassesJVMPI =
    new MethodAccess
        <Integer>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".getLoadedClassesJVMPI()I");

    public static
    int getLoadedClassesJVMPI()
    {
        return getLoadedClassesJVMPI
            .invokeInt(getAgentInstance());
    }


    private static
    MethodAccess getAbiBits =
    new MethodAccess
        <Integer>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".getAbiBits()I");

    /**
     * Returns the int from the descriptor ()I; like the other AgentNative getters, it needs the
     * cached instance.
     */
    public static
    int getAbiBits()
    {
        return getAbiBits
            .invokeInt(getAgentInstance());
    }


    private static
    MethodAccess getOperatingSystem =
    new MethodAccess
        <String>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".getOperatingSystem()Ljava/lang/String;");

    /**
     * The result comes back as Object and is cast, matching the Ljava/lang/String; return type in
     * the descriptor.
     */
    public static
    String getOperatingSystem()
    {
        return (String) getOperatingSystem
            .invoke(getAgentInstance());
    }


    private static
    MethodAccess getArchitecture =
    new MethodAccess
        <String>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".getArchitecture()Ljava/lang/String;");

    public static
    String getArchitecture()
    {
        return (String) getArchitecture
            .invoke(getAgentInstance());
    }


    private static
    MethodAccess getNativeProperty =
    new MethodAccess
        <String>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".getNativeProperty(Ljava/lang/String;)Ljava/lang/String;");

    /**
     * The single String argument is passed through as is, and the String result is cast back.
     */
    public static
    String getNativeProperty(final String string)
    {
        return (String) getNativeProperty
            .invoke(getAgentInstance(),
                    string);
    }


    private static
    MethodAccess setNativeLoglevels =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".setNativeLoglevels(II)V");

    public static
    void setNativeLoglevels(final int level1, final int level2)
    {
        setNativeLoglevels
            .invoke(getAgentInstance(),
                    Integer.valueOf(level1),
                    Integer.valueOf(level2));
    }


    private static
    MethodAccess startWeakRefDump =
    new MethodAccess
        <Boolean>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".startWeakRefDump()Z");

    /**
     * startWeakRefDump, writeWeakRefDump and finishWeakRefDump are three separate forwards. This
     * class keeps no state between them, so the caller decides their order.
     */
    public static
    boolean startWeakRefDump()
    {
        return startWeakRefDump
            .invokeBoolean(getAgentInstance());
    }


    private static
    MethodAccess writeWeakRefDump =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".writeWeakRefDump([BJ)V");

    public static
    void writeWeakRefDump(final byte[] bytes,
                          final long token)
    {
        // The token is boxed to Long to fill the J parameter that follows the byte array in
        // ([BJ)V.
        writeWeakRefDump
            .invoke(getAgentInstance(),
                    bytes,
                    Long.valueOf(token));
    }


    private static
    MethodAccess finishWeakRefDump =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".finishWeakRefDump()V");

    public static
    void finishWeakRefDump()
    {
        finishWeakRefDump
            .invoke(getAgentInstance());
    }


    private static
    MethodAccess getSudStackTraceElement =
    new MethodAccess
        <String[]>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".getSudStackTraceElement(I)[Ljava/lang/String;");

    /**
     * The result is cast to String[], matching the [Ljava/lang/String; return type; the int
     * argument is boxed to Integer.
     */
    public static
    String[] getSudStackTraceElement(final int value)
    {
        return (String[]) getSudStackTraceElement
            .invoke(getAgentInstance(),
                    Integer.valueOf(value));
    }


    private static
    MethodAccess isInstrumentorConnected =
    new MethodAccess
        <Boolean>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".isInstrumentorConnected()Z");

    public static
    boolean isInstrumentorConnected()
    {
        return isInstrumentorConnected
            .invokeBoolean(getAgentInstance());
    }


    private static
    MethodAccess sendMetricBrowseData =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".sendMetricBrowseData(Ljava/nio/ByteBuffer;I)V");

    /**
     * Unwraps the host ByteBufferBackend to the java.nio.ByteBuffer named in the descriptor. A
     * null backend sends null to the agent.
     */
    public static
    void sendMetricBrowseData
        (final ByteBufferBackend buffer,
         final int value)
    {
        final ByteBuffer byteBuffer =
            (buffer != null) ? buffer.getByteBuffer() : null;

        sendMetricBrowseData
            .invoke(getAgentInstance(),
                    byteBuffer,
                    Integer.valueOf(value));
    }


    private static
    MethodAccess sendStartMetricBrowse =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".sendStartMetricBrowse(II)V");

    public static
    void sendStartMetricBrowse
        (final int value1,
         final int value2)
    {
        sendStartMetricBrowse
            .invoke(getAgentInstance(),
                    Integer.valueOf(value1),
                    Integer.valueOf(value2));
    }


    private static
    MethodAccess sendAbortMetricBrowse =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".sendAbortMetricBrowse(B)V");

    /**
     * The byte is boxed to Byte to match the single B parameter of descriptor (B)V.
     */
    public static
    void sendAbortMetricBrowse(final byte value)
    {
        sendAbortMetricBrowse
            .invoke(getAgentInstance(),
                    Byte.valueOf(value));
    }


    private static
    MethodAccess sendEndMetricBrowse =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".sendEndMetricBrowse()V");

    public static
    void sendEndMetricBrowse()
    {
        sendEndMetricBrowse
            .invoke(getAgentInstance());
    }


    private static
    MethodAccess logOff =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".logOff()V");

    public static
    void logOff()
    {
        logOff
            .invoke(getAgentInstance());
    }


    private static
    MethodAccess setNativePropertiesNative =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".setNativePropertiesNative(" +
     "[Ljava/lang/String;[Ljava/lang/String;)V");

    /**
     * The two String arrays go in as two separate arguments, matching [Ljava/lang/String; twice in
     * the descriptor.
     */
    public static
    void setNativePropertiesNative
        (final String[] strings1,
         final String[] strings2)
    {
        setNativePropertiesNative
            .invoke(getAgentInstance(),
                    strings1,
                    strings2);
    }


    private static
    MethodAccess startThreadSampling =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".startThreadSampling(I)V");

    /**
     * startThreadSampling and stopThreadSampling take the same kind of int argument. They are
     * independent forwards, and no sampling state is kept here.
     */
    public static
    void startThreadSampling(final int value)
    {
        startThreadSampling
            .invoke(getAgentInstance(),
                    Integer.valueOf(value));
    }


    private static
    MethodAccess stopThreadSampling =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".stopThreadSampling(I)V");

    public static
    void stopThreadSampling(final int value)
    {
        stopThreadSampling
            .invoke(getAgentInstance(),
                    Integer.valueOf(value));
    }


    private static
    MethodAccess setThreadName =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".setThreadName(Ljava/lang/Thread;Ljava/lang/String;)V");

    /**
     * Maps the host ThreadBackend to its local java.lang.Thread before the call. A null backend
     * passes a null thread, and name is forwarded unchanged, null included.
     */
    public static
    void setThreadName
        (final ThreadBackend threadBackend,
         String name)
    {
        final Thread thread =
            (threadBackend != null) ? threadBackend.getLocalThread() : null;

        setThreadName
            .invoke(getAgentInstance(),
                    thread,
                    name);
    }


    private static
    MethodAccess fakeLoadClass =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".fakeLoadClass([B)V");

    /**
     * Unlike the surrounding AgentNative forwards, this passes null instead of getAgentInstance()
     * as the receiver, so it never triggers the instance lookup.
     */
    public static
    void fakeLoadClass(final byte[] bytes)
    {
        fakeLoadClass
            .invoke(null, bytes);
    }


    private static
    MethodAccess publishGcNames =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".publishGcNames(Ljava/lang/String;)V");

    public static
    void publishGcNames(final String string)
    {
        // Not forwarded to the agent.
    }


    private static
    MethodAccess updateTransactionStacks =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/AgentNative" +
     ".updateTransactionStacks(IJJ)V");
        
    /**
     * Arguments are boxed to Integer, Long and Long, in the order of descriptor (IJJ)V.
     */
    public static
    void updateTransactionStacks(final int value,
                                 final long value1,
                                 final long value2)
    {
        updateTransactionStacks
            .invoke(getAgentInstance(),
                    Integer.valueOf(value),
                    Long.valueOf(value1),
                    Long.valueOf(value2));
    }

    //========================================================================//
    //========================================================================//


    private static
    MethodAccess requestBuffer =
    new MethodAccess
        <Long>
    ("com/dynatrace/diagnostics/agent/BufferManager" +
     ".requestBuffer(I)J");

    /**
     * BufferManager methods are static, so the receiver is null. requestBuffer takes an int and
     * returns a long; releaseBuffer and revertBuffer each take a long and return nothing.
     */
    public static
    long requestBuffer(final int value)
    {
        return requestBuffer
            .invokeLong(null, value);
    }


    private static
    MethodAccess releaseBuffer =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/BufferManager" +
     ".releaseBuffer(J)V");

    public static
    void releaseBuffer(final long value)
    {
        releaseBuffer
            .invoke(null, Long.valueOf(value));
    }


    private static
    MethodAccess revertBuffer =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/BufferManager" +
     ".revertBuffer(J)V");

    public static
    void revertBuffer(final long value)
    {
        revertBuffer
            .invoke(null, Long.valueOf(value));
    }

    //========================================================================//
    //========================================================================//


    private static
    MethodAccess put =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".put(JB)V");

    /**
     * Every EventBuffer forward is static and takes a leading long, the first J in each
     * descriptor, followed by the values to write. The digit in a name matches the count of
     * trailing values, so put2 passes two bytes and put3 passes three.
     */
    public static
    void put(final long value,
             final byte value1)
    {
        put
            .invoke(null,
                    Long.valueOf(value),
                    Byte.valueOf(value1));
    }


    private static
    MethodAccess put2 =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".put2(JBB)V");

    public static
    void put2(final long value,
              final byte value1,
              final byte value2)
    {
        put2
            .invoke(null,
                    Long.valueOf(value),
                    Byte.valueOf(value1),
                    Byte.valueOf(value2));
    }


    private static
    MethodAccess put3 =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".put3(JBBB)V");

    public static
    void put3(final long value,
              final byte value1,
              final byte value2,
              final byte value3)
    {
        put3
            .invoke(null,
                    Long.valueOf(value),
                    Byte.valueOf(value1),
                    Byte.valueOf(value2),
                    Byte.valueOf(value3));
    }


    private static
    MethodAccess putShort =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".putShort(JS)V");

    /**
     * Each value is boxed to its exact wrapper, Short here and Character in putChar, so the boxed
     * types line up with the S and C descriptor codes.
     */
    public static
    void putShort(final long value,
                  final short value1)
    {
        putShort
            .invoke(null,
                    Long.valueOf(value),
                    Short.valueOf(value1));
    }


    private static
    MethodAccess putChar =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".putChar(JC)V");

    public static
    void putChar(final long value,
                 final char value1)
    {
        putChar
            .invoke(null,
                    Long.valueOf(value),
                    Character.valueOf(value1));
    }


    private static
    MethodAccess putInt =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".putInt(JI)V");

    public static
    void putInt(final long value,
                final int value1)
    {
        putInt
            .invoke(null,
                    Long.valueOf(value),
                    Integer.valueOf(value1));
    }


    private static
    MethodAccess putVarInt =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".putVarInt(JI)V");

    /**
     * putVarInt and putVarUInt share the descriptor shape (JI)V and differ only in the target
     * method name.
     */
    public static
    void putVarInt(final long value,
                   final int value1)
    {
        putVarInt
            .invoke(null,
                    Long.valueOf(value),
                    Integer.valueOf(value1));
    }


    private static
    MethodAccess putVarInt2 =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".putVarInt2(JII)V");

    public static
    void putVarInt2(final long value,
                    final int value1,
                    final int value2)
    {
        putVarInt2
            .invoke(null,
                    Long.valueOf(value),
                    Integer.valueOf(value1),
                    Integer.valueOf(value2));
    }


    private static
    MethodAccess putVarUInt =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".putVarUInt(JI)V");

    public static
    void putVarUInt(final long value,
                    final int value1)
    {
        putVarUInt
            .invoke(null,
                    Long.valueOf(value),
                    Integer.valueOf(value1));
    }


    private static
    MethodAccess putInt2 =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".putInt2(JII)V");

    public static
    void putInt2(final long value,
                 final int value1,
                 final int value2)
    {
        putInt2
            .invoke(null,
                    Long.valueOf(value),
                    Integer.valueOf(value1),
                    Integer.valueOf(value2));
    }


    private static
    MethodAccess putInt3 =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".putInt3(JIII)V");

    public static
    void putInt3(final long value,
                 final int value1,
                 final int value2,
                 final int value3)
    {
        putInt3
            .invoke(null,
                    Long.valueOf(value),
                    Integer.valueOf(value1),
                    Integer.valueOf(value2),
                    Integer.valueOf(value3));
    }


    private static
    MethodAccess putLong =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".putLong(JJ)V");

    public static
    void putLong(final long value,
                 final long value1)
    {
        putLong
            .invoke(null,
                    Long.valueOf(value),
                    Long.valueOf(value1));
    }


    private static
    MethodAccess putLong2 =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".putLong2(JJJ)V");

    public static
    void putLong2(final long value,
                  final long value1,
                  final long value2)
    {
        putLong2
            .invoke(null,
                    Long.valueOf(value),
                    Long.valueOf(value1),
                    Long.valueOf(value2));
    }


    private static
    MethodAccess putFloat =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".putFloat(JF)V");

    public static
    void putFloat(final long value,
                  final float value1)
    {
        putFloat
            .invoke(null,
                Long.valueOf(value),
                Float.valueOf(value1));
    }


    private static
    MethodAccess putDouble =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".putDouble(JD)V");

    public static
    void putDouble(final long value,
                   final double value1)
    {
        putDouble
            .invoke(null,
                Long.valueOf(value),
                Double.valueOf(value1));
    }


    private static
    MethodAccess skip =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".skip(JI)V");

    /**
     * skip passes an int count along with the long and returns nothing. skipInt instead takes only
     * the long and returns a long, read through invokeLong.
     */
    public static
    void skip(final long value,
              final int value1)
    {
        skip
            .invoke(null,
                    Long.valueOf(value),
                    Integer.valueOf(value1));
    }


    private static
    MethodAccess skipInt =
    new MethodAccess
        <Long>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".skipInt(J)J");

    public static
    long skipInt(final long value)
    {
        return skipInt
            .invokeLong(null, value);
    }


    private static
    MethodAccess fixupInt =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".fixupInt(JI)V");

    public static
    void fixupInt(final long value,
                  final int value1)
    {
        // Same (JI)V shape as skip and putInt, so the int is boxed to Integer after the Long.
        fixupInt
            .invoke(null,
                    Long.valueOf(value),
                    Integer.valueOf(value1));
    }


    private static
    MethodAccess putStackTrace =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventBuffer" +
     ".putStackTrace(JI)V");

    public static
    void putStackTrace(final long value,
                       final int value1)
    {
        putStackTrace
            .invoke(null,
                    Long.valueOf(value),
                    Integer.valueOf(value1));
    }

    //========================================================================//
    //========================================================================//


    private static
    MethodAccess nextSerialNo =
    new MethodAccess
        <Integer>
    ("com/dynatrace/diagnostics/agent/EventSenderNative" +
     ".nextSerialNo()I");

    /**
     * EventSenderNative forwards are static as well. nextSerialNo takes no arguments and returns
     * an int.
     */
    public static
    int nextSerialNo()
    {
        return nextSerialNo
            .invokeInt(null);
    }


    private static
    MethodAccess incrementSkippedEvents =
    new MethodAccess
        <Void>
    ("com/dynatrace/diagnostics/agent/EventSenderNative" +
     ".incrementSkippedEvents(I)V");

    public static
    void incrementSkippedEvents(final int value)
    {
        incrementSkippedEvents
            .invoke(null, Integer.valueOf(value));
    }


    private static
    MethodAccess addInsertLinkEvent1 =
    new MethodAccess
        <Boolean>
    ("com/dynatrace/diagnostics/agent/EventSenderNative" +
     ".addInsertLinkEvent(IIB)Z");

    /**
     * The agent has two overloads of addInsertLinkEvent, (IIB)Z and (IIIB)Z, so each needs its own
     * MethodAccess field, numbered 1 and 2. Here the primitives are handed straight to
     * invokeBoolean, and Java autoboxing turns them into Integer and Byte.
     */
    public static
    boolean addInsertLinkEvent(final int value,
                               final int value1,
                               final byte value2)
    {
        return addInsertLinkEvent1
            .invokeBoolean(null, value, value1, value2);
    }


    private static
    MethodAccess addInsertLinkEvent2 =
    new MethodAccess
        <Boolean>
    ("com/dynatrace/diagnostics/agent/EventSenderNative" +
     ".addInsertLinkEvent(IIIB)Z");

    public static
    boolean addInsertLinkEvent(final int value,
                               final int value1,
                               final int value2,
                               final byte value3)
    {
        return addInsertLinkEvent2
            .invokeBoolean(null, value, value1, value2, value3);
    }


    private static
    MethodAccess addInsertAsyncLinkEvent1 =
    new MethodAccess
        <Boolean>
    ("com/dynatrace/diagnostics/agent/EventSenderNative" +
     ".addInsertAsyncLinkEvent(IIB)Z");

    public static
    boolean addInsertAsyncLinkEvent(final int value,
                                    final int value1, final byte value2)
    {
        // Uses the same split as addInsertLinkEvent: field 1 serves the three-argument form and
        // field 2 the four-argument form.
        return addInsertAsyncLinkEvent1
            .invokeBoolean(null, value, value1, value2);
    }


    private static
    MethodAccess addInsertAsyncLinkEvent2 =
    new MethodAccess
        <Boolean>
    ("com/dynatrace/diagnostics/agent/EventSenderNative" +
     ".addInsertAsyncLinkEvent(IIIB)Z");

    public static
    boolean addInsertAsyncLinkEvent(final int value,
                                    final int value1,
                                    final int value2,
                                    final byte value3)
    {
        return addInsertAsyncLinkEvent2
            .invokeBoolean(null, value, value1, value2, value3);
    }


    private static
    MethodAccess addInsertCustomLinkEvent =
    new MethodAccess
        <Boolean>
    ("com/dynatrace/diagnostics/agent/EventSenderNative" +
     ".addInsertCustomLinkEvent(IIBZ[B)Z");

    public static
    boolean addInsertCustomLinkEvent
        (final int value,
         final int value1,
         final byte value2,
         final boolean value3,
         final byte[] bytes)
    {
        // Five arguments follow descriptor order (IIBZ[B): two ints, a byte, a boolean boxed to
        // Boolean, and the byte array.
        return addInsertCustomLinkEvent
            .invokeBoolean(null, value, value1, value2, value3, bytes);
    }


    private static
    MethodAccess addEndPathEventNative =
    new MethodAccess
        <Boolean>
    ("com/dynatrace/diagnostics/agent/EventSenderNative" +
     ".addEndPathEventNative(III)Z");

    public static
    boolean addEndPathEventNative
        (final int value,
         final int value1,
         final int value2)
    {
        // Three ints in the order of (III)Z; the boolean result is returned unchanged.
        return addEndPathEventNative
            .invokeBoolean(null, value, value1, value2);
    }


    private static
    MethodAccess addMethodEntryEventNative =
    new MethodAccess
        <Boolean>
    ("com/dynatrace/diagnostics/agent/EventSenderNative" +
     ".addMethodEntryEventNative(JIJJII)Z");

    public static
    boolean addMethodEntryEventNative
        (final long value,
         final int value1,
         final long value2,
         final long value3,
         final int value4,
         final int value5)
    {
        // Argument order follows (JIJJII)Z: a long, an int, two longs, then two ints. Swapping a
        // long and an int would no longer match the descriptor.
        return addMethodEntryEventNative
            .invokeBoolean(null,
                           value,
                           value1,
                           value2,
                           value3,
                           value4,
                           value5);
    }


    private static
    MethodAccess addMethodExitNative =
    new MethodAccess
        <Boolean>
    ("com/dynatrace/diagnostics/agent/EventSenderNative" +
     ".addMethodExitNative(IJJI)Z");

    public static
    boolean addMethodExitNative(final int value,
                                final long value1,
                                final long value2,
                                final int value3)
    {
        // Order follows (IJJI)Z: an int, two longs, then an int; the boolean result is returned as
        // is.
        return addMethodExitNative
            .invokeBoolean(null, value, value1, value2, value3);
    }
}
