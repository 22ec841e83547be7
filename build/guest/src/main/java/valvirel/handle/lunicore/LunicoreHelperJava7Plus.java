/*
 * Supplies Java 7 behaviour through static hooks: serialization for DirectoryIteratorException and
 * MethodType, field traps for Throwable's suppressed exceptions and MethodType's
 * serialPersistentFields, and factories for MethodHandles.Lookup. Field traps take a Trap kind,
 * the target object and, for writes, the new value, and branch on the kind. The three static
 * fields are caches that are null until their first use and are then reused on every later call.
 * MethodType's readObject and writeObject must keep the same stream order: default fields, then
 * return type, then parameter array.
 */
package valvirel.handle.lunicore;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.DirectoryIteratorException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.lang.reflect.FieldBackend;
import valvirel.host.lunicore.LunicoreHelperBackend;

/**
 * Implementations of Java 7+ helpers.
 */
@Inaccessible
public final class LunicoreHelperJava7Plus {

    /**
     * Zero-length array handed out by every GET trap on serialPersistentFields once it has been
     * created.
     */
    private static ObjectStreamField[] MethodType_serialPersistentFields;

    /**
     * Reflective accessors for the two Lookup constructors, one per descriptor, created on first
     * use by the matching factory method.
     */
    private static ConstructorAccess<MethodHandles.Lookup> lookupConstructorWithClass;
    private static ConstructorAccess<MethodHandles.Lookup> lookupConstructorWithClassInt;

    /**
     * Registers this class as a guest helper class with the backend.
     */
    @KeepClassMember
    private static void init() {
        LunicoreHelperBackend.addGuestLunicoreHelperClass(LunicoreHelperJava7Plus.class);
    }

    @KeepClassMember
    public static void
    java_nio_file_DirectoryIteratorException_readObject(DirectoryIteratorException iteratorException,
                                                        ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();

        Throwable cause = null;
        // DirectoryIteratorException.getCause casts the cause to IOException, so a cause of
        // another type shows up here as ClassCastException and gets the same rejection as a null
        // or non-IOException cause below.
        try {
            cause = iteratorException.getCause();
        } catch (ClassCastException e) {
            throw new InvalidObjectException("Cause must be an IOException");
        }
        if (!(cause instanceof IOException))
            throw new InvalidObjectException("Cause must be an IOException");
    }

    @KeepClassMember
    public static List<Throwable>
    java_lang_Throwable_suppressedExceptions(FieldBackend.Trap trap, Throwable target,
                                             Object otherValue) throws IllegalAccessException {
        // Converts the backend's array into a list: null stays null, a zero-length array becomes
        // the shared immutable empty list, and anything else becomes a read-only list backed by
        // the array returned.
        if (trap == FieldBackend.Trap.GET) {
            final Throwable[] suppressed = LunicoreHelperBackend.getSuppressedExceptionsAsArray(target);
            if (suppressed == null) return null;
            else if (suppressed.length == 0)  return Collections.emptyList();
            else {
                return Collections.unmodifiableList(Arrays.asList(suppressed));
            }
        } else {
            // Every trap other than GET is handled as a write: a null value stores a null array,
            // and a List is copied into a new array; a non-List value throws ClassCastException.
            Throwable[] suppressed = null;
            if (otherValue != null) {
                final List<Throwable> suppExc = (List<Throwable>) otherValue;
                suppressed = suppExc.toArray(new Throwable[suppExc.size()]);
            }
            LunicoreHelperBackend.setSuppressedExceptionsAsArray(target, suppressed);
            return null;
        }
    }
    
    @KeepClassMember
    public static ObjectStreamField[]
    java_lang_invoke_MethodType_serialPersistentFields(FieldBackend.Trap trap, MethodType target,
                                                       Object otherValue) throws IllegalAccessException {
        if (trap == FieldBackend.Trap.GET) {
            // Lazily created empty array; the field is read-only.
            ObjectStreamField[] ret = MethodType_serialPersistentFields;
            if (ret == null) {
                ret = new ObjectStreamField[0];
                MethodType_serialPersistentFields = ret;
            }
            return ret;
        } else {
            // Rejects every write, so callers only ever see the cached empty array.
            throw new IllegalAccessException();
        }
    }
    
    @KeepClassMember
    public static void java_lang_invoke_MethodType_readObject(MethodType target, ObjectInputStream s) throws IOException, ClassNotFoundException {
        // Reads in the order that writeObject writes: default fields, then return type, then
        // parameter array. A stream holding other types fails the casts with ClassCastException.
        s.defaultReadObject();

        Class<?> returnType = (Class<?>) s.readObject();
        Class<?>[] parameterArray = (Class<?>[]) s.readObject();

        // The backend applies the decoded return and parameter types to the target instance.
        LunicoreHelperBackend.java_lang_invoke_MethodType_readObject(target, returnType, parameterArray);
    }
    
    @KeepClassMember
    public static void java_lang_invoke_MethodType_writeObject(MethodType target, ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        s.writeObject(target.returnType());
        s.writeObject(target.parameterArray());
    }

    @KeepClassMember
    public static MethodHandles.Lookup
    java_lang_invoke_MethodHandles$Lookup(Class<?> lookupClass) {
        // The descriptor selects the single-Class constructor; the accessor is built once and
        // reused by later calls.
        if (lookupConstructorWithClass == null) {
            lookupConstructorWithClass = new ConstructorAccess<MethodHandles.Lookup>(BuiltInSelfTest.REFLECTION, "java/lang/invoke/MethodHandles$Lookup.<init>(Ljava/lang/Class;)V");
        }
        return lookupConstructorWithClass.newInstance(new Object[] { lookupClass });
    }

    @KeepClassMember
    public static MethodHandles.Lookup
    java_lang_invoke_MethodHandles$Lookup(Class<?> lookupClass, int allowedModes) {
        if (lookupConstructorWithClassInt == null) {
            lookupConstructorWithClassInt = new ConstructorAccess<MethodHandles.Lookup>(BuiltInSelfTest.REFLECTION, "java/lang/invoke/MethodHandles$Lookup.<init>(Ljava/lang/Class;I)V");
        }
        // allowedModes is boxed to an Integer so that it fits the Object argument array.
        return lookupConstructorWithClassInt.newInstance(new Object[] { lookupClass, allowedModes });
    }
}
