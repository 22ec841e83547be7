package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.marshal.ExternalXmlEntityConfig;

/**
 * A marshal rule read from a rules file.
 */
public final class ArmrMarshalImpl extends ArmrRuleImpl implements ArmrMarshal {

    private final ArmrList deserializeTypes;
    private final ArmrBoolean remoteCodeExecution;
    private final ArmrBoolean denialOfService;
    private final ExternalXmlEntityConfig xxeConfig;

    public ArmrMarshalImpl(Common common, ArmrList deserializeTypes, ArmrBoolean remoteCodeExecution,
            ArmrBoolean denialOfService, ExternalXmlEntityConfig xxeConfig) {
        super(ArmrRuleType.MARSHAL, common);
        this.deserializeTypes = deserializeTypes;
        this.remoteCodeExecution = remoteCodeExecution;
        this.denialOfService = denialOfService;
        this.xxeConfig = xxeConfig;
    }

    @Override
    public ArmrBoolean onRemoteCodeExecution() {
        return remoteCodeExecution;
    }

    @Override
    public ArmrBoolean onDenialOfService() {
        return denialOfService;
    }

    @Override
    public ArmrList getArmrDeserializeTypes() {
        return deserializeTypes;
    }

    @Override
    public ExternalXmlEntityConfig getExternalXmlEntityConfig() {
        return xxeConfig;
    }
}
