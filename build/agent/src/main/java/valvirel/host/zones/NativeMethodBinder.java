/*
 * Binds native methods whose names carry a platform-supplied prefix, and traces calls into native
 * code. A static prefix, read from native code when the class initializes, drives name encoding,
 * the synthetic-method check and a modifier report that makes an original method look native when
 * its prefixed twin is native. When a call fails with UnsatisfiedLinkError, rebind checks that the
 * error names the prefixed method. It then has the class loader's binder try each registered
 * library in turn, and caches signatures that found no symbol so later calls fail at once. The
 * traceArg overloads box arguments into one list, which traceInvoke then logs.
 */
package valvirel.host.zones;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.host.ClassLoaderBackend;
import valvirel.host.dynatrace.DynatraceBackend;
import valvirel.host.lang.ClassData;

@Inaccessible
@KeepClass
public final class NativeMethodBinder
{
    /**
     * The platform-specific prefix for encoded native methods
     */
    private static final String NATIVE_METHOD_PREFIX;
    /**
     * Implemented in native code and read once into the final field below, so every name test and
     * encoding in this class uses the same prefix.
     */
    @KeepClassMember
    private static native String getPrefix();

    static
    {
        // Because this runs in the static initializer, the prefix is set before any static method
        // here can read it.
        NATIVE_METHOD_PREFIX = getPrefix();
        VMLog.info(LogCategory.NATIVE, "Native method prefix is=" + NATIVE_METHOD_PREFIX);
    }

    /**
     * Tries a single library; the Java side treats true as success, logs that the prefixed method
     * with the encoded descriptor was re-bound to the overloaded symbol, and stops searching.
     */
    @KeepClassMember
    private static native boolean attemptBind(String library, Class clazz, String prefixedName, String encodedDesc, String overloadedSymbol);

    /**
     * Read once at class initialization, so later changes to the flag have no effect on tracing
     * here.
     */
    private static final boolean TRACE_JNI = Flag.getBoolean("oceanic.TraceJNI");

    public static boolean isInjectedNativeMethod(Method method)
    {
        if(BuiltInSelfTest.JNI.isEnabled())
        {
            testInjectedNativeMethod(method);
        }
        // Both tests must pass, so a user method whose name merely starts with the prefix is not
        // counted; a null method gives false.
        if(method != null && ClassFileInfo.isSynthetic(method.getModifiers()))
        {
            return method.getName().startsWith(NATIVE_METHOD_PREFIX);
        }
        else
        {
            return false;
        }
    }

    // This helper is used only for self-testing of the injection (see BuiltInSelfTest.JNI)
    private static void testInjectedNativeMethod(Method method)
    {
        // The inverse of the check above: any method bearing the prefix must be synthetic, or the
        // self-test fails.
        if(method != null && method.getName().startsWith(NATIVE_METHOD_PREFIX))
        {
            if(!ClassFileInfo.isSynthetic(method.getModifiers()))
            {
                BuiltInSelfTest.JNI.failIfEnabled("injected native method modifier is not synthetic");
            }
        }
    }

    public static int getModifiers(Method method)
    {
        final int modifiers = method.getModifiers();
        final Class clazz = method.getDeclaringClass();
        final ClassLoader loader = clazz.getClassLoader();
        // Classes from any other loader, or whose class data has no encoded natives, get the
        // reflected modifiers unchanged.
        if(loader instanceof ClassLoaderBackend)
        {
            final ClassData cd = ((ClassLoaderBackend)loader).getClassData(clazz);
            if(cd != null && cd.hasEncodedNativeMethods())
            {
                // Report the method as native if its encoded (prefixed) counterpart is native.
                try
                {
                    // Looks up the twin named prefix plus original name with the same parameter
                    // types. For example, for foo(int) with a native <prefix>foo(int), the result
                    // is foo's flags with Modifier.NATIVE added; if there is no twin, the flags
                    // are unchanged.
                    final Method encodedMethod = clazz.getDeclaredMethod(encodeName(method.getName()), method.getParameterTypes());
                    if(Modifier.isNative(encodedMethod.getModifiers()))
                    {
                        return (modifiers | Modifier.NATIVE);
                    }
                    else
                    {
                        return modifiers;
                    }
                }
                catch(NoSuchMethodException e)
                {
                    return modifiers;
                }
            }
            else
            {
                return modifiers;
            }
        }
        else
        {
            return modifiers;
        }
    }

    /**
     * Library paths registered while native methods are enabled; created lazily, so null means
     * none are registered and every bind attempt fails.
     */
    private HashSet<String> loadedLibraries;
    /**
     * Signatures whose search found no library; checked first so repeated calls skip the native
     * search, created on the first failure and never cleared.
     */
    private HashSet<MethodSignature> failedBinding;
    private final boolean enableNativeMethods;

    public NativeMethodBinder(boolean enableNativeMethods)
    {
        this.enableNativeMethods = enableNativeMethods;
    }

    public boolean isSupported()
    {
        return enableNativeMethods;
    }

    /**
     * Synchronized on the binder, like the instance attemptBind, so the set is not changed while
     * it is being iterated; a duplicate path collapses in the set, and a path passed while
     * disabled is dropped.
     */
    public synchronized void registerLibrary(String libraryPath)
    {
        if(enableNativeMethods)
        {
            if(loadedLibraries == null)
            {
                loadedLibraries = new HashSet<String>();
            }
            loadedLibraries.add(libraryPath);
        }
    }

    private synchronized boolean attemptBind(MethodSignature nativeSig)
    {
        if(loadedLibraries == null)
        {
            return false;
        }
        // A signature that failed once is not retried, even if a library is registered afterwards.
        if(failedBinding != null && failedBinding.contains(nativeSig))
        {
            return false;
        }

        final String prefixedName = nativeSig.getPrefixedName();
        final String encodedDesc = nativeSig.getEncodedDescriptor();
        final String overloadedSymbol = nativeSig.getOverloadedSymbol();
        // HashSet order is unspecified, so if several libraries export the symbol, which one binds
        // is not fixed.
        for(String library : loadedLibraries)
        {
            if(attemptBind(library, nativeSig.getDeclaringClass(), prefixedName, encodedDesc, overloadedSymbol))
            {
                if(TRACE_JNI)
                {
                    ConsoleLogger.debug("oceanic.TraceJNI", "re-binding native method '" + nativeSig.getDeclaringClass().getName() + '.' + prefixedName + encodedDesc + "' to '" + overloadedSymbol + "' succeeded");
                }
                return true;
            }
        }
        if(failedBinding == null)
        {
            failedBinding = new HashSet<MethodSignature>();
        }
        failedBinding.add(nativeSig);
        if(TRACE_JNI)
        {
            ConsoleLogger.debug("oceanic.TraceJNI", "re-binding native method '" + nativeSig.getDeclaringClass().getName() + '.' + prefixedName + encodedDesc + "' to '" + overloadedSymbol + "' failed");
        }
        return false;
    }

    /**
     * Being static synchronized, this locks the NativeMethodBinder class, so rebinds from all
     * loaders run one at a time; the instance attemptBind then also takes the binder's own lock.
     */
    @KeepClassMember
    public static synchronized void rebind(UnsatisfiedLinkError cause, Class clazz, String methodName, String methodDesc) throws UnsatisfiedLinkError
    {
        if(cause == null || clazz == null || methodName == null || methodDesc == null)
        {
            // With any argument missing, the given error is rethrown, or a bare
            // UnsatisfiedLinkError if there is none.
            throw (cause != null)? cause : new UnsatisfiedLinkError();
        }

        // An error that does not name exactly this prefixed method propagates untouched.
        if(!isCauseFromUnboundNativeMethod(cause, clazz, methodName, methodDesc))
        {
            throw cause;
        }

        final ClassLoader loader = clazz.getClassLoader();
        if(!(loader instanceof ClassLoaderBackend))
        {
            throw bindError(cause, clazz, methodName, methodDesc);
        }
        // Attempt to re-bind the native method
        final NativeMethodBinder binder = ((ClassLoaderBackend)loader).getNativeMethodBinder();
        // A binder built with native methods disabled never binds, so the call falls through to
        // the error.
        if(binder.isSupported())
        {
            // A fresh signature equals any earlier one with the same class, name and descriptor,
            // which is what lets the failure cache hit.
            final MethodSignature nativeSig = new MethodSignature(clazz, methodName, methodDesc);
            if(binder.attemptBind(nativeSig))
            {
                return;
            }
        }
        // Either the native method was already failed to be re-bound, or now a new attempt did fail
        throw bindError(cause, clazz, methodName, methodDesc);
    }

    //-- trace-invoke --

    /**
     * Traces an argument of a native method (non-reference version)
     */
    @KeepClassMember
    public static Object traceArg(Object args, boolean value)
    {
        // Each primitive overload boxes its value and delegates to the reference version, so the
        // list holds wrappers in call order.
        return traceArg(args, value? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Traces an argument of a native method (non-reference version)
     */
    @KeepClassMember
    public static Object traceArg(Object args, byte value)
    {
        return traceArg(args, Byte.valueOf(value));
    }

    /**
     * Traces an argument of a native method (non-reference version)
     */
    @KeepClassMember
    public static Object traceArg(Object args, char value)
    {
        return traceArg(args, Character.valueOf(value));
    }

    /**
     * Traces an argument of a native method (non-reference version)
     */
    @KeepClassMember
    public static Object traceArg(Object args, short value)
    {
        return traceArg(args, Short.valueOf(value));
    }

    /**
     * Traces an argument of a native method (non-reference version)
     */
    @KeepClassMember
    public static Object traceArg(Object args, float value)
    {
        return traceArg(args, Float.valueOf(value));
    }

    /**
     * Traces an argument of a native method (non-reference version)
     */
    @KeepClassMember
    public static Object traceArg(Object args, int value)
    {
        return traceArg(args, Integer.valueOf(value));
    }

    /**
     * Traces an argument of a native method (non-reference version)
     */
    @KeepClassMember
    public static Object traceArg(Object args, long value)
    {
        return traceArg(args, Long.valueOf(value));
    }

    /**
     * Traces an argument of a native method (non-reference version)
     */
    @KeepClassMember
    public static Object traceArg(Object args, double value)
    {
        return traceArg(args, Double.valueOf(value));
    }

    /**
     * Traces an argument of a native method (reference version)
     */
    @KeepClassMember
    public static Object traceArg(Object args, Object value)
    {
        // The first traced argument arrives with null and starts a new list; later calls receive
        // that list back and append to it.
        if(args == null)
        {
            args = new NativeMethodArgs();
        }
        if(!(args instanceof NativeMethodArgs))
        {
            BuiltInSelfTest.JNI.fail("Illegal argument buffer '" + args.getClass() + "'");
        }
        ((NativeMethodArgs)args).add(value);

        return args; // pass the list forward until the native method is about to be invoked.
    }

    /**
     * Raw list of traced arguments; deepToString prints nested arrays by their contents rather
     * than by identity.
     */
    static final class NativeMethodArgs extends ArrayList
    {
        @Override
        public String toString()
        {
            final Object[] array = toArray(new Object[size()]);
            return Arrays.deepToString(array);
        }
    }

    /**
     * Traces a native method invocation.
     */
    @KeepClassMember
    public static void traceInvoke(Class clazz, String methodName, String methodDesc, Object args)
    {
        String stringOfArgs;
        try
        {
            // An argument's toString may throw; the Throwable's text is logged in its place so a
            // failing toString does not stop the invocation.
            stringOfArgs = (args != null)? args.toString() : "<none>";
        }
        catch(Throwable t)
        {
            stringOfArgs = t.toString();
        }
        final String msg = "invoking native method '" + clazz.getName() + '.' + methodName + methodDesc + "' with arguments '" + stringOfArgs + "'";
        ConsoleLogger.debug("oceanic.TraceJNI", msg);
        // Under the Dynatrace self-test, any native call from a Dynatrace class counts as a
        // failure.
        if(DynatraceBackend.isDynatraceClass(clazz) && BuiltInSelfTest.DYNATRACE.isEnabled())
        {
            BuiltInSelfTest.DYNATRACE.fail(msg);
        }
    }

    /**
     * Determines whether an UnsatisfiedLinkError was generated for the given unbound native method.
     */
    private static boolean isCauseFromUnboundNativeMethod(UnsatisfiedLinkError cause, Class clazz, String methodName, String methodDesc)
    {
        // Only an error with no cause and a message shaped like class.name(descriptor) is matched.
        if(cause.getCause() != null)
        {
            return false;
        }

        final String message = cause.getMessage();
        if(message == null)
        {
            return false;
        }

        // The dot is searched backward from the first '(' so that dots inside the descriptor are
        // ignored; with no '(', the search from -1 also yields -1, so both missing cases fail the
        // check below.
        final int methodDescIndex = message.indexOf('(');
        final int methodNameDotIndex = message.lastIndexOf('.', methodDescIndex);
        if(methodDescIndex < 0 || methodNameDotIndex < 0)
        {
            return false;
        }

        // For a message x/Foo.<prefix>run(I)V the split gives x/Foo, <prefix>run and (I)V; class
        // and descriptor are decoded before comparing, while the name is compared raw against the
        // encoded name.
        final String messageClass = NSLRManager.decodeName(message.substring(0, methodNameDotIndex));
        final String messageDesc = NSLRManager.decodeDescriptor(message.substring(methodDescIndex, message.length()));

        // Compare class name
        final String className = NSLRManager.decodeName(clazz.getName());
        // Both forms are tried, so the message may give the class as a/b/C or as a.b.C.
        if(!messageClass.equals(className.replace('.', '/')) && !messageClass.equals(className.replace('/', '.')))
        {
            return false;
        }

        // Compare method name
        final String encodedName = encodeName(methodName);
        // The text between the dot and '(' must be exactly the encoded name.
        if(methodDescIndex - methodNameDotIndex - 1 != encodedName.length() || !message.regionMatches(methodNameDotIndex + 1, encodedName, 0, encodedName.length()))
        {
            // Fails unless the text between the dot and '(' has the encoded name's length and
            // equals it.
            return false;
        }

        // Compare method descriptor by its ending
        final String decodedDesc = NSLRManager.decodeDescriptor(methodDesc);
        // A suffix match, so a message descriptor with extra leading text still matches.
        return messageDesc.endsWith(decodedDesc);
    }

    /**
     * Throws the new error itself rather than returning it; the message is the class name, a dot,
     * the method name and the decoded descriptor, with empty text for a null class or name.
     */
    private static UnsatisfiedLinkError bindError(UnsatisfiedLinkError cause, Class clazz, String methodName, String methodDescriptor)
    {
        final StringBuilder builder = new StringBuilder();
        builder.append((clazz != null)? clazz.getName() : "");
        builder.append('.');
        builder.append((methodName != null) ? methodName : "");
        if(methodDescriptor != null)
        {
            builder.append(NSLRManager.decodeDescriptor(methodDescriptor));
        }
        throw new UnsatisfiedLinkError(builder.toString());
    }


    /**
     * Key for the failure cache; classes are compared by reference, so same-named classes from
     * different loaders stay distinct.
     */
    static final class MethodSignature
    {
        private final Class clazz;
        private final String methodName;
        private final String methodDesc;

        MethodSignature(Class target, String name, String desc)
        {
            clazz = target;
            methodName = name;
            methodDesc = desc;
        }

        @Override
        public int hashCode()
        {
            // Consistent with equals, since equal signatures share the same class and equal
            // strings.
            return clazz.hashCode() + methodName.hashCode() + methodDesc.hashCode();
        }

        @Override
        public boolean equals(Object compare)
        {
            if(!(compare instanceof MethodSignature))
            {
                return false;
            }
            final MethodSignature other = (MethodSignature)compare;
            if(clazz == other.clazz && methodName.equals(other.methodName) && methodDesc.equals(other.methodDesc))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        //-- Getters --

        public Class getDeclaringClass()
        {
            return clazz;
        }

        public String getName()
        {
            return methodName;
        }

        public String getDescriptor()
        {
            return methodDesc;
        }

        public String getPrefixedName()
        {
            return NativeMethodBinder.encodeName(methodName);
        }

        public String getEncodedDescriptor()
        {
            return NSLRManager.encodeDescriptor(methodDesc);
        }

        /**
         * Gets the non-overloaded variant of the JNI method name for this method basically: Java_ + decl_class + '_' +
         * meth_name, with '.' replaced by '_', and special characters escaped
         */
        public String getSymbol()
        {
            return makeSymbolName();
        }

        /**
         * Gets the overloaded variant of the JNI method name, for this method.
         */
        public String getOverloadedSymbol()
        {
            return makeOverloadedSymbolName();
        }

        private String makeSymbolName()
        {
            // Built from the unprefixed name, so the prefixed method is bound to the original
            // method's symbol; for class a.b_c.D and method run, this gives Java_a_b_1c_D_run.
            final StringBuilder builder = new StringBuilder("Java_");
            builder.append(mangleName(clazz.getName().replace('.', '/')));
            builder.append('_');
            builder.append(mangleName(methodName));
            return builder.toString();
        }

        private String makeOverloadedSymbolName()
        {
            final StringBuilder builder = new StringBuilder(makeSymbolName());
            builder.append("__");
            // The parameter list lies between the leading '(' and the first ')', and the return
            // type is left out; (ILjava/lang/String;)V yields the suffix __ILjava_lang_String_2.
            final int endBracket = methodDesc.indexOf(')');
            // mangle and append parameter types
            builder.append(mangleName(methodDesc.substring(1, endBracket)));
            return builder.toString();
        }

        private String mangleName(String name)
        {
            // The underscores must be escaped first; if '/' were turned into '_' beforehand, those
            // underscores would also become _1.
            name = name.replace("_", "_1");
            name = name.replace(";", "_2");
            name = name.replace("[", "_3");
            name = name.replace("/", "_");
            return name;
        }

    }

    /**
     * An encoded name is the prefix followed by the original name, so the two names are matched by
     * prepending or by startsWith.
     */
    public static String encodeName(String methodName)
    {
        return NATIVE_METHOD_PREFIX.concat(methodName);
    }

    /**
     * Gets the prefix used for encoded native method names
     */
    public static String getEncodedPrefix()
    {
        return NATIVE_METHOD_PREFIX;
    }
}
