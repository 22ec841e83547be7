package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.net.URI;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;

/**
 * Hook holder for the java.net.URI constructors. It records a path in the tag of each new URI so
 * that getPathRefForTaint can read it back later.
 */
@Inaccessible
public class URIHandle
{
    /**
     * Matched at index 2 of the stripped string, after a slash and a drive letter.
     */
    private static final String WIN_DRIVE_SELECTOR = ":/";

    private static final String URI_FILE_SCHEME = "file";
    private static final String URI_FULL_FILE_SCHEME = URI_FILE_SCHEME + "://";
    private static final String URI_JAR_SCHEME = "jar";
    private static final String URI_FULL_JAR_SCHEME = URI_JAR_SCHEME + "://";

    /**
     * Shortest stripped string that can hold a drive prefix: slash, letter, colon, slash.
     */
    private static final int MIN_URI_LENGTH_WIN = 4;

    @SuppressWarnings("unchecked")
    public static final String getPathRefForTaint(URI uri) {
        if (uri == null)
            return null;

        // Returns whatever reference the hooks stored, cast to String.
        return (String) TagAccessor.getTag(uri).reference;
    }

    @SuppressWarnings("unchecked")
    private static final void setPathRefForTaint(Tag tag, String path) {
        tag.reference = path;
    }

    @ExitHookFor(
        method = "java/net/URI.<init>(Ljava/lang/String;)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void init(Tag tag, Object ignore, String uri)
    {
        if (uri.startsWith(URI_FULL_FILE_SCHEME))
            uri = getPathFromURIString(uri, URI_FULL_FILE_SCHEME);
        else if (uri.startsWith(URI_FULL_JAR_SCHEME))
            uri = getPathFromURIString(uri, URI_FULL_JAR_SCHEME);
        else if (!isFileRelatedScheme(((URI) ignore).getScheme())) {
            VMLog.info(LogCategory.JAVA_NET, "Tainting is not covered for this URI scheme at the moment - " + uri);
            return;
        }

        setPathRefForTaint(tag, uri);
    }

    private static String getPathFromURIString(String uri, String scheme) {
        uri = uri.substring(scheme.length());
        // The length check runs first so charAt(1) stays in range. "/tmp/a" keeps its slash
        // because index 2 holds "mp", not ":/".
        if (uri.length() >= MIN_URI_LENGTH_WIN && uri.startsWith("/") && Character.isLetter(uri.charAt(1)) && uri.startsWith(WIN_DRIVE_SELECTOR, 2))
            uri = uri.substring(1); // Remove extra "/" for Windows
        return uri;
    }

    private static boolean isFileRelatedScheme(String scheme) {
        // Case-insensitive. A null scheme matches neither name and yields false.
        return URI_FILE_SCHEME.equalsIgnoreCase(scheme) || URI_JAR_SCHEME.equalsIgnoreCase(scheme);
    }

    @ExitHookFor(
        method = "java/net/URI.<init>(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void init(Tag tag, Object ignore, String scheme, String ssp, String fragment)
    {
        // For any other scheme, or a null ssp, the tag is left untouched.
        if (ssp != null && isFileRelatedScheme(scheme))
            setPathRefForTaint(tag, ssp);
    }

    @ExitHookFor(
        method = "java/net/URI.<init>(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void init(Tag tag, Object ignore, String scheme, String authority, String path, String query, String fragment)
    {
        // Only the path is recorded; the authority, query and fragment do not affect the tag.
        if (path != null && isFileRelatedScheme(scheme))
            setPathRefForTaint(tag, path);
    }

    @ExitHookFor(
        method = "java/net/URI.<init>(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
        jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
        os = { OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS })
    public static void init(Tag tag, Object ignore, String scheme, String userInfo, String host, int port, String path, String query, String fragment)
    {
        // The user info, host, port, query and fragment are ignored; only a non-null path with a
        // file or jar scheme is stored.
        if (path != null && isFileRelatedScheme(scheme))
            setPathRefForTaint(tag, path);
    }
}
