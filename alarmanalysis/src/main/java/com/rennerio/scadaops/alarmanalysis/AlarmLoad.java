/*
 * Turns a folded Analysis into a LoadReport of alarm workload measures. compute drives every step:
 * it counts activations per time bucket and adds a standing count built from occurrence intervals,
 * then sums the bucket activations for reconciliation. From the same inputs it derives totals,
 * ranked bad actors, chattering alarms, stale and still-raised occurrences, and flood episodes.
 * Chatter and flood detection share one two-pointer sliding window over activation times, which
 * finds the densest counts when each list is in time order. The class holds no state; every helper
 * reads only the Analysis and LoadParams it is given.
 */
package com.rennerio.scadaops.alarmanalysis;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Workload measurement.
 *
 * <p>Bad actors, chattering alarms and floods work from activations;
 * stale and standing alarms work from occurrences.
 */
public final class AlarmLoad {

    /**
     * Static helpers only; nothing creates an instance.
     */
    private AlarmLoad() {}

    /** Compute the load report. */
    public static LoadReport compute(Analysis analysis, LoadParams params) {
        var window = analysis.window();
        // The horizon is passed so that buckets reaching past what the scan observed get a null
        // standing count instead of a made-up zero.
        var buckets = buckets(analysis, params.bucket(), analysis.coverage().horizon());
        // Every activation lands in exactly one bucket, because index clamps out-of-range times,
        // so this sum should match the activation count that reconcile checks it against.
        long bucketSum = buckets.stream().mapToLong(LoadReport.Bucket::activations).sum();
        var chatter = chattering(analysis, params);
        var stale = stale(analysis, params.staleAfter());
        // Raised alarms are occurrences still open when the scan ended, taken in the Analysis
        // order.
        var raised = analysis.occurrences().stream().filter(OccurrenceRecord::openAtEnd).toList();
        // Each per-object list is capped at 100 and its full size is passed beside it; the flood
        // list is capped with no count beside it.
        return new LoadReport(
                params,
                analysis.coverage(),
                analysis.reconcile(bucketSum),
                buckets,
                totals(analysis, buckets, window.from(), analysis.coverage().horizon()),
                badActors(analysis, params.topN()),
                cap(chatter),
                chatter.size(),
                cap(stale),
                stale.size(),
                cap(raised),
                raised.size(),
                cap(floods(analysis, params)));
    }

    /**
     * A per-object list inside the report is a measurement, not a
     * transcript: it keeps its first 100 entries, and the report
     * carries the full count beside it.
     */
    private static <T> List<T> cap(List<T> list) {
        // subList returns a view of the first 100, so 250 chatterers become 100 listed plus a
        // count of 250.
        return list.size() <= 100 ? list : list.subList(0, 100);
    }

    /**
     * Bucketing: the number of buckets a window needs.  More than 2000
     * buckets is rejected.
     */
    public static int bucketCount(AnalysisWindow window, Duration bucket) {
        // A ceiling division gives the count, so a partial final bucket still gets its own slot;
        // for example, a 90-minute span with 1-hour buckets gives (5,400,000 + 3,599,999) /
        // 3,600,000 = 2.
        var span = Duration.between(window.from(), window.to()).toMillis();
        var width = bucket.toMillis();
        long count = (span + width - 1) / width;
        if (count > 2000) {
            throw new IllegalArgumentException(
                    "The window has more than 2000 buckets of " + bucket + "; choose a wider bucket");
        }
        // The cast cannot overflow, because count is at most 2000 by this point.
        return (int) count;
    }

    private static List<LoadReport.Bucket> buckets(
            Analysis analysis, Duration bucket, Instant horizon) {
        var window = analysis.window();
        int count = bucketCount(window, bucket);
        // starts[i] holds the number of activations that fall in bucket i.
        var starts = new long[count];

        for (var a : analysis.activations()) {
            // index clamps to the first or last bucket, so an activation slightly outside the
            // window is still counted once.
            starts[index(window.from(), a.time(), bucket, count)]++;
        }

        // Standing alarms from occurrence intervals, spread over the
        // buckets an occurrence overlaps.
        var diff = standing(analysis, bucket, count);
        // running is a prefix sum over the difference array, so at bucket i it equals the
        // occurrences added at or before i minus those removed at or before i.
        var out = new ArrayList<LoadReport.Bucket>(count);
        long running = 0;
        for (int i = 0; i < count; i++) {
            var start = window.from().plus(bucket.multipliedBy(i));
            // The last bucket is clipped to window.to, so a 90-minute window with 1-hour buckets
            // ends its second bucket at the 90-minute mark.
            var end = earlier(start.plus(bucket), window.to());
            // Only diff[0..count-1] is read here; diff[count] only absorbs removals for
            // occurrences that stand to the end.
            running += diff[i];
            // No sample, no fact: a bucket after the scanned horizon
            // is unverifiable, not empty.
            Long standing = end.isAfter(horizon) ? null : running;
            out.add(new LoadReport.Bucket(start, end, starts[i], standing));
        }
        return out;
    }

    private static int index(Instant from, Instant time, Duration bucket, int count) {
        // The offset is a floored division of milliseconds; from 00:00 with 1-hour buckets, an
        // activation at 02:30 gives offset 2.
        long offset = Duration.between(from, time).toMillis() / bucket.toMillis();
        // Negative offsets clamp to 0 and offsets past the end clamp to count - 1, so no
        // activation is dropped.
        return (int) Math.max(0, Math.min(count - 1, offset));
    }

    /** Difference array for the standing count. */
    private static long[] standing(Analysis analysis, Duration bucket, int count) {
        var from = analysis.window().from();
        // The array has one extra slot so that last == count can be decremented without going out
        // of range.
        var diff = new long[count + 1];
        for (var r : analysis.occurrences()) {
            // Use the occurrence's activation time; without one, only an
            // occurrence already active at the window start stands.
            var start = r.activeAt() != null ? r.activeAt() : activeAtStart(r, from);
            // Occurrences with neither an activation time nor an observed activity at the window
            // start add nothing to the standing count.
            if (start == null) continue;
            // A cleared time ends standing first; otherwise the end time is used, and null means
            // the occurrence is still standing.
            var end = r.clearedAt() != null ? r.clearedAt() : r.endedAt();
            // first is capped at count, so an occurrence that starts after the last bucket gives
            // first == count and is skipped below.
            int first = (int) Math.max(0, Math.min(
                    count, Duration.between(from, start).toMillis() / bucket.toMillis()));
            // An occurrence with no end stands to the last bucket.
            int last = end == null ? count : endIndex(from, end, bucket, count);
            // An occurrence counts in bucket i only while still standing at that bucket's closing
            // boundary; with 1-hour buckets from 10:00, 10:10 to 10:40 gives first 0 and last 0,
            // so it is skipped, while 10:10 to 11:20 gives first 0 and last 1, so it counts only
            // in bucket 0.
            if (first >= last) continue;
            // Adding at first and subtracting at last makes the prefix sum count the occurrence in
            // buckets first through last - 1.
            diff[first]++;
            diff[last]--;
        }
        return diff;
    }

    /**
     * The window start for an occurrence that began before the window
     * and was observed active in it; null otherwise.
     */
    private static Instant activeAtStart(OccurrenceRecord r, Instant from) {
        // The occurrence is treated as standing from the window start only when it began earlier
        // and some active time was actually observed inside the window.
        return r.startedBeforeWindow() && r.observedActiveMs() > 0 ? from : null;
    }

    private static int endIndex(Instant from, Instant end, Duration bucket, int count) {
        long offset = Duration.between(from, end).toMillis() / bucket.toMillis();
        // Unlike index, this clamps to count rather than count - 1, because last is an exclusive
        // bound for the difference array.
        return (int) Math.max(0, Math.min(count, offset));
    }

    private static LoadReport.Totals totals(
            Analysis analysis, List<LoadReport.Bucket> buckets, Instant from, Instant horizon) {
        // The busiest bucket wins; ties go to the earliest bucket, because reversing the start
        // order makes the earlier start compare as the larger one.
        var peak = buckets.stream()
                .max(Comparator.comparingLong(LoadReport.Bucket::activations)
                        .thenComparing(LoadReport.Bucket::start, Comparator.reverseOrder()))
                .orElse(null);
        // Rates are measured over the observed span from window start to horizon, floored at 1 ms
        // to avoid dividing by zero; 600 activations over 12 hours give 50.0 per hour and 600 / 72
        // = 8.33 per 10 minutes.
        double hours = Math.max(1, Duration.between(from, horizon).toMillis()) / 3_600_000.0;
        // The journal ACTIVE count drives the rates, not the size of the activation list.
        long activations = analysis.activeTransitions();
        return new LoadReport.Totals(
                activations,
                analysis.occurrences().size(),
                round(activations / hours),
                round(activations / (hours * 6)), // 10-minute rate
                peak == null ? 0 : peak.activations(),
                peak == null || peak.activations() == 0 ? null : peak.start());
    }

    private static double round(double value) {
        // Rounds to two decimals: 8.3333 becomes 833.333, rounds to 833, and comes back as 8.33.
        return Math.round(value * 100.0) / 100.0;
    }

    /** Activations grouped by alarm id. */
    private static Map<UUID, List<Analysis.Activation>> byAlarm(Analysis analysis) {
        // LinkedHashMap keeps alarms in the order of their first activation, and each list keeps
        // the activation order.
        var out = new LinkedHashMap<UUID, List<Analysis.Activation>>();
        for (var a : analysis.activations())
            out.computeIfAbsent(a.alarmId(), k -> new ArrayList<>())
                    .add(a);
        return out;
    }

    private static List<LoadReport.BadActor> badActors(Analysis analysis, int topN) {
        long total = analysis.activeTransitions();
        var all = new ArrayList<LoadReport.BadActor>();
        for (var list : byAlarm(analysis).values()) {
            // The alarm's latest activation supplies the name, path and priority, so renamed or
            // reprioritised alarms show their newest metadata.
            var last = list.getLast();
            // Share is a percentage of all activations: 30 of 400 gives 7.5; no activations gives
            // 0.
            double share = total == 0 ? 0 : round(100.0 * list.size() / total);
            all.add(new LoadReport.BadActor(
                    last.alarmId(),
                    last.name(),
                    last.sourcePath(),
                    last.priority(),
                    list.size(),
                    share));
        }
        // Equal counts sort by source path, then name, so the ranking
        // is reproducible.
        all.sort(Comparator.comparingLong(LoadReport.BadActor::activations)
                .reversed()
                .thenComparing(LoadReport.BadActor::sourcePath)
                .thenComparing(LoadReport.BadActor::name));
        // The top-N slice is copied into its own list instead of being a view; when topN covers
        // everything, the full sorted list is returned.
        return all.size() <= topN ? all : List.copyOf(all.subList(0, topN));
    }

    /**
     * Chattering alarm: activations closer together than {@code
     * chatterWindow}, counted with a two-pointer window over the
     * alarm's own activation sequence.  An alarm qualifies when its
     * densest window holds {@code chatterMin} or more.
     */
    private static List<LoadReport.Chatter> chattering(Analysis analysis, LoadParams params) {
        var out = new ArrayList<LoadReport.Chatter>();
        for (var list : byAlarm(analysis).values()) {
            var result = largestBurst(times(list), params.chatterWindow());
            // An alarm qualifies only when its densest window reaches chatterMin; the entry still
            // reports the alarm's total activations.
            if (result.count() < params.chatterMin()) continue;
            var last = list.getLast();
            out.add(new LoadReport.Chatter(
                    last.alarmId(),
                    last.name(),
                    last.sourcePath(),
                    last.priority(),
                    list.size(),
                    result.count(),
                    result.start()));
        }
        // The densest burst ranks first, then the larger total, then source path for equal counts.
        out.sort(Comparator.comparingInt(LoadReport.Chatter::maxInWindow)
                .reversed()
                .thenComparing(Comparator.comparingLong(LoadReport.Chatter::activations)
                        .reversed())
                .thenComparing(LoadReport.Chatter::sourcePath));
        return out;
    }

    /**
     * Holds the densest window's size and its first time; start is null when the list is empty.
     */
    private record Burst(int count, Instant start) {}

    private static List<Instant> times(List<Analysis.Activation> list) {
        return list.stream().map(Analysis.Activation::time).toList();
    }

    /** The densest window of the list: max count, earliest wins ties. */
    static Burst largestBurst(List<Instant> times, Duration width) {
        // best starts at 0, so an empty list gives a Burst of 0 with a null start.
        int best = 0;
        Instant bestStart = null;
        int left = 0;
        for (int right = 0; right < times.size(); right++) {
            while (!times.get(right).isBefore(times.get(left).plus(width))) left++;
            // With width 60 s and times 0, 10, 70 and 75 s, the windows hold 1, 2, 1 and 2 events;
            // the strict comparison below keeps the first maximum, so the result is 2 starting at
            // 0 s.
            int count = right - left + 1;
            if (count > best) {
                best = count;
                bestStart = times.get(left);
            }
        }
        return new Burst(best, bestStart);
    }

    private static List<OccurrenceRecord> stale(Analysis analysis, Duration staleAfter) {
        // An occurrence is stale only when its observed active time is strictly longer than the
        // limit; the longest ones come first.
        long limit = staleAfter.toMillis();
        var out = new ArrayList<OccurrenceRecord>();
        for (var r : analysis.occurrences())
            if (r.observedActiveMs() > limit) out.add(r);
        out.sort(Comparator.comparingLong(OccurrenceRecord::observedActiveMs).reversed());
        return out;
    }

    /**
     * Flood grouping: the first {@code depth} path segments ("Plant/
     * Line1/Drive1" → "Plant" at depth 1); a path shorter than the
     * depth groups under the whole path.  Depth 0, a null path or a
     * path without segments groups under "*".
     */
    static String group(String sourcePath, int depth) {
        // With depth 2, "/Plant//Line1/Drive1" skips its empty segments and gives "Plant/Line1",
        // while an all-slash path gives "*".
        if (depth == 0 || sourcePath == null) return "*";
        var segments = sourcePath.split("/");
        var out = new StringBuilder();
        int used = 0;
        for (var segment : segments) {
            if (segment.isEmpty()) continue;
            if (used == depth) break;
            if (used > 0) out.append('/');
            out.append(segment);
            used++;
        }
        return out.isEmpty() ? "*" : out.toString();
    }

    private static List<LoadReport.Flood> floods(Analysis analysis, LoadParams params) {
        // Group the activation times by path group, then run the same
        // two-pointer walk per group.
        var byGroup = new LinkedHashMap<String, List<Instant>>();
        // Times are added in activation order, so each group's list keeps the order that the
        // sliding window walks.
        for (var a : analysis.activations())
            byGroup.computeIfAbsent(group(a.sourcePath(), params.groupDepth()), k -> new ArrayList<>())
                    .add(a.time());
        var out = new ArrayList<LoadReport.Flood>();
        for (var entry : byGroup.entrySet())
            out.addAll(floods(entry.getKey(), entry.getValue(), params));
        // Episodes from all groups are merged by start time, with the group name breaking ties.
        out.sort(Comparator.comparing(LoadReport.Flood::start)
                .thenComparing(LoadReport.Flood::group));
        return out;
    }

    /**
     * Episodes for one group: maximal runs with more than {@code
     * floodAbove} events inside {@code floodWindow}.  Each qualifying
     * event ends the episode it adds to, so a run that stays busy is
     * one episode and a run that calms down then floods again starts a
     * new one.
     */
    static List<LoadReport.Flood> floods(String group, List<Instant> times, LoadParams params) {
        var out = new ArrayList<LoadReport.Flood>();
        int left = 0;
        int episodeStart = -1;
        int episodeEnd = -1;
        int peak = 0;
        for (int right = 0; right < times.size(); right++) {
            while (!times.get(right).isBefore(times.get(left).plus(params.floodWindow()))) left++;
            int count = right - left + 1;
            // An event qualifies when its window holds more than floodAbove events, so floodAbove
            // 2 needs at least 3.
            if (count > params.floodAbove()) {
                if (episodeStart < 0) {
                    // The episode opens at the window's first event, not at the qualifying one, so
                    // the events that built up the flood are included.
                    episodeStart = left;
                    peak = 0;
                }
                episodeEnd = right;
                peak = Math.max(peak, count);
            } else if (episodeStart >= 0) {
                out.add(flood(group, times, episodeStart, episodeEnd, peak));
                episodeStart = -1;
            }
        }
        // An episode still running at the end of the group's list is emitted here.
        if (episodeStart >= 0) out.add(flood(group, times, episodeStart, episodeEnd, peak));
        return out;
    }

    private static LoadReport.Flood flood(
            String group, List<Instant> times, int start, int end, int peak) {
        // The event count covers every index between the first and last event of the episode in
        // the group's own time list.
        return new LoadReport.Flood(group, times.get(start), times.get(end), peak, end - start + 1);
    }

    private static Instant earlier(Instant a, Instant b) {
        // On equal instants the second argument is returned.
        return a.isBefore(b) ? a : b;
    }
}
