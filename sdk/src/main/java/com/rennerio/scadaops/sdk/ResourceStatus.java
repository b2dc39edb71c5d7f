/*
 * An immutable status report for one resource, checked on construction so every instance already
 * fits its limits. The message is optional and capped at 1024 chars. Metrics are copied and sorted
 * by name, capped in count, and restricted to a few value types.
 */
package com.rennerio.scadaops.sdk;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Current activation state supplied by the module responsible for a resource
 * type. {@link #metrics()} values are strings, booleans, longs, doubles or
 * instants.
 */
public record ResourceStatus(
        UUID resourceId,
        State state,
        String message,
        Instant since,
        Map<String, Object> metrics) {

    public static final int MAX_METRICS = 64;

    public enum State { STARTING, RUNNING, DEGRADED, FAILED, DISABLED, STOPPED, UNKNOWN }

    public ResourceStatus {
        Objects.requireNonNull(resourceId);
        Objects.requireNonNull(state);
        if (message != null && message.length() > 1024)
            throw new IllegalArgumentException("Status message too long");
        // The TreeMap copy orders metrics by name, so iteration order is stable whatever map the
        // caller passed. Null metrics become an empty map.
        metrics = metrics == null ? Map.of() : Collections.unmodifiableMap(new TreeMap<>(metrics));
        // The count is checked after copying: 64 metrics pass and 65 throw.
        if (metrics.size() > MAX_METRICS) throw new IllegalArgumentException("Too many status metrics");
        for (var entry : metrics.entrySet()) {
            // A name starts with a letter and has at most 64 chars of letters, digits, underscores
            // and dots. So cpu.load passes, while 1st or a-b throws.
            if (entry.getKey() == null || !entry.getKey().matches("[a-zA-Z][a-zA-Z0-9_.]{0,63}"))
                throw new IllegalArgumentException("Invalid status metric name");
            var value = entry.getValue();
            // Only these exact boxed types pass. 5L is accepted, but an Integer 5, a Float or a
            // null value throws. Text values are also capped at 1024 chars.
            if (!(value instanceof String) && !(value instanceof Boolean) && !(value instanceof Long)
                    && !(value instanceof Double) && !(value instanceof Instant))
                throw new IllegalArgumentException("Unsupported status metric value");
            if (value instanceof String text && text.length() > 1024)
                throw new IllegalArgumentException("Status metric text too long");
        }
    }
}
