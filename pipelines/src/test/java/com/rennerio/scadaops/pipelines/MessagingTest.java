/*
 * Checks that an MQTT trigger and a WRITE_MQTT stage work through a MessagingService offered by
 * another module. The fake service records each subscription's listener and every published
 * message. The test pushes one delivery through a listener and inspects what the pipeline
 * publishes. It then checks that an invalid topic filter is refused when the pipeline is saved.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.messaging.MessagingService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessagingTest {

    /**
     * %1$s is the connection id and %2$s the trigger's topic filter; the output topic is built
     * from payload.name.
     */
    static final String RELAY = """
            {"format":"graph","name":"relay","triggers":[{"id":"in","kind":"MQTT",
              "config":{"connectionId":"%1$s","topic":"%2$s"}}],
             "stages":[{"id":"t","kind":"TRANSFORM","config":{"fields":[{"path":"doubled","expression":"{payload.value} * 2"}]}},
              {"id":"out","kind":"WRITE_MQTT","config":{"connectionId":"%1$s","topic":"out/{payload.name}","delivery":"DIRECT"}}],
             "edges":[{"from":"in","to":"t"},{"from":"t","to":"out"}]}""";

    @Test
    void anMqttTriggerRunsThePipelineAndItsWriteStagePublishesThroughTheMqttModule(@TempDir Path dir) throws Exception {
        List<MessagingService.Listener> listeners = new CopyOnWriteArrayList<>();
        List<MessagingService.Message> published = new CopyOnWriteArrayList<>();
        // subscribe asserts the filter the trigger asked for, and its handle removes the listener
        // again on close.
        MessagingService mqtt = new MessagingService() {
            @Override public Handle subscribe(Invocation invocation, UUID connectionId, Subscription subscription,
                                              Listener listener) {
                assertEquals(List.of("plant/+/level"), subscription.filters());
                listeners.add(listener);
                return new Handle() {
                    @Override public boolean ended() { return false; }
                    @Override public String problem() { return null; }
                    @Override public void close() { listeners.remove(listener); }
                };
            }

            @Override public Receipt publish(Invocation invocation, UUID connectionId, Message message) {
                published.add(message);
                return new Receipt(message.destination(), null, null, Instant.now());
            }
        };
        try (Host host = new Host(dir)) {
            // Registered under the MQTT type with the MQTT use permission, which Host.find checks
            // against module.json.
            host.found.put(Messaging.MQTT, Map.entry(MessagingService.MQTT_USE, mqtt));
            UUID connection = UUID.randomUUID();
            host.save(RELAY.formatted(connection, "plant/+/level"));
            // The subscription is made by the module's own threads after save, so the test polls
            // for it.
            waitFor(() -> !listeners.isEmpty());
            // Traced: name p1 and value 21 give doubled 21 * 2 = 42 and the topic out/p1.
            listeners.getFirst().delivered(new MessagingService.Delivery("plant/a/level", null, null, null,
                    "{\"name\":\"p1\",\"value\":21}".getBytes(StandardCharsets.UTF_8), Map.of(), Instant.now(), 1,
                    false, () -> { }));
            waitFor(() -> !published.isEmpty());
            assertEquals("out/p1", published.getFirst().destination());
            String sent = new String(published.getFirst().payload(), StandardCharsets.UTF_8);
            // The published record also carries the topic the message arrived on.
            assertTrue(sent.contains("\"doubled\":42") && sent.contains("\"topic\":\"plant/a/level\""), sent);

            // A topic filter with # before its last level is refused when the pipeline is saved.
            Failure bad = assertThrows(Failure.class, () -> host.save(RELAY.formatted(connection, "plant/#/level")));
            assertEquals(Failure.Code.INVALID_CONFIGURATION, bad.code());
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms until the condition holds, failing after 5 s measured on the monotonic
        // nanoTime clock.
        long until = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > until) throw new AssertionError("not reached in 5 s");
            Thread.sleep(20);
        }
    }
}
