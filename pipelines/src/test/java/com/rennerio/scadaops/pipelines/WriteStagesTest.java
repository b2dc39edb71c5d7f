/*
 * Drives the pipeline write stages against real endpoints. The first test points a
 * MANUAL-triggered WRITE_HTTP stage at an in-process HttpServer whose status it steers through an
 * AtomicInteger. It shows that a 503 is retried, a 400 ends in a dead letter, and replaying that
 * letter re-sends its payload. The second writes through WRITE_SQL into PostgreSQL, then sets the
 * lab profile and expects validation of the same body to fail. Results are polled with waitFor.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.pipelines.PipelineService;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WriteStagesTest {

    @Test
    void anHttpWriteIsRetriedDeadLetteredAndReplayed(@TempDir Path dir) throws Exception {
        AtomicInteger answer = new AtomicInteger(503);
        // A copy-on-write list, because the server's handler thread appends while the test thread
        // reads.
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which the pipeline URL reads back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/in", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            int status = answer.get();
            // A 503 is answered once; the retry then finds the endpoint up.
            answer.compareAndSet(503, 200);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        try (Host host = new Host(dir)) {
            UUID id = host.save("""
                    {"format":"graph","name":"post","triggers":[{"id":"go","kind":"MANUAL"}],
                     "stages":[{"id":"post","kind":"WRITE_HTTP","config":{"url":"http://localhost:%d/in"}}],
                     "edges":[{"from":"go","to":"post"}],
                     "delivery":{"maxAttempts":3,"initialBackoffMs":100}}""".formatted(server.getAddress().getPort()));
            PipelineService service = host.service();
            // One run is queued, and its body is received twice: once answered 503 and once
            // answered 200.
            assertEquals(1, service.run(Host.invocation(), id, "go", "{\"n\":1}").queued());
            waitFor(() -> received.size() == 2);
            assertEquals(List.of("{\"n\":1}", "{\"n\":1}"), received);

            // With 400 set, compareAndSet no longer changes the status, so n=2 is refused.
            // received reaching 4 after the replay means it was sent only once before being
            // dead-lettered.
            answer.set(400);
            service.run(Host.invocation(), id, "go", "{\"n\":2}");
            waitFor(() -> !service.deadLetters(Host.invocation(), id, null, 10).items().isEmpty());
            var letter = service.deadLetters(Host.invocation(), id, null, 10).items().getFirst();
            assertTrue(letter.reason().contains("400"), letter.reason());

            answer.set(200);
            // replay returns how many letters it requeued, here the single one.
            assertEquals(1, service.replay(Host.invocation(), id, List.of(letter.id())));
            waitFor(() -> received.size() == 4);
            assertEquals("{\"n\":2}", received.get(3));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void anSqlWriteLandsInPostgresAndTheLabRefusesACallerDatabase(@TempDir Path dir) throws Exception {
        String url = System.getProperty("scadaops.test.jdbcUrl", "jdbc:postgresql://localhost:5432/test");
        // A nanoTime suffix in hex gives each run its own table name.
        String table = "pipeline_rows_" + Long.toHexString(System.nanoTime());
        String body = """
                {"format":"graph","name":"rows","triggers":[{"id":"go","kind":"MANUAL"}],
                 "stages":[{"id":"db","kind":"WRITE_SQL","config":{"jdbcUrl":"%s","user":"postgres","table":"%s"}}],
                 "edges":[{"from":"go","to":"db"}]}""".formatted(url, table);
        try (Host host = new Host(dir); Connection db = DriverManager.getConnection(url, "postgres", null)) {
            UUID id = host.save(body);
            host.service().run(Host.invocation(), id, "go", "{\"n\":7}");
            // rows reads 0 on any SQLException, such as a missing table, so the poll keeps waiting
            // instead of failing.
            waitFor(() -> rows(db, table) == 1);
            // The lab profile is a JVM-wide system property, so it is cleared in finally before
            // other tests run.
            System.setProperty("scadaops.lab.profile", "true");
            try {
                var refused = host.service().validate(Host.invocation(), body);
                assertTrue(!refused.valid() && refused.diagnostics().toString().contains("demonstration"),
                        refused.diagnostics().toString());
            } finally {
                System.clearProperty("scadaops.lab.profile");
                // Runs even when the assertion fails, so the test table does not remain behind.
                db.createStatement().execute("DROP TABLE IF EXISTS " + table);
            }
        }
    }

    private static int rows(Connection db, String table) {
        try (var result = db.createStatement().executeQuery("SELECT count(*) FROM " + table)) {
            result.next();
            return result.getInt(1);
        } catch (SQLException notYet) {
            return 0;
        }
    }

    /**
     * Polls every 20 ms and throws AssertionError once 5 seconds have passed.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long until = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > until) throw new AssertionError("not reached in 5 s");
            Thread.sleep(20);
        }
    }
}
