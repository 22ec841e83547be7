package valvirel.core.jaf.sql;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Tokenizes and checks Sybase Adaptive Server SQL. Its Transact-SQL shares the lexical rules of
 * MSSQL: -- and /* comments, quoted strings with doubled quotes, [..] identifiers, 0x binary and
 * money literals. With quotedIdentifierMode on (set quoted_identifier on), a double quote opens a
 * delimited identifier; with it off, a string literal.
 */
public class SybaseSyntaxVerifier extends TransactSQLSyntaxVerifier {

    SybaseSyntaxVerifier(boolean quotedIdentifierMode) {
        super(quotedIdentifierMode);
    }

    public static abstract class Factory extends SQLSyntaxVerifier.SyntaxVerifierFactory {

        private static final String QUOTED_IDENTIFIER_MODE = "quotedIdentifierMode";

        private static final HashSet<String> SYBASE_SPECIFIC_KEYS = new HashSet<String>(Arrays.asList(QUOTED_IDENTIFIER_MODE));

        public static void verifySettings(String[] settings) {
            verifySettings(settings, SYBASE_SPECIFIC_KEYS);
        }

        public static SQLSyntaxVerifier create(String[] settings) {
            verifySettings(settings, SYBASE_SPECIFIC_KEYS);
            return new SybaseSyntaxVerifier(isSettingOn(settings, QUOTED_IDENTIFIER_MODE));
        }
    }

    @Override
    public DatabaseVendor getDatabaseVendor() {
        return DatabaseVendor.SYBASE;
    }
}
