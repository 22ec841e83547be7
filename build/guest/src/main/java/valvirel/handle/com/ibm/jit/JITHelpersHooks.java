/*
 * Intercepts calls to the guest class com/ibm/jit/JITHelpers, matched by the method descriptors in
 * each MethodHookFor annotation for the IBM_5 to IBM_8 runtimes, and answers them from a
 * JITHelpersBackend instead. The class-initializer hook runs first in practice: it allocates one
 * JITHelpers object, publishes it in the guest's static helpers field and in this class's own
 * helpers field, and attaches a new backend to that object's tag. The instance hooks never read
 * thisObj. They cast tag.reference to a backend and forward their arguments unchanged, so they
 * work only when the tag carries the backend set up by clinit. getHelpers hands the shared object
 * only to callers whose class loader is null.
 */
package valvirel.handle.com.ibm.jit;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.Field;

import static valvirel.core.config.BuiltInSelfTest.CRYPTO;
import static valvirel.core.recompiler.JREInfo.IBM_5;
import static valvirel.core.recompiler.JREInfo.IBM_6;
import static valvirel.core.recompiler.JREInfo.IBM_7;
import static valvirel.core.recompiler.JREInfo.IBM_8;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.lang.SunReflectionHandle;
import valvirel.handle.lang.reflect.FieldHooks;
import valvirel.host.com.ibm.jit.JITHelpersBackend;
import valvirel.host.lang.reflect.FieldBackend;

/**
 * Hooks to redirect <tt>com.ibm.jit.JITHelpers</tt>.
 *
 */
@Inaccessible
public class JITHelpersHooks {
    /**
     * Accessor for the guest JITHelpers class; clinit uses it only to create the single shared
     * instance.
     */
    private static final ObjectAccess JIT_HELPERS_ACCESS =
            new ObjectAccess(CRYPTO, "com/ibm/jit/JITHelpers");
    /**
     * Accessor for the guest's static field JITHelpers.helpers; because the field is static,
     * clinit writes it with a null receiver.
     */
    private static final FieldAccess HELPERS_FIELD =
            new FieldAccess(CRYPTO, "com/ibm/jit/JITHelpers.helpers");
    
    /**
     * The one JITHelpers object made by clinit and returned by getHelpers; it stays null until the
     * clinit hook has run, so an earlier getHelpers call returns null.
     */
    private static Object helpers;

    /**
     * Returns the associated backend for the tag instance.
     */
    private static JITHelpersBackend getBackend(Tag tag) {
        // Plain cast with no check: a reference that is not a JITHelpersBackend throws
        // ClassCastException, and a null reference returns null, so the calling hook then fails
        // with NullPointerException.
        return (JITHelpersBackend)tag.reference;
    }
    
    //<editor-fold defaultstate="collapsed" desc="Static Methods">
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.<clinit>()V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void clinit(Tag tag, Class<?> clazz) {
        // The object is created first because the next two steps both need it, one to publish it
        // and one to reach its tag.
        helpers = JIT_HELPERS_ACCESS.allocateInstance();
        // Stores the same object in the guest's static field, so guest code that reads
        // JITHelpers.helpers directly sees what getHelpers returns.
        HELPERS_FIELD.setObject(null, helpers);
        // Attaches a fresh backend to the new object's tag; this is the reference getBackend casts
        // in every instance hook, so it must follow the allocation and precede any instance call.
        TagAccessor.getTag(helpers).reference = JITHelpersBackend.newHelpers();
    }
    
    /**
     * Takes the caller class that SunReflectionHandle reports at depth 2; a non-null class loader
     * means the caller was not loaded by the bootstrap loader, and it gets SecurityException with
     * message "JITHelpers" instead of the instance.
     */
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getHelpers()Lcom/ibm/jit/JITHelpers;", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static Object getHelpers(Tag tag, Class<?> clazz) {
        // check caller
        if(SunReflectionHandle.getCallerClass(null, null, 2).getClassLoader() != null)
            throw new SecurityException("JITHelpers");
        // Returns the shared object set by clinit rather than a new one, so every permitted caller
        // gets the same instance.
        return helpers;
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Instance Methods">
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getSuperclass(Ljava/lang/Class;)Ljava/lang/Class;", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static Class getSuperclass(Tag tag, Object thisObj, Class<?> param) {
        // The Class argument goes to the backend unchanged, and the backend's result is returned
        // as is.
        return getBackend(tag).getSuperclass(param);
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Static Methods">
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.javaLangClassJ9ClassOffset()I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int javaLangClassJ9ClassOffset(Tag tag, Class<?> clazz) {
        // Static hook with no instance tag to read, so it calls the backend's static method; tag
        // and clazz are not used.
        return JITHelpersBackend.javaLangClassJ9ClassOffset();
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Instance Methods">
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.transformedEncodeUTF16Big(JJI)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int transformedEncodeUTF16Big(Tag tag, Object thisObj, long param1, long param2, int param3) {
        // The two long values and the int count go to the backend in the guest's (JJI) order, and
        // the backend's int result is returned.
        return getBackend(tag).transformedEncodeUTF16Big(param1, param2, param3);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.transformedEncodeUTF16Little(JJI)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int transformedEncodeUTF16Little(Tag tag, Object thisObj, long param1, long param2, int param3) {
        // Same forwarding as the big-endian variant, in the same (JJI) order, but to the
        // little-endian backend method.
        return getBackend(tag).transformedEncodeUTF16Little(param1, param2, param3);
    }
    
    /**
     * Void descriptor, so the hook only delegates and returns nothing.
     */
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.GPUHelper()V", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static void GPUHelper(Tag tag, Object thisObj) {
        getBackend(tag).GPUHelper();
    }
    
    /**
     * Returns whatever the backend reports; the hook adds no logic of its own.
     */
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.is32Bit()Z", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static boolean is32Bit(Tag tag, Object thisObj) {
        return getBackend(tag).is32Bit();
    }
    
    /**
     * This and the next four size queries each take no argument and return the backend's int
     * directly.
     */
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getNumBitsInReferenceField()I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getNumBitsInReferenceField(Tag tag, Object thisObj) {
        return getBackend(tag).getNumBitsInReferenceField();
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getNumBytesInReferenceField()I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getNumBytesInReferenceField(Tag tag, Object thisObj) {
        return getBackend(tag).getNumBytesInReferenceField();
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getNumBitsInDescriptionWord()I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getNumBitsInDescriptionWord(Tag tag, Object thisObj) {
        return getBackend(tag).getNumBitsInDescriptionWord();
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getNumBytesInDescriptionWord()I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getNumBytesInDescriptionWord(Tag tag, Object thisObj) {
        return getBackend(tag).getNumBytesInDescriptionWord();
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getNumBytesInJ9ObjectHeader()I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getNumBytesInJ9ObjectHeader(Tag tag, Object thisObj) {
        return getBackend(tag).getNumBytesInJ9ObjectHeader();
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getJ9ClassFromClass32(Ljava/lang/Class;)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getJ9ClassFromClass32(Tag tag, Object thisObj, Class<?> param) {
        return getBackend(tag).getJ9ClassFromClass32(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getClassFromJ9Class32(I)Ljava/lang/Class;", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static Class getClassFromJ9Class32(Tag tag, Object thisObj, int param) {
        // The int value is passed to the backend unchanged, with no widening or check in this
        // hook.
        return getBackend(tag).getClassFromJ9Class32(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getTotalInstanceSizeFromJ9Class32(I)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getTotalInstanceSizeFromJ9Class32(Tag tag, Object thisObj, int param) {
        return getBackend(tag).getTotalInstanceSizeFromJ9Class32(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getInstanceDescriptionFromJ9Class32(I)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getInstanceDescriptionFromJ9Class32(Tag tag, Object thisObj, int param) {
        return getBackend(tag).getInstanceDescriptionFromJ9Class32(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getDescriptionWordFromPtr32(I)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getDescriptionWordFromPtr32(Tag tag, Object thisObj, int param) {
        return getBackend(tag).getDescriptionWordFromPtr32(param);
    }
    
    /**
     * 64-bit counterpart of getJ9ClassFromClass32, with a long return matching the descriptor's J.
     */
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getJ9ClassFromClass64(Ljava/lang/Class;)J", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static long getJ9ClassFromClass64(Tag tag, Object thisObj, Class<?> param) {
        return getBackend(tag).getJ9ClassFromClass64(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getClassFromJ9Class64(J)Ljava/lang/Class;", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static Class getClassFromJ9Class64(Tag tag, Object thisObj, long param) {
        return getBackend(tag).getClassFromJ9Class64(param);
    }
    
    /**
     * The returned size is long here because the descriptor ends in J, whereas the 32-bit variant
     * returns int.
     */
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getTotalInstanceSizeFromJ9Class64(J)J", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static long getTotalInstanceSizeFromJ9Class64(Tag tag, Object thisObj, long param) {
        return getBackend(tag).getTotalInstanceSizeFromJ9Class64(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getInstanceDescriptionFromJ9Class64(J)J", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static long getInstanceDescriptionFromJ9Class64(Tag tag, Object thisObj, long param) {
        return getBackend(tag).getInstanceDescriptionFromJ9Class64(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getDescriptionWordFromPtr64(J)J", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static long getDescriptionWordFromPtr64(Tag tag, Object thisObj, long param) {
        return getBackend(tag).getDescriptionWordFromPtr64(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getNumSlotsInObject(Ljava/lang/Class;)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getNumSlotsInObject(Tag tag, Object thisObj, Class<?> param) {
        // The Class argument goes to the backend unchanged, and the backend's int is returned.
        return getBackend(tag).getNumSlotsInObject(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getSlotIndex(Ljava/lang/reflect/Field;)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getSlotIndex(Tag tag, Object thisObj, Field param) {
        // The reflective Field is first turned into the FieldBackend that FieldHooks attached to
        // it, so the backend receives that FieldBackend and never the Field itself.
        return getBackend(tag).getSlotIndex(PrivilegedAccessor.getFieldBackend(param));
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.isDescriptorPointerTagged(IJ)Z", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static boolean isDescriptorPointerTagged(Tag tag, Object thisObj, int param1, long param2) {
        // The int and the long are forwarded in the descriptor's (IJ) order.
        return getBackend(tag).isDescriptorPointerTagged(param1, param2);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getRomClassFromJ9Class32(I)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getRomClassFromJ9Class32(Tag tag, Object thisObj, int param) {
        // Starts the 32-bit ROM-class and class-structure group; each member takes an int and
        // returns the backend's int.
        return getBackend(tag).getRomClassFromJ9Class32(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getSuperClassesFromJ9Class32(I)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getSuperClassesFromJ9Class32(Tag tag, Object thisObj, int param) {
        return getBackend(tag).getSuperClassesFromJ9Class32(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getClassDepthAndFlagsFromJ9Class32(I)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getClassDepthAndFlagsFromJ9Class32(Tag tag, Object thisObj, int param) {
        return getBackend(tag).getClassDepthAndFlagsFromJ9Class32(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getBackfillOffsetFromJ9Class32(I)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getBackfillOffsetFromJ9Class32(Tag tag, Object thisObj, int param) {
        return getBackend(tag).getBackfillOffsetFromJ9Class32(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getArrayShapeFromRomClass32(I)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getArrayShapeFromRomClass32(Tag tag, Object thisObj, int param) {
        return getBackend(tag).getArrayShapeFromRomClass32(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getModifiersFromRomClass32(I)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getModifiersFromRomClass32(Tag tag, Object thisObj, int param) {
        return getBackend(tag).getModifiersFromRomClass32(param);
    }
    
    /**
     * Starts the 64-bit group; each member takes a long, and most also return long.
     */
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getRomClassFromJ9Class64(J)J", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static long getRomClassFromJ9Class64(Tag tag, Object thisObj, long param) {
        return getBackend(tag).getRomClassFromJ9Class64(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getSuperClassesFromJ9Class64(J)J", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static long getSuperClassesFromJ9Class64(Tag tag, Object thisObj, long param) {
        return getBackend(tag).getSuperClassesFromJ9Class64(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getClassDepthAndFlagsFromJ9Class64(J)J", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static long getClassDepthAndFlagsFromJ9Class64(Tag tag, Object thisObj, long param) {
        return getBackend(tag).getClassDepthAndFlagsFromJ9Class64(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getBackfillOffsetFromJ9Class64(J)J", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static long getBackfillOffsetFromJ9Class64(Tag tag, Object thisObj, long param) {
        return getBackend(tag).getBackfillOffsetFromJ9Class64(param);
    }
    
    /**
     * The argument is long, but the result stays int because the descriptor is (J)I; the same
     * holds for getModifiersFromRomClass64 and getClassFlagsFromJ9Class64.
     */
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getArrayShapeFromRomClass64(J)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getArrayShapeFromRomClass64(Tag tag, Object thisObj, long param) {
        return getBackend(tag).getArrayShapeFromRomClass64(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getModifiersFromRomClass64(J)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getModifiersFromRomClass64(Tag tag, Object thisObj, long param) {
        return getBackend(tag).getModifiersFromRomClass64(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getClassFlagsFromJ9Class32(I)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getClassFlagsFromJ9Class32(Tag tag, Object thisObj, int param) {
        // Both class-flag hooks return int; only the argument width differs between the 32-bit and
        // 64-bit forms.
        return getBackend(tag).getClassFlagsFromJ9Class32(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.getClassFlagsFromJ9Class64(J)I", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static int getClassFlagsFromJ9Class64(Tag tag, Object thisObj, long param) {
        return getBackend(tag).getClassFlagsFromJ9Class64(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.optimizedClone(Ljava/lang/Object;)Ljava/lang/Object;", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static Object optimizedClone(Tag tag, Object thisObj, Object param) {
        // The object to clone is passed to the backend unchanged, and the backend's result is
        // returned without a cast.
        return getBackend(tag).optimizedClone(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.isPackedObject32(I)Z", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static boolean isPackedObject32(Tag tag, Object thisObj, int param) {
        // Returns the backend's boolean for the int value.
        return getBackend(tag).isPackedObject32(param);
    }
    
    @MethodHookFor(override = false, method = "com/ibm/jit/JITHelpers.isPackedObject64(J)Z", jre = {IBM_5, IBM_6, IBM_7, IBM_8})
    public static boolean isPackedObject64(Tag tag, Object thisObj, long param) {
        // The long form of isPackedObject32, forwarding the value unchanged.
        return getBackend(tag).isPackedObject64(param);
    }
    //</editor-fold>
    
    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        /**
         * Looks up the FieldBackend that FieldHooks has attached to the given Field. This lookup
         * is reached only through this nested subclass of sylara.unsafe.PrivilegedAccessor.
         */
        static FieldBackend getFieldBackend(Field field) {
            // getSlotIndex is the only caller in this class, and the result goes straight into the
            // backend's getSlotIndex.
            return FieldHooks.getAttachedBackend(field);
        }
    }
}
