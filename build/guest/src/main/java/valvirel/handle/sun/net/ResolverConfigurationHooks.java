/*
 * Replaces methods of sun.net.dns.ResolverConfigurationImpl so that DNS search domains and name
 * servers come from a ResolverConfigurationBackend. The searchlist and nameservers hooks share one
 * backend through tag.reference. Whichever of them is called first creates the backend, and later
 * calls reuse it. The Windows native init, load and address-change methods, and the IBM-only
 * initi5mapping, become no-ops or return the constant -1.
 */
package valvirel.handle.sun.net;

import sylara.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.List;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.AgentInstantiationError;
import valvirel.host.net.ResolverConfigurationBackend;

import sun.net.dns.ResolverConfigurationImpl;

/**
 * Hooks for ResolverConfiguration
 */
@Inaccessible
public final class ResolverConfigurationHooks {

    private ResolverConfigurationHooks() {

        throw new AgentInstantiationError("Instances not allowed");
    }

    /**
     * The backend is created on the first call and cached in tag.reference, so a later searchlist
     * or nameservers call on the same tag reuses it rather than building another.
     */
    @MethodHookFor(
            override = false,
            method = "sun/net/dns/ResolverConfigurationImpl.searchlist()Ljava/util/List;",
            jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static List<String> searchlist(Tag tag, ResolverConfigurationImpl config) {
        ResolverConfigurationBackend backend = (ResolverConfigurationBackend) tag.reference;
        if (backend == null) {
            backend = new ResolverConfigurationBackend();
            tag.reference = backend;
        }
        // Arrays.asList returns a fixed-size view of the backend's result, so callers that try add
        // or remove get UnsupportedOperationException.
        return Arrays.asList(backend.searchlist());
    }

    @MethodHookFor(
            override = false,
            method = "sun/net/dns/ResolverConfigurationImpl.nameservers()Ljava/util/List;",
            jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
    public static List<String> nameservers(Tag tag, ResolverConfigurationImpl config) {
        ResolverConfigurationBackend backend = (ResolverConfigurationBackend) tag.reference;
        if (backend == null) {
            backend = new ResolverConfigurationBackend();
            tag.reference = backend;
        }
        return Arrays.asList(backend.nameservers());
    }

    /**
     * Applies only to IBM JREs on Linux and Solaris; it returns -1 and touches no state.
     */
    @MethodHookFor(
            override = false,
            method = "sun/net/dns/ResolverConfigurationImpl.initi5mapping()I",
            jre = {JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8},
            os = {OSInfo.LINUX, OSInfo.SOLARIS})
    public static int initi5mapping(Tag tag, Class<?> ignore) {
        return -1;
    }

    /**
     * On Windows the native init0 and loadDNSconfig0 are replaced by empty bodies, so no native
     * setup runs before the hooks above read from the backend.
     */
    @MethodHookFor(
            override = false,
            method = "sun/net/dns/ResolverConfigurationImpl.init0()V",
            jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8},
            os = {OSInfo.WINDOWS})
    public static void init0(Tag tag, Class<?> ignore) {
        // no operation
    }

    @MethodHookFor(
            override = false,
            method = "sun/net/dns/ResolverConfigurationImpl.loadDNSconfig0()V",
            jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8},
            os = {OSInfo.WINDOWS})
    public static void loadDNSconfig0(Tag tag, Class<?> ignore) {
        // no operation
    }

    @MethodHookFor(
            override = false,
            method = "sun/net/dns/ResolverConfigurationImpl.notifyAddrChange0()I",
            jre = {JREInfo.ANY_4, JREInfo.ANY_5, JREInfo.ANY_6, JREInfo.ANY_7, JREInfo.ANY_8},
            os = {OSInfo.WINDOWS})
    public static int notifyAddrChange0(Tag tag, Class<?> ignore) {
        // Returns -1 at once, without waiting and without touching the backend.
        return -1;
    }
}
