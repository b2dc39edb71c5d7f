/*
 * Unit tests for the rules the MQTT jobs rest on, each called directly with no broker. One test
 * encodes and decodes Sparkplug payloads and checks exact bytes and the refusal of truncated
 * input. Another checks topic filter matching, path globs, relative paths and template and
 * publish-topic checks. Two tests check a queue's keep-latest and overflow behaviour, once across
 * a reopened SQLite file and once for both queue kinds side by side. The last checks strict
 * conversion of text and numbers and the JSON rendering of values.
 */
package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.mqtt.SparkplugCodec.DataSet;
import com.rennerio.scadaops.mqtt.SparkplugCodec.Metric;
import com.rennerio.scadaops.mqtt.SparkplugCodec.Payload;
import com.rennerio.scadaops.mqtt.SparkplugCodec.Template;
import com.rennerio.scadaops.mqtt.SparkplugCodec.Value;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.data.TypedValue.Kind;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the MQTT jobs rest on: the Sparkplug wire format, topic matching, the durable queue and value reading. */
class MqttRulesTest {

    @Test
    void sparkplugPayloadsUseTheSchemaFieldNumbersAndRefuseTruncatedBytes() {
        // timestamp 1, metric {name "a", int_value 10}, seq 2 in protobuf wire format.
        Metric a = new Metric("a", null, null, null, false, false, false, null, null, new Value(10, 10));
        // The exact hex pins field numbers and wire types, so any change in encoding order or tags
        // shows up here.
        byte[] wire = SparkplugCodec.encode(new Payload(1L, List.of(a), 2L));
        assertEquals("080112050a0161500a1802", HexFormat.of().formatHex(wire));

        // Template with one nested metric, one raw parameter and a template reference, used as the
        // value of metric u.
        Template udt = new Template("v1", List.of(new Metric("t/x", null, null, 10, false, false, false, null, null,
                new Value(13, 2.5))), List.of(new byte[] {0x0a, 0x01, 0x70}), "Pump", false);
        // A one-row dataset with two columns, its types given as numbers per column.
        DataSet table = new DataSet(List.of("n", "ok"), List.of(3, 11),
                List.of(List.of(new Value(1, -4), new Value(5, true))));
        // Round-trips a payload with a template, a historical dataset and a float metric, plus
        // alias, timestamp and a quality property on u.
        Payload p = SparkplugCodec.decode(SparkplugCodec.encode(new Payload(7L, List.of(
                new Metric("u", 3L, 9L, 19, false, false, false, null, SparkplugValues.qualityProperty(64), new Value(18, udt)),
                new Metric("d", null, null, 16, true, false, false, null, null, new Value(17, table)),
                new Metric("f", null, null, 9, false, false, false, null, null, new Value(12, 1.5f))), null)));
        Template back = (Template) p.metrics().get(0).value().value();
        assertEquals(3L, p.metrics().get(0).alias());
        assertEquals("Pump", back.templateRef());
        assertEquals(2.5, back.metrics().get(0).value().value());
        assertEquals(1, back.parameters().size());
        assertEquals(64, p.metrics().get(0).properties().get(SparkplugValues.QUALITY).value().value());
        DataSet t = (DataSet) p.metrics().get(1).value().value();
        assertEquals(List.of(3, 11), t.types());
        assertEquals(List.of(new Value(1, -4), new Value(5, true)), t.rows().get(0));
        assertTrue(p.metrics().get(1).historical());
        assertEquals(1.5f, p.metrics().get(2).value().value());
        // Converts the dataset into a STRUCT: column names as strings, the types as their kind
        // names, and each row as an ARRAY of typed cells.
        assertEquals(new TypedValue(Kind.STRUCT, Map.of("columns", new TypedValue(Kind.ARRAY, List.of(
                        new TypedValue(Kind.STRING, "n"), new TypedValue(Kind.STRING, "ok"))),
                "types", new TypedValue(Kind.ARRAY, List.of(new TypedValue(Kind.STRING, "INT32"),
                        new TypedValue(Kind.STRING, "BOOLEAN"))),
                "rows", new TypedValue(Kind.ARRAY, List.of(new TypedValue(Kind.ARRAY, List.of(
                        new TypedValue(Kind.INT32, java.math.BigInteger.valueOf(-4)), new TypedValue(Kind.BOOLEAN, true))))))),
                SparkplugValues.struct(t));

        // Dropping the last three bytes cuts a field short, which decode must refuse.
        assertThrows(IllegalArgumentException.class,
                () -> SparkplugCodec.decode(java.util.Arrays.copyOf(wire, wire.length - 3)));
    }

    @Test
    void topicFiltersGlobsAndTemplates() {
        assertTrue(Topics.matches("a/+/c", "a/b/c"));
        // "#" also matches its parent level, so "a/#" matches "a".
        assertTrue(Topics.matches("a/#", "a"));
        assertFalse(Topics.matches("a/+", "a/b/c"));
        // A leading "#" must not match topics that begin with "$".
        assertFalse(Topics.matches("#", "$SYS/load"));
        assertTrue(Topics.glob("**/Speed").matcher("Line1/M2/Speed").matches());
        assertTrue(Topics.glob("**/Speed").matcher("Speed").matches());
        assertFalse(Topics.glob("Line1/*").matcher("Line1/M2/Speed").matches());
        // Slashes around the prefix are ignored; a prefix matching only part of a segment, as
        // "Line1" against "Line10", gives null.
        assertEquals("M2/Speed", Topics.relative("/Line1/", "Line1/M2/Speed"));
        assertEquals(null, Topics.relative("Line1", "Line10/Speed"));
        assertThrows(IllegalArgumentException.class, () -> Topics.checkTemplate("plant/{name}"));
        assertThrows(IllegalArgumentException.class, () -> Topics.checkPublishTopic("plant/+/speed"));
    }

    @Test
    void sqliteQueueKeepsLatestPerTopicRefusesOverflowAndSurvivesReopen() throws Exception {
        Path file = Files.createTempDirectory("queue").resolve("p.db");
        // Limits of two messages and 1 MiB, refusing new messages when full, and keeping only the
        // latest message per topic.
        var latest = new MessageQueue.Limits(2, 1 << 20, PublisherSettings.Overflow.REJECT_NEW,
                PublisherSettings.QueueMode.LATEST);
        try (SqliteQueue q = SqliteQueue.open(file, latest)) {
            q.append(message("a", "1"), 0);
            // Same topic as the previous message, so it replaces "1" and the queue still holds one
            // entry.
            q.append(message("a", "2"), 0);
            q.append(message("b", "3"), 0);
            // A third topic would exceed two messages; the append returns false and counts one
            // drop.
            assertFalse(q.append(message("c", "4"), 0));
            assertEquals(1, q.dropped());
            q.prepend(List.of(message("d", "0")), 5);
            q.saveCounter("bdSeq", 7);
        }
        // Reopening the same file must show the stored entries, size and counter.
        try (SqliteQueue q = SqliteQueue.open(file, latest)) {
            // After the reopen only "2" then "3" remain; the prepended d message is absent.
            var entries = q.peek(Long.MIN_VALUE, 10);
            assertEquals(List.of("2", "3"), entries.stream().map(e -> new String(e.message().payload())).toList());
            assertEquals(2, q.size());
            assertEquals(7, q.counter("bdSeq", -1));
            q.remove(entries.get(0).id());
            // With a's entry removed, the byte total equals b's message weight alone.
            assertEquals(MessageQueue.weight(message("b", "3")), q.bytes());
        }
    }

    @Test
    void latestQueuesKeepATopicsValueWhenItsReplacementIsRefused() throws Exception {
        var full = new MessageQueue.Limits(2, 68, PublisherSettings.Overflow.REJECT_NEW,
                PublisherSettings.QueueMode.LATEST);
        try (SqliteQueue durable = SqliteQueue.open(Files.createTempDirectory("queue").resolve("p.db"), full)) {
            // The same steps run against the in-memory queue and the SQLite queue with identical
            // limits.
            for (MessageQueue q : List.of(new MemoryQueue(full), durable)) {
                q.append(message("a", "1"), 0);
                q.append(message("b", "2"), 0);
                // The replacement for topic a is refused, and a keeps its old value "1" in place
                // ahead of b.
                assertFalse(q.append(message("a", "11"), 0));
                assertEquals(List.of("1", "2"), q.peek(Long.MIN_VALUE, 10).stream()
                        .map(e -> new String(e.message().payload())).toList());
            }
        }
    }

    @Test
    void valuesAreReadStrictly() {
        // Invalid UTF-8 is refused, as are a number out of INT8 range and a fraction for an
        // integer kind.
        assertThrows(IllegalArgumentException.class, () -> Values.utf8(new byte[] {(byte) 0xC3, 0x28}));
        assertThrows(IllegalArgumentException.class, () -> Values.fromNumber(new BigDecimal("300"), Kind.INT8));
        assertThrows(IllegalArgumentException.class, () -> Values.fromNumber(new BigDecimal("1.5"), Kind.INT32));
        // Text is trimmed and read case-insensitively for booleans.
        assertEquals(new TypedValue(Kind.BOOLEAN, true), Values.fromText(" TRUE ", Kind.BOOLEAN));
        // An INT64 renders as a JSON number and a TIMESTAMP as an ISO-8601 string.
        assertEquals("{\"a\":[1,\"x\"],\"t\":\"1970-01-01T00:00:00Z\"}", Values.json(new TypedValue(Kind.STRUCT, Map.of(
                "a", new TypedValue(Kind.ARRAY, List.of(new TypedValue(Kind.INT64, java.math.BigInteger.ONE),
                        new TypedValue(Kind.STRING, "x"))),
                "t", new TypedValue(Kind.TIMESTAMP, java.time.Instant.EPOCH)))));
    }

    /**
     * Builds a QoS 1, non-retained message; the payload uses the platform default charset, which
     * suffices for these ASCII strings.
     */
    static MqttTransport.Message message(String topic, String payload) {
        return new MqttTransport.Message(topic, payload.getBytes(), 1, false);
    }
}
