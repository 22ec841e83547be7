/*
 * Redirects the guest's com.ibm.virtualization.management.GuestOS constructor and its four
 * usage-retrieval methods to a host-side GuestOSBackend, for the JREInfo entries IBM_5 to IBM_8
 * listed in each annotation. The constructor hook stores a new backend in the Tag, and every
 * retrieval hook reads it back through getBackend, so init must have run on a tag before any
 * retrieval hook uses it. Each retrieval hook hands the backend's struct to the matching Usage
 * converter, which builds the guest object returned as Object. The variants that take an existing
 * guest object first turn it into a struct with toStruct.
 */
package valvirel.handle.com.ibm.virtualization.management;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.com.ibm.virtualization.management.GuestOSBackend;
import valvirel.host.com.ibm.virtualization.management.GuestOSMemoryUsageStruct;
import valvirel.host.com.ibm.virtualization.management.GuestOSProcessorUsageStruct;

@Inaccessible
public class GuestOSHooks {

    /**
     * If init has not stored a backend and the reference is null, the cast yields null and the
     * caller's backend call throws NullPointerException.
     */
    private static GuestOSBackend getBackend(Tag tag) {
        return (GuestOSBackend)tag.reference;
    }

    @MethodHookFor(
            method = "com/ibm/virtualization/management/GuestOS.<init>()V",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8}
    )
    public static void init(
            Tag tag,
            Object impl
    ) {
        // The backend is kept in the tag so that the retrieval hooks given the same tag reach it;
        // a second init on that tag replaces it.
        tag.reference = new GuestOSBackend();
    }

    @MethodHookFor(
            method = "com/ibm/virtualization/management/GuestOS.retrieveProcessorUsage()Lcom/ibm/virtualization/management/GuestOSProcessorUsage;",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8}
    )
    public static Object retrieveProcessorUsage(
            Tag tag,
            Object impl
    ) throws Exception {
        GuestOSProcessorUsageStruct struct = getBackend(tag).retrieveProcessorUsage();
        // A null struct from the backend becomes a null result, because fromStruct returns null
        // for it.
        return GuestOSProcessorUsageHooks.fromStruct(struct);
    }

    @MethodHookFor(
            method = "com/ibm/virtualization/management/GuestOS.retrieveProcessorUsage(Lcom/ibm/virtualization/management/GuestOSProcessorUsage;)Lcom/ibm/virtualization/management/GuestOSProcessorUsage;",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8}
    )
    public static Object retrieveProcessorUsage(
            Tag tag,
            Object impl,
            Object gpUsage
    ) throws NullPointerException, Exception {
        // A null guest argument becomes a null struct, which is passed to the backend unchanged.
        GuestOSProcessorUsageStruct struct = GuestOSProcessorUsageHooks.toStruct(gpUsage);
        GuestOSProcessorUsageStruct structRet = getBackend(tag).retrieveProcessorUsage(struct);
        return GuestOSProcessorUsageHooks.fromStruct(structRet);
    }

    @MethodHookFor(
            method = "com/ibm/virtualization/management/GuestOS.retrieveMemoryUsage()Lcom/ibm/virtualization/management/GuestOSMemoryUsage;",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8}
    )
    public static Object retrieveMemoryUsage(
            Tag tag,
            Object impl
    ) throws Exception {
        GuestOSMemoryUsageStruct struct = getBackend(tag).retrieveMemoryUsage();
        return GuestOSMemoryUsageHooks.fromStruct(struct);
    }

    @MethodHookFor(
            method = "com/ibm/virtualization/management/GuestOS.retrieveMemoryUsage(Lcom/ibm/virtualization/management/GuestOSMemoryUsage;)Lcom/ibm/virtualization/management/GuestOSMemoryUsage;",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8}
    )
    public static Object retrieveMemoryUsage(
            Tag tag,
            Object impl,
            Object gmUsage
    ) throws NullPointerException, Exception {
        GuestOSMemoryUsageStruct struct = GuestOSMemoryUsageHooks.toStruct(gmUsage);
        GuestOSMemoryUsageStruct structRet = getBackend(tag).retrieveMemoryUsage(struct);
        return GuestOSMemoryUsageHooks.fromStruct(structRet);
    }
}
