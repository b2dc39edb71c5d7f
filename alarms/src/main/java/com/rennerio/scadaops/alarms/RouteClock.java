/*
 * Records the instant each alarm-to-pipeline route and each enabled pipeline was first seen. Later
 * occurrences can then be told apart from ones already active before a route existed. Each observe
 * pass adds clocks for new keys and drops clocks for keys no longer configured. covers compares an
 * occurrence's active time with the route clock, and falls back to the pipeline-wide clock when
 * the route has none.
 */
package com.rennerio.scadaops.alarms;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** When each {@code (alarm, pipeline)} route and each enabled pipeline was first observed. */
final class RouteClock {
    /**
     * Route keys are the alarm id, a slash and the pipeline id; enabled-pipeline keys are an
     * asterisk, a slash and the pipeline id.
     */
    private final Map<String, Instant> since = new ConcurrentHashMap<>();
    private volatile boolean primed;

    /** Routes and pipelines present at the first observation count as always existing
     *  ({@link Instant#MIN}); ones appearing later are stamped with {@code now}. */
    void observe(Map<UUID, List<UUID>> assigned, Collection<UUID> enabled, Instant now) {
        // The first pass stamps everything with Instant.MIN so every occurrence that already
        // exists is covered; putIfAbsent keeps the first stamp for keys already seen.
        Instant start = primed ? now : Instant.MIN;
        for (Map.Entry<UUID, List<UUID>> entry : assigned.entrySet()) {
            for (UUID pipeline : entry.getValue()) {
                since.putIfAbsent(entry.getKey() + "/" + pipeline, start);
            }
        }
        for (UUID pipeline : enabled) {
            since.putIfAbsent("*/" + pipeline, start);
        }
        // Routes and pipelines that no longer exist lose their clock.
        since.keySet().removeIf(key -> !current(key, assigned, enabled));
        primed = true;
    }

    private static boolean current(String key, Map<UUID, List<UUID>> assigned,
            Collection<UUID> enabled) {
        int slash = key.indexOf('/');
        UUID pipeline = UUID.fromString(key.substring(slash + 1));
        if (key.startsWith("*/")) {
            return enabled.contains(pipeline);
        }
        return assigned.getOrDefault(UUID.fromString(key.substring(0, slash)), List.of())
                .contains(pipeline);
    }

    /** True when an occurrence active since {@code activeTime} is not older than the route to
     *  {@code pipelineId}; with no clock or no active time it is always covered. */
    boolean covers(UUID alarmId, UUID pipelineId, Instant activeTime) {
        // Example: a route stamped at t=100 covers an occurrence active since t=100 or later, but
        // not one active since t=90.
        Instant from = since.get(alarmId + "/" + pipelineId);
        if (from == null) {
            from = since.get("*/" + pipelineId);
        }
        if (from == null || activeTime == null) {
            return true;
        }
        return !activeTime.isBefore(from);
    }
}
