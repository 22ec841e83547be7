package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;

/**
 * Backend for {@link java.lang.management.RuntimeMXBean}: name, start time, up time and input
 * arguments of the host VM that runs the guest.
 */
@Inaccessible
public class RuntimeMXBeanBackend {
    private final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

    public String getName() {
        return runtimeMXBean.getName();
    }

    /**
     * A fresh copy on each call.
     */
    public String[] getInputArguments() {
        List<String> arguments = runtimeMXBean.getInputArguments();
        return arguments.toArray(new String[arguments.size()]);
    }

    public long getStartTime() {
        return runtimeMXBean.getStartTime();
    }

    public long getUptime() {
        return runtimeMXBean.getUptime();
    }

    /**
     * The host process id, taken from the "pid@host" form of the VM name; -1 where the name has
     * another form.
     */
    public long getProcessID() {
        String name = runtimeMXBean.getName();
        int at = name.indexOf('@');
        try {
            return Long.parseLong(at < 0 ? name : name.substring(0, at));
        } catch (NumberFormatException x) {
            return -1;
        }
    }
}
