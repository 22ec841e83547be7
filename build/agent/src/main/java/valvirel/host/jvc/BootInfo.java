package valvirel.host.jvc;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.host.VCBootInfoHelper;
import valvirel.host.cartridges.RuntimeEnvironment;
import valvirel.unsafe.FTHelper;

/**
 * What the container boots with: the guest runtime, the host OS and the class lists of the boot.
 * A new instance becomes the current one.
 */
@Inaccessible
public final class BootInfo {

    private static volatile BootInfo current;

    private final String[] bootClasses;
    private final String[] taintImplClasses;

    public BootInfo() {
        bootClasses = withoutNulls(VCBootInfoHelper.getOrderedBootClasses(getJRE(), getOS()));
        taintImplClasses = VCBootInfoHelper.getTaintImplClasses();
        current = this;
    }

    public static BootInfo getBootInfo() {
        return current;
    }

    /**
     * The runtime of the guest as the boot lists serve it: the one found in the container home when
     * it is Java 1.4 to 8, else the newest one the lists serve, which the start's version check then
     * refuses for the container home's runtime.
     */
    public static JREInfo getJRE() {
        final JREInfo guest = RuntimeEnvironment.getInstance().getGuestInfo();
        return guest.isJava8Minus() ? guest : JREInfo.ANY_8;
    }

    public static OSInfo getOS() {
        return OSInfo.getHostInfo();
    }

    /**
     * Classes that came with Java 8 are shared with the guest only when the guest is Java 8 or later.
     */
    public static boolean isLunicoreClassAllowedForCurrentJavaVersion(String className) {
        return !FTHelper.isJava8Name(className.replace('/', '.')) || getJRE().isJava8Plus();
    }

    /**
     * The boot classes in boot order, without the ones that do not apply to the guest.
     */
    public String[] getBootClasses() {
        return bootClasses.clone();
    }

    /**
     * The taint implementation classes; entries that do not apply are null.
     */
    public String[] getTaintImplClasses() {
        return taintImplClasses.clone();
    }

    /**
     * The packages of the endorsed standards that jars of the guest's endorsed directories may
     * replace (the packages under these names): CORBA and the W3C DOM and SAX APIs, and from Java 6
     * on the standalone technologies of the platform (JAXB, JAX-WS, SAAJ, web service metadata and
     * common annotations).
     */
    public String[] getEndorsedPackages() {
        final String[] standards = { "javax.rmi.CORBA", "org.omg", "org.w3c.dom", "org.xml.sax" };
        if (!getJRE().isJava6Plus()) {
            return standards;
        }
        final List<String> packages = new ArrayList<String>(Arrays.asList(standards));
        packages.addAll(Arrays.asList("javax.annotation", "javax.jws", "javax.xml.bind", "javax.xml.soap", "javax.xml.ws"));
        return packages.toArray(new String[packages.size()]);
    }

    private static String[] withoutNulls(String[] names) {
        List<String> list = new ArrayList<String>(names.length);
        for (String name : names) {
            if (name != null) {
                list.add(name);
            }
        }
        return list.toArray(new String[list.size()]);
    }
}
