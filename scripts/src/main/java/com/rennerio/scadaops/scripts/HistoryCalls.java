/*
 * Dispatches the history.query, history.aggregate and history.store script calls onto the
 * historian. Each call first resolves its tag paths through TagPaths and the model catalog to a
 * signal and the history store holding it. An unknown or unhistorized path gets a per-tag status
 * instead of failing the call. Reads then run raw trends or bucketed analyses per tag, while store
 * checks each point, groups points by store and admits each group. Every historian access goes
 * through session, which opens a session on the store and always closes it, and results are
 * ordered maps of plain values.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.history.HistoryAnalysis;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryDirectory;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.history.HistoryRequests;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * {@code history.*}: the historian brought into scripts. Paths are tag paths; each tag maps to
 * the history provider holding it.
 */
final class HistoryCalls {

    /** raw rows per query before the query is refused. */
    static final int MAX_ROWS = 10_000;
    /** the decimal precision and scale every aggregate is computed with. */
    static final int PRECISION = 38;
    /**
     * Passed with PRECISION into every HistoryAnalysis.Query that analyze builds.
     */
    static final int SCALE = 6;
    /** the per-call bound on tag count (raw and aggregate). */
    static final long DEFAULT_MAX_HOLD_MS = 3_600_000L;
    /**
     * Caps the paths resolved for query and aggregate; store applies its own limit of 256 instead.
     */
    static final int MAX_PATHS = 32;

    private final Services services;
    private final TagPaths.Ignition ignition;
    /**
     * The scope whose checks gate every tag resolution and the store action; it is Held.NONE when
     * no scope is given.
     */
    private final Held held;

    /**
     * Builds the unrestricted form, where every check passes.
     */
    HistoryCalls(Services services, TagPaths.Ignition ignition) {
        this(services, ignition, Held.NONE);
    }

    HistoryCalls(Services services, TagPaths.Ignition ignition, Held held) {
        this.services = services;
        this.ignition = ignition;
        this.held = held;
    }

    /**
     * Routes a system call name to its handler, and any other name fails as UNSUPPORTED. Each
     * handler reads its own keys from args.
     */
    Object call(String service, Map<String, Object> args) {
        return switch (service) {
            case "history.query" -> query(args);
            case "history.aggregate" -> aggregate(args);
            case "history.store" -> store(args);
            default -> throw new Failure(Failure.Code.UNSUPPORTED,
                    "Unknown system call " + service);
        };
    }

    // -- Resolution ----------------------------------------------------------------------------

    /** A tag resolved to the history store holding it, or the reason it cannot be answered. */
    private record Tag(String path, SignalDescriptor signal,
                       HistoryProvider.Provider store, String status) {

        /**
         * A null status is the only success marker. NOT_FOUND tags have neither signal nor store,
         * and NO_HISTORY tags have a signal but no store.
         */
        boolean ok() {
            return status == null;
        }

        HistoryProvider.SignalId id() {
            // Needs a resolved signal, so every caller checks ok() first.
            return new HistoryProvider.SignalId(signal.providerId(), signal.signalId());
        }
    }

    /** Query-bound work on the store's history session, closed whatever happens. */
    @FunctionalInterface
    private interface SessionWork<T> {
        T run(HistoryAnalysisProvider history, Invocation invocation, UUID session);
    }

    /**
     * Each accessor fails with UNAVAILABLE when its service is absent, which fails the whole call
     * rather than a single tag.
     */
    private HistoryAnalysisProvider history() {
        return services.history().orElseThrow(() ->
                new Failure(Failure.Code.UNAVAILABLE, "The historian is not running"));
    }

    private HistoryDirectory directory() {
        return services.historyDirectory().orElseThrow(() ->
                new Failure(Failure.Code.UNAVAILABLE, "The historian is not running"));
    }

    private ModelCatalog catalog() {
        return services.catalog().orElseThrow(() ->
                new Failure(Failure.Code.UNAVAILABLE, "No model catalog is running"));
    }

    private List<Tag> resolve(List<String> paths) {
        // Enforces 1 to MAX_PATHS before any lookup, so an oversized list fails without touching
        // the catalog.
        if (paths.isEmpty() || paths.size() > MAX_PATHS) {
            throw invalid("paths must list 1 to " + MAX_PATHS + " tags");
        }
        // Fetched once and shared by every path's resolution.
        HistoryDirectory directory = directory();
        List<Tag> out = new ArrayList<>();
        for (String path : paths) {
            out.add(resolve(path, directory, false));
        }
        return out;
    }

    private Tag resolve(String raw, HistoryDirectory directory, boolean writing) {
        TagPaths.Parsed parsed;
        UUID provider;
        // Malformed paths and unknown providers become a NOT_FOUND tag, so one bad path leaves the
        // call's other tags answerable.
        try {
            parsed = TagPaths.parse(raw);
            provider = TagPaths.provider(parsed.provider(), services.providers(), ignition);
        } catch (IllegalArgumentException | Failure unresolved) {
            return new Tag(raw, null, null, "NOT_FOUND");
        }
        // Catalog failures fall outside the try and end the whole call.
        var resolved = catalog().resolve(services.invocation(), provider,
                List.of(parsed.path()));
        SignalDescriptor d = resolved.get(parsed.path());
        if (d == null) {
            return new Tag(raw, null, null, "NOT_FOUND");
        }
        // The scope check runs only once the signal exists, so an unknown path reports NOT_FOUND
        // before any permission decision. The writing flag tells the scope whether store is
        // asking.
        held.check(d, raw, writing);
        // A signal with no store holding its history becomes NO_HISTORY but keeps its descriptor.
        var store = directory.storeFor(services.invocation(), d.signalId());
        if (store.isEmpty()) {
            return new Tag(raw, d, null, "NO_HISTORY");
        }
        return new Tag(raw, d, store.get(), null);
    }

    /** Opens, queries and closes on the store's history session. */
    private <T> T session(HistoryProvider.Provider store, SessionWork<T> work) {
        HistoryAnalysisProvider history = history();
        Invocation invocation = services.invocation();
        // Close sits in finally, so the session is released even when the work throws, including
        // the capacity and conflict failures that callers catch.
        UUID session = history.open(invocation, store);
        try {
            return work.run(history, invocation, session);
        } finally {
            history.close(session);
        }
    }

    // -- Reads ---------------------------------------------------------------------------------

    private Object query(Map<String, Object> args) {
        List<Tag> tags = resolve(strings(args.get("paths")));
        Instant from = instant(args.get("start"), "start");
        Instant to = instant(args.get("end"), "end");
        // Equal start and end count as an empty range and are refused.
        if (!from.isBefore(to)) {
            throw invalid("start must be before end");
        }
        // intervalMs must be at least 1, but returnSize may be any whole number. A positive
        // returnSize overrides intervalMs: intervalMs 60000 with returnSize 10 drops the interval
        // and asks for 10 buckets.
        Long interval = positive(args.get("intervalMs"), "intervalMs");
        Long returnSize = number(args.get("returnSize"), "returnSize");
        if (returnSize != null && returnSize > 0) {
            interval = null;
        }
        HistoryProvider.TimeBasis basis = basis(args.get("basis"));
        boolean goodOnly = Boolean.TRUE.equals(args.get("ignoreBadQuality"));
        // The query is raw only when neither an interval nor a positive returnSize is given, so a
        // returnSize of 0 or less with no interval means raw points.
        boolean raw = interval == null && (returnSize == null || returnSize <= 0);

        List<Object> series = new ArrayList<>();
        if (raw) {
            // One counter is shared by all tags, so MAX_ROWS bounds the total points of the query,
            // not each series.
            int[] rows = {0};
            for (Tag tag : tags) {
                series.add(rawSeries(tag, from, to, basis, goodOnly, rows));
            }
        } else {
            // Refused rather than ignored on the aggregate path, which has no quality filter.
            if (goodOnly) {
                throw new Failure(Failure.Code.UNSUPPORTED,
                        "ignoreBadQuality is supported for raw queries only");
            }
            // Aggregation defaults to Average, and unknown names fail as INVALID_CONFIGURATION
            // through calculation.
            String mode = text(args.get("aggregation"), "Average");
            HistoryAnalysis.Calculation calculation = calculation(mode);
            // size is set only when returnSize replaced the interval, so bucket always gets
            // exactly one of the two.
            Integer size = interval == null ? returnSize.intValue() : null;
            long bucket = bucket(from, to, interval, size);
            // Only NONE or STEP can be chosen here; LINEAR is available through aggregate's
            // interpolation argument.
            HistoryAnalysis.Interpolation interpolation =
                    Boolean.TRUE.equals(args.get("noInterpolation"))
                            ? HistoryAnalysis.Interpolation.NONE
                            : HistoryAnalysis.Interpolation.STEP;
            for (Tag tag : tags) {
                series.add(aggregatedSeries(tag, from, to, bucket, calculation, interpolation, basis));
            }
        }
        return Map.of("series", series);
    }

    private Map<String, Object> rawSeries(Tag tag, Instant from, Instant to,
                                          HistoryProvider.TimeBasis basis, boolean goodOnly,
                                          int[] rows) {
        // An unresolved tag yields a status-only entry instead of failing the query.
        if (!tag.ok()) {
            return refused(tag);
        }
        // Asks the store for at most MAX_ROWS points of this one tag.
        var result = session(tag.store(), (history, invocation, session) ->
                history.trend(invocation, session, new HistoryAnalysisProvider.TrendQuery(
                        List.of(tag.id()), from, to, basis, MAX_ROWS, Set.of())));
        // Any source other than RAW is treated as too many points for a raw answer, and it fails
        // the whole query.
        if (!result.source().equals("RAW")) {
            tooManyRows();
        }
        List<Object> points = new ArrayList<>();
        for (HistoryProvider.Point point : result.series().getFirst().points()) {
            Sample sample = point.sample();
            // Filtered points are skipped before counting, so they never use up the MAX_ROWS
            // budget.
            if (goodOnly && sample.quality().severity() != Quality.Severity.GOOD) {
                continue;
            }
            // The pre-increment counts this point before comparing: with MAX_ROWS at 10000, the
            // 10001st kept point across all tags fails the query.
            if (++rows[0] > MAX_ROWS) {
                tooManyRows();
            }
            // The point's time is taken through the requested basis rather than from a fixed
            // timestamp field.
            points.add(point(basis.time(sample), Values.json(sample.value()), sample.quality()));
        }
        return ok(tag, "points", points);
    }

    private static void tooManyRows() {
        // Both raw-limit checks share this CAPACITY_EXHAUSTED failure and its LIMITS prefix.
        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                "LIMITS: the query holds more than " + MAX_ROWS + " raw points;"
                        + " narrow the range or aggregate (returnSize or interval)");
    }

    private Map<String, Object> aggregatedSeries(Tag tag, Instant from, Instant to, long bucket,
                                                 HistoryAnalysis.Calculation calculation,
                                                 HistoryAnalysis.Interpolation interpolation,
                                                 HistoryProvider.TimeBasis basis) {
        if (!tag.ok()) {
            return refused(tag);
        }
        HistoryAnalysis.Result result = analyze(tag, from, to, bucket, List.of(calculation),
                interpolation, basis);
        List<Object> points = new ArrayList<>();
        // Each bucket yields one point, stamped with the bucket's start and carrying the value of
        // the single requested calculation.
        for (HistoryAnalysis.Bucket b : result.buckets()) {
            HistoryAnalysis.Value value = b.values().get(calculation);
            points.add(point(b.from(), Values.json(value.value()), value.quality()));
        }
        return ok(tag, "points", points);
    }

    private static Map<String, Object> point(Instant time, Object value, Quality quality) {
        // Insertion order keeps t, value and quality in that order in the script's output.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("t", time.toString());
        m.put("value", value);
        m.put("quality", Values.qualityCode(quality));
        return m;
    }

    private Object aggregate(Map<String, Object> args) {
        List<Tag> tags = resolve(strings(args.get("paths")));
        List<HistoryAnalysis.Calculation> calculations = new ArrayList<>();
        // Duplicate calculations collapse to their first occurrence and order is kept, so
        // [Average, Min, Average] becomes [Average, Min].
        for (String name : strings(args.get("calculations"))) {
            HistoryAnalysis.Calculation c = calculation(name);
            if (!calculations.contains(c)) {
                calculations.add(c);
            }
        }
        if (calculations.isEmpty()) {
            throw invalid("calculations are required");
        }
        Instant from = instant(args.get("start"), "start");
        Instant to = instant(args.get("end"), "end");
        if (!from.isBefore(to)) {
            throw invalid("start must be before end");
        }
        Long interval = positive(args.get("intervalMs"), "intervalMs");
        // Unlike query, returnSize here must be at least 1. Both values go on to bucketMillis,
        // whose argument errors come back as INVALID_CONFIGURATION.
        Long returnSize = positive(args.get("returnSize"), "returnSize");
        long bucket = bucket(from, to, interval,
                returnSize == null ? null : returnSize.intValue());
        // Defaults to STEP and accepts NONE, STEP or LINEAR in any case.
        HistoryAnalysis.Interpolation interpolation = interpolation(args.get("interpolation"));
        HistoryProvider.TimeBasis basis = basis(args.get("basis"));

        List<Object> series = new ArrayList<>();
        for (Tag tag : tags) {
            // A refused tag keeps its place in series, so the entries line up with the paths.
            if (!tag.ok()) {
                series.add(refused(tag));
                continue;
            }
            HistoryAnalysis.Result result = analyze(
                    tag, from, to, bucket, calculations, interpolation, basis);
            List<Object> buckets = new ArrayList<>();
            for (HistoryAnalysis.Bucket b : result.buckets()) {
                buckets.add(bucket(b, calculations));
            }
            series.add(ok(tag, "buckets", buckets));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // The names are echoed in the deduplicated order that also keys each bucket's values.
        out.put("calculations", calculations.stream().map(c -> c.name()).toList());
        out.put("series", series);
        return out;
    }

    private static Map<String, Object> bucket(
            HistoryAnalysis.Bucket b, List<HistoryAnalysis.Calculation> calculations) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (HistoryAnalysis.Calculation c : calculations) {
            HistoryAnalysis.Value v = b.values().get(c);
            Map<String, Object> entry = new LinkedHashMap<>();
            // A calculation missing from a bucket becomes a null value with quality BAD, so every
            // bucket lists every requested calculation.
            entry.put("value", v == null ? null : Values.json(v.value()));
            entry.put("quality", v == null ? "BAD" : Values.qualityCode(v.quality()));
            values.put(c.name(), entry);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("from", b.from().toString());
        m.put("to", b.to().toString());
        m.put("values", values);
        return m;
    }

    private HistoryAnalysis.Result analyze(Tag tag, Instant from, Instant to, long bucket,
                                           List<HistoryAnalysis.Calculation> calculations,
                                           HistoryAnalysis.Interpolation interpolation,
                                           HistoryProvider.TimeBasis basis) {
        // PRECISION, SCALE and DEFAULT_MAX_HOLD_MS travel with every analysis.
        HistoryAnalysis.Query query = new HistoryAnalysis.Query(tag.id(), from, to, basis, bucket,
                DEFAULT_MAX_HOLD_MS, interpolation, calculations, PRECISION, SCALE);
        try {
            return session(tag.store(), (history, invocation, session) ->
                    history.analyze(invocation, session, query));
        } catch (Failure failure) {
            // Only capacity failures are reworded to name the tag's path; any other failure
            // propagates unchanged.
            if (failure.code() != Failure.Code.CAPACITY_EXHAUSTED) {
                throw failure;
            }
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                    "LIMITS: " + tag.path() + " holds more than 4096 points in the range;"
                            + " narrow it");
        }
    }

    /**
     * Checks the range (31 days maximum) and the bucket count (at most 256) and returns the
     * bucket width in milliseconds.
     */
    static long bucket(Instant from, Instant to, Long interval, Integer returnSize) {
        // The range is checked before any bucket arithmetic, so an over-long range fails with
        // LIMITS even when the bucket arguments are also invalid.
        if (Duration.between(from, to).compareTo(HistoryRequests.MAX_RANGE) > 0) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                    "LIMITS: the range exceeds 31 days");
        }
        long bucket;
        try {
            bucket = HistoryRequests.bucketMillis(from, to, interval, returnSize);
        } catch (IllegalArgumentException ex) {
            // Argument errors from bucketMillis become INVALID_CONFIGURATION with the same
            // message.
            throw invalid(ex.getMessage());
        }
        long count = HistoryRequests.bucketCount(from, to, bucket);
        // The count comes from bucketCount: a result of 256 passes, and 257 or more is refused.
        if (count > 256) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                    "LIMITS: the query makes " + count + " buckets;"
                            + " at most 256 are allowed");
        }
        return bucket;
    }

    // -- Backfill ------------------------------------------------------------------------------

    private Object store(Map<String, Object> args) {
        // The action check comes before any argument parsing, so a caller without history.write is
        // refused even when its input is malformed.
        held.requireAction("history.write", "refused: your role can't write history");
        List<String> paths = strings(args.get("paths"));
        List<Object> values = list(args.get("values"), "values");
        List<Object> timestamps = list(args.get("timestamps"), "timestamps");
        // qualities is optional, and without it every point's severity defaults to GOOD.
        List<Object> qualities = args.get("qualities") == null
                ? null : list(args.get("qualities"), "qualities");
        int n = paths.size();
        // Store accepts up to 256 tags, more than MAX_PATHS on the read calls.
        if (n == 0 || n > 256) {
            throw invalid("paths must list 1 to 256 tags");
        }
        // All lists must align by index, because element i of each one describes the same point.
        if (values.size() != n || timestamps.size() != n
                || (qualities != null && qualities.size() != n)) {
            throw invalid("paths, values, timestamps and qualities must have the same length");
        }
        // Resolved once up front, so an unknown name fails the whole call as NOT_FOUND before any
        // tag is resolved.
        UUID wanted = storeNamed(args.get("historyProvider"));
        HistoryDirectory directory = directory();

        Map<String, Tag> tags = new LinkedHashMap<>();
        Map<UUID, List<Integer>> byStore = new LinkedHashMap<>();
        Map<UUID, HistoryProvider.Provider> stores = new LinkedHashMap<>();
        List<HistoryProvider.Point> points = new ArrayList<>();
        List<Object> rejected = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Resolution is cached per path, so a path repeated across points is resolved and
            // scope-checked once, with writing set to true.
            Tag tag = tags.computeIfAbsent(paths.get(i), p -> resolve(p, directory, true));
            HistoryProvider.Point point = point(i, tag, values, timestamps, qualities, wanted, rejected);
            // Nulls are kept so that points stays index-aligned with the request and the indexes
            // in byStore can look points up.
            points.add(point);
            if (point != null) {
                // stores keeps one Provider per resource id so admit can open the right store, and
                // byStore lists the request indexes bound for it.
                stores.put(tag.store().resourceId(), tag.store());
                byStore.computeIfAbsent(tag.store().resourceId(), k -> new ArrayList<>()).add(i);
            }
        }

        // counts[0] totals admitted points and counts[1] totals duplicates, summed across stores
        // by admit.
        int[] counts = {0, 0};
        for (var entry : byStore.entrySet()) {
            // Store batches are admitted in the order each store first appeared in the request.
            List<HistoryProvider.Point> batch = entry.getValue().stream().map(points::get).toList();
            admit(stores.get(entry.getKey()), batch, entry.getValue(), paths, counts, rejected);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("admitted", counts[0]);
        out.put("duplicates", counts[1]);
        out.put("rejected", rejected);
        return out;
    }

    /** One point of the batch, or null after it joined the rejection list. */
    private HistoryProvider.Point point(int i, Tag tag, List<Object> values,
                                        List<Object> timestamps, List<Object> qualities,
                                        UUID wanted, List<Object> rejected) {
        // Checks run in order: resolution status, then store mismatch, then value parsing, and the
        // first one that fails sets the rejection code.
        if (!tag.ok()) {
            rejected.add(rejection(i, tag.path(), tag.status(), "The tag has no history"));
            return null;
        }
        // When no historyProvider is named, any store is accepted.
        if (wanted != null && !wanted.equals(tag.store().resourceId())) {
            rejected.add(rejection(i, tag.path(), "STORE_MISMATCH",
                    "The tag's history is in another history provider"));
            return null;
        }
        try {
            Quality.Severity severity = severity(qualities == null ? null : qualities.get(i));
            TypedValue value = Values.typed(values.get(i), tag.signal().type());
            // Because a missing quality means GOOD, a null value is accepted only with an explicit
            // quality that is not good, such as BAD.
            if (value.type() == TypedValue.Kind.NULL && severity == Quality.Severity.GOOD) {
                throw invalid("A Good point needs a value");
            }
            return HistoryRequests.backfillPoint(tag.signal().providerId(),
                    tag.signal().signalId(), tag.signal().type(), tag.signal().unit(), value,
                    severity, instant(timestamps.get(i), "timestamp"));
        } catch (Failure | IllegalArgumentException invalid) {
            // Conversion and timestamp errors become per-point INVALID_VALUE rejections, so one
            // bad point never fails the batch.
            rejected.add(rejection(i, tag.path(), "INVALID_VALUE", invalid.getMessage()));
            return null;
        }
    }

    /**
     * Admits one store's points. When the batch is refused with CONFLICT, it is admitted point
     * by point and the colliding points come back as rejections with their tags.
     */
    private void admit(HistoryProvider.Provider store, List<HistoryProvider.Point> batch,
                       List<Integer> indexes, List<String> paths, int[] counts,
                       List<Object> rejected) {
        // The store's whole batch runs on one session, including any point-by-point retry.
        session(store, (history, invocation, session) -> {
            try {
                HistoryProvider.Receipt receipt = history.admit(invocation, session, batch);
                counts[0] += receipt.admitted();
                counts[1] += receipt.duplicates();
            } catch (Failure failure) {
                // Only CONFLICT triggers the retry, and any other failure propagates out of store.
                if (failure.code() != Failure.Code.CONFLICT) {
                    throw failure;
                }
                // Each point is retried alone, so only the colliding points are rejected and the
                // rest are still counted as admitted or duplicate.
                for (int k = 0; k < batch.size(); k++) {
                    try {
                        HistoryProvider.Receipt receipt = history.admit(
                                invocation, session, List.of(batch.get(k)));
                        counts[0] += receipt.admitted();
                        counts[1] += receipt.duplicates();
                    } catch (Failure single) {
                        if (single.code() != Failure.Code.CONFLICT) {
                            throw single;
                        }
                        // indexes maps a batch position back to the request index: with indexes
                        // [0, 3, 5], a conflict at k = 1 is reported for index 3 and paths.get(3).
                        int index = indexes.get(k);
                        rejected.add(rejection(index, paths.get(index), "CONFLICT",
                                "History holds a different point with this identity"));
                    }
                }
            }
            // session needs a return value; the work reports through counts and rejected instead.
            return null;
        });
    }

    private UUID storeNamed(Object name) {
        // A null or blank name means no store restriction.
        if (name == null || name.toString().isBlank()) {
            return null;
        }
        String text = name.toString().strip();
        for (HistoryDirectory.StoreStatus status : directory().status(services.invocation())) {
            // Matches a store by name ignoring case or by the exact text of its id, and the first
            // match wins.
            if (status.name().equalsIgnoreCase(text) || status.id().toString().equals(text)) {
                return status.id();
            }
        }
        throw new Failure(Failure.Code.NOT_FOUND, "Unknown history provider '" + text + "'");
    }

    static Quality.Severity severity(Object quality) {
        // A missing quality means GOOD.
        if (quality == null) {
            return Quality.Severity.GOOD;
        }
        if (quality instanceof BigDecimal code) {
            int value = code.intValue();
            // Numeric codes are graded by thresholds after intValue truncates any fraction: 192
            // (0xC0) or more is GOOD, 64 (0x40) to 191 is UNCERTAIN, and below 64 is BAD.
            return value >= 0xC0 ? Quality.Severity.GOOD
                    : value >= 0x40 ? Quality.Severity.UNCERTAIN : Quality.Severity.BAD;
        }
        String text = quality.toString().strip().toUpperCase(Locale.ROOT);
        for (Quality.Severity severity : Quality.Severity.values()) {
            // Text matches a severity name exactly, or that name followed by an underscore and
            // more, in any case, so good_anything maps to GOOD.
            if (text.equals(severity.name()) || text.startsWith(severity.name() + "_")) {
                return severity;
            }
        }
        throw invalid("Unknown quality " + quality);
    }

    // -- Shared shaping ------------------------------------------------------------------------

    private static Map<String, Object> rejection(int index, String path, String code, String message) {
        // Identifies a rejected point by its request index and path, with a machine code and a
        // message.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("index", index);
        m.put("path", path);
        m.put("code", code);
        m.put("message", message);
        return m;
    }

    private static Map<String, Object> refused(Tag tag) {
        // The per-tag entry for a tag that could not be answered, carrying its status code.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("path", tag.path());
        m.put("status", tag.status());
        return m;
    }

    private static Map<String, Object> ok(Tag tag, String key, List<Object> rows) {
        // Status OK with rows under a key the caller picks: points for query, buckets for
        // aggregate.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("path", tag.path());
        m.put("status", "OK");
        m.put(key, rows);
        return m;
    }

    private static HistoryAnalysis.Calculation calculation(String name) {
        try {
            return HistoryRequests.calculation(name);
        } catch (IllegalArgumentException ex) {
            // Adds a hint about accepted names to the message from HistoryRequests.
            throw invalid(ex.getMessage() + " (aggregation modes and native calculation names)");
        }
    }

    static HistoryProvider.TimeBasis basis(Object basis) {
        if (basis == null) {
            // Defaults to SOURCE_OR_RECEIVE, and names match the enum in any case.
            return HistoryProvider.TimeBasis.SOURCE_OR_RECEIVE;
        }
        try {
            return HistoryProvider.TimeBasis.valueOf(basis.toString().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw invalid("basis must be SOURCE_OR_RECEIVE, SOURCE_TIME or RECEIVE_TIME");
        }
    }

    private static HistoryAnalysis.Interpolation interpolation(Object value) {
        if (value == null) {
            return HistoryAnalysis.Interpolation.STEP;
        }
        try {
            return HistoryAnalysis.Interpolation.valueOf(
                    value.toString().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw invalid("interpolation must be NONE, STEP or LINEAR");
        }
    }

    /** Epoch milliseconds (a number) or an offset date-time (a string). */
    static Instant instant(Object value, String name) {
        // Numbers are epoch milliseconds with fractions dropped by longValue, so 1500.9 gives 1.5
        // seconds after the epoch.
        if (value instanceof BigDecimal millis) {
            return Instant.ofEpochMilli(millis.longValue());
        }
        // Strings must carry an offset for OffsetDateTime.parse, so a bare local date-time is
        // rejected as not a date.
        if (value instanceof String text) {
            try {
                return OffsetDateTime.parse(text.strip()).toInstant();
            } catch (DateTimeParseException ex) {
                throw invalid(name + " must be a date");
            }
        }
        // A null or any other type ends here and is reported as missing.
        throw invalid(name + " is required");
    }

    private static Long number(Object value, String name) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal d) {
            try {
                // longValueExact rejects fractions such as 2.5 and values beyond the long range.
                return d.longValueExact();
            } catch (ArithmeticException ex) {
                throw invalid(name + " must be a whole number");
            }
        }
        // Numbers arrive as BigDecimal, so strings and other types are rejected.
        throw invalid(name + " must be a number");
    }

    private static Long positive(Object value, String name) {
        Long n = number(value, name);
        // A null passes through so optional arguments stay optional, while 0 and negative values
        // fail.
        if (n != null && n < 1) {
            throw invalid(name + " must be at least 1");
        }
        return n;
    }

    private static String text(Object value, String fallback) {
        return value == null ? fallback : value.toString();
    }

    private static List<String> strings(Object value) {
        if (value instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            for (Object item : list) {
                // Null entries become empty strings instead of failing here.
                out.add(Objects.toString(item, ""));
            }
            return out;
        }
        throw invalid("paths must be a list");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value, String name) {
        if (value instanceof List<?> list) {
            return (List<Object>) list;
        }
        throw invalid(name + " must be a list");
    }

    private static Failure invalid(String message) {
        // Every argument error maps to INVALID_CONFIGURATION, and callers throw the returned
        // Failure.
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
