package com.rennerio.scadaops.sql;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.entitlements.EvaluationStatus;
import com.rennerio.scadaops.sdk.sql.SqlService;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * End-to-end tests of the SQL module through SqlService and resource deliveries. They run against
 * a local PostgreSQL and SQLite files in the host's temporary directory. Each test instance builds
 * and starts its own Host in a field initializer and stops it afterwards. Groups, migrations and
 * handshakes run asynchronously, so those tests poll with Host.await until the database or the
 * tags show the result. PostgreSQL objects get a random suffix and are dropped in finally blocks,
 * since that server is shared between runs.
 */
class SqlModuleTest {
    private final Host host = new Host().start();
    private final SqlService sql = host.sql();
    /**
     * Twelve hex characters from a random UUID, so names such as sql_q_ and sql_p_ do not clash on
     * the shared server.
     */
    private final String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    @AfterEach void stop() {
        host.stop();
        // The lab profile is a JVM-wide property that one test sets, so it is cleared after every
        // test to keep it from reaching the next.
        System.clearProperty("scadaops.lab.profile");
    }

    private String sqlite() {
        // The file sits in this host's temporary directory, so each test starts with an empty
        // database.
        return "jdbc:sqlite:" + host.dir.resolve("plant.db");
    }

    private static void exec(String url, String... statements) throws SQLException {
        // The same user and a null password are passed for every URL, PostgreSQL or SQLite.
        try (Connection c = DriverManager.getConnection(url, "postgres", null); Statement s = c.createStatement()) {
            for (String statement : statements) s.execute(statement);
        }
    }

    private static Object scalar(String url, String query) throws SQLException {
        try (Connection c = DriverManager.getConnection(url, "postgres", null); Statement s = c.createStatement();
             var rs = s.executeQuery(query)) {
            // The first column of the first row, or null when the query returns no rows.
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private static TypedValue f64(double value) {
        return new TypedValue(TypedValue.Kind.FLOAT64, value);
    }

    @Test void datasourcesOpenAndAreTested() {
        UUID pg = host.datasource(Host.PG);
        UUID lite = host.datasource(sqlite());
        sql.test(host.invocation(), pg);
        sql.test(host.invocation(), lite);
        assertEquals(ResourceStatus.State.RUNNING, host.status(pg).state());
        // The SQL Server branch connects through the real driver; nothing answers on port 1.
        UUID down = host.put("datasource", "{\"name\":\"mssql\",\"connectTimeoutMs\":1000,"
                + "\"jdbcUrl\":\"jdbc:sqlserver://127.0.0.1:1;databaseName=x;encrypt=false\"}");
        assertEquals(Failure.Code.UNAVAILABLE,
                assertThrows(Failure.class, () -> sql.test(host.invocation(), down)).code());
        assertEquals(ResourceStatus.State.DEGRADED, host.status(down).state());
        // A MySQL URL is refused when the body is validated, before any connection is tried.
        assertEquals(Failure.Code.INVALID_CONFIGURATION, assertThrows(Failure.class,
                () -> host.put("datasource", "{\"name\":\"m\",\"jdbcUrl\":\"jdbc:mysql://h/db\"}")).code());
    }

    @Test void theLabPermitsOnlyItsDemoDatabase() {
        // Set before the datasource is delivered; the PostgreSQL test URL must then be refused
        // with the lab's message.
        System.setProperty("scadaops.lab.profile", "true");
        UUID pg = host.datasource(Host.PG);
        Failure refused = assertThrows(Failure.class, () -> sql.test(host.invocation(), pg));
        assertTrue(refused.getMessage().contains("The Lab permits only"), refused.getMessage());
    }

    @Test void namedQueriesRunCheckPreviewAndTransact() throws SQLException {
        UUID ds = host.datasource(Host.PG);
        String t = "sql_q_" + suffix;
        exec(Host.PG, "CREATE TABLE " + t + " (id int primary key, name text)");
        try {
            UUID insert = host.query(ds, "UPDATE", "INSERT INTO " + t + " (id, name) VALUES (:id, :name)",
                    "{\"name\":\"id\",\"type\":\"INT64\"},{\"name\":\"name\"}");
            // The quoted ':id' must come back as literal text, and in :n::int only :n is a
            // parameter. With id 1 and n 41 the row is name a, the text :id and 41 + 1 = 42.
            UUID get = host.query(ds, "QUERY", "SELECT name, ':id' AS lit, :n::int + 1 AS next FROM " + t
                    + " WHERE id = :id", "{\"name\":\"id\",\"type\":\"INT64\"},{\"name\":\"n\",\"type\":\"INT64\"}");
            sql.transaction(host.invocation(), List.of(new SqlService.Call(insert, Map.of("id", 1, "name", "a")),
                    new SqlService.Call(insert, Map.of("id", 2, "name", "b"))));
            // The second call breaks the key, so neither row of this transaction stays.
            assertThrows(Failure.class, () -> sql.transaction(host.invocation(), List.of(
                    new SqlService.Call(insert, Map.of("id", 3, "name", "c")),
                    new SqlService.Call(insert, Map.of("id", 1, "name", "again")))));
            var row = sql.run(host.invocation(), get, Map.of("id", 1, "n", 41)).rows();
            assertEquals(List.of(List.of("a", ":id", 42L)), row);
            assertEquals("QUERY", sql.check(host.invocation(), get, Map.of("id", 1, "n", 1)));
            // A count of 2 proves that row 3 of the failed transaction did not stay.
            var preview = sql.preview(host.invocation(),
                    new SqlService.PreviewRequest(ds, "SELECT count(*) FROM " + t, Map.of(), 10, 5000));
            assertEquals(List.of(List.of(2L)), preview.rows());
            // The statement starts with WITH, a reading keyword, yet holds a DELETE. It must be
            // refused with the mutation message.
            Failure refused = assertThrows(Failure.class, () -> sql.preview(host.invocation(),
                    new SqlService.PreviewRequest(ds, "WITH d AS (DELETE FROM " + t + " RETURNING id) SELECT * FROM d",
                            Map.of(), 10, 5000)));
            assertTrue(refused.getMessage().startsWith(SqlService.MUTATION_NOT_PREVIEWED));
            // Read directly from the server to show that the refused preview deleted nothing.
            assertEquals(2L, ((Number) scalar(Host.PG, "SELECT count(*) FROM " + t)).longValue());
        } finally {
            exec(Host.PG, "DROP TABLE " + t);
        }
    }

    @Test void previewSeesASecondStatementAfterEscapedOrDollarQuotedText() {
        UUID ds = host.datasource(sqlite());
        // In the first text the quote closes after a backslash; in the second, dollar-quoted text
        // holds a quote. In both, the semicolon and the DELETE after the quoted text must still
        // count, so each preview must be refused.
        for (String text : List.of("SELECT E'it\\'s'; DELETE FROM t", "SELECT $$it's$$; DELETE FROM t")) {
            Failure refused = assertThrows(Failure.class, () -> sql.preview(host.invocation(),
                    new SqlService.PreviewRequest(ds, text, Map.of(), 10, 5000)));
            assertTrue(refused.getMessage().startsWith(SqlService.MUTATION_NOT_PREVIEWED), refused.getMessage());
        }
    }

    @Test void writesWaitForTheRuntimeEntitlementAndUnsupportedCountsAsEntitled() {
        UUID ds = host.datasource(sqlite());
        UUID create = host.query(ds, "UPDATE", "CREATE TABLE gate (v INTEGER)", "");
        // This write runs while the host's entitlements call throws UNSUPPORTED, which the module
        // must treat as entitled.
        sql.run(host.invocation(), create, Map.of());
        host.entitlements = new com.rennerio.scadaops.sdk.entitlements.Entitlements() {
            @Override public EvaluationStatus evaluate(String capability) {
                // The evaluation denies with this message, which the refused run must carry
                // unchanged.
                return new EvaluationStatus(SqlModule.MODULE_ID, capability, null, false, null, null, null, null,
                        false, "No runtime entitlement");
            }
            @Override public List<EvaluationStatus> all() {
                return List.of();
            }
        };
        UUID insert = host.query(ds, "UPDATE", "INSERT INTO gate (v) VALUES (1)", "");
        Failure refused = assertThrows(Failure.class, () -> sql.run(host.invocation(), insert, Map.of()));
        assertEquals(Failure.Code.UNAVAILABLE, refused.code());
        assertEquals("No runtime entitlement", refused.getMessage());
    }

    @Test void migrationsCreateTablesAndEntitiesGetTheirQueries() throws Exception {
        UUID ds = host.datasource(sqlite());
        String steps = "{\"id\":\"1\",\"sql\":\"CREATE TABLE pump (id INTEGER PRIMARY KEY, name TEXT, speed REAL)\"}";
        String migration = "{\"datasourceId\":\"" + ds + "\",\"name\":\"m\",\"steps\":[" + steps + "]}";
        UUID m = host.put("migration", migration);
        // Migrations apply asynchronously, so the test polls until the status shows RUNNING.
        Host.await(() -> host.status(m).state() == ResourceStatus.State.RUNNING);

        UUID entity = UUID.randomUUID();
        String body = "{\"datasourceId\":\"" + ds + "\",\"name\":\"pump\",\"table\":\"pump\",\"key\":\"id\","
                + "\"columns\":[{\"name\":\"id\",\"type\":\"INT64\"},{\"name\":\"name\"},"
                + "{\"name\":\"speed\",\"type\":\"FLOAT64\"}]}";
        // The queries the kernel generates for it are run in the kernel's MigrationTransfersTest.
        host.put("entity", entity, body);
        // The key must be one of the declared columns; nope is not.
        assertEquals(Failure.Code.INVALID_CONFIGURATION, assertThrows(Failure.class,
                () -> host.put("entity", body.replace("\"key\":\"id\"", "\"key\":\"nope\""))).code());

        // A step changed after it was applied stops the migration.
        host.put("migration", m, migration.replace("speed REAL", "speed DOUBLE"));
        Host.await(() -> host.status(m).state() == ResourceStatus.State.DEGRADED);
        assertTrue(host.status(m).message().contains("was changed"));
    }

    @Test void historicalAndBlockGroupsInsertRowsAndHandshake() throws SQLException {
        UUID ds = host.datasource(sqlite());
        exec(sqlite(), "CREATE TABLE hist (ts INTEGER, level REAL)",
                "CREATE TABLE blk (ts INTEGER, block_id INTEGER, row_index INTEGER, v REAL)");
        UUID level = host.tag(f64(1.5));
        UUID done = host.tag(new TypedValue(TypedValue.Kind.INT64, BigInteger.ZERO));
        UUID group = host.put("transactionGroup", ("{\"datasourceId\":\"%s\",\"providerId\":\"%s\",\"name\":\"h\","
                + "\"table\":\"hist\",\"everyMs\":1000,\"items\":[{\"column\":\"level\",\"signalId\":\"%s\"}],"
                + "\"handshake\":{\"signalId\":\"%s\",\"successValue\":1}}").formatted(ds, host.provider, level, done));
        UUID a = host.tag(f64(1)), b = host.tag(f64(2));
        // Each rows entry is one block row. With tags a = 1 and b = 2, row b must be stored with
        // row_index 2 and v 2.0.
        host.put("transactionGroup", ("{\"datasourceId\":\"%s\",\"providerId\":\"%s\",\"name\":\"b\",\"mode\":\"BLOCK\","
                + "\"table\":\"blk\",\"items\":[{\"column\":\"v\",\"rows\":[\"%s\",\"%s\"]}]}")
                .formatted(ds, host.provider, a, b));
        Host.await(() -> host.tags.get(done).data().equals(BigInteger.ONE));
        assertEquals(1.5, ((Number) scalar(sqlite(), "SELECT level FROM hist")).doubleValue());
        Host.await(() -> count("blk") == 2);
        assertEquals(2.0, ((Number) scalar(sqlite(), "SELECT v FROM blk WHERE row_index = 2")).doubleValue());
        // The execution is recorded once the handshake's write has settled.
        Host.await(() -> !sql.executions(host.invocation(), group).isEmpty());
        var executions = sql.executions(host.invocation(), group);
        assertEquals(SqlService.DbOutcome.COMMITTED, executions.get(0).db());
        // CONFIRMED follows from the host confirming every signal write.
        assertEquals(SqlService.DeviceOutcome.CONFIRMED, executions.get(0).device());
    }

    private long count(String table) {
        try {
            return ((Number) scalar(sqlite(), "SELECT count(*) FROM " + table)).longValue();
        } catch (SQLException e) {
            // Gives -1 on error so await keeps polling.
            return -1;
        }
    }

    @Test void blockGroupsRefuseATimestampNamedLikeABlockColumn() {
        // The datasource id is random and never delivered; the refusal must come from validating
        // the body, because blockIdColumn reuses ts.
        Failure refused = assertThrows(Failure.class, () -> host.put("transactionGroup", ("{\"datasourceId\":\"%s\","
                + "\"providerId\":\"%s\",\"name\":\"b\",\"mode\":\"BLOCK\",\"table\":\"blk\",\"blockIdColumn\":\"ts\","
                + "\"items\":[{\"column\":\"v\",\"rows\":[\"%s\"]}]}").formatted(UUID.randomUUID(), host.provider,
                UUID.randomUUID())));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, refused.code());
    }

    @Test void aTextThatIsNoTimestampLeavesTheOtherTagsWritten() throws SQLException {
        UUID ds = host.datasource(sqlite());
        exec(sqlite(), "CREATE TABLE shift (id INTEGER PRIMARY KEY, started TEXT, rate REAL)",
                "INSERT INTO shift VALUES (1, 'morning', 5)");
        // The started column holds text such as morning, which cannot become this TIMESTAMP tag.
        UUID started = host.tag(new TypedValue(TypedValue.Kind.TIMESTAMP, java.time.Instant.EPOCH));
        UUID rate = host.tag(f64(0));
        host.put("transactionGroup", ("{\"datasourceId\":\"%s\",\"providerId\":\"%s\",\"name\":\"r\",\"mode\":\"STANDARD\","
                + "\"direction\":\"DB_TO_TAG\",\"table\":\"shift\",\"key\":{\"column\":\"id\",\"value\":1},\"everyMs\":1000,"
                + "\"items\":[{\"column\":\"started\",\"signalId\":\"%s\"},{\"column\":\"rate\",\"signalId\":\"%s\"}]}")
                .formatted(ds, host.provider, started, rate));
        // Passes once rate reads 5 from the row, even though started could not be converted.
        Host.await(() -> host.tags.get(rate).equals(f64(5)));
    }

    @Test void bidirectionalGroupsSyncTheSideThatChanged() throws SQLException {
        UUID ds = host.datasource(sqlite());
        // The database starts at 10 and the tag at 20, so both sides differ on the first cycle.
        exec(sqlite(), "CREATE TABLE setpoint (id INTEGER PRIMARY KEY, sp REAL)", "INSERT INTO setpoint VALUES (1, 10)");
        UUID sp = host.tag(f64(20));
        host.put("transactionGroup", ("{\"datasourceId\":\"%s\",\"providerId\":\"%s\",\"name\":\"s\",\"mode\":\"STANDARD\","
                + "\"direction\":\"BIDIRECTIONAL\",\"table\":\"setpoint\",\"key\":{\"column\":\"id\",\"value\":1},"
                + "\"everyMs\":1000,\"items\":[{\"column\":\"sp\",\"signalId\":\"%s\"}]}").formatted(ds, host.provider, sp));
        // No sync yet: both sides count as changed and the tag wins.
        Host.await(() -> spInDb() == 20.0);
        // Only the database changes now, so the new value must go to the tag.
        exec(sqlite(), "UPDATE setpoint SET sp = 30");
        Host.await(() -> host.tags.get(sp).equals(f64(30)));
        // After the sync the database keeps 30, not the tag's older 20.
        assertEquals(30.0, spInDb());
    }

    private double spInDb() {
        try {
            return ((Number) scalar(sqlite(), "SELECT sp FROM setpoint")).doubleValue();
        } catch (SQLException e) {
            // Gives -1 on error so await keeps polling.
            return -1;
        }
    }

    @Test void storedProcedureGroupsWriteOutputsToTags() throws SQLException {
        UUID ds = host.datasource(Host.PG);
        String p = "sql_p_" + suffix;
        // The procedure doubles its input, so tag a at 21 must give 42 through the OUT parameter
        // to tag b.
        exec(Host.PG, "CREATE PROCEDURE " + p + "(IN a double precision, OUT b double precision)"
                + " LANGUAGE plpgsql AS $$ BEGIN b := a * 2; END $$");
        try {
            UUID a = host.tag(f64(21)), b = host.tag(f64(0));
            host.put("transactionGroup", ("{\"datasourceId\":\"%s\",\"providerId\":\"%s\",\"name\":\"p\","
                    + "\"mode\":\"STORED_PROCEDURE\",\"procedure\":\"%s\",\"items\":[{\"param\":\"a\",\"signalId\":\"%s\"},"
                    + "{\"param\":\"b\",\"signalId\":\"%s\",\"out\":true}]}").formatted(ds, host.provider, p, a, b));
            Host.await(() -> host.tags.get(b).equals(f64(42)));
        } finally {
            exec(Host.PG, "DROP PROCEDURE " + p);
        }
    }

    @Test void reportsGoToAFileAnHttpReceiverAndByMail() throws Exception {
        UUID ds = host.datasource(sqlite());
        exec(sqlite(), "CREATE TABLE pump (name TEXT, speed REAL)", "INSERT INTO pump VALUES ('P1, north', 2.5)");
        UUID query = host.query(ds, "QUERY", "SELECT name, speed FROM pump", "");
        String out = host.dir.resolve("reports").toString();
        UUID file = host.put("report", "{\"queryId\":\"" + query + "\",\"name\":\"daily\",\"destination\":"
                + "{\"kind\":\"FILE\",\"directory\":\"" + out + "\",\"fileName\":\"{name}.csv\"}}");
        var receipt = sql.runReport(host.invocation(), file);
        assertTrue(receipt.succeeded(), receipt.error());
        // CSV uses CRLF line ends, and the name holding a comma is quoted.
        assertEquals("name,speed\r\n\"P1, north\",2.5\r\n", Files.readString(host.dir.resolve("reports/daily.csv")));

        AtomicReference<byte[]> received = new AtomicReference<>();
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            // The receiver accepts only the expected bearer value, reading the body then and
            // answering 204; anything else gets 401.
            boolean allowed = "Bearer s3cret".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            if (allowed) received.set(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(allowed ? 204 : 401, -1);
            exchange.close();
        });
        receiver.start();
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            String http = "{\"queryId\":\"" + query + "\",\"name\":\"pdf\",\"format\":\"PDF\",\"destination\":"
                    + "{\"kind\":\"HTTP\",\"url\":\"http://127.0.0.1:" + receiver.getAddress().getPort()
                    + "/in\",\"bearerSecretId\":\"%s\"}}";
            // The bearer value comes from a secret stored in the host, so the module must read it
            // through the context's secrets.
            assertTrue(sql.runReport(host.invocation(), host.put("report", http.formatted(host.secret("s3cret"))))
                    .succeeded());
            // Only the first four bytes are checked, against the PDF file signature.
            assertArrayEquals("%PDF".getBytes(), java.util.Arrays.copyOf(received.get(), 4));
            // With the wrong secret the receiver answers 401, which must appear in the failed
            // receipt's error.
            var refused = sql.runReport(host.invocation(), host.put("report", http.formatted(host.secret("wrong"))));
            assertFalse(refused.succeeded());
            assertTrue(refused.error().contains("401"), refused.error());

            UUID email = host.put("report", "{\"queryId\":\"" + query + "\",\"name\":\"mail\",\"destination\":"
                    + "{\"kind\":\"EMAIL\",\"host\":\"127.0.0.1\",\"port\":" + mail.getSmtp().getPort()
                    + ",\"security\":\"NONE\",\"from\":\"gw@plant\",\"to\":[\"ops@plant\"]}}");
            assertTrue(sql.runReport(host.invocation(), email).succeeded());
            var messages = mail.getReceivedMessages();
            assertEquals(1, messages.length);
            // The subject begins with the report's name followed by a space.
            assertTrue(messages[0].getSubject().startsWith("mail "));
        } finally {
            receiver.stop(0);
            mail.stop();
        }
    }

    @Test void aReportWithANullParameterBindsNull() throws Exception {
        UUID query = host.query(host.datasource(sqlite()), "QUERY", "SELECT coalesce(:v, 'none') AS v",
                "{\"name\":\"v\",\"required\":false,\"default\":\"x\"}");
        // The explicit null must be bound as SQL NULL, not replaced by the default x, so coalesce
        // yields none.
        UUID report = host.put("report", "{\"queryId\":\"" + query + "\",\"name\":\"n\",\"params\":{\"v\":null},"
                + "\"destination\":{\"kind\":\"FILE\",\"directory\":\"" + host.dir + "\",\"fileName\":\"n.csv\"}}");
        assertTrue(sql.runReport(host.invocation(), report).succeeded());
        assertEquals("v\r\nnone\r\n", Files.readString(host.dir.resolve("n.csv")));
    }

    @Test void aReportWhoseDeliveryThrowsGetsAFailedReceipt() {
        UUID query = host.query(host.datasource(sqlite()), "QUERY", "SELECT 1 AS one", "");
        // The URL holds a space, so delivery throws. The test expects a receipt that did not
        // succeed, not an exception from runReport.
        UUID report = host.put("report", "{\"queryId\":\"" + query + "\",\"name\":\"u\",\"destination\":"
                + "{\"kind\":\"HTTP\",\"url\":\"http://127.0.0.1:1/a b\"}}");
        assertFalse(sql.runReport(host.invocation(), report).succeeded());
    }
}
