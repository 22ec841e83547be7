/*
 * Converts one bootstrap shape type, sun.font.DelegatingShape, for the Java 5+ graphics
 * converters. It reads the shape's delegate reflectively, converts that delegate through
 * lookupShape, and pairs the guest shape with a new host DelegatingShape that wraps the result.
 * Any other bootstrap class fails the AWT self-test when it is enabled and yields null.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Shape;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.host.awt.HostGraphicsConverters;

import sun.font.DelegatingShape;

@Inaccessible
public class GuestGraphicsConvertersJava5Plus
    extends GuestGraphicsConverters {

    /**
     * Compared by identity below, so only the exact DelegatingShape class matches, not subclasses.
     */
    protected static final Class DelegatingShape_class =
            DelegatingShape.class;

    protected GuestGraphicsConvertersJava5Plus() { } // explicitly protect

    @Override
    protected Pair lookupBootstrapShapeSupplement(Class sClass, Shape s,
            boolean updateHost) {
        if (sClass == DelegatingShape_class) {
            return lookupDelegatingShape((DelegatingShape)s, updateHost);
        }
        if (BuiltInSelfTest.AWT.isEnabled()) {
            BuiltInSelfTest.AWT.fail(
                    "Unknown bootstrap shape type '" + sClass + "'"
            );
        }
        return null;
    }

    private static FieldAccess delegate;

    protected static final Pair lookupDelegatingShape(
            DelegatingShape s, boolean updateHost
    ) {
        // Resolved on the first call and reused after that.
        if (delegate == null) {
            delegate = new FieldAccess("sun/font/DelegatingShape.delegate");
        }
        Shape shape = (Shape)delegate.getObject(s);
        Pair hostShape;
        // wrap the host twin of the delegate in a host DelegatingShape
        if (
                (hostShape = lookupShape(shape, true)) != null
        ) {
            // Reached only when the delegate has a host counterpart; otherwise the null from
            // lookupShape is returned as is.
            hostShape = new Pair(
                    s,
                    HostGraphicsConverters.newDelegatingShape(
                            hostShape.valueRef
                    )
            );
        }
        return hostShape;
    }
}
