package renlera.impl.core;

import renlera.api.core.ArmrRuleType;
import renlera.api.sql.ArmrSql;
import renlera.api.sql.ArmrSqlInjection;
import renlera.api.sql.ArmrSqlVendor;

/**
 * A SQL injection rule read from a rules file.
 */
public final class ArmrSqlImpl extends ArmrRuleImpl implements ArmrSql {

    private final ArmrSqlVendor vendor;
    private final ArmrSqlInjection injection;

    public ArmrSqlImpl(Common common, ArmrSqlVendor vendor, ArmrSqlInjection injection) {
        super(ArmrRuleType.SQL, common);
        this.vendor = vendor;
        this.injection = injection;
    }

    @Override
    public ArmrSqlVendor getVendor() {
        return vendor;
    }

    @Override
    public ArmrSqlInjection getSqlInjectionType() {
        return injection;
    }
}
