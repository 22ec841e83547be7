package valvirel.host.jvc;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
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
     * The runtime of the guest, as found in the container home.
     */
    public static JREInfo getJRE() {
        return RuntimeEnvironment.getInstance().getGuestInfo();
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
     * Packages that endorsed jars may replace besides the ones the loader allows anyway: none.
     */
    public String[] getEndorsedPackages() {
        return new String[0];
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
