/*
 * Holds the planner's result as an immutable record. of() derives the summary totals from the
 * per-source entries and computes the digest, so both always agree with the list they were built
 * from. Each Source carries the source path, its status and reason, the resolved target identity
 * and the event counts. digest() hashes the request text plus one line per source, so a change in
 * any source's status, reason or alarm id gives a new digest.
 */
package com.rennerio.scadaops.kernel.migration.alarms;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The planner's review: the request, the per-source totals and status,
 * the predicted collisions, and a digest over the request and each
 * source's outcome.
 */
public record AlarmPlan(String planDigest, AlarmRequest request, List<AlarmPlan.Source> sources,
        AlarmPlan.Totals totals, Instant retainedFrom) {

    /**
     * Reason given to a source that resolved but has no events in the requested range.
     */
    public static final String NOT_IN_SOURCE = "NOT_IN_SOURCE";

    /** Several source alarms resolve to one target alarm. */
    public static final String SHARED_TARGET = "SHARED_TARGET";

    /**
     * READY and COLLISION transfer; UNRESOLVED covers every source with a reason, including shared
     * targets and missing events.
     */
    public enum Status { READY, COLLISION, UNRESOLVED }

    public record Source(String sourcePath, String tagPath, String sourceAlarm, Status status,
                         String reason, UUID signalId, UUID providerId,
                         String targetPath, UUID alarmId,
                         UUID definitionId, String targetAlarm,
                         String label, String priority, long events,
                         long actives, long clears, long acks, Instant first,
                         Instant last, long existing) {

        public Source {
            Objects.requireNonNull(sourcePath);
            Objects.requireNonNull(status);
        }

        /**
         * True for READY and COLLISION alike, so sources that collide are still transferred.
         */
        boolean transfers() {
            return status != Status.UNRESOLVED;
        }
    }

    public record Totals(int sources, int resolved, int unresolved, int collisions,
                         int transferred, long events) {
    }

    /**
     * sources is copied into an immutable list; a null list throws here.
     */
    public AlarmPlan {
        Objects.requireNonNull(planDigest);
        Objects.requireNonNull(request);
        sources = List.copyOf(sources);
        Objects.requireNonNull(totals);
    }

    /**
     * Counts only transferring sources as resolved, collisions and events. For example, five
     * sources with three READY, one COLLISION and one UNRESOLVED give resolved 4, unresolved 1,
     * collisions 1 and transferred 4.
     */
    static AlarmPlan of(AlarmRequest request, List<Source> sources, Instant retainedFrom) {
        int resolved = 0;
        int collisions = 0;
        long events = 0;
        for (Source source : sources) {
            if (source.transfers()) {
                resolved++;
                if (source.status() == Status.COLLISION) {
                    collisions++;
                }
                events += source.events();
            }
        }
        Totals totals = new Totals(sources.size(), resolved, sources.size() - resolved,
                collisions, resolved, events);
        return new AlarmPlan(digest(request, sources), request, sources, totals, retainedFrom);
    }

    List<Source> transferring() {
        List<Source> out = new ArrayList<>();
        for (Source source : sources) {
            if (source.transfers()) {
                out.add(source);
            }
        }
        return out;
    }

    /** The key that marks imports from one datasource. */
    static String sourceKey(UUID datasourceId) {
        // The datasource id with a fixed prefix, matched against earlier imports in the target.
        return "ignition:" + datasourceId;
    }

    /**
     * Source order matters, since lines are hashed in list order; null fields are appended as the
     * text null.
     */
    static String digest(AlarmRequest request, List<Source> sources) {
        StringBuilder text = new StringBuilder();
        text.append(request).append('\n');
        for (Source source : sources) {
            text.append(source.sourcePath()).append('|').append(source.status()).append('|')
                    .append(source.reason()).append('|').append(source.alarmId()).append('\n');
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8));
            // A 64-character lowercase hex string of the SHA-256 hash.
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }
}
