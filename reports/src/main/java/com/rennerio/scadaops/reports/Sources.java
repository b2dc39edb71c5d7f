/*
 * Turns each source of a report definition into a columns-and-rows Table. fetchAll walks the
 * sources in declared order under one time budget. fetch sends a built-in kind to its own reader
 * and hands any other kind to a module's registered source type. table, jsonValue and the NULL
 * marker normalise cells on the way out. Tables fetched earlier are kept by name so a calculation
 * can read them. The warnings list is shared per-source state: fetchAll renews it before each
 * source, history appends to it, and fetchAll copies it into the result; tag and alarm visibility
 * goes through TagAccess throughout.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.alarmanalysis.JournalReader;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.JournalPage;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryDirectory;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.history.LinkedHistory;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.reports.ReportSource;
import com.rennerio.scadaops.sdk.reports.ReportSourceType;
import com.rennerio.scadaops.sdk.scripts.ScriptService;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/** Report sources: every kind produces one columns+rows {@link Table}. The
 * kinds this class implements are the {@link BuiltIn} set, dispatched here;
 * any other kind names a {@code ReportSourceType} registered by a module,
 * and is fetched by that type instead. Expressions in the settings are
 * evaluated at run time against the report's parameters by {@link Expr}.
 * A source that fails does not fail the report: its table is empty and the
 * error is reported per source. */
final class Sources {

    /** A source's fetched table plus its measured duration, any error,
     * recoverable warnings and the failure code, if it failed: a failure is
     * recorded here instead of thrown. */
    record Fetched(String name, Table table, long durationMs, String error,
            List<String> warnings, Failure.Code code) {
        /** The usual case: a table, or a failure, and no warnings. */
        Fetched(String name, Table table, long durationMs, String error) {
            // Warnings default to an empty list and the code to null. fetchAll's generic
            // RuntimeException path uses this form, so it reports an error with no Failure code.
            this(name, table, durationMs, error, List.of(), null);
        }

        /** A table may arrive with warnings (say the row limit cut a
         * history short) but without a failure. */
        Fetched(String name, Table table, long durationMs, String error,
                List<String> warnings) {
            // Used for a successful fetch: error and code stay null, and the warnings are those
            // gathered while the source ran.
            this(name, table, durationMs, error, warnings, null);
        }
    }

    /** Recoverable notes from the source currently being fetched: renewed
     * for every source by {@link #fetchAll}. */
    private List<String> warnings = new ArrayList<>();

    /** The built-in kinds. */
    enum BuiltIn {
        /**
         * Constant names are matched exactly against a source's kind string by isBuiltIn and
         * BuiltIn.valueOf, so renaming one changes which stored kinds are dispatched here instead
         * of to a module.
         */
        STATIC, QUERY, HISTORY, ALARMS, CALCULATION, SCRIPT,
        /**
         * These three are validated and fetched by AlarmSources; the other kinds have their own
         * branches in validate and fetch.
         */
        ALARM_OCCURRENCES, ALARM_LOAD, ALARM_BAD_ACTORS
    }

    /** A script function name: an identifier of at most 128 characters. */
    static final java.util.regex.Pattern FUNCTION =
            java.util.regex.Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,127}");

    /** The descriptors of the built-in kinds: the core kinds, then the
     * alarm KPIs. */
    static final List<ReportSourceType.Descriptor> BUILT_IN_DESCRIPTORS =
            Stream.concat(coreDescriptors().stream(),
                    AlarmSources.DESCRIPTORS.stream()).toList();

    /**
     * Each descriptor carries a kind, a title, a description and a JSON Schema for the settings.
     * The enums and the maxItems of 7 on an aggregate list agree with what validate and statistics
     * enforce.
     */
    private static List<ReportSourceType.Descriptor> coreDescriptors() {
        return List.of(
                new ReportSourceType.Descriptor("STATIC", "Static rows",
                        "Rows written in the report body.",
                        "{\"type\":\"object\",\"required\":[\"columns\"],\"properties\":"
                                + "{\"columns\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},"
                                + "\"rows\":{\"type\":\"array\",\"items\":{\"type\":\"array\"}}}}"),
                new ReportSourceType.Descriptor("QUERY", "Named query",
                        "A named query of the SQL module with parameters from expressions.",
                        "{\"type\":\"object\",\"required\":[\"queryId\"],\"properties\":"
                                + "{\"queryId\":{\"type\":\"string\",\"format\":\"uuid\"},"
                                + "\"params\":{\"type\":\"object\",\"additionalProperties\":{\"type\":\"string\"}}}}"),
                new ReportSourceType.Descriptor("HISTORY", "Tag history",
                        "Trend buckets or raw points of tag paths between two instants.",
                        "{\"type\":\"object\",\"required\":[\"paths\",\"from\",\"to\"],\"properties\":"
                                + "{\"paths\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},"
                                + "\"from\":{\"type\":\"string\"},\"to\":{\"type\":\"string\"},"
                                + "\"intervalMs\":{\"type\":\"integer\"},"
                                + "\"aggregate\":{\"enum\":[\"MIN\",\"MAX\",\"AVG\",\"FIRST\",\"LAST\",\"COUNT\",\"PERCENT_GOOD\"]},"
                                + "\"maxPoints\":{\"type\":\"integer\"},\"raw\":{\"type\":\"boolean\"}}}"),
                new ReportSourceType.Descriptor("ALARMS", "Alarm journal",
                        "Alarm events between two instants.",
                        "{\"type\":\"object\",\"required\":[\"from\",\"to\"],\"properties\":"
                                + "{\"from\":{\"type\":\"string\"},\"to\":{\"type\":\"string\"},"
                                + "\"kinds\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},"
                                + "\"limit\":{\"type\":\"integer\"}}}"),
                new ReportSourceType.Descriptor("CALCULATION", "Calculation",
                        "An earlier source filtered, grouped, aggregated, sorted and limited.",
                        "{\"type\":\"object\",\"required\":[\"source\"],\"properties\":"
                                + "{\"source\":{\"type\":\"string\"},\"filter\":{\"type\":\"string\"},"
                                + "\"groupBy\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},"
                                + "\"aggregates\":{\"type\":\"object\",\"additionalProperties\":{\"anyOf\":["
                                + "{\"enum\":[\"SUM\",\"AVG\",\"MIN\",\"MAX\",\"COUNT\",\"FIRST\",\"LAST\"]},"
                                + "{\"type\":\"array\",\"minItems\":1,\"maxItems\":7,"
                                + "\"uniqueItems\":true,"
                                + "\"items\":{\"enum\":[\"SUM\",\"AVG\",\"MIN\",\"MAX\",\"COUNT\",\"FIRST\",\"LAST\"]}}]}},"
                                + "\"sortBy\":{\"type\":\"string\"},"
                                + "\"descending\":{\"type\":\"boolean\"},\"limit\":{\"type\":\"integer\"}}}"),
                new ReportSourceType.Descriptor("SCRIPT", "Script function",
                        "A function of a script that returns rows: {columns, rows}, a list of objects or a list of lists (Phase 6au).",
                        "{\"type\":\"object\",\"required\":[\"scriptId\",\"function\"],\"properties\":"
                                + "{\"scriptId\":{\"type\":\"string\",\"format\":\"uuid\"},"
                                + "\"function\":{\"type\":\"string\"},"
                                + "\"args\":{\"type\":\"object\",\"additionalProperties\":{\"type\":\"string\"}},"
                                + "\"columns\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}}}}"));
    }

    /**
     * A linear scan with case-sensitive equals. A null or unknown kind gives false, which sends
     * fetch down the module path.
     */
    static boolean isBuiltIn(String kind) {
        for (BuiltIn b : BuiltIn.values()) {
            if (b.name().equals(kind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Optional services (SQL, scripts, alarms, historian, catalog, linked history) are looked up
     * through this on every call, so a module that is not running fails only the source that needs
     * it.
     */
    private final Services services;
    /**
     * Evaluates the expression strings in the settings (from, to, params, args, filter) against
     * the report's parameters and the run's now instant.
     */
    private final Expr expr;
    /** The report whose run this is and its name, handed to module
     * sources. */
    private final java.util.UUID reportId;
    private final String reportName;

    /** Decides which tags and alarms the person running the report may
     * read. */
    private final TagAccess access;

    /**
     * Without an explicit TagAccess, the gateway-wide one built from the services is used.
     */
    Sources(Services services, Expr expr, UUID reportId, String reportName) {
        this(services, expr, reportId, reportName,
                TagAccess.gateway(services));
    }

    Sources(Services services, Expr expr, UUID reportId, String reportName,
            TagAccess access) {
        this.services = services;
        this.expr = expr;
        this.reportId = reportId;
        // A null report name becomes an empty string, so the Host and SourceContext handed to
        // module sources never carry a null name.
        this.reportName = reportName == null ? "" : reportName;
        this.access = access;
    }

    /** Validate a built-in source's settings at design time.
     * {@code earlierNames} are the names of the sources declared before
     * this one; a calculation may read only those. */
    static void validate(ReportDef.Source source, Set<String> earlierNames) {
        // The path prefix names the source in any error the parser or the s.bad calls raise.
        Json.Obj s = Json.Obj.parse(
                "report.sources." + source.name() + ".settings",
                source.settingsJson());
        // valueOf throws IllegalArgumentException for a kind outside BuiltIn, so this method
        // serves built-in sources only; module kinds are not checked here.
        switch (BuiltIn.valueOf(source.kind())) {
            case STATIC -> {
                // An absent columns field defaults to an empty list, which is refused just below,
                // so a static table always has at least one column.
                List<String> columns = s.strings("columns", List.of(), 64, 128);
                if (columns.isEmpty()) {
                    throw s.bad("columns", "is required");
                }
                // rows is optional. When present it must be a list of at most 1000 lists, which
                // lets staticTable cast each row without checking; row widths are not compared
                // with the columns here.
                Object rows = s.raw("rows");
                if (rows != null && !(rows instanceof List<?>)) {
                    throw s.bad("rows", "must be an array of arrays");
                }
                if (rows instanceof List<?> list) {
                    if (list.size() > ReportDef.MAX_STATIC_ROWS) {
                        throw s.bad("rows", "has more than 1000");
                    }
                    for (Object r : list) {
                        if (!(r instanceof List<?>)) {
                            throw s.bad("rows", "must be an array of arrays");
                        }
                    }
                }
            }
            case QUERY -> {
                // s.uuid yields null when the field is absent, so a missing queryId gets its own
                // message.
                if (s.uuid("queryId") == null) {
                    throw s.bad("queryId", "is required");
                }
                // Every parameter must be an expression string bounded at 4096. It is only
                // evaluated at run time, by query.
                Json.Obj params = s.object("params");
                if (params != null) {
                    for (String k : params.keys()) {
                        params.required(k, 4096);
                    }
                }
            }
            case HISTORY -> {
                List<String> paths = s.strings("paths", List.of(), 32, 1024);
                if (paths.isEmpty()) {
                    throw s.bad("paths", "needs at least one tag path");
                }
                // from and to are only checked to be present. They are expressions, so whether
                // they give instants in order is known only when history runs.
                s.required("from", 4096);
                s.required("to", 4096);
                // Bounds of 1,000 to 31,622,400,000 ms, the same bounds history reads the interval
                // with.
                s.optionalInteger("intervalMs", 1_000L, 31_622_400_000L);
                String aggregate = s.string("aggregate", "AVG", 16);
                // The aggregate is checked by name against the provider's enum, so a misspelt name
                // fails at design time instead of in history's valueOf at run time.
                try {
                    HistoryAnalysisProvider.Aggregate.valueOf(aggregate);
                } catch (IllegalArgumentException bad) {
                    throw s.bad("aggregate", "must be one of MIN, MAX, AVG, "
                            + "FIRST, LAST, COUNT, PERCENT_GOOD");
                }
                // maxPoints defaults to 1000 and must lie in 2..10000; raw is only checked to be a
                // boolean.
                s.integer("maxPoints", 1_000, 2, 10_000);
                s.bool("raw", false);
            }
            case ALARMS -> {
                s.required("from", 4096);
                s.required("to", 4096);
                // Each kind must name an AlarmEvent.Kind constant exactly, as alarms converts them
                // the same way at run time.
                for (String k : s.strings("kinds", List.of(), 16, 32)) {
                    try {
                        AlarmEvent.Kind.valueOf(k);
                    } catch (IllegalArgumentException bad) {
                        throw s.bad("kinds", "has unsupported kind " + k);
                    }
                }
                s.integer("limit", 1_000, 1, 100_000);
            }
            case CALCULATION -> {
                // The named source must be in earlierNames and must not be this source itself, so
                // a calculation never reads a later table or its own. fetchAll keeps this true by
                // filling its table map in declared order.
                String from = s.required("source", 64);
                if (!earlierNames.contains(from) || from.equals(source.name())) {
                    throw s.bad("source", "must name an earlier source");
                }
                s.string("filter", null, 4096);
                s.strings("groupBy", List.of(), 8, 128);
                Json.Obj aggregates = s.object("aggregates");
                if (aggregates != null) {
                    for (String k : aggregates.keys()) {
                        // statistics throws on an empty, unknown or repeated statistic; its return
                        // value is not needed here.
                        statistics(aggregates, k);
                    }
                }
                s.string("sortBy", null, 128);
                s.bool("descending", false);
                // The limit is optional. When it is absent, calculation limits only to the
                // report's maxRows.
                s.optionalInteger("limit", 1L, 100_000L);
            }
            case SCRIPT -> {
                if (s.uuid("scriptId") == null) {
                    throw s.bad("scriptId", "is required");
                }
                // The name must fit FUNCTION: daily_total passes, but 2nd_total or a dotted name
                // is refused.
                String function = s.required("function", 128);
                if (!FUNCTION.matcher(function).matches()) {
                    throw s.bad("function", "must be an identifier");
                }
                Json.Obj args = s.object("args");
                if (args != null) {
                    for (String k : args.keys()) {
                        args.required(k, 4096);
                    }
                }
                // Declared columns are optional here; script needs them only when the function
                // returns a list of lists.
                s.strings("columns", List.of(), 64, 128);
            }
            // The alarm KPI kinds are validated by AlarmSources against the same parsed settings
            // object.
            case ALARM_OCCURRENCES, ALARM_LOAD, ALARM_BAD_ACTORS ->
                    AlarmSources.validate(BuiltIn.valueOf(source.kind()), s);
        }
        // Called once, after every branch has read its fields through s.
        s.done();
    }

    /** Fetch every source in declared order; a failing source yields an
     * empty table and its error, and later sources still run. */
    List<Fetched> fetchAll(ReportDef def, Map<String, Object> params,
            Instant now, Duration budget) {
        List<Fetched> out = new ArrayList<>();
        Map<String, Table> tables = new LinkedHashMap<>();
        // There is one deadline for the whole run: each source gets what is left of the budget, so
        // a slow early source shortens every later one.
        Instant deadline = Instant.now().plus(budget);
        for (ReportDef.Source source : def.sources()) {
            // Taken before the budget check, so every Fetched reports, in milliseconds, the time
            // spent on its own source.
            long started = System.nanoTime();
            // Once the budget is spent, the remaining sources are not read.
            if (!Instant.now().isBefore(deadline)) {
                // A skipped source still gets an entry and an empty table. The output therefore
                // keeps one Fetched per declared source, and a later calculation over a skipped
                // source sees an empty table instead of a missing one.
                out.add(new Fetched(source.name(), Table.EMPTY, 0,
                        "The report's time budget is spent"));
                tables.put(source.name(), Table.EMPTY);
                continue;
            }
            // Renewed before each source, so warnings from one history source never leak into the
            // next source's result.
            warnings = new ArrayList<>();
            try {
                // The tables of earlier sources are passed by name. A calculation reading one sees
                // exactly what was stored for it, which is empty if that source failed or was
                // skipped.
                Table table = fetch(source, params, tables, now,
                        def.maxRows(), Duration.between(Instant.now(), deadline));
                // The fetchers bound their own row counts; every source is
                // bounded once more here regardless.
                if (table.rows().size() > def.maxRows()) {
                    // Exceeding maxRows fails the source instead of cutting it. This matters for
                    // static tables, which staticTable never trims; the other readers shown here
                    // stop at maxRows themselves.
                    throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                            "More than " + def.maxRows()
                                    + " rows");
                }
                // Only a successful table is stored under its name; the two catch branches below
                // store an empty one instead.
                tables.put(source.name(), table);
                // The warnings field is replaced, not cleared, for the next source, and the copy
                // keeps this Fetched unchanged afterwards.
                out.add(new Fetched(source.name(), table,
                        (System.nanoTime() - started) / 1_000_000,
                        null, List.copyOf(warnings)));
            } catch (Failure failure) {
                // A Failure keeps its code in the result and as a prefix of the error text. Any
                // warnings gathered before it are dropped.
                tables.put(source.name(), Table.EMPTY);
                out.add(new Fetched(source.name(), Table.EMPTY,
                        (System.nanoTime() - started) / 1_000_000,
                        failure.code() + ": " + failure.getMessage(),
                        List.of(), failure.code()));
            } catch (RuntimeException failure) {
                // Any other runtime exception, such as a ClassCastException from staticTable on a
                // row that is not a list, is caught here with no code, so one broken source never
                // stops the run.
                tables.put(source.name(), Table.EMPTY);
                out.add(new Fetched(source.name(), Table.EMPTY,
                        (System.nanoTime() - started) / 1_000_000,
                        "Source failed: " + failure.getMessage()));
            }
        }
        return out;
    }

    Table fetch(ReportDef.Source source, Map<String, Object> params,
            Map<String, Table> earlier, Instant now, int maxRows,
            Duration remaining) {
        // Settings are parsed anew on every run, independently of validate.
        Json.Obj s = Json.Obj.parse("settings", source.settingsJson());
        // A per-source copy of the parameters is the scope that expressions evaluate against;
        // module sources get the original params rendered as JSON instead.
        Map<String, Object> scope = new LinkedHashMap<>(params);
        // Each call gets at least one second, even when the budget has almost run out: with 300 ms
        // left, the timeout passed on is still 1 s.
        Duration each = remaining.compareTo(Duration.ofSeconds(1)) < 0
                ? Duration.ofSeconds(1) : remaining;
        if (!isBuiltIn(source.kind())) {
            // Module kinds are handled before valueOf, which would throw for them.
            return module(source, params, now, maxRows, each);
        }
        return switch (BuiltIn.valueOf(source.kind())) {
            case STATIC -> staticTable(s);
            case QUERY -> query(s, scope, now, maxRows, each);
            case HISTORY -> history(s, scope, now, maxRows, each);
            case ALARMS -> alarms(s, scope, now, maxRows, each);
            // A calculation reads the tables already fetched and is given no timeout.
            case CALCULATION -> calculation(s, earlier, scope, now, maxRows);
            case SCRIPT -> script(s, scope, now, maxRows, each);
            case ALARM_OCCURRENCES, ALARM_LOAD, ALARM_BAD_ACTORS ->
                    alarmKpis(BuiltIn.valueOf(source.kind()), s, scope, now,
                            maxRows, each);
        };
    }

    /** The alarm KPIs: AlarmSources reads the journal through the viewer's
     * role and aggregates it. */
    private Table alarmKpis(BuiltIn kind, Json.Obj s, Map<String, Object> scope,
            Instant now, int maxRows, Duration timeout) {
        // Fails with UNAVAILABLE when the alarms module is not running, as alarms does.
        AlarmService alarms = services.alarms().orElseThrow(() ->
                new Failure(Failure.Code.UNAVAILABLE,
                        "The alarms module is not running"));
        // from and to are expressions evaluated against this source's scope and the run's now.
        Instant from = instant(expr.evaluate(
                s.required("from", 4096), "from", scope, now), "from");
        Instant to = instant(expr.evaluate(
                s.required("to", 4096), "to", scope, now), "to");
        // One deadline covers every page AlarmSources reads, while each single page read still
        // gets the full per-call timeout.
        Instant deadline = Instant.now().plus(timeout);
        // Each page AlarmSources asks for goes through admitted with the same timeout and
        // deadline.
        JournalReader reader = query ->
                admitted(alarms, query, timeout, deadline);
        return AlarmSources.fetch(kind, s, reader, from, to, now, maxRows);
    }

    /** Read one journal page through the viewer's role. When the role hides
     * every event of a page, read on until a page shows something, the
     * journal ends, or the deadline passes. */
    private JournalPage admitted(AlarmService alarms, JournalQuery query,
            Duration timeout, Instant deadline) {
        // The caller's query is kept unchanged; only asked moves on to later cursors.
        JournalQuery asked = query;
        while (true) {
            JournalPage page = alarms.journal(
                    services.invocation(timeout), asked);
            // access.admit filters the page's events for the viewer's role, and access.held then
            // tells whether that call held any back.
            List<AlarmEvent> visible = access.admit(
                    page.events(), timeout);
            // When nothing was held back, the page is returned exactly as the service sent it,
            // cursor and all.
            if (!access.held()) {
                return page;                    // nothing was held back
            }
            // A page whose events were all hidden says nothing about the
            // next one.
            if (!visible.isEmpty() || page.events().isEmpty()
                    || page.nextCursor() == null) {
                // The filtered page keeps the original cursor, retention and pending counts, so
                // the caller continues after the hidden events. An empty visible list is returned
                // only when the page itself was empty or the journal ended.
                return new JournalPage(visible, page.nextCursor(),
                        page.retainedFrom(), page.pendingEvents());
            }
            // The deadline is checked only between pages, so a page read that has already started
            // runs to its own timeout.
            if (!Instant.now().isBefore(deadline)) {
                throw new Failure(Failure.Code.TIMEOUT,
                        "The alarm journal was not read in time");
            }
            // Read on with full pages from the next cursor.
            asked = new JournalQuery(query.from(), query.to(),
                    query.filter(), query.kinds(), query.alarmIds(),
                    page.nextCursor(), 1000, query.ascending());
        }
    }

    /** A module-contributed source: the type registered for the kind
     * fetches the rows from the stored settings. A kind no module registers
     * is refused before anything runs. */
    private Table module(ReportDef.Source source, Map<String, Object> params,
            Instant now, int maxRows, Duration timeout) {
        // The registry is looked up by the exact kind string stored on the source.
        ReportSourceType type = services.registry().source(source.kind());
        if (type == null) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "The source kind " + source.kind()
                            + " is not registered by any module");
        }
        // A module source may read anything, so it cannot be held to a
        // role that must not learn what exists.
        if (access.concealsAbsence()) {
            // The source is refused as a whole instead of filtered, since a module's rows cannot
            // be checked tag by tag.
            throw access.refuse("The source kind " + source.kind()
                    + " cannot be held to your role: an engineer or an "
                    + "administrator can preview or run this report");
        }
        access.unrecorded();
        // The Host gives the type the report's id and name and services.development() before any
        // instance exists.
        ReportSourceType.Host host =
                new ReportSourceType.Host(reportId, reportName, services.development());
        ReportSource.Rows rows;
        // try-with-resources closes the instance after fetch, whether fetch returns or throws. A
        // Failure thrown while closing is passed on just like one from fetch.
        try (ReportSource instance = type.create(source.settingsJson(), host)) {
            rows = instance.fetch(services.invocation(timeout),
                    new ReportSource.SourceContext(reportId, reportName,
                            Json.render(params), now, maxRows));
        } catch (Failure failure) {
            // The module's own failure keeps its code.
            throw failure;
        } catch (Exception failure) {
            // Any other exception, checked or not, becomes UNAVAILABLE carrying its message, so
            // fetchAll always sees a coded Failure from this path.
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Source failed: " + failure.getMessage());
        }
        if (rows == null) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "The source answered nothing");
        }
        // table() pads short rows, converts cells with jsonValue, refuses more than 64 columns or
        // a row wider than the columns, and stops at maxRows.
        return table(rows.columns(), rows.rows(), maxRows);
    }

    /** A script function: call the bound function and turn its result into
     * the table. A function may return {columns, rows}, a list of objects,
     * or a list of lists (which then need settings.columns). */
    private Table script(Json.Obj s, Map<String, Object> scope, Instant now,
            int maxRows, Duration timeout) {
        // Fails with UNAVAILABLE when the scripts module is not running.
        ScriptService scripts = services.scripts().orElseThrow(() ->
                new Failure(Failure.Code.UNAVAILABLE,
                        "The scripts module is not running"));
        UUID scriptId = s.uuid("scriptId");
        String function = s.required("function", 128);
        // Arguments keep the order of the settings. Each is an expression evaluated now and sent
        // to the script inside one JSON object.
        Map<String, Object> args = new LinkedHashMap<>();
        Json.Obj given = s.object("args");
        if (given != null) {
            for (String k : given.keys()) {
                args.put(k, expr.evaluate(given.required(k, 4096),
                        "args." + k, scope, now));
            }
        }
        // The declared columns seed the column list. A {columns, rows} result with its own columns
        // replaces them, and a list of objects appends its keys after them.
        List<String> declared = s.strings("columns", List.of(), 64, 128);
        access.unrecorded();
        // The script runs as the person who started the report, when there
        // is one.
        ScriptService.Receipt receipt = access.person() == null
                ? scripts.call(services.invocation(timeout), scriptId, function, Json.render(args))
                : scripts.callFor(services.invocation(timeout),
                        access.person(), scriptId, function, Json.render(args));
        // A refusal for the viewer's role, told by the receipt's flag or by
        // the words of the script's error.
        boolean refused = receipt.refusedByRoles()
                || (!receipt.succeeded() && refusedForRoles(receipt.error()));
        // A role that must not learn what exists gets a refusal: the fixed SCRIPT_LEFT_OUT text
        // when the script answered anyway, otherwise the script's own error.
        if (refused && access.concealsAbsence()) {
            throw access.refuse(receipt.succeeded()
                    ? SCRIPT_LEFT_OUT : receipt.error());
        }
        if (refused && receipt.succeeded()) {
            // The script answered despite the refusal, so its answer
            // leaves something out.
            access.markLeftOut();
        }
        // A failure that is not a refusal, or a refusal where absence need not be concealed, ends
        // here with the script's error.
        if (!receipt.succeeded()) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Script failed: " + receipt.error());
        }
        // A null result JSON yields a table with only the declared columns and no rows.
        Object result = receipt.resultJson() == null
                ? null : Json.parse(receipt.resultJson());
        List<String> columns = new ArrayList<>(declared);
        List<List<Object>> rows = new ArrayList<>();
        // The {columns, rows} shape, for example {columns: [a, b], rows: [[1, 2], [3]]}, where
        // table() later pads [3] to [3, null]. Without a columns list the declared columns stay.
        if (result instanceof Map<?, ?> m && m.get("rows") instanceof List<?> list) {
            if (m.get("columns") instanceof List<?> cs) {
                columns.clear();
                for (Object c : cs) {
                    columns.add(String.valueOf(c));
                }
            }
            for (Object r : list) {
                if (!(r instanceof List<?> cells)) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "rows must be arrays");
                }
                rows.add(new ArrayList<>(cells));
                // Rows past maxRows are dropped without a warning.
                if (rows.size() >= maxRows) {
                    break;
                }
            }
        } else if (result instanceof List<?> items) {
            // A list may mix objects and lists. Each object appends its unseen keys as columns in
            // first-seen order, and its row follows the columns known so far: [{a: 1}, {a: 2, b:
            // 3}] gives columns a, b and rows [1] and [2, 3], and table() later pads [1] to [1,
            // null].
            for (Object r : items) {
                if (r instanceof Map<?, ?> map) {
                    for (Object k : map.keySet()) {
                        if (!columns.contains(String.valueOf(k))) {
                            columns.add(String.valueOf(k));
                        }
                    }
                    List<Object> row = new ArrayList<>();
                    for (String c : columns) {
                        row.add(map.get(c));
                    }
                    rows.add(row);
                } else if (r instanceof List<?> cells) {
                    // A bare list row is taken by position, so columns must already exist, either
                    // from the settings or from an earlier object in the same list.
                    if (columns.isEmpty()) {
                        throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                                "A list of lists needs settings.columns");
                    }
                    rows.add(new ArrayList<>(cells));
                } else {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "rows must be objects or arrays");
                }
                if (rows.size() >= maxRows) {
                    break;
                }
            }
        } else if (result != null) {
            // A scalar, or a map without a rows list, is refused.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "The script must return {columns, rows} or a list");
        }
        return table(columns, rows, maxRows);
    }

    /** The refusal for a script that answered although the viewer's role
     * could not read a tag it reads; it names neither tag nor script. */
    static final String SCRIPT_LEFT_OUT =
            "your role can't see a tag this script reads, so its answer "
                    + "would leave something out";

    /** Whether a script's error text tells of a refusal for the roles of
     * the person the run is for. */
    static boolean refusedForRoles(String error) {
        // A null error has nothing to match.
        if (error == null) {
            return false;
        }
        // Matched case-insensitively on fixed phrases in the error text, so PERMISSION_DENIED and
        // Role cannot read both count. Any other wording is treated as an ordinary failure.
        String e = error.toLowerCase(java.util.Locale.ROOT);
        return e.contains("role can't")
                || e.contains("role cannot")
                || e.contains("permission_denied")
                        || e.contains("roles of the person who started this could not be read");
    }

    private static Table table(List<String> columns, List<List<Object>> rows, int maxRows) {
        // More than 64 columns fails the whole source with CAPACITY_EXHAUSTED instead of being
        // cut.
        if (columns.size() > 64) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "More than 64 columns");
        }
        List<List<Object>> out = new ArrayList<>();
        for (List<Object> r : rows) {
            // A row longer than the columns fails the source, while a shorter one is padded:
            // columns [a, b, c] and row [1] give [1, null, null].
            if (r.size() > columns.size()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "A row is wider than the columns");
            }
            List<Object> row = new ArrayList<>();
            for (Object v : r) {
                row.add(jsonValue(v));
            }
            while (row.size() < columns.size()) {
                row.add(null);
            }
            out.add(row);
            // Rows past maxRows are dropped silently.
            if (out.size() >= maxRows) {
                break;
            }
        }
        return new Table(columns, out);
    }

    /**
     * Cells are kept as parsed from the settings JSON and are not passed through jsonValue; rows
     * are neither padded nor cut. The cast below relies on validate having required every row to
     * be a list.
     */
    private static Table staticTable(Json.Obj s) {
        List<String> columns = s.strings("columns", List.of(), 64, 128);
        List<List<Object>> rows = new ArrayList<>();
        Object raw = s.raw("rows");
        if (raw instanceof List<?> list) {
            for (Object r : list) {
                List<Object> row = new ArrayList<>();
                for (Object v : (List<?>) r) {
                    row.add(v);
                }
                rows.add(row);
            }
        }
        return new Table(columns, rows);
    }

    private Table query(Json.Obj s, Map<String, Object> scope, Instant now,
            int maxRows, Duration timeout) {
        // Fails with UNAVAILABLE when the SQL module is not running.
        SqlService sql = services.sql().orElseThrow(() ->
                new Failure(Failure.Code.UNAVAILABLE, "The SQL module is not running"));
        UUID queryId = s.uuid("queryId");
        // Parameter values are expressions evaluated now and passed to the named query by name.
        Map<String, Object> params = new LinkedHashMap<>();
        Json.Obj given = s.object("params");
        if (given != null) {
            for (String k : given.keys()) {
                params.put(k, expr.evaluate(given.required(k, 4096),
                        "params." + k, scope, now));
            }
        }
        SqlService.QueryResult result = sql.run(services.invocation(timeout), queryId, params);
        List<String> columns = new ArrayList<>();
        // Only the column names of the query result are kept.
        for (SqlService.Column c : result.columns()) {
            columns.add(c.name());
        }
        List<List<Object>> rows = new ArrayList<>();
        for (List<Object> r : result.rows()) {
            List<Object> row = new ArrayList<>();
            // Each cell goes through jsonValue, so numbers become BigDecimal and temporal values
            // become text.
            for (Object v : r) {
                row.add(jsonValue(v));
            }
            rows.add(row);
            // Reading stops at maxRows with no warning.
            if (rows.size() >= maxRows) {
                break;
            }
        }
        return new Table(columns, rows);
    }

    /**
     * Reads history for each listed tag path into rows of time, path, value and quality, in the
     * order the paths are listed. Paths are resolved and filtered for the viewer's role first.
     * Remote paths are read through one linked-history request per provider, and local paths
     * through the historian's trend query. A path that fails adds a warning and is skipped; the
     * source fails only when no path answered, and then with the first failure recorded.
     */
    private Table history(Json.Obj s, Map<String, Object> scope, Instant now,
            int maxRows, Duration timeout) {
        List<String> paths = s.strings("paths", List.of(), 32, 1024);
        Instant from = instant(expr.evaluate(
                s.required("from", 4096), "from", scope, now), "from");
        Instant to = instant(expr.evaluate(
                s.required("to", 4096), "to", scope, now), "to");
        // Equal instants are refused as well as reversed ones.
        if (!from.isBefore(to)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "History range needs from < to");
        }
        // Without an interval, the provider decides the buckets or points; with one, rows are laid
        // out per interval by perInterval.
        Long interval = s.optionalInteger("intervalMs", 1_000, 31_622_400_000L);
        HistoryAnalysisProvider.Aggregate aggregate =
                HistoryAnalysisProvider.Aggregate.valueOf(
                        s.string("aggregate", "AVG", 16));
        // maxPoints is used only without an interval; with one, the point count follows the bucket
        // count.
        int maxPoints = (int) s.integer("maxPoints", 1_000, 2, 10_000);
        boolean raw = s.bool("raw", false);
        // One layout for every mode.
        List<String> columns = new ArrayList<>(List.of("time", "path", "value", "quality"));
        List<List<Object>> rows = new ArrayList<>();
        // With an interval, the range is tiled into whole intervals, at most
        // 10000 of them, and every interval gets its own row.
        Instant end = to;
        int buckets = 0;
        if (interval != null) {
            // For example, a 3,650,000 ms span with a 600,000 ms interval gives (3,650,000 +
            // 599,999) / 600,000 = 7 buckets, so end is from + 4,200,000 ms, past to. A 1 ms span
            // still gives one bucket, and a very long span is capped at 10,000.
            long span = Duration.between(from, to).toMillis();
            buckets = (int) Math.min(10_000,
                    Math.max(1, (span + interval - 1) / interval));
            // buckets * interval is a long product, since interval is a Long.
            end = from.plusMillis(buckets * interval);
        }
        Failure firstFailure = null;
        int answered = 0;

        // A single interval is queried over two, so the provider is asked
        // for at least two points.
        int points = interval == null ? maxPoints : Math.max(2, buckets);
        // Points are maxPoints without an interval, and otherwise the bucket count but at least 2:
        // 6 buckets ask for 6 points and 1 bucket asks for 2. With a single bucket the query runs
        // to from + 2 intervals, and rows at or after end are dropped later, in the remote loop
        // and by slot in perInterval, so only the first interval shows.
        Instant queryEnd = buckets == 1
                ? from.plusMillis(2 * interval) : end;

        // Tags the viewer's role can't read are left out before any history
        // is read.
        Map<String, Address> addresses = new LinkedHashMap<>();
        // parsePath throws INVALID_CONFIGURATION for a path with no live provider, which fails the
        // whole source before anything is read.
        for (String path : paths) {
            addresses.put(path, parsePath(path));
        }
        // One catalog resolve per path; paths without a descriptor are absent from the map.
        Map<String, SignalDescriptor> described = describe(addresses, timeout);
        Map<String, Address> readable = new LinkedHashMap<>();
        for (Map.Entry<String, Address> e : addresses.entrySet()) {
            // An address without a descriptor is decided in the loop below.
            SignalDescriptor d = described.get(e.getKey());
            // A described tag the role may not read is dropped from readable, and is reported as
            // hidden when the main loop reaches it.
            if (d != null && !access.admit(d)) {
                continue;
            }
            readable.put(e.getKey(), e.getValue());
        }
        // Only readable remote paths are sent; raw mode passes a null aggregate.
        Map<String, LinkedHistory.Series> linked = linked(
                readable, from, queryEnd, points,
                raw ? null : aggregate, timeout);
        List<String> cutShort = new ArrayList<>();
        List<String> notRead = new ArrayList<>();
        for (String path : paths) {
            // Once the limit is reached, every later path is skipped entirely and listed in
            // notRead for the warning.
            if (rows.size() >= maxRows) {
                // Not read at all is told apart from read and cut short.
                notRead.add(path);
                continue;
            }
            Address address = addresses.get(path);
            if (!readable.containsKey(path)) {
                // hidden() also marks the result as leaving something out. Its message is added to
                // warnings only once, however many paths are hidden.
                Failure hidden = hidden();
                if (firstFailure == null) {
                    firstFailure = hidden;
                }
                if (!warnings.contains(hidden.getMessage())) {
                    warnings.add(hidden.getMessage());
                }
                continue;
            }
            // Remote paths use the series from the batched linked request, never the historian.
            if (remoteProvider(address.providerId())) {
                LinkedHistory.Series series = linked.get(path);
                String problem = linkedProblem(path, series);
                if (problem != null) {
                    // The code is NOT_FOUND when no series came back or the gateway said
                    // NOT_FOUND, PERMISSION_DENIED when it said so, and UNAVAILABLE otherwise.
                    Failure failure = new Failure(
                            series == null || "NOT_FOUND".equals(series.status())
                            ? Failure.Code.NOT_FOUND
                            : "PERMISSION_DENIED".equals(series.status())
                                    ? Failure.Code.PERMISSION_DENIED
                            : Failure.Code.UNAVAILABLE, problem);
                    if (firstFailure == null) {
                        firstFailure = failure;
                    }
                    warnings.add(problem);
                    continue;
                }
                // answered counts paths that returned a series or found a store, even when they
                // produced no rows.
                answered++;
                for (LinkedHistory.Row row : series.rows()) {
                    if (rows.size() >= maxRows) {
                        cutShort.add(path);
                        break;
                    }
                    // Only with one bucket: rows past the single interval, read because the query
                    // spanned two, are dropped.
                    if (buckets == 1 && !row.time().isBefore(end)) {
                        continue;   // past the single interval asked for
                    }
                    // List.of refuses nulls, so nullable wraps a null value in the NULL marker; a
                    // null quality reads as GOOD.
                    rows.add(List.of(row.time().toString(), path,
                            nullable(row.value()),
                            row.quality() == null ? "GOOD" : row.quality()));
                }
                continue;
            }
            // A local path needs a running catalog. Without one, the whole source fails here, even
            // when other paths have already answered.
            if (services.catalog().isEmpty()) {
                throw new Failure(Failure.Code.UNAVAILABLE,
                        "No tag provider is running");
            }
            SignalDescriptor descriptor = described.get(path);
            if (descriptor == null) {
                // A path the catalog cannot describe reads as hidden when the role must not learn
                // what exists, and otherwise as NOT_FOUND naming the path.
                Failure hidden = access.concealsAbsence()
                        ? hidden() : new Failure(Failure.Code.NOT_FOUND,
                        "No tag at " + path);
                if (firstFailure == null) {
                    firstFailure = hidden;
                }
                if (!warnings.contains(hidden.getMessage())) {
                    warnings.add(hidden.getMessage());
                }
                continue;
            }
            // The historian and its directory are looked up only when a local path reaches this
            // point, so a report of remote paths needs neither of them.
            HistoryAnalysisProvider history = services.history().orElseThrow(() ->
                    new Failure(Failure.Code.UNAVAILABLE, "The historian is not running"));
            HistoryDirectory directory = services.historyDirectory().orElseThrow(() ->
                    new Failure(Failure.Code.UNAVAILABLE, "The historian is not running"));
            // The directory names the store the signal's history is kept in.
            Optional<HistoryProvider.Provider> recorded =
                    directory.storeFor(services.invocation(timeout), descriptor.signalId());
            // A signal with no store is a per-path NOT_FOUND warning, not a failure of the source.
            if (recorded.isEmpty()) {
                Failure failure = new Failure(Failure.Code.NOT_FOUND,
                        "No history store for " + path);
                if (firstFailure == null) {
                    firstFailure = failure;
                }
                warnings.add(failure.getMessage());
                continue;
            }
            answered++;
            HistoryProvider.Provider store = recorded.get();
            Invocation invocation = services.invocation(timeout);
            // Each path opens its own historian session, which the finally block closes even when
            // trend throws.
            UUID session = history.open(invocation, store);
            try {
                HistoryProvider.SignalId id = new HistoryProvider.SignalId(
                        address.providerId(), descriptor.signalId());
                // The aggregates asked for are none in raw mode. With an interval they are the
                // chosen one plus LAST, so perInterval can hold the last value across empty
                // intervals; otherwise only the chosen one.
                HistoryAnalysisProvider.TrendResult result = history.trend(invocation, session,
                        new HistoryAnalysisProvider.TrendQuery(List.of(id), from, queryEnd,
                                HistoryProvider.TimeBasis.SOURCE_OR_RECEIVE, points,
                                raw ? Set.of()
                                        : interval != null
                                        ? EnumSet.of(aggregate,
                                                HistoryAnalysisProvider.Aggregate.LAST)
                                        : Set.of(aggregate)));
                for (HistoryAnalysisProvider.Series series : result.series()) {
                    // With an interval, rows come from perInterval: one per interval that has data
                    // or a held value.
                    if (!raw && interval != null) {
                        for (List<Object> row : perInterval(series, from,
                                interval, buckets, aggregate, path)) {
                            if (rows.size() >= maxRows) {
                                if (!cutShort.contains(path)) {
                                    cutShort.add(path);
                                }
                                break;
                            }
                            rows.add(row);
                        }
                        continue;
                    }
                    // Without an interval, provider buckets are used as they come, with the bucket
                    // start as the time and its worst severity as the quality.
                    if (!raw && !series.buckets().isEmpty()) {
                        for (HistoryAnalysisProvider.Bucket b : series.buckets()) {
                            if (rows.size() >= maxRows) {
                                if (!cutShort.contains(path)) {
                                    cutShort.add(path);
                                }
                                break;
                            }
                            Double v = b.values().get(aggregate);
                            rows.add(List.of(b.start().toString(), path,
                                    v == null ? NULL : java.math.BigDecimal.valueOf(v),
                                    b.worstSeverity().name()));
                        }
                        continue;
                    }
                    // In raw mode, or for a series with no buckets, points use their source time,
                    // falling back to the receive time, and their normalized quality.
                    for (HistoryProvider.Point p : series.points()) {
                        if (rows.size() >= maxRows) {
                            if (!cutShort.contains(path)) {
                                cutShort.add(path);
                            }
                            break;
                        }
                        rows.add(List.of(p.sample().sourceTime() == null
                                        ? p.sample().receiveTime().toString()
                                        : p.sample().sourceTime().toString(),
                                path, nullable(Values.json(p.sample().value())),
                                p.sample().quality().normalized().name()));
                    }
                }
            } finally {
                history.close(session);
            }
        }
        // A table cut short by the row limit says which paths it cut.
        String limited = rowLimitWarning(maxRows, cutShort, notRead);
        if (limited != null) {
            warnings.add(limited);
        }
        // The source fails only when no path answered at all.
        if (answered == 0 && firstFailure != null) {
            // Throwing drops the warnings gathered so far, since fetchAll keeps warnings only for
            // successful sources. With answered at zero and no failure, for example when the path
            // list is empty, an empty table is returned.
            throw firstFailure;
        }
        List<List<Object>> cleaned = new ArrayList<>();
        // Each row built with List.of is copied into a mutable list, and the NULL marker is turned
        // back into a real null.
        for (List<Object> r : rows) {
            List<Object> row = new ArrayList<>();
            for (Object v : r) {
                row.add(v == NULL ? null : v);
            }
            cleaned.add(row);
        }
        return new Table(columns, cleaned);
    }

    /** Marks a null cell in a row built with {@code List.of}, which refuses
     * nulls; replaced by null before the table is returned. */
    private static final Object NULL = new Object();

    /** One row per interval of the requested length for one tag. Buckets
     * from the provider are placed in their intervals; raw points are
     * bucketed here. An interval without data after one with data repeats
     * the last known value, with COUNT 0 and PERCENT_GOOD from the last
     * known quality. */
    static List<List<Object>> perInterval(
            HistoryAnalysisProvider.Series series, Instant from,
            long intervalMs, int buckets,
            HistoryAnalysisProvider.Aggregate aggregate, String path) {
        // Three arrays are indexed by interval: avg holds the chosen aggregate, bucketLast the
        // last numeric value, and severity the worst quality. A null severity marks an interval
        // without data.
        Double[] avg = new Double[buckets];
        Double[] bucketLast = new Double[buckets];
        String[] severity = new String[buckets];
        if (!series.buckets().isEmpty()) {
            for (HistoryAnalysisProvider.Bucket b : series.buckets()) {
                int pos = slot(b.start(), from, intervalMs, buckets);
                // A slot keeps the first bucket that gave a value for the aggregate. A bucket
                // whose value is null can be overwritten by a later bucket in the same slot, along
                // with its severity and last value. Buckets outside the range are dropped.
                if (pos >= 0 && avg[pos] == null) {
                    avg[pos] = b.values().get(aggregate);
                    bucketLast[pos] = b.values().get(
                            HistoryAnalysisProvider.Aggregate.LAST);
                    severity[pos] = b.worstSeverity().name();
                }
            }
        } else {
            // Java cannot create an array of a generic list type, hence the raw array and the
            // suppressed warning.
            @SuppressWarnings("unchecked")
            List<HistoryProvider.Point>[] in = new List[buckets];
            for (int i = 0; i < buckets; i++) {
                in[i] = new ArrayList<>();
            }
            for (HistoryProvider.Point p : series.points()) {
                // A point's time is its source time, or its receive time when the source time is
                // null, as in history's raw rows.
                Instant t = p.sample().sourceTime() == null
                        ? p.sample().receiveTime() : p.sample().sourceTime();
                int pos = slot(t, from, intervalMs, buckets);
                if (pos >= 0) {
                    in[pos].add(p);
                }
            }
            for (int i = 0; i < buckets; i++) {
                List<HistoryProvider.Point> points = in[i];
                if (points.isEmpty()) {
                    continue;
                }
                List<Double> numeric = new ArrayList<>();
                int good = 0;
                // The worst quality starts at GOOD and can only get worse through worse().
                String worst = "GOOD";
                for (HistoryProvider.Point p : points) {
                    // Booleans count as 1 and 0. Other non-numeric values are left out of the
                    // numbers but still count toward COUNT and quality.
                    Double n = number(Values.json(p.sample().value()));
                    if (n != null) {
                        numeric.add(n);
                    }
                    String q = p.sample().quality().severity().name();
                    if (q.equals("GOOD")) {
                        good++;
                    }
                    worst = worse(worst, q);
                }
                bucketLast[i] = numeric.isEmpty() ? null
                        : numeric.get(numeric.size() - 1);
                severity[i] = worst;
                // For four points with the values 2, 4, a text and 6, three of them GOOD, this
                // gives COUNT 4, PERCENT_GOOD 75, FIRST 2, LAST 6, MIN 2, MAX 6 and AVG 4. An
                // interval with points but no numbers gets a null value yet still gets a row.
                avg[i] = switch (aggregate) {
                    case COUNT -> (double) points.size();
                    case PERCENT_GOOD -> 100.0 * good / points.size();
                    case FIRST -> numeric.isEmpty() ? null : numeric.get(0);
                    case LAST -> bucketLast[i];
                    case MIN -> numeric.stream().min(Double::compare).orElse(null);
                    case MAX -> numeric.stream().max(Double::compare).orElse(null);
                    case AVG -> numeric.isEmpty() ? null
                            : numeric.stream().mapToDouble(Double::doubleValue)
                                    .average().orElse(0);
                };
            }
        }
        List<List<Object>> out = new ArrayList<>();
        Double held = null;
        String heldSeverity = null;
        // Intervals before the first one with data give no row, since nothing is held yet. An
        // interval with data but a null value gives a row with a null value.
        for (int i = 0; i < buckets; i++) {
            Instant start = from.plusMillis(i * intervalMs);
            if (severity[i] != null) {
                out.add(List.of(start.toString(), path,
                        avg[i] == null ? NULL : java.math.BigDecimal.valueOf(avg[i]),
                        severity[i]));
                // The held value prefers the interval's last numeric value over its aggregate, so
                // with AVG 5 and LAST 7 a following empty interval shows 7.
                if (bucketLast[i] != null) {
                    held = bucketLast[i];
                } else if (avg[i] != null) {
                    held = avg[i];
                }
                heldSeverity = severity[i];
            } else if (held != null) {
                // An empty interval holds the last known value, and COUNT 0,
                // so a downstream SUM adds nothing for the gap.
                Double value = switch (aggregate) {
                    case COUNT -> 0.0;
                    case PERCENT_GOOD -> "GOOD".equals(heldSeverity) ? 100.0 : 0.0;
                    default -> held;
                };
                // The held value is written with the held severity. With COUNT, intervals with 3,
                // no and 2 points read 3, 0 and 2; with PERCENT_GOOD, an empty interval reads 100
                // only when the held severity is GOOD.
                out.add(List.of(start.toString(), path,
                        java.math.BigDecimal.valueOf(value), heldSeverity));
            }
        }
        return out;
    }

    private static int slot(Instant t, Instant from,
            long intervalMs, int buckets) {
        // A null time, or one before from, falls outside every slot.
        if (t == null || t.isBefore(from)) {
            return -1;
        }
        // With a 60,000 ms interval, a point 125,000 ms after from goes to slot 2; anything at or
        // past buckets × interval gives -1.
        long pos = Duration.between(from, t).toMillis() / intervalMs;
        return pos < buckets ? (int) pos : -1;
    }

    private static Double number(Object json) {
        // JSON numbers of any Number type become doubles.
        if (json instanceof Number n) {
            return n.doubleValue();
        }
        if (json instanceof Boolean b) {
            return b ? 1.0 : 0.0;
        }
        return null;
    }

    /**
     * Ranks GOOD below UNCERTAIN below BAD. A name outside the list ranks at index -1 and never
     * replaces the current one.
     */
    private static String worse(String current, String candidate) {
        List<String> order = List.of("GOOD", "UNCERTAIN", "BAD");
        return order.indexOf(candidate) > order.indexOf(current) ? candidate : current;
    }

    /** The sentence for a source the row limit did not let complete, or
     * null when nothing was cut. */
    static String rowLimitWarning(int maxRows, List<String> cutShort,
            List<String> notRead) {
        // Null when nothing was cut, so the caller adds no warning.
        if (cutShort.isEmpty() && notRead.isEmpty()) {
            return null;
        }
        // With maxRows 500, cutShort [a] and notRead [b, c], this gives: The report's row limit of
        // 500 rows was reached: the history of a was cut short, and b, c not read at all, followed
        // by the advice sentence.
        StringBuilder b = new StringBuilder("The report's row limit of ")
                .append(maxRows).append(" rows was reached");
        if (!cutShort.isEmpty()) {
            b.append(": the history of ").append(names(cutShort))
                    .append(" was cut short");
        }
        if (!notRead.isEmpty()) {
            b.append(cutShort.isEmpty() ? ": " : ", and ")
                    .append(names(notRead)).append(" not read at all");
        }
        return b.append(". Use an interval (averages per minute, say) instead"
                + " of raw points, fewer tags per source, or a higher row"
                + " limit (maxRows).").toString();
    }

    /** At most five names; beyond that, the count of the rest. */
    private static String names(List<String> paths) {
        // Seven paths give the first five, then and 2 more.
        return paths.size() <= 5
                ? String.join(", ", paths)
                : String.join(", ", paths.subList(0, 5)) + " and "
                        + (paths.size() - 5) + " more";
    }

    /** The failure for a path left out for the viewer's role. Where the
     * role must not learn whether a tag exists, it reads the same as a
     * missing tag. */
    private Failure hidden() {
        // Every call marks the result as leaving something out, even when the same message is
        // already among the warnings.
        access.markLeftOut();
        return access.concealsAbsence()
                ? new Failure(Failure.Code.NOT_FOUND,
                        "a tag your role can't see, or one that does not exist, "
                                + "is left out of this source")
                : new Failure(Failure.Code.PERMISSION_DENIED,
                        "a tag your role can't see is left out of this source");
    }

    /** Resolves each address with the provider that owns it. An address
     * with no descriptor is absent from the map, and so is every address
     * when no catalog runs. */
    private Map<String, SignalDescriptor> describe(
            Map<String, Address> addresses, Duration timeout) {
        Map<String, SignalDescriptor> out = new LinkedHashMap<>();
        // With no catalog the map is empty; history then fails on local paths when it checks for
        // the catalog.
        ModelCatalog catalog = services.catalog().orElse(null);
        if (catalog == null) {
            return out;
        }
        for (Map.Entry<String, Address> e : addresses.entrySet()) {
            Address a = e.getValue();
            // Each address is resolved on its own against its provider, using the path without its
            // bracket prefix.
            SignalDescriptor d = catalog.resolve(
                    services.invocation(timeout), a.providerId(),
                    java.util.List.of(a.path())).get(a.path());
            if (d != null) {
                out.put(e.getKey(), d);
            }
        }
        return out;
    }

    private static Object nullable(Object v) {
        // Wraps null in the NULL marker so it can sit in a List.of row.
        return v == null ? NULL : v;
    }

    /**
     * A provider id and the path inside that provider, with the bracket prefix and one leading
     * slash already removed by parsePath.
     */
    record Address(UUID providerId, String path) { }

    /** One linked-history request per remote provider; paths of local
     * providers are left out. */
    private Map<String, LinkedHistory.Series> linked(
            Map<String, Address> addresses, Instant from, Instant to,
            int points, HistoryAnalysisProvider.Aggregate aggregate,
            Duration timeout) {
        // Groups the paths by remote provider, keeping the first-seen order within each group.
        Map<UUID, List<String>> byProvider = new LinkedHashMap<>();
        for (Map.Entry<String, Address> e : addresses.entrySet()) {
            if (remoteProvider(e.getValue().providerId())) {
                byProvider.computeIfAbsent(
                        e.getValue().providerId(), k -> new ArrayList<>())
                        .add(e.getKey());
            }
        }
        Map<String, LinkedHistory.Series> out = new LinkedHashMap<>();
        LinkedHistory service = services.linkedHistory().orElse(null);
        // Without the linked-history service no series exist, so linkedProblem reports every
        // remote path as unreachable from this gateway.
        if (service == null) {
            return out;       // reported per path by the caller
        }
        for (Map.Entry<UUID, List<String>> e : byProvider.entrySet()) {
            List<String> written = e.getValue();
            List<String> asked = new ArrayList<>();
            for (String path : written) {
                // The request carries provider-local paths, while the results are stored under the
                // paths as written in the settings.
                asked.add(addresses.get(path).path());
            }
            List<LinkedHistory.Series> series = service.query(
                    services.invocation(timeout),
                    new LinkedHistory.Query(e.getKey(), asked, from,
                            to, points, aggregate));
            // Series are paired with paths by position. If fewer series come back than were asked
            // for, the trailing paths get none and read as unreachable.
            for (int n = 0; n < written.size() && n < series.size(); n++) {
                out.put(written.get(n), series.get(n));
            }
        }
        return out;
    }

    private static String linkedProblem(String path,
            LinkedHistory.Series series) {
        if (series == null) {
            return path + " is a tag of a linked gateway, and this gateway "
                    + "cannot ask for its history";
        }
        // Uses the gateway named by the series, or the words its gateway when it names none.
        String gateway = series.gateway() == null
                ? "its gateway" : series.gateway();
        return switch (series.status()) {
            case "OK" -> null;
            case "NOT_FOUND" -> "No history for " + path + " on " + gateway
                    + ": there is no such tag there, it records no history, "
                    + "or its tag provider here does not read that gateway's "
                    + "history";
            case "PERMISSION_DENIED" -> gateway + " does not let this gateway "
                    + "read the history of " + path;
            // Any status other than OK, NOT_FOUND or PERMISSION_DENIED reads as no answer.
            default -> gateway + " did not answer for the history of " + path;
        };
    }

    private boolean remoteProvider(UUID providerId) {
        // An unknown provider id counts as local.
        SignalProvider.Provider provider = services.providers().get(providerId);
        if (provider == null) {
            return false;
        }
        try {
            // A provider is remote when its body JSON is an object with a remote object inside it;
            // a body that cannot be parsed counts as local.
            return Json.parse(provider.bodyJson()) instanceof Map<?, ?> body
                    && body.get("remote") instanceof Map<?, ?>;
        } catch (RuntimeException unreadable) {
            return false;
        }
    }

    /** A tag path: the provider may be named (or given by id) inside
     * square brackets before it, otherwise the single running provider is
     * assumed. */
    private Address parsePath(String raw) {
        // For example, [Plant A]/Line1/Temp gives the provider Plant A and the path Line1/Temp.
        // Only the first closing bracket ends the provider name.
        String text = raw.strip();
        String provider = null;
        if (text.startsWith("[")) {
            int end = text.indexOf(']');
            if (end < 0) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "Unclosed [provider] in " + raw);
            }
            provider = text.substring(1, end).strip();
            text = text.substring(end + 1);
        }
        // One leading slash is dropped, so /x and x address the same tag.
        if (text.startsWith("/")) {
            text = text.substring(1);
        }
        Map<UUID, SignalProvider.Provider> providers = services.providers();
        UUID providerId = null;
        if (provider != null && !provider.isEmpty()) {
            try {
                // The bracket text is tried as an id first, and counts only when a live provider
                // has that id.
                UUID id = UUID.fromString(provider);
                if (providers.containsKey(id)) {
                    providerId = id;
                }
            } catch (IllegalArgumentException ignored) {
                // a name, not an id
            }
            if (providerId == null) {
                // Otherwise the name field of each provider body is matched, ignoring case. If
                // several match, the last one in the map's iteration order wins.
                for (Map.Entry<UUID, SignalProvider.Provider> e : providers.entrySet()) {
                    Object body = Json.parse(e.getValue().bodyJson());
                    if (body instanceof Map<?, ?> m
                            && provider.equalsIgnoreCase(String.valueOf(m.get("name")))) {
                        providerId = e.getKey();
                    }
                }
            }
        } else if (providers.size() == 1) {
            providerId = providers.keySet().iterator().next();
        }
        if (providerId == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "No live tag provider for " + raw);
        }
        return new Address(providerId, text);
    }

    private Table alarms(Json.Obj s, Map<String, Object> scope, Instant now,
            int maxRows, Duration timeout) {
        // Fails with UNAVAILABLE when the alarms module is not running.
        AlarmService alarms = services.alarms().orElseThrow(() ->
                new Failure(Failure.Code.UNAVAILABLE, "The alarms module is not running"));
        Instant from = instant(expr.evaluate(
                s.required("from", 4096), "from", scope, now), "from");
        Instant to = instant(expr.evaluate(
                s.required("to", 4096), "to", scope, now), "to");
        if (!from.isBefore(to)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Alarm range needs from < to");
        }
        // Kind names are converted exactly. An unknown one throws IllegalArgumentException, which
        // fetchAll reports as a generic source failure.
        Set<AlarmEvent.Kind> kinds = new HashSet<>();
        for (String k : s.strings("kinds", List.of(), 16, 32)) {
            kinds.add(AlarmEvent.Kind.valueOf(k));
        }
        // The effective limit is the smaller of the setting and the report's maxRows: a limit of
        // 5000 with maxRows 2000 reads at most 2000.
        int limit = (int) Math.min(maxRows, s.integer("limit", 1_000, 1, 100_000));
        List<String> columns = List.of("time", "kind", "name", "source", "priority",
                "state", "value", "actor", "note");
        List<List<Object>> rows = new ArrayList<>();
        String cursor = null;
        // Pages are read in ascending order, each asking for at most 1000 events and no more than
        // are still wanted.
        while (rows.size() < limit) {
            JournalPage page = alarms.journal(services.invocation(timeout),
                    new JournalQuery(from, to, AlarmFilter.ALL, kinds, Set.of(), cursor,
                            Math.min(1000, limit - rows.size()), true));
            // Only events the viewer's role admits become rows. A page may yield fewer rows than
            // it had events, and reading then continues from the next cursor.
            for (AlarmEvent e : access.admit(page.events(), timeout)) {
                List<Object> row = new ArrayList<>();
                row.add(e.time().toString());
                row.add(e.kind().name());
                row.add(e.name());
                row.add(e.sourcePath());
                row.add(e.priority() == null ? null : e.priority().name());
                row.add(e.stateAfter() == null ? null : e.stateAfter().name());
                // The event value goes through Values.json; a null priority or state stays null.
                row.add(Values.json(e.value()));
                row.add(e.actorLabel());
                row.add(e.note());
                rows.add(row);
            }
            // Stops when the journal has no further cursor or returns an empty page.
            if (page.nextCursor() == null || page.events().isEmpty()) {
                break;
            }
            cursor = page.nextCursor();
        }
        return new Table(columns, rows);
    }

    private Table calculation(Json.Obj s, Map<String, Table> earlier,
            Map<String, Object> scope, Instant now, int maxRows) {
        // The earlier map holds every source fetched before this one, empty when it failed, so a
        // missing name means a later or unknown source.
        Table in = earlier.get(s.required("source", 64));
        if (in == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Source " + s.raw("source") + " is not available");
        }
        String filter = s.string("filter", null, 4096);
        List<List<Object>> rows = new ArrayList<>();
        for (List<Object> row : in.rows()) {
            if (filter != null) {
                // Each row's scope is the report's parameters overlaid by the row's own values, so
                // a column named like a parameter wins inside the filter.
                Map<String, Object> rowScope = new LinkedHashMap<>(scope);
                rowScope.putAll(in.rowMap(row));
                // Rows for which the filter is not truthy are dropped; without a filter every row
                // passes.
                if (!expr.truthy(filter, "filter", rowScope, now)) {
                    continue;
                }
            }
            rows.add(row);
        }
        Table out = new Table(in.columns(), rows);
        List<String> groupBy = s.strings("groupBy", List.of(), 8, 128);
        Json.Obj aggregates = s.object("aggregates");
        // Grouping runs when there is a groupBy or an aggregates object. It comes after filtering
        // and before sorting and limiting, so sortBy and limit see the grouped columns.
        if (!groupBy.isEmpty() || aggregates != null) {
            out = Aggregation.group(out, groupBy,
                    aggregates == null ? List.of() : aggregateList(aggregates));
        }
        String sortBy = s.string("sortBy", null, 128);
        if (sortBy != null) {
            // sortBy must name a column of the table as it stands after grouping; an aggregate
            // with several statistics is named column_statistic.
            int index = out.index(sortBy);
            if (index < 0) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "sortBy: no column " + sortBy);
            }
            boolean descending = s.bool("descending", false);
            List<List<Object>> sorted = new ArrayList<>(out.rows());
            // Values are compared with Aggregation.compare, and descending reverses the whole
            // comparator. List.sort is stable, so rows with equal keys keep their earlier order.
            var comparator = Comparator.<List<Object>, Object>comparing(
                    r -> r.get(index), Aggregation::compare);
            sorted.sort(descending ? comparator.reversed() : comparator);
            out = new Table(out.columns(), sorted);
        }
        Long limit = s.optionalInteger("limit", 1, 100_000);
        // A limit of 50 with maxRows 20 keeps 20 rows; with no limit, maxRows rows are kept.
        return out.limit((int) Math.min(maxRows, limit == null ? maxRows : limit));
    }

    /** Statistics a calculation aggregate can name. */
    static final List<String> STATISTICS = List.of("SUM", "AVG", "MIN",
            "MAX", "COUNT", "FIRST", "LAST");

    /** The statistics one aggregate column asks for, written as one string
     * or as a list. Empty, unknown and repeated statistics are refused. */
    static List<String> statistics(Json.Obj o, String field) {
        // A list value is read as a list of names, bounded by the number of known statistics;
        // anything else is read as one required name.
        List<String> hows = o.raw(field) instanceof List<?>
                ? o.strings(field, List.of(), STATISTICS.size(), 8)
                : List.of(o.required(field, 8));
        if (hows.isEmpty()) {
            throw o.bad(field, "needs at least one statistic");
        }
        // Duplicates are found by comparing sizes: [SUM, SUM] gives a set of one and is refused.
        if (new HashSet<>(hows).size() != hows.size()) {
            throw o.bad(field, "names a statistic more than once");
        }
        for (String how : hows) {
            // Names match case-sensitively, so sum is refused.
            if (!STATISTICS.contains(how)) {
                throw o.bad(field, "must be SUM, AVG, MIN, MAX, COUNT,"
                        + " FIRST or LAST");
            }
        }
        return hows;
    }

    /** {@code {column: statistic, column: [statistic, ...], ...}}: a column
     * with more than one statistic yields one output column per statistic,
     * named {@code column_statistic}. */
    private static List<Aggregation.Agg> aggregateList(Json.Obj o) {
        // {v: [SUM, AVG], w: MAX} gives the output columns v_sum, v_avg and w, each computed from
        // its own input column.
        List<Aggregation.Agg> out = new ArrayList<>();
        for (String field : o.keys()) {
            List<String> hows = statistics(o, field);
            for (String how : hows) {
                out.add(new Aggregation.Agg(
                        hows.size() == 1 ? field
                                : field + "_" + how.toLowerCase(
                                        java.util.Locale.ROOT),
                        field, how));
            }
        }
        return out;
    }

    /**
     * Accepts an Instant, a BigDecimal taken as epoch milliseconds, or ISO-8601 text; what names
     * the setting in any error.
     */
    static Instant instant(Object value, String what) {
        if (value instanceof Instant i) {
            return i;
        }
        if (value instanceof java.math.BigDecimal d) {
            // longValue drops any fraction: 1500.9 becomes 1500 ms after the epoch.
            return Instant.ofEpochMilli(d.longValue());
        }
        if (value instanceof String text) {
            try {
                // Instant.parse requires the ISO-8601 instant form, so a date alone is refused.
                return Instant.parse(text);
            } catch (RuntimeException bad) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        what + " is not an ISO-8601 instant: " + text);
            }
        }
        throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                what + " is not an instant");
    }

    /**
     * Normalises a cell to JSON-friendly types: null, strings, booleans and BigDecimal pass
     * through unchanged.
     */
    static Object jsonValue(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean
                || v instanceof java.math.BigDecimal) {
            return v;
        }
        if (v instanceof Number n) {
            // Floating values go through BigDecimal.valueOf(double), so 1.5f gives 1.5; integral
            // types go through longValue, so Integer 7 gives 7.
            return n instanceof Double || n instanceof Float
                    ? java.math.BigDecimal.valueOf(n.doubleValue())
                    : java.math.BigDecimal.valueOf(n.longValue());
        }
        // Dates and other temporal values become their toString text; anything else becomes
        // String.valueOf.
        if (v instanceof TemporalAccessor || v instanceof java.util.Date) {
            return v.toString();
        }
        return String.valueOf(v);
    }
}
