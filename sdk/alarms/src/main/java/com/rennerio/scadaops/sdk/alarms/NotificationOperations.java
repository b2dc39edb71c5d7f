/*
 * Reports on notification handling: inspect explains one alarm occurrence with a Verdict, reasons,
 * the pipeline steps taken, the people considered, roster coverage and deliveries; channelHealth
 * gives per-profile success, failure and latency figures; reviews lists review actions on
 * deliveries; queue reports the sender backlog. The records copy their lists and maps into
 * immutable ones and require only a few identifying fields.
 */
package com.rennerio.scadaops.sdk.alarms;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Explanation, health, and queue inspection for alarm notifications.
 */
public interface NotificationOperations {
    NamespacedId SERVICE =
            new NamespacedId("com.rennerio.scadaops.alarms/notification-operations");
    int DEGRADED_AFTER = 3;

    /** Explains the notification handling of one alarm occurrence. */
    Inspection inspect(Invocation invocation, UUID alarmId, UUID occurrenceId);

    /** Summarizes the health of each channel. */
    List<ChannelHealth> channelHealth(Invocation invocation);

    /** Review history of the given deliveries. */
    List<Review> reviews(Invocation invocation, List<UUID> deliveryIds);

    /** Current sender backlog. */
    Queue queue(Invocation invocation);

    enum Verdict { NOTIFIED, CHANNEL_FAILURE, NO_RECIPIENTS, DROPPED_OUT, PENDING, NOT_ROUTED }

    record Step(UUID pipelineId, String pipeline, int stage, String block, String kind,
                Instant at, String outcome, String detail) {
        /**
         * Only kind is required; every other step field may be null.
         */
        public Step {
            Objects.requireNonNull(kind);
        }
    }

    record Person(UUID rosterId, String roster, String name, boolean onCall,
                  String channel, String outcome, String reason) {
        /**
         * Only name is required; roster, channel, outcome and reason may be null.
         */
        public Person {
            Objects.requireNonNull(name);
        }
    }

    record RosterCoverage(UUID rosterId, String roster, List<AlarmNotifications.CoverageSegment> segments) {
        /**
         * rosterId is required, and segments is copied, so a null list or a null segment throws.
         */
        public RosterCoverage {
            Objects.requireNonNull(rosterId);
            segments = List.copyOf(segments);
        }
    }

    record Inspection(UUID occurrenceId, UUID alarmId, String alarm, String sourcePath,
                      String state, Instant activeTime, Verdict verdict, String summary,
                      List<String> reasons, List<Step> path,
                      List<Person> people, List<RosterCoverage> coverage,
                      List<AlarmNotifications.Delivery> deliveries) {
        /**
         * Each list is copied immutably, so later edits by the caller don't show, and a null list
         * or null element throws NullPointerException; alarm, sourcePath, state and activeTime may
         * be null.
         */
        public Inspection {
            Objects.requireNonNull(occurrenceId);
            Objects.requireNonNull(verdict);
            Objects.requireNonNull(summary);
            reasons = List.copyOf(reasons);
            path = List.copyOf(path);
            people = List.copyOf(people);
            coverage = List.copyOf(coverage);
            deliveries = List.copyOf(deliveries);
        }
    }

    record ChannelHealth(UUID profileId, String profile, String channel, String state,
                         Instant lastSuccess, Instant lastFailure, String lastFailureReason,
                         Map<String, Long> lastHour, Map<String, Long> lastDay,
                         Long averageLatencyMillis, long receiptsPending, int failingSends) {
        /**
         * Map.copyOf rejects a null map, key or value; averageLatencyMillis is a boxed Long and so
         * may be null, unlike the primitive counters.
         */
        public ChannelHealth {
            Objects.requireNonNull(profileId);
            Objects.requireNonNull(state);
            lastHour = Map.copyOf(lastHour);
            lastDay = Map.copyOf(lastDay);
        }
    }

    record Review(UUID deliveryId, String action, String by, Instant at,
                  String note, UUID resendId) {
        public Review {
            Objects.requireNonNull(deliveryId);
            Objects.requireNonNull(action);
            Objects.requireNonNull(at);
        }
    }

    record Queue(long tokens, long entries, long attempts, long tracked, long limit) {
        /**
         * Sums tokens, entries and attempts, leaving out tracked and limit; tokens 2, entries 5
         * and attempts 1 give 8.
         */
        public long waiting() { return tokens + entries + attempts; }
    }
}
