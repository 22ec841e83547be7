package valvirel.core.proxies;

/**
 * Implemented by every generated proxy class, so that the ObjectProxy behind a generated impl
 * object can be found from the impl alone.
 */
public interface ObjectProxyImpl {

    ObjectProxy getProxy();
}
