package valvirel.core.cache;

import sylara.unsafe.Inaccessible;

/**
 * Holds one cached value, so that a cached null can be told apart from nothing cached yet (a null
 * Item).
 */
@Inaccessible
public class Item {

    /**
     * The cached value, possibly null; never changes after construction.
     */
    public final Object value;

    public Item(Object value) {
        this.value = value;
    }
}
