/*
 * Turns a JSON body or a query string into an AnalysisWindow, replays the journal for that window
 * through a JournalReader bound to the caller's Invocation, and writes the result as Jackson
 * nodes. Each handler follows the same order: parse and check the request, then read, then shape
 * the reply. occurrences and load build one Analysis per request and derive every part of the
 * reply from it. export returns a WrittenDownload whose headers come from coverage computed up
 * front, while the rows are written later by the callback it carries. The only state is the
 * injected Journal and Clock, and each request reads the clock for its "now".
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.alarmanalysis.AlarmLoad;
import com.rennerio.scadaops.alarmanalysis.Analysis;
import com.rennerio.scadaops.alarmanalysis.AnalysisWindow;
import com.rennerio.scadaops.alarmanalysis.Coverage;
import com.rennerio.scadaops.alarmanalysis.JournalExport;
import com.rennerio.scadaops.alarmanalysis.JournalReader;
import com.rennerio.scadaops.alarmanalysis.JournalScan;
import com.rennerio.scadaops.alarmanalysis.LoadParams;
import com.rennerio.scadaops.alarmanalysis.LoadReport;
import com.rennerio.scadaops.alarmanalysis.OccurrenceRecord;
import com.rennerio.scadaops.alarmanalysis.Occurrences;
import com.rennerio.scadaops.kernel.FeatureBackend;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.JournalPage;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;

import io.javalin.config.RoutesConfig;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * HTTP routes of the alarm-analysis engine: occurrence listing, the alarm-load report
 * and the journal export. Every endpoint goes through {@link HttpServer#authed} and reads
 * the journal through the caller's own {@link Invocation}.
 *
 * <h2>Statelessness</h2>
 * No session state is kept: each request replays its window. Coverage rides on the wire
 * so a client never mistakes a gap for a quiet plant.
 */
final class AlarmAnalysisRoutes {

    /** The journal entry point every read goes through, on behalf of the caller. */
    @FunctionalInterface
    interface Journal {
        /**
         * Every journal read in this class passes through here; reader(by) wraps it so each query
         * made during a replay runs under the requesting caller's Invocation.
         */
        JournalPage read(Invocation by, JournalQuery query);
    }

    private final Journal journal;
    /**
     * Supplies the "now" handed to Analysis.read and JournalScan.retention; each request reads it
     * once per replay or scan.
     */
    private final Clock clock;

    /**
     * Both collaborators are required, and a null argument fails here with a NullPointerException
     * rather than on the first request.
     */
    AlarmAnalysisRoutes(Journal journal, Clock clock) {
        this.journal = Objects.requireNonNull(journal);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Every route path starts with the v1 prefix. Each handler runs inside server.authed, which
     * provides the request's Invocation and body. The export route first flattens its query
     * parameters to one value per name through single().
     */
    void register(RoutesConfig routes, String v1, HttpServer server) {
        // POST, not GET: the query is a body (alarm-id lists can be long).
        routes.post(v1 + "/alarms/journal/occurrences",
                server.authed(q -> occurrences(q.invocation(), q.body())));
        // The whole load report from one replay.
        routes.post(v1 + "/alarms/journal/load",
                server.authed(q -> load(q.invocation(), q.body())));
        // GET: a download, filtered by query parameters.
        routes.get(v1 + "/alarms/journal/export",
                server.authed(q -> export(q.invocation(), single(q.http().queryParamMap()))));
    }

    /**
     * The window is parsed before anything is read, so a bad window costs no replay. The page, the
     * summary, the coverage and the reconciliation are all taken from the same Analysis, so their
     * counts describe one replay.
     */
    ObjectNode occurrences(Invocation by, JsonNode body) {
        AnalysisWindow window = window(body);
        // A "limit" that is absent, or that Jackson cannot convert to an int (a string, for
        // example), becomes 100. Any range rule is left to Occurrences.page, which runs inside
        // FeatureBackend.valid.
        int limit = body.path("limit").canConvertToInt() ? body.path("limit").intValue() : 100;
        // The cursor is optional and carries the nextCursor value that an earlier response
        // returned for the same window.
        String after = FeatureWire.optionalText(body, "after");
        Analysis analysis = read(by, window);
        Occurrences.Page page = FeatureBackend.valid(
                () -> Occurrences.page(analysis, after, limit));
        ObjectNode node = WireJson.object();
        ArrayNode items = node.putArray("items");
        page.items().forEach(r -> items.add(occurrence(r)));
        FeatureWire.put(node, "nextCursor", page.nextCursor());
        // The window summary reads the same replay as the page.
        node.set("summary", summary(Occurrences.summary(analysis)));
        // Coverage and the reconciliation ride along so the list and the headline can
        // never be read without knowing whether the window they describe is whole.
        node.set("coverage", coverage(analysis.coverage()));
        // This route has no bucket figures. reconciliation() leaves out bucketActivations whenever
        // the record holds a negative value.
        node.set("reconciliation", reconciliation(analysis.reconcile(-1)));
        return node;
    }

    /**
     * {@code POST /alarms/journal/load}: the whole alarm-load report — stats per
     * bucket, bad actors, chattering, stale, standing and floods — computed from the
     * one replay of the window. The body is the occurrences body plus the
     * {@link LoadParams rule parameters}.
     *
     * <p>Durations are ISO-8601 (PT15M) on the wire, both directions.
     */
    ObjectNode load(Invocation by, JsonNode body) {
        // Both the window and the rule parameters are parsed and checked before the replay.
        AnalysisWindow window = window(body);
        LoadParams params = params(body);
        // The bucket geometry is checked before the replay is spent.
        FeatureBackend.valid(() -> AlarmLoad.bucketCount(window, params.bucket()));

        // A single replay feeds the whole report; every section below comes from this one
        // LoadReport.
        LoadReport report = AlarmLoad.compute(read(by, window), params);
        ObjectNode node = WireJson.object();
        // The parameters are sent back as they were resolved, so a client sees the defaults that
        // were actually applied.
        node.set("params", params(params));
        node.set("buckets", buckets(report.buckets()));
        node.set("totals", totals(report.totals()));
        node.set("badActors", badActors(report.badActors()));
        node.set("chattering", chattering(report.chattering()));
        node.put("chatteringCount", report.chatteringCount());
        // Stale and standing lists use the same record shape as the occurrences route, through
        // occurrences(List).
        node.set("stale", occurrences(report.stale()));
        node.put("staleCount", report.staleCount());
        node.set("standing", occurrences(report.standing()));
        node.put("standingCount", report.standingCount());
        node.set("floods", floods(report.floods()));
        node.set("coverage", coverage(report.coverage()));
        node.set("reconciliation", reconciliation(report.reconciliation()));
        return node;
    }

    /**
     * {@code GET /alarms/journal/export?what=transitions|occurrences&format=csv|jsonl}:
     * the journal as a file. Filters arrive as plain query parameters, and the coverage
     * of what was exported rides as response headers.
     */
    HttpServer.WrittenDownload export(Invocation by, Map<String, String> params) {
        // The window comes from query parameters, so alarm ids cannot be passed to this route.
        AnalysisWindow window = window(params);
        // A missing format means CSV. An empty "format=" is neither csv nor jsonl, so it is
        // rejected.
        JournalExport.Format format = exportFormat(params.get("format"));
        // A missing "what" means transitions. The switch below compares the value exactly, so the
        // case of the letters matters here, unlike for format.
        String what = Objects.requireNonNullElse(params.get("what"), "transitions");
        // A blank or missing maxRows reaches JournalExport.maxRows as null. A value that is not an
        // integer fails earlier, in integer(Map, String).
        int maxRows = FeatureBackend.valid(
                () -> JournalExport.maxRows(integer(params, "maxRows")));
        JournalReader reader = reader(by);
        // One instant serves both the coverage and the read, so the headers and the rows describe
        // the same moment.
        Instant now = clock.instant();
        // The stamp is the window itself, colons dropped: two exports of one window
        // produce one filename, and a file says what slice it holds.
        String stamp = window.from().toString().replace(":", "")
                + "_" + window.to().toString().replace(":", "");
        return switch (what) {
            case "transitions" -> {
                // A retention scan only: the headers are known before any row is written.
                Coverage coverage = JournalScan.retention(reader, window, now);
                yield new HttpServer.WrittenDownload(
                        format.contentType(),
                        "alarm-transitions_" + stamp + "." + format.extension(),
                        headers(coverage),
                        out -> JournalExport.transitions(reader, window, format, maxRows, out));
            }
            case "occurrences" -> {
                // Occurrences need the full analysis, read before the download starts.
                Analysis analysis = Analysis.read(reader, window, now);
                yield new HttpServer.WrittenDownload(
                        format.contentType(),
                        "alarm-occurrences_" + stamp + "." + format.extension(),
                        headers(analysis.coverage()),
                        out -> JournalExport.occurrences(
                                analysis.occurrences(), format, maxRows, out));
            }
            // Any other value is rejected before any read starts.
            default -> throw WireJson.invalid("what must be transitions or occurrences");
        };
    }

    /**
     * The coverage a download carries, as headers: enough that a truncated export
     * cannot be saved without admitting so.
     */
    private static Map<String, String> headers(Coverage coverage) {
        // A LinkedHashMap keeps the headers in the order they are put.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-SCADAOps-Partial", Boolean.toString(coverage.partial()));
        StringBuilder gaps = new StringBuilder();
        // Gaps are joined as "reason from/to" entries separated by ", ". For example, two gaps
        // give "R1 a/b, R2 c/d".
        for (Coverage.Gap g : coverage.gaps()) {
            if (!gaps.isEmpty()) {
                gaps.append(", ");
            }
            gaps.append(g.reason()).append(' ').append(g.from()).append('/').append(g.to());
        }
        // The gaps header appears only when there is at least one gap. The partial header is
        // always sent.
        if (!gaps.isEmpty()) {
            headers.put("X-SCADAOps-Gaps", gaps.toString());
        }
        // retainedFrom is optional; without it, the header is left out.
        if (coverage.retainedFrom() != null) {
            headers.put("X-SCADAOps-Retained-From", coverage.retainedFrom().toString());
        }
        return headers;
    }

    private static JournalExport.Format exportFormat(String text) {
        // Matching ignores case, so "CSV" and "Csv" both select CSV.
        if (text == null || text.equalsIgnoreCase("csv")) {
            return JournalExport.Format.CSV;
        }
        if (text.equalsIgnoreCase("jsonl")) {
            return JournalExport.Format.JSONL;
        }
        throw WireJson.invalid("format must be csv or jsonl");
    }

    /** One authorised replay and one analysis over it. */
    private Analysis read(Invocation by, AnalysisWindow window) {
        // The same reader and clock path is used by both occurrences and load.
        return Analysis.read(reader(by), window, clock.instant());
    }

    private JournalReader reader(Invocation by) {
        // This lambda holds on to the caller's Invocation, so every query made during the replay
        // is authorised as that caller.
        return query -> journal.read(by, query);
    }

    // ------------------------------------------------------------------ request

    /**
     * The query off the wire; windows the analysis refuses are rejected before
     * anything is read.
     */
    static AnalysisWindow window(JsonNode body) {
        // A missing or JSON-null "from" or "to" reaches FeatureWire.instant as null through
        // asText(null), and that method decides how to reject it.
        Instant from = FeatureWire.instant(body.path("from").asText(null), "from");
        Instant to = FeatureWire.instant(body.path("to").asText(null), "to");
        AlarmFilter filter = FeatureWire.alarmFilter(body.path("filter"));
        // A LinkedHashSet drops repeated ids and keeps the order they were first given in. A
        // missing alarmIds iterates as empty.
        Set<UUID> ids = new LinkedHashSet<>();
        for (JsonNode id : body.path("alarmIds")) {
            ids.add(FeatureWire.uuid(id.asText(null)));
        }
        // The AnalysisWindow constructor applies the window rules, and FeatureBackend.valid turns
        // its refusal into the request error.
        return FeatureBackend.valid(() -> new AnalysisWindow(from, to, filter, ids));
    }

    /**
     * The same query in query-string shape. {@code alarmIds} does not travel this way,
     * and a blank {@code minPriority} means no floor.
     */
    static AnalysisWindow window(Map<String, String> query) {
        Instant from = FeatureWire.instant(query.get("from"), "from");
        Instant to = FeatureWire.instant(query.get("to"), "to");
        // A blank minPriority is treated the same as a missing one, so no enum parse is attempted.
        String minPriority = blank(query.get("minPriority"));
        AlarmPriority priority = minPriority == null
                ? null
                : FeatureWire.enumValue(AlarmPriority.class, minPriority, "minPriority");
        // pathPrefix and text are blanked to null like minPriority. The id set is always empty on
        // this path.
        return FeatureBackend.valid(() -> new AnalysisWindow(from, to,
                new AlarmFilter(Set.of(), priority, null,
                        blank(query.get("pathPrefix")), blank(query.get("text")), false),
                Set.of()));
    }

    /**
     * The load stage's rule parameters off the wire. Every duration is ISO-8601; an
     * absent duration is passed on as {@code null}, an absent integer takes its default.
     */
    static LoadParams params(JsonNode body) {
        // Durations that are absent stay null and are passed to LoadParams that way.
        Duration bucket = duration(body, "bucket");
        Duration chatterWindow = duration(body, "chatterWindow");
        Duration staleAfter = duration(body, "staleAfter");
        Duration floodWindow = duration(body, "floodWindow");
        // Integer defaults are topN 10, chatterMin 3, floodAbove 10 and groupDepth 1.
        int topN = integer(body, "topN", 10);
        int chatterMin = integer(body, "chatterMin", 3);
        int floodAbove = integer(body, "floodAbove", 10);
        int groupDepth = integer(body, "groupDepth", 1);
        // Cross-field checks, and any defaults for null durations, are left to the LoadParams
        // constructor inside FeatureBackend.valid.
        return FeatureBackend.valid(
                () -> new LoadParams(bucket, topN, chatterMin, chatterWindow,
                        staleAfter, floodAbove, floodWindow, groupDepth));
    }

    /** Absent or null ⇒ {@code null}; otherwise an ISO-8601 duration. */
    private static Duration duration(JsonNode body, String name) {
        // Absent and JSON null both give null here. Any other text must parse as an ISO-8601
        // duration such as PT15M.
        String text = FeatureWire.optionalText(body, name);
        return text == null ? null : FeatureWire.duration(text, name);
    }

    /** Absent or null ⇒ the default; present ⇒ must be a whole number, not a string. */
    private static int integer(JsonNode body, String name, int fallback) {
        // path() returns a missing node instead of null, so the checks below never dereference
        // null.
        JsonNode node = body.path(name);
        if (node.isMissingNode() || node.isNull()) {
            return fallback;
        }
        // A JSON string such as "10" fails here, and so does a fractional number or a number
        // outside the int range.
        if (!node.isIntegralNumber() || !node.canConvertToInt()) {
            throw WireJson.invalid(name + " must be an integer");
        }
        return node.intValue();
    }

    /**
     * Blank and absent both give null. "12" gives 12, while "1e3" or "12.0" fail with an
     * invalid-request error.
     */
    private static Integer integer(Map<String, String> query, String name) {
        String text = blank(query.get(name));
        if (text == null) {
            return null;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw WireJson.invalid(name + " must be an integer");
        }
    }

    private static String blank(String text) {
        return text == null || text.isBlank() ? null : text;
    }

    /**
     * Only the first value of each parameter is kept; for example, from=a&from=b gives "a". A name
     * with an empty value list maps to null.
     */
    private static Map<String, String> single(Map<String, List<String>> all) {
        Map<String, String> out = new LinkedHashMap<>();
        all.forEach((name, values) -> out.put(name, values.isEmpty() ? null : values.getFirst()));
        return out;
    }

    // ------------------------------------------------------------------ wire

    static ObjectNode occurrence(OccurrenceRecord r) {
        // The three booleans are always written; the optional fields go through FeatureWire.put.
        ObjectNode node = WireJson.object();
        node.put("occurrenceId", r.occurrenceId().toString());
        node.put("alarmId", r.alarmId().toString());
        FeatureWire.put(node, "name", r.name());
        FeatureWire.put(node, "sourcePath", r.sourcePath());
        FeatureWire.put(node, "displayPath", r.displayPath());
        FeatureWire.put(node, "priority", r.priority());
        FeatureWire.put(node, "firstSeen", r.firstSeen());
        FeatureWire.put(node, "activeAt", r.activeAt());
        FeatureWire.put(node, "ackedAt", r.ackedAt());
        FeatureWire.put(node, "ackedBy", r.ackedBy());
        FeatureWire.put(node, "clearedAt", r.clearedAt());
        FeatureWire.put(node, "closedAt", r.closedAt());
        FeatureWire.put(node, "endedAt", r.endedAt());
        FeatureWire.put(node, "endedBy", r.endedBy());
        node.put("startedBeforeWindow", r.startedBeforeWindow());
        node.put("openAtEnd", r.openAtEnd());
        node.put("unacknowledgedAtEnd", r.unacknowledgedAtEnd());
        // These measures are null rather than absent when they have no value.
        millis(node, "activeMs", r.activeMs());
        millis(node, "timeToAckMs", r.timeToAckMs());
        millis(node, "timeToCloseMs", r.timeToCloseMs());
        node.put("shelvedMs", r.shelvedMs());
        node.put("observedActiveMs", r.observedActiveMs());
        node.put("notes", r.notes());
        return node;
    }

    private static ArrayNode occurrences(List<OccurrenceRecord> records) {
        ArrayNode array = WireJson.array();
        records.forEach(r -> array.add(occurrence(r)));
        return array;
    }

    /**
     * A missing measure is written as an explicit JSON null, so the field is always present in the
     * reply.
     */
    private static void millis(ObjectNode node, String field, Long value) {
        if (value == null) {
            node.putNull(field);
        } else {
            node.put(field, value);
        }
    }

    /**
     * Each gap is written with its reason's enum name. horizon is written without a null check, so
     * it must always be present.
     */
    static ObjectNode coverage(Coverage coverage) {
        ObjectNode node = WireJson.object();
        FeatureWire.put(node, "retainedFrom", coverage.retainedFrom());
        FeatureWire.put(node, "oldestEvent", coverage.oldestEvent());
        ArrayNode gaps = node.putArray("gaps");
        for (Coverage.Gap g : coverage.gaps()) {
            ObjectNode gap = gaps.addObject();
            gap.put("from", g.from().toString());
            gap.put("to", g.to().toString());
            gap.put("reason", g.reason().name());
        }
        node.put("partial", coverage.partial());
        node.put("scannedEvents", coverage.scannedEvents());
        node.put("truncated", coverage.truncated());
        node.put("horizon", coverage.horizon().toString());
        node.put("pendingEvents", coverage.pendingEvents());
        return node;
    }

    /**
     * bucketActivations is written only when it is zero or more; on the occurrences route it is
     * left out.
     */
    private static ObjectNode reconciliation(Analysis.Reconciliation r) {
        ObjectNode node = WireJson.object();
        node.put("activeTransitions", r.activeTransitions());
        node.put("occurrenceActivations", r.occurrenceActivations());
        node.put("listedActivations", r.listedActivations());
        if (r.bucketActivations() >= 0) {
            node.put("bucketActivations", r.bucketActivations());
        }
        node.put("balanced", r.balanced());
        return node;
    }

    /**
     * Counts are always written; the measures that are averages or maximums may be null.
     */
    private static ObjectNode summary(Occurrences.Summary s) {
        ObjectNode node = WireJson.object();
        node.put("occurrences", s.occurrences());
        node.put("activations", s.activations());
        node.put("acknowledged", s.acknowledged());
        node.put("startedBeforeWindow", s.startedBeforeWindow());
        node.put("openAtEnd", s.openAtEnd());
        node.put("unacknowledgedAtEnd", s.unacknowledgedAtEnd());
        // null when there is no sample to average.
        millis(node, "meanTimeToAckMs", s.meanTimeToAckMs());
        millis(node, "meanActiveMs", s.meanActiveMs());
        millis(node, "maxActiveMs", s.maxActiveMs());
        node.put("shelvedMs", s.shelvedMs());
        return node;
    }

    /** The parameters the report was computed under, defaults and all. */
    private static ObjectNode params(LoadParams p) {
        // Every duration is written with toString without a null check, so the LoadParams passed
        // in must carry all four.
        ObjectNode node = WireJson.object();
        node.put("bucket", p.bucket().toString());
        node.put("topN", p.topN());
        node.put("chatterMin", p.chatterMin());
        node.put("chatterWindow", p.chatterWindow().toString());
        node.put("staleAfter", p.staleAfter().toString());
        node.put("floodAbove", p.floodAbove());
        node.put("floodWindow", p.floodWindow().toString());
        node.put("groupDepth", p.groupDepth());
        return node;
    }

    /**
     * Each bucket's standing time goes through millis(), so it may be JSON null.
     */
    private static ArrayNode buckets(List<LoadReport.Bucket> buckets) {
        ArrayNode array = WireJson.array();
        for (LoadReport.Bucket b : buckets) {
            ObjectNode node = array.addObject();
            node.put("start", b.start().toString());
            node.put("end", b.end().toString());
            node.put("activations", b.activations());
            millis(node, "standing", b.standing());
        }
        return array;
    }

    /**
     * peakBucketStart is optional and goes through FeatureWire.put.
     */
    private static ObjectNode totals(LoadReport.Totals t) {
        ObjectNode node = WireJson.object();
        node.put("activations", t.activations());
        node.put("occurrences", t.occurrences());
        node.put("perHour", t.perHour());
        node.put("perTenMinutes", t.perTenMinutes());
        node.put("peakBucketActivations", t.peakBucketActivations());
        FeatureWire.put(node, "peakBucketStart", t.peakBucketStart());
        return node;
    }

    /**
     * Each bad actor carries its activation count and its share.
     */
    private static ArrayNode badActors(List<LoadReport.BadActor> actors) {
        ArrayNode array = WireJson.array();
        for (LoadReport.BadActor a : actors) {
            ObjectNode node = array.addObject();
            node.put("alarmId", a.alarmId().toString());
            FeatureWire.put(node, "name", a.name());
            FeatureWire.put(node, "sourcePath", a.sourcePath());
            FeatureWire.put(node, "priority", a.priority());
            node.put("activations", a.activations());
            node.put("share", a.share());
        }
        return array;
    }

    /**
     * burstStart is optional; maxInWindow is the chattering peak reported by the report.
     */
    private static ArrayNode chattering(List<LoadReport.Chatter> chatter) {
        ArrayNode array = WireJson.array();
        for (LoadReport.Chatter c : chatter) {
            ObjectNode node = array.addObject();
            node.put("alarmId", c.alarmId().toString());
            FeatureWire.put(node, "name", c.name());
            FeatureWire.put(node, "sourcePath", c.sourcePath());
            FeatureWire.put(node, "priority", c.priority());
            node.put("activations", c.activations());
            node.put("maxInWindow", c.maxInWindow());
            FeatureWire.put(node, "burstStart", c.burstStart());
        }
        return array;
    }

    /**
     * Each flood is written with its group, its start and end, its peak and its activation count.
     */
    private static ArrayNode floods(List<LoadReport.Flood> floods) {
        ArrayNode array = WireJson.array();
        for (LoadReport.Flood f : floods) {
            ObjectNode node = array.addObject();
            node.put("group", f.group());
            node.put("start", f.start().toString());
            node.put("end", f.end().toString());
            node.put("peak", f.peak());
            node.put("activations", f.activations());
        }
        return array;
    }
}
