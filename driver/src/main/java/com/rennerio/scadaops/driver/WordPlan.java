/*
 * Plans the reads of one poll group on a word-addressed PLC. Points of one area are sorted and
 * merged into spans while the words skipped between them stay within maxGap and the span within
 * maxWords. A span of more than two words becomes a block read of its own; the spans of one or two
 * words, the unit a random read carries, are packed into random point reads whose summed
 * pointCost stays within maxPoints.
 */
package com.rennerio.scadaops.driver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * The reads of one poll cycle: block reads, then batches of random point reads.
 *
 * @param blocks one block read each
 * @param points one random read per batch, of one- or two-word spans
 * @param <T>    what the reads serve, e.g. a poll entry
 */
public record WordPlan<T>(List<Span<T>> blocks, List<List<Span<T>>> points) {

    /** The largest span that a random point read carries. */
    static final int POINT_WORDS = 2;

    /**
     * The protocol's limits.
     *
     * @param maxGap    unused words a span may bridge between two points
     * @param maxWords  words a span may grow to by merging
     * @param maxPoints cost a random read may carry
     * @param pointCost cost of one span in a random read, by its words
     */
    public record Limits(int maxGap, int maxWords, int maxPoints, IntUnaryOperator pointCost) {
    }

    /**
     * Consecutive words of one area and the members read from them.
     *
     * @param area    the area code
     * @param start   the first word
     * @param words   the number of words
     * @param members what lies within the span
     */
    public record Span<T>(int area, int start, int words, List<T> members) {
    }

    /** Plans reads for the points, each given as a span with one member. */
    public static <T> WordPlan<T> of(List<Span<T>> points, Limits limits) {
        List<Span<T>> sorted = new ArrayList<>(points);
        sorted.sort(Comparator.<Span<T>>comparingInt(Span::area).thenComparingInt(Span::start)
                .thenComparingInt(Span::words));
        List<Span<T>> spans = new ArrayList<>();
        Span<T> current = null;
        for (Span<T> point : sorted) {
            int end = point.start() + point.words();
            // Overlapping points give a negative gap and always join.
            if (current != null && current.area() == point.area()
                    && point.start() - (current.start() + current.words()) <= limits.maxGap()
                    && Math.max(end, current.start() + current.words()) - current.start() <= limits.maxWords()) {
                List<T> members = new ArrayList<>(current.members());
                members.addAll(point.members());
                current = new Span<>(current.area(), current.start(),
                        Math.max(end, current.start() + current.words()) - current.start(), members);
                spans.set(spans.size() - 1, current);
            } else {
                current = new Span<>(point.area(), point.start(), point.words(), new ArrayList<>(point.members()));
                spans.add(current);
            }
        }
        List<Span<T>> blocks = new ArrayList<>();
        List<List<Span<T>>> batches = new ArrayList<>();
        List<Span<T>> batch = new ArrayList<>();
        int cost = 0;
        for (Span<T> span : spans) {
            if (span.words() > POINT_WORDS) {
                blocks.add(span);
                continue;
            }
            int each = limits.pointCost().applyAsInt(span.words());
            if (!batch.isEmpty() && cost + each > limits.maxPoints()) {
                batches.add(batch);
                batch = new ArrayList<>();
                cost = 0;
            }
            batch.add(span);
            cost += each;
        }
        if (!batch.isEmpty()) {
            batches.add(batch);
        }
        return new WordPlan<>(blocks, batches);
    }
}
