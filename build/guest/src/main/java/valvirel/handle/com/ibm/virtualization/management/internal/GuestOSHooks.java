/*
 * Redirects the guest's com.ibm.virtualization.management.internal.GuestOS constructor and its
 * four usage-retrieval methods to the same host GuestOSBackend that the public GuestOS uses, for
 * the JREInfo entries IBM_6 to IBM_8 named in each annotation. The constructor hook keeps a new
 * backend in the Tag, and the retrieval hooks read it back through getBackend, so init must run on
 * a tag first. The unqualified converter names resolve to this package's classes, because the
 * other package's converters are not imported. As a result, the guest objects built and read are
 * the internal usage types, while the struct and backend types are shared.
 */
package valvirel.handle.com.ibm.virtualization.management.internal;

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
            method = "com/ibm/virtualization/management/internal/GuestOS.<init>()V",
            jre = {JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8}
    )
    public static void init(
            Tag tag,
            Object impl
    ) {
        // The backend is stored in the tag so that the retrieval hooks given that tag find it; a
        // later init on the same tag replaces it.
        tag.reference = new GuestOSBackend();
    }

    @MethodHookFor(
            method = "com/ibm/virtualization/management/internal/GuestOS.retrieveProcessorUsage()Lcom/ibm/virtualization/management/internal/GuestOSProcessorUsage;",
            jre = {JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8}
    )
    public static Object retrieveProcessorUsage(
            Tag tag,
            Object impl
    ) throws Exception {
        GuestOSProcessorUsageStruct struct = getBackend(tag).retrieveProcessorUsage();
        return GuestOSProcessorUsageHooks.fromStruct(struct);
    }

    @MethodHookFor(
            method = "com/ibm/virtualization/management/internal/GuestOS.retrieveProcessorUsage(Lcom/ibm/virtualization/management/internal/GuestOSProcessorUsage;)Lcom/ibm/virtualization/management/internal/GuestOSProcessorUsage;",
            jre = {JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8}
    )
    public static Object retrieveProcessorUsage(
            Tag tag,
            Object impl,
            Object gpUsage
    ) throws NullPointerException, Exception {
        // A null guest argument yields a null struct, which is passed to the backend as is. A null
        // backend result then yields a null return through fromStruct.
        GuestOSProcessorUsageStruct struct = GuestOSProcessorUsageHooks.toStruct(gpUsage);
        GuestOSProcessorUsageStruct structRet = getBackend(tag).retrieveProcessorUsage(struct);
        return GuestOSProcessorUsageHooks.fromStruct(structRet);
    }

    @MethodHookFor(
            method = "com/ibm/virtualization/management/internal/GuestOS.retrieveMemoryUsage()Lcom/ibm/virtualization/management/internal/GuestOSMemoryUsage;",
            jre = {JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8}
    )
    public static Object retrieveMemoryUsage(
            Tag tag,
            Object impl
    ) throws Exception {
        GuestOSMemoryUsageStruct struct = getBackend(tag).retrieveMemoryUsage();
        return GuestOSMemoryUsageHooks.fromStruct(struct);
    }

    @MethodHookFor(
            method = "com/ibm/virtualization/management/internal/GuestOS.retrieveMemoryUsage(Lcom/ibm/virtualization/management/internal/GuestOSMemoryUsage;)Lcom/ibm/virtualization/management/internal/GuestOSMemoryUsage;",
            jre = {JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8}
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
