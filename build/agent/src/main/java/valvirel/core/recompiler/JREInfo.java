/*
 * Describes JVM implementations as enum entries, each holding two bitfields: the spec versions it
 * covers and the JVM vendors it covers, both built from the flags in the nested Constants class.
 * The constructor turns the version bitfield into a spec version string and a class file major
 * version. The isJavaN, Plus/Minus and vendor queries all read those same two fields. isCompatible
 * compares two entries by intersecting their bitfields, with fixed cross-vendor exceptions.
 * getHostInfo maps the running JVM's name and java.specification.version property onto one entry
 * and caches it in a static field.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;

/**
 * Useful for implementing JVM-specific behavior for any purpose (compiling, checks, etc.)
 */
@Inaccessible
public enum JREInfo {

    /**
     * Entries in these vendor groups carry exactly one version bit and one vendor bit, so the
     * constructor can resolve a concrete spec version and class file version for them; getHostInfo
     * picks its result only from these groups.
     */
    JROCKIT_4(Constants.JAVA_4, Constants.JROCKIT_JVM),
    JROCKIT_5(Constants.JAVA_5, Constants.JROCKIT_JVM),
    JROCKIT_6(Constants.JAVA_6, Constants.JROCKIT_JVM),

    ORACLE_4(Constants.JAVA_4, Constants.ORACLE_JVM),
    ORACLE_5(Constants.JAVA_5, Constants.ORACLE_JVM),
    ORACLE_6(Constants.JAVA_6, Constants.ORACLE_JVM),
    ORACLE_7(Constants.JAVA_7, Constants.ORACLE_JVM),
    ORACLE_8(Constants.JAVA_8, Constants.ORACLE_JVM),
    ORACLE_9(Constants.JAVA_9, Constants.ORACLE_JVM),
    ORACLE_10(Constants.JAVA_10, Constants.ORACLE_JVM),
    ORACLE_11(Constants.JAVA_11, Constants.ORACLE_JVM),
    ORACLE_12(Constants.JAVA_12, Constants.ORACLE_JVM),
    ORACLE_13(Constants.JAVA_13, Constants.ORACLE_JVM),
    ORACLE_14(Constants.JAVA_14, Constants.ORACLE_JVM),
    ORACLE_15(Constants.JAVA_15, Constants.ORACLE_JVM),
    ORACLE_16(Constants.JAVA_16, Constants.ORACLE_JVM),
    ORACLE_17(Constants.JAVA_17, Constants.ORACLE_JVM),
    ORACLE_18(Constants.JAVA_18, Constants.ORACLE_JVM),
    ORACLE_19(Constants.JAVA_19, Constants.ORACLE_JVM),
    /**
     * JAVA_20 and JAVA_21 match none of the isJavaN tests, so these two entries get specVersion
     * "unknown" and majorClassVersion 0. getHostInfo never selects them, because getJvmVersion
     * stops at 19.
     */
    ORACLE_20(Constants.JAVA_20, Constants.ORACLE_JVM),
    ORACLE_21(Constants.JAVA_21, Constants.ORACLE_JVM),

    IBM_4(Constants.JAVA_4, Constants.IBM_JVM),
    IBM_5(Constants.JAVA_5, Constants.IBM_JVM),
    IBM_6(Constants.JAVA_6, Constants.IBM_JVM),
    IBM_7(Constants.JAVA_7, Constants.IBM_JVM),
    IBM_8(Constants.JAVA_8, Constants.IBM_JVM),
    IBM_9(Constants.JAVA_9, Constants.IBM_JVM),

    OPENJDK_6(Constants.JAVA_6, Constants.OPENJDK_JVM),
    OPENJDK_7(Constants.JAVA_7, Constants.OPENJDK_JVM),
    OPENJDK_8(Constants.JAVA_8, Constants.OPENJDK_JVM),
    OPENJDK_9(Constants.JAVA_9, Constants.OPENJDK_JVM),
    OPENJDK_10(Constants.JAVA_10, Constants.OPENJDK_JVM),
    OPENJDK_11(Constants.JAVA_11, Constants.OPENJDK_JVM),
    OPENJDK_12(Constants.JAVA_12, Constants.OPENJDK_JVM),
    OPENJDK_13(Constants.JAVA_13, Constants.OPENJDK_JVM),
    OPENJDK_14(Constants.JAVA_14, Constants.OPENJDK_JVM),
    OPENJDK_15(Constants.JAVA_15, Constants.OPENJDK_JVM),
    OPENJDK_16(Constants.JAVA_16, Constants.OPENJDK_JVM),
    OPENJDK_17(Constants.JAVA_17, Constants.OPENJDK_JVM),
    OPENJDK_18(Constants.JAVA_18, Constants.OPENJDK_JVM),
    OPENJDK_19(Constants.JAVA_19, Constants.OPENJDK_JVM),

    SAP_4(Constants.JAVA_4, Constants.SAP_JVM),
    SAP_5(Constants.JAVA_5, Constants.SAP_JVM),
    SAP_6(Constants.JAVA_6, Constants.SAP_JVM),
    SAP_7(Constants.JAVA_7, Constants.SAP_JVM),
    SAP_8(Constants.JAVA_8, Constants.SAP_JVM),
    SAP_9(Constants.JAVA_9, Constants.SAP_JVM),
    SAP_10(Constants.JAVA_10, Constants.SAP_JVM),

    /**
     * 0xffff sets bits 0 through 15, which are exactly JAVA_4 through JAVA_19 in Constants.
     * Entries with several version bits fail every exact isJavaN test, so the constructor stores
     * "unknown" and 0 for them. They are useful in the shown code only as operands of isCompatible
     * and the vendor tests.
     */
    ANY(0xffff, Constants.ANY_JVM), // Java 4 to 19
    ANY_4(Constants.JAVA_4, Constants.ANY_JVM),
    ANY_5(Constants.JAVA_5, Constants.ANY_JVM),
    ANY_6(Constants.JAVA_6, Constants.ANY_JVM),
    /**
     * 0xfffc is 0xffff with bits 0 and 1 cleared, which removes JAVA_4 and JAVA_5 from the range.
     */
    ANY_6_PLUS(0xfffc, Constants.ANY_JVM), // Java 6 to 19
    /**
     * Subtraction works as bit clearing here because ANY_JVM has the JROCKIT_JVM bit set, so no
     * borrow occurs. The result is ORACLE_JVM | IBM_JVM | OPENJDK_JVM | SAP_JVM, so isJRockit() is
     * false for ANY_7 through ANY_19.
     */
    ANY_7(Constants.JAVA_7, Constants.ANY_JVM - Constants.JROCKIT_JVM), // JRockit not supported after v6
    ANY_8(Constants.JAVA_8, Constants.ANY_JVM - Constants.JROCKIT_JVM),
    ANY_9(Constants.JAVA_9, Constants.ANY_JVM - Constants.JROCKIT_JVM),
    ANY_10(Constants.JAVA_10, Constants.ANY_JVM - Constants.JROCKIT_JVM),
    ANY_11(Constants.JAVA_11, Constants.ANY_JVM - Constants.JROCKIT_JVM),
    /**
     * Unlike ANY_11, this keeps the JRockit vendor bit. It still never matches a JRockit entry,
     * because isCompatible first needs a shared version bit: JROCKIT_6 has 0x4, and 0x4 & 0xff80
     * is 0.
     */
    ANY_11_PLUS(Constants.JAVA_11_TO_19, Constants.ANY_JVM),
    ANY_12(Constants.JAVA_12, Constants.ANY_JVM - Constants.JROCKIT_JVM),
    ANY_13(Constants.JAVA_13, Constants.ANY_JVM - Constants.JROCKIT_JVM),
    ANY_14(Constants.JAVA_14, Constants.ANY_JVM - Constants.JROCKIT_JVM),
    ANY_15(Constants.JAVA_15, Constants.ANY_JVM - Constants.JROCKIT_JVM),
    ANY_16(Constants.JAVA_16, Constants.ANY_JVM - Constants.JROCKIT_JVM),
    ANY_17(Constants.JAVA_17, Constants.ANY_JVM - Constants.JROCKIT_JVM),
    ANY_18(Constants.JAVA_18, Constants.ANY_JVM - Constants.JROCKIT_JVM),
    ANY_19(Constants.JAVA_19, Constants.ANY_JVM - Constants.JROCKIT_JVM),

    /**
     * Each of these three covers versions 4 to 19 for a single vendor. The vendor tests are bit
     * tests, so isOracle() is also true for ANY and for every ANY_n entry.
     */
    ANY_ORACLE(0xffff, Constants.ORACLE_JVM),
    ANY_IBM(0xffff, Constants.IBM_JVM),
    ANY_OPENJDK(0xffff, Constants.OPENJDK_JVM),

    /**
     * The version bitfield is 0x1 | 0x2 | 0x4 = 0x7, which matches no single isJavaN test, so this
     * entry also resolves to "unknown" and 0.
     */
    ANY_JROCKIT(Constants.JAVA_4 | Constants.JAVA_5 | Constants.JAVA_6, Constants.JROCKIT_JVM),;

    /**
     * Stays null until getHostInfo completes a successful lookup; after that every call returns
     * this cached entry. If detection fails, it remains null.
     */
    private static JREInfo hostInfo;

    // parameters
    private final int compatibleVersions; // bitfield
    /**
     * Holds vendor flags from bits 24 to 28 of Constants, while compatibleVersions holds version
     * flags in bits 0 to 18. Each vendor test checks one bit here, so an entry with several vendor
     * bits answers true to each of them.
     */
    private final int compatibleJVMs; // bitfield

    // computed
    private final String specVersion;
    /**
     * Set once in the constructor. It is 0, with specVersion "unknown", whenever
     * compatibleVersions is not exactly one of JAVA_4 to JAVA_19.
     */
    private final int majorClassVersion;

    /**
     * Constructor
     *
     * @param allowedVersions Bitfield representing all versions compatible with this instance.
     * @param jvms            Bitfield representing all jvms compatible with this instance.
     */
    private JREInfo(int allowedVersions, int jvms) {

        // Both bitfields must be assigned before the chain below. isJava4() and the other tests
        // read compatibleVersions on this instance while it is still being constructed.
        this.compatibleVersions = allowedVersions;
        this.compatibleJVMs = jvms;

        // Exact-equality tests choose the branch. For example, ORACLE_8 has compatibleVersions
        // 0x10, which equals JAVA_8, so isJava8() holds and the entry gets "1.8" and 52. From 9
        // upward the spec string drops the "1." prefix.
        if (isJava4()) {
            this.specVersion = "1.4";
            this.majorClassVersion = 48;
        } else if (isJava5()) {
            this.specVersion = "1.5";
            this.majorClassVersion = 49;
        } else if (isJava6()) {
            this.specVersion = "1.6";
            this.majorClassVersion = 50;
        } else if (isJava7()) {
            this.specVersion = "1.7";
            this.majorClassVersion = 51;
        } else if (isJava8()) {
            this.specVersion = "1.8";
            this.majorClassVersion = 52;
        } else if (isJava9()) {
            this.specVersion = "9";
            this.majorClassVersion = 53;
        } else if (isJava10()) {
            this.specVersion = "10";
            this.majorClassVersion = 54;
        } else if (isJava11()) {
            this.specVersion = "11";
            this.majorClassVersion = 55;
        } else if (isJava12()) {
            this.specVersion = "12";
            this.majorClassVersion = 56;
        } else if (isJava13()) {
            this.specVersion = "13";
            this.majorClassVersion = 57;
        } else if (isJava14()) {
            this.specVersion = "14";
            this.majorClassVersion = 58;
        } else if (isJava15()) {
            this.specVersion = "15";
            this.majorClassVersion = 59;
        } else if (isJava16()) {
            this.specVersion = "16";
            this.majorClassVersion = 60;
        } else if (isJava17()) {
            this.specVersion = "17";
            this.majorClassVersion = 61;
        } else if (isJava18()) {
            this.specVersion = "18";
            this.majorClassVersion = 62;
        } else if (isJava19()) {
            this.specVersion = "19";
            this.majorClassVersion = 63;
        } else {
            // Reached by every multi-version entry (ANY, ANY_6_PLUS, ANY_11_PLUS, the ANY_<vendor>
            // group, ANY_JROCKIT) and by the JAVA_20 and JAVA_21 entries.
            this.specVersion = "unknown";
            this.majorClassVersion = 0;
        }
    }

    /**
     * Returns 0 for any entry whose constructor fell through to the "unknown" branch.
     */
    public int getMajorClassVersion() {
        return majorClassVersion;
    }

    /**
     * Ignores vendors and is true when the two entries share at least one version bit. For
     * example, ANY_6_PLUS (0xfffc) & ORACLE_8 (0x10) gives 0x10, which is true; ANY_4 (0x1) &
     * ANY_6_PLUS gives 0, which is false.
     */
    public boolean isVersionCompatible(JREInfo jreInfo) {
        return (this.compatibleVersions & jreInfo.compatibleVersions) != 0;
    }

    /**
     * Resolves the argument by its exact enum constant name through Enum.valueOf. That call throws
     * IllegalArgumentException when no constant has that name and NullPointerException for null.
     */
    public boolean isCompatible(String jreInfo) {
        return isCompatible(Enum.valueOf(JREInfo.class, jreInfo));
    }

    /**
     * A shared version bit is required before vendors are considered. A shared vendor bit then
     * decides at once; failing that, only the fixed pairings below can still succeed. Every test
     * ORs both sides, so the result does not depend on which entry is the receiver.
     */
    public boolean isCompatible(JREInfo jreInfo) {
        if (isVersionCompatible(jreInfo)) {

            // For example, ORACLE_8 against ANY_8: the version bits share 0x10, and ANY_8's vendor
            // mask contains ORACLE_JVM, so the result is true.
            if ((this.compatibleJVMs & jreInfo.compatibleJVMs) != 0)
                return true;

            // A pair is also compatible when either side has the IBM, SAP or OpenJDK flag and
            // either side has the Oracle flag. For IBM_8 against ORACLE_8, the versions share 0x10
            // and the vendor AND is (1<<25) & (1<<24) = 0, but the first clause holds, so the
            // result is true. JROCKIT_6 against ORACLE_6 and IBM_8 against OPENJDK_8 fall through
            // to false.
            if (((this.isIBM() || jreInfo.isIBM()) && (this.isOracle() || jreInfo.isOracle()))
                    || ((this.isSAP() || jreInfo.isSAP()) && (this.isOracle() || jreInfo.isOracle()))
                    || ((this.isOpenJDK() || jreInfo.isOpenJDK()) && (this.isOracle() || jreInfo.isOracle())))
                return true;
        }

        // Reached when the version bitfields do not overlap, or when they overlap but neither the
        // vendor AND nor the cross-vendor pairings matched.
        return false;
    }

    public String getSpecVersion() {
        return specVersion;
    }

    /**
     * These are equality tests, not bit tests, so they hold only for entries with exactly one
     * version bit. ANY_4.isJava4() is true, while ANY.isJava4() and ANY_JROCKIT.isJava4() are
     * false.
     */
    public boolean isJava4() {
        return compatibleVersions == Constants.JAVA_4;
    }

    public boolean isJava5() {
        return compatibleVersions == Constants.JAVA_5;
    }

    public boolean isJava6() {
        return compatibleVersions == Constants.JAVA_6;
    }

    public boolean isJava7() {
        return compatibleVersions == Constants.JAVA_7;
    }

    public boolean isJava8() {
        return compatibleVersions == Constants.JAVA_8;
    }

    public boolean isJava9() {
        return compatibleVersions == Constants.JAVA_9;
    }

    public boolean isJava10() {
        return compatibleVersions == Constants.JAVA_10;
    }

    public boolean isJava11() {
        return compatibleVersions == Constants.JAVA_11;
    }

    public boolean isJava12() {
        return compatibleVersions == Constants.JAVA_12;
    }

    public boolean isJava13() {
        return compatibleVersions == Constants.JAVA_13;
    }

    public boolean isJava14() {
        return compatibleVersions == Constants.JAVA_14;
    }

    public boolean isJava15() {
        return compatibleVersions == Constants.JAVA_15;
    }

    public boolean isJava16() {
        return compatibleVersions == Constants.JAVA_16;
    }

    public boolean isJava17() {
        return compatibleVersions == Constants.JAVA_17;
    }

    public boolean isJava18() {
        return compatibleVersions == Constants.JAVA_18;
    }

    public boolean isJava19() {
        return compatibleVersions == Constants.JAVA_19;
    }

    /**
     * The Plus tests chain upward: each ORs its own exact test with the next Plus test until
     * isJava19Plus. So isJava8Plus() is true for single-version entries from 8 through 19 and
     * false for multi-version entries.
     */
    public boolean isJava4Plus() {
        return isJava4() || isJava5Plus();
    }

    /**
     * The Minus tests chain downward and end here, where the exact Java 4 test is the base case.
     */
    public boolean isJava4Minus() {
        return isJava4();
    }

    @KeepClassMember
    public boolean isJava5Plus() {
        // Evaluation stops at the first true link, so a Java 5 entry returns after one test, while
        // a Java 19 entry walks the chain through each later version.
        return isJava5() || isJava6Plus();
    }

    public boolean isJava5Minus() {
        return isJava5() || isJava4Minus();
    }

    public boolean isJava6Plus() {
        return isJava6() || isJava7Plus();
    }

    public boolean isJava6Minus() {
        return isJava6() || isJava5Minus();
    }

    public boolean isJava7Plus() {
        return isJava7() || isJava8Plus();
    }

    public boolean isJava7Minus() {
        return isJava7() || isJava6Minus();
    }

    public boolean isJava8Plus() {
        return isJava8() || isJava9Plus();
    }

    public boolean isJava8Minus() {
        return isJava8() || isJava7Minus();
    }

    public boolean isJava9Plus() {
        return isJava9() || isJava10Plus();
    }

    public boolean isJava9Minus() {
        return isJava9() || isJava8Minus();
    }

    public boolean isJava10Plus() {
        return isJava10() || isJava11Plus();
    }

    public boolean isJava10Minus() {
        return isJava10() || isJava9Minus();
    }

    public boolean isJava11Plus() {
        return isJava11() || isJava12Plus();
    }

    public boolean isJava11Minus() {
        return isJava11() || isJava10Minus();
    }

    public boolean isJava12Plus() {
        return isJava12() || isJava13Plus();
    }

    public boolean isJava12Minus() {
        return isJava12() || isJava11Minus();
    }

    public boolean isJava13Plus() {
        return isJava13() || isJava14Plus();
    }

    public boolean isJava13Minus() {
        return isJava13() || isJava12Minus();
    }

    public boolean isJava14Plus() {
        return isJava14() || isJava15Plus();
    }

    public boolean isJava14Minus() {
        return isJava14() || isJava13Minus();
    }

    public boolean isJava15Plus() {
        return isJava15() || isJava16Plus();
    }

    public boolean isJava15Minus() {
        return isJava15() || isJava14Minus();
    }

    public boolean isJava16Plus() {
        return isJava16() || isJava17Plus();
    }

    public boolean isJava16Minus() {
        return isJava16() || isJava15Minus();
    }

    public boolean isJava17Plus() {
        return isJava17() || isJava18Plus();
    }

    public boolean isJava17Minus() {
        return isJava17() || isJava16Minus();
    }

    public boolean isJava18Plus() {
        return isJava18() || isJava19Plus();
    }

    public boolean isJava18Minus() {
        return isJava18() || isJava17Minus();
    }

    /**
     * Ends the upward chain with only the exact Java 19 test, so entries built from JAVA_20 or
     * JAVA_21 answer false to every Plus test.
     */
    public boolean isJava19Plus() {
        return isJava19();
    }

    /**
     * True for every single-version entry from 4 through 19, because the chain reaches down to
     * isJava4Minus.
     */
    public boolean isJava19Minus() {
        return isJava19() || isJava18Minus();
    }

    /**
     * The vendor tests each check one flag in compatibleJVMs. ANY answers true to all five, while
     * ANY_7 and the later ANY_n entries answer false only to isJRockit.
     */
    public boolean isOracle() {
        return (this.compatibleJVMs & Constants.ORACLE_JVM) != 0;
    }

    public boolean isIBM() {
        return (this.compatibleJVMs & Constants.IBM_JVM) != 0;
    }

    public boolean isOpenJDK() {
        return (this.compatibleJVMs & Constants.OPENJDK_JVM) != 0;
    }

    public boolean isJRockit() {
        return (this.compatibleJVMs & Constants.JROCKIT_JVM) != 0;
    }

    public boolean isSAP() {
        return (this.compatibleJVMs & Constants.SAP_JVM) != 0;
    }

    /**
     * @return The {@link JREInfo} corresponding to the host JRE.
     */
    public static JREInfo getHostInfo() {

        // Detection runs only while nothing is cached. A successful run stores the entry, so later
        // calls skip straight to the return.
        if (JREInfo.hostInfo == null) {

            final int jvmVersion = getJvmVersion();
            // The "<unknown>" default contains none of the substrings tested below, so a missing
            // property leads to the failure path further down.
            final String jvmName = System.getProperty("java.vm.name",
                    "<unknown>");

            // The name markers are tested in a fixed order, so a name containing several markers
            // takes the first matching branch. A name containing "HotSpot" maps to an ORACLE_*
            // entry.
            if (jvmName.contains("JRockit")) {

                // Only versions 4 to 6 are mapped here; any other version leaves hostInfo null for
                // the failure check below.
                if (jvmVersion == 4)
                    JREInfo.hostInfo = JROCKIT_4;

                else if (jvmVersion == 5)
                    JREInfo.hostInfo = JROCKIT_5;

                else if (jvmVersion == 6)
                    JREInfo.hostInfo = JROCKIT_6;

            } else if (jvmName.contains("HotSpot")) {

                // Versions 5 to 19 map to the ORACLE_* entry of the same number. Any other value,
                // including -1 from getJvmVersion, leaves hostInfo null.
                if (jvmVersion == 5)
                    JREInfo.hostInfo = ORACLE_5;

                else if (jvmVersion == 6)
                    JREInfo.hostInfo = ORACLE_6;

                else if (jvmVersion == 7)
                    JREInfo.hostInfo = ORACLE_7;

                else if (jvmVersion == 8)
                    JREInfo.hostInfo = ORACLE_8;

                else if (jvmVersion == 9)
                    JREInfo.hostInfo = ORACLE_9;

                else if (jvmVersion == 10)
                    JREInfo.hostInfo = ORACLE_10;

                else if (jvmVersion == 11)
                    JREInfo.hostInfo = ORACLE_11;

                else if (jvmVersion == 12)
                    JREInfo.hostInfo = ORACLE_12;

                else if (jvmVersion == 13)
                    JREInfo.hostInfo = ORACLE_13;

                else if (jvmVersion == 14)
                    JREInfo.hostInfo = ORACLE_14;

                else if (jvmVersion == 15)
                    JREInfo.hostInfo = ORACLE_15;

                else if (jvmVersion == 16)
                    JREInfo.hostInfo = ORACLE_16;

                else if (jvmVersion == 17)
                    JREInfo.hostInfo = ORACLE_17;

                else if (jvmVersion == 18)
                    JREInfo.hostInfo = ORACLE_18;

                else if (jvmVersion == 19)
                    JREInfo.hostInfo = ORACLE_19;

            } else if (jvmName.contains("IBM J9")) {

                // Only versions 5 to 9 are mapped for this marker.
                if (jvmVersion == 5)
                    JREInfo.hostInfo = IBM_5;

                else if (jvmVersion == 6)
                    JREInfo.hostInfo = IBM_6;

                else if (jvmVersion == 7)
                    JREInfo.hostInfo = IBM_7;

                else if (jvmVersion == 8)
                    JREInfo.hostInfo = IBM_8;

                else if (jvmVersion == 9)
                    JREInfo.hostInfo = IBM_9;

            } else if (jvmName.contains("OpenJDK")) {

                // Versions 6 to 19 map to the OPENJDK_* entry of the same number.
                if (jvmVersion == 6)
                    JREInfo.hostInfo = OPENJDK_6;

                else if (jvmVersion == 7)
                    JREInfo.hostInfo = OPENJDK_7;

                else if (jvmVersion == 8)
                    JREInfo.hostInfo = OPENJDK_8;

                else if (jvmVersion == 9)
                    JREInfo.hostInfo = OPENJDK_9;

                else if (jvmVersion == 10)
                    JREInfo.hostInfo = OPENJDK_10;

                else if (jvmVersion == 11)
                    JREInfo.hostInfo = OPENJDK_11;

                else if (jvmVersion == 12)
                    JREInfo.hostInfo = OPENJDK_12;

                else if (jvmVersion == 13)
                    JREInfo.hostInfo = OPENJDK_13;

                else if (jvmVersion == 14)
                    JREInfo.hostInfo = OPENJDK_14;

                else if (jvmVersion == 15)
                    JREInfo.hostInfo = OPENJDK_15;

                else if (jvmVersion == 16)
                    JREInfo.hostInfo = OPENJDK_16;

                else if (jvmVersion == 17)
                    JREInfo.hostInfo = OPENJDK_17;

                else if (jvmVersion == 18)
                    JREInfo.hostInfo = OPENJDK_18;

                else if (jvmVersion == 19)
                    JREInfo.hostInfo = OPENJDK_19;

            } else if (jvmName.contains("SAP")) {

                // Versions 5 to 10 map to SAP_* entries; SAP_4 is not reachable from this branch.
                if (jvmVersion == 5)
                    JREInfo.hostInfo = SAP_5;

                else if (jvmVersion == 6)
                    JREInfo.hostInfo = SAP_6;

                else if (jvmVersion == 7)
                    JREInfo.hostInfo = SAP_7;

                else if (jvmVersion == 8)
                    JREInfo.hostInfo = SAP_8;

                else if (jvmVersion == 9)
                    JREInfo.hostInfo = SAP_9;

                else if (jvmVersion == 10)
                    JREInfo.hostInfo = SAP_10;
            }

            // Null here means either the name matched no marker or the version matched no branch
            // in its group. Because nothing was cached, each later call repeats detection and
            // throws again.
            if (JREInfo.hostInfo == null) {
                // failIfEnabled receives the same message before the unconditional throw below.
                BuiltInSelfTest.ENVIRONMENT.failIfEnabled("Unknown JVM '"
                        + jvmName + "'");
                // The message carries only the VM name, even when the unmatched value was the
                // version.
                throw new UnsupportedOperationException("Unknown JVM '"
                        + jvmName + "'");
            }
        }

        return JREInfo.hostInfo;
    }

    private static int getJvmVersion() {

        // The "<unknown>" default matches no branch below and so ends in the -1 result.
        final String jvmVersion = System.getProperty(
                "java.specification.version", "<unknown>");

        // Maps the property text to a plain number. For example, "1.8" gives 8 and "17" gives 17,
        // and both "1.9" and "9" give 9. Values such as "1.4" or "20" fall through to the end.
        if (jvmVersion.equals("1.5"))
            return 5;

        else if (jvmVersion.equals("1.6"))
            return 6;

        else if (jvmVersion.equals("1.7"))
            return 7;

        else if (jvmVersion.equals("1.8"))
            return 8;

        else if (jvmVersion.equals("1.9") || jvmVersion.equals("9"))
            return 9;

        else if (jvmVersion.equals("10"))
            return 10;

        else if (jvmVersion.equals("11"))
            return 11;

        else if (jvmVersion.equals("12"))
            return 12;

        else if (jvmVersion.equals("13"))
            return 13;

        else if (jvmVersion.equals("14"))
            return 14;

        else if (jvmVersion.equals("15"))
            return 15;

        else if (jvmVersion.equals("16"))
            return 16;

        else if (jvmVersion.equals("17"))
            return 17;

        else if (jvmVersion.equals("18"))
            return 18;

        else if (jvmVersion.equals("19"))
            return 19;

        // Any unmatched value, including the "<unknown>" default, is passed to failIfEnabled
        // before the sentinel is returned.
        BuiltInSelfTest.ENVIRONMENT.failIfEnabled(
                "Unknown JVM version '" + jvmVersion + "'");
        // -1 equals no version in any getHostInfo branch, so the host lookup then ends in
        // UnsupportedOperationException.
        return -1;
    }

    /**
     * We use bitfields to check for version compatibility
     */
    private static final class Constants {

        // @formatter:off
		static final int JAVA_4     = 1 << 0; // 0x00000001 0000_0000_0000_0000_0000_0000_0000_0001
		static final int JAVA_5     = 1 << 1; // 0x00000002 0000_0000_0000_0000_0000_0000_0000_0010
		static final int JAVA_6     = 1 << 2; // 0x00000004 0000_0000_0000_0000_0000_0000_0000_0100
		static final int JAVA_7     = 1 << 3; // 0x00000008 0000_0000_0000_0000_0000_0000_0000_1000
		static final int JAVA_8     = 1 << 4; // 0x00000010 0000_0000_0000_0000_0000_0000_0001_0000
		static final int JAVA_9     = 1 << 5; // 0x00000020 0000_0000_0000_0000_0000_0000_0010_0000
		static final int JAVA_10    = 1 << 6; // 0x00000040 0000_0000_0000_0000_0000_0000_0100_0000
		static final int JAVA_11    = 1 << 7; // 0x00000080 0000_0000_0000_0000_0000_0000_1000_0000
		static final int JAVA_12    = 1 << 8; // 0x00000100 0000_0000_0000_0000_0000_0001_0000_0000
		static final int JAVA_13    = 1 << 9; // 0x00000200 0000_0000_0000_0000_0000_0010_0000_0000
		static final int JAVA_14    = 1 << 10; // 0x00000400 0000_0000_0000_0000_0000_0100_0000_0000
		static final int JAVA_15    = 1 << 11; // 0x00000800 0000_0000_0000_0000_0000_1000_0000_0000
		static final int JAVA_16    = 1 << 12; // 0x00001000 0000_0000_0000_0000_0001_0000_0000_0000
		static final int JAVA_17    = 1 << 13; // 0x00002000 0000_0000_0000_0000_0010_0000_0000_0000
		static final int JAVA_18    = 1 << 14; // 0x00004000 0000_0000_0000_0000_0100_0000_0000_0000
		static final int JAVA_19    = 1 << 15; // 0x00008000 0000_0000_0000_0000_1000_0000_0000_0000
		static final int JAVA_20    = 1 << 16; // 0x00010000 0000_0000_0000_0001_0000_0000_0000_0000
		static final int JAVA_21    = 1 << 17; // 0x00020000 0000_0000_0000_0010_0000_0000_0000_0000
		static final int JAVA_22    = 1 << 18; // 0x00040000 0000_0000_0000_0100_0000_0000_0000_0000

		/**
		 * Combines every version bit from JAVA_6 to JAVA_21 by OR, giving the mask shown.
		 */
		static final int JAVA_6_TO_21   = JAVA_6 | JAVA_7 | JAVA_8 | JAVA_9 | JAVA_10 | JAVA_11 | JAVA_12 | JAVA_13 | JAVA_14 | JAVA_15 | JAVA_16 | JAVA_17 | JAVA_18 | JAVA_19 | JAVA_20 | JAVA_21; // 0x3fffc 0000_0000_0000_0011_1111_1111_1111_1100
		static final int JAVA_11_TO_21  = JAVA_11 | JAVA_12 | JAVA_13 | JAVA_14 | JAVA_15 | JAVA_16 | JAVA_17 | JAVA_18 | JAVA_19 | JAVA_20 | JAVA_21; // 0x3ff80 0000_0000_0000_0011_1111_1111_1000_0000
		/**
		 * ANY_11_PLUS is built from this mask, so its version bits cover only Java 11 through 19.
		 */
		static final int JAVA_11_TO_19  = JAVA_11 | JAVA_12 | JAVA_13 | JAVA_14 | JAVA_15 | JAVA_16 | JAVA_17 | JAVA_18 | JAVA_19; // 0xff80 0000_0000_0000_0000_1111_1111_1000_0000

		/**
		 * The vendor flags use bits 24 to 28 and are stored in a separate field from the version
		 * bits 0 to 18. That separation keeps the vendor ANDs and the version ANDs independent.
		 */
		static final int ORACLE_JVM     = 1 << 24;
		static final int IBM_JVM        = 1 << 25;
		static final int OPENJDK_JVM    = 1 << 26;
		static final int JROCKIT_JVM    = 1 << 27;
		static final int SAP_JVM        = 1 << 28;
		static final int ANY_JVM        = ORACLE_JVM | IBM_JVM | OPENJDK_JVM | JROCKIT_JVM | SAP_JVM;
		// @formatter:on
    }
}
