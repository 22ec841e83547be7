package valvirel.core.armr.patch;

import renlera.impl.checksum.ChecksumUtils;

import java.io.PrintWriter;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.utils.StringUtils;

/**
 * Splits a class's patch table by whether each patch's configured checksums accept the checksum of
 * the class bytes.
 */
public class PatchChecksumController {
    private static final LogCategory LOG_CATEGORY = LogCategory.ARMR;
    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    private final String className;
    private final ClassPatchAccessor patchTable;
    private final String checksum;
    private final PatchMatcher<String> checksumMatcher;
    private final ArmrLogger logger;

    PatchChecksumController(final String className, final byte[] classBytes, final ClassPatchAccessor table,
                            final ArmrLogger logger) {
        this.className = className;
        this.patchTable = table;
        this.logger = logger;

        this.checksum = computeChecksum(classBytes);

        this.checksumMatcher = new PatchChecksumMatcher(this.checksum);
    }

    /**
     * Returns null on any Throwable, Errors included, and null selects the fallback branches
     * below. In debug mode the calculation is also written to the debug stream.
     */
    private static String computeChecksum(final byte[] classBytes) {
        try {
            if (IS_DEBUG) {
                return ChecksumUtils.generateChecksumForClassBytes(classBytes,
                                                                   new PrintWriter(VMLog.getDebugStream()));
            }

            else {
                return ChecksumUtils.generateChecksumForClassBytes(classBytes);
            }
        }

        // Catch any exceptions thrown as a result of the checksum calculations.
        catch (final Throwable t) {
            VMLog.debug(LOG_CATEGORY, "Problem occurred while computing checksum");
            VMLog.debug(LOG_CATEGORY, t);
        }

        return null;
    }

    /**
     * The matcher is shared with logNonLinkedPatches, and each call sets its mode before
     * filtering.
     */
    ClassPatchAccessor getPatchesToApplyByChecksum() {
        // Case 1: we were not able to compute a checksum, in which
        // case we only apply rules without checksums configured.
        if (this.checksum == null) {
            this.checksumMatcher.withAnyOf(PatchChecksumMatcher.NO_CHECKSUMS);
        }

        // Case 2: we were able to generate a checksum for the class, so we
        // match rules with a matching checksum or rules without a checksum.
        else {
            this.checksumMatcher.withAnyOf(PatchChecksumMatcher.NO_CHECKSUMS,
                                           PatchChecksumMatcher.ANY_CHECKSUM_STARTS_WITH);
        }

        return this.patchTable.filter(this.checksumMatcher);
    }

    /**
     * Uses the same categories as getPatchesToApplyByChecksum, negated, so it reports the patches
     * that method leaves out.
     */
    void logNonLinkedPatches() {
        ClassPatchAccessor nonApplied;

        // Case 1: the checksum was not computed, so we log that reason
        // for all patches that have checksums configured.
        if (this.checksum == null) {
            this.checksumMatcher.withNoneOf(PatchChecksumMatcher.NO_CHECKSUMS);
            nonApplied = this.patchTable.filter(this.checksumMatcher);

            for (final Patch patch : nonApplied.getAllPatches()) {
                this.logger.logRuleLinkError(patch.getArmrPatchRef(),
                                             "an internal problem occurred while computing the checksum");
            }
        }

        // Case 2: a checksum was computed, so we log every patch whose
        // configured checksums do not match it as skipped.
        else {
            this.checksumMatcher.withNoneOf(PatchChecksumMatcher.NO_CHECKSUMS,
                                            PatchChecksumMatcher.ANY_CHECKSUM_STARTS_WITH);
            nonApplied = this.patchTable.filter(this.checksumMatcher);

            for (final Patch patch : nonApplied.getAllPatches()) {
                // Quotes each checksum for the message, giving a list such as ["ab12", "cd34"].
                final List<String> checksums = StringUtils.surroundEach(patch.getChecksums(), "\"");
                final String message = "none of the configured checksums [" + StringUtils.join(checksums, ", ") +
                        "] match the computed checksum \"" + this.checksum + "\" for class " + this.className;
                this.logger.logRuleLinkSkipped(patch.getArmrPatchRef(), message);
            }
        }
    }
}
