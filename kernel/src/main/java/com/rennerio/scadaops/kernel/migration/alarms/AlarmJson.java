/*
 * Converts alarm plans and jobs to and from JSON with one shared Jackson mapper. Instants are
 * written as their ISO text through toString and read back with Instant.parse, and fields the
 * target class does not declare are ignored when reading, so a stored job body with extra fields
 * still loads.
 */
package com.rennerio.scadaops.kernel.migration.alarms;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.IOException;
import java.time.Instant;

/** JSON mapping for alarm plans and jobs. */
public final class AlarmJson {

    /**
     * Built once and shared by every call.
     */
    private static final ObjectMapper MAPPER = mapper();

    private AlarmJson() {
    }

    private static ObjectMapper mapper() {
        SimpleModule module = new SimpleModule("alarm-transfer");
        // Writes an Instant as its toString form rather than as a number.
        module.addSerializer(Instant.class, ToStringSerializer.instance);
        module.addDeserializer(Instant.class, new InstantText());
        // Extra properties in a job body are skipped instead of failing the read.
        return new ObjectMapper()
                .registerModule(module)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private static final class InstantText extends StdDeserializer<Instant> {
        private static final long serialVersionUID = 1L;
        InstantText() {
            super(Instant.class);
        }

        @Override
        public Instant deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            // Accepts only the ISO instant form that ToStringSerializer writes; other text throws
            // DateTimeParseException.
            return Instant.parse(parser.getText());
        }
    }

    public static ObjectNode plan(AlarmPlan plan) {
        return (ObjectNode) MAPPER.valueToTree(plan);
    }

    public static ObjectNode job(AlarmJob job) {
        return (ObjectNode) MAPPER.valueToTree(job);
    }

    static String text(AlarmJob job) {
        // The compact JSON text of the job, which job(String) can read back.
        return job(job).toString();
    }

    static AlarmJob job(String body) {
        try {
            return MAPPER.readValue(body, AlarmJob.class);
        } catch (IOException unreadable) {
            // Wrapped unchecked, so callers need no IOException handling.
            throw new IllegalStateException("An alarm transfer job is unreadable", unreadable);
        }
    }
}
