/*
 * Boots an agent-hosted container in two stages: main keeps the instrumentation handle and command
 * line, then host_init checks the JVM, OS and required properties, probes each kernel class on the
 * boot class path and runs __init_class on the preload classes. Any failure in that stage goes
 * through fatalError, which records a State and throws InternalError. start later runs
 * container_init, whose phase 1 applies the command line, builds the guest bootstrap class loader
 * and loads and initialises taint, boot and kernel classes, and whose phase 2 attaches the loader
 * proxy, installs the boot helper and marks the container live. If either phase fails, the
 * container is halted before the error is thrown. post_init runs the __post_init_class hooks of
 * the boot classes once the container exists.
 */
package valvirel.host;

import sylara.unsafe.Inaccessible;
import sylara.unsafe.Interrupt;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.Environment;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.AgentInstantiationError;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.ThrowableUtils;
import valvirel.core.utils.UnsafeUtils;
import valvirel.host.cartridges.RuntimeEnvironment;
import valvirel.host.config.CommandLineParser;
import valvirel.host.dynatrace.DynatraceBackend;
import valvirel.host.jvc.BootHelper;
import valvirel.host.jvc.BootInfo;
import valvirel.host.jvc.Container;
import valvirel.host.jvc.ContainerReference;
import valvirel.host.lang.reflect.ReflectBackend;
import valvirel.host.zones.JNIEnvHooks;
import valvirel.host.zones.MagicAccessorTransformer;
import valvirel.host.zones.utils.AttributeUtils;
import valvirel.host.zones.utils.ClassUtils;

/**
 * Entry point of ValviRel guest VM.
 */
@Inaccessible
public final class HostInit {

    /**
     * Returns the prefix of the stored command line that holds the options before the main class
     * or -jar. The value after -cp or -classpath is skipped so that it is not taken for the main
     * class. For example, {"-Xmx1g", "-cp", "a.jar", "Main", "x"} stops at index 3 and yields
     * {"-Xmx1g", "-cp", "a.jar"}, and {"-v", "-jar", "app.jar"} yields {"-v"}. If no stop is
     * found, the whole array is copied. This must only run after main has stored the command line,
     * because the field is null until then.
     */
    public static String[] getContainerInputArguments() {
        int i;
        loop: for (i = 0; i < containerCommandLine.length; i++) {
            final String arg = containerCommandLine[i];
            if (arg.equals("-jar")) {
                break loop;
            }
            else if (arg.equals("-cp") || arg.equals("-classpath")) {
                // Together with the loop's own increment, this moves i past the class path value.
                i++;
                continue;
            }
            else if (!arg.startsWith("-")) {
                break loop;
            }
        }
        return Arrays.copyOf(containerCommandLine, i);
    }

    /**
     * Set once by main and read only by getContainerInputArguments.
     */
    private static String containerCommandLine[];

    /**
     * Set to true at the start of main, before any checks run, so a second call returns at once
     * even when the first startup failed.
     */
    private static boolean started = false;

    public static boolean isStarted() {
        return started;
    }

    /**
     * Startup progress markers; checkAndSet records the current one and logs it with the seconds
     * elapsed since VMLog.START_TIME.
     */
    private enum State {
        VOID,
        STARTED,
        HOST_INIT,
        VM_READY,
        INDETERMINATE_RAISINIT_ERROR,
        RAISINIT_CHECK_VM_ERROR;

        /**
         * Shared by all constants; fatalError reads it to name the error code in its log message.
         */
        static State currentState = VOID;

        private synchronized void checkAndSet() {
            switch (this) {
            case INDETERMINATE_RAISINIT_ERROR:
                if (currentState == INDETERMINATE_RAISINIT_ERROR ||
                    currentState == RAISINIT_CHECK_VM_ERROR) {
                    return;
                }
                break;
            case RAISINIT_CHECK_VM_ERROR:
                if (currentState == INDETERMINATE_RAISINIT_ERROR ||
                    currentState == RAISINIT_CHECK_VM_ERROR) {
                    return;
                }
                break;
            }
            currentState = this;
            VMLog.info(LOG_CATEGORY, currentState.name() + " (@" + ((System.currentTimeMillis() - VMLog.START_TIME) / 1000) + " seconds)");
        }
    }

    

    private static final LogCategory LOG_CATEGORY = LogCategory.HOSTINIT;
    /**
     * Set by main from its argument and returned by getInstrumentationAPI.
     */
    private static Instrumentation instrumentAPI;
  
    
    /**
     * Returns the instrumentation API passed to {@link #main}.
     */
    public static Instrumentation getInstrumentationAPI() {
        // A missing handle is reported to the environment self test before the field is returned.
        if(instrumentAPI == null) BuiltInSelfTest.ENVIRONMENT.fail("Instrumentation API is missing");
        return instrumentAPI;
    }
    

    private HostInit() {
        // Throwing even on a reflective call keeps the class free of instances, since all its
        // members are static.
        throw new AgentInstantiationError("Attempting to create an instance of HostInit class is not allowed.");
    }

    /**
     * Never returns normally. It records the given state, logs the error and then throws an
     * InternalError with the error as its cause. The logged code comes from State.currentState, so
     * after an earlier error it names that earlier state rather than the one passed in.
     */
    private static void fatalError(State state, Throwable error) {
        state.checkAndSet();
        try {
            // Logging failures are swallowed so that the InternalError below is still thrown.
            VMLog.errorWithTrace(LOG_CATEGORY, "Fatal error code " + State.currentState.name() + " - exception message = " +
                                 ((error == null) ? "null" : error.getMessage()), error);
        }
        catch (Throwable t) {
            // swallow all errors & exceptions
        }
        InternalError fatal = new InternalError("Acme Bridge for Java startup error");
        fatal.initCause(error);
        throw fatal;
    }

    /**
     * Reports an unsupported environment on the log and on stderr, with an optional second line of
     * advice, then ends through fatalError. Because it never returns, the checks that follow a
     * call in checkVM can rely on the tested value being valid.
     */
    private static void invalidVM(String message, String advice) {
        VMLog.error(LOG_CATEGORY, message);
        System.err.println(message);
        if (advice != null) {
            System.err.println(advice);
        }
        fatalError(State.RAISINIT_CHECK_VM_ERROR, new UnsupportedOperationException(message));
    }

    /**
     * Checks run in order: version properties, unsupported versions, JVM name, runtime name,
     * flags, self test configuration, zone support and required properties. Each rejection ends
     * startup through invalidVM or fatalError.
     */
    private static void checkVM() throws Throwable {
        // Check java.specification.version and java.version
        VMLog.info(LOG_CATEGORY, "Checking Host Java Version...");
        final String specVersion = System.getProperty("java.specification.version");
        VMLog.info(LOG_CATEGORY, "\tjava.specification.version=" + specVersion);
        final String javaVersion = System.getProperty("java.version");
        VMLog.info(LOG_CATEGORY, "\tjava.version=" + javaVersion);

        // Both properties must be present, or the startsWith call on the next check could not run.
        if (javaVersion == null || specVersion == null) {
            invalidVM("Error: Could not identify host Java version from "
                    + "'java.specification.version' and 'java.version'", "This"
                    + " version of Acme Bridge for Java requires Java SE 7," 
                    + " 8, 11 or later");
        }

        // A matching pair is, for example, specification "1.8" with version "1.8.0_292", or "11"
        // with "11.0.2". A version that does not begin with its specification string is rejected.
        if (!javaVersion.startsWith(specVersion)) {
            invalidVM("Error: 'java.specification.version' (" + specVersion
                    + ") doesn't match 'java.version' (" + javaVersion + ")",
                   "This version of Acme Bridge for Java requires Java SE 7, 8, 11 or later");
        }
        
        // Rejects versions 6 and older, 9 and 10, while 7, 8 and 11 onwards pass.
        if (JREInfo.getHostInfo().isJava6Minus() || JREInfo.getHostInfo().isJava9() || JREInfo.getHostInfo().isJava10()) {
            invalidVM("Error: Unsupported host Java version '"
                    + specVersion + "'", "This version of Acme Bridge for "
                    + "Java supports Java SE 7, 8, 11 and later");
        }      

        VMLog.info(LOG_CATEGORY, "Checking Host JVM...");
        final String jvmName = System.getProperty("java.vm.name");
        VMLog.info(LOG_CATEGORY, "\t" + jvmName + " (build " +
                   System.getProperty("java.vm.version", "unknown") + ", " +
                   System.getProperty("java.vm.info", "") + ")");

        // The JVM is accepted when its name contains any one of the three markers, and a null name
        // is always rejected.
        if( jvmName == null ||
            ( !jvmName.contains("HotSpot(TM)") &&
              ( !jvmName.contains("OpenJDK") &&
                !jvmName.contains("IBM J9 VM")) )) 
        {
            invalidVM("Error: Unsupported host JVM '" + jvmName + "'",
                      "This version of Acme Bridge for Java " +
                      (jvmName == null ? "requires" : "supports") +
                      " Java HotSpot(TM) VM");
        }
        
        VMLog.info(LOG_CATEGORY, "Checking Host JRE...");
        final String jreName = System.getProperty("java.runtime.name");
        VMLog.info(LOG_CATEGORY, "\t'java.runtime.name' " + jreName);

        if (jreName == null) {
            invalidVM("Error: Could not identify host JRE from " +
                      "'java.runtime.name'", "This version of Acme Bridge "
                      + "for Java requires Java(TM) SE Runtime Environment");
        }

        // The runtime name must begin with one of the two accepted prefixes.
        if( !jreName.startsWith("Java(TM) SE Runtime Environment") &&
            !jreName.startsWith("OpenJDK Runtime Environment"))
        {
            invalidVM("Error: Unsupported host JRE '" + jreName + "'", "This "
                    + "version of Acme Bridge for Java supports Java(TM) SE"
                    + " Runtime Environment");
        }
        
        // Check flags
        if (Flag.checkFlags()) {
            VMLog.info(LOG_CATEGORY, "Flags OK");
        }
        else {
            VMLog.error(LOG_CATEGORY, "One or more invalid flags");
        }

        // Configures the self test only after the flags have been checked.
        BuiltInSelfTest.configure();

        // Check the zone API:
        try {
            VMLog.info(LOG_CATEGORY, "Checking JVM support for Zones API...");
            checkZones();
        }
        catch (Throwable t) {
            // Any throwable from the zone check is printed and then replaced by a fixed
            // InternalError through fatalError.
            System.err.println("ZONE SUPPORT ERROR: " + t.toString());
            fatalError(State.RAISINIT_CHECK_VM_ERROR,
                       new InternalError("Could not resolve Zones API support."));
        }

        setRequiredJVMProperties();

        VMLog.info(LOG_CATEGORY, "VM OK");
    }

    /**
     * Forces headless mode, then reads the static toolkit field of java.awt.Toolkit. A toolkit
     * that already exists means it was created before headless mode could take effect, so startup
     * stops.
     */
    private static void setRequiredJVMProperties() throws Throwable {
        System.setProperty("java.awt.headless", "true");

        // A null loader with initialize set to false looks the class up through the bootstrap
        // loader without running its static initializer.
        Field toolkitField = Class.forName("java.awt.Toolkit", false, null).
                                  getDeclaredField("toolkit");
        toolkitField.setAccessible(true);
        Object toolkit = toolkitField.get(null);
        if (toolkit != null) {
            System.err.println("Error: java.awt.Toolkit prematurely loaded");
            fatalError(State.RAISINIT_CHECK_VM_ERROR,
                       new IllegalStateException("java.awt.Toolkit prematurely loaded"));
        }

    }

    private static void checkZones() throws Throwable {
        AttributeUtils.init();
    }

    /**
     * Logs the OS name, architecture, version and every network interface. A SocketException while
     * listing interfaces is printed and does not stop startup.
     */
    private static void checkOS() {
        VMLog.info(LOG_CATEGORY, "Checking OS...");

        VMLog.info(LOG_CATEGORY, System.getProperty("os.name") + "/" +
                   System.getProperty("os.arch") + " (" +
                   System.getProperty("os.version") + "), reported network interfaces:");
        try {
            Enumeration<NetworkInterface> ifaces = 
                NetworkInterface.getNetworkInterfaces();
           
            while (ifaces.hasMoreElements()) {
               VMLog.info(LOG_CATEGORY, ifaces.nextElement().toString());
            }
        }
        catch (SocketException e) {
            e.printStackTrace();
        }
        BootInfo.getOS();

        VMLog.info(LOG_CATEGORY, "OS OK");
    }

    /**
     * The plus sign is escaped first because URLDecoder turns "+" into a space. For example,
     * "/a+b%20c.jar" decodes to "/a+b c.jar" rather than "/a b c.jar". On any decoding exception
     * the input is returned unchanged.
     */
    private static String decodeFilePath(String path) {
        try {
            return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        }
        catch (Exception e) {
            return path;
        }
    }

    /**
     * Host entry point, called once with the instrumentation API and the
     * container command line. Further calls return immediately.
     */
    public static void main(Instrumentation api, String[] commandLine) {
        if (started) {
            return;
        }
        started = true;
        // From here on the method has stored its inputs and logs where its own class file was
        // loaded from and when that file was last modified.
        State.STARTED.checkAndSet();
        
        // Keep the instrumentation API for later use.
        instrumentAPI = api;
        
        containerCommandLine = commandLine;
        VMLog.info(LOG_CATEGORY, new Date() + ", HostInit started");
        // Looks up this class file as a resource so that its jar or directory can be logged.
        final URL url = ClassLoader.getSystemResource("valvirel/host/HostInit.class");
        if (url != null) {
            String path = url.toString();
            // "jar:file:/x/h.jar!/valvirel/host/HostInit.class" becomes "file:/x/h.jar", which
            // lets the jar file's timestamp be read below.
            if (path.startsWith("jar:file:"))
                path = path.substring("jar:".length(), path.indexOf("!/"));
            // The file: prefix is removed and the rest is decoded before the modification time is
            // read. File.lastModified returns 0 for a missing file, which prints as the epoch.
            if (path.startsWith("file:"))
                VMLog.info(LOG_CATEGORY, "(" + path + ", last modified " + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(new File(decodeFilePath(path.substring("file:".length()))).lastModified())) + ")");
            else
                VMLog.info(LOG_CATEGORY, "(" + path + ", last modified unknown)");
        }
        else {
            VMLog.info(LOG_CATEGORY, "(path unknown, last modified unknown)");
        }
        try {
            State.STARTED.checkAndSet();
            // Any throwable from host_init is recorded as an indeterminate error, and fatalError
            // then throws InternalError out of main.
            host_init();
            State.VM_READY.checkAndSet();
        }
        catch (Throwable t) {
            fatalError(State.INDETERMINATE_RAISINIT_ERROR, t);
        }        
    }

    /**
     * Boots the container, then starts it through the boot helper that phase 2 installed, passing
     * the processed arguments. A launch failure is logged and wrapped in ContainerInitException.
     * Every throwable, checked or not, leaves this method as an unchecked exception.
     */
    public static void start(Container container) {
        try {
            container_init(container);
            try {
                container.getBootHelper().launch(container.getProcessedArgs());
            }
            catch(Throwable failed) {
                VMLog.errorWithTrace(LOG_CATEGORY, failed);
                throw new ContainerInitException(failed);
            }
        }
        catch(Throwable t) {
            ThrowableUtils.rethrowAsUncheckedException(t);            
        }
    }

    /**
     * Static synchronized, so concurrent calls run one after another under the class lock. On
     * success it returns straight after both phases. On any failure it halts the container with
     * code -1 and throws ContainerInitException carrying the boot error.
     */
    private static synchronized void container_init(Container container) throws ContainerInitException {
        ContainerReference containerReference = container.createJavaContainerInstance();
        // Parses the same processed arguments that start later passes to the boot helper.
        CommandLineParser args = new CommandLineParser(container.getProcessedArgs());

        VMLog.info(LOG_CATEGORY, "Starting virtual container ...");
        Throwable errorWhileBooting = null;
        try {
            container_init_phase1(args, containerReference);
            container_init_phase2(containerReference);
            VMLog.info(LOG_CATEGORY, "Virtual container started");
            return; 
        }
        catch(Interrupt interrupt) {
            VMLog.warn(LOG_CATEGORY, "sylara.unsafe.Interrupt caught while booting JVC");
            VMLog.warn(LOG_CATEGORY, interrupt);
            errorWhileBooting = interrupt;
        }
        catch(Throwable t) {
            VMLog.error(LOG_CATEGORY, t.getClass() + " caught while booting JVC");
            VMLog.error(LOG_CATEGORY, t);            
            errorWhileBooting = t;
        }
        try {
            // A failure during halt is logged, but the boot error is still the one thrown below.
            container.doHalt(-1);
        }
        catch(Throwable t) {
            VMLog.error(LOG_CATEGORY,"***FAILED TO DO CLEANUP OF JVC AFTER BOOTING ERROR***");
            VMLog.error(LOG_CATEGORY, t);
        }
        throw new ContainerInitException("Internal error while booting container",errorWhileBooting);
    }
    
    /**
     * Initialises the host side: instrumentation, VM and OS checks, then
     * loads and inspects the kernel classes and initialises the backend classes.
     */
    private static void host_init() throws Throwable {
        // The order matters here. The access transformer and name utilities are set up before
        // checkVM and checkOS, and HostProperties.init must run before the kernel and preload
        // class lists are read further down.
        State.HOST_INIT.checkAndSet();
        VMLog.infoWithTrace(LOG_CATEGORY, "Initializing instrumentation dependencies...");

        //Make java classes/method/fields accessible that are usually denied by sun JVM
        MagicAccessorTransformer.initialize(instrumentAPI);
        
        //initialize the proguard name utlities
        ProGuardNames.initialize();
        
        ReflectBackend.initProxyNumberMangling();
        
        checkVM();

        checkOS();

        HostProperties.init();

        JNIEnvHooks.isAttachedToJVMTI();

        VMLog.infoWithTrace(LOG_CATEGORY, "Linking luni core classes...");
        // Reused for each one-argument lookup, with its element reset just before each readObject
        // or writeObject probe.
        final Class[] oneArgTypeClassSignature = new Class[1];
        // Obtains the ObjectStreamField[] class so that a serialPersistentFields field can be
        // matched by its exact type.
        final Class<?> objectStreamFieldsClass = new ObjectStreamField[0].getClass();
        // Running (1):
        // Test if the kernel classes of the kernel class list
        // are loadable from the boot classpath
        for (String element : HostProperties.getKernelClassList()) {
            // IMPORTANT: the classloader is null here so that only classes on the boot
            // class path can be found. If there are multiple classes with the same name,
            // Then class.forName isn't guaranteed to return the one on the bootclasspath.
            // But here this is exactly what we want to determine! 
            Class<?> kernelClass;
            
            try {
                kernelClass = Class.forName(element, false, null);
                VMLog.info(LOG_CATEGORY, "\t" + kernelClass.getName() + " loaded");

                // Also finds where the class file comes from on the system class path, and logs a
                // warning when the file is not inside rt.jar.
                final URL 
                urlPath = ClassLoader.getSystemResource(element.replace('.', '/') + ".class");
                if( urlPath != null ) {
                    final String uPath = urlPath.toString();
                    if( !uPath.contains("rt.jar!/")) {
                        VMLog.warn(LOG_CATEGORY, "\t\tfrom " + uPath);
                    }
                }
            }
            catch(ClassNotFoundException e) {
                // A kernel class missing from the boot class path is logged and skipped, and the
                // remaining probes are not run for it.
                VMLog.warn(LOG_CATEGORY, "\tclass " + element + " NOT LOADED");
                continue;
            }
            // Running (2):
            // Test if kernel class was loaded by the bootstrap class loader
            if (kernelClass.getClassLoader() != null) {
                // A non-null loader means the class was not defined by the bootstrap loader.
                VMLog.__assert(false, "LUNIcore " + kernelClass + " loaded by non-BCL " + kernelClass.getClassLoader());
            }
            // Running (3):
            // Search for serialVersionUID
            try {
                // Every probe below has its own try block, so a missing member, or an exception
                // from a lookup or a read, never skips the probes after it.
                Field verField = ReflectionUtils.getDeclaredFieldUnsafe(kernelClass,   "serialVersionUID");
                if (verField.getType() == Long.TYPE) {
                    verField.setAccessible(true);
                    ((Long) verField.get(null)).longValue();
                    VMLog.info(LOG_CATEGORY, "\t\thas " + verField);
                }
            }
            catch (Exception exc) {
            }
            // Running (4):
            // Search for serialPersistentFields
            try {
                final Field serField = ReflectionUtils.getDeclaredFieldUnsafe(kernelClass,  "serialPersistentFields");
                // Only an exact ObjectStreamField[] field is read; a field of any other type is
                // passed over.
                if (serField.getType() == objectStreamFieldsClass) {
                    serField.setAccessible(true);
                    serField.get(null);
                    VMLog.info(LOG_CATEGORY, "\t\thas " + serField);
                }
            }
            catch (Exception exc) {
            }
            // Running (5):
            // Search for readObject
            try {
                oneArgTypeClassSignature[0] = ObjectInputStream.class;
                final Method readMethod = ReflectionUtils.getDeclaredMethodUnsafe(kernelClass, "readObject", oneArgTypeClassSignature);
                VMLog.info(LOG_CATEGORY, "\t\thas " + readMethod);
            }
            catch (NoSuchMethodException exc) {
            }
            // Running (6):
            // Search for readObjectNoData
            try {
                final Method method = ReflectionUtils.getDeclaredMethodUnsafe(kernelClass, "readObjectNoData", (Class[]) null);
                VMLog.info(LOG_CATEGORY, "\t\thas " + method);
            }
            catch (NoSuchMethodException exc) {
            }
            // Running (7):
            // Search for writeObject
            try {
                oneArgTypeClassSignature[0] = ObjectOutputStream.class;
                final Method method = ReflectionUtils.getDeclaredMethodUnsafe(kernelClass, "writeObject", oneArgTypeClassSignature);
                VMLog.info(LOG_CATEGORY, "\t\thas " + method);
            }
            catch (NoSuchMethodException exc) {
            }
            // Running (8):
            // Search for readResolve
            try {
                final Method method = ReflectionUtils.getDeclaredMethodUnsafe(kernelClass, "readResolve", (Class[]) null);
                VMLog.info(LOG_CATEGORY, "\t\thas " + method);
            }
            catch (NoSuchMethodException exc) {
            }
            // Running (9):
            // Search for writeReplace
            try {
                final Method method = ReflectionUtils.getDeclaredMethodUnsafe(kernelClass, "writeReplace", (Class[]) null);
                VMLog.info(LOG_CATEGORY, "\t\thas " + method);
            }
            catch (NoSuchMethodException exc) {
            }
        }
        VMLog.infoWithTrace(LOG_CATEGORY, "Loading backend classes...");
        // The preload list is loaded through ClassUtils.loadBootstrapClass, so the initialisation
        // loop below works on those classes.
        final String[] classNames = HostProperties.getPreloadKernelClassList();
        final Class[] classes = new Class[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            classes[i] = ClassUtils.loadBootstrapClass(classNames[i]);
        }
        VMLog.infoWithTrace(LOG_CATEGORY, "Initialising backend classes...");

        // Running (10):
        // Run static initializers by calling __init_class method of each preload kernel class
        Method method;
        // Calls __init_class on each preload class in list order. Classes without that method are
        // skipped. Any other exception, such as InvocationTargetException, leaves host_init and is
        // turned into a fatal error by main.
        final Object[] noObjects = new Object[0];
        for (Class<?> cls : classes) {
            try {
                method = ReflectionUtils.getDeclaredMethodUnsafe(cls, "__init_class", ReflectionUtils.NO_ARGUMENT_TYPES);
                method.invoke(null, noObjects);
                VMLog.info(LOG_CATEGORY, cls + " initialised");
            }
            catch (NoSuchMethodException exc) {
            }
        }
    }

    /**
     * First phase of container startup: applies the command line to the
     * runtime environment, sets up the bootstrap class loader and loads and
     * initialises the boot classes of the container.
     */
    private static void container_init_phase1(CommandLineParser args, ContainerReference containerReference)
            throws IOException, ClassNotFoundException, InvocationTargetException, ContainerInitException, Interrupt {
        // Puts the parsed command line into the runtime environment and copies the resulting
        // properties to the container. When debug is on, every property is also logged.
        RuntimeEnvironment jre = RuntimeEnvironment.getInstance();
        try {
            jre.addCommandArguments(args);
            Properties props = jre.getProperties();
            containerReference.dereference().setJvcProperties(props);
            if (DebugOptions.isDebug()) {
                VMLog.info(LOG_CATEGORY, "Loaded jvc.properties file ...");
                for (Map.Entry<Object, Object> entry : props.entrySet()) {
                    VMLog.info(LOG_CATEGORY, "    " + entry.getKey() + "=" + entry.getValue());
                }
            }
        }
        catch (OutOfMemoryError e) {
            // An OutOfMemoryError is rethrown as it is; every other throwable is logged and
            // wrapped in RuntimeException, which container_init then handles.
            throw e;
        }
        catch (Throwable t) {
            VMLog.error(LOG_CATEGORY, t);
            throw new RuntimeException(t);
        }

        VMLog.infoWithTrace(LOG_CATEGORY, "Initialising reflection...");
        // Reflection is initialised after the properties are set and before the bootstrap class
        // loader is created.
        ReflectBackend.initialize();

        VMLog.infoWithTrace(LOG_CATEGORY, "Initialising bootstrap class loader...");

        URL[] bootCP = containerReference.dereference().getBootstrapClassPath();
        VMLog.info(LOG_CATEGORY, "Bootstrap class path is: ");
        for (URL element : bootCP) {
            VMLog.info(LOG_CATEGORY, "\t" + element.toString());
        }

        // Builds the guest bootstrap loader from the container's boot class path; every guest
        // class loaded later in both phases comes through this loader.
        BootstrapClassLoader bootstrap = BootstrapClassLoader.init(containerReference, bootCP);
        VMLog.info(LOG_CATEGORY, "(Bootstrap class loader is " + bootstrap + ")");

        VMLog.infoWithTrace(LOG_CATEGORY, "Initialising system class loader classpath...");
        String vsclPath = containerReference.dereference().getClasspath();
        VMLog.info(LOG_CATEGORY, "System class path is (PWD=" + Environment.USER_DIR + "): ");
        if( vsclPath != null ) {
            // The "none" line appears only when splitting yields no elements, for example a path
            // made only of separators.
            String[] sysCP = vsclPath.split(File.pathSeparator);
            if( sysCP.length == 0 ) {
                VMLog.info(LOG_CATEGORY, "\tnone");
            }
            else {
                for (String sp : sysCP) {
                    VMLog.info(LOG_CATEGORY, "\t" + sp);
                }
            }
        }
        else {
            VMLog.info(LOG_CATEGORY, "\tNULL");
        }

        DynatraceBackend.install();

        // Ensure the following kernel classes are loaded through bootstrap class loader
        VMLog.infoWithTrace(LOG_CATEGORY, "Linking backend classes through bootstrap class loader...");

        // The same preload list that host_init handled is now loaded again, this time through the
        // guest bootstrap loader.
        String[] kernelClassNames = HostProperties.getPreloadKernelClassList();
        for (String element : kernelClassNames) {
            VMLog.info(LOG_CATEGORY, "...attempting to load=" + element);
            bootstrap.loadGuestClassUnsafe(element, false);
        }

        VMLog.infoWithTrace(LOG_CATEGORY, "Loading BootInfo for JVC runtime environment " +
                   jre.getName() + "...");

        // An incompatible runtime throws UnsupportedOperationException, which container_init
        // catches before halting the container.
        JREInfo jreInfo = RuntimeEnvironment.getInstance().getGuestInfo();
        if (!BootInfo.getJRE().isVersionCompatible(jreInfo)) {
            throw new UnsupportedOperationException("Unsupported container home \"" + jreInfo + "\"");
        }

        // Preload the taint implementation classes of the container.
        String[] taintClassNames = BootInfo.getBootInfo().getTaintImplClasses();
        // Null names are skipped. A load failure is reported to the self test, and its slot stays
        // null so that the instantiation loop skips it.
        Class[] taintClasses = new Class[taintClassNames.length];
        for (int i = 0; i < taintClassNames.length; i++) {
            String next = taintClassNames[i];
            if (next != null) {
                try {
                    taintClasses[i] = bootstrap.loadGuestClassUnsafe( next, false);
                }
                // Catching nearly all possible errors/exceptions to trigger self test fail action.
                catch(Throwable failed) {
                    BuiltInSelfTest.ENVIRONMENT.fail(failed);
                }
            }
        }

        // Create one instance per taint class.
        for (Class next : taintClasses) {
            if (next != null) {
                try {
                    // Creates each instance through the public no-argument constructor and does
                    // not keep it; failures go to the self test.
                    next.newInstance();
                }
                // Catching nearly all possible errors/exceptions
                // to trigger self test fail action.
                catch(Throwable failed) {
                    BuiltInSelfTest.ENVIRONMENT.fail(failed);
                }
            }
        }

        // The boot class list must not be empty; an empty or missing list is reported as a self
        // test failure.
        String[] preloadClassNames = BootInfo.getBootInfo().getBootClasses();
        if (preloadClassNames == null || preloadClassNames.length == 0) {
            BuiltInSelfTest.ENVIRONMENT.fail("boot class list is empty");
        }

        VMLog.infoWithTrace(LOG_CATEGORY, "Loading primordial boot classes...");
        // The boot classes are loaded here but initialised only after __vc_init has received the
        // container reference, and in the same list order.
        Class[] preloadClasses = new Class[preloadClassNames.length];
        for (int i = 0; i < preloadClassNames.length; i++) {
            Class<?> preloadClass;
            preloadClass =  bootstrap.loadGuestClassUnsafe(preloadClassNames[i], false);
            VMLog.debug(LOG_CATEGORY, preloadClass + " found");
            preloadClasses[i] = preloadClass;
        }

        VMLog.infoWithTrace(LOG_CATEGORY, "Virtual Container: local_init");

        try {
            Class<?> vcClass = bootstrap.loadGuestClassUnsafe(ProGuardNames.valvirel_handle_VC,false);

            if (vcClass == null) {
                VMLog.__assert(false, "shouldn't happen");
            }
            
            // Hand the container reference over to the guest side
            Method vcMethod = ReflectionUtils.getDeclaredMethodUnsafe(vcClass,"__vc_init", new Class[]{ Object.class});

            vcMethod.invoke(null, containerReference);
        }
        catch (NoSuchMethodException e) {
            VMLog.__assert(false, e);
        }
        catch (IllegalAccessException e) {
            VMLog.__assert(false, e);
        }
        catch (InvocationTargetException e) {
            throw new ContainerInitException(e.getCause());
        }

        VMLog.infoWithTrace(LOG_CATEGORY, "Initializing primordial prime classes...");

        for (int i = 0; i < preloadClassNames.length; i++) {
            final Class<?> preloadClass = preloadClasses[i];
            VMLog.debug(LOG_CATEGORY, "Attempting to Initialize " + preloadClass);
            // Runs each boot class's static initialiser in list order.
            UnsafeUtils.ensureClassInitialized(preloadClass);
        }

        VMLog.infoWithTrace(LOG_CATEGORY, "Preloading all LUNICORE classes...");
        // Loads the kernel class list through the guest loader, skipping names that are not
        // allowed for the current Java version. A missing allowed class is both asserted and
        // thrown.
        final String[] kernelClasses = HostProperties.getKernelClassList();
        for (final String nm : kernelClasses) {
            try {
                if( BootInfo.isLunicoreClassAllowedForCurrentJavaVersion(nm) ) {
                    bootstrap.loadGuestClassUnsafe(nm, false);
                    VMLog.debug(LOG_CATEGORY, "\t\tLoaded " + nm);
                } else {
                    VMLog.debug(LOG_CATEGORY, "\t\tSkipped " + nm);
                }
            }
            catch (ClassNotFoundException e) {
                VMLog.__assert(false, e);
                throw new ContainerInitException(e);
            }
        }

        BootstrapClassLoader bcl = bootstrap;
        // InitHelper.init is static and takes no arguments. An InvocationTargetException from it
        // is not caught here and propagates to container_init, which halts the container.
        final Class<?> initHelperClass = bcl.loadGuestClassUnsafe("java.lang.InitHelper", false);
        VMLog.infoWithTrace(LOG_CATEGORY, "Initialising java.lang.InitHelper...");
        try {
            Method m = ReflectionUtils.getDeclaredMethodUnsafe(initHelperClass,"init", ReflectionUtils.NO_ARGUMENT_TYPES);
            m.invoke(null);
        }
        catch (NoSuchMethodException nsme) {
            VMLog.__assert(false, nsme);
        }
        catch (IllegalAccessException iae) {
            VMLog.__assert(false, iae);
        }
    }

    /**
     * Second phase of container startup: attaches the guest bootstrap class
     * loader proxy, initialises the prime classes, installs the boot helper
     * and makes the container live.
     *
     * @throws ContainerInitException
     */
    private static void container_init_phase2(ContainerReference containerReference) throws ContainerInitException {
        VMLog.infoWithTrace(LOG_CATEGORY, "Initialising prime classloaders... ");
        // Uses the loader that phase 1 stored on the container. It builds the guest class
        // java.lang.ClassLoader$BootstrapClassLoader by passing that loader to the constructor,
        // and the new instance is only logged here. A failing constructor becomes a
        // ContainerInitException with its cause, while other reflection errors only reach the
        // assertion.
        BootstrapClassLoader bcl = containerReference.dereference().getBootstrapClassLoader();
        try {
            final Constructor<?> constructor = 
                    ReflectionUtils.getDeclaredConstructorUnsafe(
                            bcl.loadGuestClassUnsafe("java.lang.ClassLoader$BootstrapClassLoader", false),
                            new Class[] { bcl.getClass() });
            Object proxy = constructor.newInstance(new Object[] { bcl });
            VMLog.info(LOG_CATEGORY, "(" + proxy + " attached to " + bcl + ")");
        }
        catch (NoSuchMethodException e) {
            VMLog.__assert(false, e);
        }
        catch (IllegalAccessException e) {
            VMLog.__assert(false, e);
        }
        catch (InstantiationException e) {
            VMLog.__assert(false, e);
        }
        catch (ClassNotFoundException e) {
            VMLog.__assert(false, e);
        }
        catch (InvocationTargetException e) {
            throw new ContainerInitException("Error during prime classloader initialization", e.getCause());
        }
        // Initialise prime classes by calling their __init_class method
        VMLog.infoWithTrace(LOG_CATEGORY, "Initialising prime classes...");
        
        // Calls __init_class on each boot class from the container's boot info, after phase 1 has
        // already run their static initialisers. A missing method is logged as a warning, and an
        // exception thrown inside the method aborts startup.
        String[] preloadClassNames = containerReference.dereference().getBootInfo().getBootClasses();
        for (String element : preloadClassNames) {
            Class<?> preloadClass = null;
            try {
                preloadClass = bcl.loadGuestClassUnsafe(element,false );
            }
            catch(ClassNotFoundException ex) {
                VMLog.__assert(false, "preloadClass is null for class name "
                               + element);
            }
            Method method;
            try {
                method = ReflectionUtils.getDeclaredMethodUnsafe(preloadClass,    "__init_class", ReflectionUtils.NO_ARGUMENT_TYPES);
                try {
                    method.invoke(null);
                }
                catch (IllegalAccessException e) {
                    VMLog.__assert(false, e);
                }
                catch (InvocationTargetException e) {
                    throw new ContainerInitException(e.getCause());
                }
                VMLog.info(LOG_CATEGORY, preloadClass + " initialised");
            }
            catch (NoSuchMethodException e) {
                VMLog.warn(LOG_CATEGORY, preloadClass + " not initialised");
            }
        }
        
        try {
            // The boot helper is created from the guest class and stored on the container, where
            // start later calls its launch method. Access, instantiation and lookup failures all
            // abort startup.
            Class<?> bootClass =
                bcl.loadGuestClassUnsafe(ProGuardNames.valvirel_handle_VCBootHelper,false);
           
            containerReference.dereference().setBootHelper(
                (BootHelper) ClassUtils.newInstanceUnsafe(bootClass));
        }
        catch(IllegalAccessException ex) {
            throw new ContainerInitException(ex);
        }
        catch(InstantiationException ex) {
            throw new ContainerInitException(ex);
        }
        catch(ClassNotFoundException ex) {
            throw new ContainerInitException(ex);
        }
        
        VMLog.infoWithTrace(LOG_CATEGORY, "Going live...");
        
        try {
            // Marks the container live through the bootstrap loader proxy; any failure is asserted
            // and then thrown.
            bcl.getProxy().SET_GLOBAL_LIVE();
            VMLog.info(LOG_CATEGORY, "\t\tJVC is LIVE!");
        }
        catch(Throwable t) {
            VMLog.__assert(false, t);
            throw new ContainerInitException(t);
        }

        // Activated only after the container has gone live.
        DynatraceBackend.activateDynatraceInjectorTransformer();
    }

    /**
     * Invokes the __post_init_class method of every boot class of the
     * container that declares one.
     *
     * @throws Throwable Various...
     */
    public static void post_init() 
        throws Throwable {
        // Requires a booted container, since it reads the boot classes and loader from
        // Container.instance(). Classes without __post_init_class are skipped silently, while an
        // exception thrown by a hook propagates to the caller.
        VMLog.infoWithTrace(LOG_CATEGORY, "Invoking __post_init_class() routines...");
        Container container = Container.instance();
        for (String s : container.getBootInfo().getBootClasses()) {
            final Class<?> guestClass =
                container.
                getBootstrapClassLoader().
                loadGuestClassUnsafe(s, false);

            try {
                final Method postInitClassMethod = 
                    ReflectionUtils.getDeclaredMethodUnsafe(
                        guestClass, 
                        "__post_init_class",
                        ReflectionUtils.NO_ARGUMENT_TYPES);
                VMLog.info(LOG_CATEGORY, "\tpost-initializing class " + guestClass.getName());
                postInitClassMethod.invoke(null);
            }
            catch (NoSuchMethodException e) {
                //swallow
            }
        }
    }

}
