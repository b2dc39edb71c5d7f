/*
 * End-to-end tests of the reports module through its routes on a Host. report builds one
 * definition: a static table, a CALCULATION that filters, groups and sums it, and a layout with
 * text, a table and a bar chart. Extra JSON can be spliced in before the closing brace to add a
 * schedule or deliveries. Fakes for the SQL and alarms services are proxies put into provided, and
 * delivery targets are an HttpServer, a GreenMail SMTP server and a folder. Each test starts the
 * host itself and stop closes it afterwards.
 */
package com.rennerio.scadaops.reports;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.JournalPage;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;
import com.rennerio.scadaops.sdk.entitlements.EntitlementState;
import com.rennerio.scadaops.sdk.entitlements.Entitlements;
import com.rennerio.scadaops.sdk.entitlements.EvaluationStatus;
import com.rennerio.scadaops.sdk.entitlements.RestrictedBehavior;
import com.rennerio.scadaops.sdk.sql.SqlService;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReportsModuleTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own host and data
     * directory.
     */
    private final Host host = new Host();

    @AfterEach
    void stop() {
        host.stop();
    }

    /** A report over one static table, grouped by a calculation, with a table and a bar chart. */
    private static String report(String extra) {
        // Rows north 10, south 5 and north 7 pass the filter {kwh} > 6 as the two north rows.
        // Grouping and summing gives one row, north 17, so previews show north but no south.
        return """
                {"name":"Energy","formats":["PDF","HTML","CSV","PNG"],
                 "sources":[{"name":"raw","kind":"STATIC","settings":{"columns":["site","kwh"],
                     "rows":[["north",10],["south",5],["north",7]]}},
                   {"name":"sites","kind":"CALCULATION","settings":{"source":"raw","filter":"{kwh} > 6",
                     "groupBy":["site"],"aggregates":{"kwh":"SUM"},"sortBy":"site"}}],
                 "layout":{"body":[{"kind":"TEXT","text":"\\"Energy report\\""},
                   {"kind":"TABLE","source":"sites"},
                   {"kind":"CHART","chart":"BAR","source":"sites","x":"site","series":["kwh"]}]}%s}"""
                .formatted(extra);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object json) {
        return (Map<String, Object>) json;
    }

    private Map<String, Object> run(UUID report, String body) {
        return map(host.json("POST", "reports/{id}/run", Map.of("id", report.toString()), body));
    }

    @Test
    void definitionsAreValidatedAndPreviewed() {
        host.start();
        assertEquals(true, map(host.json("POST", "reports/validate", null, "{\"body\":" + report("") + "}")).get("valid"));
        // Only the chart has "source":"sites" followed by ,"x", so only its source becomes
        // "nothing".
        Map<String, Object> bad = map(host.json("POST", "reports/validate", null,
                "{\"body\":" + report("").replace("\"source\":\"sites\",\"x\"", "\"source\":\"nothing\",\"x\"") + "}"));
        assertEquals(false, bad.get("valid"));
        assertEquals(List.of("CHART: no source 'nothing'"), bad.get("problems"));

        var preview = host.call("POST", "reports/preview", null, "{\"body\":" + report("") + ",\"format\":\"HTML\"}");
        String html = new String(preview.body(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<svg") && html.contains("north") && !html.contains("south"), html);
        // The header is Base64 of the problems list as JSON; "[]" means none.
        assertEquals("[]", new String(java.util.Base64.getDecoder().decode(preview.headers().get("X-Report-Problems"))));
    }

    @Test
    void barsOfNegativeValuesStayInsideTheChart() {
        host.start();
        String body = """
                {"name":"Loss","formats":["HTML"],
                 "sources":[{"name":"raw","kind":"STATIC","settings":{"columns":["site","kwh"],"rows":[["north",-10],["south",-5]]}}],
                 "layout":{"body":[{"kind":"CHART","chart":"BAR","source":"raw","x":"site","series":["kwh"]}]}}""";
        var preview = host.call("POST", "reports/preview", null, "{\"body\":" + body + ",\"format\":\"HTML\"}");
        String html = new String(preview.body(), StandardCharsets.UTF_8);
        // Captures the y attribute of each rect whose x comes first. With kwh of -10 and -5, every
        // bar must still start at y >= 0.
        var y = java.util.regex.Pattern.compile("<rect x=\"[^\"]*\" y=\"(-?[0-9.]+)\"").matcher(html);
        assertTrue(y.find(), html);
        // do-while, because the first find already ran inside the assertion above.
        do assertTrue(Double.parseDouble(y.group(1)) >= 0, html); while (y.find());
    }

    @Test
    void sourcesReadQueriesAndTheAlarmJournal() {
        UUID query = UUID.randomUUID();
        // The SQL module's service: one row echoing the query id and its bound parameter.
        host.provided.put(SqlService.class, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SqlService.class}, (proxy, method, args) -> new SqlService.QueryResult("SELECT",
                        List.of(new SqlService.Column("query", "TEXT"), new SqlService.Column("line", "INT")),
                        List.of(List.of(args[1].toString(), ((Map<?, ?>) args[2]).get("line"))), null, null, false, 1)));
        // The alarms module's journal: two activations of one alarm and one of another.
        Instant t = Instant.parse("2026-01-01T00:00:00Z");
        UUID pump = UUID.randomUUID();
        UUID fan = UUID.randomUUID();
        List<AlarmEvent> journal = List.of(event(1, t, AlarmEvent.Kind.ACTIVE, pump, "Pump"),
                event(2, t.plusSeconds(60), AlarmEvent.Kind.CLEAR, pump, "Pump"),
                event(3, t.plusSeconds(120), AlarmEvent.Kind.ACTIVE, pump, "Pump"),
                event(4, t.plusSeconds(180), AlarmEvent.Kind.ACTIVE, fan, "Fan"));
        host.provided.put(AlarmService.class, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AlarmService.class}, (proxy, method, args) -> {
                    JournalQuery q = (JournalQuery) args[1];
                    // Keeps events with from <= time < to, like a half-open journal window.
                    List<AlarmEvent> page = journal.stream().filter(e -> !e.time().isBefore(q.from())
                            && e.time().isBefore(q.to())).toList();
                    return new JournalPage(page, null, t.minusSeconds(3600), 0);
                }));
        host.start();
        // from and to are expressions whose text is a quoted JSON string, hence the escaped
        // quotes. The window spans the hour after t, so all four events fall inside it.
        String window = "\"from\":\"\\\"2026-01-01T00:00:00Z\\\"\",\"to\":\"\\\"2026-01-01T01:00:00Z\\\"\"";
        String body = """
                {"name":"Plant","formats":["HTML"],"layout":{"body":[{"kind":"TEXT","text":"1"}]},
                 "sources":[{"name":"q","kind":"QUERY","settings":{"queryId":"%s","params":{"line":"2 + 1"}}},
                   {"name":"events","kind":"ALARMS","settings":{%s}},
                   {"name":"actors","kind":"ALARM_BAD_ACTORS","settings":{%s}},
                   {"name":"sorted","kind":"CALCULATION","settings":{"source":"events","sortBy":"missing"}}]}"""
                .formatted(query, window, window);
        String preview = "{\"body\":" + body + ",\"source\":\"%s\"}";

        Map<String, Object> q = map(host.json("POST", "reports/sources/preview", null, preview.formatted("q")));
        assertEquals(List.of(List.of(query.toString(), new java.math.BigDecimal(3))), q.get("rows"));
        Map<String, Object> events = map(host.json("POST", "reports/sources/preview", null, preview.formatted("events")));
        assertEquals(4, ((List<?>) events.get("rows")).size());
        Map<String, Object> actors = map(host.json("POST", "reports/sources/preview", null, preview.formatted("actors")));
        // Pump must rank first: event gives its seq 1 and 2 one derived id and seq 3 another,
        // against a single ACTIVE for Fan.
        List<?> first = (List<?>) ((List<?>) actors.get("rows")).getFirst();
        assertEquals("Pump", first.get(((List<?>) actors.get("columns")).indexOf("name")));

        // A sortBy naming a column that events lacks throws the Failure out of the route, rather
        // than returning an error body.
        Failure sort = assertThrows(Failure.class, () -> host.call("POST", "reports/sources/preview", null, preview.formatted("sorted")));
        assertEquals("sortBy: no column missing", sort.getMessage());
    }

    private static AlarmEvent event(long seq, Instant at, AlarmEvent.Kind kind, UUID alarm, String name) {
        // The sixth id comes from the alarm id plus 1 for seq 1 and 2, or 2 for later seqs. ACTIVE
        // and CLEAR of the same alarm therefore share one value.
        return new AlarmEvent(seq, UUID.randomUUID(), at, kind, alarm, UUID.nameUUIDFromBytes((alarm + "" + (seq > 2 ? 2 : 1)).getBytes()),
                UUID.randomUUID(), "plant/" + name, name, AlarmPriority.HIGH, null, null, null, null, null, null, null, null, Map.of());
    }

    @Test
    void runsRenderEveryFormatIntoTheArchiveAndSchedulesRunOnTheirOwn() {
        host.start();
        UUID id = host.report(report(""));
        // The expected first four bytes of each format's artifact.
        Map<String, byte[]> magic = Map.of("PDF", "%PDF".getBytes(), "PNG", new byte[] {(byte) 0x89, 'P', 'N', 'G'},
                "HTML", "<!DO".getBytes(), "CSV", "# si".getBytes());
        for (var format : magic.entrySet()) {
            Map<String, Object> run = run(id, "{\"format\":\"" + format.getKey() + "\"}");
            assertEquals(true, run.get("succeeded"), run.toString());
            byte[] artifact = host.call("GET", "runs/{id}/artifact", Map.of("id", (String) run.get("runId")), null).body();
            assertArrayEquals(format.getValue(), java.util.Arrays.copyOf(artifact, 4), format.getKey());
        }
        // Four runs, one per format above; the XLS attempt below is not counted here.
        assertEquals(4, ((List<?>) host.json("GET", "reports/{id}/runs", Map.of("id", id.toString()), null)).size());
        // XLS is not among the report's formats, so the run is refused as INVALID_CONFIGURATION.
        Failure xls = assertThrows(Failure.class, () -> run(id, "{\"format\":\"XLS\"}"));
        assertEquals(Failure.Code.INVALID_CONFIGURATION, xls.code());

        // Runs every 1000 ms; the wait succeeds once a run with trigger SCHEDULE has succeeded.
        UUID scheduled = host.report(report(",\"schedule\":{\"kind\":\"INTERVAL\",\"everyMs\":1000}"));
        Host.await(() -> ((List<?>) host.json("GET", "reports/{id}/runs", Map.of("id", scheduled.toString()), null))
                .stream().anyMatch(r -> "SCHEDULE".equals(map(r).get("trigger")) && Boolean.TRUE.equals(map(r).get("succeeded"))));
    }

    @Test
    void deliveriesGoToFilesHttpAndMailAndFailedOnesAreRetried() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        AtomicBoolean up = new AtomicBoolean(false);
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Accepts only while up is set and the bearer matches the stored secret. It records
            // the method and the body's first four bytes; anything else gets 503 with no body.
            boolean ok = up.get() && "Bearer s3cret".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            if (ok) received.add(exchange.getRequestMethod() + " " + new String(body, 0, 4, StandardCharsets.ISO_8859_1));
            exchange.sendResponseHeaders(ok ? 204 : 503, -1);
            exchange.close();
        });
        receiver.start();
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            host.start();
            var folder = Files.createDirectory(host.dir.resolve("out"));
            // The deliveries are, in order, file, HTTP and email; {name}.{ext} makes the file
            // Energy.pdf.
            UUID id = host.report(report("""
                    ,"deliveries":[{"kind":"FILE","directory":"%s","fileName":"{name}.{ext}"},
                      {"kind":"HTTP","url":"http://127.0.0.1:%d/in","method":"PUT","bearerSecretId":"%s"},
                      {"kind":"EMAIL","email":{"host":"127.0.0.1","port":%d,"security":"NONE",
                        "from":"gateway@plant.test","to":["ops@plant.test"]}}]""".formatted(folder,
                    receiver.getAddress().getPort(), host.secret("s3cret"), mail.getSmtp().getPort())));
            String runId = (String) run(id, "{\"format\":\"PDF\"}").get("runId");
            // Each state follows the delivery's order: the HTTP delivery is in RETRY because the
            // receiver is still down.
            Host.await(() -> states(runId).equals(List.of("DELIVERED", "RETRY", "DELIVERED")));
            assertTrue(Files.readString(folder.resolve("Energy.pdf"), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
            assertEquals("ops@plant.test", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
            assertEquals("HTTP 503", deliveries(runId).get(1).get("error"));

            up.set(true);
            // After up is set, retrying index 1 delivers it, and received holds the single PUT of
            // the PDF.
            host.json("POST", "runs/{id}/deliveries/{index}/retry", Map.of("id", runId, "index", "1"), null);
            Host.await(() -> states(runId).get(1).equals("DELIVERED"));
            assertEquals(List.of("PUT %PDF"), received);
            // Index 0 is already delivered, so a retry of it is refused as CONFLICT.
            Failure twice = assertThrows(Failure.class, () -> host.call("POST", "runs/{id}/deliveries/{index}/retry",
                    Map.of("id", runId, "index", "0"), null));
            assertEquals(Failure.Code.CONFLICT, twice.code());
        } finally {
            receiver.stop(0);
            mail.stop();
        }
    }

    private List<Map<String, Object>> deliveries(String runId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object d : (List<?>) map(host.json("GET", "runs/{id}", Map.of("id", runId), null)).get("deliveries")) out.add(map(d));
        return out;
    }

    private List<String> states(String runId) {
        return deliveries(runId).stream().map(d -> (String) d.get("state")).toList();
    }

    /** Entitlements as the kernel answers them, with a state per capability and a schedules limit. */
    private static final class Licence implements Entitlements {
        /**
         * The fields are volatile because the test changes them while the module reads them.
         */
        volatile boolean runtime = true;
        volatile EntitlementState run = EntitlementState.VALID;
        volatile RestrictedBehavior behavior = RestrictedBehavior.REFUSE_NEW;
        volatile OptionalLong schedules = OptionalLong.empty();

        @Override public EvaluationStatus evaluate(String capability) {
            boolean runtimeCapability = capability.equals("scadaops:runtime");
            // scadaops:runtime follows the runtime flag; every other capability takes the state in
            // run.
            EntitlementState state = runtimeCapability ? (runtime ? EntitlementState.VALID : EntitlementState.INVALID) : run;
            return new EvaluationStatus(ReportsModule.MODULE_ID, capability, state, state.effectiveByState(),
                    behavior, null, null, null, false, "no grant");
        }

        @Override public List<EvaluationStatus> all() {
            return List.of();
        }

        @Override public OptionalLong limit(String name) {
            return name.equals("schedules") ? schedules : OptionalLong.empty();
        }
    }

    @Test
    void entitlementsGateRunsAndTheSchedulesLimitCapsSchedules() {
        Licence licence = new Licence();
        host.entitlements = licence;
        host.start();
        UUID id = host.report(report(""));
        // Without the runtime capability a run is PERMISSION_DENIED. RESTRICTED with REFUSE_NEW
        // refuses the run, and switching to CONTINUE lets it through.
        licence.runtime = false;
        assertEquals(Failure.Code.PERMISSION_DENIED, assertThrows(Failure.class, () -> run(id, "{\"format\":\"CSV\"}")).code());
        licence.runtime = true;
        licence.run = EntitlementState.RESTRICTED;
        Failure refused = assertThrows(Failure.class, () -> run(id, "{\"format\":\"CSV\"}"));
        assertTrue(refused.getMessage().startsWith("Entitlement restricted: com.rennerio.scadaops.reports/run is RESTRICTED"));
        licence.behavior = RestrictedBehavior.CONTINUE;
        assertEquals(true, run(id, "{\"format\":\"CSV\"}").get("succeeded"));

        // With a limit of 1 the first scheduled report is accepted and the second fails inside
        // host.report. Lowering the limit to 0 then marks the first report overLimit in the
        // listing.
        licence.schedules = OptionalLong.of(1);
        String daily = report(",\"schedule\":{\"kind\":\"CALENDAR\",\"times\":[\"03:00\"],\"zone\":\"UTC\"}");
        UUID first = host.report(daily);
        Failure beyond = assertThrows(Failure.class, () -> host.report(daily));
        assertTrue(beyond.getMessage().startsWith("Entitlement limit reached"), beyond.getMessage());
        licence.schedules = OptionalLong.of(0);
        Map<String, Object> row = ((List<?>) host.json("GET", "reports", null, null)).stream().map(ReportsModuleTest::map)
                .filter(r -> r.get("reportId").equals(first.toString())).findFirst().orElseThrow();
        assertEquals(true, row.get("overLimit"));
    }
}
