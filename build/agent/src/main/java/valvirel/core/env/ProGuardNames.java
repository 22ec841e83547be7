/*
 * Keeps fully qualified class names as string constants and derives package prefixes and directory
 * prefixes from them in the static initializer. Package prefixes end in a dot and directory
 * prefixes end in the platform file separator. resolvePackageName cuts a name after a given number
 * of dotted segments, and packageToDirectory swaps its dots for the separator; the order of
 * assignments matters where one derived field reads another. The initializer then checks by
 * reflection that no static String field is empty and turns any failure into an InternalError.
 * initialize() lets callers force that initialization and its check to run at a chosen point.
 */
package valvirel.core.env;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@Inaccessible
public final class ProGuardNames
{
    /**
     * Each field name is the class name with dots as underscores. Being final and set from
     * literals, these are constant variables: other classes compile in the text itself, so reading
     * them does not run this class's static initializer.
     */
    public static final String sylara_unsafe_Inaccessible = "sylara.unsafe.Inaccessible";
    public static final String sylara_unsafe_Interrupt = "sylara.unsafe.Interrupt";
    public static final String sylara_unsafe_PrivilegedAccessor = "sylara.unsafe.PrivilegedAccessor";

    public static final String valvirel_unsafe_IntrinsicImpl = "valvirel.unsafe.IntrinsicImpl";
    public static final String valvirel_core_utils_TypeAccess = "valvirel.core.utils.TypeAccess";

    public static final String valvirel_host_HostInit = "valvirel.host.HostInit";

    public static final String valvirel_handle_VC = "valvirel.handle.VC";
    public static final String valvirel_host_jvc_BootInfo = "valvirel.host.jvc.BootInfo";
    public static final String valvirel_core_recompiler_JREInfo = "valvirel.core.recompiler.JREInfo";

    public static final String valvirel_handle_VCBootHelper = "valvirel.handle.VCBootHelper";
    public static final String valvirel_handle_ProGuardStub = "valvirel.handle.ProGuardStub";

    public static final String valvirel_handle_lunicore_LunicoreHelper = "valvirel.handle.lunicore.LunicoreHelper";
    public static final String valvirel_handle_lunicore_LunicoreHelperJava6Plus = "valvirel.handle.lunicore.LunicoreHelperJava6Plus";
    public static final String valvirel_handle_lunicore_LunicoreHelperJava7Plus = "valvirel.handle.lunicore.LunicoreHelperJava7Plus";
    public static final String valvirel_handle_lunicore_LunicoreHelperJava8Plus = "valvirel.handle.lunicore.LunicoreHelperJava8Plus";
    public static final String valvirel_handle_lunicore_UnsupportedLunicoreHooks = "valvirel.handle.lunicore.UnsupportedLunicoreHooks";
    public static final String valvirel_handle_jaf_ServletRequestTraps = "valvirel.handle.jaf.ServletRequestTraps";
    public static final String valvirel_handle_jaf_ServletResponseTraps = "valvirel.handle.jaf.ServletResponseTraps";
    public static final String valvirel_handle_lang_ToStringHooks = "valvirel.handle.lang.ToStringHooks";
    public static final String valvirel_handle_lang_GuestThrowable = "valvirel.handle.lang.GuestThrowable";
    public static final String valvirel_handle_lang_ClassHandle = "valvirel.handle.lang.ClassHandle";
    public static final String valvirel_handle_lang_ReflectHandle = "valvirel.handle.lang.ReflectHandle";
    public static final String valvirel_handle_lang_ThrowableHooks = "valvirel.handle.lang.ThrowableHooks";
    public static final String valvirel_handle_lang_EnumHandle = "valvirel.handle.lang.EnumHandle";
    public static final String valvirel_handle_lang_StringHooksForLunicore = "valvirel.handle.lang.StringHooksForLunicore";
    public static final String valvirel_handle_lang_StringHooksForLunicoreJava6Plus = "valvirel.handle.lang.StringHooksForLunicoreJava6Plus";
    public static final String valvirel_handle_lang_StringHooksForLunicoreJava8Plus = "valvirel.handle.lang.StringHooksForLunicoreJava8Plus";
    public static final String valvirel_handle_lunicore_DefaultCharSequenceMethodHooks = "valvirel.handle.lunicore.DefaultCharSequenceMethodHooks";
    public static final String valvirel_handle_lunicore_CharSequenceHooks = "valvirel.handle.lunicore.CharSequenceHooks";
    public static final String valvirel_handle_lunicore_DefaultAnnotatedElementMethodHooks = "valvirel.handle.lunicore.DefaultAnnotatedElementMethodHooks";
    public static final String valvirel_handle_lang_AnnotationHooks = "valvirel.handle.lang.AnnotationHooks";
    public static final String valvirel_handle_lang_AnnotationHooksJava8Plus = "valvirel.handle.lang.AnnotationHooksJava8Plus";
    public static final String valvirel_handle_lang_StacklessExceptionHooks = "valvirel.handle.lang.StacklessExceptionHooks";
    public static final String valvirel_handle_lang_StringBuilderHooksForLunicore = "valvirel.handle.lang.StringBuilderHooksForLunicore";
    public static final String valvirel_handle_lang_StringBufferHooksForLunicore = "valvirel.handle.lang.StringBufferHooksForLunicore";
    public static final String valvirel_handle_lang_ByteHandle = "valvirel.handle.lang.ByteHandle";
    public static final String valvirel_handle_lang_ShortHandle = "valvirel.handle.lang.ShortHandle";
    public static final String valvirel_handle_lang_IntegerHandle = "valvirel.handle.lang.IntegerHandle";
    public static final String valvirel_handle_lang_LongHandle = "valvirel.handle.lang.LongHandle";
    public static final String valvirel_handle_lang_CharacterHandleJava4 = "valvirel.handle.lang.CharacterHandleJava4";
    public static final String valvirel_handle_lang_CharacterHandleJava5Plus = "valvirel.handle.lang.CharacterHandleJava5Plus";
    public static final String valvirel_handle_lang_CharacterHandleJava7Plus = "valvirel.handle.lang.CharacterHandleJava7Plus";
    public static final String valvirel_handle_lang_JavaAgentImplJava5Plus = "valvirel.handle.lang.JavaAgentImplJava5Plus";
    public static final String valvirel_handle_lang_reflect_ExecutableHooks = "valvirel.handle.lang.reflect.ExecutableHooks";
    public static final String valvirel_host_lang_reflect_ExecutableBackend = "valvirel.host.lang.reflect.ExecutableBackend";
    public static final String valvirel_host_lang_ProcessHelper = "valvirel.host.lang.ProcessHelper";
    public static final String valvirel_handle_awt_AwtSysNativeTrapsJava5Plus = "valvirel.handle.awt.AwtSysNativeTrapsJava5Plus";
    public static final String valvirel_handle_awt_TextLayoutHooksJava6Plus = "valvirel.handle.awt.TextLayoutHooksJava6Plus";
    public static final String valvirel_handle_awt_GuestGraphicsConvertersJava5Plus = "valvirel.handle.awt.GuestGraphicsConvertersJava5Plus";
    public static final String valvirel_handle_awt_GuestGraphicsConvertersJava6Plus = "valvirel.handle.awt.GuestGraphicsConvertersJava6Plus";
    public static final String valvirel_handle_awt_FontHooksJava4 = "valvirel.handle.awt.FontHooksJava4";
    public static final String valvirel_handle_awt_Graphics2DHandle = "valvirel.handle.awt.Graphics2DHandle";
    public static final String valvirel_handle_awt_Graphics2DHandleJava6Plus = "valvirel.handle.awt.Graphics2DHandleJava6Plus";
    public static final String valvirel_host_awt_Graphics2DBackend = "valvirel.host.awt.Graphics2DBackend";
    public static final String valvirel_handle_awt_GuestToolkitJava4 = "valvirel.handle.awt.GuestToolkitJava4";
    public static final String valvirel_handle_awt_GuestToolkitJava5Plus = "valvirel.handle.awt.GuestToolkitJava5Plus";
    public static final String valvirel_handle_awt_PCMMHooks = "valvirel.handle.awt.PCMMHooks";
    public static final String valvirel_handle_awt_SunFontManagerHooks = "valvirel.handle.awt.SunFontManagerHooks";
    public static final String valvirel_handle_net_ssl_SSLSocketHandleJava6Plus = "valvirel.handle.net.ssl.SSLSocketHandleJava6Plus";
    public static final String valvirel_handle_net_ssl_SSLEngineImplJava5Plus = "valvirel.handle.net.ssl.SSLEngineImplJava5Plus";
    public static final String valvirel_handle_net_ssl_SSLEngineImplJava6Plus = "valvirel.handle.net.ssl.SSLEngineImplJava6Plus";
    public static final String valvirel_host_net_ssl_SSLEngineBackend = "valvirel.host.net.ssl.SSLEngineBackend";
    public static final String valvirel_handle_nio_channels_SocketChannelImplJava4Plus = "valvirel.handle.nio.channels.SocketChannelImplJava4Plus";
    public static final String valvirel_handle_nio_channels_SocketChannelImplJava7Plus = "valvirel.handle.nio.channels.SocketChannelImplJava7Plus";
    public static final String valvirel_host_nio_channels_ServerSocketChannelBackend = "valvirel.host.nio.channels.ServerSocketChannelBackend";
    public static final String valvirel_host_nio_channels_SocketChannelBackend = "valvirel.host.nio.channels.SocketChannelBackend";
    public static final String valvirel_handle_nio_channels_DatagramChannelImplJava4Plus = "valvirel.handle.nio.channels.DatagramChannelImplJava4Plus";
    public static final String valvirel_handle_nio_channels_DatagramChannelImplJava7Plus = "valvirel.handle.nio.channels.DatagramChannelImplJava7Plus";
    public static final String valvirel_handle_nio_channels_ServerSocketChannelImplJava4Plus = "valvirel.handle.nio.channels.ServerSocketChannelImplJava4Plus";
    public static final String valvirel_handle_nio_channels_ServerSocketChannelImplJava7Plus = "valvirel.handle.nio.channels.ServerSocketChannelImplJava7Plus";
    public static final String valvirel_handle_injector_trampolines_MultiReadHttpServletRequest = "valvirel.handle.injector.trampolines.MultiReadHttpServletRequest";
    public static final String valvirel_handle_injector_trampolines_CachedServletInputStream = "valvirel.handle.injector.trampolines.CachedServletInputStream";
    public static final String valvirel_handle_injector_trampolines_CachedHttpServletResponse = "valvirel.handle.injector.trampolines.CachedHttpServletResponse";
    public static final String valvirel_handle_injector_trampolines_CachedServletOutputStream = "valvirel.handle.injector.trampolines.CachedServletOutputStream";
    public static final String valvirel_handle_injector_trampolines_CachedPrintWriter = "valvirel.handle.injector.trampolines.CachedPrintWriter";

    /**
     * Source of COM_OBNONEX_PACKAGE; depth 2 cuts it to "com.obnonex.".
     */
    public static final String com_obnonex_ProGuardStub = "com.obnonex.ProGuardStub";
    public static final String valvirel_core_trampolines_BootstrapTrampoline = "valvirel.core.trampolines.BootstrapTrampoline";
    public static final String valvirel_core_trampolines_ProfilerTrampoline = "valvirel.core.trampolines.ProfilerTrampoline";
    public static final String valvirel_core_trampolines_TaintTrampoline = "valvirel.core.trampolines.TaintTrampoline";
    public static final String valvirel_core_trampolines_TraceExceptionsTrampoline = "valvirel.core.trampolines.TraceExceptionsTrampoline";
    /**
     * The '$' of a nested class is not a separator for resolvePackageName, which splits only on
     * dots, so it stays inside the last segment.
     */
    public static final String valvirel_core_env_BuiltInProfiler$ProfilerTrampolineImpl = "valvirel.core.env.BuiltInProfiler$ProfilerTrampolineImpl";
    public static final String valvirel_core_trampolines_StringConstructorTrampoline = "valvirel.core.trampolines.StringConstructorTrampoline";
    
    /**
     * Feeds RENLERA_PACKAGE, which keeps only "renlera.".
     */
    public static final String renlera_core_Reference = "renlera.core.Reference";

    /**
     * Blank finals, each assigned once in the static block below. Unlike the literal constants
     * above, they are not compile-time constants, so reading any of them from another class
     * triggers initialization of this class, including the emptiness check.
     */
    public static final String SYLARA_UNSAFE_PACKAGE;
    public static final String VALVIREL_PACKAGE;
    public static final String VALVIREL_CORE_PACKAGE;
    public static final String VALVIREL_HOST_PACKAGE;
    public static final String VALVIREL_UNSAFE_PACKAGE;
    public static final String VALVIREL_HANDLE_PACKAGE;
    public static final String VALVIREL_HANDLE_JAF_PACKAGE;
    public static final String COM_OBNONEX_PACKAGE;

    /**
     * Top-level directory prefixes ending in File.separatorChar, so their text depends on the
     * platform running the code.
     */
    public static final String SYLARA_DIRECTORY;
    public static final String VALVIREL_DIRECTORY;
    public static final String COM_OBNONEX_DIRECTORY;

    public static final String VALVIREL_CORE_TRAMPOLINES_PACKAGE;

    public static final String RENLERA_PACKAGE;
    
    static {
        // Depth is the number of dotted segments kept. Depth 2 of "sylara.unsafe.Inaccessible"
        // gives "sylara.unsafe.", with the trailing dot.
        SYLARA_UNSAFE_PACKAGE = resolvePackageName(sylara_unsafe_Inaccessible, 2);
        // Depth 2 of "valvirel.core.utils.TypeAccess" drops "utils.TypeAccess" and leaves
        // "valvirel.core.".
        VALVIREL_CORE_PACKAGE = resolvePackageName(valvirel_core_utils_TypeAccess, 2);

        // This must stay ahead of VALVIREL_DIRECTORY, which reads the field, because a blank
        // final can't be read before it is assigned. Depth 1 gives "valvirel.", and depth 2 below
        // gives "valvirel.host.".
        VALVIREL_PACKAGE = resolvePackageName(valvirel_host_HostInit, 1);
        VALVIREL_HOST_PACKAGE = resolvePackageName(valvirel_host_HostInit, 2);

        // Depth 2 of "valvirel.unsafe.IntrinsicImpl" gives "valvirel.unsafe.".
        VALVIREL_UNSAFE_PACKAGE = resolvePackageName(valvirel_unsafe_IntrinsicImpl, 2);
        // Depth 3 gives "valvirel.handle.jaf.".
        VALVIREL_HANDLE_JAF_PACKAGE = resolvePackageName(valvirel_handle_jaf_ServletRequestTraps, 3);
        // Depth 2 gives "valvirel.handle.", a prefix that also covers the jaf package above.
        VALVIREL_HANDLE_PACKAGE = resolvePackageName(valvirel_handle_ProGuardStub, 2);
        // This must precede COM_OBNONEX_DIRECTORY, which reads it.
        COM_OBNONEX_PACKAGE = resolvePackageName(com_obnonex_ProGuardStub, 2);

        // Only the top segment is kept. "sylara." becomes "sylara/" where the separator is '/', and
        // the trailing separator stays.
        SYLARA_DIRECTORY = packageToDirectory(resolvePackageName(sylara_unsafe_Inaccessible, 1));
        // Reuses the dotted prefix, so "valvirel." becomes "valvirel" plus the separator.
        VALVIREL_DIRECTORY = packageToDirectory(VALVIREL_PACKAGE);
        // replace converts every dot, so the two-segment prefix "com.obnonex." becomes two
        // directory levels, "com/obnonex/" with '/' as separator.
        COM_OBNONEX_DIRECTORY = packageToDirectory(COM_OBNONEX_PACKAGE);

        // Depth 3 gives "valvirel.core.trampolines.".
        VALVIREL_CORE_TRAMPOLINES_PACKAGE = resolvePackageName(valvirel_core_trampolines_StringConstructorTrampoline, 3);

        // Depth 1 of "renlera.core.Reference" finds the dot at index 7 and keeps "renlera.".
        RENLERA_PACKAGE = resolvePackageName(renlera_core_Reference, 1);
        
        // Every static String field must hold a non-empty value
        try {
            // getDeclaredFields lists this class's own fields of any access, so both the literal
            // constants and the derived prefixes are checked; fields of other classes are not.
            Field[] fields = ProGuardNames.class.getDeclaredFields();
            for(Field field:fields) {
                // Only static fields whose declared type is exactly String take part; fields of
                // other types are skipped.
                if(Modifier.isStatic(field.getModifiers()) && 
                        field.getType()==String.class) {
                    // A null receiver is accepted for a static field. A null value would make
                    // equals throw NullPointerException, which the catch below also wraps.
                    Object value = field.get(null);
                    // An empty value comes from resolvePackageName when the requested depth runs
                    // one segment past the last dot. A depth that is too large therefore fails
                    // class loading here instead of yielding an empty prefix.
                    if(value.equals("")) {
                        // The exception carries no message; it reaches the caller only as the
                        // cause of the InternalError below.
                        throw new IllegalArgumentException();
                    }
                }
            }
        }
        catch(Exception e) {
            // Because InternalError is an Error, class initialization rethrows it as is rather
            // than as ExceptionInInitializerError. The thread that triggered initialization sees
            // it, and later uses get NoClassDefFoundError since the class stays in an erroneous
            // state.
            InternalError ee = new InternalError();
            // initCause keeps the failing reflection call or the empty-value check as the cause.
            ee.initCause(e);
            throw ee;
        }
    }

    // Returns the first 'depth' dotted segments of name, including the trailing dot
    private static String resolvePackageName(String name, int depth) {
        // The cursor starts at 0, and each pass moves it to the next dot, so after depth passes it
        // holds the position of the depth-th dot.
        int index = 0;
        while(depth>0) {
            // Searching from index+1 skips position 0 on the first pass, so a leading dot is never
            // counted. For "valvirel.host.HostInit" the first pass finds 9 and the second finds
            // 14, giving "valvirel.host." for depth 2.
            index = name.indexOf('.', index+1);
            // The loop runs exactly depth times and does not stop early when indexOf returns -1,
            // so the next pass restarts the search from index 0.
            depth -= 1;
        }
        // index+1 keeps the dot. For "valvirel.core.utils.TypeAccess" at depth 2 the dots are
        // found at 8 and 13, giving substring(0, 14) = "valvirel.core.". When the last pass finds
        // no dot, index is -1 and the result is the empty string.
        return name.substring(0, index+1);
    }

    private static String packageToDirectory(String packageName) {
        // String.replace swaps each dot and returns a new string, leaving the argument untouched.
        return packageName.replace('.', File.separatorChar);
    }

    /**
     * Calling this static method triggers the static initializer if it has not run, so a failed
     * emptiness check surfaces at this call as InternalError, or as NoClassDefFoundError on a
     * later attempt. The null test reads a derived field, which is null only while the static
     * initializer has not yet assigned it.
     */
    public static void initialize() throws ClassNotFoundException {
        if(VALVIREL_HOST_PACKAGE==null) {
            throw new ClassNotFoundException();
        }
    }
}
