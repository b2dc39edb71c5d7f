/*
 * Pages an analysis's occurrences in its output order with a cursor naming the last item's sort
 * time and occurrence id, so a page follows from where the previous one ended; and sums the window
 * up.
 */
package com.rennerio.scadaops.alarmanalysis;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.UUID;
import java.util.function.Function;

/** Paging and the summary over an {@link Analysis}. */
public final class Occurrences {

    public static final int MAX_LIMIT = 1000;

    private Occurrences() {}

    /** One page of occurrences, and the cursor of the next one (null after the last). */
    public record Page(List<OccurrenceRecord> items, String nextCursor) {
        public Page {
            items = List.copyOf(items);
        }
    }

    /** The window summed up; the means and the maximum are null without a sample. */
    public record Summary(
            int occurrences,
            long activations,
            long acknowledged,
            long startedBeforeWindow,
            long openAtEnd,
            long unacknowledgedAtEnd,
            Long meanTimeToAckMs,
            Long meanActiveMs,
            Long maxActiveMs,
            long shelvedMs) {}

    /** The occurrences after {@code after} (null for the first page), at most {@code limit}. */
    public static Page page(Analysis analysis, String after, int limit) {
        if (limit < 1 || limit > MAX_LIMIT) {
            throw new IllegalArgumentException("limit must be 1 to " + MAX_LIMIT);
        }
        List<OccurrenceRecord> all = analysis.occurrences();
        int start = 0;
        if (after != null) {
            Cursor cursor = Cursor.parse(after);
            while (start < all.size() && !cursor.before(all.get(start))) start++;
        }
        int end = Math.min(all.size(), start + limit);
        List<OccurrenceRecord> items = all.subList(start, end);
        String next = end < all.size() ? Cursor.of(items.getLast()) : null;
        return new Page(items, next);
    }

    public static Summary summary(Analysis analysis) {
        List<OccurrenceRecord> all = analysis.occurrences();
        return new Summary(
                all.size(),
                analysis.activations().size(),
                all.stream().filter(r -> r.ackedAt() != null).count(),
                all.stream().filter(OccurrenceRecord::startedBeforeWindow).count(),
                all.stream().filter(OccurrenceRecord::openAtEnd).count(),
                all.stream().filter(OccurrenceRecord::unacknowledgedAtEnd).count(),
                mean(all, OccurrenceRecord::timeToAckMs),
                mean(all, OccurrenceRecord::activeMs),
                all.stream().map(OccurrenceRecord::activeMs).filter(Objects::nonNull)
                        .max(Long::compare).orElse(null),
                all.stream().mapToLong(OccurrenceRecord::shelvedMs).sum());
    }

    private static Long mean(List<OccurrenceRecord> all, Function<OccurrenceRecord, Long> measure) {
        OptionalDouble mean = all.stream().map(measure).filter(Objects::nonNull)
                .mapToLong(Long::longValue).average();
        return mean.isPresent() ? Math.round(mean.getAsDouble()) : null;
    }

    private record Cursor(Instant sortTime, UUID occurrenceId) {
        static String of(OccurrenceRecord r) {
            return r.sortTime() + "/" + r.occurrenceId();
        }

        static Cursor parse(String text) {
            int slash = text.indexOf('/');
            try {
                return new Cursor(Instant.parse(text.substring(0, Math.max(0, slash))),
                        UUID.fromString(text.substring(slash + 1)));
            } catch (DateTimeParseException | IllegalArgumentException e) {
                throw new IllegalArgumentException("Bad cursor");
            }
        }

        /** Whether this cursor sorts before the record in {@link Analysis#ORDER}. */
        boolean before(OccurrenceRecord r) {
            int c = sortTime.compareTo(r.sortTime());
            return c < 0 || (c == 0 && occurrenceId.compareTo(r.occurrenceId()) < 0);
        }
    }
}
