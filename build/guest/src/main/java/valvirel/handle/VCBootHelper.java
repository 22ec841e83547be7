/*
 * Boots a guest program. launch() creates a thread named "main" whose run() does the boot work: it
 * copies the environment and -D options into system properties, loads a default charset, installs
 * the console stdio streams and the system class loader, and verifies kernel classes. It then
 * loads and invokes the user's main class. The calling thread waits on LAUNCHER_LOCK and rethrows
 * any error left in LAUNCHER_ERROR. run() calls notifyLauncherToComplete before main starts, so
 * launch() can return while main is still running. Static fields carry state between these phases:
 * the state counter, the parsed arguments, and command strings that are built once and read
 * through the getters.
 */
package valvirel.handle;

import sylara.unsafe.Inaccessible;
import sylara.unsafe.Interrupt;

import java.io.ConsoleFileInputStream;
import java.io.ConsolePrintStreamJava4;
import java.io.ConsolePrintStreamJava5Plus;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;

import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.lang.SystemHooks;
import valvirel.handle.lang.ThrowableHooks;
import valvirel.handle.security.AccessControllerHooks;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.ProxyCallbackClassLoader;
import valvirel.host.io.ConsoleBackend;
import valvirel.host.io.ConsoleBackendType;
import valvirel.host.io.FileBackend;
import valvirel.host.jvc.BootHelper;
import valvirel.host.jvc.BootInfo;
import valvirel.host.jvc.Container;
import valvirel.host.lang.SystemBackend;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.zones.JNIEnvHooks;
import valvirel.host.zones.KernelClassVerifier;

import sun.management.Agent;
import sun.misc.Launcher;

@Inaccessible
public final class VCBootHelper extends BootHelper implements Runnable
{
   /**
    * Read once when the class is initialized. In JNI mode a missing main class is not an error,
    * the java command string is empty, no main class is loaded, and JNIEnvHooks also receives the
    * system loader backend.
    */
   private static final boolean IS_JNI_MODE =  Flag.getBoolean("oceanic.jnimode");

   private static final LogCategory LOG_CATEGORY = LogCategory.VC_BOOT_HELPER;

   // Methods

   private static final MethodAccess PARSE_JAVA_AGENT_COMMANDS_METHOD =
      new MethodAccess(ProGuardNames.valvirel_handle_lang_JavaAgentImplJava5Plus.replace('.', '/') +
                       ".parseJavaAgentCommands([Ljava/lang/String;)V");

   /**
    * Invoked only on Java 5+ runtimes, after the container is marked booted and before the main
    * class is loaded.
    */
   private static final MethodAccess LOAD_AND_START_AGENTS_METHOD =
      new MethodAccess(ProGuardNames.valvirel_handle_lang_JavaAgentImplJava5Plus.replace('.', '/') +
                       ".loadAndStartAgents()V");

   /**
    * Invoked only where isSupported() allows, so older runtimes skip the charset check entirely.
    */
   private static final MethodAccess<Charset> DEFAULT_CHARSET_METHOD =
      new MethodAccess("java/nio/charset/Charset.defaultCharset()Ljava/nio/charset/Charset;");

   /**
    * Holds the space-joined -javaagent: options from the full command line. It stays null until
    * initializeSunJvmArgs runs, and is never null afterwards, though it may be empty.
    */
   private static String sunJvmArgs;

   private static String sunJvmFlags;

   /**
    * Holds the main class name followed by main's arguments, or "" in JNI mode. It stays null
    * until run() sets it after a successful boot.
    */
   private static String sunJavaCommand;

   /**
    * Holds the first fatal boot error. The boot thread writes it and launch() reads it after its
    * wait returns.
    */
   private static Throwable LAUNCHER_ERROR;

   /**
    * Takes the value 0 before launch, 1 once launch() is entered and 2 once the boot thread starts
    * primordialInitialization. Each phase throws InternalError if the counter is already past the
    * phase before it, so a repeated launch or boot is rejected.
    */
   private static int state;  // >0 if launch() has been already called

   /**
    * Holds the dotted form of the first non-option argument, or this class's own name when
    * -version comes first.
    */
   private static String mainClassName;
   /**
    * Starts as the full command line. Parsing replaces it with only the arguments after the main
    * class name, each passed through SystemBackend.expandMainArgument.
    */
   private static String[] userArgs;
   /**
    * Keeps the unmodified command line for the -javaagent scan and agent command parsing, after
    * userArgs has been cut down.
    */
   private static String[] originalUserArgs;
   
   /**
    * Set at the end of argument parsing whether or not a main class was found.
    */
   private static boolean isSystemPropertiesInitialized = false;
   
   /**
    * 
    * @return true if VC has already done its initialization of system properties
    */
   public static boolean isSystemPropertiesInitialized() {
      return isSystemPropertiesInitialized;
   }
   
   private VCBootHelper()
   {
   }

   @KeepClassMember
   public static void __init_class()
   {
      // access to classes used for Interrupt exception handling
      new InvocationTargetException(new Interrupt());
   }

   /**
    * Must be called at most once. The new thread is started while this thread holds LAUNCHER_LOCK,
    * so no notify on that lock can reach the thread until wait() here has released the lock.
    */
   public final void launch(String[] args)
      throws Throwable
   {
      if(state > 0)
      {
         VMLog.__assert(false, "duplicate call");
         throw new InternalError("Launcher error");
      }
      state = 1;
      try
      {
         userArgs = args;
         originalUserArgs = args;
         Thread mainThread = PrivilegedAccessor.newMainThread();
         PrivilegedAccessor.setTarget(mainThread, this);
         synchronized(LAUNCHER_LOCK)
         {
            PrivilegedAccessor.startNoTracking(mainThread);
            // Returns once the boot thread signals. Only the boot phase is finished at that point;
            // main runs later on the other thread.
            LAUNCHER_LOCK.wait();
            if(LAUNCHER_ERROR != null)
            {
               VMLog.error(LOG_CATEGORY, LAUNCHER_ERROR);
               throw LAUNCHER_ERROR;
            }
         }
      }
      catch(Throwable error)
      {
         VMLog.__assert(false, error);
         throw error;
      }
   }

   /**
    * valueOf matches names case-sensitively, and LANG and PWD have no case in the switch, so they
    * are ignored. PATH is handled before the switch, and only on Windows.
    */
   private static enum Property
   {
      // OS
      LANG,
      PWD,
      HOME,
      USERNAME,
      // OS-specific
      LD_LIBRARY_PATH,  // *nix
      LIBPATH,  // AIX
      PATH;  // Windows
   }

   private static void setupOsEnvProps()
   {
      // Each handled library variable puts its value in front of the current java.library.path. If
      // several apply, the one iterated last ends up first, so the map's iteration order decides
      // precedence.
      for(Map.Entry<String, String> prop : SystemHooks.getenv().entrySet())
      {
         String propertyName = prop.getKey();
         String propertyValue = prop.getValue();
         try
         {
            // On Windows, PATH is matched in any case. Its value, then user.dir (default "."),
            // then the old java.library.path are joined with the backend separator. For example,
            // PATH=A with user.dir=B and an old path L gives A, B, L in that order.
            if(OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS) && propertyName.equalsIgnoreCase(Property.PATH.name()))
            {
               VMLog.debug(LOG_CATEGORY, "PATH = " + propertyValue);
               propertyValue += FileBackend.pathSeparator() + System.getProperty("user.dir", ".");
               propertyValue += FileBackend.pathSeparator() + System.getProperty("java.library.path");
               System.setProperty("java.library.path", propertyValue);
               VMLog.debug(LOG_CATEGORY, "Setting java.library.path to: " + System.getProperty("java.library.path"));
            }
            else switch(Property.valueOf(propertyName))
            {
            case HOME:
               System.setProperty("user.home", propertyValue);
               break;
               
            case USERNAME:
               System.setProperty("user.name", propertyValue);
               break;
               
            case LD_LIBRARY_PATH:
               if(!OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS))
               {
                  VMLog.debug(LOG_CATEGORY, "LD_LIBRARY_PATH = " + propertyValue);
                  propertyValue += FileBackend.pathSeparator() + System.getProperty("java.library.path");
                  System.setProperty("java.library.path", propertyValue);
                  VMLog.debug(LOG_CATEGORY, "Setting java.library.path to: " + System.getProperty("java.library.path"));
               }
               break;
               
            case LIBPATH:
               // LIBPATH is only used on an IBM JRE running on AIX.
               if(JREInfo.getHostInfo().isIBM() && OSInfo.getHostInfo().isCompatible(OSInfo.AIX))
               {
                  VMLog.debug(LOG_CATEGORY, "LIBPATH = " + propertyValue);
                  propertyValue += FileBackend.pathSeparator() + System.getProperty("java.library.path");
                  System.setProperty("java.library.path", propertyValue);
                  VMLog.debug(LOG_CATEGORY, "Setting java.library.path to: " + System.getProperty("java.library.path"));
               }
               break;

            default:
               break;
            }
         }
         catch(IllegalArgumentException e)
         {
         }
      }
   }

   /**
    * Scans the command line from left to right and stops at the first argument that does not start
    * with "-". It returns false if no such argument exists. For example, ["-Dk=v", "-cp", "x.jar",
    * "pkg/Main", "a"] sets k=v, skips "x.jar", sets mainClassName to "pkg.Main" and leaves
    * userArgs as the expanded ["a"].
    */
   private boolean setSystemPropertiesAndFindMainClassName()
   {
      String[] args = userArgs;
      boolean retValue = false;

      int p = 0;
      int i = 0;
      while(i < args.length)
      {
         // Trimming only affects option matching and the main class name. The arguments later
         // passed to main are taken untrimmed from args.
         String s = args[i].trim();

         if(s.startsWith("-"))
         {
            // If -cp is the last argument, i moves past the end and the loop finds no main class.
            if(s.equals("-classpath") || s.equals("-cp"))
            {
               // skip the next string
               i++;
               i++;
               continue;
            }
            if(!s.equals("-version"))
            {
               // A bare "-D" is skipped. "-Dkey" with no '=' sets the property to "". Options
               // other than -D, -cp, -classpath and -version are ignored.
               if(s.startsWith("-D") && s.length() > 2)
               {
                  int eqInd = s.indexOf('=');
                  if(eqInd == -1)
                  {
                     initSystemProperty(s.substring(2, s.length()), "");
                  }
                  else
                  {
                     String key = s.substring(2, eqInd);
                     String val;
                     if(eqInd == s.length() - 1)
                     {
                        val = "";
                     }
                     else
                     {
                        val = s.substring(eqInd + 1, s.length());
                     }
                     initSystemProperty(key, val);
                  }
                  p += 2;
               }
               i++;
               continue;
            }
            // simulate a fake main-class name
            s = VCBootHelper.class.getName();
         }

         // When -version comes first, s has been replaced with this class's name, so that name
         // becomes the main class.
         mainClassName = s.replace('/', '.');

         // Because i < args.length, the length is at least 0. Everything after the main class name
         // goes to main.
         userArgs = new String[args.length - i - 1];

         // the remaining arguments are passed to main
         for(int j = 0; j < userArgs.length; j++)
         {
            String arg = args[j + i + 1];
            userArgs[j] = SystemBackend.expandMainArgument(arg);
         }

         retValue = true;
         break;
      }
      isSystemPropertiesInitialized  = true;
      return retValue;
   }

   private static void initSystemProperty(String prop, String value)
   {
      System.setProperty(prop, value);
   }

   /**
    * Installs the access controller hooks, then the system class loader, then runs doPostInit, in
    * that order. Any failure is rethrown as an InternalError carrying the cause.
    */
   private static final void postPrimordialInit()
   {
      try
      {
         PrivilegedAccessor.bootAccessControllerHooks();
         initSystemClassLoader();
         doPostInit();
      }
      catch(Throwable t)
      {
         VMLog.__assert(false, t);
         InternalError ie = new InternalError();
         ie.initCause(t);
         throw ie;
      }

      // Thread.interrupted() also clears the flag. An interrupt that arrives during startup turns
      // into an InternalError that preMainInitialization records.
      if(Thread.interrupted())
      {
         InternalError ie = new InternalError("JVC startup interrupted");
         VMLog.warn(LOG_CATEGORY, ie);
         throw ie;
      }
   }

   /**
    * Starts from the Launcher's loader. If java.system.class.loader is set, it loads that class
    * through the launcher loader, initializing it, and constructs it with the launcher loader as
    * the single ClassLoader argument. Whichever loader results becomes
    * ClassLoader.systemClassLoader, and its attached backend is passed to
    * ProxyCallbackClassLoader.
    */
   private static synchronized void initSystemClassLoader()
      throws IOException
   {
      Launcher launcher = Launcher.getLauncher();
      ClassLoader scl = launcher.getClassLoader();

      String cls = System.getProperty("java.system.class.loader");
      if(cls != null)
      {
         try
         {
            Constructor<?> ctor =
               Class.forName(cls, true, scl).getDeclaredConstructor(
                  ClassLoader.class);
            scl = (ClassLoader) ctor.newInstance(scl);

            // Update the system (or starting) thread's context loader
            Thread.currentThread().setContextClassLoader(scl);
         }
         catch(Throwable e)
         {
            Throwable appError = e;
            // Unwraps a constructor failure so the printed message shows the loader's own
            // exception.
            if(appError instanceof InvocationTargetException)
            {
               appError = appError.getCause();
            }
            System.err.println("Exception in thread \"main\" "
                               	  + appError.toString());
            appError.printStackTrace();
            // halt() ends the VM with status 1 and runs no shutdown hooks.
            Runtime.getRuntime().halt(1);
         }
      }
      // Writes the ClassLoader field directly rather than going through getSystemClassLoader's
      // lazy path.
      PrivilegedAccessor.setSystemClassLoader(scl);
      ProxyCallbackClassLoader.setSystemClassLoader(
         PrivilegedAccessor.getBackend(scl));
      if(IS_JNI_MODE)
      {
         JNIEnvHooks.setGuestSystemClassLoaderBackend(
            PrivilegedAccessor.getBackend(scl));
      }
   }

   /**
    * Releases launch() right after boot, whether boot succeeded or failed. Main runs only when
    * LAUNCHER_ERROR is still null.
    */
   @Override
   public void run()
   {
      preMainInitialization();
      notifyLauncherToComplete();
      if(LAUNCHER_ERROR != null)
      {
         // launcher will notice error and throw it
         return;
      }

      try
      {
         if(IS_JNI_MODE)
         {
            sunJavaCommand = "";
         }
         else
         {
            // Uses the already-expanded userArgs. For mainClassName "pkg.Main" and args ["a",
            // "b"], the command is "pkg.Main a b".
            initializeSunJavaCommand(mainClassName, userArgs);
         }
         initializeManagementAgent();

         initializeMainMethod();
         invokeMain();
      }
      catch(Throwable e)
      {
         // Interrupt-caused errors are dropped silently. Anything else has one
         // InvocationTargetException layer removed when its target is non-null, and is then thrown
         // unchecked out of the main thread.
         Throwable appError = e;  // rethrown as unchecked exception
         if(hideMainError(appError))
         {
            return;
         }
         if(appError instanceof InvocationTargetException)
         {
            Throwable unwrapped =
               ((InvocationTargetException) appError).getTargetException();
            if(unwrapped != null)
            {
               appError = unwrapped;
            }
         }
         ThrowableHooks.rethrowAsUncheckedException(appError);
      }
   }

   /**
    * Verifies each kernel class and everything reachable from it through interfaces, member
    * classes, declared nested classes and superclasses. The shared cache ensures each class is
    * verified once even when classes are reachable from several places.
    */
   protected void verifyKernelClasses()
   {
      HashSet cache = new HashSet();
      Enumeration<Class> kernelClasses =
         KernelClassVerifier.getKernelClassEnumeration();
      while(kernelClasses.hasMoreElements())
      {
         Class next = kernelClasses.nextElement();
         verifyReflectedClasses(cache, next);
      }

   }

   /**
    * Walks up the superclass chain iteratively. It stops at null, which is the superclass of
    * Object and of interfaces, or at a cached class, whose ancestors were already walked when it
    * was cached.
    */
   private static void verifyReflectedClasses(HashSet cache, Class clazz)
   {
      while(clazz != null && !cache.contains(clazz))
      {
         KernelClassVerifier.verifyKernelClass(clazz);
         cache.add(clazz);
         // getInterfaces returns only direct interfaces. Superinterfaces are reached through the
         // recursive call on each interface.
         verifyReflectedClasses(cache, clazz.getInterfaces());
         verifyReflectedClasses(cache, clazz.getClasses());
         verifyReflectedClasses(cache, clazz.getDeclaredClasses());
         clazz = clazz.getSuperclass();
      }
   }

   private static void verifyReflectedClasses(HashSet cache, Class[] classes)
   {
      for(Class next : classes)
      {
         verifyReflectedClasses(cache, next);
      }
   }

   /**
    * Returns true if the thread's backend reports a VM interrupt, or if the error is an Interrupt
    * after removing one InvocationTargetException layer.
    */
   private boolean hideMainError(Throwable mainError)
   {
      if(PrivilegedAccessor.getAttachedBackend(Thread.currentThread()).isVmInterrupted())
      {
         // do not expose internal VM interrupt exceptions
         return true;
      }
      if(mainError instanceof InvocationTargetException)
      {
         mainError = ((InvocationTargetException) mainError).getTargetException();
      }
      if(mainError instanceof Interrupt)
      {
         // do not expose internal VM interrupt exceptions
         return true;
      }
      return false;
   }

   /**
    * Catches everything so that run() always reaches notifyLauncherToComplete and launch() is
    * never left waiting.
    */
   private void preMainInitialization()
   {
      try
      {
         primordialInitialization();
         postPrimordialInit();

         verifyKernelClasses();
      }
      catch(Throwable t)
      {
         VMLog.error(LOG_CATEGORY, t);
         if(LAUNCHER_ERROR == null)
         // the original error cause is more important than later ones
         {
            LAUNCHER_ERROR = t;
         }
      }
   }

   private void primordialInitialization()
      throws InternalError, Throwable
   {
      VMLog.debug(LOG_CATEGORY, "VCBootHelper running...");
      // A value above 1 means boot has already started on some thread.
      if(state > 1)
      {
         VMLog.__assert(false, "wrong state");
         throw new InternalError("Launcher error");
      }
      state = 2;

      // Environment values are applied before -D options, so a -Duser.home=... on the command line
      // overrides the value taken from HOME.
      setupOsEnvProps();

      boolean foundMainClass = setSystemPropertiesAndFindMainClassName();
      if(!foundMainClass && !IS_JNI_MODE)
      {
         LAUNCHER_ERROR = new Error("Could not find or load main class");
         throw LAUNCHER_ERROR;
      }

      String endorsedPath = System.getProperty("java.endorsed.dirs");
      if(endorsedPath != null)
      {
         PrivilegedAccessor.addEndorsedDirs(
            endorsedPath, System.getProperty("user.dir"));
      }

      // Tries three charsets in turn: the current file.encoding, then the host charset
      // description, then UTF-8. If all three fail, the reported cause is the first failure, not
      // the last.
      try
      {
         loadDefaultCharset();
      }
      catch(Throwable failed)
      {
         VMLog.error(LOG_CATEGORY, failed);
         try
         {
            forceDefaultCharset(BootHelper.getHostCharsetDescription());
         }
         catch(Throwable failed2nd)
         {
            VMLog.error(LOG_CATEGORY, failed2nd);
            try
            {
               forceDefaultCharset("UTF-8");  // last resort
            }
            catch(Throwable failed3rd)
            {
               ConsoleLogger.severe(failed3rd);
               LAUNCHER_ERROR = new Error("Could not initialize default Charset");
               LAUNCHER_ERROR.initCause(failed);
               throw LAUNCHER_ERROR;
            }
         }
      }

      // Stdio is set up only after a default charset has loaded. A failure here is fatal and
      // reported through ConsoleLogger.
      try
      {
         initStdio();
      }
      catch(Throwable failed)
      {
         VMLog.error(LOG_CATEGORY, failed);
         ConsoleLogger.severe(failed);
         LAUNCHER_ERROR = new Error("Could not initialize STDIO streams");
         LAUNCHER_ERROR.initCause(failed);
         throw LAUNCHER_ERROR;
      }

      // Uses originalUserArgs because userArgs now holds only main's arguments.
      initializeSunJvmArgs(originalUserArgs);

      if(BootInfo.getJRE().isJava5Plus())
      {
         // Agent commands are parsed from the full command line, including -javaagent options, but
         // only on Java 5+.
         PARSE_JAVA_AGENT_COMMANDS_METHOD.invoke(null, new Object[] {
            originalUserArgs});
      }
   }

   /**
    * Logs the current and forced encodings, overwrites file.encoding and retries. A failure on the
    * retry propagates to the next fallback in primordialInitialization.
    */
   private static void forceDefaultCharset(String charset)
   {
      ConsoleLogger.warning(
         "error initializing default charset with file.encoding="
         + System.getProperty("file.encoding") + "\nJVM charset is: "
         + BootHelper.getHostCharsetDescription()
         + "\nForcing container charset to '" + charset + "' and retrying...");

      System.setProperty("file.encoding", charset);
      loadDefaultCharset();
   }

   /**
    * Before Java 5, or where defaultCharset is unsupported, it does nothing and succeeds. A null
    * result becomes an exception so that the fallback chain treats it as a failure. The charset
    * itself is discarded.
    */
   private static void loadDefaultCharset()
   {
      Charset result = null;
      if(BootInfo.getJRE().isJava5Plus() && DEFAULT_CHARSET_METHOD.isSupported())
      {
         result = DEFAULT_CHARSET_METHOD.invoke(null);
         if(result == null)
         {
            throw new NullPointerException("No default Charset");
         }
      }
   }

   /**
    * Only the first call has any effect. It keeps -javaagent: arguments in their original order,
    * joined by single spaces. For example, ["-javaagent:a.jar", "-Dx=1", "-javaagent:b.jar=o",
    * "Main"] gives "-javaagent:a.jar -javaagent:b.jar=o".
    */
   private void initializeSunJvmArgs(String[] allArgs)
   {
      if(sunJvmArgs != null)
      {
         return;
      }

      StringBuilder builder = new StringBuilder();
      for(String arg : allArgs)
      {
         if(arg.startsWith("-javaagent:"))
         {
            if(builder.length() > 0)
            {
               builder.append(" ");
            }
            builder.append(arg);
         }
      }

      sunJvmArgs = builder.toString();
      sunJvmFlags = "";
   }

   private void initializeSunJavaCommand(String mainClass, String[] mainArgs)
   {
      if(sunJavaCommand != null)
      {
         return;
      }

      StringBuilder builder = new StringBuilder(mainClass);
      for(String arg : mainArgs)
      {
         builder.append(" ").append(arg);
      }
      sunJavaCommand = builder.toString();
   }

   /**
    * Starts the agent at most once if any system property name begins with "com.sun.management",
    * for example one set through a -D option.
    */
   private void initializeManagementAgent()
      throws Throwable
   {
      // start management agent if requested
      Enumeration keys = System.getProperties().propertyNames();
      while(keys.hasMoreElements())
      {
         if(keys.nextElement().toString().startsWith("com.sun.management"))
         {
            Agent.startAgent();
            break;
         }
      }
   }

   /**
    * Marks the container booted before agents start and before the main class is loaded. The main
    * class is loaded through the system loader, which may be the custom one from
    * initSystemClassLoader, and is looked up with a single String[] parameter.
    */
   private void initializeMainMethod()
      throws Throwable
   {
      // VM booted
      Container.instance().setBooted();
      
      if(BootInfo.getJRE().isJava5Plus())
      {
         LOAD_AND_START_AGENTS_METHOD.invoke(null);
      }

      ClassLoader systemClassLoader =
         PrivilegedAccessor.getSystemClassLoader();
      if(!IS_JNI_MODE)
      {
         Class globalClass = systemClassLoader.loadClass(mainClassName);
         setGlobalMain(globalClass, new Class[] {userArgs.getClass()});
      }
   }

   private void invokeMain()
      throws Throwable
   {
      // userArgs is wrapped as the only argument, so main receives the whole array. The debug line
      // is reached only if main returns normally.
      invokeGlobalMain(new Object[] {userArgs});

      VMLog.debug(LOG_CATEGORY,
                  "Main method for class " + mainClassName + " has returned.");
   }

   /**
    * Requires at least one of the three standard streams to be unset; if all are already set, it
    * throws InternalError. It then replaces in, out and err with streams backed by the shared
    * ConsoleBackend.
    */
   private static void initStdio()
   {
      if(System.in != null && System.out != null && System.err != null)
      {
         throw new InternalError("System initialization error");
      }

      ConsoleBackend consoleBackend = ConsoleBackend.getInstance();

      SystemBackend.setSTDIO(
         System.class, "in",
         PrivilegedAccessor.consoleFileInputStreamNewInstance(consoleBackend));

      SystemBackend.setSTDIO(
         System.class, "out",
         PrivilegedAccessor.consolePrintStreamNewInstance(
            consoleBackend, ConsoleBackendType.STDOUT));

      SystemBackend.setSTDIO(
         System.class, "err",
         PrivilegedAccessor.consolePrintStreamNewInstance(
            consoleBackend, ConsoleBackendType.STDERR));
   }

   /**
    * The three getters return null until boot reaches the step that sets their field.
    */
   public static String getSunJvmArgs()
   {
      return sunJvmArgs;
   }

   public static String getSunJvmFlags()
   {
      return sunJvmFlags;
   }

   public static String getSunJavaCommand()
   {
      return sunJavaCommand;
   }

   /**
    * Every direct touch of Thread, ClassLoader and console-stream members in this class goes
    * through this nested subclass of sylara.unsafe.PrivilegedAccessor.
    */
   private static final class PrivilegedAccessor
      extends sylara.unsafe.PrivilegedAccessor
   {
      static void bootAccessControllerHooks()
      {
         AccessControllerHooks.boot();
      }

      static ThreadBackend getAttachedBackend(Thread thread)
      {
         return thread.getAttachedBackend();
      }

      private static Thread newMainThread()
      {
         return new Thread(true, true, "main");
      }

      /**
       * Setting target makes the thread's run() delegate to VCBootHelper.run().
       */
      private static void setTarget(Thread thread, VCBootHelper vcBootHelper)
      {
         thread.target = vcBootHelper;
      }

      private static void startNoTracking(Thread thread)
      {
         thread.startNoTracking();
      }

      private static void setSystemClassLoader(ClassLoader classLoader)
      {
         ClassLoader.systemClassLoader = classLoader;
      }

      private static void addEndorsedDirs(String endorsedPath, String property)
      {
         ClassLoader.addEndorsedDirs(endorsedPath, property);
      }

      private static ClassLoader getSystemClassLoader()
      {
         return ClassLoader.systemClassLoader;
      }

      static ClassLoaderBackend getBackend(ClassLoader loader)
      {
         return loader.attachedBackend;
      }

      private static InputStream consoleFileInputStreamNewInstance(
         ConsoleBackend consoleBackend)
      {
         return ConsoleFileInputStream.newInstance(consoleBackend);
      }

      /**
       * Picks the print stream implementation that matches the runtime version, Java 5+ or
       * earlier.
       */
      private static PrintStream consolePrintStreamNewInstance(
         ConsoleBackend consoleBackend, ConsoleBackendType type)
      {
         if(BootInfo.getJRE().isJava5Plus())
         {
            return ConsolePrintStreamJava5Plus.newInstance(
               consoleBackend, type);
         }
         return ConsolePrintStreamJava4.newInstance(consoleBackend, type);
      }
   }
}
