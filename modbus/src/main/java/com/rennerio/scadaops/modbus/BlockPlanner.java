/*
 * Groups items by station and area, sorts each group by start then length, and makes one forward
 * pass per group. The pass grows the current block while the next item starts within maxGap of the
 * block's end, the widened span stays under the area's cap, and no same-station, same-area barrier
 * overlaps that span; otherwise it closes the block and opens a new one at that item. bisect
 * splits a block's item list in two and cover rebuilds a tight block around any such list. Every
 * method is static and no state is shared between calls.
 */
package com.rennerio.scadaops.modbus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Coalesces individual variables into Modbus block reads: per station and per area, ordered by
 * address, adjacent or slightly-gapped items merge into one block as long as the span stays
 * within the configured maximum. A failed block can be split with {@link #bisect}.
 */
public final class BlockPlanner {

    private BlockPlanner() {}

    /** Per-area span limits. */
    public record Limits(int maxRegisters, int maxBits, int maxGap) {
        public Limits {
            // The caps of 125 registers and 2000 bits equal the Modbus per-request read quantities
            // for register and bit functions.
            if (maxRegisters < 1 || maxRegisters > 125) throw new IllegalArgumentException("maxRegisters must be 1..125");
            if (maxBits < 1 || maxBits > 2000) throw new IllegalArgumentException("maxBits must be 1..2000");
            if (maxGap < 0 || maxGap > 2000) throw new IllegalArgumentException("maxGap must be 0..2000");
        }

        /**
         * Coils and discrete inputs are capped by maxBits and the register areas by maxRegisters.
         */
        int max(ModbusAddress.Area area) {
            return area.bits() ? maxBits : maxRegisters;
        }

        public static final Limits DEFAULT = new Limits(125, 2000, 16);
    }

    /** One subscribed variable to poll, with an opaque tag for the caller. */
    public record Item<T>(int unit, ModbusAddress.Area area, int start, int length, T tag) {
        public Item {
            Objects.requireNonNull(area);
            // Spans are half-open, so start 65530 with length 6 ends at 65536 and passes, while
            // length 7 fails.
            if (start < 0 || length < 1 || start + length > 65536) {
                throw new IllegalArgumentException("Item span outside 0..65535");
            }
        }

        /**
         * Exclusive end; the planner compares it with block ends and with barrier starts.
         */
        int end() {
            return start + length;
        }
    }

    /** A block read covering the items; {@code length} may include swallowed gaps. */
    public record Block<T>(int unit, ModbusAddress.Area area, int start, int length, List<Item<T>> items) {
        public Block {
            // Holds an unmodifiable copy, so later changes to the passed list do not reach the
            // block.
            items = List.copyOf(items);
        }
    }

    public static <T> List<Block<T>> plan(Collection<Item<T>> items, Limits limits) {
        return plan(items, limits, List.of());
    }

    /**
     * Plans block reads, never letting a block's span grow over a {@code barriers} item on the
     * same station and area.
     */
    public static <T> List<Block<T>> plan(Collection<Item<T>> items, Limits limits,
            Collection<? extends Item<?>> barriers) {
        // Keys are the unit and the area ordinal joined by a slash, and the TreeMap orders them as
        // strings, so unit 10 comes out before unit 2.
        Map<String, List<Item<T>>> groups = new TreeMap<>();
        for (Item<T> item : items) {
            groups.computeIfAbsent(item.unit() + "/" + item.area().ordinal(), k -> new ArrayList<>()).add(item);
        }
        List<Block<T>> blocks = new ArrayList<>();
        for (List<Item<T>> group : groups.values()) {
            // Sorting by start, then shorter first, is what lets a single pass work; an
            // overlapping or nested item fits because end only ever grows through max.
            group.sort(Comparator.comparingInt(Item<T>::start).thenComparingInt(Item<T>::length));
            int max = limits.max(group.get(0).area());
            List<Item<T>> current = new ArrayList<>();
            // These zeros are never read, because start and end are set by the first item before
            // anything checks fits.
            int start = 0;
            int end = 0;
            for (Item<T> item : group) {
                // With maxGap 16 and a block at [0,10), an item at 20 of length 5 has gap 10 and
                // span 25, so it joins and end becomes 25; an item at 42 then has gap 17 and opens
                // a new block. A barrier is tested against the widened span, so one sitting in the
                // gap also stops the merge. An item that itself overlaps a barrier still starts
                // its own block, since barriers are checked only when joining.
                boolean fits = !current.isEmpty()
                        && item.start() - end <= limits.maxGap()
                        && Math.max(end, item.end()) - start <= max
                        && !blocked(barriers, item, start, Math.max(end, item.end()));
                if (fits) {
                    current.add(item);
                    end = Math.max(end, item.end());
                } else {
                    if (!current.isEmpty()) {
                        blocks.add(block(current, start, end));
                    }
                    current = new ArrayList<>(List.of(item));
                    start = item.start();
                    end = item.end();
                }
            }
            if (!current.isEmpty()) {
                blocks.add(block(current, start, end));
            }
        }
        return List.copyOf(blocks);
    }

    /** True if any barrier item on the same station/area overlaps {@code [start, end)}. */
    private static boolean blocked(Collection<? extends Item<?>> barriers, Item<?> item, int start, int end) {
        // Every barrier is scanned for every candidate item, so cost grows with items times
        // barriers.
        for (Item<?> b : barriers) {
            if (b.unit() != item.unit() || b.area() != item.area()) {
                continue;
            }
            // This is a half-open overlap test: ranges that only touch at an edge do not count.
            if (b.start() < end && b.end() > start) {
                return true;
            }
        }
        return false;
    }

    /** Splits a failed block's items into two halves for a second attempt. */
    public static <T> List<List<Item<T>>> bisect(List<Item<T>> items) {
        if (items.size() < 2) {
            throw new IllegalArgumentException("Cannot bisect a single item");
        }
        // An odd size puts the extra item in the second half (5 items give 2 and 3), and the order
        // of the items is kept.
        int half = items.size() / 2;
        return List.of(List.copyOf(items.subList(0, half)), List.copyOf(items.subList(half, items.size())));
    }

    /** The smallest single block read covering exactly this group of items. */
    public static <T> Block<T> cover(List<Item<T>> items) {
        // Start and end are the minimum start and maximum end, so items [4,6) and [10,12) give
        // start 4 and length 8. An empty list reaches items.get(0) and throws.
        int start = Integer.MAX_VALUE;
        int end = 0;
        for (Item<T> item : items) {
            start = Math.min(start, item.start());
            end = Math.max(end, item.end());
        }
        // The unit and area come from the first item alone.
        Item<T> first = items.get(0);
        return new Block<>(first.unit(), first.area(), start, end - start, items);
    }

    /**
     * Unlike cover, this uses the start and end the planning pass already tracked.
     */
    private static <T> Block<T> block(List<Item<T>> items, int start, int end) {
        Item<T> first = items.get(0);
        return new Block<>(first.unit(), first.area(), start, end - start, items);
    }
}
