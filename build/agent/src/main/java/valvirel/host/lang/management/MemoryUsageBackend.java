/*
 * Holds one platform MemoryUsage snapshot and forwards its committed, init, max and used figures
 * and its string form. The package-level factory getBackend is the only way to create an instance,
 * and it returns null instead of a wrapper when given null, so callers of the usage getters must
 * expect null.
 */
package valvirel.host.lang.management;

import sylara.unsafe.Inaccessible;

import java.lang.management.MemoryUsage;

/**
 * Backend facade for {@link java.lang.management.MemoryUsage}.
 * 
 */
@Inaccessible
public class MemoryUsageBackend {
    /**
     * Never null, because getBackend constructs a wrapper only for a non-null usage.
     */
    private final MemoryUsage jvmUsage;

    private MemoryUsageBackend(MemoryUsage usage) {
        this.jvmUsage = usage;
    }

    static MemoryUsageBackend getBackend(MemoryUsage usage) {
        if (usage != null) {
            return new MemoryUsageBackend(usage);
        }
        return null;
    }

    public long getCommitted() {
        return jvmUsage.getCommitted();
    }

    public long getInit() {
        return jvmUsage.getInit();
    }

    public long getMax() {
        return jvmUsage.getMax();
    }

    public long getUsed() {
        return jvmUsage.getUsed();
    }

    @Override
    public String toString() {
        return jvmUsage.toString();
    }
}
