/*
 * Runs java.nio.file.Path operations on paths carried inside FileEntitySecurityWrapper objects.
 * Each method unwraps the Path with getEntity and calls the matching Path method. Any Path result
 * goes back through HostNioFileUtils.getPathSecurityWrapper, which builds a new wrapper from the
 * path, its string form and its isAbsolute flag, or returns null for a null path. Counts, booleans
 * and strings are returned as they are. The class keeps no state, so calls may come in any order.
 */
package valvirel.host.nio.file;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import valvirel.host.jaf.FileEntitySecurityWrapper;

@Inaccessible
public final class PathBackend
{

    /**
     * Path.getRoot gives null for a relative path such as "a/b", and the wrapper helper hands that
     * null straight back.
     */
    public static FileEntitySecurityWrapper<Path> getRoot(FileEntitySecurityWrapper<Path> pathSecurityWrapper)
    {
        return HostNioFileUtils.getPathSecurityWrapper(pathSecurityWrapper.getEntity().getRoot());
    }

    public static FileEntitySecurityWrapper<Path> getFileName(FileEntitySecurityWrapper<Path> pathSecurityWrapper)
    {
        return HostNioFileUtils.getPathSecurityWrapper(pathSecurityWrapper.getEntity().getFileName());
    }

    /**
     * Yields null when the path has no parent, as for "a" or "/".
     */
    public static FileEntitySecurityWrapper<Path> getParent(FileEntitySecurityWrapper<Path> pathSecurityWrapper)
    {
        return HostNioFileUtils.getPathSecurityWrapper(pathSecurityWrapper.getEntity().getParent());
    }

    public static int getNameCount(FileEntitySecurityWrapper<Path> pathSecurityWrapper)
    {
        return pathSecurityWrapper.getEntity().getNameCount();
    }

    /**
     * Index 0 is the element nearest the root; an index outside 0..getNameCount()-1 makes Path
     * throw IllegalArgumentException.
     */
    public static FileEntitySecurityWrapper<Path> getName(FileEntitySecurityWrapper<Path> pathSecurityWrapper, int index)
    {
        return HostNioFileUtils.getPathSecurityWrapper(pathSecurityWrapper.getEntity().getName(index));
    }

    /**
     * beginIndex is inclusive and endIndex exclusive: "/a/b/c" with 1 and 3 gives "b/c", whose new
     * wrapper records it as relative.
     */
    public static FileEntitySecurityWrapper<Path> subpath(FileEntitySecurityWrapper<Path> pathSecurityWrapper, int beginIndex, int endIndex)
    {
        return HostNioFileUtils.getPathSecurityWrapper(pathSecurityWrapper.getEntity().subpath(beginIndex, endIndex));
    }

    public static boolean isAbsolute(FileEntitySecurityWrapper<Path> pathSecurityWrapper)
    {
        return pathSecurityWrapper.getEntity().isAbsolute();
    }

    /**
     * An absolute other path is returned unchanged by Path.resolve; otherwise "/a" resolved with
     * "b" gives "/a/b".
     */
    public static FileEntitySecurityWrapper<Path> resolve(FileEntitySecurityWrapper<Path> pathSecurityWrapper, FileEntitySecurityWrapper<Path> otherPathSecurityWrapper)
    {
        Path otherPath = otherPathSecurityWrapper.getEntity();
        Path resolvedPath = pathSecurityWrapper.getEntity().resolve(otherPath);

        return HostNioFileUtils.getPathSecurityWrapper(resolvedPath);
    }

    /**
     * "/a/b" relativized against "/a/c/d" gives "../c/d"; mixing a rooted and an unrooted path
     * makes Path throw IllegalArgumentException.
     */
    public static FileEntitySecurityWrapper<Path> relativize(FileEntitySecurityWrapper<Path> pathSecurityWrapper, FileEntitySecurityWrapper<Path> otherPathSecurityWrapper)
    {
        Path otherPath = otherPathSecurityWrapper.getEntity();
        Path relativizedPath = pathSecurityWrapper.getEntity().relativize(otherPath);

        return HostNioFileUtils.getPathSecurityWrapper(relativizedPath);
    }

    public static FileEntitySecurityWrapper<Path> normalize(FileEntitySecurityWrapper<Path> pathSecurityWrapper)
    {
        return HostNioFileUtils.getPathSecurityWrapper(pathSecurityWrapper.getEntity().normalize());
    }

    /**
     * Matching is by whole name elements, so "/ab" does not start with "/a".
     */
    public static boolean startsWith(FileEntitySecurityWrapper<Path> pathSecurityWrapper, FileEntitySecurityWrapper<Path> otherPathSecurityWrapper)
    {
        Path otherPath = otherPathSecurityWrapper.getEntity();

        return pathSecurityWrapper.getEntity().startsWith(otherPath);
    }

    public static boolean endsWith(FileEntitySecurityWrapper<Path> pathSecurityWrapper, FileEntitySecurityWrapper<Path> otherPathSecurityWrapper)
    {
        Path otherPath = otherPathSecurityWrapper.getEntity();

        return pathSecurityWrapper.getEntity().endsWith(otherPath);
    }

    public static int compareTo(FileEntitySecurityWrapper<Path> pathSecurityWrapper, FileEntitySecurityWrapper<Path> otherPathSecurityWrapper)
    {
        Path otherPath = otherPathSecurityWrapper.getEntity();

        return pathSecurityWrapper.getEntity().compareTo(otherPath);
    }

    // TODO: don't I need to check access prior to even testing equality here????????
    public static boolean equals(FileEntitySecurityWrapper<Path> pathSecurityWrapper, FileEntitySecurityWrapper<Path> otherPathSecurityWrapper)
    {
        return pathSecurityWrapper.getEntity().equals(otherPathSecurityWrapper.getEntity());
    }

    public static int hashCode(FileEntitySecurityWrapper<Path> pathSecurityWrapper)
    {
        return pathSecurityWrapper.getEntity().hashCode();
    }

    public static String toString(FileEntitySecurityWrapper<Path> pathSecurityWrapper)
    {
        return pathSecurityWrapper.getEntity().toString();
    }


    public static String toUri(FileEntitySecurityWrapper<Path> pathSecurityWrapper)
    {
        return pathSecurityWrapper.getEntity().toUri().toString();
    }

    public static FileEntitySecurityWrapper<Path> toRealPath(FileEntitySecurityWrapper<Path> absolutePathSecurityWrapper, String[] linkOptionNames) throws IOException
    {
        Path absolutePath = absolutePathSecurityWrapper.getEntity();

        // linkOptionNames must be non-null. An empty array follows links and "NOFOLLOW_LINKS" does
        // not; any other name makes toFileOptions throw UnsupportedOperationException. A missing
        // file fails here with Path's own IOException, before any permission check.
        final Path realPath = absolutePath.toRealPath((LinkOption[]) HostNioFileUtils.toFileOptions(linkOptionNames, LinkOption.class));
        // Read access is checked on the resolved real path, so a link whose target is unreadable
        // ends in an IOException saying "Permission denied".
        FileEntitySecurityWrapper<Path> realPathSecurityWrapper = HostNioFileUtils.getPathSecurityWrapper(realPath);

        //TODO: if they don't have permissions, can they really tell the difference between "Permission denied" and "No such file or directory"?
        if (!realPathSecurityWrapper.canRead())
            throw new IOException("Permission denied");

        return realPathSecurityWrapper;
    }
}
