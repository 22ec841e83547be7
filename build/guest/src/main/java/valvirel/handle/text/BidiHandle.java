/*
 * Stands in for native parts of java.text.Bidi by handing the analysis to BidiBackend on the host
 * and copying the results into the private fields of the guest Bidi object. nativeBidiChars first
 * rewrites override-flagged embedding levels, then gets a host analysis object, fills direction,
 * base level and length, and lastly derives the run table and the whitespace index list. The run
 * table has to be built first, because the whitespace list reads it.
 */
package valvirel.handle.text;

import sylara.unsafe.Inaccessible;

import java.text.Bidi;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.host.text.BidiBackend;

/**
 * Handles method in java.text.Bidi.
 */
@Inaccessible
public final class BidiHandle {

    private static final FieldAccess<Byte> BIDI_DIRECTION = new FieldAccess<Byte>("java/text/Bidi.dir");
    /**
     * Left untyped because the base level is written either as an int or as a byte, whichever
     * write the field accepts.
     */
    private static final FieldAccess BIDI_BASELEVEL = new FieldAccess("java/text/Bidi.baselevel");
    private static final FieldAccess<Integer> BIDI_LENGTH = new FieldAccess<Integer>("java/text/Bidi.length");
    private static final FieldAccess<int[]> BIDI_RUNS = new FieldAccess<int[]>("java/text/Bidi.runs");
    private static final FieldAccess<int[]> BIDI_CWS = new FieldAccess<int[]>("java/text/Bidi.cws");

    @MethodHookFor(override = false,
                   method = "java/text/Bidi.requiresBidi([CII)Z",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static boolean requiresBidi(Tag tag, Class<?> ignore,
                                   char[] source, int begin, int count) {

        return BidiBackend.requiresBidi(source, begin, count);
    }

    @MethodHookFor(override = false,
                   method = "java/text/Bidi.nativeBidiChars(Ljava/text/Bidi;[CI[BIII)V",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void nativeBidiChars(Tag tag, Class<?> ignore,
                                       Bidi prime, char[] text, int textStart,
                                       byte[] embeddings, int embeddingStart, int length, int flags) {

        //
        // Embedding levels carrying the override bit are turned into negative levels
        // on a copy before they are handed to the host.
        //

        if (embeddings != null) {
            byte internalLevelOverride = BidiBackend.getInternalLevelOverride();
            int i = embeddingStart;
            int embLimit = embeddingStart + length;
            if (i < embLimit) {
                // Working on a copy leaves the caller's embeddings array unchanged; when length is
                // zero or negative no copy is made and the original array is passed on.
                byte[] temp = new byte[length];
                System.arraycopy(embeddings, embeddingStart, temp, 0, length);
                // Resets i to zero, since the copy starts at index zero rather than at
                // embeddingStart.
                i -= embeddingStart;
                for (; i < length; i++) {
                    if ((temp[i] & internalLevelOverride) != 0) {
                        // Keeps the low seven bits and negates them, so a flagged byte whose low
                        // seven bits are 3 becomes -3.
                        temp[i] = (byte)-(temp[i] & 0x7f);
                    }
                }
                embeddings = temp;
                // The copy begins at zero, so the offset passed to the host must be zero too.
                embeddingStart = 0;
            }
        }

        Object hostBidiBase = BidiBackend.getHostBidiBase(text, textStart, embeddings, embeddingStart, length, flags);

        BIDI_DIRECTION.setByte(prime, BidiBackend.getDirection(hostBidiBase));
        try {
            // Tried as an int first; if the field access throws UnsupportedOperationException, the
            // same level is written as a byte.
            BIDI_BASELEVEL.setInt(prime, BidiBackend.getBaseLevel(hostBidiBase));
        } catch (UnsupportedOperationException usoe) {
            BIDI_BASELEVEL.setByte(prime, (byte)BidiBackend.getBaseLevel(hostBidiBase));
        }
        BIDI_LENGTH.setInt(prime, BidiBackend.getLength(hostBidiBase));

        // Null for unmixed text, and getCWS then returns null as well, so both fields are set to
        // null together.
        int[] runs = getRuns(hostBidiBase);
        BIDI_RUNS.setObject(prime, runs);
        BIDI_CWS.setObject(prime, getCWS(hostBidiBase, runs));
    }

    @MethodHookFor(override = false,
                   method = "java/text/Bidi.oneTimeInitialization()V",
                   jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6},
                   os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static void oneTimeInitialization(Tag tag, Class<?> ignore) {
        // NOP
    }

    /**
     * Builds runs as (limit, level) pairs, the limit being the index just past the run's last
     * character; levels [0,0,1,1,1,0] with three runs give [2,0,5,1,6,0].
     */
    private static int[] getRuns(Object bidiBase) {
        if (!BidiBackend.isMixed(bidiBase)) {
            return null;
        }
        byte[] levels = BidiBackend.getLevels(bidiBase);
        if (levels == null) {
            return null;
        }
        int runCount = BidiBackend.countRuns(bidiBase);
        int[] runs = new int[runCount * 2];
        int levelIndex = 0;
        for (int runIndex = 0; runIndex < runs.length; runIndex += 2) {
            byte level = levels[levelIndex];
            while (levelIndex < levels.length && level == levels[levelIndex]) {
                levelIndex++;
            }
            runs[runIndex] = levelIndex;
            runs[runIndex + 1] = level;
        }
        return runs;
    }

    /**
     * Collects, in ascending order, indices of characters whose direction-property flag has the
     * whitespace mask bit, only inside runs whose level parity differs from the paragraph level;
     * one pass counts to size the array, the second fills it. With paragraph level 0, length 6 and
     * runs [2,0,5,1,6,0], only the middle run differs, so indices 2 to 4 are tested.
     */
    private static int[] getCWS(Object bidiBase, int[] runs) {
        if (runs == null) {
            return null;
        }
        int resLevel = BidiBackend.getParaLevel(bidiBase);
        byte[] dp = BidiBackend.getDirProps(bidiBase);
        int ccws=0, n=0, runIndex=0;
        do {
            // An odd XOR means the run's direction is opposite to the paragraph's; other runs are
            // skipped by jumping n to their limit.
            if (((runs[runIndex+1]^resLevel)&1) != 0) {
                for (; n < runs[runIndex];) {
                    if ((BidiBackend.dirPropFlagNC(dp[n++]) & BidiBackend.getMaskWS()) != 0) {
                        ccws++;
                    }
                }
            } else {
                n = runs[runIndex];
            }
            runIndex += 2;
        } while(n < BidiBackend.getLength(bidiBase));
        int[] cws = new int[ccws];
        for (ccws=n=runIndex=0; ;) {
            if (((runs[runIndex+1]^resLevel)&1) != 0) {
                for (; n < runs[runIndex]; n++)
                    if ((BidiBackend.dirPropFlagNC(dp[n]) & BidiBackend.getMaskWS()) != 0)
                        cws[ccws++] = n;
            } else {
                n = runs[runIndex];
            }
            if (n >= BidiBackend.getLength(bidiBase))
                break;
            else
                runIndex += 2;
        }
        return cws;
    }
}
