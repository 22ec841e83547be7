/*
 * Reads a Java class file held in a region of a byte array on demand, walking the binary layout
 * only as far as each query needs. Section offsets are computed lazily and cached, each built on
 * the one before it: constant pool, then access flags, then fields, then methods, then class
 * attributes, with zero meaning not yet computed. Every offset is an absolute position in the
 * backing array, so startIndex is already included. isCompatible compares the parsed file against
 * a loaded Class by name, superclass, modifiers, interfaces and member signatures. reset reuses
 * one instance for another buffer, and clone works with it through the cloned flag.
 */
package valvirel.core.recompiler;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 *
 * <p>
 *   ClassFileInfo provides lazy access to a Java class file's constant pool
 *   and commonly accessed information. No parsing of the class's code is
 *   performed.
 * </p>
 *
 */

@SuppressWarnings({ "StringEquality" })
@Inaccessible()
public final class ClassFileInfo
	implements Opcodes, AdditionalOpcodes, Cloneable {

    //common constant pool items
    public static final int INVALID_VALUE = -1;
    // Constant pool tag values as written in the class file; loadConstantPool uses them to decide
    // how many bytes each entry takes.
    public static final int CONSTANT_Class = 7,
        CONSTANT_Fieldref = 9,
        CONSTANT_Methodref = 10,
        CONSTANT_InterfaceMethodref = 11,
        CONSTANT_String = 8,
        CONSTANT_Integer = 3,
        CONSTANT_Float = 4,
        CONSTANT_Long = 5,
        CONSTANT_Double = 6,
        CONSTANT_NameAndType = 12,
        CONSTANT_Utf8 = 1,
        CONSTANT_MethodHandle = 15,
        CONSTANT_MethodType = 16,
        CONSTANT_Dynamic = 17,
        CONSTANT_InvokeDynamic = 18;

    //special attribute flags
	public static final int SYNTHETIC = 0x1000, ANNOTATION = 0x2000;

    // Tests the JVM synthetic access bit (0x1000) in a raw access-flags value.
    public static boolean isSynthetic(int modifier) {
        return ((modifier & SYNTHETIC) != 0);
    }

    // Signatures take the form owner.name(descriptor); for "a/B.run()V" this returns "a/B", and a
    // signature with no dot is returned whole.
    public static String getClassName(String sig) {
        int dotIndex = sig.indexOf('.');
        if (dotIndex >= 0) {
            return sig.substring(0, dotIndex);
        } else {
            return sig;
        }
    }

    // Takes the text between the first dot (or the start, if there is none) and the first '('
    // after it, so "a/B.run()V" gives "run"; without a '(' the signature is rejected with
    // IllegalArgumentException.
    public static String getMethodName(String sig) {
        int dotIndex = sig.indexOf('.');
        int startIndex = (dotIndex < 0 ? 0 : dotIndex + 1);
        int endIndex = sig.indexOf('(', startIndex);
        if (endIndex >= 0) {
            return sig.substring(startIndex, endIndex);
        }
        throw new IllegalArgumentException();
    }

    // Returns everything from the first '(' to the end, so "a/B.run()V" gives "()V"; throws
    // IllegalArgumentException when there is no '('.
    public static String getMethodDescriptor(String sig) {
        int descIndex = sig.indexOf('(');
        if (descIndex >= 0) {
            return sig.substring(descIndex, sig.length());
        }
        throw new IllegalArgumentException();
    }

    // Counts leading '[' characters to find the element type. For "[[La/B;" dims becomes 2, the
    // 'L' and ';' match, and the result is "a/B". For "[I" the character after the brackets is not
    // 'L', so the input comes back unchanged.
    public static String getRootClassConstant(String internalName) {
        int dims = 0;
        // regionMatches returns false past the end of the string, so an all-bracket or empty input
        // ends the loop without an exception.
        while (internalName.regionMatches(dims, "[", 0, 1)) {
            dims++;
        }
        if (internalName.regionMatches(dims, "L", 0, 1)
                && internalName.endsWith(";")) {
            return internalName.substring(dims + 1, internalName.length() - 1);
        } else {
            return internalName;
        }
    }

    public static String getRootClassConstant(Type type) {
        // Uses the type's descriptor form, so an object type "La/B;" reduces to "a/B" through the
        // overload above.
        return getRootClassConstant(type.getDescriptor());
    }

    // compatibility tests

    public boolean isCompatible(Class clazz) {
        // Forcing initialization first means a class that cannot be linked or initialized is
        // reported as incompatible rather than failing later during reflection.
        try {
            UnsafeUtils.ensureClassInitialized(clazz);
        } catch (Throwable unresolvable) {
            return false;
            
        }
        try {
            return isCompatibleImpl(clazz);
        } catch(Throwable failed) {
            // Any failure during the comparison counts as incompatible; the self-test hook only
            // reports it when recompiler self-tests are enabled.
            BuiltInSelfTest.RECOMPILER.failIfEnabled(failed);
            return false;
        }
    }

    // Checks run from cheapest to most detailed (name, superclass, modifiers, interfaces, then
    // fields, methods and constructors) and return false at the first mismatch. Members annotated
    // Inaccessible, and fields and methods the Recompiler reports as injected, are left out on the
    // reflection side so that they do not count against the class file.
    private boolean isCompatibleImpl(Class clazz) throws Exception {
		// Null classes and classes for which the environment's isObnonexClass reports true are
		// never treated as compatible.
		if (clazz == null
				|| (Environment.getEnvironment().isObnonexClass(clazz))) {
			return false;
		}
        if (!isName(clazz)) {
            return false;
        }

        Class superClass = clazz.getSuperclass();
        // For interfaces getSuperclass returns null, which isSuperclass(Class) accepts because it
        // also treats an interface file as having no superclass.
        if (!isSuperclass(superClass)) {
            return false;
        }

        if (!isModifiers(clazz.getModifiers())) {
            return false;
        }

        //check interfaces
        Class[] interfaces = clazz.getInterfaces();
        if (!hasInterfaces(interfaces)) {
            return false;
        }

        //check field count + consistency
        Field[] fields = clazz.getDeclaredFields();
        // The filtering loop runs only when the raw counts differ. For example, if the class
        // declares 3 fields, one annotated Inaccessible, and the file has 2, the filtered count is
        // 2 and the check passes.
        if (getFieldCount() != fields.length) { // short circuit opt.
            // get expected field count
            int fieldCount = 0;
            for (Field field : fields) {
                if (!isInaccessible(field) && !isInjected(field)) {
                    fieldCount++;
                }
            }

            if (getFieldCount() != fieldCount) {
                return false;
            }
        }

        //check individual field signatures + modifiers
        MemberInfo searchFor = new MemberInfo();
        // The field chain is built once and cached, so repeated lookups here do not rescan the
        // file.
        MemberInfo members = getFieldInfo();
        for (Field field : fields) {
            if (isInaccessible(field) || isInjected(field)) {
                continue;
            }
            // searchFor is a single MemberInfo reused for every lookup, so it is reloaded with
            // each member's name and type before it is compared.
            searchFor.set(field.getName(), field.getType());

            if ((members == null) || !members.hasMember(searchFor)) {
                return false;
            }

            // Field modifiers are compared after both sides are masked to the reflection
            // field-modifier set; see isFieldModifiers.
            if (!isFieldModifiers(searchFor, field.getModifiers())) {
                return false;
            }
        }

        Method[] methods = clazz.getDeclaredMethods();
        Constructor[] constructors = clazz.getDeclaredConstructors();

        // Reflection lists neither static initializers nor anything but declared methods and
        // constructors, so the file's method count is matched against this sum plus one when the
        // file contains <clinit>()V.
        int clazzMethodCount = methods.length + constructors.length;

        //check method count + consistency
        members = getMethodInfo();
        // For example, a file with 5 methods including <clinit>, checked against 3 declared
        // methods and 1 constructor, gives 3 + 1 + 1 = 5 and skips the filtering loop.
        if ((members != null) && (members.hasMember("<clinit>", "()V"))) {
            clazzMethodCount++;
        }

        if (getMethodCount() != clazzMethodCount) {
            // get expected method count
            int methodCount = 0;

            if ((members != null) && (members.hasMember("<clinit>", "()V"))) {
                methodCount++;
            }

            for (Method method : methods) {
                if (isInaccessible(method) || isInjected(method)) {
                    continue;
                }
                methodCount++;
            }

            for (Constructor con : constructors) {
                // Constructors are filtered only by the Inaccessible annotation; the
                // injected-member check applies to fields and methods alone.
                if (isInaccessible(con)) {
                    continue;
                }
                methodCount++;
            }

            if (getMethodCount() != methodCount) {
                return false;
            }
        }

        //check individual methods' signatures + modifiers
        for (Method method : methods) {
            if (isInaccessible(method) || isInjected(method)) {
                continue;
            }

            // Reflection gives parameter and return classes rather than a descriptor, so the
            // lookup key is built from those types.
            searchFor.set(method.getName(), method.getParameterTypes(), method.getReturnType());

            if ((members == null) || !members.hasMember(searchFor)) {
                return false;
            }

            // Method modifiers on the reflection side come from the Recompiler's getModifiers
            // rather than Method.getModifiers, unlike the constructor check below.
            if (!isMethodModifiers(searchFor, getModifiers(method))) {
                return false;
            }
        }

        //check constructors signatures + modifiers
        for (Constructor con : constructors) {
            if (isInaccessible(con)) {
                continue;
            }
            // Constructors are matched by parameter types alone; the file entry compared against
            // is the <init> method, which isMethodModifiers masks with constructor modifiers.
            searchFor.set(con.getParameterTypes());

            if ((members == null) || !members.hasMember(searchFor)) {
                return false;
            }

            if (!isMethodModifiers(searchFor, con.getModifiers())) {
                return false;
            }
        }
        return true;
    }

    // An IllegalAccessError while reading annotations is treated as the annotation being absent,
    // so the member still takes part in the comparison.
    private static boolean isInaccessible(AnnotatedElement element) {
        try {
            if (element.getAnnotation(Inaccessible.class) != null) {

                return true;
            } else {
                return false;
            }
        } catch (IllegalAccessError e) {
            return false;
        }
    }

    // Asks the current Recompiler whether a reflected member was added to the class, so such
    // members can be excluded from the comparison.
    private static boolean isInjected(Field field) {
        return Recompiler.getRecompiler().isInjectedField(field);
    }

    private static boolean isInjected(Method method) {
        return Recompiler.getRecompiler().isInjectedMethod(method);
    }

    private static int getModifiers(Method method) {
        return Recompiler.getRecompiler().getModifiers(method);
    }

    //variables

    private byte[] classFile;
    // The class file occupies classFile[startIndex, endIndex); every cached index below points
    // into this same array.
    private int startIndex, endIndex; //defines subregion of class file
    // Set by clone on the instance being cloned, so both it and the copy carry it; the next reset
    // on either one drops the shared arrays before they can be reused.
    private volatile boolean cloned;

    //note: only lazily initialized when required
    private int constantPoolCount;
    // items[n] is the offset just past the tag byte of constant pool entry n, so the tag is at
    // items[n] - 1; slot 0 is unused and the second slot of a long or double holds -1.
    private int[] items; //index to constant pool items
    // Offset of the access_flags field, which follows immediately after the constant pool.
    private int accessFlagsIndex; //end of constant pool section
    private int fieldsIndex, methodsIndex, classAttributesIndex;
    // Cache of decoded UTF-8 and Class constants, indexed by constant pool item and allocated when
    // first needed.
    private String[] stringConstants;
    // Heads of linked MemberInfo chains built on first request and kept until reset.
    private MemberInfo firstFieldInfo, firstMethodInfo;

    //body

    private int getFieldsIndex() {
        // After access_flags, this_class and super_class (6 bytes) comes interfaces_count; adding
        // 2 plus 2 bytes per interface lands on fields_count. With 3 interfaces that is flags
        // index + 6 + 2 + 6.
        if (fieldsIndex == 0) {
            int index = getAccessFlagsIndex() + 6;
            index += 2 + readShort(index) * 2;
            fieldsIndex = index;
        }
        return fieldsIndex;
    }

    private int getMethodsIndex() {
        if (methodsIndex == 0) {
            int index = getFieldsIndex();
            int fieldCount = readShort(index);
            index += 2;
            for (int field = 0; field < fieldCount; field++) {
                // Each field_info begins with access, name and descriptor indexes (6 bytes), then
                // its attribute table, which skipAttributes steps over.
                index = skipAttributes(index + 6);
            }
            methodsIndex = index;
        }
        return methodsIndex;
    }

    public boolean hasClassAttribute(String attrName) {
        // getClassAttributeIndex yields -1 when the attribute is missing, and any real offset is
        // positive, so this test cannot confuse the two.
        return getClassAttributeIndex(attrName) > 0;
    }

    public int getClassAttributeIndex(String attrName) {
        int index = getClassAttributesIndex();
        if (index > 0) {
            return getAttributeIndex(index, attrName);
        }
        return -1;
    }

    private int getClassAttributesIndex() {
        if (classAttributesIndex == 0) {
            int index = getMethodsIndex();
            int methodCount = readShort(index);
            index += 2;
            for (int method = 0; method < methodCount; method++) {
                // A method_info has the same 6-byte header and attribute table as a field_info.
                index = skipAttributes(index + 6); // skip method header
            }
            classAttributesIndex = index;
        }
        return classAttributesIndex;
    }

    // Starts at an attributes_count and returns the offset just after the last attribute. Each
    // attribute has a 2-byte name index and a 4-byte length at +2, so it takes 6 + length bytes; a
    // method with one Code attribute of length 40 moves the index forward by 2 + 46.
    private int skipAttributes(int attributeIndex) {
        int index = attributeIndex;
        int attrCount = readShort(attributeIndex);
        index += 2;
        for (int attr = 0; attr < attrCount; attr++) {
            int attrLength = readInt(index + 2);
            index += 6 + attrLength;
        }
        return index;
    }

    // Treats the whole array as one class file.
    public ClassFileInfo(byte[] buffer) {
        this(buffer, 0, buffer.length);
    }

    // The buffer is kept as passed, with no bounds check and no parsing; the first query that
    // needs an offset does the work.
    public ClassFileInfo(byte[] buffer, int offset, int length) {

        classFile = buffer;
        startIndex = offset;
        endIndex = offset + length;
    }

    @Override
    public ClassFileInfo clone() {
        try {
            // The flag is set on this object before copying so that the copy inherits it too; the
            // shallow copy shares items and stringConstants with the original.
            cloned = true;
            return (ClassFileInfo)super.clone();
        } catch(CloneNotSupportedException failed) {
            // The fallback builds a fresh instance over the same region, which then recomputes
            // every offset.
            return new ClassFileInfo(classFile, startIndex, endIndex - startIndex);
        }
    }

    public ClassFileInfo reset(byte[] buffer) {
        return reset(buffer, 0, buffer.length);
    }

    // Clears every cached offset so the lazy getters rescan the new buffer. The items array is
    // kept when this instance was never cloned, and loadConstantPool reuses it when it is large
    // enough.
    public ClassFileInfo reset(byte[] buffer, int off, int len) {
        // After a clone, items and the cached member chains may be shared with another instance,
        // so they are dropped instead of being reused and overwritten.
        if (cloned) {
            resetClone();
        }
        classFile = buffer;
        startIndex = off;
        endIndex = off + len;

        constantPoolCount = 0;
        accessFlagsIndex = 0;
        fieldsIndex = 0;
        methodsIndex = 0;
        classAttributesIndex = 0;
        stringConstants = null;
        firstFieldInfo = null;
        firstMethodInfo = null;
        return this;
    }

    private void resetClone() {
        classFile = null;
        items = null;
        stringConstants = null;
        firstFieldInfo = null;
        firstMethodInfo = null;
        cloned = false;

        // The self-test runs before classFile is assigned again, so at that point every instance
        // reference field is expected to be null.
        if(BuiltInSelfTest.RECOMPILER.isEnabled()) {
            testResetClone();
        }
    }

    // Uses reflection to catch any non-static, non-primitive field that resetClone does not clear,
    // so a reference field added to this class without a matching line in resetClone is reported.
    private void testResetClone() {
        Field[] fields = getClass().getDeclaredFields();
        for(Field field : fields) {
            if(!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(this);
                    if(value != null) {
						BuiltInSelfTest.REFLECTION
								.fail("reset of clone ClassFileInfo failed; field '"
										+ field
										+ "' was not cleared");
                    }
                } catch(Throwable failed) {
                    BuiltInSelfTest.RECOMPILER.fail(failed);
                }
            }
        }
    }

    public int getMajorVersion() {
        // The magic number (4 bytes) and minor version (2 bytes) come first, so the major version
        // sits at offset 6.
        return readShort(startIndex + 6); //skip magic, minor version
    }

    private void loadConstantPool() {
        // constantPoolCount doubles as the loaded flag: a real class file always has a count of at
        // least 1, and reset sets it back to 0.
        if (constantPoolCount > 0) {
            return;
        }

        try {
            int[] newItems = items;
            byte[] newBuffer = classFile;
            // constant_pool_count sits at offset 8, after the magic number and both version
            // fields; the count is one more than the number of usable slots, because slot 0 is
            // never used.
            int index = startIndex + 8;
            int count = readShort(index);
            constantPoolCount = count;
            // A new array is allocated only when the cached one is missing or too small, so a
            // reused instance can keep a larger array than it needs.
            if ((newItems == null) || (count > newItems.length)) {
            	items = newItems = new int[count];
            }
            index += 2;
            int size = 0;
            for (int item = 1; item < count; item++) {
                // Records the offset just past the tag byte, which is where every entry's payload
                // begins.
                newItems[item] = index + 1;
                switch (newBuffer[index]) {
                case CONSTANT_Utf8: {
                    // A Utf8 entry is its tag, a 2-byte length and that many bytes, so "Code"
                    // takes 3 + 4 = 7 bytes.
                    size = 3 + readShort(index + 1);
                    break;
                }
                case CONSTANT_Float:
                case CONSTANT_Integer:
                case CONSTANT_NameAndType:
                case CONSTANT_Fieldref:
                case CONSTANT_InterfaceMethodref:
                case CONSTANT_Methodref:
                case CONSTANT_Dynamic:
                case CONSTANT_InvokeDynamic: {
                    size = 5;
                    break;
                }
                case CONSTANT_Long:
                case CONSTANT_Double: {
                    // Long and double entries take 8 payload bytes plus the tag and occupy two
                    // pool slots; the unusable second slot is marked -1, which getConstantPoolType
                    // treats as having no type.
                    size = 9;
                    item++;
                    newItems[item] = -1;
                    break;
                }
                case CONSTANT_MethodHandle: {
                    // A method handle is its tag, a 1-byte kind and a 2-byte reference index.
                    size = 4;
                    break;
                }
                default: {
                    // Every other tag handled here (Class, String and MethodType among them) is a
                    // tag plus a single 2-byte index.
                    size = 3;
                    break;
                }
                }
                index += size;
            }
            // The first byte after the last pool entry is the class's access_flags, which anchors
            // every later section.
            accessFlagsIndex = index;
        } catch (Exception e) {
            // Running off the end of the buffer, or any other exception during the walk, surfaces
            // as ClassFormatError with the original exception as its cause.
            ClassFormatError cfe = new ClassFormatError(e.toString());
            cfe.initCause(e);
            throw cfe;
        }
    }

    public int readShort(int index) {
		// Reads a big-endian unsigned 16-bit value; masking each byte with 0xFF stops sign
		// extension, so bytes 0x01 0xFF give 511.
		return (classFile[index] & 0xFF) << 8 | classFile[index + 1] & 0xFF;
    }

    public int readInt(int index) {
		// Reads a big-endian 32-bit value, which can come out negative when the top bit is set.
		return (classFile[index] & 0xFF) << 24
				| (classFile[index + 1] & 0xFF) << 16
				| (classFile[index + 2] & 0xFF) << 8
				| classFile[index + 3] & 0xFF;
    }

	/** This method allows access to the class files store in this container. */
    public byte[] getBytes() {
    	// Returns the backing array itself, which may hold bytes outside this class's region.
    	return classFile;
    }

    /**
     * This method returns a byte array containing all bytes for this class
     * description and only this one!
     */
    public byte[] getBytesTrimmed() {
        // When the region covers the whole array, that array is returned without copying;
        // otherwise only the region is copied.
        if (startIndex == 0 && endIndex == classFile.length) {
            return classFile;
        }
        return ArraysUtils.copyOfRange(classFile, startIndex, endIndex);
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getLength() {
        return endIndex - startIndex;
    }

    public int getMagicIndex() {
        return startIndex;
    }

    public int getConstantPoolCount() {
        int count = constantPoolCount;
        if (count > 0) {
            return count;
        }
        loadConstantPool();
        return constantPoolCount;
    }

    private boolean isValidConstantPoolItem(int item) {
        // Item 0 and any index at or above the pool count are rejected, and checking the count
        // also loads the pool, so items is filled when the caller reads it.
        return (item > 0 ? item < getConstantPoolCount() : false);
    }

    public int getConstantPoolIndex(int item) {
        if (isValidConstantPoolItem(item)) {
            // Gives the offset of the entry's tag byte.
            return items[item] - 1;
        }
        return -1;
    }

    public int getConstantPoolType(int item) {
        if (isValidConstantPoolItem(item)) {
            int index = items[item];
            if (index > 0) {
                // The tag byte sits just before the payload offset stored in items.
                return classFile[index - 1];
            }
        }
        return -1;
    }

    public String getUTF8Constant(int item) {
        // Checking the type first loads the pool and rejects invalid items, so the later items
        // lookup and the cache allocation in getStringConstant rely on that order.
        if (getConstantPoolType(item) != CONSTANT_Utf8) {
            return null;
        }
        String constant = getStringConstant(item);
        if (constant != null) {
            return constant;
        }
        int nameIndex = items[item];
        // The payload is a 2-byte length followed by the bytes, so the text starts at nameIndex +
        // 2.
        constant = new String(classFile, nameIndex + 2, readShort(nameIndex));
        stringConstants[item] = constant;
        return constant;
    }

    // Returns the cached value, or null on a miss; it creates the cache array on first use, sized
    // to the loaded pool count, so callers may store into it right after a miss.
    private String getStringConstant(int item) {
        String[] constants = stringConstants;
        if (constants != null) {
            String constant = constants[item];
            if (constant != null) {
                return constant;
            }
        } else {
            stringConstants = new String[constantPoolCount];
        }
        return null;
    }

    public String getClassConstant(int item) {
        if (getConstantPoolType(item) != CONSTANT_Class) {
            return null;
        }
        String constant = getStringConstant(item);
        if (constant != null) {
            return constant;
        }
        // A Class entry's payload is the index of the Utf8 entry holding its internal name; the
        // result is cached under the Class item as well.
        int utf8Item = readShort(items[item]);
        constant = getUTF8Constant(utf8Item);
        stringConstants[item] = constant;
        return constant;
    }

    public String getMethodrefClass(int item) {
        int type = getConstantPoolType(item);
        if (type != CONSTANT_Methodref && type != CONSTANT_InterfaceMethodref) {
            return null;
        }
        // The first 2 bytes of a Methodref or InterfaceMethodref payload are its class index.
        return getClassConstant(readShort(items[item]));
    }

    public String getMethodrefName(int item) {
        int type = getConstantPoolType(item);
        if (type != CONSTANT_Methodref && type != CONSTANT_InterfaceMethodref) {
            return null;
        }
        // The bytes at +2 index a NameAndType entry, whose payload holds a name index at +0 and a
        // descriptor index at +2.
        int nameTypeIndex = readShort(items[item] + 2);
        return getUTF8Constant(readShort(items[nameTypeIndex]));
    }

    public String getMethodrefDescriptor(int item) {
        int type = getConstantPoolType(item);
        if (type != CONSTANT_Methodref && type != CONSTANT_InterfaceMethodref) {
            return null;
        }
        int nameTypeIndex = readShort(items[item] + 2);
        return getUTF8Constant(readShort(items[nameTypeIndex] + 2));
    }

    // Compares raw bytes with chars one by one, so a match is only meaningful for ASCII values.
    // With exactMatch false this is a prefix test: the value "Code" matches the stored text
    // "CodeX", but the value "CodeX" never matches the stored "Code".
    public boolean isUTF8Constant(int item, String value, boolean exactMatch) {
        if (getConstantPoolType(item) != CONSTANT_Utf8) {
            return false;
        }
        int index = items[item];
        int utf8Length = readShort(index);
        int valueLength = value.length();
        if (utf8Length < valueLength || (exactMatch && utf8Length != valueLength)) {
            return false;
        }
        index += 2;
        for (int nextChar = 0; nextChar < valueLength; nextChar++) {
            if (classFile[index + nextChar] != value.charAt(nextChar)) {
                return false;
            }
        }
        return true;
    }

    public boolean isClassConstant(int item, String value, boolean exactMatch) {
        if (getConstantPoolType(item) == CONSTANT_Class) {
            return isUTF8Constant(readShort(items[item]), value, exactMatch);
        }
        return false;
    }

    // Checks a Class entry against a loaded class. The class name is passed through
    // NSLRSupport.decodeName first, and a stored '/' is accepted wherever the name has a '.', so
    // "a/B" matches the name "a.B".
    public boolean isClassConstant(int item, Class clazz) {
        if (getConstantPoolType(item) != CONSTANT_Class) {
            return false;
        }
        int utf8Item = readShort(items[item]);
        if (getConstantPoolType(utf8Item) != CONSTANT_Utf8) {
            return false;
        }
        String encodedCompat = clazz.getName();

        //decode the encoded class name
        String dotName = NSLRSupport.decodeName(encodedCompat);

        int index = items[utf8Item];
        int utf8Length = readShort(index);
        if (utf8Length != dotName.length()) {
            return false;
        }
        index += 2;

        //compare dot name to internal name
        byte thisChar;
        for (int nextChar = 0; nextChar < utf8Length; nextChar++) {
            thisChar = classFile[index + nextChar];
            if (thisChar != dotName.charAt(nextChar)
                && (thisChar != '/' || dotName.charAt(nextChar) != '.')) {
                return false;
            }
        }
        return true;
    }

    public int findMatchingUTF8Constant(int fromItem, String value, boolean exactMatch) {
        int count = getConstantPoolCount();
        // Searching starts at item 1 at the lowest, since slot 0 is never a valid entry; passing
        // the previous hit plus one continues a search.
        for (int item = Math.max(fromItem, 1); item < count; item++) {
            if (isUTF8Constant(item, value, exactMatch)) {
                return item;
            }
        }
        return -1;
    }

    public int findMatchingClassConstant(int fromItem, String value, boolean exactMatch) {
        int count = getConstantPoolCount();
        for (int item = Math.max(fromItem, 1); item < count; item++) {
            if (isClassConstant(item, value, exactMatch)) {
                return item;
            }
        }
        return -1;
    }

    public int getAccessFlagsIndex() {
        // A cached offset of 0 means the pool has not been loaded yet, since any real access-flags
        // offset is at least 10.
        int index = accessFlagsIndex;
        if (index > 0) {
            return index;
        }
        loadConstantPool();
        return accessFlagsIndex;
    }

    public int getAccessFlags() {
        return readShort(getAccessFlagsIndex());
    }

    public int getModifiers() {
        // A nested class stores its declared access in the InnerClasses attribute rather than in
        // access_flags, so that entry is used when it lists this class.
        int flags = getAccessFlags();
        // check for inner-class info
        int index = getClassAttributesIndex();
        int attrCount = readShort(index);
        index += 2;
        int attr = 0;
        while (attr < attrCount) {
            if (!isUTF8Constant(readShort(index), "InnerClasses", true)) {
                int attrLength = readInt(index + 2);
                index += 6 + attrLength;
                attr++;
                continue;
            }
            // read class inner-class info
            int classCount = readShort(index + 6);
            int classIndex = index + 8;
            String thisClassName = getName();
            // find this class and get accessFlags
            for (int cls = 0; cls < classCount; cls++) {
                if (isClassConstant(readShort(classIndex), thisClassName, true)) {
                    flags = readShort(classIndex + 6);
                    break;
                }
                classIndex += 8;
            }
            // Only the first InnerClasses attribute is examined; if it does not list this class,
            // the top-level access_flags are kept.
            break;
        }
        // Masking to the reflection class and interface modifier sets drops class-file-only bits,
        // so the result can be compared with Class.getModifiers.
        return flags
            & (ReflectionUtils.classModifiers() | ReflectionUtils.interfaceModifiers());
    }

    public boolean isModifiers(int modifiers) {
        // The argument is masked the same way as getModifiers so the two sides compare like with
        // like.
        modifiers =
            modifiers
                & (ReflectionUtils.classModifiers() | ReflectionUtils
                    .interfaceModifiers());
        return getModifiers() == modifiers;
    }

    public boolean isInterface() {
        return (getAccessFlags() & ACC_INTERFACE) != 0;
    }

    public String getName() {
        // this_class follows the 2-byte access_flags.
        int nameItem = readShort(getAccessFlagsIndex() + 2);
        return getClassConstant(nameItem);
    }

    public boolean isName(String name) {
        int thisClassItem = readShort(getAccessFlagsIndex() + 2);
        return isClassConstant(thisClassItem, name, true);
    }

    public boolean isName(Class clazz) {
        int thisClassItem = readShort(getAccessFlagsIndex() + 2);
        return isClassConstant(thisClassItem, clazz);
    }

    public String getSuperclass() {
        int superClassItem = readShort(getAccessFlagsIndex() + 4);
        // super_class is 0 only for a class with no superclass, and interface files are also
        // reported as having none, matching Class.getSuperclass returning null for interfaces.
        if (superClassItem == 0 || isInterface()) {
            return null;
        } else {
            return getClassConstant(superClassItem);
        }
    }

    public boolean isSuperclass(String superclass) {
        int superClassItem = readShort(getAccessFlagsIndex() + 4);
        if (superClassItem == 0 || isInterface()) {
            // With no superclass in the file, only a null argument counts as a match.
            return (superclass == null);
        }
        return isClassConstant(superClassItem, superclass, true);
    }

    public boolean isSuperclass(Class superclass) {
        int superClassItem = readShort(getAccessFlagsIndex() + 4);
        if (superClassItem == 0 || isInterface()) {
            return (superclass == null);
        }
        return isClassConstant(superClassItem, superclass);
    }

    public int getInterfaceCount() {
        return readShort(getAccessFlagsIndex() + 6);
    }

    public String[] getInterfaces() {
        int index = getAccessFlagsIndex() + 6;
        int interfaceCount = readShort(index);
        String[] ifaces = new String[interfaceCount];
        index += 2;
        for (int iface = 0; iface < interfaceCount; iface++) {
            // Interface indexes follow interfaces_count as consecutive 2-byte Class entries, in
            // declaration order.
            ifaces[iface] = getClassConstant(readShort(index + iface * 2));
        }
        return ifaces;
    }

    public boolean hasInterface(Class clazz) {
        String[] interfaces = getInterfaces();
        // Converts the reflection name to the internal slash form and passes it through
        // NSLRSupport.decodeName before comparing it with each listed interface.
        String slashName = clazz.getName().replace('.', '/');
        slashName = NSLRSupport.decodeName(slashName);
        for (String iface : interfaces) {
            if (slashName.equals(iface)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasInterfaces(Class[] classes) {
        // Both the count and the order must match; Class.getInterfaces lists interfaces in
        // declaration order, which is the order stored in the file.
        if (getInterfaceCount() != classes.length) {
            return false;
        }
        String[] interfaces = getInterfaces();
        for (int i = 0; i < classes.length; i++) {
            String slashName = classes[i].getName().replace('.', '/');
            slashName = NSLRSupport.decodeName(slashName);
            if (!slashName.equals(interfaces[i])) {
                return false;
            }
        }
        return true;
    }

    public int getFieldCount() {
        return readShort(getFieldsIndex());
    }

    // Builds and caches a singly linked chain of field names and descriptors in file order; a
    // class with no fields returns null and the scan runs again on the next call.
    public MemberInfo getFieldInfo() {
        MemberInfo firstField = firstFieldInfo;
        if (firstField != null) {
            return firstField;
        }
        int index = getFieldsIndex();
        int fieldCount = readShort(index);
        index += 2;
        MemberInfo lastField = null;
        MemberInfo nextInfo = null;
        for (int field = 0; field < fieldCount; field++) {
            nextInfo =
                new MemberInfo(getUTF8Constant(readShort(index + 2)),
                    getUTF8Constant(readShort(index + 4)));
            if (firstField == null) {
                firstField = nextInfo;
            } else {
                lastField.setNextMember(nextInfo);
            }
            lastField = nextInfo;
            index = skipAttributes(index + 6);
        }
        firstFieldInfo = firstField;
        return firstField;
    }

    public MemberInfo[] getFields() {
        // Copies the cached chain into an array of the file's field count, leaving the chain
        // unchanged.
        return toArray(getFieldInfo(), getFieldCount());
    }

    public int getFieldIndex(MemberInfo info) {
        return getFieldIndex(info.getName(), info.getDescriptor());
    }

    public int getFieldIndex(String name, String desc) {
        return getMemberIndex(name, desc, getFieldsIndex());
    }

    // Returns the offset of the matching member_info's access_flags, or -1. Both comparisons are
    // exact, so a field is found only when its name and descriptor both match.
    private int getMemberIndex(String name, String desc, int index) {
        int count = readShort(index);
        index += 2;
        for (int member = 0; member < count; member++) {
            int nameIndex = readShort(index + 2);
            int descIndex = readShort(index + 4);
            if (isUTF8Constant(nameIndex, name, true)
                && isUTF8Constant(descIndex, desc, true)) {
                return index;
            }
            index = skipAttributes(index + 6);
        }
        return -1;
    }

    public boolean hasField(MemberInfo info) {
        return hasField(info.getName(), info.getDescriptor());
    }

    public boolean hasField(String name, String desc) {
        // A member offset is always positive, so "> 0" separates a hit from -1.
        return getFieldIndex(name, desc) > 0;
    }

    public boolean hasFieldAttribute(String fieldName, String fieldDesc, String attrName) {
        return getFieldAttributeIndex(fieldName, fieldDesc, attrName) > 0;
    }

    public int getFieldAttributeIndex(String fieldName, String fieldDesc, String attrName) {
        int index = getFieldIndex(fieldName, fieldDesc);
        if (index > 0) {
            // Skips the member's 6-byte header to reach its attribute table.
            return getAttributeIndex(index + 6, attrName);
        } else {
            return -1;
        }
    }

    public int getFieldAccessFlags(MemberInfo info) {
        int index = getFieldsIndex();
        int fieldCount = readShort(index);
        index += 2;
        for (int field = 0; field < fieldCount; field++) {
            // Compares through info.equals with the decoded name and descriptor, which also fills
            // the string cache for each field it passes.
            if (info.equals(getUTF8Constant(readShort(index + 2)), getUTF8Constant(readShort(index + 4)))) {
                return readShort(index);
            }
            index = skipAttributes(index + 6);
        }
        return -1;
    }

    public int getFieldModifiers(MemberInfo info) {
        int flags = getFieldAccessFlags(info);
        if (flags != -1) {
            // -1 is passed through unmasked so callers can still tell that the field was not
            // found.
            flags &= ReflectionUtils.fieldModifiers();
        }
        return flags;
    }

    public boolean isFieldModifiers(MemberInfo info, int modifiers) {
        // A missing field gives -1 from getFieldModifiers, which never equals a masked modifier
        // value, so it counts as a mismatch.
        modifiers = modifiers & ReflectionUtils.fieldModifiers();
        return getFieldModifiers(info) == modifiers;
    }

    public int getMethodCount() {
        return readShort(getMethodsIndex());
    }

    // Builds and caches the method chain in file order, the same way as getFieldInfo; it includes
    // <init> and <clinit> entries.
    public MemberInfo getMethodInfo() {

        MemberInfo firstMethod = firstMethodInfo;
        if (firstMethod != null) {
            return firstMethod;
        }
        int index = getMethodsIndex();
        int methodCount = readShort(index);
        index += 2;
        MemberInfo lastMethod = null;
        MemberInfo nextInfo = null;
        for (int method = 0; method < methodCount; method++) {
            nextInfo =
                new MemberInfo(getUTF8Constant(readShort(index + 2)),
                    getUTF8Constant(readShort(index + 4)));
            if (firstMethod == null) {
                firstMethod = nextInfo;
            } else {
                lastMethod.setNextMember(nextInfo);
            }
            lastMethod = nextInfo;
            index = skipAttributes(index + 6);
        }
        firstMethodInfo = firstMethod;
        return firstMethod;
    }

    public int getMethodIndex(MemberInfo info) {
        return getMethodIndex(info.getName(), info.getDescriptor());
    }

    public int getMethodIndex(String name, String desc) {
        return getMemberIndex(name, desc, getMethodsIndex());
    }

    public boolean hasMethod(MemberInfo info) {
        return hasMethod(info.getName(), info.getDescriptor());
    }

    public boolean hasMethod(String name, String desc) {
        return getMethodIndex(name, desc) > 0;
    }

    public boolean hasMethodAttribute(String methodName, String methodDesc, String attrName) {
        return getMethodAttributeIndex(methodName, methodDesc, attrName) > 0;
    }

    public int getMethodAttributeIndex(String methodName, String methodDesc, String attrName) {
        int index = getMethodIndex(methodName, methodDesc);
        if (index > 0) {
            // Returns the offset of the named attribute's name index within the method's attribute
            // table, or -1.
            return getAttributeIndex(index + 6, attrName);
        } else {
            return -1;
        }
    }

    public int getCodeAttributeIndex(String methodName, String methodDesc) {
        return getMethodAttributeIndex(methodName, methodDesc, "Code");
    }

    public boolean hasStackMapTableAttribute(String methodName, String methodDesc) {
        return getStackMapTableAttributeIndex(methodName, methodDesc) > 0;
    }

    public int getStackMapTableAttributeIndex(String methodName, String methodDesc) {
        int codeAttrIndex = getMethodAttributeIndex(methodName, methodDesc, "Code");
        if (codeAttrIndex > 0) {
            // In a Code attribute, max_stack is at +6, max_locals at +8, code_length at +10 and
            // the bytecode at +14. With the attribute at 100 and a code length of 20, the
            // exception table length is read at 134; two 8-byte entries put the nested attributes
            // at 134 + 2 + 16 = 152.
            int codeLength = readInt(codeAttrIndex + 10);
            int exceptionIndex = codeAttrIndex + 14 + codeLength;
            int exceptionLength = readShort(exceptionIndex);
            int attributesIndex = exceptionIndex + 2 + exceptionLength * 8;
            return getAttributeIndex(attributesIndex, "StackMapTable");
        }
        return -1;
    }

    public int getLineNumberAttributeIndex(String methodName, String methodDesc) {
        int codeAttrIndex = getMethodAttributeIndex(methodName, methodDesc, "Code");
        if (codeAttrIndex > 0) {
            int codeLength = readInt(codeAttrIndex + 10);
            int exceptionIndex = codeAttrIndex + 14 + codeLength;
            int exceptionLength = readShort(exceptionIndex);
            int attributesIndex = exceptionIndex + 2 + exceptionLength * 8;
            // Same walk as for StackMapTable, searching the attributes nested inside Code for
            // LineNumberTable.
            return getAttributeIndex(attributesIndex, "LineNumberTable");
        }
        return -1;
    }

    // Walks one attribute table, starting at its count, and returns the offset of the first
    // attribute whose name matches exactly, or -1.
    private int getAttributeIndex(int index, String attrName) {
        int attrCount = readShort(index);
        index += 2;
        for (int attr = 0; attr < attrCount; attr++) {
            if (isUTF8Constant(readShort(index), attrName, true)) {
                return index;
            }
            int attrLength = readInt(index + 2);
            index += 6 + attrLength;
        }
        return -1;
    }

    @SuppressWarnings({ "unused" })
    private boolean hasAttribute(int index, String attrName) {
        return getAttributeIndex(index, attrName) > 0;
    }

    public MemberInfo[] getMethods() {
        return toArray(getMethodInfo(), getMethodCount());
    }

    public int getMethodAccessFlags(MemberInfo info) {
        int index = getMethodsIndex();
        int methodCount = readShort(index);
        index += 2;
        for (int method = 0; method < methodCount; method++) {
            if (info.equals(getUTF8Constant(readShort(index + 2)), getUTF8Constant(readShort(index + 4)))) {
                return readShort(index);
            }
            index = skipAttributes(index + 6);
        }
        return -1;
    }

    public int getMaxStack(String methodName, String methodDesc) {
        int codeAttrIndex = getMethodAttributeIndex(methodName, methodDesc, "Code");
        if (codeAttrIndex > 0) {
            // max_stack is the first field after the Code attribute's 6-byte header.
            return readShort(codeAttrIndex + 6);
        }
        return -1;
    }

    public int getMaxLocals(String methodName, String methodDesc) {
        int codeAttrIndex = getMethodAttributeIndex(methodName, methodDesc, "Code");
        if (codeAttrIndex > 0) {
            return readShort(codeAttrIndex + 8);
        }
        return -1;
    }

    public int getMethodModifiers(MemberInfo info) {
        int flags = getMethodAccessFlags(info);
        if (flags != -1) {
            // Constructors are masked with the constructor modifier set, since some method bits do
            // not apply to them.
            if (info.getName().equals("<init>")) {
                flags &= ReflectionUtils.constructorModifiers();
            } else {
                flags &= ReflectionUtils.methodModifiers();
            }
        }
        return flags;
    }

    public boolean isMethodModifiers(MemberInfo info, int modifiers) {
        // Masks the argument with the same set getMethodModifiers will use, so a constructor's
        // extra bits are not compared.
        if (info.getName().equals("<init>")) {
            modifiers = modifiers & ReflectionUtils.constructorModifiers();
        } else {
            modifiers = modifiers & ReflectionUtils.methodModifiers();
        }
        return getMethodModifiers(info) == modifiers;
    }

    // Walks memberCount nodes of the chain; for a count of 0 it returns an empty array and never
    // touches infos, which may then be null.
    private static MemberInfo[] toArray(MemberInfo infos, int memberCount) {
        MemberInfo[] members = new MemberInfo[memberCount];
        MemberInfo nextMember;
        if (memberCount > 0) {
            for (int i = 0; i < memberCount; i++) {
                nextMember = infos.getNextMember();
                // Each node is copied into the array without its link, so the chain cached by
                // getFieldInfo or getMethodInfo stays intact.
                members[i] = new MemberInfo(infos.getName(), infos.getDescriptor());
                infos = nextMember;
            }
        }
        return members;
    }
}
