/*
 * Defines three alarm KPI report sources over the alarm journal: occurrences, load per time
 * bucket, and bad actors. DESCRIPTORS publishes each source's parameter schema, validate checks a
 * spec's fields and bounds, and fetch turns a spec into a Table. fetch builds a filtered window,
 * reads one Analysis, and hands it to the builder for the requested kind. That builder copies the
 * analysis coverage's partial flag into every row. The spec parameters are read again at fetch
 * time with the same defaults and bounds that validate applied.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.alarmanalysis.AlarmLoad;
import com.rennerio.scadaops.alarmanalysis.Analysis;
import com.rennerio.scadaops.alarmanalysis.AnalysisWindow;
import com.rennerio.scadaops.alarmanalysis.JournalReader;
import com.rennerio.scadaops.alarmanalysis.LoadParams;
import com.rennerio.scadaops.alarmanalysis.LoadReport;
import com.rennerio.scadaops.alarmanalysis.OccurrenceRecord;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.reports.ReportSourceType;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The three alarm KPI report sources: occurrences, load and bad actors, read from the alarm journal.
 */
final class AlarmSources {

    /**
     * This shared properties fragment is spliced into each descriptor's schema, and its
     * minPriority enum lists the constant names that priority accepts.
     */
    private static final String COMMON =
            "\"from\":{\"type\":\"string\"},"
                    + "\"to\":{\"type\":\"string\"},"
                    + "\"pathPrefix\":{\"type\":\"string\"},"
                    + "\"minPriority\":{\"enum\":[\"DIAGNOSTIC\",\"LOW\",\"MEDIUM\",\"HIGH\",\"CRITICAL\"]}";

    /** The descriptors for the alarm occurrences, load and bad-actors sources. */
    static final List<ReportSourceType.Descriptor> DESCRIPTORS = List.of(
            new ReportSourceType.Descriptor(
                    "ALARM_OCCURRENCES", "Alarm occurrences",
                    "Alarm occurrences between two instants with active duration, time to acknowledge, "
                            + "acknowledged by and shelved time, from the journal's transitions (Phase 6di).",
                    "{\"type\":\"object\",\"required\":[\"from\",\"to\"],\"properties\":{"
                            + COMMON + ","
                            + "\"limit\":{\"type\":\"integer\"}}}"),
            new ReportSourceType.Descriptor(
                    "ALARM_LOAD", "Alarm load",
                    "New alarms per bucket and the occurrences standing at each bucket's end (Phase 6di).",
                    "{\"type\":\"object\",\"required\":[\"from\",\"to\"],\"properties\":{"
                            + COMMON + ","
                            + "\"bucket\":{\"type\":\"string\",\"description\":\"ISO-8601 duration, default PT1H\"}}}"),
            new ReportSourceType.Descriptor(
                    "ALARM_BAD_ACTORS", "Alarm bad actors",
                    "The most frequent alarms between two instants with their share of all activations "
                            + "and their largest chattering burst (Phase 6di).",
                    "{\"type\":\"object\",\"required\":[\"from\",\"to\"],\"properties\":{"
                            + COMMON + ","
                            + "\"topN\":{\"type\":\"integer\"},"
                            + "\"chatterMin\":{\"type\":\"integer\"}}}"));

    private AlarmSources() {
    }

    /**
     * Check an alarm KPI source spec.
     *
     * @param kind an alarm KPI {@link Sources.BuiltIn}
     * @param s    the source spec
     */
    static void validate(Sources.BuiltIn kind, Json.Obj s) {
        // priority and bucket run here only so that parse errors surface at validation time. The
        // defaults and bounds for limit, topN, chatterMin and bucket must stay in step with those
        // used when fetching, because fetch re-reads the spec.
        s.required("from", 4096);
        s.required("to", 4096);
        s.string("pathPrefix", null, 1024);
        priority(s);
        switch (kind) {
            case ALARM_OCCURRENCES -> s.integer("limit", 1000, 1, 100_000);
            case ALARM_LOAD -> bucket(s);
            case ALARM_BAD_ACTORS -> {
                s.integer("topN", 10, 1, 100);
                s.integer("chatterMin", 3, 2, 1000);
            }
            // Any other kind is a caller error, reported as IllegalStateException rather than a
            // configuration Failure.
            default -> throw new IllegalStateException("Not an alarm KPI source: " + kind);
        }
    }

    /**
     * Evaluate an alarm KPI source and produce its table.
     *
     * @param kind an alarm KPI {@link Sources.BuiltIn}
     * @param s    the source spec
     * @param reader the journal to read
     * @param from range start
     * @param to range end
     * @param now the evaluation instant
     * @param maxRows the engine row budget
     * @return the resulting table
     */
    static Table fetch(Sources.BuiltIn kind, Json.Obj s, JournalReader reader,
                       Instant from, Instant to, Instant now, int maxRows) {

        // The window check rejects bad ranges before the journal is read, and a single Analysis
        // serves whichever kind is asked for.
        AnalysisWindow window = window(s, from, to);
        Analysis analysis = Analysis.read(reader, window, now);
        boolean partial = analysis.coverage().partial();
        return switch (kind) {
            // The occurrences limit is capped by the engine's row budget.
            case ALARM_OCCURRENCES -> occurrences(analysis, partial, limit(s, maxRows));
            case ALARM_LOAD -> load(analysis, partial, bucket(s), maxRows);
            case ALARM_BAD_ACTORS -> badActors(analysis, partial, s);
            default -> throw new IllegalStateException("Not an alarm KPI source: " + kind);
        };
    }

    private static AnalysisWindow window(Json.Obj s, Instant from, Instant to) {
        // Equal instants are rejected too, so the range is never empty.
        if (!from.isBefore(to)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Alarm range needs from < to");
        }
        // Only the minimum priority and the path prefix come from the spec; the other filter
        // arguments are fixed.
        AlarmFilter filter = new AlarmFilter(
                Set.of(),
                priority(s),
                null,
                s.string("pathPrefix", null, 1024),
                null,
                false);
        // An IllegalArgumentException from the window constructor becomes a configuration Failure
        // carrying the same message.
        try {
            return new AnalysisWindow(from, to, filter, Set.of());
        } catch (IllegalArgumentException bad) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, bad.getMessage());
        }
    }

    /**
     * A missing minPriority gives null. Otherwise the text must match an AlarmPriority constant
     * name exactly, since valueOf is case-sensitive.
     */
    private static AlarmPriority priority(Json.Obj s) {
        String text = s.string("minPriority", null, 16);
        if (text == null) {
            return null;
        }
        try {
            return AlarmPriority.valueOf(text);
        } catch (IllegalArgumentException bad) {
            throw s.bad("minPriority", "must be DIAGNOSTIC, LOW, MEDIUM, HIGH or CRITICAL");
        }
    }

    private static Duration bucket(Json.Obj s) {
        // An ISO-8601 duration is expected, defaulting to PT1H. A throwaway LoadParams checks the
        // range, and both a parse error and its rejection map to the same spec error.
        String text = s.string("bucket", "PT1H", 32);
        try {
            Duration bucket = Duration.parse(text);
            // Let LoadParams check the bucket bounds.
            new LoadParams(bucket, 10, 3, null, null, 10, null, 1);
            return bucket;
        } catch (DateTimeParseException | IllegalArgumentException bad) {
            throw s.bad("bucket", "must be an ISO-8601 duration from PT1M to P1D");
        }
    }

    private static int limit(Json.Obj s, int maxRows) {
        // With a row budget of 500 and the default limit of 1000, 500 occurrences are kept.
        return (int) Math.min(maxRows, s.integer("limit", 1000, 1, 100_000));
    }

    private static Table occurrences(Analysis analysis, boolean partial, int limit) {
        // The order of these names must match the order of the row.add calls below.
        List<String> columns = List.of(
                "name", "source", "priority", "activeAt", "ackedAt", "ackedBy", "clearedAt",
                "activeSeconds", "timeToAckSeconds", "timeToCloseSeconds", "shelvedSeconds",
                "startedBeforeWindow", "openAtEnd", "partial");
        List<List<Object>> rows = new ArrayList<>();
        for (OccurrenceRecord r : analysis.occurrences()) {
            // Occurrences past the limit are dropped in the order the analysis returns them.
            if (rows.size() >= limit) {
                break;
            }
            List<Object> row = new ArrayList<>();
            row.add(r.name());
            row.add(r.sourcePath());
            row.add(text(r.priority()));
            row.add(text(r.activeAt()));
            row.add(text(r.ackedAt()));
            row.add(r.ackedBy());
            row.add(text(r.clearedAt()));
            // Durations go from milliseconds to seconds with three decimals, so 1500 ms becomes
            // 1.500, and a null duration stays null.
            row.add(seconds(r.activeMs()));
            row.add(seconds(r.timeToAckMs()));
            row.add(seconds(r.timeToCloseMs()));
            row.add(seconds(r.shelvedMs()));
            row.add(r.startedBeforeWindow());
            row.add(r.openAtEnd());
            row.add(partial);
            rows.add(row);
        }
        return new Table(columns, rows);
    }

    private static Table load(Analysis analysis, boolean partial, Duration bucket, int maxRows) {
        // Only the bucket comes from the spec; the other LoadParams arguments are fixed values.
        LoadParams params = new LoadParams(bucket, 10, 3, null, null, 10, null, 1);
        // The bucket count itself is discarded; the call is made only for its check.
        try {
            // Fail with a configuration error rather than a raw IAE before anything is produced.
            com.rennerio.scadaops.alarmanalysis.AlarmLoad.bucketCount(analysis.window(), bucket);
        } catch (IllegalArgumentException bad) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, bad.getMessage());
        }
        LoadReport report = AlarmLoad.compute(analysis, params);
        List<String> columns = List.of("start", "end", "activations", "standing", "partial");
        List<List<Object>> rows = new ArrayList<>();
        for (LoadReport.Bucket b : report.buckets()) {
            // The table stops at maxRows buckets, so a long range with small buckets is cut off at
            // its end.
            if (rows.size() >= maxRows) {
                break;
            }
            List<Object> row = new ArrayList<>();
            row.add(b.start().toString());
            row.add(b.end().toString());
            row.add(BigDecimal.valueOf(b.activations()));
            // A bucket with no standing value keeps a null cell rather than zero.
            row.add(b.standing() == null ? null : BigDecimal.valueOf(b.standing()));
            row.add(partial);
            rows.add(row);
        }
        return new Table(columns, rows);
    }

    private static Table badActors(Analysis analysis, boolean partial, Json.Obj s) {
        // The same defaults and bounds as in validate apply, so a validated spec always yields the
        // same values here.
        int topN = (int) s.integer("topN", 10, 1, 100);
        int chatterMin = (int) s.integer("chatterMin", 3, 2, 1000);
        // Bad actors use one-day buckets, with topN and chatterMin taken from the spec.
        LoadParams params = new LoadParams(Duration.ofDays(1), topN, chatterMin, null, null, 10, null, 1);
        // dayBuckets only checks the range length and returns the params unchanged.
        LoadReport report = AlarmLoad.compute(analysis, dayBuckets(analysis, params));
        // Chattering entries are indexed by alarm id, so each bad actor finds its burst directly.
        // An alarm without one gets chattering false and a null maxInWindow.
        Map<UUID, LoadReport.Chatter> chatter = new HashMap<>();
        for (LoadReport.Chatter c : report.chattering()) {
            chatter.put(c.alarmId(), c);
        }
        List<String> columns = List.of(
                "name", "source", "priority", "activations", "share", "chattering", "maxInWindow", "partial");
        List<List<Object>> rows = new ArrayList<>();
        for (LoadReport.BadActor a : report.badActors()) {
            LoadReport.Chatter c = chatter.get(a.alarmId());
            List<Object> row = new ArrayList<>();
            row.add(a.name());
            row.add(a.sourcePath());
            row.add(text(a.priority()));
            row.add(BigDecimal.valueOf(a.activations()));
            row.add(BigDecimal.valueOf(a.share()));
            row.add(c != null);
            row.add(c == null ? null : BigDecimal.valueOf(c.maxInWindow()));
            row.add(partial);
            rows.add(row);
        }
        return new Table(columns, rows);
    }

    // Rejects alarm ranges spanning more than 2000 daily buckets.
    private static LoadParams dayBuckets(Analysis analysis, LoadParams params) {
        // The count is whole days plus one: a 1.5-day range gives 2. A range of exactly 2000 days
        // gives 2001 and is rejected.
        long days = java.time.Duration.between(analysis.window().from(), analysis.window().to())
                .toDays() + 1;
        if (days > 2000) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The alarm range is too long");
        }
        return params;
    }

    private static BigDecimal seconds(Long millis) {
        // A scale of 3 reads the millisecond count as seconds with three decimals.
        return millis == null ? null : BigDecimal.valueOf(millis, 3);
    }

    private static String text(Object value) {
        // Enums and instants become their string forms for the table cells, and null passes
        // through unchanged.
        return value == null ? null : value.toString();
    }
}
