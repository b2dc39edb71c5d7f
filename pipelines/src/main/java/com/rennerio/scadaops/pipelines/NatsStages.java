/*
 * Pipeline stages that talk to NATS: request/reply, JetStream KeyValue and Object Store.
 * Base.accept resolves the configured connection and the messaging service, asks the subclass's
 * call for a result, and places that result either as the whole outgoing event or at a target path
 * in a copy of the event. A StageFailure raised while resolving or calling is handled by the
 * onError policy: it can fail the stage, pass the event through unchanged, or place null. In a dry
 * run, operations that write or send record what they would have done through run.suppressed and
 * return {suppressed: true}, while reads still run.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.messaging.MessagingService;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The NATS stages: core NATS request/reply, JetStream KeyValue and Object
 * Store. Calls with effects are suppressed and reported in a dry run.
 */
final class NatsStages {

    private NatsStages() {}

    /** A NATS stage's connection and failure policy. */
    abstract static class Base extends Stage {
        final String connection;
        final String target;
        /**
         * onError is one of ERROR (the default), PASS or NULL.
         */
        final String onError;

        Base(Graph.StageNode node, Cfg c) {
            super(node.id(), node.kind());
            this.connection = c.required("connectionId", 256);
            this.target = c.path("target", false);
            this.onError = c.choice("onError", "ERROR", "ERROR", "PASS", "NULL");
        }

        @Override
        void accept(Run run, String from, Object event, Stage.Out out) {
            Object result;
            try {
                UUID id;
                try {
                    // An invalid connection reference becomes a StageFailure so that the onError
                    // policy applies to it.
                    id = Messaging.resolve(run.services(), Messaging.NATS, this.connection);
                } catch (IllegalArgumentException invalid) {
                    throw new StageFailure(invalid.getMessage());
                }
                MessagingService service;
                try {
                    service = Messaging.service(run.services(), Messaging.NATS);
                } catch (Failure failure) {
                    // A Failure while looking up the service is converted the same way. Subclasses
                    // convert Failures from their own service calls with failed.
                    throw new StageFailure(ReadStages.failure(failure), failure);
                }
                result = call(run, event, service, id);
            } catch (StageFailure failure) {
                switch (this.onError) {
                    case "PASS" -> {
                        run.diagnostic(this.id, failure.getMessage() + "; the event passed unchanged");
                        // PASS emits the incoming event as it was.
                        out.emit("out", event);
                        return;
                    }
                    case "NULL" -> {
                        run.diagnostic(this.id, failure.getMessage() + "; the result was set to null");
                        // NULL places null at the target, or emits null as the whole event when no
                        // target is set. A StageFailure from place here leaves accept unhandled.
                        out.emit("out", place(event, null));
                        return;
                    }
                    default -> throw failure;
                }
            }
            // Placing happens outside the try, so a bad target path fails the stage whatever
            // onError says.
            out.emit("out", place(event, result));
        }

        abstract Object call(Run run, Object event, MessagingService service, UUID connectionId);

        /** The result's position in the outgoing event. */
        Object place(Object event, Object value) {
            if (this.target == null) {
                // With no target, the result replaces the event entirely.
                return value;
            }
            try {
                // The value is written into Paths.copy of the event, and an invalid path becomes a
                // StageFailure.
                return Paths.set(Paths.copy(event), this.target, value);
            } catch (IllegalArgumentException e) {
                throw new StageFailure(e.getMessage());
            }
        }

        static StageFailure failed(Failure failure) {
            return new StageFailure(ReadStages.failure(failure), failure);
        }

        /** Payload bytes from an event body, in the configured encoding. */
        static byte[] encode(Object event, Messaging.Payload format) {
            return switch (format) {
                // TEXT sends a String as it is and renders any other value as JSON; BASE64 goes
                // through ParquetCodec.base64; every other format is rendered as JSON. Text is
                // encoded as UTF-8.
                case TEXT -> (event instanceof String text ? text : Json.render(event))
                        .getBytes(StandardCharsets.UTF_8);
                case BASE64 -> ParquetCodec.base64(event);
                default -> Json.render(event).getBytes(StandardCharsets.UTF_8);
            };
        }

        /** Bytes back into a body; JSON that does not parse falls back to text. */
        static Object decode(byte[] bytes, Messaging.Payload format) {
            // Only JSON has a fallback: an unparsable body comes back as a UTF-8 string, while
            // other formats pass any exception on.
            if (format == Messaging.Payload.JSON) {
                try {
                    return Messaging.value(bytes, format);
                } catch (IllegalArgumentException notJson) {
                    return new String(bytes, StandardCharsets.UTF_8);
                }
            }
            return Messaging.value(bytes, format);
        }
    }

    /** Core NATS request/reply. Dry-run does not call. */
    static final class NatsRequest extends Base {
        final Template subject;
        final Map<String, Template> headers = new LinkedHashMap<>();
        final Messaging.Payload format;
        final Messaging.Payload reply;

        NatsRequest(Graph.StageNode node, Cfg c) {
            super(node, c);
            this.subject = c.template("subject", true);
            for (Map.Entry<String, String> e : c.stringMap("headers", 16, 1024).entrySet()) {
                // Header names must be 1 to 64 letters, digits, dots, underscores or hyphens. Each
                // header value is parsed as a Template and rendered per event.
                if (!e.getKey().matches("[A-Za-z0-9._-]{1,64}")) {
                    throw c.bad("headers", "'" + e.getKey() + "' is not a header name");
                }
                try {
                    this.headers.put(e.getKey(), Template.parse(e.getValue()));
                } catch (IllegalArgumentException invalid) {
                    throw c.bad("headers", "'" + e.getKey() + "' " + invalid.getMessage());
                }
            }
            // payload sets how the outgoing body is encoded, and reply sets how the answer is
            // decoded; both default to JSON.
            this.format = Messaging.Payload.valueOf(c.choice("payload", "JSON", "JSON", "TEXT", "BASE64"));
            this.reply = Messaging.Payload.valueOf(c.choice("reply", "JSON", "JSON", "TEXT", "BASE64"));
            c.done();
        }

        @Override
        Object call(Run run, Object event, MessagingService service, UUID connectionId) {
            String subject = this.subject.render(event, run.meta());
            // The subject is rendered per event and checked with NatsTrigger.subject before
            // anything is encoded or sent.
            if (!NatsTrigger.subject(subject)) {
                throw new StageFailure("'" + subject + "' is not a NATS subject");
            }
            Map<String, String> h = new LinkedHashMap<>();
            this.headers.forEach((name, t) -> h.put(name, t.render(event, run.meta())));
            byte[] body;
            try {
                body = encode(event, this.format);
            } catch (IllegalArgumentException invalid) {
                throw new StageFailure(invalid.getMessage());
            }
            // The dry-run check comes after encoding, so an encoding error still shows up in a
            // test.
            if (run.dryRun) {
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("connection", this.connection);
                d.put("subject", subject);
                d.put("headers", new LinkedHashMap<>(h));
                // For JSON the report shows the event itself; for other formats it shows the
                // encoded bytes decoded back, such as the text that would be sent.
                d.put("payload", this.format == Messaging.Payload.JSON ? event : decode(body, this.format));
                run.suppressed(this.id, d);
                run.note(this.id, "a request may have effects; it is not sent in a test");
                return Map.of("suppressed", true);
            }
            MessagingService.Reply answer;
            try {
                answer = service.request(run.services().invocation(), connectionId,
                        new MessagingService.Message(subject, null, body, h, null, false, null));
            } catch (Failure failure) {
                throw failed(failure);
            }
            // The result holds the reply's destination, the decoded payload and a copy of the
            // reply headers.
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("subject", answer.destination());
            out.put("payload", decode(answer.payload(), this.reply));
            out.put("headers", new LinkedHashMap<>(answer.headers()));
            return out;
        }
    }

    /** JetStream KeyValue. GET and KEYS read; PUT and DELETE change the key. */
    static final class NatsKeyValue extends Base {
        final String bucket;
        final String operation;
        final Template key;
        final String value;
        final Messaging.Payload format;

        NatsKeyValue(Graph.StageNode node, Cfg c) {
            super(node, c);
            this.bucket = c.required("bucket", 255);
            // Bucket names are 1 to 255 letters, digits, underscores or hyphens.
            if (!this.bucket.matches("[A-Za-z0-9_-]{1,255}")) {
                throw c.bad("bucket", "is not a bucket name (letters, digits, _ and -)");
            }
            this.operation = c.choice("operation", "GET", "GET", "PUT", "DELETE", "KEYS");
            // Every operation except KEYS requires a key, so k is null only for KEYS.
            this.key = c.template("key", !this.operation.equals("KEYS"));
            this.value = c.path("value", false);
            this.format = Messaging.Payload.valueOf(c.choice("payload", "JSON", "JSON", "TEXT", "BASE64"));
            c.done();
        }

        @Override
        Object call(Run run, Object event, MessagingService service, UUID connectionId) {
            String k = this.key == null ? null : this.key.render(event, run.meta());
            Map<String, Object> out = new LinkedHashMap<>();
            try {
                return switch (this.operation) {
                    case "KEYS" -> {
                        // KEYS is a read, so it runs in a dry run as well.
                        List<String> keys = service.keys(run.services().invocation(), connectionId, this.bucket);
                        out.put("keys", List.copyOf(keys));
                        yield out;
                    }
                    case "PUT" -> {
                        // PUT stores the value at the value path, or the whole event when no path
                        // is set.
                        Object v = this.value == null ? event : Paths.get(event, this.value);
                        byte[] bytes;
                        try {
                            bytes = encode(v, this.format);
                        } catch (IllegalArgumentException invalid) {
                            throw new StageFailure(invalid.getMessage());
                        }
                        if (run.dryRun) {
                            Map<String, Object> d = new LinkedHashMap<>();
                            d.put("connection", this.connection);
                            d.put("bucket", this.bucket);
                            d.put("key", k);
                            d.put("value", this.format == Messaging.Payload.JSON ? v : decode(bytes, this.format));
                            run.suppressed(this.id, d);
                            run.note(this.id, "the key is not written in a test");
                            yield Map.of("suppressed", true);
                        }
                        long revision = service.put(run.services().invocation(), connectionId,
                                this.bucket, k, bytes);
                        // The revision is returned as a BigDecimal, like the other numeric results
                        // in these stages.
                        out.put("revision", BigDecimal.valueOf(revision));
                        yield out;
                    }
                    case "DELETE" -> {
                        if (run.dryRun) {
                            Map<String, Object> d = new LinkedHashMap<>();
                            d.put("connection", this.connection);
                            d.put("bucket", this.bucket);
                            d.put("key", k);
                            d.put("delete", true);
                            run.suppressed(this.id, d);
                            run.note(this.id, "the key is not deleted in a test");
                            yield Map.of("suppressed", true);
                        }
                        service.delete(run.services().invocation(), connectionId, this.bucket, k);
                        out.put("deleted", true);
                        yield out;
                    }
                    // GET always sets found. When the key is absent, value is null and neither
                    // revision nor created is present; a present entry with a null value also
                    // gives a null value.
                    default -> {
                        Optional<MessagingService.KeyValueEntry> entry = service.get(
                                run.services().invocation(), connectionId, this.bucket, k);
                        out.put("found", entry.isPresent());
                        if (entry.isPresent()) {
                            MessagingService.KeyValueEntry e = entry.get();
                            out.put("value", e.value() == null ? null : decode(e.value(), this.format));
                            out.put("revision", BigDecimal.valueOf(e.revision()));
                            out.put("created", e.created().toString());
                        } else {
                            out.put("value", null);
                        }
                        yield out;
                    }
                };
            } catch (Failure failure) {
                throw failed(failure);
            }
        }
    }

    /** JetStream Object Store. GET, INFO and LIST read; PUT and DELETE change it. */
    static final class NatsObject extends Base {
        final String bucket;
        final String operation;
        final Template name;
        final String value;
        final String description;
        final Messaging.Payload format;

        NatsObject(Graph.StageNode node, Cfg c) {
            super(node, c);
            this.bucket = c.required("bucket", 255);
            if (!this.bucket.matches("[A-Za-z0-9_-]{1,255}")) {
                throw c.bad("bucket", "is not an object store name (letters, digits, _ and -)");
            }
            this.operation = c.choice("operation", "GET", "GET", "PUT", "INFO", "DELETE", "LIST");
            this.name = c.template("name", !this.operation.equals("LIST"));
            this.value = c.path("value", false);
            this.description = c.string("description", null, 1024);
            this.format = Messaging.Payload.valueOf(c.choice("payload", "JSON", "JSON", "TEXT", "BASE64"));
            c.done();
        }

        @Override
        Object call(Run run, Object event, MessagingService service, UUID connectionId) {
            String n = this.name == null ? null : this.name.render(event, run.meta());
            // A rendered name must be non-empty, at most 1024 characters and free of ISO control
            // characters; LIST has no name.
            if (n != null && (n.isEmpty() || n.length() > 1024
                    || n.chars().anyMatch(Character::isISOControl))) {
                throw new StageFailure("'" + n + "' is not an object name");
            }
            Invocation invocation = run.services().invocation();
            try {
                return switch (this.operation) {
                    // LIST is a read and runs in a dry run; each object is given in describe's
                    // shape.
                    case "LIST" -> {
                        List<Object> objects = new ArrayList<>();
                        for (MessagingService.ObjectInfo o
                                : service.objects(invocation, connectionId, this.bucket)) {
                            objects.add(describe(o));
                        }
                        yield Map.of("objects", objects);
                    }
                    case "PUT" -> put(run, event, service, connectionId, n);
                    case "DELETE" -> {
                        if (run.dryRun) {
                            Map<String, Object> d = new LinkedHashMap<>();
                            d.put("connection", this.connection);
                            d.put("bucket", this.bucket);
                            d.put("name", n);
                            d.put("delete", true);
                            run.suppressed(this.id, d);
                            run.note(this.id, "the object is not deleted in a test");
                            yield Map.of("suppressed", true);
                        }
                        // deleted carries whatever deleteObject returns.
                        yield Map.of("deleted", service.deleteObject(invocation, connectionId, this.bucket, n));
                    }
                    case "INFO" -> {
                        Optional<MessagingService.ObjectInfo> info = service.objectInfo(
                                invocation, connectionId, this.bucket, n);
                        Map<String, Object> out = new LinkedHashMap<>();
                        out.put("found", info.isPresent());
                        // INFO returns found, and when the object exists it adds the fields from
                        // describe.
                        info.ifPresent(i -> out.putAll(describe(i)));
                        yield out;
                    }
                    default -> get(run, service, connectionId, n);
                };
            } catch (Failure failure) {
                throw failed(failure);
            }
        }

        private Object put(Run run, Object event, MessagingService service, UUID connectionId, String n) {
            Object v = this.value == null ? event : Paths.get(event, this.value);
            byte[] bytes;
            try {
                bytes = encode(v, this.format);
            } catch (IllegalArgumentException invalid) {
                throw new StageFailure(invalid.getMessage());
            }
            if (run.dryRun) {
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("connection", this.connection);
                d.put("bucket", this.bucket);
                d.put("name", n);
                d.put("size", BigDecimal.valueOf(bytes.length));
                d.put("value", this.format == Messaging.Payload.JSON ? v : decode(bytes, this.format));
                run.suppressed(this.id, d);
                run.note(this.id, "the object is not stored in a test");
                return Map.of("suppressed", true);
            }
            MessagingService.ObjectInfo info = service.putObject(run.services().invocation(),
                    connectionId, this.bucket, n, bytes, this.description);
            return describe(info);
        }

        private Object get(Run run, MessagingService service, UUID connectionId, String n) {
            Invocation invocation = run.services().invocation();
            Optional<MessagingService.ObjectInfo> info = service.objectInfo(
                    invocation, connectionId, this.bucket, n);
            Map<String, Object> out = new LinkedHashMap<>();
            // The size is checked from the metadata before the data is fetched. An object of, say,
            // 20,000,000 bytes fails the stage, and the message points to INFO instead.
            if (info.isPresent() && info.get().size() > 16777216L) {
                throw new StageFailure("the object '" + n + "' has " + info.get().size()
                        + " bytes, more than an event holds (16777216); INFO describes it");
            }
            // The data is fetched only when the metadata exists. If getObject still returns empty,
            // found is false and value is null.
            Optional<MessagingService.StoredObject> object = info.isPresent()
                    ? service.getObject(invocation, connectionId, this.bucket, n) : Optional.<MessagingService.StoredObject>empty();
            out.put("found", object.isPresent());
            if (object.isPresent()) {
                out.putAll(describe(object.get().info()));
                out.put("value", decode(object.get().data(), this.format));
            } else {
                out.put("value", null);
            }
            return out;
        }

        /**
         * size is returned as a BigDecimal and modified as its toString form; description appears
         * only when the object has one.
         */
        static Map<String, Object> describe(MessagingService.ObjectInfo info) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("name", info.name());
            out.put("size", BigDecimal.valueOf(info.size()));
            out.put("digest", info.digest());
            out.put("modified", info.modified().toString());
            if (info.description() != null) {
                out.put("description", info.description());
            }
            return out;
        }
    }
}
