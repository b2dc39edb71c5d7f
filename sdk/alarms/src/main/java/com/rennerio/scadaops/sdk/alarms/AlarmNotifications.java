/*
 * Declares the alarm notifications service. Implementations must resolve and act on acceptance
 * tokens, list recent deliveries and send test deliveries. Notices, callbacks, delivery search and
 * coverage are optional: their default methods throw Failure with UNSUPPORTED, and channels
 * defaults to an empty list. The nested records check their own inputs when constructed, so a
 * value that reaches an implementation already meets the length, range and null rules below.
 */
package com.rennerio.scadaops.sdk.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The alarm notifications service.
 */
public interface AlarmNotifications {
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.alarms/notifications");

    /** Maximum acceptance token length. */
    int MAX_TOKEN = 1024;

    /** Maximum notice subject length. */
    int MAX_SUBJECT = 256;
    /** Maximum notice text length. */
    int MAX_TEXT = 16384;
    /** Maximum callback body length in bytes. */
    int MAX_CALLBACK_BYTES = 64 * 1024;
    /** Maximum delivery search page size. */
    int MAX_SEARCH = 500;

    /**
     * A resolved acceptance link.
     */
    record LinkTarget(
            UUID alarmId,
            UUID occurrenceId,
            String sourcePath,
            String name,
            AlarmPriority priority,
            AlarmState state,
            Instant activeTime,
            String contact,
            Instant expires) {
        /**
         * The state and active time may be null, while the contact and expiry are required.
         */
        public LinkTarget {
            Objects.requireNonNull(alarmId);
            Objects.requireNonNull(occurrenceId);
            Objects.requireNonNull(sourcePath);
            Objects.requireNonNull(name);
            Objects.requireNonNull(priority);
            Objects.requireNonNull(contact);
            Objects.requireNonNull(expires);
        }
    }

    /** One delivery history entry. */
    record Delivery(
            Instant time,
            UUID pipelineId,
            String pipeline,
            UUID occurrenceId,
            String alarm,
            int stage,
            String channel,
            String to,
            String outcome,
            String detail,
            UUID id,
            String receipt,
            Instant receiptTime,
            String block) {
        /**
         * Only time and outcome are required, and every other field may be null.
         */
        public Delivery {
            Objects.requireNonNull(time);
            Objects.requireNonNull(outcome);
        }

        public Delivery(
                Instant time,
                UUID pipelineId,
                String pipeline,
                UUID occurrenceId,
                String alarm,
                int stage,
                String channel,
                String to,
                String outcome,
                String detail,
                UUID id,
                String receipt,
                Instant receiptTime) {
            // Leaves the last field, block, null.
            this(time, pipelineId, pipeline, occurrenceId, alarm, stage, channel, to, outcome, detail, id, receipt, receiptTime, null);
        }

        public Delivery(
                Instant time,
                UUID pipelineId,
                String pipeline,
                UUID occurrenceId,
                String alarm,
                int stage,
                String channel,
                String to,
                String outcome,
                String detail) {
            // Leaves id, receipt, receipt time and block null.
            this(time, pipelineId, pipeline, occurrenceId, alarm, stage, channel, to, outcome, detail, null, null, null, null);
        }
    }

    /** One operator-composed notice for a roster. */
    record Notice(UUID profileId, UUID rosterId, String subject, String text, String reference, int stage) {
        /**
         * The subject must be non-blank and at most MAX_SUBJECT characters. The text may be empty
         * but not null and is at most MAX_TEXT characters. The stage runs from 1 to 5 inclusive,
         * so 0 and 6 fail.
         */
        public Notice {
            Objects.requireNonNull(profileId);
            Objects.requireNonNull(rosterId);
            if (subject == null || subject.isBlank() || subject.length() > MAX_SUBJECT) {
                throw new IllegalArgumentException("Notice subject must be 1 to 256 characters");
            }
            if (text == null || text.length() > MAX_TEXT) {
                throw new IllegalArgumentException("Notice text must be at most 16384 characters");
            }
            Objects.requireNonNull(reference);
            if (stage < 1 || stage > 5) throw new IllegalArgumentException("Stage must be 1 to 5");
        }
    }

    /** Resolve an acceptance token. */
    LinkTarget inspect(Invocation invocation, String token);

    /** Acknowledge the alarm an acceptance token designates. */
    AlarmAction.Result acknowledge(Invocation invocation, String token);

    /** Recent delivery history. */
    List<Delivery> deliveries(Invocation invocation, int limit);

    /** Send a test delivery through the given pipeline. */
    Delivery test(Invocation invocation, UUID pipelineId, String to);

    /** Send one operator-composed notice. */
    default List<Delivery> notify(Invocation invocation, Notice notice) {
        // Implementations that do not override this reject every notice.
        throw new Failure(Failure.Code.UNSUPPORTED, "Notices are not supported");
    }

    /** One callback to forward. */
    record Callback(UUID profileId, String kind, String url, Map<String, List<String>> headers, byte[] body) {
        /**
         * The body is defaulted before its size is checked, so null becomes an empty array and
         * passes. 65536 bytes is accepted and 65537 is rejected. Map.copyOf rejects null header
         * names and lists.
         */
        public Callback {
            Objects.requireNonNull(profileId);
            Objects.requireNonNull(kind);
            Objects.requireNonNull(url);
            headers = headers == null ? Map.of() : Map.copyOf(headers);
            // The copy keeps the stored bytes separate from the caller's array.
            body = body == null ? new byte[0] : body.clone();
            if (body.length > MAX_CALLBACK_BYTES) {
                throw new IllegalArgumentException("Callback body is larger than 64 KiB");
            }
        }

        @Override
        public byte[] body() {
            // Returns a new copy each time, so callers cannot change the stored body.
            return body.clone();
        }
    }

    /** The response to a forwarded callback. */
    record CallbackReply(int status, String contentType, String body) {
        /**
         * The status must be 200 to 599, so 100 and 600 fail. A null content type becomes
         * "text/plain" and a null body becomes "".
         */
        public CallbackReply(int status, String contentType, String body) {
            if (status < 200 || status > 599) throw new IllegalArgumentException("Invalid HTTP status");
            contentType = contentType == null ? "text/plain" : contentType;
            body = body == null ? "" : body;
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** Forward a callback to the implementation. */
    default CallbackReply callback(Invocation invocation, Callback callback) {
        // Implementations that do not override this reject every callback.
        throw new Failure(Failure.Code.UNSUPPORTED, "Callbacks are not supported");
    }

    /** Bounded delivery-history search criteria. */
    record DeliveryQuery(
            Instant from, Instant to, String channel, String outcome, String reference, UUID pipelineId, String cursor, int limit) {
        public DeliveryQuery(
                Instant from,
                Instant to,
                String channel,
                String outcome,
                String reference,
                UUID pipelineId,
                String cursor,
                int limit) {
            // Only the limit is checked, from 1 to MAX_SEARCH, so 0 and 501 fail. Every filter and
            // the cursor may be null.
            if (limit < 1 || limit > MAX_SEARCH) throw new IllegalArgumentException("Limit must be 1 to " + MAX_SEARCH);
            this.from = from;
            this.to = to;
            this.channel = channel;
            this.outcome = outcome;
            this.reference = reference;
            this.pipelineId = pipelineId;
            this.cursor = cursor;
            this.limit = limit;
        }
    }

    /** One delivery history page and its continuation cursor. */
    record DeliveryPage(List<Delivery> items, String nextCursor) {
        public DeliveryPage {
            // List.copyOf throws on a null list or a null item, and the page never reflects later
            // changes to the source list.
            items = List.copyOf(items);
        }
    }

    /** Search delivery history. */
    default DeliveryPage search(Invocation invocation, DeliveryQuery query) {
        // Implementations that do not override this reject every search.
        throw new Failure(Failure.Code.UNSUPPORTED, "Delivery search is not supported");
    }

    /** The widest coverage window. */
    java.time.Duration MAX_COVERAGE = java.time.Duration.ofDays(62);

    /**
     * One coverage segment for a roster.
     */
    record CoverageSegment(Instant from, Instant to, List<String> contacts, String why) {
        public CoverageSegment {
            Objects.requireNonNull(from);
            Objects.requireNonNull(to);
            // The bounds are required, contacts become an immutable copy (a null list or a null
            // contact throws), and why may be null.
            contacts = List.copyOf(contacts);
        }
    }

    /** Resolve a roster's coverage between two instants. */
    default List<CoverageSegment> coverage(Invocation invocation, UUID rosterId, Instant from, Instant to) {
        // Implementations that do not override this reject every coverage request.
        throw new Failure(Failure.Code.UNSUPPORTED, "Coverage is not supported");
    }

    /** The registered channel types. */
    default List<NotificationChannelType.Descriptor> channels(Invocation invocation) {
        // Reports no channel types unless overridden.
        return List.of();
    }
}
