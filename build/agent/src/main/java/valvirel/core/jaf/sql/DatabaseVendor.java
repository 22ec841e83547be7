package valvirel.core.jaf.sql;

import sylara.unsafe.Inaccessible;

/**
 * Database vendors, identified by a vendor name and by prefixes of the database product name.
 */
@Inaccessible
public enum DatabaseVendor
{
    ORACLE ("oracle"),
    MYSQL ("mysql"),
    MARIADB ("mariadb"),
    MSSQL ("mssql",
		    new String[]{"microsoft sql server"}),
    DB2 ("db2"),
    SYBASE ("sybase",
		    new String[]{"adaptive server enterprise", "ase", "sql server"}),
    POSTGRES("postgres",
		    new String[]{"postgresql"});
    
    /**
     * A cached copy of DatabaseVendor.values() to avoid returning cloned arrays.
     */
    public static final DatabaseVendor[] CACHED_VALUES = DatabaseVendor.values();
    
    public static final String ANY = "any";
    
    /**
     * The name of the vendor.
     */
    private String vendorName;
    
    /**
     * Further lower-case prefixes of the product name returned by a
     * DatabaseMetaData.getDatabaseProductName() call that identify this vendor.
     * They are checked after the vendor name; may be null.
     */
    private String[] productNamePrefixes;
    
    /**
     * Constructor to initialize the constants.
     * @param vendor The vendor name.
     * @param productNamePrefixes The prefixes to match against the product name returned by a DatabaseMetaData.getDatabaseProductName() call.
     */
    private DatabaseVendor(String vendor, String[] productNamePrefixes)
    {
        this.vendorName = vendor;
        this.productNamePrefixes = productNamePrefixes;
    }
    
    /**
     * Constructor to initialize the constants; only the vendor name is matched against the product name.
     * @param vendor The vendor name.
     */
    private DatabaseVendor(String vendor)
    {
        this.vendorName = vendor;
        // A null prefix array makes fromProductName skip the prefix loop for this vendor.
        this.productNamePrefixes = null;
    }
    
    /**
     * Gets the vendor corresponding to the given parameter.
     * @param parameter A string parameter containing the vendor label.
     * @return The vendor with the given label, or null if the vendor is not known.
     */
    public static DatabaseVendor fromParameter(String parameter)
    {
        if (parameter == null)
        {
            return null;
        }
        for (DatabaseVendor vendor : CACHED_VALUES)
        {
            // Only the vendor name is accepted here, ignoring case; the product-name prefixes are
            // not. "POSTGRES" gives POSTGRES, but "postgresql" gives null.
            if (vendor.vendorName.equalsIgnoreCase(parameter))
            {
                return vendor;
            }
        }
        return null;
    }
    
    /**
     * Get this vendor's label.
     * @return The vendor label
     */
    @Override
    public String toString()
    {
        return this.vendorName;
    }
    
    /**
     * Determine which vendor (if any) handles the product name returned by
     * a DatabaseMetaData.getDatabaseProductName() call.
     * @param productName The product name to find a vendor for
     * @return The corresponding vendor, or null if the vendor is not recognized.
     */
    public static DatabaseVendor fromProductName(String productName)
    {
        if (productName == null)
        {
            return null;
        }
        // Product names are matched after trimming and lower-casing, so the vendor names and
        // prefixes must stay lower-case or they never match.
        productName = productName.trim();
        productName = productName.toLowerCase();
        // Vendors are tried in declaration order and the first match wins, with the vendor name
        // checked before that vendor's extra prefixes. Reordering the constants can change which
        // vendor a product name maps to.
        for (DatabaseVendor vendor : CACHED_VALUES)
        {
            if (productName.startsWith(vendor.vendorName))
            {
                return vendor;
            }
            
            // Not the expected vendor.  Now check the other known possibilities for the product name
            if (vendor.productNamePrefixes != null) {
            	for (String productNamePrefix : vendor.productNamePrefixes) {
            		if (productName.startsWith(productNamePrefix)) {
            			return vendor;
            		}
            	}
            }
        }
        return null;
    }
}
