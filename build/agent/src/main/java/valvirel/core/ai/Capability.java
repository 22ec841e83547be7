/*
 * Describes one capability by an id string, the interface its implementation must satisfy, and
 * whether it is required; instances come only from the package-level factories.
 */
package valvirel.core.ai;

/**
 * Capability point, typed by a capability SPI interface
 */
public final class Capability<T> {
    private final String id;

    private final Class<T> interfaceClass;

    private final boolean required;

    /**
     * The id is the lookup key in capability maps, and required decides whether a missing
     * implementation is reported or stored as null.
     */
    private Capability(String id, Class<T> interfaceClass, boolean required) {
        this.id = id;
        this.interfaceClass = interfaceClass;
        this.required = required;
    }

    public String getId() {
        return id;
    }

    public Class<T> getInterfaceClass() {
        return interfaceClass;
    }

    public boolean isRequired() {
        return required;
    }

    static <T> Capability<T> make(String id, Class<T> interfaceClass, boolean required) {
        return new Capability<T>(id, interfaceClass, required);
    }

    static <T> Capability<T> required(String id, Class<T> interfaceClass) {
        return make(id, interfaceClass, true);
    }

    static <T> Capability<T> optional(String id, Class<T> interfaceClass) {
        return make(id, interfaceClass, false);
    }
}
