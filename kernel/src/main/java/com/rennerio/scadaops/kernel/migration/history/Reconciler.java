/*
 * Builds a per-tag reconciliation of one transfer range. Source statistics are gathered once per
 * partition for all resolved tags' source ids. Each tag's target points are then read back over
 * the same range. Both sides are reduced to Side summaries and compared field by field. Boundary
 * rows from every partition are looked up among the read-back points, and every disagreement, from
 * summaries or samples, goes into one differences list whose emptiness alone decides MATCH or
 * MISMATCH. Unresolved tags skip all reads.
 */
package com.rennerio.scadaops.kernel.migration.history;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Compares planned source rows with what landed in the target history for
 * the transferred range.
 *
 * <p>The source side is read from the historian's partition tables through
 * {@link HistorianSchema}, and expected values go through
 * {@link SourceValues}. The target side is read back point by point through
 * {@link TargetHistory}. Each resolved tag gets summary differences (rows,
 * first and last time, quality counts, min, max and avg) plus boundary
 * samples from every partition.</p>
 */
final class Reconciler {

    /** Follow-up splits per over-dense window before giving up. */
    private static final int MAX_SPLITS = 40;

    private Reconciler() {
    }

    /**
     * The named oracle a reconciliation is measured against.
     */
    static String oracle(TransferRequest request) {
        // The closing ')' records the range as end-exclusive, so a stored reconciliation states
        // exactly which datasource, tables and instants it was measured against.
        return "Source historian tables (sqlth_te, sqlth_partitions and the partition tables)"
                + " read through SQL datasource " + request.datasourceId()
                + " over [" + request.from() + ", " + request.to() + ")"
                + " compared with the SCADAOps history query (SOURCE_TIME basis) of each"
                + " resolved signal";
    }

    /**
     * Reconciles {@code plan}'s range against {@code target}.
     *
     * @param schema the historian schema, used for data types, per-partition
     *               statistics and boundary rows
     */
    static Reconciliation reconcile(TransferPlan plan, HistorianSchema schema, TargetHistory target,
                                    Instant now) {
        // The plan's id-to-data-type map is handed to the schema before any statistics or edge
        // reads below.
        schema.dataTypes(plan.dataTypes());
        // The schema's queries take epoch milliseconds; toEpochMilli drops any sub-millisecond
        // part of the requested instants.
        long from = plan.request().from().toEpochMilli();
        long to = plan.request().to().toEpochMilli();

        // Only source ids of tags that resolved to a signal go into the aggregate queries, so
        // unresolved tags never appear in the statistics. A tag with several source ids
        // contributes all of them.
        List<Long> ids = new ArrayList<>();
        for (TransferPlan.Tag tag : plan.tags()) {
            if (tag.signal() != null) {
                ids.addAll(tag.sourceIds());
            }
        }
        // One grouped aggregate query per partition, not one per signal.
        List<Map<Long, HistorianSchema.Stats>> perPartition = new ArrayList<>();
        // perPartition follows plan.partitions() order; each map is keyed by source id, and
        // compare treats an id absent from a map as contributing nothing.
        for (TransferPlan.PartitionPlan partition : plan.partitions()) {
            perPartition.add(schema.stats(partition.partition(), ids, plan.dataTypes(), from, to));
        }

        List<Reconciliation.TagResult> results = new ArrayList<>();
        // Results keep plan.tags() order, one per tag, resolved or not.
        for (TransferPlan.Tag tag : plan.tags()) {
            if (tag.signal() == null) {
                results.add(unresolved(tag));
                continue;
            }
            results.add(compare(plan, tag, schema, target, perPartition));
        }
        // The timestamp comes from the caller's now rather than a clock read here.
        return new Reconciliation(now, oracle(plan.request()), results);
    }

    private static Reconciliation.TagResult unresolved(TransferPlan.Tag tag) {
        // An unresolved tag keeps its planned row count as source-side context, has no target side
        // or samples, and carries its reason both as a difference line and in the unresolved
        // field.
        return new Reconciliation.TagResult(tag.sourcePath(), null, Reconciliation.Verdict.UNRESOLVED,
                new Reconciliation.Side(tag.rows(), null, null, Map.of(), null, null, null),
                null, List.of(), List.of("unresolved: " + tag.unresolved()), tag.unresolved());
    }

    private static Reconciliation.TagResult compare(TransferPlan plan, TransferPlan.Tag tag,
                                                    HistorianSchema schema, TargetHistory target,
                                                    List<Map<Long, HistorianSchema.Stats>> perPartition) {
        // Enum.valueOf throws IllegalArgumentException when tag.kind() names no TypedValue.Kind,
        // which ends the whole reconcile call.
        TypedValue.Kind kind = TypedValue.Kind.valueOf(tag.kind());
        // Min, max and avg are reported only when the signal kind is numeric and every source id
        // stores int or float values; one string-typed id turns them off for the tag.
        boolean numeric = SourceValues.numericKind(kind) && numericSource(tag, plan.dataTypes());

        // Sum the statistics of every source id of the tag across partitions.
        HistorianSchema.Stats stats = HistorianSchema.Stats.empty();
        // Example: a tag with ids 7 and 9 over two partitions adds up to four Stats entries; an id
        // with no entry in a partition adds nothing.
        for (Map<Long, HistorianSchema.Stats> partitionStats : perPartition) {
            for (long id : tag.sourceIds()) {
                HistorianSchema.Stats found = partitionStats.get(id);
                if (found != null) {
                    stats = stats.plus(found);
                }
            }
        }

        List<TargetHistory.Point> points = new ArrayList<>();
        // The whole requested range is read starting at depth 0; collect appends the left half of
        // any split before the right half.
        collect(target, tag.signal(), plan.request().from(), plan.request().to(), points, 0);

        Reconciliation.Side source = sourceSide(stats, numeric);
        Reconciliation.Side stored = targetSide(points, numeric);

        List<String> differences = new ArrayList<>();
        // Summary differences enter the list first, boundary sample differences after them.
        differ(source, stored, kind, differences);

        // Boundary samples from each partition, compared point by point.
        List<Reconciliation.Sample> samples = new ArrayList<>();
        // Every partition in the plan is asked for this tag's edge rows, including partitions
        // whose statistics held none of its ids.
        for (TransferPlan.PartitionPlan partition : plan.partitions()) {
            for (HistorianSchema.SourceRow row : edges(schema, partition, tag, plan.request())) {
                // sample appends its own difference line when the target disagrees with the row.
                samples.add(sample(row, kind, points, tag.signal(), differences));
            }
        }

        // Any single line, even one sample mismatch, makes the tag MISMATCH.
        Reconciliation.Verdict verdict = differences.isEmpty()
                ? Reconciliation.Verdict.MATCH : Reconciliation.Verdict.MISMATCH;
        return new Reconciliation.TagResult(tag.sourcePath(), tag.signal(), verdict, source, stored,
                samples, differences, null);
    }

    private static List<HistorianSchema.SourceRow> edges(HistorianSchema schema, TransferPlan.PartitionPlan partition,
                                                         TransferPlan.Tag tag, TransferRequest request) {
        // The same epoch-millisecond bounds as the statistics queries are used, so samples come
        // from the summarized range.
        return schema.edges(partition.partition(), tag.sourceIds(), request.from().toEpochMilli(),
                request.to().toEpochMilli());
    }

    private static boolean numericSource(TransferPlan.Tag tag, Map<Long, Integer> dataTypes) {
        for (long id : tag.sourceIds()) {
            // An id missing from dataTypes reads as -1, which is neither INT nor FLOAT, so an
            // unknown type makes the tag non-numeric. A tag with no source ids yields true.
            int type = dataTypes.getOrDefault(id, -1);
            if (type != SourceValues.INT && type != SourceValues.FLOAT) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the points stored for one signal over a range, bisecting the
     * range whenever the target does not return it raw. A range that cannot
     * be split further although it still holds data fails.
     */
    static void collect(TargetHistory target, UUID signal, Instant from, Instant to, List<TargetHistory.Point> out,
                                int depth) {
        TargetHistory.Window window = target.window(signal, from, to);
        // A raw window is taken as the complete set of points for the range and appended as
        // returned.
        if (window.raw()) {
            out.addAll(window.points());
            return;
        }
        // A non-raw window with no data ends this branch without further reads.
        if (window.count() == 0) {
            return;
        }
        long span = to.toEpochMilli() - from.toEpochMilli();
        // span < 2 means the range cannot be halved into two non-empty millisecond ranges. The
        // depth cap limits any branch to 40 halvings. Example: a dense 1 ms window fails with
        // CAPACITY_EXHAUSTED.
        if (depth >= MAX_SPLITS || span < 2) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                    "The target history is too dense to read");
        }
        // Example: from 0 and to 1001 give middle 500. The middle instant is the end of the left
        // call and the start of the right one, so no millisecond between them is skipped.
        Instant middle = from.plusMillis(span / 2);
        collect(target, signal, from, middle, out, depth + 1);
        collect(target, signal, middle, to, out, depth + 1);
    }

    private static Reconciliation.Side sourceSide(HistorianSchema.Stats stats, boolean numeric) {
        // With no source rows, an empty side is returned instead of building first and last from
        // the empty statistics.
        if (stats.count() == 0) {
            return new Reconciliation.Side(0, null, null, Map.of(), null, null, null);
        }
        // avg divides by stats.numeric(), the rows that carried a numeric value, not by all rows.
        // Example: sum 30 over 3 numeric rows out of 5 gives 10. With no numeric rows avg stays
        // null.
        Double avg = numeric && stats.numeric() > 0 ? stats.sum() / stats.numeric() : null;
        return new Reconciliation.Side(stats.count(), Instant.ofEpochMilli(stats.first()),
                Instant.ofEpochMilli(stats.last()), stats.qualities(),
                numeric ? stats.min() : null, numeric ? stats.max() : null, avg);
    }

    private static Reconciliation.Side targetSide(List<TargetHistory.Point> points, boolean numeric) {
        // Mirrors sourceSide for read-back points. rows counts every point, first and last are the
        // extreme times whatever the list order, and min, max and avg cover only values that
        // reduce to a number.
        if (points.isEmpty()) {
            return new Reconciliation.Side(0, null, null, Map.of(), null, null, null);
        }
        Map<Quality.Severity, Long> qualities = new EnumMap<>(Quality.Severity.class);
        Instant first = null;
        Instant last = null;
        Double min = null;
        Double max = null;
        double sum = 0;
        long count = 0;
        for (TargetHistory.Point point : points) {
            // Each point counts once under its own severity in the EnumMap.
            qualities.merge(point.severity(), 1L, Long::sum);
            if (first == null || point.time().isBefore(first)) {
                first = point.time();
            }
            if (last == null || point.time().isAfter(last)) {
                last = point.time();
            }
            // Numbers, numeric text and booleans as 0 or 1 enter the aggregates. Nulls and other
            // text are skipped here but still counted in rows and qualities.
            Double value = SourceValues.numeric(point.value());
            if (value == null) {
                continue;
            }
            min = min == null ? value : Math.min(min, value);
            max = max == null ? value : Math.max(max, value);
            sum += value;
            count++;
        }
        // For a non-numeric tag, min, max and avg are all null, as on the source side, so close
        // sees null against null.
        Double avg = numeric && count > 0 ? sum / count : null;
        return new Reconciliation.Side(points.size(), first, last, qualities,
                numeric ? min : null, numeric ? max : null, avg);
    }

    /** Appends the human-readable difference lines between two sides. */
    private static void differ(Reconciliation.Side source, Reconciliation.Side target, TypedValue.Kind kind,
                               List<String> out) {
        // Row counts, first and last times are compared exactly; Objects.equals treats null on
        // both sides as equal.
        if (source.rows() != target.rows()) {
            out.add("rows: source " + source.rows() + ", target " + target.rows());
        }
        if (!Objects.equals(source.first(), target.first())) {
            out.add("first: source " + source.first() + ", target " + target.first());
        }
        if (!Objects.equals(source.last(), target.last())) {
            out.add("last: source " + source.last() + ", target " + target.last());
        }
        // Every severity is checked, so one present on one side only is reported against zero,
        // while one absent on both sides is not.
        for (Quality.Severity severity : Quality.Severity.values()) {
            long sourceCount = source.qualities().getOrDefault(severity, 0L);
            long targetCount = target.qualities().getOrDefault(severity, 0L);
            if (sourceCount != targetCount) {
                out.add("quality " + severity + ": source " + sourceCount + ", target " + targetCount);
            }
        }
        // The continuous aggregates compare within a relative tolerance.
        double tolerance = SourceValues.tolerance(kind);
        // close treats null against a number as different. Example: FLOAT32 min 100.0 against
        // 100.00005 differs by 5e-5, within 1e-6 times 100 = 1e-4, so no line is added.
        if (!SourceValues.close(source.min(), target.min(), tolerance)) {
            out.add("min: source " + source.min() + ", target " + target.min());
        }
        if (!SourceValues.close(source.max(), target.max(), tolerance)) {
            out.add("max: source " + source.max() + ", target " + target.max());
        }
        if (!SourceValues.close(source.avg(), target.avg(), tolerance)) {
            out.add("avg: source " + source.avg() + ", target " + target.avg());
        }
    }

    private static Reconciliation.Sample sample(HistorianSchema.SourceRow row, TypedValue.Kind kind,
            List<TargetHistory.Point> points, UUID signal, List<String> differences) {
        // Converts the row's value and integrity with the same SourceValues rules, then scans all
        // read-back points for this signal at exactly the row's millisecond. A point matches only
        // when both its severity and its value agree.
        Instant time = Instant.ofEpochMilli(row.time());
        JsonNode expected = SourceValues.json(row.value(), kind);
        Quality.Severity severity = SourceValues.severity(row.integrity());

        String held = null;
        boolean same = false;
        for (TargetHistory.Point point : points) {
            if (!point.signal().equals(signal) || !point.time().equals(time)) {
                continue;
            }
            // held ends up as the value of the last point examined at that time; once a match is
            // found it is the matching point's value.
            held = point.value().isNull() ? null : point.value().asText();
            if (point.severity() == severity && SourceValues.same(expected, point.value(), kind)) {
                same = true;
                break;
            }
        }
        // When no point exists at that time, held stays null and the difference line shows target
        // null.
        String wanted = expected.isNull() ? null : expected.asText();
        if (!same) {
            differences.add("value at " + time + ": source " + wanted + ", target " + held);
        }
        // Values are carried as text; a JSON null becomes Java null on either side.
        return new Reconciliation.Sample(time, wanted, held, same);
    }
}
