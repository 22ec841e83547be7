/*
 * Intrinsic for Arrays.asList that builds the private nested Arrays.ArrayList around the given
 * array directly, reaching that class through a PrivilegedAccessor subclass since it is private to
 * Arrays.
 */
package valvirel.handle.util;

import sylara.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.List;

import valvirel.unsafe.IntrinsicImpl;

@Inaccessible
public final class ArraysHooks {

    @IntrinsicImpl(alias = "java/util/Arrays.asList([Ljava/lang/Object;)Ljava/util/List;")
    public static List asList(Object[] contents) {
        return PrivilegedAccessor.new_ArrayList(contents);
    }

    @Inaccessible
    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static List new_ArrayList(Object[] contents) {
            return new Arrays.ArrayList(contents);
        }
    }
}
