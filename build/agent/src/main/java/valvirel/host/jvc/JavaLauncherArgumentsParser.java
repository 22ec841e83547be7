/*
 * Derives the application class path and the final argument list from java-launcher style
 * arguments. processInitArgs stores the arguments and drops earlier results; the next getClasspath
 * or getProcessedArgs call runs checkForAndProcessNewArguments, whose results are cached until
 * processInitArgs is called again. With -jar, the class path becomes the jar path and the -jar
 * pair is replaced by the jar's main class name. Without it, the class path comes from
 * -cp/-classpath (or -Djava.class.path in JNI mode), then the CLASSPATH variable, then the user
 * directory, and trailing-* entries are expanded into jar files.
 */
package valvirel.host.jvc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.Environment;
import valvirel.core.utils.FileUtils;
import valvirel.core.utils.StringUtils;
import valvirel.host.util.JarCommandUtils;

/**
 * A class that parses initialization arguments in order to calculate the classpath and modify
 * these initialization arguments when -jar fileName is present.
 */
class JavaLauncherArgumentsParser
{

    private static final boolean IS_JNI_MODE = Flag.getBoolean("oceanic.jnimode");
    private static final LogCategory LOG_CATEGORY = LogCategory.GUEST;

    private String[] initarg;            //arguments as passed in
    /**
     * Null means not computed yet; argsAreAlreadyProcessed treats any non-null value as the cache
     * marker.
     */
    private String[] processedArgs;        //updated arguments after parsing
    private String classpath;
    /**
     * Cached result of getUserBootClassPath; processInitArgs does not reset it, so once computed
     * it is returned for later argument sets too.
     */
    private String bootPath;

    private void clearClasspath()
    {
        classpath = null;
    }

    public String getClasspath()
    {
        checkForAndProcessNewArguments();
        return classpath;
    }

    /**
     * Collects the -Xbootclasspath/p: values, then the last plain -Xbootclasspath: value, then the
     * -Xbootclasspath/a: values, joined with the path separator. For example, /a:b.jar, :c,
     * /p:a.jar give a.jar:c:b.jar on Unix. Every argument is scanned, including those after the
     * main class, and each value is the text after the first colon.
     */
    public String getUserBootClassPath()
    {
        if(bootPath != null)
        {
            return bootPath;
        }

        String xBootClassPath = null;
        List<String> appendXbootClassPath = new ArrayList<>();
        List<String> prependXbootClassPath = new ArrayList<>();
        for(String arg : initarg)
        {
            if(arg.startsWith("-Xbootclasspath/p:"))
            {
                prependXbootClassPath.add(arg.substring(arg.indexOf(':') + 1));
            }
            else if(arg.startsWith("-Xbootclasspath:"))
            {
                xBootClassPath = arg.substring(arg.indexOf(':') + 1);
            }
            else if(arg.startsWith("-Xbootclasspath/a:"))
            {
                appendXbootClassPath.add(arg.substring(arg.indexOf(':') + 1));
            }
        }

        List<String> userBootClasspath = new ArrayList<>();
        userBootClasspath.addAll(prependXbootClassPath);
        if(xBootClassPath != null)
        {
            userBootClasspath.add(xBootClassPath);
        }
        userBootClasspath.addAll(appendXbootClassPath);

        bootPath = StringUtils.join(userBootClasspath, File.pathSeparator);

        return bootPath;
    }

    // expand the wildcarded classpaths.
    private void expandWildcardedClasspath()
    {
        // This re-enters checkForAndProcessNewArguments, but processedArgs is already set, so it
        // only returns the current classpath.
        String[] classPathElements = getClasspath().split(File.pathSeparator);
        List<String> classPathList = new ArrayList<>();
        for(String element : classPathElements)
        {
            if(!element.endsWith("*"))
            {
                classPathList.add(element);
            }
            else
            {
                File classPathElementDir = new File(element.substring(0, element.length() - 1));
                if(classPathElementDir != null)
                {    // it seems to be impossible for this to be null
                    addAllJarsFromDirToList(classPathList, classPathElementDir);
                }
            }
        }
        String expandedClassPath = StringUtils.join(classPathList, File.pathSeparator);
        classpath = expandedClassPath;
    }

    private void addAllJarsFromDirToList(List<String> list, File dirArg)
    {
        // listFiles gives null when the path is not a listable directory, which contributes
        // nothing; the .jar match ignores case, and a file whose canonical path fails is logged
        // and skipped.
        File[] files = dirArg.listFiles();
        if(files == null)
        {
            return;
        }
        for(File file : files)
        {
            if(file.getName().toLowerCase().endsWith(".jar"))
            {
                try
                {
                    String path = file.getCanonicalPath();
                    list.add(path);
                }
                catch(IOException ex)
                {
                    VMLog.info(LOG_CATEGORY, "IOException when getting canonical file path when evaluating * in classpath.");
                }
            }
        }
    }

    public String[] getProcessedArgs()
    {
        checkForAndProcessNewArguments();
        return processedArgs;
    }

    void processInitArgs(String[] initarg)
    {
        this.initarg = initarg;
        processedArgs = null;                    // invalidate any existing arg processing
    }

    /**
     * Returns the index of the first non-empty argument without a leading '-', or of a '-jar',
     * whichever comes first; the value after -cp or -classpath is skipped so it is not taken for a
     * main class. Examples: -cp x -Dy Main a gives 3, -Xmx1g -jar app.jar gives 1, and options
     * only give -1.
     */
    static int mainClassNameOrJarArgumentPosition(String[] args)
    {
        for(int i = 0; i < args.length; i++)
        {
            String s = args[i].trim();

            if(s.isEmpty())
            {
                continue;
            }
            if(!s.startsWith("-"))
            {
                return i;       //this could be 1st characteristic of MainclassName -- but don't know that for sure
            }
            if(s.equals("-jar"))
            {
                return i;
            }
            if(s.equals("-classpath") || s.equals("-cp"))
            {
                i++;
            }
        }
        return -1;
    }

    private boolean hasJarArg()
    {
        return jarArgIndex() > -1;
    }

    private int jarArgIndex()
    {
        // Finds an exact, untrimmed "-jar" only where the launcher expects it, before any main class.
        int pos = mainClassNameOrJarArgumentPosition(initarg);
        int idx = (pos > -1 && initarg[pos].equals("-jar")) ? pos : -1;
        return idx;
    }

    private void setClasspathToJarfilePath()
    {
        int idx = jarArgIndex();
        int jarNameIndex = idx + 1;

        // When -jar is the last argument this throws IllegalArgumentException, so the read of the
        // jar name below needs a following element.
        if(jarNameIndex == initarg.length)    //this checks the -jar is last element case
        {
            throwMissingPathArgument(initarg[idx]);
        }

        String path = initarg[jarNameIndex];
        classpath = getCanonicalJarPath(path);
    }

    /**
     * A flag given without its value becomes an IllegalArgumentException naming what was expected,
     * such as "Error: -cp requires class path specification"; any other flag is only reported
     * through VMLog.__assert before returning.
     */
    private static void throwMissingPathArgument(String argument)
    {
        String pathType = null;
        if("-jar".equals(argument))
        {
            pathType = "jar file";
        }
        else if("-classpath".equals(argument) || "-cp".equals(argument))
        {
            pathType = "class path";
        }
        else
        {
            VMLog.__assert(false, "Error: argument " + argument + " doesn't exist");
            return;
        }
        throw new IllegalArgumentException("Error: " + argument + " requires " + pathType + " specification");
    }

    private String getCanonicalJarPath(String path)
    {
        // The jar path only gets its home prefix expanded; it is not made canonical.
        return FileUtils.expandHome(path);
    }

    //it's known that initarg contains jar argument
    private String[] replaceJarArgWithMainClassName(String jarFilePath)
    {
        String mainClassName;
        try
        {
            // A jar without a usable main class surfaces as IllegalArgumentException, keeping the
            // original message and cause.
            mainClassName = JarCommandUtils.getMainClassNameFromJar(new File(jarFilePath));
        }
        catch(ClassNotFoundException cnfe)
        {
            throw new IllegalArgumentException(cnfe.getMessage(), cnfe);
        }

        List<String> transformedArgs = new ArrayList<String>(Arrays.asList(initarg));

        // After -jar is removed, the jar path moves into idx, and set overwrites it there; for
        // example, -Xmx1g -jar app.jar x becomes -Xmx1g Main x.
        int idx = jarArgIndex();
        transformedArgs.remove(idx);        //remove "-jar"
        transformedArgs.set(idx, mainClassName);        //replace path with mainClass name at same position
        return transformedArgs.toArray(new String[0]);
    }

    /**
     * In JNI mode the last -Djava.class.path= argument wins. Otherwise the -cp or -classpath
     * nearest before the main class wins, and arguments after the main class are never examined.
     * If nothing matches, classpath stays null.
     */
    private void setClasspathFromCommandLineArgument()
    {
        if(IS_JNI_MODE)
        {
            for(int i = initarg.length - 1; i >= 0; i--)
            {
                String arg = initarg[i].trim();
                if(arg.startsWith("-Djava.class.path="))
                {
                    // The value is taken from the untrimmed argument after its first '=', so any
                    // later '=' stays part of the path.
                    String tempClasspath = initarg[i].substring(initarg[i].indexOf("=") + 1);
                    VMLog.debug(LOG_CATEGORY, "classpath handling - found cmd line arg: " + tempClasspath);
                    classpath = modifyClasspathForPwd(tempClasspath);
                    return;
                }
            }
        }
        else
        {
            int mainClassNamePosition = mainClassNameOrJarArgumentPosition(initarg);
            // Without a main class or -jar, the backward scan starts from the last argument.
            int i = mainClassNamePosition > -1 ? mainClassNamePosition : initarg.length - 1;

            while(i >= 0)
            {
                String arg = initarg[i].trim();
                if(arg.equals("-classpath") || arg.equals("-cp"))
                {
                    if(i + 1 >= initarg.length)    //this checks classpath flag is last element case
                    {
                        throwMissingPathArgument(arg);
                    }
                    String tempClasspath = initarg[i + 1];
                    VMLog.debug(LOG_CATEGORY, "classpath handling - found cmd line arg: " + tempClasspath);
                    classpath = modifyClasspathForPwd(tempClasspath);
                    return;
                }
                i--;
            }
        }
    }

    private String modifyClasspathForPwd(String tempClasspath)
    {
        String[] classpathArray = tempClasspath.split(File.pathSeparator);
        List<String> classPathList = new ArrayList<String>();
        for(String s : classpathArray)
        {
            if(!s.isEmpty())
            {
                boolean endsWithAsterix = s.endsWith("*");
                if(endsWithAsterix)
                {
                    s = s.substring(0, s.length() - 1);
                }
                String expanded = FileUtils.expandHome(s);
                if(endsWithAsterix)
                {
                    expanded = appendAsterix(expanded);
                }
                classPathList.add(expanded);
            }
        }
        return StringUtils.join(classPathList, File.pathSeparator);
    }

    private static String appendAsterix(String string)
    {
        if(string.isEmpty())
        {
            return "." + File.separator + "*";
        }
        if(string.endsWith(File.separator))
        {
            return string + "*";
        }
        else
        {
            return string + File.separator + "*";
        }
    }

    //all subordinate methods in the classpath 'system' will treat no classpath arg as this one
    private void setClasspathFromEnv()
    {
        // Unlike command-line values, this one skips home expansion and empty-entry removal; only
        // wildcard expansion still applies afterwards.
        String envClasspath = System.getenv("CLASSPATH");
        if(envClasspath == null)
        {
            envClasspath = Environment.USER_DIR;        // if there's no env classpath, then look in the current directory.
        }
        classpath = envClasspath;
    }

    ///COMMON methods

    //when this method is finished, processedArgs and classpath are set
    private void checkForAndProcessNewArguments()
    {
        // processInitArgs must have been called first.
        if(initarg == null)
        {
            throw new IllegalStateException("initarg cannot be null");
        }

        if(argsAreAlreadyProcessed())
        {
            // no need to re-calculate if already done
            return;
        }

        // Clearing matters because the branch below tests classpath for null to decide whether the
        // environment fallback is needed.
        clearClasspath();                    // classpath and initarg/args are out of sync -- to prevent stale classpath.
        if(hasJarArg())
        {
            // Order matters: the class path is set to the jar path first and then passed in to
            // read the main class; wildcard expansion is not applied on this branch.
            setClasspathToJarfilePath();
            processedArgs = replaceJarArgWithMainClassName(classpath);        //this will only work correctly in the step after classpath is set
        }
        else
        {
            // Assigned before any class path work so that the getClasspath call inside
            // expandWildcardedClasspath finds the arguments processed instead of starting over.
            processedArgs = initarg;
            setClasspathFromCommandLineArgument();
            if(classpath == null)
            {
                setClasspathFromEnv();    //this method always produces a value in classpath: cl arg, env, or current dir
            }

            if(classpathContainsWildcard())
            {
                expandWildcardedClasspath();
            }
        }
    }

    private boolean argsAreAlreadyProcessed()
    {
        return (processedArgs != null);
    }

    private boolean classpathContainsWildcard()
    {
        return (classpath != null && classpath.contains("*"));
    }
}
