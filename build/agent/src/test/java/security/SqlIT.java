package security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SQL injection protection on a real PostgreSQL (port in security.pg.port) for tainted
 * HTTP input, and virtual patches that change a method of the application.
 */
class SqlIT {
    @TempDir
    Path dir;

    /** Runs a test application with one app of rules (its lines without the app header) in rules.armr. */
    private String run(String rules, String mainClass, String... args) throws Exception {
        Agent.write(dir, "rules.armr", Agent.RULES_HEADER + rules);
        return Agent.protect(dir, Agent.settings(dir), mainClass, args).out;
    }

    @Test
    void injectionIsBlockedAndLoggedAndHarmlessQueryPasses() throws Exception {
        String url = "jdbc:postgresql://localhost:" + System.getProperty("security.pg.port", "5432") + "/postgres";
        String rules = "rule sql \"No SQL injection\"\n vendor postgres\n input http\n injection successful-attempt\n"
            + " action protect\n log \"SQL injection blocked\"\nend\n";
        String out = run(rules, "security.apps.SqlApp", url, "postgres", "x' OR '1'='1");
        assertTrue(out.contains("200 done 1"), out);
        assertTrue(out.contains("200 stopped java.sql.SQLException: Attempted to execute a query with one or more bad parameters."), out);
        String events = Agent.events(dir);
        assertTrue(events.contains("SQL injection blocked") && events.contains("rolname \\= 'x' OR '1'\\='1'")
            && events.contains("taintSource=HTTP_SERVLET"), events);
        assertFalse(events.contains("rolname \\= 'postgres'"), events);
    }

    @Test
    void taintDataSelfTestTaintsTheQueryText() throws Exception {
        // with the TAINTDATA self test on, the query's untainted text gets the self test's taint data
        String url = "jdbc:postgresql://localhost:" + System.getProperty("security.pg.port", "5432") + "/postgres";
        Agent.write(dir, "rules.armr", Agent.RULES_HEADER + "rule sql \"No SQL injection\"\n vendor postgres\n input http\n"
            + " injection successful-attempt\n action protect\n log \"SQL injection blocked\"\nend\n");
        Agent.protect(dir, Agent.settings(dir, "-Doceanic.BuiltInSelfTest=taintdata"), "security.apps.SqlApp", url, "O'Brien");
        String events = Agent.events(dir);
        assertTrue(events.contains("taintSource=BUILT_IN_SELF_TEST,HTTP_SERVLET"), events);
    }

    @Test
    void patchChangesTheMethod() throws Exception {
        // before the call: an empty argument makes parse return -1, others reach parseInt trimmed
        String rules = "rule patch \"Lenient parse\"\n function \"security/apps/PatchApp.parse(Ljava/lang/String;)I\"\n"
            + " location call \"java/lang/Integer.parseInt(Ljava/lang/String;)I\"\n code java\n  public void patch(JavaFrame frame) {\n"
            + "   if (frame.loadStringOperand(0).isEmpty()) {\n    frame.returnInt(-1);\n   }\n"
            + "   frame.storeStringOperand(0, frame.loadStringOperand(0).trim());\n  }\n endcode\nend\n";
        String out = run(rules, "security.apps.PatchApp", "");
        assertTrue(out.contains("parsed -1"), out);
        out = run(rules, "security.apps.PatchApp", " 42 ");
        assertTrue(out.contains("parsed 42"), out);
    }
}
