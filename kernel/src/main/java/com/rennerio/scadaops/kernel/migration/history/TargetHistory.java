/*
 * The interface is the write side of a history transfer. A caller hands a batch of Points to write
 * and gets back a Written tally of rows admitted, rows already present and rows refused. It can
 * ask refusal first to learn whether a signal takes rows at all, and it reads rows back over a
 * time range with window. Each result record copies its list, so the result can't be changed
 * through the list it was built from.
 */
package com.rennerio.scadaops.kernel.migration.history;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.data.Quality;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The destination of a history transfer: writes rows and reads them back.
 */
public interface TargetHistory {

    /** One resolved row for a signal. */
    record Point(
            UUID signal,
            Instant time,
            JsonNode value,
            Quality.Severity severity) {
        /**
         * Every field is required, so a null in any of them throws NullPointerException at
         * construction.
         */
        public Point {
            Objects.requireNonNull(signal);
            Objects.requireNonNull(time);
            Objects.requireNonNull(value);
            Objects.requireNonNull(severity);
        }
    }

    /**
     * What a batch left behind: rows recorded now, rows already present, and rows
     * refused outright.
     */
    record Written(int admitted, int duplicates, List<Rejection> rejected) {
        public Written {
            // List.copyOf throws on a null list or a null element, so a writer must always pass a
            // list, even an empty one.
            rejected = List.copyOf(rejected);
        }
    }

    record Rejection(UUID signal, Instant time, String code, String message) {}

    /** Writes a batch of rows. */
    Written write(List<Point> points);

    /**
     * Why {@code signal} cannot receive rows, or null when it can.
     */
    default String refusal(UUID signal) {
        // By default every signal accepts rows, and an implementation overrides this to return a
        // reason.
        return null;
    }

    /** Reads the target back over the given window. */
    Window window(UUID signal, Instant from, Instant to);

    /** The rows read back, whether they are raw, and their count. */
    record Window(boolean raw, List<Point> points, long count) {
        public Window {
            // The copy is unmodifiable, and points must be non-null with no null elements.
            points = List.copyOf(points);
        }
    }
}
