/*
 * Reads a Kafka trigger's configuration into a Spec, turns that Spec into a messaging
 * subscription, and maps each delivered record to an event map. Spec.parse checks every field
 * through Cfg and throws Cfg's error for the first bad one. subscription and group then derive the
 * consumer settings from the parsed values. events walks a tailed batch and calls event once per
 * delivery with the Spec's payload mode. It collects per-record failures and dropped-record counts
 * into the caller's errors list instead of throwing.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.messaging.MessagingService;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** The Kafka trigger: the spec parsing and the record-to-event mapping. */
final class KafkaTrigger {
    /**
     * Used when maxBatch is not configured; parse accepts values from 1 to 1000.
     */
    static final int DEFAULT_BATCH = 100;

    private KafkaTrigger() {}

    /** A Kafka topic name; "." and ".." are rejected separately below. */
    static final Pattern TOPIC = Pattern.compile("[A-Za-z0-9._-]{1,249}");

    record Spec(String connection, List<String> topics, String pattern, String group,
            boolean fromBeginning, Messaging.Payload payload, int maxBatch)
            implements TriggerSpec.Options {

        static Spec parse(Cfg c) {
            String connection = c.required("connectionId", 256);
            List<String> topics = c.strings("topics", 64, 249);
            String pattern = c.string("topicPattern", null, 1024);
            // Exactly one of topics and topicPattern must be given. With no topics and no pattern
            // both sides are true, with both given both sides are false, and either case throws.
            if (topics.isEmpty() == (pattern == null)) throw c.bad("topics",
                    "name topics, or set topicPattern instead");
            for (String topic : topics)
                if (!TOPIC.matcher(topic).matches() || topic.equals(".") || topic.equals(".."))
                    throw c.bad("topics", "'" + topic + "' is not a Kafka topic name");
            // Rejects duplicates by comparing the distinct count with the size, e.g. [a, b, a]
            // gives 2 against 3.
            if (topics.stream().distinct().count() != topics.size())
                throw c.bad("topics", "names a topic twice");
            if (pattern != null) {
                try {
                    // Compiled only to validate it; the pattern string itself is what goes into
                    // the subscription.
                    Pattern.compile(pattern);
                } catch (PatternSyntaxException invalid) {
                    throw c.bad("topicPattern", "is not a regular expression: "
                            + invalid.getDescription());
                }
            }
            String group = c.string("group", null, 255);
            if (group != null && group.isBlank()) throw c.bad("group", "is blank");
            boolean fromBeginning = c.bool("fromBeginning", false);
            Messaging.Payload payload = Messaging.Payload.valueOf(
                    c.choice("payload", "JSON", "JSON", "TEXT", "BASE64"));
            int maxBatch = (int) c.integer("maxBatch", DEFAULT_BATCH, 1, 1000);
            return new Spec(connection, topics, pattern, group, fromBeginning, payload, maxBatch);
        }

        /** The group the consumer commits under: the configured one, or one derived from
         * the pipeline id. */
        String group(UUID pipelineId) {
            // With no configured group each pipeline gets its own, e.g. scadaops- followed by the
            // pipeline's UUID.
            return group != null ? group : "scadaops-" + pipelineId;
        }

        MessagingService.Subscription subscription(UUID pipelineId) {
            // A pattern subscribes by its single regular expression, which the second argument
            // flags as a pattern; otherwise the topic names are the filters.
            List<String> filters = pattern != null ? List.of(pattern) : topics;
            return new MessagingService.Subscription(
                    filters, pattern != null, null, group(pipelineId), fromBeginning, 1000);
        }
    }

    static Map<String, Object> event(MessagingService.Delivery delivery, Messaging.Payload payload) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("topic", delivery.destination());
        // Partition and offset become BigDecimal when present and stay null when the delivery
        // lacks them; the key is decoded as UTF-8 text.
        event.put("partition", delivery.partition() == null ? null
                : BigDecimal.valueOf(delivery.partition()));
        event.put("offset", delivery.offset() == null ? null
                : BigDecimal.valueOf(delivery.offset()));
        event.put("key", delivery.key() == null ? null
                : new String(delivery.key(), StandardCharsets.UTF_8));
        event.put("payload", Messaging.value(delivery.payload(), payload));
        // Headers go into a new map, so the event does not share the delivery's map.
        event.put("headers", new LinkedHashMap<>(delivery.headers()));
        event.put("timestamp", delivery.timestamp().toString());
        return event;
    }

    /** The events of a tailed batch. A record that will not parse is skipped and reported
     * in {@code errors}, as are dropped records. */
    static List<Object> events(EventTriggers.Batch batch, Spec spec, List<String> errors) {
        List<Object> events = new ArrayList<>();
        for (MessagingService.Delivery delivery : batch.deliveries()) {
            try {
                events.add(KafkaTrigger.event(delivery, spec.payload()));
            } catch (IllegalArgumentException invalid) {
                errors.add("the record at " + delivery.destination()
                        + "/" + delivery.partition() + "@" + delivery.offset()
                        + " is not valid JSON: " + invalid.getMessage());
            }
        }
        // Dropped records are reported only as one count per batch.
        if (batch.dropped() > 0)
            errors.add(batch.dropped() + " records dropped: they were larger than "
                    + 1048576 + " bytes");
        return events;
    }
}
