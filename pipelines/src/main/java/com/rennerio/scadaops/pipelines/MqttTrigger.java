/*
 * Validates an MQTT trigger's configuration and turns the messages of its subscription into plain
 * event maps. Spec.parse reads and bounds the configuration once, and subscription builds what the
 * trigger subscribes with. events converts each drained batch, collecting rendering failures and
 * drop counts as error text instead of failing the whole batch.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.messaging.MessagingService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The MQTT message trigger: a subscription to one topic filter through an MQTT connection, its messages turned
 * into trigger events. The subscription uses the connection's own credentials.
 */
final class MqttTrigger {

    private MqttTrigger() {
    }

    /** Default broker-side session expiry of a persistent session, in seconds. */
    static final int DEFAULT_SESSION_EXPIRY_SECONDS = 3600;

    /** The session expiry bounds the configuration may name, in seconds. */
    static final int MIN_SESSION_EXPIRY_SECONDS = 60;

    /**
     * 604800 seconds is seven days, the longest expiry parse lets through.
     */
    static final int MAX_SESSION_EXPIRY_SECONDS = 604_800;

    /**
     * A parsed MQTT trigger configuration.
     *
     * @param connection             the MQTT connection to subscribe through, by id or name
     * @param topic                  the topic filter, validated against the MQTT filter grammar
     * @param qos                    the requested QoS (0 or 1, defaults to 1)
     * @param payload                how the message payload renders into the event (defaults to JSON)
     * @param password               whether a password secret was configured (it is ignored)
     * @param persistentSession      whether the subscription asks for a persistent session
     * @param sessionExpirySeconds   the persistent session's expiry (defaulted and bounded)
     */
    static record Spec(String connection, String topic, int qos, Messaging.Payload payload, boolean password,
            boolean persistentSession, int sessionExpirySeconds) implements TriggerSpec.Options {

        /** Parses and normalizes one MQTT trigger configuration. */
        static Spec parse(Cfg c) {
            String connection = c.required("connectionId", 256);
            String topic = c.required("topic", 1024);
            String problem = MqttTrigger.filterProblem(topic);
            if (problem != null) {
                throw c.bad("topic", problem);
            }
            int qos = (int) c.integer("qos", 1L, 0L, 1L);
            Messaging.Payload payload =
                    Messaging.Payload.valueOf(c.choice("payload", "JSON", "JSON", "TEXT", "BASE64"));
            // Only whether a passwordSecretId was given is kept; the secret is never read, and its
            // presence only raises the warning below.
            boolean password = c.uuid("passwordSecretId") != null;
            boolean persistentSession = c.bool("persistentSession", false);
            // The expiry is parsed and bounded even when persistentSession is false, where
            // subscription never uses it.
            int sessionExpirySeconds = (int) c.integer("sessionExpirySeconds", DEFAULT_SESSION_EXPIRY_SECONDS,
                    MIN_SESSION_EXPIRY_SECONDS, MAX_SESSION_EXPIRY_SECONDS);
            return new Spec(connection, topic, qos, payload, password, persistentSession, sessionExpirySeconds);
        }

        @Override
        public Map<String, String> warnings() {
            if (!password) {
                return Map.of();
            }
            return Map.of("passwordSecretId",
                    "is ignored: the trigger subscribes through the MQTT connection, with its credentials");
        }

        /**
         * The subscription the trigger runs: the topic at the configured QoS, turned into a persistent session
         * keyed by the pipeline and trigger when one is asked for.
         */
        MessagingService.Subscription subscription(UUID pipelineId, String triggerId) {
            // The plain subscription carries the single topic filter and the boxed QoS; its other
            // arguments are the same for every MQTT trigger.
            MessagingService.Subscription plain = new MessagingService.Subscription(List.of(topic), false,
                    Integer.valueOf(qos), null, false, 10000);
            // The configured expiry reaches only the persistent form, so it has no effect on a
            // plain subscription.
            return persistentSession
                    ? plain.persistentSession(EventTriggers.key(pipelineId, triggerId), sessionExpirySeconds)
                    : plain;
        }
    }

    /**
     * The validation the MQTT filter grammar requires of one filter at configuration time: non-empty, no NUL
     * character, and the wildcards only as whole levels (# the last level only). Returns the problem, or
     * {@code null} when the filter is valid.
     */
    static String filterProblem(String filter) {
        if (filter.isEmpty()) {
            return "is empty";
        }
        if (filter.indexOf('\0') >= 0) {
            return "contains a NUL character";
        }
        // The -1 limit keeps trailing empty levels, so a/b/ splits into a, b and an empty level;
        // empty levels pass anywhere.
        String[] levels = filter.split("/", -1);
        for (int i = 0; i < levels.length; i++) {
            String level = levels[i];
            // sport/# and a lone # pass; sport/#/x and sport# fail.
            if (level.contains("#") && !(level.equals("#") && i == levels.length - 1)) {
                return "uses # other than as the whole last level";
            }
            // +/x and a/+/b pass; a+/x fails.
            if (level.contains("+") && !level.equals("+")) {
                return "uses + other than as a whole level";
            }
        }
        return null;
    }

    /** The fixed event one delivery becomes, its payload rendered per the declared representation. */
    static Map<String, Object> event(MessagingService.Delivery delivery, Messaging.Payload payload) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("topic", delivery.destination());
        event.put("payload", Messaging.value(delivery.payload(), payload));
        // A missing QoS is reported as 0, and BigDecimal keeps it numeric in the event.
        event.put("qos", BigDecimal.valueOf(delivery.qos() == null ? 0 : delivery.qos()));
        event.put("retained", delivery.retained());
        event.put("time", delivery.timestamp().toString());
        return event;
    }

    /**
     * Converts a drained batch into events; payloads that fail to render and messages the module dropped are
     * reported as errors.
     */
    static List<Object> events(EventTriggers.Batch batch, Spec spec, List<String> errors) {
        List<Object> events = new ArrayList<>();
        for (MessagingService.Delivery delivery : batch.deliveries()) {
            // A message whose payload cannot be rendered is left out and reported while the rest
            // still become events; only the JSON representation can throw here.
            try {
                events.add(event(delivery, spec.payload()));
            } catch (IllegalArgumentException invalid) {
                errors.add("the message on topic '" + delivery.destination()
                        + "' is not valid JSON: " + invalid.getMessage());
            }
        }
        // Drops are reported once per batch as a count, not per message.
        if (batch.dropped() > 0) {
            errors.add(batch.dropped() + " messages dropped: the inbox was full or they were larger than "
                    + "1048576 bytes");
        }
        return events;
    }

}
