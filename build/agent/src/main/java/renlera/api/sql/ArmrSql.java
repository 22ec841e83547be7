package renlera.api.sql;

import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * A rule on SQL injection.
 */
public interface ArmrSql extends ArmrActionableRule, ArmrDataInputsRule {

    ArmrSqlVendor getVendor();

    ArmrSqlInjection getSqlInjectionType();
}
