package sylara.unsafe;

/**
 * Base of the nested accessor classes that call JDK members which are not public. Such calls
 * compile against the opened boot class path; at run time MagicAccessorTransformer makes a class
 * that extends this one exempt from the JVM's access checks.
 */
@Inaccessible
public abstract class PrivilegedAccessor {
	protected PrivilegedAccessor() {
	}
}
