package valvirel.core.jaf.path;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.util.EnumSet;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

/*
Taint-flow-aware lexical analyser used in PathTraversal hardening.
 */
@Inaccessible
class PathTraversalLexer {

    private static final int NO_ATTACK = -1;
    private static final int NOT_ABSOLUTE = -1;

    /* Windows */
    private static final String WIN_NETWORK_ABSOLUTE_PATH = "\\\\";     // e.g. \\host\
    private static final String WIN_BACKSLASH_ABSOLUTE_PATH = "\\";     // e.g. \Windows\
    private static final String WIN_DRIVE_ABSOLUTE_PATH = ":\\";        // e.g. C:\Windows\
    private static final int WIN_DRIVE_ABSOLUTE_LENGTH = 3;             // e.g. C:\ = C, :, \ = 3 characters
    private static final int LEADING_UNIX_SLASH_LENGHT = 1;             // Leading '/' in '/C:\Windows'

    private final String dotDotSlash;
    private final String slashDotDot;
    private final boolean isUnixStylePath;

    PathTraversalLexer(String fileSeparator) {
        isUnixStylePath = fileSeparator.equals("/");

        dotDotSlash = ".." + fileSeparator;
        slashDotDot = fileSeparator + "..";
    }

    /*
     * A lexer created with the forward slash ('/') separator, as used by URL paths,
     * checks Unix-style absolute paths; any other separator checks Windows-style ones.
     */
    int lexForAbsolutePath(final String path, final TaintData[] taintData, final EnumSet<TaintSource> taintSources) {
        if (isUnixStylePath) {
            return lexForUnixStyleAbsolutePath(path, taintData, taintSources);
        }
        return lexForWinStyleAbsolutePath(path, taintData, taintSources);
    }

    private int lexForUnixStyleAbsolutePath(String path, TaintData[] taintData, EnumSet<TaintSource> taintSources) {
        if (path.charAt(0) == File.separatorChar) {
            if (taintData[0] != null && taintSources.contains(taintData[0].source)) {
                return 0;
            }
        }

        return NO_ATTACK;
    }

    /**
     * Check prefixes characteristic of absolute Windows filesystem paths:
     * - Network shares, e.g. \\host\
     * - Root path with no drive, e.g. \Windows\
     * - Disk drive, e.g. C:\
     */
    private int lexForWinStyleAbsolutePath(String path, TaintData[] taintData, EnumSet<TaintSource> taintSources) {
        int prefixStart = getWinAbsolutePathPrefixStart(path);
        int prefixLength = getWinAbsolutePathPrefixLength(path, prefixStart);

        if (prefixLength == NOT_ABSOLUTE) {
            return NO_ATTACK;
        }

        for (int i = prefixStart; i < prefixStart + prefixLength; i++) {

            if (taintData[i] != null && taintSources.contains(taintData[i].source)) {
                return i;
            }
        }

        return NO_ATTACK;
    }

    /*
    URL-encoded, i.e. prefixed with a '/', and namely a disk drive path
    following a 1 char long leading UNIX separator: '/' -> '/C:\Windows\' (1)

    Normal absolute path e.g. 'C:\Windows\', or network share
    whose length is sufficient to accommodate a prefix: '\\host\...' -> '\\' (0)

    No prefix is also possible
    */
    private int getWinAbsolutePathPrefixStart(String path) {
        if (path.charAt(0) == '/' && path.length() >= 3 && path.charAt(2) == ':') {
            return LEADING_UNIX_SLASH_LENGHT;
        }
        return 0;
    }

    /**
     * Gets absolute path prefix length
     * @param path Path to check
     * @param prefixStart If caller identified URL-encoded drive-unit path (see {@link PathTraversalLexer#getWinAbsolutePathPrefixStart(String)}),
     *                    then the leading '/' must be skipped (returns {@link PathTraversalLexer#WIN_DRIVE_ABSOLUTE_LENGTH})
     * @return Prefix length; -1 if not absolute path
     */
    private int getWinAbsolutePathPrefixLength(String path, int prefixStart) {
        if (prefixStart == LEADING_UNIX_SLASH_LENGHT) {
            return WIN_DRIVE_ABSOLUTE_LENGTH;
        }

        path = normalizeFileSeparatorsForWindowsFS(path);

        if (path.startsWith(WIN_NETWORK_ABSOLUTE_PATH)) {
            return WIN_NETWORK_ABSOLUTE_PATH.length();
        }

        if (path.startsWith(WIN_BACKSLASH_ABSOLUTE_PATH)) {
            return WIN_BACKSLASH_ABSOLUTE_PATH.length();
        }

        if (Character.isLetter(path.charAt(0)) && path.startsWith(WIN_DRIVE_ABSOLUTE_PATH, 1)) {
            return WIN_DRIVE_ABSOLUTE_LENGTH;
        }

        return NOT_ABSOLUTE;
    }

    public int lexForRelativePath(String path, TaintData[] taintData, EnumSet<TaintSource> taintSources) {
        int result = lexForDotDotSlash(path, taintData, taintSources);

        if (result != NO_ATTACK) {
            return result;
        }

        result = lexForSlashDotDot(path, taintData, taintSources);

        if (result != NO_ATTACK) {
            return result;
        }
        return NO_ATTACK;
    }

    private int lexForDotDotSlash(String path, TaintData[] taintData, EnumSet<TaintSource> taintSources) {
        return lexForRelativePathPattern(dotDotSlash, path, taintData, taintSources);
    }

    private int lexForSlashDotDot(String path, TaintData[] taintData, EnumSet<TaintSource> taintSources) {
        return lexForRelativePathPattern(slashDotDot, path, taintData, taintSources);
    }

    private int lexForRelativePathPattern(String relativePatternMatcher, String path, TaintData[] taintData,
            EnumSet<TaintSource> taintSources) {

        int pathLength          = path.length();
        int matcherLength       = relativePatternMatcher.length();

        if (pathLength < matcherLength) {
            return NO_ATTACK;
        }

        int index = path.indexOf(relativePatternMatcher);

        while (index != NO_ATTACK && index < pathLength) {

            if (!isValidSpacedPath(index, path)) {

                for (int taintIndex = index; taintIndex < index + matcherLength; taintIndex++) {

                    if (taintData[taintIndex] != null && taintSources.contains(taintData[taintIndex].source)) {
                        return taintIndex;
                    }
                }
            }
            index = path.indexOf(relativePatternMatcher, index + matcherLength);
        }

        return NO_ATTACK;
    }

    static boolean isAttack(int index) {
        return index > NO_ATTACK;
    }

    /* A valid spaced path, i.e. the traversed segment consists only of spaces, e.g. "/tmp/ /../etc"
     */
    private static boolean isValidSpacedPath(int currentIndex, String path) {
        if (currentIndex < 2) {
            return false;
        }

        if (path.charAt(currentIndex) == File.separatorChar) {
            currentIndex -= 1;
        } else if (path.charAt(currentIndex - 1) == File.separatorChar && path.charAt(currentIndex - 2) == ' ') {
            currentIndex -= 2;
        } else {
            return false; // Not preceded by a whitespace segment
        }

        int index = getFirstIndexOfNonSpaceCharBackwards(path, currentIndex);

        return (path.charAt(index) == File.separatorChar && index < currentIndex);
    }

    /*
       Walks backwards from startFrom over spaces and returns the index
       of the first non-space character found (or 0).
    */
    private static int getFirstIndexOfNonSpaceCharBackwards(String path, int startFrom) {
        char firstNonSpace = path.charAt(startFrom);

        while (startFrom > 0 && firstNonSpace == ' ') {
            startFrom--;
            firstNonSpace = path.charAt(startFrom);
        }

        return startFrom;
    }

    private String normalizeFileSeparatorsForWindowsFS(String originalPath) {
        final String UNIX_FORWARD_SLASH = "/";
        final String WIN_BACK_SLASH_REPLACEMENT = "\\\\"; // "\\\\" is "\\" escaped
        return originalPath.replaceAll(UNIX_FORWARD_SLASH, WIN_BACK_SLASH_REPLACEMENT);
    }
}
