/*
 * Builds a MegamorphicMethod for a symbol, resolved through the platform class loader, with
 * failures reported under the SQL self-test.
 */
package valvirel.core.utils;

import valvirel.core.access.Access;
import valvirel.core.config.BuiltInSelfTest;

public class SqlAccessUtils
{
    //.................................................................................................

    public static<V> MegamorphicMethod<V> forJavaOrJavaxSqlInterface(String symbol)
    {
        return new MegamorphicMethod<>(BuiltInSelfTest.SQL, Access.getPlatformLoader(), symbol);
    }
}
