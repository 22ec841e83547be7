package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.AgentInstantiationError;
import valvirel.host.security.ConfigBackend;

/**
 * Defines hooks to access to krb5 configuration files represented by the {@code sun.security.krb5.Config} class. <br />
 * These files are {@code krb5.conf} and {@code krb5.ini}
 *
 */
@Inaccessible
public final class ConfigHooks {

    /**
     * Holds only static hooks. The constructor throws, so no instance is ever created, even
     * through reflection.
     */
    private ConfigHooks() {
        throw new AgentInstantiationError( "Instances not allowed" );
    }

    /**
     * Returns the backend kept in the tag, creating it on first use and storing it back. Every
     * later hook called with the same tag then works on that one backend. The tag's reference must
     * be null or a ConfigBackend, or the cast fails.
     */
    private static ConfigBackend getBackend( Tag tag ) {

        ConfigBackend result = (ConfigBackend)tag.reference;

        if( result == null ) {

            result = new ConfigBackend();
            tag.reference = result;
        }

        return result;
    }

    /**
     * Controls access to the krb5 configuration files read when the {@code Config} constructor is called.
     */
    @MethodHookFor(method = "sun/security/krb5/Config.<init>()V",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void init( Tag tag, Object thisRef ) throws Exception {

        // Only the backend is touched here; thisRef is not passed on.
        getBackend( tag ).newInstance();
    }

    /**
     * Indirectly controls access to the krb5 configuration files needed to implement this method.
     */
    @MethodHookFor(method = "sun/security/krb5/Config.get([Ljava/lang/String;)Ljava/lang/String;",
                   jre = JREInfo.ORACLE_8,
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String get( Tag tag, Object impl, String... keys ) {

        // Java 8 only. On the older JREs the same lookups come through the getDefault hooks below.
        return getBackend( tag ).get( keys );
    }

    /**
     * Indirectly controls access to the krb5 configuration files needed to implement this method.
     */
    @MethodHookFor(method = "sun/security/krb5/Config.getAll([Ljava/lang/String;)Ljava/lang/String;",
                   jre = JREInfo.ORACLE_8,
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getAll( Tag tag, Object impl, String... keys ) {

        return getBackend( tag ).getAll( keys );
    }

    /**
     * Indirectly controls access to the krb5 configuration files needed to implement this method.
     */
    @MethodHookFor(method = "sun/security/krb5/Config.getBooleanValue([Ljava/lang/String;)Z",
                   jre = JREInfo.ORACLE_8,
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean getDefaultBooleanValue( Tag tag, Object impl, String... nameArray ) {

        // The Java 8 getBooleanValue hook reaches the same backend method as the older single-name
        // hook, which wraps its name into an array first.
        return getBackend( tag ).getDefaultBooleanValue( nameArray );
    }

    /**
     * Indirectly controls access to the krb5 configuration files needed to implement this method.
     */
    @MethodHookFor(method = "sun/security/krb5/Config.getDefault(Ljava/lang/String;)Ljava/lang/String;",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getDefault( Tag tag, Object impl, String name ) {

        // Older JREs only. On Java 8 the get and getAll hooks take over with a key array.
        return getBackend( tag ).getDefault( name );
    }

    /**
     * Indirectly controls access to the krb5 configuration files needed to implement this method.
     */
    @MethodHookFor(method = "sun/security/krb5/Config.getDefault(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getDefault( Tag tag, Object impl, String name, String section ) {

        // The name comes before the section here, as in the hooked signature, and is passed to the
        // backend in that order.
        return getBackend( tag ).getDefault( name, section );
    }

    /**
     * Indirectly controls access to the krb5 configuration files needed to implement this method.
     */
    @MethodHookFor(method = "sun/security/krb5/Config.getDefaultBooleanValue(Ljava/lang/String;)Z",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean getDefaultBooleanValue( Tag tag, Object impl, String name ) {

        // Wraps the single name into a one-element array so the backend sees the same shape as the
        // Java 8 varargs form. A null name becomes an array holding null, not a null array.
        return getBackend( tag ).getDefaultBooleanValue( new String[] { name } );
    }

    /**
     * Indirectly controls access to the krb5 configuration files needed to implement this method.
     */
    @MethodHookFor(method = "sun/security/krb5/Config.getDefaultRealm()Ljava/lang/String;",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getDefaultRealm( Tag tag, Object impl ) throws Exception {

        return getBackend( tag ).getDefaultRealm();
    }

    /**
     * Indirectly controls access to the krb5 configuration files needed to implement this method.
     */
    @MethodHookFor(method = "sun/security/krb5/Config.exists([Ljava/lang/String;)Z",
                   jre = JREInfo.ORACLE_8,
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static boolean exists( Tag tag, Object impl, String... keys ) {

        return getBackend( tag ).exists( keys );
    }

    /**
     * Indirectly controls access to the krb5 configuration files needed to implement this method.
     */
    @MethodHookFor(method = "sun/security/krb5/Config.listTable()V",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void listTable( Tag tag, Object impl ) {

        getBackend( tag ).listTable();
    }

    /**
     * Indirectly controls access to the krb5 configuration files needed to implement this method.
     */
    @MethodHookFor(method = "sun/security/krb5/Config.getKDCList(Ljava/lang/String;)Ljava/lang/String;",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String getKDCList( Tag tag, Object impl, String realm ) throws Exception {

        return getBackend( tag ).getKDCList( realm );
    }

    /**
     * Indirectly controls access to the krb5 configuration files needed to implement this method.
     */
    @MethodHookFor(method = "sun/security/krb5/Config.toString()Ljava/lang/String;",
                   jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
                   os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static String toString( Tag tag, Object impl ) {

        return getBackend( tag ).toString();
    }

    /**
     * Delegates the IBM {@code Config.getWindowsDirectory} lookup to the backend.
     */
    @MethodHookFor(method = "com/ibm/security/krb5/internal/Config.getWindowsDirectory(Z)Ljava/lang/String;")
    public static String getWindowsDirectory( Tag tag, Class<?> ignore, boolean flag ) {

        // Static lookup on ConfigBackend. The tag is not used and no backend instance is created.
        // Unlike the other hooks, the annotation names no jre or os.
        return ConfigBackend.getWindowsDirectory( flag );
    }
}
