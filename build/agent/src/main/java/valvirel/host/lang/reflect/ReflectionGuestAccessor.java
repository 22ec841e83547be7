package valvirel.host.lang.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Implemented by the guest class library: maps the guest's reflection objects to their host
 * backends and makes guest reflection objects for host members (used by JNI).
 */
public abstract class ReflectionGuestAccessor {

    protected ReflectionGuestAccessor() {
    }

    /** The backend of a guest Field, or null. */
    public abstract FieldBackend getFieldBackend(Object guestField);

    /** The backend of a guest Method or Constructor, or null. */
    public abstract ExecutableBackend getExecutableBackend(Object guestExecutable);

    public abstract Object newGuestField(Field hostField);

    public abstract Object newGuestMethod(Method hostMethod);

    public abstract Object newGuestConstructor(Constructor hostConstructor);
}
