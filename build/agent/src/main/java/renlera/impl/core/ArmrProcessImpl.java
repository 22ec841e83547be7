package renlera.impl.core;

import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.api.process.ArmrProcess;

/**
 * A process rule read from a rules file.
 */
public final class ArmrProcessImpl extends ArmrRuleImpl implements ArmrProcess {

    private final ArmrList processes;

    public ArmrProcessImpl(Common common, ArmrList processes) {
        super(ArmrRuleType.PROCESS, common);
        this.processes = processes;
    }

    @Override
    public ArmrList getProcessList() {
        return processes;
    }
}
