/*
 * Reads a class file with ASM's ClassReader and checks its structure while doing so, rejecting
 * malformed input with ClassFormatError, VerifyError or UnsupportedClassVersionError. The
 * constructor runs every check in one fixed pass: the header, the constant pool, the interfaces,
 * the fields, the methods with their Code attributes, and finally the class attributes, which must
 * end exactly at the end of the input. That pass records, per method, the offset of its bytecode
 * and the largest max_stack and max_locals seen, and it caches decoded constant pool strings that
 * the overridden readClass and readUTF8 then serve. Later, accept and per-instruction calls such
 * as verifyOpcode, verifyJumpInsn and verifyMethodInsn use those recorded offsets to read max
 * values, exception tables and instruction lengths. Every error builder logs a single dump per
 * instance, and only when debugging is on.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.lang.annotation.AnnotationFormatError;
import java.util.Arrays;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.Environment;
import valvirel.core.jaf.util.NonceGenerator;
import valvirel.core.utils.ArraysUtils;

/**
 * Instances exist only through the package-private constructor, which throws before returning if
 * the bytes fail any structural check, so every accessor below can rely on the recorded offsets.
 */
@Inaccessible
public final class ClassReaderVerifier extends ClassReader implements Opcodes, AdditionalOpcodes {
    /**
     * When the ASM trace property is set, accept prints the stack trace of each exception before
     * converting it.
     */
    private static final boolean ASM_TRACE_ERRORS = Boolean.getBoolean("org.objectweb.asm.TraceErrors");
    /**
     * Slash-separated class name prefixes taken from the oceanic.VerboseClassLoading flag, or null
     * when the flag is absent or yields no entries; null turns off both verbose-loading branches.
     */
    private static final String[] VERBOSE_LOADING_CLASSES;
    /**
     * The application JRE's major class version limits which class files isValidMajorMinorVersion
     * accepts.
     */
    private static final JREInfo GUEST_JRE = Environment.getEnvironment().getApplicationJRE();
    /**
     * Shared zero-length result for classes that declare no interfaces, so no new array is
     * allocated for each of them.
     */
    private static final String[] EMPTY_INTERFACES = new String[0];
    // accepted {major, minor} class file versions
    private static final int[][] CLASS_FILE_VERSIONS = {
            {45, 0},
            {45, 3},
            {46, 0},
            {47, 0},
            {48, 0},
            {49, 0},
            {50, 0},
            {51, 0},
            {52, 0},
            {53, 0},
            {54, 0},
            {55, 0},
            {56, 0},
            {57, 0},
            {58, 0},
            {59, 0},
            {60, 0},
            {61, 0},
    };

    /**
     * Gates two things: writing the dump of a bad class file, and attaching the underlying cause
     * to the errors built below.
     */
    private static final boolean IS_DEBUG = DebugOptions.isDebug();
    /**
     * Makes checkVerificationStatus report false for every class name.
     */
    private static final boolean NO_VERIFY = Flag.getBoolean("oceanic.NoVerify");
    /**
     * Package prefixes that checkVerificationStatus exempts, matched only when the next character
     * of the name is a separator.
     */
    private static final String[] NO_VERIFY_PACKAGES = { "valvirel", "java", "sun", "javax" };

    static {
        // Reads the comma-separated list once, when the class is initialised; a flag change made
        // after that has no effect.
        String list = Flag.getValue("oceanic.VerboseClassLoading");
        String[] verboseClassLoading = null;

        if (null != list) {
            // A value made only of commas, such as ",", splits to an empty array and falls to the
            // null branch, while an empty value splits to one empty prefix, which every name
            // starts with.
            verboseClassLoading = list.split(",");

            if (verboseClassLoading.length > 0) {
                for (int i = 0; i < verboseClassLoading.length; i++) {
                    // Dots become slashes so that prefixes compare against internal names such as
                    // java/util instead of java.util.
                    verboseClassLoading[i] = verboseClassLoading[i].replace('.', '/');
                }
            } else {
                verboseClassLoading = null;
            }
        }

        VERBOSE_LOADING_CLASSES = verboseClassLoading;
    }

    /**
     * Checks the first eight bytes (magic, minor and major version) before ASM parses anything,
     * and returns the same array so it can be passed straight to the super constructor.
     */
    private static byte[] verifyClassHeader(String name, byte[] b, int off, int len) {

        // Verbose logging happens here under the caller's name, before any check can throw, so the
        // bytes are saved even when the header is rejected.
        if (VERBOSE_LOADING_CLASSES != null && name != null) {
            logVerboseClassLoading(name, b, off, len);
        }

        // Eight bytes are the minimum: four of magic, two of minor version and two of major
        // version.
        if (len < 8) {
            String classNameOrEmpty = toClassNameOrEmpty(name);
            throw classFormatErrorDuringLoading(classNameOrEmpty, "Incompatible magic value in class file " + classNameOrEmpty, b, off, len);
        }

        // Assembles the magic number big-endian from four bytes; off is a parameter copy, so these
        // increments do not move the offset the constructor passes to super.
        int magic = (((((b[off++] & 0xff) << 24)
                | ((b[off++] & 0xff) << 16))
                | ((b[off++] & 0xff) << 8))
                | b[off++] & 0xff);

        if (magic != 0xcafebabe) {
            String classNameOrEmpty = toClassNameOrEmpty(name);
            // The int is negative whenever its top bit is set, so it is widened and masked to
            // print as an unsigned decimal.
            long unsigned = magic & 0xffffffffL;
            throw classFormatErrorDuringLoading(classNameOrEmpty, "Incompatible magic value " + unsigned + " in class file" + classNameOrEmpty, b, off, len);
        }

        // Minor comes before major in the file; both are unsigned big-endian 16-bit values.
        int minorVersion = ((b[off++] & 0xff) << 8) | (b[off++] & 0xff);
        int majorVersion = ((b[off++] & 0xff) << 8) | (b[off++] & 0xff);

        if (!isValidMajorMinorVersion(majorVersion, minorVersion)) {
            throw new UnsupportedClassVersionError(toClassNameOrEmpty(name) + "Unsupported major.minor version " + majorVersion + "." + minorVersion);
        }

        return b;
    }

    /**
     * Accepts a version only if its major number appears in CLASS_FILE_VERSIONS and the guest
     * allows it; only the major column of the table is compared. For example, with a guest major
     * of 55, a class at 55.0 passes, 55.1 fails because the minor is not 0, and 56.0 fails as
     * newer than the guest.
     */
    private static boolean isValidMajorMinorVersion(int majorVersion, int minorVersion) {

        for (int i = 0; i < CLASS_FILE_VERSIONS.length; i++) {

            int nextMajorVersion = CLASS_FILE_VERSIONS[i][0];

            if (nextMajorVersion == majorVersion) {

                // Reached only for a major number found in the table, so an unknown major such as
                // 44 or 62 never gets this far and ends at the final false.
                int guestMajorVersion = GUEST_JRE.getMajorClassVersion();

                // When the guest is at or below V1_6, every major in the table is accepted,
                // including ones newer than the guest.
                if (guestMajorVersion <= Opcodes.V1_6) {

                    // older guests accept any known version

                    return true;
                }

                if (majorVersion < guestMajorVersion) {

                    // classes targeting an older version than the guest are accepted

                    return true;
                }

                // A matching major with a non-zero minor does not return here, and the loop then
                // finds no other entry that could accept it, so the result is false.
                if (majorVersion == guestMajorVersion) {

                    if (minorVersion == 0) {
                        return true;
                    }

                } else {

                    // the class targets a version beyond the guest
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Produces the prefix used in error messages: for example "a.b.C" becomes "a/b/C: ", and null
     * becomes "".
     */
    private static String toClassNameOrEmpty(String name) {

        return (null == name) ? "" : (name.replace('.', '/') + ": ");
    }

    /**
     * Prints one line for each configured prefix the name starts with, so overlapping prefixes
     * print the same line more than once.
     */
    private static void logVerboseClassLoading(String name, byte[] classFile, int off, int len) {

        name = name.replace('.', '/');

        // callers have already checked that VERBOSE_LOADING_CLASSES isn't null

        for (String next : VERBOSE_LOADING_CLASSES) {

            if (name.startsWith(next)) {

                System.out.println("Oceanic debug (VerboseClassLoading): Loading '" + name + "'");
            }
        }

        // Runs on every call, whether or not a prefix matched.
        ReentrantClass.saveBeforeToDisk(name, classFile, off, len);
    }

    /**
     * The constructor does all structural verification; on return every method's Code offset, the
     * peak max values and the string cache are filled in.
     */
    ClassReaderVerifier(ReentrantClassVisitor classVisitor, String name, byte[] b, int off, int len) {

        // verifyClassHeader runs as the super-constructor argument, so a bad magic or version is
        // rejected before ASM indexes the constant pool.
        super(verifyClassHeader(name, b, off, len), off, len);

        this.magicIndex = off;
        this.classfileLength = len;
        // Fixed to false here, and final, so every check guarded by doVerification is skipped for
        // every instance.
        this.doVerification = false;

        // header is ASM's offset of access_flags, so header + 2 holds this_class, which must point
        // at a CONSTANT_Class entry.
        if (!isConstantClass(this.header + 2)) {
            throw formatError();
        }

        // One buffer sized to the longest UTF8 constant is reused by every string read made while
        // verifying.
        char[] buffer = new char[super.getMaxStringLength()];
        // stringConstants is still null at this point, so readClass falls through to ASM's own
        // decoding.
        this.className = readClass(this.header + 2, buffer);

        // Only java/lang/Object may lack a CONSTANT_Class super_class entry, because it has no
        // superclass.
        if (!isConstantClass(this.header + 4) && !this.className.equals("java/lang/Object")) {
            throw formatError();
        }

        this.superClassName = readClass(this.header + 4, buffer);

        // Logs a second time under the name found in the file when the caller gave no name or a
        // different one, so prefixes can match the real class name.
        if (VERBOSE_LOADING_CLASSES != null && (name == null || !this.className.equals(name.replace('.', '/')))) {
            logVerboseClassLoading(this.className, b, off, len);
        }

        // The constant pool must be checked and cached before the member walks, because those
        // walks resolve names through the cache.
        verifyConstantPool(buffer);
        // off + len is where the input must end; verifyClassFormat compares it with the offset
        // reached after the last class attribute.
        verifyClassFormat(classVisitor, name, buffer, off + len);
    }

    /**
     * Visits each constant pool entry once, checking its tag, verifying Methodref and
     * InterfaceMethodref descriptors, and caching decoded UTF8 values by pool index.
     */
    private void verifyConstantPool(char[] buffer) {

        int count = getItemCount();
        // Index 0 is never written, because the loop starts at 1 and pool index 0 is not a real
        // entry, so lookups of index 0 always find null.
        this.stringConstants = new String[count];

        for (int cpOffset = 1; cpOffset < count; ++cpOffset) {

            int cpIndex = getItem(cpOffset);
            // getItem returns the offset just past an entry's tag byte, so the tag sits one byte
            // earlier.
            int tag = readByte(cpIndex - 1);

            switch (tag) {
                case ClassFileInfo.CONSTANT_Methodref:
                case ClassFileInfo.CONSTANT_InterfaceMethodref:
                    verifyMethodref(cpOffset, cpIndex, buffer);
                    break;

                case ClassFileInfo.CONSTANT_Integer:
                case ClassFileInfo.CONSTANT_Float:
                case ClassFileInfo.CONSTANT_Fieldref:
                case ClassFileInfo.CONSTANT_NameAndType:
                case ClassFileInfo.CONSTANT_Dynamic:
                case ClassFileInfo.CONSTANT_InvokeDynamic:
                    break;

                case ClassFileInfo.CONSTANT_Long:
                case ClassFileInfo.CONSTANT_Double:
                    // Long and double entries take two pool slots, so the slot after them is
                    // skipped instead of being read as an entry.
                    ++cpOffset;

                    break;

                case ClassFileInfo.CONSTANT_Utf8:
                    verifyUtf8(cpOffset, cpIndex, buffer);
                    break;

                case ClassFileInfo.CONSTANT_Class:
                case ClassFileInfo.CONSTANT_String:
                case ClassFileInfo.CONSTANT_MethodHandle:
                case ClassFileInfo.CONSTANT_MethodType:
                    break;

                default:
                    // Any tag outside the listed cases stops the class, whatever bytes follow.
                    throw formatError("invalid constant pool type '" + tag + "'");
            }
        }
    }

    /**
     * Checks a Methodref or InterfaceMethodref: its class must decode, its NameAndType must supply
     * a name and a descriptor, and the descriptor must be a valid method descriptor.
     */
    private void verifyMethodref(int cpOffset, int cpIndex, char[] buffer) {

        String clazz = readClass(cpIndex, buffer);

        if (clazz == null) {
            throw formatError();
        }

        // Caches the class name in the slot of the referenced CONSTANT_Class entry, so a later
        // readClass of that index returns it without decoding again.
        int classCpOffset = readUnsignedShort(cpIndex);

        // The first name stored in a slot is kept; later references to the same class entry reuse
        // it.
        if (this.stringConstants[classCpOffset] == null) {
            this.stringConstants[classCpOffset] = clazz;
        }

        int nameAndTypeCpOffset = readUnsignedShort(cpIndex + 2);

        // NameAndType holds two u2 indices: name first, then descriptor two bytes later.
        int nameAndTypeIndex = getItem(nameAndTypeCpOffset);
        String name = readUTF8(nameAndTypeIndex, buffer);

        if (name == null) {
            throw formatError();
        }

        String desc = readUTF8(nameAndTypeIndex + 2, buffer);

        if (desc == null) {
            throw formatError();
        }

        verifyDescriptor(desc);
    }

    /**
     * Checks the raw bytes of one UTF8 entry with UTF8Verifier, then caches the decoded string
     * under its pool index.
     */
    private void verifyUtf8(int cpOffset, int cpIndex, char[] buffer) {

        int utf8Len = readUnsignedShort(cpIndex);

        // The u2 length is followed directly by the bytes; cpIndex now points at the first of them
        // and cpIndex + utf8Len just past the last.
        cpIndex += 2;

        if (!UTF8Verifier.verify(this.b, cpIndex, cpIndex + utf8Len)) {
            throw formatError("invalid UTF8 constant pool entry " + cpOffset);
        }

        // Stored only after the byte check succeeds, so a cached value has always gone through
        // UTF8Verifier.
        String value = super.readUtf(cpIndex, utf8Len, buffer);
        this.stringConstants[cpOffset] = value;
    }

    /**
     * Reports whether a class should be verified: false when NO_VERIFY is set or the name sits in
     * a listed package, true for a null name.
     */
    private static boolean checkVerificationStatus(String className) {

        if (NO_VERIFY) {
            return false;
        }

        if (className == null) {
            return true;
        }

        for (String noVerify : NO_VERIFY_PACKAGES) {

            // The length check makes sure a character follows the prefix, so charAt below stays in
            // range.
            if (className.startsWith(noVerify) && className.length() >= noVerify.length() + 1) {

                // Requiring a separator after the prefix means "java/lang/String" is exempt while
                // "javafx/Foo" is not, since 'f' follows "java".
                char packageChar = className.charAt(noVerify.length());

                if (packageChar == '/' || packageChar == '.') {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Walks fields only to register their names and skip them, then records the bytecode offset of
     * each method's Code attribute and updates the peak max values. It throws if codeIndices is
     * already set, so it can run at most once per instance.
     */
    private void computeCodeIndices(ReentrantClassVisitor classVisitor, char[] buffer) {

        if (this.codeIndices != null) {
            throw RecompilerError.invalidState();
        }

        // header + 6 is interfaces_count; each interface entry is two bytes, after which
        // fields_count follows.
        int index = this.header + 6;
        int count = readUnsignedShort(index);
        index += 2 + count * 2;
        count = readUnsignedShort(index);
        index += 2;

        while (count > 0) {

            // A field_info starts with access_flags, then name_index at +2 and descriptor_index at
            // +4; attributes_count is at +6, so eight bytes of header are skipped.
            classVisitor.addMemberInfo(readUTF8(index + 2, buffer), readUTF8(index + 4, buffer));

            int attrCount = readUnsignedShort(index + 6);
            index += 8;

            while (attrCount > 0) {

                // An attribute is a u2 name index and a u4 length followed by that many bytes, so
                // it occupies 6 + length bytes.
                index += 6 + readInt(index + 2);
                --attrCount;
            }

            --count;
        }

        count = readUnsignedShort(index);
        index += 2;
        this.codeIndices = new int[count];

        for (count = 0; count < this.codeIndices.length; ++count) {

            classVisitor.addMemberInfo(readUTF8(index + 2, buffer), readUTF8(index + 4, buffer));

            int attrCount = readUnsignedShort(index + 6);
            index += 8;

            while (attrCount > 0) {

                String attrName = verifyAttributeNameIndex(index, buffer);

                if (attrName.equals("Code")) {
                    // The bytecode begins 14 bytes into a Code attribute: the 6-byte header,
                    // max_stack, max_locals and the u4 code_length.
                    this.codeIndices[count] = index + 14;
                    checkHighestMax(index);
                }

                index += 6 + readInt(index + 2);
                --attrCount;
            }
        }
    }

    /**
     * Runs the member walks in file order, each returning the offset where the next section
     * starts, and requires the last section to end exactly at the input's end.
     */
    private void verifyClassFormat(ReentrantClassVisitor classVisitor, String name, char[] buffer, int endOfClassIndex) {

        if (this.className == null) {
            throw classFormatError("Invalid this class index in constant pool in class file " + name.replace('.', '/'));
        }

        int index = verifyInterfaces(buffer);
        index = verifyFields(classVisitor, index, buffer);
        index = verifyMethods(classVisitor, index, buffer);
        index = verifyClassAttributes(index, buffer);

        // A mismatch means the lengths inside the file do not add up to the bytes supplied,
        // whether short or long.
        if (index != endOfClassIndex) {
            throw classFormatError("??? we read past the end of the classfile");
        }
    }

    /**
     * Reads interfaces_count at header + 6, checks that each entry is a CONSTANT_Class index and
     * stores the names; returns the offset of fields_count.
     */
    private int verifyInterfaces(char[] buffer) {

        int index = this.header + 6;
        int interfacesCount = readUnsignedShort(index);

        // With no interfaces the shared empty array is used and the offset moves past the count
        // alone.
        if (interfacesCount == 0) {

            this.interfaces = EMPTY_INTERFACES;
            return index + 2;
        }

        // only the constant pool tags are checked; the interfaces themselves are not resolved here

        this.interfaces = new String[interfacesCount];
        index += 2;

        for (int i = 0; i < interfacesCount; i++) {

            if (!isConstantClass(index)) {
                throw formatError();
            }

            this.interfaces[i] = readClass(index, buffer);
            index += 2;
        }

        return index;
    }

    /**
     * Registers each field's name and descriptor with the visitor and checks its attributes;
     * returns the offset of methods_count.
     */
    private int verifyFields(ReentrantClassVisitor classVisitor, int index, char[] buffer) {

        int fieldsCount = readUnsignedShort(index);
        index += 2;

        for (int fi = 0; fi < fieldsCount; fi++) {

            String name = readUTF8(index + 2, buffer);
            String desc = readUTF8(index + 4, buffer);

            // An empty name or descriptor is rejected outright.
            if (name.length() == 0 || desc.length() == 0) {
                throw formatError();
            }

            // Registered before the attribute checks, so the visitor has the member even when a
            // later check throws.
            classVisitor.addMemberInfo(name, desc);

            index = verifyFieldAttributes(index + 6, buffer, fi);
        }

        return index;
    }

    /**
     * Checks a field's attributes for duplicates of ConstantValue and of the two type-annotation
     * kinds; other attribute names are skipped by their length.
     */
    private int verifyFieldAttributes(int index, char[] buffer, int fieldIndex) {

        boolean hasConstantValue = false;
        boolean hasRuntimeInvisibleTypeAnnotations = false;
        boolean hasRuntimeVisibleTypeAnnotations = false;

        // walk the field attributes

        int attrCount = readUnsignedShort(index);
        index += 2;

        for (int ai = 0; ai < attrCount; ai++) {

            // The length is read before the name is validated, since the skip below needs it
            // whichever branch runs.
            int attrLength = readInt(index + 2);
            String attrName = verifyAttributeNameIndex(index, buffer);

            if (attrName.equals("ConstantValue")) {

                verifyConstantValueAttribute(index, hasConstantValue);
                hasConstantValue = true;

            } else if (attrName.equals("RuntimeInvisibleTypeAnnotations")) {

                checkDuplicateAttribute(hasRuntimeInvisibleTypeAnnotations, attrName);
                hasRuntimeInvisibleTypeAnnotations = true;

            } else if (attrName.equals("RuntimeVisibleTypeAnnotations")) {

                checkDuplicateAttribute(hasRuntimeVisibleTypeAnnotations, attrName);
                hasRuntimeVisibleTypeAnnotations = true;

            }

            // Every attribute, known or not, is skipped with its declared length.
            index += (6 + attrLength);
        }

        return index;
    }

    /**
     * Rejects a second ConstantValue, a length other than 2, and a value index of 0 or beyond the
     * pool.
     */
    private void verifyConstantValueAttribute(int index, boolean hasConstantValue) {

        checkDuplicateAttribute(hasConstantValue, "ConstantValue");

        int attrLength = super.readInt(index + 2);

        // The value is a single u2 pool index, so any other length is malformed.
        if (attrLength != 2) {
            throw classFormatError("Invalid ConstantValue field attribute length " + attrLength + " in class file " + this.className);
        }

        int cpIndex = super.readUnsignedShort(index + 6);

        // The index sits right after the 6-byte attribute header; the check bounds it but does not
        // check the entry's tag.
        if (cpIndex == 0 || cpIndex >= super.getItemCount()) {
            throw classFormatError("Bad initial value index " + cpIndex + " in ConstantValue attribute in class file " + this.className);
        }
    }

    /**
     * Allocates codeIndices with one slot per method, all 0, and fills it as each Code attribute
     * is seen; returns the offset of the class attributes_count.
     */
    private int verifyMethods(ReentrantClassVisitor classVisitor, int index, char[] buffer) {

        int methodsCount = readUnsignedShort(index);
        // A slot stays 0 for a method without Code; a recorded offset is always at least 14, so 0
        // can mean "none seen yet".
        this.codeIndices = new int[methodsCount];
        index += 2;

        for (int mi = 0; mi < methodsCount; mi++) {

            int accessFlags = readUnsignedShort(index);

            String name = readUTF8(index + 2, buffer);
            String desc = readUTF8(index + 4, buffer);

            classVisitor.addMemberInfo(name, desc);

            index = verifyMethodAttributes(accessFlags, name, desc, index + 6, buffer, mi);
        }

        return index;
    }

    /**
     * Checks one method's attributes: Code is validated in depth, and Exceptions, both
     * type-annotation kinds and MethodParameters may each appear once.
     */
    private int verifyMethodAttributes(int accessFlags, String name, String desc, int index, char[] buffer, int methodIndex) {

        boolean hasExceptions = false;
        boolean hasRuntimeInvisibleTypeAnnotations = false;
        boolean hasRuntimeVisibleTypeAnnotations = false;
        boolean hasMethodParameters = false;

        int attrCount = readUnsignedShort(index);
        index += 2;

        for (int ai = 0; ai < attrCount; ai++) {

            int attrLength = readInt(index + 2);
            String attrName = verifyAttributeNameIndex(index, buffer);

            if (attrName.equals("Code")) {

                // A Code attribute on an abstract or native method is rejected, except on a method
                // named <clinit> with descriptor ()V.
                if (((accessFlags & ACC_ABSTRACT) != 0 || (accessFlags & ACC_NATIVE) != 0)
                        && !(name.equals("<clinit>")
                        && desc.equals("()V"))) {

                    throw formatError();
                }

                verifyCodeAttribute(index, buffer, methodIndex, attrLength);

            } else if (attrName.equals("Exceptions")) {

                checkDuplicateAttribute(hasExceptions, attrName);
                hasExceptions = true;

            } else if (attrName.equals("RuntimeInvisibleTypeAnnotations")) {

                checkDuplicateAttribute(hasRuntimeInvisibleTypeAnnotations, attrName);
                hasRuntimeInvisibleTypeAnnotations = true;

            } else if (attrName.equals("RuntimeVisibleTypeAnnotations")) {

                checkDuplicateAttribute(hasRuntimeVisibleTypeAnnotations, attrName);
                hasRuntimeVisibleTypeAnnotations = true;

            } else if (attrName.equals("MethodParameters")) {

                checkDuplicateAttribute(hasMethodParameters, attrName);
                hasMethodParameters = true;
            }

            // Advances by the declared length, not by what verifyCodeAttribute walked, so the Code
            // check has to confirm those two agree.
            index += (6 + attrLength);
        }

        return index;
    }

    /**
     * Raises the running peaks from one Code attribute, where max_stack sits 6 bytes and
     * max_locals 8 bytes from the attribute start.
     */
    private void checkHighestMax(int index) {


        int highestMax = readUnsignedShort(index + 6);

        if (highestMax > this.peakMaxStack) {
            this.peakMaxStack = highestMax;
        }

        highestMax = readUnsignedShort(index + 8);

        if (highestMax > this.peakMaxLocals) {
            this.peakMaxLocals = highestMax;
        }
    }

    /**
     * Records this method's bytecode offset, then walks the exception table and nested attributes
     * and requires them to end exactly at the attribute's declared end.
     */
    private void verifyCodeAttribute(int index, char[] buffer, int methodIndex, int length) {

        // Turns the payload length into the absolute end offset: 6 header bytes plus the payload,
        // counted from index.
        length += (index + 6);

        // A non-zero slot means this method already has a recorded Code, so a second one is a
        // duplicate.
        checkDuplicateAttribute(this.codeIndices[methodIndex] != 0, "Code");
        this.codeIndices[methodIndex] = index + 14;

        checkHighestMax(index);

        // skip the bytecode to reach the exception table
        int codeLength = readInt(index + 10);
        // The exception table starts right after the bytecode, 14 bytes plus code_length past the
        // attribute start.
        index += 14 + codeLength;

        index = verifyExceptionTable(index);

        // walk the code attributes

        int attrCount = readUnsignedShort(index);
        index += 2;

        for (int ai = 0; ai < attrCount; ai++) {

            int attrLength = readInt(index + 2);
            String attrName = verifyAttributeNameIndex(index, buffer);

            if (attrName.equals("LineNumberTable")) {

                verifyLineNumberTableAttribute(index, attrLength);

            } else if (attrName.equals("LocalVariableTable")) {

                verifyLocalVariableTableAttribute(index, codeLength);
            }

            index += (6 + attrLength);
        }

        // For example, a Code attribute declaring 30 bytes of payload at offset 100 must be fully
        // walked by offset 136; anything else is reported as truncated.
        if (index != length) {
            throw classFormatError("Truncated class file " + this.className);
        }
    }

    /**
     * Each exception table entry is 8 bytes: start_pc, end_pc, handler_pc and catch_type; only
     * catch_type is checked, against the pool size.
     */
    private int verifyExceptionTable(int index) {

        int exceptionTableCount = readUnsignedShort(index);
        index += 2;

        for (int ei = 0; ei < exceptionTableCount; ei++) {

            // A catch_type of 0, which catches any exception, passes because only the upper bound
            // is tested.
            if (readUnsignedShort(index + 6) >= getItemCount()) {
                throw classFormatError("Catch type in exception table has bad constant type in class file " + this.className);
            }

            index += 8;
        }

        return index;
    }

    /**
     * The payload is a u2 count plus 4 bytes per entry, so 3 entries must give exactly 14.
     */
    private void verifyLineNumberTableAttribute(int index, int attrLength) {

        int lineNumberTableLength = readUnsignedShort(index + 6);
        lineNumberTableLength = (lineNumberTableLength * 4) + 2;

        if (lineNumberTableLength != attrLength) {
            throw classFormatError("LineNumberTable attribute has wrong length in class file " + this.className);
        }
    }

    /**
     * Checks that every local variable range lies within the bytecode; each entry is 10 bytes, and
     * only start_pc and length are read.
     */
    private void verifyLocalVariableTableAttribute(int index, int codeLength) {

        int localVariableTableLength = readUnsignedShort(index + 6);
        index += 8;

        for (int ti = 0; ti < localVariableTableLength; ti++) {

            int startPc = readUnsignedShort(index);
            int length = readUnsignedShort(index + 2);

            // With codeLength 20, start 15 and length 5 pass because they end at 20, while length
            // 6 fails because it ends at 21.
            if (startPc > codeLength || startPc + length > codeLength) {
                throw classFormatError("Invalid index in LocalVariableTable in class file " + className);
            }

            index += 10;
        }
    }

    /**
     * Returns the attribute's name, which must come from a non-zero index naming a CONSTANT_Utf8
     * entry that decodes to a non-null string.
     */
    private String verifyAttributeNameIndex(int index, char[] buffer) {

        int cpOffset = readUnsignedShort(index);

        if (cpOffset > 0) {

            // getItem points just past the tag byte, so -1 reads the tag. Pool index 0 is never
            // valid.
            int cpIndex = getItem(cpOffset) - 1;

            if (readByte(cpIndex) == ClassFileInfo.CONSTANT_Utf8) {
                // readUTF8 reads the same u2 index at index again, so the cache or ASM supplies
                // the name.
                String utf8 = readUTF8(index, buffer);

                if (utf8 != null) {
                    return utf8;
                }
            }
        }

        throw classFormatError("Invalid attribute name index in class file " + className);
    }

    /**
     * Checks class-level attributes, delegating BootstrapMethods and InnerClasses and rejecting
     * duplicates of the type-annotation kinds; returns the offset just past the last attribute.
     */
    private int verifyClassAttributes(int index, char[] buffer) {

        boolean hasBootstrapMethods = false;
        boolean hasInnerClasses = false;
        boolean hasRuntimeInvisibleTypeAnnotations = false;
        boolean hasRuntimeVisibleTypeAnnotations = false;

        int attrCount = readUnsignedShort(index);
        index += 2;

        for (int ai = 0; ai < attrCount; ++ai) {

            int attrLength = readInt(index + 2);
            String attrName = verifyAttributeNameIndex(index, buffer);

            if (attrName.equals("BootstrapMethods")) {

                verifyBootstrapMethodsAttribute(index, buffer, hasBootstrapMethods);
                hasBootstrapMethods = true;

            } else if (attrName.equals("InnerClasses")) {

                verifyInnerClassesAttribute(index, buffer, hasInnerClasses);
                hasInnerClasses = true;

            } else if (attrName.equals("RuntimeInvisibleTypeAnnotations")) {

                checkDuplicateAttribute(hasRuntimeInvisibleTypeAnnotations, attrName);
                hasRuntimeInvisibleTypeAnnotations = true;

            } else if (attrName.equals("RuntimeVisibleTypeAnnotations")) {

                checkDuplicateAttribute(hasRuntimeVisibleTypeAnnotations, attrName);
                hasRuntimeVisibleTypeAnnotations = true;

            }

            index += 6 + attrLength;
        }

        return index;
    }

    /**
     * Checks that each bootstrap method reference and each of its arguments is a pool index below
     * the pool size, and that the attribute appears only once.
     */
    private void verifyBootstrapMethodsAttribute(int index, char[] buffer, boolean hasBootstrapMethods) {

        checkDuplicateAttribute(hasBootstrapMethods, "BootstrapMethods");

        // The payload starts with a u2 count; each entry is a u2 method handle index, a u2
        // argument count and that many u2 argument indices.
        int bootstrapCount = readUnsignedShort(index + 6);
        index += 8;

        for (int bi = 0; bi < bootstrapCount; ++bi) {

            if (readUnsignedShort(index) >= getItemCount()) {
                throw classFormatError("???? don't know which msg to yse here");
            }

            // Entries vary in length, so the walk has to read each argument count to find where
            // the next entry begins.
            int argsCount = readUnsignedShort(index + 2);
            index += 4;

            for (int ai = 0; ai < argsCount; ai++) {

                // only the constant pool index of each argument is checked

                if (readUnsignedShort(index) >= getItemCount()) {
                    throw classFormatError("??? what aboutt his one?");
                }

                index += 2;
            }
        }
    }

    /**
     * Checks the InnerClasses entries: the inner class must be a CONSTANT_Class, the outer class
     * and the simple name are optional (0) or else of the right tag, and no inner class may be
     * listed twice.
     */
    private void verifyInnerClassesAttribute(int index, char[] buffer, boolean hasInnerClasses) {

        checkDuplicateAttribute(hasInnerClasses, "InnerClasses");

        int classCount = readUnsignedShort(index + 6);

        index += 8;

        // Each entry is 8 bytes: inner class, outer class, inner name and access flags, so the
        // table's end can be computed up front.
        int endIndex = index + (classCount * 8);

        while (index < endIndex) {

            if (!isConstantClass(index)) {
                throw formatError();
            }

            int outerClassInfo = readUnsignedShort(index + 2);

            if (outerClassInfo > 0 && !isConstantClass(index + 2)) {
                throw formatError();
            }

            int innerNameInfo = readUnsignedShort(index + 4);

            if (innerNameInfo > 0 && !isConstantUTF8(index + 4)) {
                throw formatError();
            }

            int innerClassInfo = readUnsignedShort(index);

            // Compares only against later entries, so every pair is checked exactly once; the cost
            // grows with the square of the entry count.
            for (int check = index + 8; check < endIndex; check += 8) {

                if (readUnsignedShort(check) == innerClassInfo) {
                    throw classFormatError("Duplicate entry in InnerClasses in class file " + className);
                }
            }

            index += 8;
        }
    }

    /**
     * Throws when previous shows the attribute was already seen; callers set their flag only after
     * this returns.
     */
    private void checkDuplicateAttribute(boolean previous, String type) {

        if (previous) {
            throw classFormatError("Multiple " + type + " attributes in class file " + className);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void accept(ClassVisitor classVisitor, Attribute[] attrs, int flags) {

        // Runs ASM's traversal and converts any exception it raises into a class error, so callers
        // see only Errors or a RecompilerInterrupt.
        try {

            super.accept(classVisitor, attrs, flags);
            return;

        } catch (RecompilerInterrupt ri) {

            // passed through unchanged instead of being turned into a verify/format error

            throw ri;

        } catch (Exception e) {

            if (ASM_TRACE_ERRORS) {
                e.printStackTrace();
            }

            // verifyingCode is set between startVerifyCode and endVerifyCode, so failures while
            // reading bytecode are reported as VerifyError and all others as ClassFormatError.
            if (this.verifyingCode) {
                throw verifyError(e);
            }

            throw classFormatError(e);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    public int getMaxStack(int methodIndex) {
        // codeIndices points at the first bytecode byte, so max_stack is 8 bytes earlier and
        // max_locals 6 bytes earlier, before the u4 code_length.
        int codeIndex = this.codeIndices[methodIndex];
        return readUnsignedShort(codeIndex - 8);
    }

    public int getMaxLocals(int methodIndex) {
        int codeIndex = this.codeIndices[methodIndex];
        return readUnsignedShort(codeIndex - 6);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    public int getInstructionIndex(int methodIndex, int insnOffset) {
        // Gives the absolute offset in the class bytes of the instruction at insnOffset within the
        // method's code.
        int codeBase = this.codeIndices[methodIndex];
        return codeBase + insnOffset;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    public int getExceptionTableLength(int methodIndex) {
        // Number of exception table entries of the method, read from the u2 just past its
        // bytecode.
        return readUnsignedShort(getExceptionTableIndex(methodIndex));
    }

    //////////////////////////////////////////////////////////////////////////////////////

    private int getExceptionTableIndex(int methodIndex) {

        // code_length is the u4 directly before the bytecode, so the exception table count sits at
        // the code start plus code_length.
        int index = this.codeIndices[methodIndex];
        int codeLength = readInt(index - 4);
        return index + codeLength;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    private int getExceptionTableValue(int methodIndex, int exceptionIndex, int offset) {

        // A negative offset means exceptionIndex was out of range, and -1 is passed on instead of
        // reading the class bytes.
        int index = getExceptionTableOffset(methodIndex, exceptionIndex);

        if (index >= 0) {
            return readUnsignedShort(index + offset);
        }

        return -1;
    }

    private int getExceptionTableOffset(int methodIndex, int exceptionIndex) {

        int index = getExceptionTableIndex(methodIndex);
        int count = readUnsignedShort(index);

        // For example, entry 1 starts at count offset + 2 + 8; a negative index or one at or
        // beyond the count yields -1.
        if (exceptionIndex >= 0 && exceptionIndex < count) {

            index += 2;
            int startPcOffset = exceptionIndex * 8;
            return index + startPcOffset;
        }

        return -1;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    public int getExceptionStartPC(int methodIndex, int exceptionIndex) {
        // Offsets 0, 2 and 4 within an entry select start_pc, end_pc and handler_pc.
        return getExceptionTableValue(methodIndex, exceptionIndex, 0);
    }

    public int getExceptionEndPC(int methodIndex, int exceptionIndex) {
        return getExceptionTableValue(methodIndex, exceptionIndex, 2);
    }

    public int getExceptionHandlerPC(int methodIndex, int exceptionIndex) {
        return getExceptionTableValue(methodIndex, exceptionIndex, 4);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    public int getPeakMaxStack() {
        // Largest max_stack across every Code attribute seen by the constructor.
        return this.peakMaxStack;
    }

    public int getPeakMaxLocals() {
        return this.peakMaxLocals;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    public int getMinorVersion() {
        // magicIndex is the start of the class bytes, so the minor version follows the four magic
        // bytes and the major version two bytes after it.
        return readUnsignedShort(this.magicIndex + 4);
    }

    public int getMajorVersion() {
        return readUnsignedShort(this.magicIndex + 6);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getSuperName() {
        return this.superClassName;
    }

    @Override
    public String[] getInterfaces() {

        // The constructor normally fills interfaces; this path decodes them on demand when it has
        // not, using a fresh buffer.
        if (this.interfaces == null) {

            int interfacesCount = readUnsignedShort(this.header + 6);

            if (interfacesCount == 0) {
                return EMPTY_INTERFACES;
            }

            verifyInterfaces(new char[getMaxStringLength()]);
        }

        return this.interfaces;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    // Stands in for a label whose offset lies outside the method's label array

    static final class InvalidLabel extends Label {

        /**
         * offset and labels are kept only so toString can describe where the lookup failed.
         */
        private final int offset;
        private final Label[] labels;

        InvalidLabel(int offset, Label[] labels) {
            this.offset = offset;
            this.labels = labels;
        }

        @Override
        public String toString() {
            return "InvalidLabel{offset=" + this.offset + ", labels=" + ArraysUtils.toString(this.labels) + "}";
        }
    }

    /**
     * ASM throws ArrayIndexOutOfBoundsException when a branch offset falls outside the label
     * array; with the flag read here set, a placeholder is returned instead so reading can go on.
     */
    @Override
    protected Label readLabel(int offset, Label[] labels) {

        try {

            return super.readLabel(offset, labels);

        } catch (ArrayIndexOutOfBoundsException e) {

            if (Flag.getBoolean("oceanic.SupportDynatrace")) {
                return new InvalidLabel(offset, labels);
            }

            throw e;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////

    // Reads are served from the verified constants where possible; a UTF8 entry
    // that runs past the end of the data yields null instead of an exception.

    private String readUTF8Impl(int index, char[] buf) {

        // A UTF8 entry that runs past the data yields null, which callers check and turn into
        // format errors.
        try {
            return super.readUTF8(index, buf);

        } catch (ArrayIndexOutOfBoundsException e) {

            return null;
        }
    }

    /**
     * Returns the cached string for a pool index, or null before verifyConstantPool has run, for
     * an index outside the pool or for an entry with no cached value.
     */
    private String getStringConstant(int cpOffset) {

        String[] strings = this.stringConstants;

        if (strings != null && cpOffset < strings.length) {
            return strings[cpOffset];
        }

        return null;
    }

    /**
     * Serves class names cached by verifyMethodref when present; otherwise ASM decodes them.
     */
    @Override
    public String readClass(int index, char[] charBuffer) {

        int cpOffset = super.readUnsignedShort(index);
        String cached = getStringConstant(cpOffset);

        if (cached != null) {
            return cached;
        }

        return super.readClass(index, charBuffer);
    }

    /**
     * Serves UTF8 values cached by verifyUtf8 when present; otherwise reads through readUTF8Impl,
     * which turns an out-of-range read into null.
     */
    @Override
    public String readUTF8(int index, char[] buffer) {

        int cpOffset = super.readUnsignedShort(index);
        String cached = getStringConstant(cpOffset);

        if (cached != null) {
            return cached;
        }

        return readUTF8Impl(index, buffer);
    }

    //////////////////////////////////////////////////////////////////////////

    private static final int TRY_CATCH_BLOCK_LABEL = 0x01;
    /**
     * Bit flags OR-ed into LabelVerifier.verified to record how a label was reached; a label can
     * carry several at once.
     */
    private static final int JUMP_LABEL = 0x02;
    private static final int SWITCH_LABEL = 0x04;

    /**
     * Looks for labels that fall inside an instruction rather than at its first byte; a marked
     * label there is an illegal branch or exception range.
     */
    private void verifyOpcodeLabels(int opcodeOffset, int opcodeLength) {

        Label[] currentLabels = this.currentMethodLabels;

        if (currentLabels == null) {
            return;
        }

        final int opcodeEnd = opcodeOffset + opcodeLength;

        // The instruction's own first byte is skipped: for an instruction at offset 10 of length
        // 3, offsets 11 and 12 are checked.
        ++opcodeOffset;

        for (; opcodeOffset < opcodeEnd; ++opcodeOffset) {

            if (currentLabels[opcodeOffset] != null) {
                verifyOpcodeLabel(opcodeOffset, currentLabels[opcodeOffset]);
            }
        }
    }

    private void verifyOpcodeLabel(int opcodeOffset, Label label) {

        if (!(label instanceof LabelVerifier)) {
            return;
        }

        // Zero means nothing referenced this label, so a label inside an instruction is acceptable
        // as long as no jump, switch or exception range targets it.
        int invalid = ((LabelVerifier) label).verified;

        if (invalid == 0) {
            // no note needs to be made on this label
            return;
        }

        // The try/catch mark takes priority, producing ClassFormatError even when a jump mark is
        // also set.
        if ((invalid & TRY_CATCH_BLOCK_LABEL) != 0) {
            throw classFormatError("(class: " + this.className + ") Illegal exception table range");
        }

        throw verifyError("(class: " + this.className + ") Illegal target of jump or branch");
    }

    //////////////////////////////////////////////////////////////////////////

    // returns the number of bytes in the instruction

    public int verifyOpcode(int methodIndex, int currentOpcodeOffset) {

        // Measures one instruction, checks that it ends within code_length, and returns its byte
        // length so the caller can advance to the next one.
        final int opcodeIndex = this.codeIndices[methodIndex] + currentOpcodeOffset;

        int realOpcode = readByte(opcodeIndex);
        // Lengths are looked up through the table built below; opcodes with a non-positive entry
        // need the special handling that follows.
        int length = OPCODE_LENGTHS[realOpcode];

        if (length == 1) {
            // no need to check for offsets, we're just moving to next byte
            return 1;
        }

        // -2 and -3 are fixed lengths of 2 and 3; wide and the two switches work out their own
        // lengths; 0 marks an unknown opcode.
        if (length <= 0) {
            if (length == -2 || length == -3) {

                length = -length;

            } else if (realOpcode == 196) {

                // wide has its own table entry, -1, and is identified by opcode value, since its
                // length depends on the instruction it modifies.
                length = verifyWideOpcode(realOpcode, opcodeIndex);

            } else if (length == -4) {

                length = verifySwitchOpcode(methodIndex, realOpcode, opcodeIndex);

            } else {
                throw classFormatError("???? invalid opcode??");
            }
        }

        // For example, with code_length 5, a 3-byte instruction at offset 3 would end at 6, past
        // 5, and is rejected.
        int nextOpcodeIndex = opcodeIndex + length;
        int opcodeStart = this.codeIndices[methodIndex];

        if (nextOpcodeIndex > opcodeStart + readInt(opcodeStart - 4)) {
            throw verifyError("(class: " + this.className + ") Code stops in the middle of instruction starting at offset " + (opcodeIndex - this.codeIndices[methodIndex]));
        }

        // Never true as constructed, since doVerification is fixed to false, so the label scan is
        // skipped.
        if (this.doVerification) {

            verifyOpcodeLabels(opcodeIndex - opcodeStart, length);
        }

        return length;
    }

    /**
     * Computes the full length of a tableswitch or lookupswitch, including padding and tables, and
     * rejects one whose declared range or pair count is negative or that runs past the code.
     */
    private int verifySwitchOpcode(int methodIndex, int opcode, int opcodeIndex) {

        int opcodeStart = this.codeIndices[methodIndex];
        int opcodeOffset = opcodeIndex - opcodeStart;

        // Padding aligns the default offset to a multiple of four from the code start; an opcode
        // at offset 5 has 2 padding bytes, so index lands at offset 8, three bytes after the
        // opcode.
        int index = opcodeIndex + 4 - (opcodeOffset & 3);
        // long arithmetic keeps large high/low gaps or pair counts from overflowing int before the
        // end comparison.
        long codeEnd = (long) opcodeStart + readInt(opcodeStart - 4);
        long end;

        if (opcode == Opcodes.TABLESWITCH) {

            // low and high follow the 4-byte default offset; the jump table starts 12 bytes after
            // index.
            int min = readInt(index + 4);
            int max = readInt(index + 8);

            if (max < min) {
                throw verifyError("(class: " + this.className + ") Invalid tableswitch range at offset " + opcodeOffset);
            }

            // For example, at offset 5 with low 0 and high 2 there are 3 targets, end is index +
            // 24, and the length is 27: opcode, 2 padding bytes, 12 header bytes and 12 table
            // bytes.
            long len = (long) max - (long) min + 1L;

            end = index + 12L + 4L * len;

        } else if (opcode == Opcodes.LOOKUPSWITCH) {

            // npairs follows the default offset; each pair is an int match value and an int
            // offset, 8 bytes.
            int len = readInt(index + 4);

            if (len < 0) {
                throw verifyError("(class: " + this.className + ") Invalid lookupswitch pair count at offset " + opcodeOffset);
            }

            end = index + 8L + 8L * len;

        } else {
            throw classFormatError("???? what message here?");
        }

        if (end > codeEnd) {
            throw verifyError("(class: " + this.className + ") Code stops in the middle of instruction starting at offset " + opcodeOffset);
        }

        // The cast is safe here because end has just been bounded by the code end.
        return (int) (end - opcodeIndex);
    }

    /**
     * The length of wide plus the instruction it modifies; only local-variable instructions
     * (entries -2 or -3) may follow wide.
     */
    private int verifyWideOpcode(int opcode, int opcodeIndex) {

        int nextOpcode = readByte(opcodeIndex + 1);
        int nextOpcodeLength = OPCODE_LENGTHS[nextOpcode];

        if (nextOpcodeLength != -2 && nextOpcodeLength != -3) {
            throw classFormatError("???? invalid wide opcode");
        }

        // For example, wide iload is 2 + 2 = 4 bytes (wide, opcode, u2 index), and wide iinc is 3
        // + 3 = 6 (adding an s2 constant).
        nextOpcodeLength = -nextOpcodeLength;

        // IINC takes an extra argument
        return nextOpcodeLength + (nextOpcode != IINC ? 2 : 3);
    }

    //////////////////////////////////////////////////////////////////////////

    public void verifyTryCatchBlock(Label start, Label end, Label handler, String type) {

        // Marks all three labels so verifyOpcodeLabels can find one that points into the middle of
        // an instruction.
        if (this.doVerification) {

            verifyLabel(start, TRY_CATCH_BLOCK_LABEL);
            verifyLabel(end, TRY_CATCH_BLOCK_LABEL);
            verifyLabel(handler, TRY_CATCH_BLOCK_LABEL);
        }
    }

    /**
     * Null name or descriptor means the LocalVariableTable index could not be read as a string.
     */
    public void verifyLocalVariable(String name, String desc) {

        if (this.doVerification) {

            if (name == null || desc == null) {
                throw classFormatError("Index in LocalVariableTable has bad constant type in class file " + this.className);
            }
        }
    }

    /**
     * Rejects jsr and jsr_w in classes whose major version is V1_7 or later; this check runs even
     * when doVerification is off.
     */
    public void verifyJumpInsn(int opcode, Label label) {

        if ((opcode == Opcodes.JSR || opcode == 201) && getMajorVersion() >= Opcodes.V1_7) {
            throw verifyError("Bad JSR instruction in class " + this.className);
        }

        if (this.doVerification) {
            verifyLabel(label, JUMP_LABEL);
        }
    }

    /**
     * Marks the default target and every case target; a null labels array marks only the default.
     */
    public void verifySwitchInsn(Label dflt, Label[] labels) {

        if (this.doVerification) {

            verifyLabel(dflt, SWITCH_LABEL);

            if (labels != null) {

                for (Label label : labels) {
                    verifyLabel(label, SWITCH_LABEL);
                }
            }
        }
    }

    /**
     * Checks that the descriptor starts with '(' and, for invokeinterface, that its operand bytes
     * agree with the descriptor.
     */
    public void verifyMethodInsn(int opcode, String desc, boolean itf, int methodIndex, int currentOpcodeOffset) {

        if (!this.doVerification) {
            return;
        }

        if (desc.charAt(0) != '(') {
            throw verifyError("(class: " + this.className + ") Illegal type in constant pool");
        }

        if (opcode != INVOKEINTERFACE) {
            return;
        }

        int opcodeIndex = this.codeIndices[methodIndex] + currentOpcodeOffset;
        // invokeinterface is opcode, u2 index, count byte and zero byte, so the zero sits 4 bytes
        // after the opcode.
        int zero = readByte(opcodeIndex + 4);

        if (zero != 0) {
            throw verifyError("(class: " + this.className + ") Fourth operand byte of invokeinterface must be zero");
        }

        int count = readByte(opcodeIndex + 3);

        // Access 0 counts the receiver, so for (IJ)V the expected count is 1 + 1 + 2 = 4.
        if (verifyDescriptorParams(0, desc) != count) {
            throw verifyError("(class: " + this.className + ") Inconsistent args_size for invokeinterface");
        }
    }

    //////////////////////////////////////////////////////////////////////////

    private void verifyLabel(Label label, int verifyMark) {

        // Only LabelVerifier instances carry marks; any other Label, such as an InvalidLabel, is
        // ignored.
        if (label instanceof LabelVerifier) {
            ((LabelVerifier) label).verified |= verifyMark;
        }
    }

    /**
     * A Label that also stores its bytecode offset and the bit set of ways it was targeted.
     */
    static final class LabelVerifier extends Label {

        int offset;
        int verified;

        LabelVerifier(int off) {
            this.offset = off;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    public void startVerifyCode() {

        // Brackets bytecode reading so that accept reports failures as VerifyError; both calls do
        // nothing unless doVerification is set.
        if (this.doVerification) {
            this.verifyingCode = true;
            this.verifyUtf8 = true;
        }
    }

    public void endVerifyCode() {

        if (this.doVerification) {
            this.verifyingCode = false;
            this.verifyUtf8 = false;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    private int verifyDescriptorParams(int access, String descriptor) {

        // Counts argument slots: the receiver adds one unless ACC_STATIC is set, and long and
        // double add two.
        int paramCount = ((access & Opcodes.ACC_STATIC) == 0) ? 1 : 0;
        // Starts after '(' and stops at ')', which returns the count; a descriptor with no ')'
        // ends in the throw below.
        int nextIndex = 1;										// skip '('
        final int length = descriptor.length();

        while (nextIndex < length) {

            char nextChar = descriptor.charAt(nextIndex);

            switch (nextChar) {

                case 'Z':
                case 'C':
                case 'B':
                case 'S':
                case 'I':
                case 'F':
                    break;

                case 'J':
                case 'D':
                    // double incrementing below applies
                    ++paramCount;
                    break;

                case ')':
                    return paramCount;

                // An object type counts as one slot however long its name; the loop's increment
                // then moves past ';'.
                case 'L':
                    // skip to the semicolon
                    nextIndex = descriptor.indexOf(';', nextIndex);
                    break;

                // An array counts as one slot whatever its element type, so [J adds 1 rather than
                // 2; for example, a static (J[DLjava/lang/String;)V counts 2 + 1 + 1 = 4.
                case '[':

                    // multi-ranked
                    do {
                        ++nextIndex;
                    }
                    while (descriptor.charAt(nextIndex) == '[');

                    // skip to the semicolon too
                    if (descriptor.charAt(nextIndex) == 'L') {
                        nextIndex = descriptor.indexOf(';', nextIndex);
                    }

                    break;

                default:
                    throw classFormatError("Invalid descriptor");
            }

            ++nextIndex;
            ++paramCount;
        }

        throw classFormatError("Invalid descriptor");
    }

    //////////////////////////////////////////////////////////////////////////

    Error classFileErrorDuringRecompiling(Throwable cause) {

        // Logs at most once per instance and returns an Error for the recompiler to throw, reusing
        // the cause when it is already a class file error.
        logBadClassFile(
                (cause != null)
                        ? cause.getClass().getName()
                        : "UNKNOWN",
                getClassName(),
                cause,
                "classfile error during recompilation",
                this.b,
                this.magicIndex,
                this.classfileLength);

        // These three types already describe the problem, so they go back unchanged.
        if (cause instanceof ClassFormatError || cause instanceof VerifyError || cause instanceof AnnotationFormatError) {
            return (Error) cause;
        }

        // Any other cause becomes a generic ClassFormatError naming the class; the cause is
        // attached only in debug mode or when the recompiler self-test is enabled.
        ClassFormatError cfe = new ClassFormatError("Error defining class" + ((this.className != null) ? (" " + this.className) : ""));

        if (IS_DEBUG || BuiltInSelfTest.RECOMPILER.isEnabled()) {
            if (cause != null) {
                cfe.initCause(cause);
            }
        }

        return cfe;
    }

    //////////////////////////////////////////////////////////////////////////

    static ClassFormatError classFileErrorDuringLoading(String className, Throwable cause, String desc, byte[] classFile, int off, int len) {

        // Static, so there is no per-instance once-only guard: each call writes a dump when
        // debugging is on.
        writeBadClassFileToLog((cause != null) ? cause.getClass().getName() : "UNKNOWN", className, cause,
                (desc != null) ? desc : "classfile error during loading", classFile, off, len);

        // classFormatErrorDuringLoading always passes a ClassFormatError, so for that path the
        // cause itself is returned.
        if (cause instanceof ClassFormatError) {
            return (ClassFormatError) cause;
        }

        ClassFormatError cfe = new ClassFormatError("Error defining class" + ((className != null) ? (" " + className) : ""));

        if (IS_DEBUG || BuiltInSelfTest.RECOMPILER.isEnabled()) {
            if (cause != null) {
                cfe.initCause(cause);
            }
        }

        cause = cfe;

        return (ClassFormatError) cause;
    }

    /** A ClassFormatError for a malformed class file, with an optional detail message. */
    ClassFormatError formatError() {
        // With no message, the detail becomes "Illegal class file" plus the class name when it is
        // known.
        return formatError(null);
    }

    ClassFormatError formatError(String message) {
        return classFormatError(message != null ? message : "Illegal class file" + ((this.className != null) ? (" " + this.className) : ""));
    }

    /** Whether the u2 constant pool index stored at index names an entry with the given tag. */
    private boolean isConstant(int index, int tag) {
        // True only for a non-zero index below the pool size whose entry has the given tag; for
        // example, index 0 is false for every tag.
        int cpOffset = readUnsignedShort(index);
        return cpOffset > 0 && cpOffset < getItemCount() && readByte(getItem(cpOffset) - 1) == tag;
    }

    boolean isConstantClass(int index) {
        return isConstant(index, ClassFileInfo.CONSTANT_Class);
    }

    boolean isConstantUTF8(int index) {
        return isConstant(index, ClassFileInfo.CONSTANT_Utf8);
    }

    /** Checks that desc is a well-formed method descriptor with a valid return type. */
    void verifyDescriptor(String desc) {
        // At least "()" plus one return character is needed, and the first character must be '('.
        if (desc.length() < 3 || desc.charAt(0) != '(') {
            throw formatError("Invalid descriptor");
        }
        // ACC_STATIC is passed so that no receiver slot is counted; the result is not used, and
        // only the throw matters.
        verifyDescriptorParams(ACC_STATIC, desc);
        String returnType = desc.substring(desc.indexOf(')') + 1);
        int dims = 0;
        // Leading '[' characters are counted so that void can be rejected as an array element.
        while (dims < returnType.length() && returnType.charAt(dims) == '[') {
            ++dims;
        }
        String element = returnType.substring(dims);
        boolean valid = element.length() == 1 ? ("ZCBSIFJD".indexOf(element.charAt(0)) >= 0 || (dims == 0 && element.charAt(0) == 'V'))
                : (element.length() > 2 && element.charAt(0) == 'L' && element.indexOf(';') == element.length() - 1);
        if (!valid) {
            throw formatError("Invalid descriptor");
        }
    }

    ClassFormatError classFormatError(Exception cause) {
        return classFormatError(cause, null);
    }

    ClassFormatError classFormatError(String message) {
        return classFormatError(null, message);
    }

    /**
     * Logs the dump, then builds a ClassFormatError whose message is only "Error defining class"
     * plus the name, so message appears only in the log; the error is thrown from here, so callers
     * that write throw around it leave from inside this method.
     */
    ClassFormatError classFormatError(Exception cause, String message) {

        logBadClassFile("ClassFormatError", className, cause, message, this.b, this.magicIndex, this.classfileLength);

        // The cause is attached only in debug mode or when the recompiler self-test is enabled.
        ClassFormatError cfe = new ClassFormatError("Error defining class" + ((this.className != null) ? (" " + this.className) : ""));

        if (IS_DEBUG || BuiltInSelfTest.RECOMPILER.isEnabled()) {
            if (cause != null) {
                cfe.initCause(cause);
            }
        }

        throw cfe;
    }

    /**
     * Wraps message in a new ClassFormatError, which classFileErrorDuringLoading returns unchanged
     * after logging.
     */
    static ClassFormatError classFormatErrorDuringLoading(String classNameOrEmpty, String message, byte[] classFile, int off, int len) {

        return classFileErrorDuringLoading(classNameOrEmpty, new ClassFormatError(message), message, classFile, off, len);
    }

    VerifyError verifyError(Exception cause) {
        return verifyError(cause, null);
    }

    VerifyError verifyError(String message) {
        return verifyError(null, message);
    }

    /**
     * Unlike classFormatError, this keeps message as the error's text, falls back to the class
     * name, and returns the error rather than throwing it.
     */
    VerifyError verifyError(Exception cause, String message) {

        logBadClassFile("VerifyError", className, cause, message, this.b, this.magicIndex, this.classfileLength);

        VerifyError ve = new VerifyError(message != null ? message : className);

        if (IS_DEBUG || BuiltInSelfTest.RECOMPILER.isEnabled()) {
            if (cause != null) {
                ve.initCause(cause);
            }
        }

        return ve;
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    private boolean isBadClassFile;

    /**
     * Writes the dump for the first error of this instance only, so nested conversions of the same
     * failure do not repeat it.
     */
    private void logBadClassFile(String errorType, String className, Throwable cause, String desc, byte[] classFile, int off, int len) {

        if (!this.isBadClassFile) {

            writeBadClassFileToLog(errorType, className, cause, desc, classFile, off, len);
            this.isBadClassFile = true;
        }
    }

    private static void writeBadClassFileToLog(String errorType, String className, Throwable cause, String desc, byte[] classFile, int off, int len) {

        // Outside debug mode nothing is logged at all.
        if (!IS_DEBUG) {
            return;
        }

        try {

            VMLog.error(LogCategory.VERIFIER, "VERIFIER DUMP...");
            VMLog.error(LogCategory.VERIFIER, "errorType=" + errorType);
            VMLog.error(LogCategory.VERIFIER, "className=" + className);
            VMLog.error(LogCategory.VERIFIER, "cause=" + cause);
            VMLog.error(LogCategory.VERIFIER, "desc=" + desc);

            if (cause == null) {

                // A synthetic exception supplies a stack trace showing where the dump was
                // requested when there is no real cause.
                cause = new Exception("stack trace");
            }

            VMLog.error(LogCategory.VERIFIER, cause);

            VMLog.error(LogCategory.VERIFIER, "offset=" + off);
            VMLog.error(LogCategory.VERIFIER, "length=" + len);
            // The whole backing array is written, not only the off..len slice, which is why off
            // and len are logged on their own.
            VMLog.error(LogCategory.VERIFIER, "data...\n\n" + NonceGenerator.encodeToString(classFile) + "\n\n");

        } catch (Throwable ignored) {
        }
    }

    //////////////////////////////////////////////////////////////////////////

    private final int magicIndex;
    /**
     * Length of the class bytes; with magicIndex it bounds the slice written in dumps.
     */
    private final int classfileLength;

    private final String className;
    private final String superClassName;

    /**
     * Guards the label marking and per-instruction checks; the constructor sets it to false.
     */
    private final boolean doVerification;

    /**
     * Decoded strings indexed by constant pool index: UTF8 values under their own index, class
     * names under their CONSTANT_Class index.
     */
    private String[] stringConstants;
    private String[] interfaces;

    /**
     * Absolute offset of each method's first bytecode byte, in method order, or 0 for a method
     * without Code.
     */
    private int[] codeIndices;
    private Label[] currentMethodLabels;

    /**
     * Chooses between VerifyError and ClassFormatError in accept.
     */
    private boolean verifyingCode;
    private boolean verifyUtf8;

    //////////////////////////////////////////////////////////////////////////

    private int peakMaxStack;
    /**
     * Largest max_locals across every Code attribute, tracked alongside peakMaxStack.
     */
    private int peakMaxLocals;

    //////////////////////////////////////////////////////////////////////////

    private static final byte[] OPCODE_LENGTHS = new byte[256];

    /**
     * Encodings used in OPCODE_LENGTHS: 0 marks an unknown opcode, -1 wide, -2 and -3 the fixed
     * lengths 2 and 3 of wide-capable instructions, and -4 the switches.
     */
    private static final int INVALID_OPCODE_LENGTH = 0;
    private static final int WIDE_OPCODE_LENGTH = -1;
    private static final int WIDE2_OPCODE_LENGTH = -2;
    private static final int WIDE3_OPCODE_LENGTH = -3;
    private static final int SWITCH_OPCODE_LENGTH = -4;

    static {
        // instruction lengths in bytes; non-positive values mark invalid,
        // wide-capable or variable-length instructions

        Arrays.fill(OPCODE_LENGTHS, 0, 0xc9, (byte) 1);

        OPCODE_LENGTHS[BIPUSH] = 2;            // byte
        OPCODE_LENGTHS[SIPUSH] = 3;            // short
        OPCODE_LENGTHS[LDC] = 2;            // byte index
        OPCODE_LENGTHS[19] = 3;            // ldc_w: short index
        OPCODE_LENGTHS[20] = 3;            // ldc2_w: short index

        // Local-variable instructions get negative lengths so that verifyWideOpcode can tell they
        // may follow wide; verifyOpcode negates them back to 2.
        OPCODE_LENGTHS[ILOAD] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[LLOAD] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[FLOAD] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[DLOAD] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[ALOAD] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[ISTORE] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[LSTORE] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[FSTORE] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[DSTORE] = WIDE2_OPCODE_LENGTH;
        OPCODE_LENGTHS[ASTORE] = WIDE2_OPCODE_LENGTH;

        OPCODE_LENGTHS[IINC] = WIDE3_OPCODE_LENGTH;

        // Conditional branches carry a signed 16-bit offset, so each takes 3 bytes.
        OPCODE_LENGTHS[IFEQ] = OPCODE_LENGTHS[IFNE] = 3;
        OPCODE_LENGTHS[IFLT] = OPCODE_LENGTHS[IFGE] = 3;
        OPCODE_LENGTHS[IFGT] = OPCODE_LENGTHS[IFLE] = 3;
        OPCODE_LENGTHS[IF_ICMPEQ] = OPCODE_LENGTHS[IF_ICMPNE] = 3;
        OPCODE_LENGTHS[IF_ICMPLT] = OPCODE_LENGTHS[IF_ICMPGE] = 3;
        OPCODE_LENGTHS[IF_ICMPGT] = OPCODE_LENGTHS[IF_ICMPLE] = 3;
        OPCODE_LENGTHS[IF_ACMPEQ] = OPCODE_LENGTHS[IF_ACMPNE] = 3;

        OPCODE_LENGTHS[GOTO] = 3;
        OPCODE_LENGTHS[JSR] = 3;

        OPCODE_LENGTHS[RET] = WIDE2_OPCODE_LENGTH;

        OPCODE_LENGTHS[TABLESWITCH] = SWITCH_OPCODE_LENGTH;
        OPCODE_LENGTHS[LOOKUPSWITCH] = SWITCH_OPCODE_LENGTH;

        OPCODE_LENGTHS[GETSTATIC] = 3;
        OPCODE_LENGTHS[PUTSTATIC] = 3;
        OPCODE_LENGTHS[GETFIELD] = 3;
        OPCODE_LENGTHS[PUTFIELD] = 3;

        OPCODE_LENGTHS[INVOKEVIRTUAL] = 3;
        OPCODE_LENGTHS[INVOKESPECIAL] = 3;
        OPCODE_LENGTHS[INVOKESTATIC] = 3;
        OPCODE_LENGTHS[INVOKEINTERFACE] = 5;            // index, count, zero
        OPCODE_LENGTHS[INVOKEDYNAMIC] = 5;            // index, zero, zero

        OPCODE_LENGTHS[NEW] = 3;
        OPCODE_LENGTHS[NEWARRAY] = 2;            // byte
        OPCODE_LENGTHS[ANEWARRAY] = 3;

        OPCODE_LENGTHS[CHECKCAST] = 3;
        OPCODE_LENGTHS[INSTANCEOF] = 3;

        // Opcode 196 is wide; verifyOpcode recognises it by value, not only by this entry.
        OPCODE_LENGTHS[196] = WIDE_OPCODE_LENGTH;            // wide

        OPCODE_LENGTHS[MULTIANEWARRAY] = 4;            // short index + byte

        OPCODE_LENGTHS[IFNULL] = 3;
        OPCODE_LENGTHS[IFNONNULL] = 3;

        // Opcodes above those filled with 1 and not set here stay 0 and are rejected as invalid.
        OPCODE_LENGTHS[200] = 5;            // goto_w: int
        OPCODE_LENGTHS[201] = 5;            // jsr_w: int
    }
}
