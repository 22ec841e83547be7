/*
 * Exposes a host GarbageCollectorMXBean to the bootstrap layer. The standard collection count and
 * time go straight to the bean. Collector-specific counters are called reflectively through
 * MethodAccess handles that may resolve against either of two implementation class names. Extended
 * attribute metadata goes through one GcInfoBuilder per backend, created on first use from the
 * bean and a process-wide array of memory pool names. GcInfoBackend reads that same array to order
 * its per-pool results, and the latest GC details are fetched through it as well.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;

/**
 * Implementation of the %com.ibm.lang.management.GarbageCollectorMXBeanImpl_Backend class for the bootstrap layer
 *
 */
@Inaccessible
public class GarbageCollectorMXBeanBackend extends MemoryManagerMXBeanBackend {

    /**
     * The same object the superclass receives, kept here with its GarbageCollectorMXBean type so
     * the collector-specific calls below need no cast.
     */
    private final GarbageCollectorMXBean garbageCollectorMXBean;

    /**
     * Package-private, so instances are only created from inside this package.
     */
    GarbageCollectorMXBeanBackend(GarbageCollectorMXBean hostBean) {
        super(hostBean);
        this.garbageCollectorMXBean = hostBean;
    }

    //com.ibm.lang.management.GarbageCollectorMXBeanImpl_Backend implementation

    public long getCollectionCount() {
        return garbageCollectorMXBean.getCollectionCount();
    }

    public long getCollectionTime() {
        return garbageCollectorMXBean.getCollectionTime();
    }


    // com.ibm.lang.management.GarbageCollectorMXBeanImpl implementation:

    private static final BuiltInSelfTest SELF_TEST_CATEGORY = BuiltInSelfTest.JMX;

    private static final String GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR = "com/ibm/lang/management/GarbageCollectorMXBeanImpl";
    /**
     * Both class names are passed to each handle below, so one method descriptor can be found on
     * whichever of these implementation classes the host has.
     */
    private static final String GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9 = "com/ibm/java/lang/management/internalGarbageCollectorMXBeanImpl";

    /**
     * Built once when the class is initialised and shared by every instance; the "()J" descriptor
     * means a method with no arguments that returns a long.
     */
    private static final MethodAccess GET_LAST_COLLECTION_END_TIME = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getLastCollectionEndTime()J", GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR, GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_LAST_COLLECTION_START_TIME = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getLastCollectionStartTime()J", GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR, GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_MEMORY_USED = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getMemoryUsed()J", GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR, GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_TOTAL_COMPACTS = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getTotalCompacts()J", GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR, GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);

    private static final MethodAccess GET_TOTAL_MEMORY_FREED = MethodAccess.getMethodAccess(SELF_TEST_CATEGORY, "getTotalMemoryFreed()J", GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR, GARBAGE_COLLECTOR_MX_BEAN_IMPL_CLASS_STR_JAVA8PLUS_IBMJ9);


    /**
     * These methods are not on the standard GarbageCollectorMXBean interface, so they are invoked
     * reflectively on the host bean and the long result is returned unchanged.
     */
    public long getLastCollectionEndTime() {
        return GET_LAST_COLLECTION_END_TIME.invokeLong(garbageCollectorMXBean);
    }

    public long getLastCollectionStartTime() {
        return GET_LAST_COLLECTION_START_TIME.invokeLong(garbageCollectorMXBean);
    }

    public long getMemoryUsed() {
        return GET_MEMORY_USED.invokeLong(garbageCollectorMXBean);
    }

    public long getTotalCompacts() {
        return GET_TOTAL_COMPACTS.invokeLong(garbageCollectorMXBean);
    }

    public long getTotalMemoryFreed() {
        return GET_TOTAL_MEMORY_FREED.invokeLong(garbageCollectorMXBean);
    }


    //sun.management.GcInfoBuilder implementation:


    private Object getGcInfoBuilder; //GcInfoBuilder

    /**
     * On the first call, builds the host builder through its (GarbageCollectorMXBean, String[])
     * constructor and caches it in the field; later calls return that same instance. The pool-name
     * argument is the shared static array, so every builder sees the same pool order.
     */
    private Object getGcInfoBuilder() {
        if (getGcInfoBuilder == null) {
            ConstructorAccess access = new ConstructorAccess(SELF_TEST_CATEGORY, GC_INFO_BUILDER_CLASS_STR + ".<init>(Ljava/lang/management/GarbageCollectorMXBean;[Ljava/lang/String;)V");
            getGcInfoBuilder = access.newInstance(garbageCollectorMXBean, getAllPoolNames());
        }
        return getGcInfoBuilder;
    }


    /**
     * Written with slashes because it prefixes the member descriptors built from it below.
     */
    private static final String GC_INFO_BUILDER_CLASS_STR = "sun/management/GcInfoBuilder"; // internal class

    private static final MethodAccess GET_NUM_GC_EXT_ATTRIBUTES = new MethodAccess(SELF_TEST_CATEGORY, GC_INFO_BUILDER_CLASS_STR + ".getNumGcExtAttributes(Ljava/lang/management/GarbageCollectorMXBean;)I");

    private static final MethodAccess FILL_GC_ATTRIBUTE_INFO = new MethodAccess(SELF_TEST_CATEGORY, GC_INFO_BUILDER_CLASS_STR + ".fillGcAttributeInfo(Ljava/lang/management/GarbageCollectorMXBean;I[Ljava/lang/String;[C[Ljava/lang/String;)V");


    /**
     * One cache for the whole process, read by every backend and by GcInfoBackend; it is volatile
     * so a reader that sees a non-null reference also sees the filled array.
     */
    private static volatile String[] poolNames = null;

    /**
     * Pool names in the order ManagementFactory lists the pools, and that order sets the array
     * index layout GcInfoBackend uses. For example, pools named "A" then "B" give ["A","B"], so
     * index 0 always means "A".
     */
    static String[] getAllPoolNames() {
        if (poolNames == null) {
            List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
            String[] names = new String[pools.size()];
            int i = 0;
            for (MemoryPoolMXBean m : pools) {
                names[i++] = m.getName();
            }
            // Published only after the loop has filled every slot, so no reader gets a partly
            // filled array.
            poolNames = names;
        }
        return poolNames;
    }

    public int getNumGcExtAttributes() {
        // The call is made on the builder instance, with the bean as its argument.
        return GET_NUM_GC_EXT_ATTRIBUTES.invokeInt(getGcInfoBuilder(), garbageCollectorMXBean);
    }

    public void fillGcAttributeInfo(int size, String[] attributeNames, char[] types, String[] descriptions) {
        // The caller allocates the three output arrays and the host method writes into them, so
        // their contents after return come from the builder.
        FILL_GC_ATTRIBUTE_INFO.invoke(getGcInfoBuilder(), garbageCollectorMXBean, size, attributeNames, types, descriptions);
    }

    public Object getLastGcInfo() {
        // Returns the host GcInfo as a plain Object so its type stays hidden; callers read it
        // through GcInfoBackend's static accessors.
        return GcInfoBackend.getLastGcInfo(garbageCollectorMXBean);
    }

}
