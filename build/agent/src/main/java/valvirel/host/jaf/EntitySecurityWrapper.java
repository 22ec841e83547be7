package valvirel.host.jaf;

/**
 * Holds an entity (a file, a path) handed to the guest together with the security checks made
 * for it by the subclass.
 */
public class EntitySecurityWrapper<T>
{
    private final T entity;

    public EntitySecurityWrapper(T entity)
    {
        this.entity = entity;
    }

    public T getEntity()
    {
        return entity;
    }
}
