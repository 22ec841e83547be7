/*
 * Wraps an entity with cached file read, write and exec permission checks for one path parameter.
 * Reads and writes go to a FileRuleCachedSecurityInterceptor and exec to an
 * ExecCachedSecurityInterceptor.
 */
package valvirel.host.jaf;

public class FileEntitySecurityWrapper<T> extends EntitySecurityWrapper<T>
{
    private final FileRuleCachedSecurityInterceptor interceptor;
    private final ExecCachedSecurityInterceptor legacyinterceptorFileExec;

    public FileEntitySecurityWrapper(T entity, String parameter, boolean isAbsolutePath)
    {
        super(entity);
        this.interceptor = new FileRuleCachedSecurityInterceptor(parameter);
        // Relative paths get the NOOP interceptor, so isAllowedFileExec returns true for them
        // without any rule lookup.
        this.legacyinterceptorFileExec = isAbsolutePath ?
                                         new ExecCachedSecurityInterceptor(parameter) :
                                         ExecCachedSecurityInterceptor.NOOP;
    }

    public boolean canRead()
    {
        return this.interceptor.isFileReadAllowed();
    }

    public boolean canWrite()
    {
        return this.interceptor.isFileWriteAllowed();
    }

    /**
     * Legacy exec permission check; only absolute paths are checked.
     */
    @Deprecated
    public boolean isAllowedFileExec()
    {
        return this.legacyinterceptorFileExec.isAllowed();
    }
}
