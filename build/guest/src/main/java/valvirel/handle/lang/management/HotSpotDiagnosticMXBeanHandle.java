/*
 * Implements the HotSpot diagnostic MXBean operations on top of HotSpotDiagnosticMXBeanBackend;
 * each method accepts the bean argument without reading it. Option lookups turn each backend
 * record into a com.sun.management.VMOption through a reflective constructor and map the origin
 * name onto the VMOption.Origin enum. dumpHeap checks the target path itself before the backend
 * writes the dump.
 */
package valvirel.handle.lang.management;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.lang.management.HotSpotDiagnosticMXBeanBackend;

public class HotSpotDiagnosticMXBeanHandle
{
    // com.sun.management.VMOption
    private static final ConstructorAccess VM_OPTION_CONSTRUCTOR = new ConstructorAccess(
            BuiltInSelfTest.JMX,
            "com/sun/management/VMOption.<init>(Ljava/lang/String;Ljava/lang/String;ZLcom/sun/management/VMOption$Origin;)V");

    public static void dumpHeap(Object /*sun.management.HotSpotDiagnostic*/ hotSpotDiagnosticMXBean, String outputFile, boolean live) throws IOException {
        // The path is made absolute so the existence check, the probe file and the backend all
        // refer to the same location.
        java.io.File path = new java.io.File(outputFile).getAbsoluteFile();
        if (path.exists()) {
            throw new IOException("File exists");
        }
        // Creating and then deleting an empty file shows the location is writable. An existing
        // file or a failed create raises IOException, and on success the backend gets a path that
        // does not exist yet.
        if (!path.createNewFile()) {
            throw new IOException("Cannot write to file " + path.getPath());
        }
        path.delete();

        HotSpotDiagnosticMXBeanBackend.dumpHeap(path.getPath(), live);
    }

    private static Object/*com.sun.management.VMOption*/ newVMOption(HotSpotDiagnosticMXBeanBackend backend) {
        if (backend == null) {
            return null;
        }

        String name = backend.getName();
        String value = backend.getValue();
        boolean isWriteable = backend.isWriteable();
        Object/*com.sun.management.VMOption$Origin*/ origin = null;
        if (backend.getOrigin() != null) {
            try {
                // The origin name is looked up in VMOption.Origin by reflection. A missing class
                // or an unknown name is swallowed and leaves origin null.
                origin = Enum.valueOf((Class<Enum>) Class.forName("com.sun.management.VMOption$Origin"),
                        backend.getOrigin());
            } catch (Exception ignore) {
            }
        }

        // Arguments follow the constructor descriptor in order: name, value, writeable flag,
        // origin.
        return VM_OPTION_CONSTRUCTOR.newInstance(name, value, isWriteable, origin);
    }

    private static Object[]/*com.sun.management.VMOption[]*/ newVMOptions(HotSpotDiagnosticMXBeanBackend[] backends) {
        if (backends == null) {
            return null;
        }

        // Null entries are dropped while kept counts the survivors. For example, 3 backends with
        // one null give kept 2 and a trimmed copy of length 2; when nothing is dropped, the array
        // is returned as is.
        Object[] options = new Object[backends.length];
        int kept = 0;
        for (int i = 0; i < backends.length; ++i) {
            Object option = newVMOption(backends[i]);
            if (option != null) {
                options[kept++] = option;
            }
        }
        return (kept == options.length) ? options : Arrays.copyOf(options, kept);
    }

    private static List<Object>/*List<com.sun.management.VMOption>*/ asList(HotSpotDiagnosticMXBeanBackend[] backends) {
        if (backends == null) {
            return null;
        }

        // Arrays.asList yields a fixed-size list backed by that array.
        return Arrays.asList(newVMOptions(backends));
    }

    public static List<Object>/*List<com.sun.management.VMOption>*/ getDiagnosticOptions(Object /*sun.management.HotSpotDiagnostic*/ hotSpotDiagnosticMXBean) {
        return asList(HotSpotDiagnosticMXBeanBackend.getDiagnosticOptions());
    }

    public static Object/*com.sun.management.VMOption*/ getVMOption(Object /*sun.management.HotSpotDiagnostic*/ hotSpotDiagnosticMXBean, String name) {
        return newVMOption(HotSpotDiagnosticMXBeanBackend.getVMOption(name));
    }

    public static void setVMOption(Object /*sun.management.HotSpotDiagnostic*/ hotSpotDiagnosticMXBean, String name, String value) {
        HotSpotDiagnosticMXBeanBackend.setVMOption(name, value);
    }
}
