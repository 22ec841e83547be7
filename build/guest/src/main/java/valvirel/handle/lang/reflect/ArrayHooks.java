/*
 * Stands in for every static method of java.lang.reflect.Array by forwarding it to the
 * ArrayBackend method of the same name. Each hook carries a MethodHookFor descriptor naming the
 * Array method it replaces. Its parameters are that method's arguments preceded by a Tag and a
 * Class, and no hook here reads either of those two. Arguments reach the backend unchanged and its
 * result or exception comes straight back, so all checks of array type, index range and value
 * conversion happen in ArrayBackend. No state is kept between calls.
 */
package valvirel.handle.lang.reflect;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.lang.reflect.ArrayBackend;

@Inaccessible
public class ArrayHooks {

    /**
     * The descriptor ending (Ljava/lang/Class;I) selects the single-length overload, so only the
     * component type and the int size reach the backend. The declared NegativeArraySizeException
     * is the Array method's own and passes through from the backend if it is thrown there.
     */
    @MethodHookFor(method = "java/lang/reflect/Array.newInstance(Ljava/lang/Class;I)Ljava/lang/Object;")
    public static Object newInstance(Tag tag, Class clazz, Class<?> componentType, int size) throws NegativeArraySizeException {
        return ArrayBackend.newInstance(componentType, size);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.newInstance(Ljava/lang/Class;[I)Ljava/lang/Object;")
    public static Object newInstance(Tag tag, Class clazz, Class<?> componentType, int[] dimensions) throws IllegalArgumentException, NegativeArraySizeException {
        return ArrayBackend.newInstance(componentType, dimensions);
    }

    /**
     * Only the array object is passed on, and the backend decides how to reject an argument that
     * is not an array.
     */
    @MethodHookFor(method = "java/lang/reflect/Array.getLength(Ljava/lang/Object;)I")
    public static int getLength(Tag tag, Class clazz, Object array) throws IllegalArgumentException {
        return ArrayBackend.getLength(array);
    }

    /**
     * The untyped get returns Object, so ArrayBackend.get decides how a primitive element is
     * returned, not this hook.
     */
    @MethodHookFor(method = "java/lang/reflect/Array.get(Ljava/lang/Object;I)Ljava/lang/Object;")
    public static Object get(Tag tag, Class clazz, Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.get(array, index);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.getBoolean(Ljava/lang/Object;I)Z")
    public static boolean getBoolean(Tag tag, Class clazz, Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.getBoolean(array, index);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.getByte(Ljava/lang/Object;I)B")
    public static byte getByte(Tag tag, Class clazz, Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.getByte(array, index);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.getChar(Ljava/lang/Object;I)C")
    public static char getChar(Tag tag, Class clazz, Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.getChar(array, index);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.getShort(Ljava/lang/Object;I)S")
    public static short getShort(Tag tag, Class clazz, Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.getShort(array, index);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.getInt(Ljava/lang/Object;I)I")
    public static int getInt(Tag tag, Class clazz, Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.getInt(array, index);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.getLong(Ljava/lang/Object;I)J")
    public static long getLong(Tag tag, Class clazz, Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.getLong(array, index);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.getFloat(Ljava/lang/Object;I)F")
    public static float getFloat(Tag tag, Class clazz, Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.getFloat(array, index);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.getDouble(Ljava/lang/Object;I)D")
    public static double getDouble(Tag tag, Class clazz, Object array, int index) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        return ArrayBackend.getDouble(array, index);
    }

    /**
     * The descriptor (Ljava/lang/Object;ILjava/lang/Object;)V reads as array, int index and Object
     * value, returning void. Any unboxing or widening of the value is left to ArrayBackend.set.
     */
    @MethodHookFor(method = "java/lang/reflect/Array.set(Ljava/lang/Object;ILjava/lang/Object;)V")
    public static void set(Tag tag, Class clazz, Object array, int index, Object value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        ArrayBackend.set(array, index, value);
    }


    /**
     * The typed setters mirror the getters. In setLong's descriptor (Ljava/lang/Object;IJ)V, for
     * example, J marks the long value that follows the int index, and the Java value parameter of
     * each hook has the type that its letter names.
     */
    @MethodHookFor(method = "java/lang/reflect/Array.setBoolean(Ljava/lang/Object;IZ)V")
    public static void setBoolean(Tag tag, Class clazz, Object array, int index, boolean value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        ArrayBackend.setBoolean(array, index, value);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.setByte(Ljava/lang/Object;IB)V")
    public static void setByte(Tag tag, Class clazz, Object array, int index, byte value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        ArrayBackend.setByte(array, index, value);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.setChar(Ljava/lang/Object;IC)V")
    public static void setChar(Tag tag, Class clazz, Object array, int index, char value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        ArrayBackend.setChar(array, index, value);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.setShort(Ljava/lang/Object;IS)V")
    public static void setShort(Tag tag, Class clazz, Object array, int index, short value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        ArrayBackend.setShort(array, index, value);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.setInt(Ljava/lang/Object;II)V")
    public static void setInt(Tag tag, Class clazz, Object array, int index, int value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        ArrayBackend.setInt(array, index, value);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.setLong(Ljava/lang/Object;IJ)V")
    public static void setLong(Tag tag, Class clazz, Object array, int index, long value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        ArrayBackend.setLong(array, index, value);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.setFloat(Ljava/lang/Object;IF)V")
    public static void setFloat(Tag tag, Class clazz, Object array, int index, float value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        ArrayBackend.setFloat(array, index, value);
    }

    @MethodHookFor(method = "java/lang/reflect/Array.setDouble(Ljava/lang/Object;ID)V")
    public static void setDouble(Tag tag, Class clazz, Object array, int index, double value) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        ArrayBackend.setDouble(array, index, value);
    }
}
