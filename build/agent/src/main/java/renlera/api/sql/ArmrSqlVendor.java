package renlera.api.sql;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;

/**
 * The database vendor of a SQL rule ("any" to detect it), with its options.
 */
public final class ArmrSqlVendor {

    private final ArmrConstant name;
    private final ArmrList options;

    public ArmrSqlVendor(ArmrConstant name, ArmrList options) {
        this.name = name;
        this.options = options;
    }

    public ArmrConstant getName() {
        return name;
    }

    /**
     * The vendor options, such as the SQL modes of the database.
     */
    public ArmrList getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return "vendor " + name + " " + options;
    }
}
