/*
 * Turns pipeline events into writes outside the platform: HTTP requests, PostgreSQL rows, MQTT,
 * Kafka and NATS messages, files in the output directory, and direct tag writes. Each Queued
 * subclass checks its configuration in its constructor, then for every event renders a target and
 * a payload. Queued.accept either hands them to DirectWrites, records them as a dry-run preview,
 * or puts them on the run's delivery queue. A queued item is later handed to the Destination that
 * the stage builds from the run environment, for example FileDestination for WriteFile. WriteTag
 * does not use the queue: it evaluates its expressions and writes the tags during accept.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.lab.LabPolicy;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.messaging.MessagingService;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Stages that write outside the platform: queued deliveries and direct tag writes. */
final class WriteStages {
    private WriteStages() {}

    /** HTTP request headers: validated names, no Authorization. */
    static Map<String, String> headers(Cfg c) {
        // Every header name must match the pattern, so a name with a space, colon or underscore
        // stops the whole configuration instead of being skipped.
        var headers = c.stringMap("headers", 16, 1024);
        for (var name : headers.keySet()) {
            if (!name.matches("[A-Za-z0-9-]{1,64}"))
                throw c.bad("headers", "'" + name + "' is not a name");
            // The comparison ignores case, so "AUTHORIZATION" is refused as well; the bearer
            // header can only come from the bearerSecretId secret.
            if (name.equalsIgnoreCase("authorization"))
                throw c.bad("headers", "Authorization is set from bearerSecretId");
        }
        return headers;
    }

    /** A stage whose events become deliveries: one "out" port, or success + failure when DIRECT. */
    abstract static class Queued extends Stage {
        /**
         * Set only by delivery(c), which every subclass calls before c.done(); outputs() reads it,
         * so it must be set during construction.
         */
        boolean direct;
        /** The destination of direct deliveries, opened once and reused. */
        private Destination opened;

        /**
         * Subclass constructors read and check their own configuration; this one only passes on
         * the node's id and kind.
         */
        Queued(Graph.StageNode node) {
            super(node.id(), node.kind());
        }

        final void delivery(Cfg c) {
            // Any value other than DIRECT, including the QUEUED default, leaves the stage queuing
            // its deliveries.
            direct = c.choice("delivery", "QUEUED", "QUEUED", "DIRECT").equals("DIRECT");
        }

        @Override
        List<String> outputs() {
            // A queued stage has already emitted by the time delivery happens, so only a direct
            // stage can route events by the outcome.
            return direct ? List.of("success", "failure") : List.of("out");
        }

        /**
         * Lets a caller install a ready destination, which direct(env) then returns instead of
         * building one.
         */
        final synchronized void opened(Destination destination) {
            opened = destination;
        }

        /**
         * Synchronized so that concurrent events share one destination: the first call builds it
         * with destination(env) and later calls reuse it.
         */
        final synchronized Destination direct(Run.Env env) {
            if (opened == null) {
                opened = destination(env);
            }
            return opened;
        }

        /** The rendered target (URL, topic, file name), or null when the configuration fixes it. */
        abstract String target(Run run, Object event);

        /** The payload that is queued or delivered. */
        String payload(Run run, Object event) {
            // JSON is the default payload; WriteKafka, WriteNats and WriteFile replace it with
            // their own encodings.
            return Json.render(event);
        }

        /** The dry-run preview entry for one suppressed delivery. */
        abstract Map<String, Object> describe(String target, String payload, Object event);

        @Override
        void accept(Run run, String from, Object event, Stage.Out out) {
            // Target and payload are rendered before the branch, so a bad topic or file name fails
            // the event in a dry run just as it would in a real run.
            var target = target(run, event);
            var payload = payload(run, event);
            if (direct) {
                // DirectWrites emits on success or failure itself, which is why this branch
                // returns without emitting "out".
                DirectWrites.write(this, run, target, payload, event, out);
                return;
            }
            // A dry run records what would have been sent and does not queue it, yet the event
            // still continues downstream.
            if (run.dryRun) {
                run.suppressed(id, describe(target, payload, event));
            } else {
                run.queue(id, target, payload);
            }
            // A queued event moves on at once; delivery, and any retries, happen later and do not
            // hold the event back.
            out.emit("out", event);
        }
    }

    /** Queues the event to an HTTP endpoint. */
    static final class WriteHttp extends Queued {
        final Template url;
        final String method;
        final Map<String, String> headers;
        final UUID bearer;
        final long timeoutMs;
        final boolean batch;

        /**
         * An http or https URL, or a template starting with "{" that renders to one; a method of
         * POST or PUT; headers; an optional bearer secret; a timeout; and a batch flag.
         */
        WriteHttp(Graph.StageNode node, Cfg c) {
            super(node);
            url = c.template("url", true);
            var urlSource = url.source();
            // The check on the source accepts a URL that starts with a placeholder, because a
            // placeholder can render to a whole URL; target() checks the rendered value again.
            if (!urlSource.startsWith("http://") && !urlSource.startsWith("https://")
                    && !urlSource.startsWith("{"))
                throw c.bad("url", "must be an http(s) URL");
            method = c.choice("method", "POST", "POST", "PUT");
            headers = WriteStages.headers(c);
            bearer = c.uuid("bearerSecretId");
            // Defaults to 10 000 ms and is accepted between 500 ms and 300 000 ms.
            timeoutMs = c.integer("timeoutMs", 10_000, 500, 300_000);
            batch = c.bool("batch", false);
            delivery(c);
            c.done();
        }

        @Override
        Set<UUID> secrets() {
            // Declares the bearer secret id, when one is set, as a secret this stage uses.
            return bearer == null ? Set.of() : Set.of(bearer);
        }

        @Override
        String target(Run run, Object event) {
            // A constant URL leaves the target null; the destination then uses url.source() for
            // every item.
            if (url.constant()) return null;
            var rendered = url.renderUrl(event, run.meta());
            if (!rendered.startsWith("http://") && !rendered.startsWith("https://"))
                throw new StageFailure("the URL is not http(s): " + rendered);
            return rendered;
        }

        @Override
        Map<String, Object> describe(String target, String payload, Object event) {
            var d = new LinkedHashMap<String, Object>();
            d.put("method", method);
            d.put("url", target == null ? url.source() : target);
            d.put("headers", new LinkedHashMap<>(headers));
            // The preview names the secret id and never the secret's value.
            if (bearer != null) d.put("authorization", "Bearer (secret " + bearer + ")");
            d.put("body", event);
            return d;
        }

        @Override
        Destination destination(Run.Env env) {
            // The bearer secret is passed as a callback and is not read here, so the secret lookup
            // happens only if the destination makes that call.
            return new HttpDestination(url.source(), method, headers, timeoutMs, env.http(),
                    bearer == null ? null : () -> env.services().secret(bearer));
        }
    }

    /** Queues each event as a row of a PostgreSQL table. */
    static final class WriteSql extends Queued {
        final String jdbcUrl;
        final String user;
        final UUID password;
        final String table;
        /** column -> path of an event field. */
        final Map<String, String> columns;

        WriteSql(Graph.StageNode node, Cfg c) {
            super(node);
            // A missing jdbcUrl is allowed here; destination() then falls back to the
            // environment's default database.
            jdbcUrl = c.string("jdbcUrl", null, 2048);
            if (jdbcUrl != null && !jdbcUrl.startsWith("jdbc:postgresql:"))
                throw c.bad("jdbcUrl", "must be a jdbc:postgresql: URL");
            user = c.string("user", null, 256);
            password = c.uuid("passwordSecretId");
            try {
                // A Failure from the lab policy becomes a configuration error on jdbcUrl, so it is
                // reported with the other configuration problems.
                LabPolicy.requireDemoDatabase(jdbcUrl, user);
            } catch (Failure denied) {
                throw c.bad("jdbcUrl", denied.getMessage());
            }
            // With the lab policy enabled, the database password must come from a secret and
            // cannot fall back to the environment's default password.
            if (LabPolicy.enabled() && password == null) {
                throw c.bad("passwordSecretId", "The Lab requires a demonstration database secret");
            }
            table = c.required("table", 128);
            // The table name must be a letter or underscore followed by up to 62 letters, digits
            // or underscores, 63 characters at most; "my-table" and "1x" are refused.
            if (!table.matches("[A-Za-z_][A-Za-z0-9_]{0,62}"))
                throw c.bad("table", "must be an identifier of letters, digits and _");
            columns = c.stringMap("columns", 64, 256);
            // Each column name follows the same identifier rule as the table, and each must map to
            // a non-blank event path.
            for (var column : columns.entrySet()) {
                if (!column.getKey().matches("[A-Za-z_][A-Za-z0-9_]{0,62}"))
                    throw c.bad("columns", "'" + column.getKey() + "' is not a column name");
                if (column.getValue().isBlank())
                    throw c.bad("columns", "column " + column.getKey()
                            + " needs the path of an event field");
            }
            delivery(c);
            c.done();
        }

        @Override
        Set<UUID> secrets() {
            return password == null ? Set.of() : Set.of(password);
        }

        @Override
        String target(Run run, Object event) {
            // The table is fixed by the configuration, so every item has a null target.
            return null;
        }

        @Override
        Map<String, Object> describe(String target, String payload, Object event) {
            var d = new LinkedHashMap<String, Object>();
            d.put("table", table);
            // With no jdbcUrl the preview names the gateway history database that destination()
            // falls back to.
            d.put("database", jdbcUrl == null ? "gateway history database" : jdbcUrl);
            if (!columns.isEmpty()) {
                var row = new LinkedHashMap<String, Object>();
                // The preview shows the row as it would be built: for columns {temp: "data.t"} and
                // an event {data: {t: 21}} it shows row {temp: 21}.
                columns.forEach((column, path) -> row.put(column, Paths.get(event, path)));
                d.put("row", row);
            }
            d.put("payload", event);
            return d;
        }

        @Override
        Destination destination(Run.Env env) {
            // The user and password follow the same choice: each configured value wins, otherwise
            // the environment's default is used.
            var url = jdbcUrl != null ? jdbcUrl : env.defaultJdbcUrl();
            // With neither a configured URL nor a default database, delivery fails with
            // INVALID_CONFIGURATION when it first needs the destination, not when the
            // configuration is read.
            if (url == null)
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "stage " + id
                        + ": no jdbcUrl and no gateway history database");
            var login = user != null ? user : env.defaultUser();
            var secret = password != null
                    ? env.services().secret(password) : env.defaultPassword();
            return new SqlDestination(table, url, login, secret, columns);
        }
    }

    /** Connection settings that WriteMqtt ignores. */
    static final List<String> LEGACY_MQTT = List.of(
            "host", "port", "tls", "clientId", "username");

    /** Queues payloads to topics published through one existing MQTT connection. */
    static final class WriteMqtt extends Queued {
        final String connection;
        final Template topic;
        final int qos;
        final boolean retain;
        final long timeoutMs;
        /** Ignored connection settings, reported as warnings. */
        final Map<String, String> warnings = new LinkedHashMap<>();

        WriteMqtt(Graph.StageNode node, Cfg c) {
            super(node);
            for (var legacy : LEGACY_MQTT) {
                // Recording these as warnings keeps an older configuration loadable instead of
                // failing it on settings that are no longer used.
                if (c.has(legacy)) warnings.put(legacy,
                        "is ignored: the stage publishes through its MQTT connection");
            }
            if (c.has("passwordSecretId")) warnings.put("passwordSecretId",
                    "is ignored: the MQTT connection holds the credentials");
            connection = c.string("connectionId", null, 256);
            // A blank connectionId is refused just like a missing one.
            if (connection == null || connection.isBlank()) {
                throw c.bad("connectionId",
                        "is required: name an com.rennerio.scadaops.mqtt/connection");
            }
            topic = c.template("topic", true);
            // Wildcards in the template text are refused at once; target() checks the rendered
            // topic again, because rendered values can bring wildcards in.
            if (topic.source().contains("#") || topic.source().contains("+")) {
                throw c.bad("topic", "must not contain wildcards");
            }
            // QoS defaults to 1 and must be 0 or 1.
            qos = (int) c.integer("qos", 1, 0, 1);
            retain = c.bool("retain", false);
            timeoutMs = c.integer("timeoutMs", 10_000, 500, 120_000);
            delivery(c);
            c.done();
        }

        @Override
        Map<String, String> warnings() {
            return warnings;
        }

        @Override
        String target(Run run, Object event) {
            var rendered = topic.render(event, run.meta());
            // A rendered topic must be 1 to 1024 characters long.
            if (rendered.isEmpty() || rendered.length() > 1024) {
                throw new StageFailure("the topic is empty or too long");
            }
            // A NUL character is refused along with "#" and "+", so a topic such as "site/+/temp"
            // fails the event instead of being published.
            if (rendered.contains("#") || rendered.contains("+") || rendered.indexOf(0) >= 0) {
                throw new StageFailure("the topic '" + rendered + "' contains a wildcard");
            }
            return rendered;
        }

        @Override
        Map<String, Object> describe(String target, String payload, Object event) {
            var d = new LinkedHashMap<String, Object>();
            d.put("connection", connection);
            d.put("topic", target);
            d.put("qos", BigDecimal.valueOf(qos));
            d.put("retain", retain);
            d.put("payload", event);
            return d;
        }

        @Override
        Destination destination(Run.Env env) {
            // The destination publishes through the named MQTT connection with the configured QoS
            // and retain flag; the timeoutMs read above is not passed to it.
            return new Messaging.Publish(env.services(), Messaging.MQTT,
                    connection, false, qos, retain, null);
        }
    }

    /** Publishes each event to a topic of a configured messaging connection, as an envelope. */
    static final class WriteKafka extends Queued {
        final String connection;
        final Template topic;
        final Template key;
        final Map<String, Template> headers = new LinkedHashMap<>();
        final Messaging.Payload format;
        final MessagingService.Acks acks;

        WriteKafka(Graph.StageNode node, Cfg c) {
            super(node);
            // Unlike WriteMqtt, the connection id is read with c.required.
            connection = c.required("connectionId", 256);
            topic = c.template("topic", true);
            // The key template is optional; when it is absent, payload() leaves the envelope's key
            // null.
            key = c.template("key", false);
            // Header names may also contain "." and "_"; each value is parsed as a template, and a
            // parse error is reported as a configuration error on headers that names the header.
            for (var e : c.stringMap("headers", 16, 1024).entrySet()) {
                if (!e.getKey().matches("[A-Za-z0-9._-]{1,64}"))
                    throw c.bad("headers", "'" + e.getKey() + "' is not a header name");
                try {
                    headers.put(e.getKey(), Template.parse(e.getValue()));
                } catch (IllegalArgumentException invalid) {
                    throw c.bad("headers", "'" + e.getKey() + "' " + invalid.getMessage());
                }
            }
            format = Messaging.Payload.valueOf(c.choice("payload", "JSON",
                    "JSON", "TEXT", "BASE64"));
            // Acknowledgement mode ALL, ONE or NONE, defaulting to ALL; it is passed to the
            // destination and shown in previews.
            acks = MessagingService.Acks.valueOf(c.choice("acks", "ALL",
                    "ALL", "ONE", "NONE"));
            delivery(c);
            c.done();
        }

        @Override
        String target(Run run, Object event) {
            var rendered = topic.render(event, run.meta());
            // The rendered topic must match the same pattern that KafkaTrigger uses for topic
            // names.
            if (!KafkaTrigger.TOPIC.matcher(rendered).matches())
                throw new StageFailure("'" + rendered + "' is not a Kafka topic name");
            return rendered;
        }

        @Override
        String payload(Run run, Object event) {
            boolean base64 = false;
            String value;
            switch (format) {
                // TEXT sends a string event as it is and renders anything else as JSON.
                case TEXT -> value = event instanceof String text ? text : Json.render(event);
                case BASE64 -> {
                    // The decoded bytes are discarded; only the call's own handling of the event
                    // matters here, and the event is then used as a string with surrounding
                    // whitespace stripped.
                    ParquetCodec.base64(event);
                    value = ((String) event).strip();
                    base64 = true;
                }
                default -> value = Json.render(event);
            }
            var rendered = new LinkedHashMap<String, String>();
            headers.forEach((name, t) -> rendered.put(name, t.render(event, run.meta())));
            var k = key == null ? null : key.render(event, run.meta());
            // The payload is an envelope that carries the value, whether it is base64, the key and
            // the rendered headers, so the queued item holds everything the publisher needs.
            return new Messaging.Envelope(value, base64, k, rendered).render();
        }

        @Override
        Map<String, Object> describe(String target, String payload, Object event) {
            // The preview parses the envelope back from the payload, so the key and headers it
            // shows are the ones that were rendered for this event.
            var e = Messaging.Envelope.parse(payload);
            var d = new LinkedHashMap<String, Object>();
            d.put("connection", connection);
            d.put("topic", target);
            d.put("key", e.key());
            d.put("headers", new LinkedHashMap<>(e.headers()));
            d.put("acks", acks.name());
            if (format == Messaging.Payload.BASE64) {
                // For BASE64 the preview gives the decoded size; for example "AAEC" shows 3 bytes.
                d.put("bytes", BigDecimal.valueOf(ParquetCodec.base64(e.value()).length));
            } else {
                // JSON previews the event object itself, while TEXT shows the exact string that
                // would be sent.
                d.put("payload", format == Messaging.Payload.JSON ? event : e.value());
            }
            return d;
        }

        @Override
        Destination destination(Run.Env env) {
            return new Messaging.Publish(env.services(), Messaging.KAFKA, connection, true, null, false, acks);
        }
    }

    /** Publishes each event to a subject of a configured messaging connection. */
    static final class WriteNats extends Queued {
        final String connection;
        final Template subject;
        final Map<String, Template> headers = new LinkedHashMap<>();
        final Messaging.Payload format;

        WriteNats(Graph.StageNode node, Cfg c) {
            super(node);
            // Configuration follows WriteKafka without a key or acks: a required connection, a
            // subject template, templated headers and a payload format.
            connection = c.required("connectionId", 256);
            subject = c.template("subject", true);
            for (var e : c.stringMap("headers", 16, 1024).entrySet()) {
                if (!e.getKey().matches("[A-Za-z0-9._-]{1,64}"))
                    throw c.bad("headers", "'" + e.getKey() + "' is not a header name");
                try {
                    headers.put(e.getKey(), Template.parse(e.getValue()));
                } catch (IllegalArgumentException invalid) {
                    throw c.bad("headers", "'" + e.getKey() + "' " + invalid.getMessage());
                }
            }
            format = Messaging.Payload.valueOf(c.choice("payload", "JSON",
                    "JSON", "TEXT", "BASE64"));
            delivery(c);
            c.done();
        }

        @Override
        String target(Run run, Object event) {
            var rendered = subject.render(event, run.meta());
            // NatsTrigger.subject decides whether the rendered subject is usable, so this stage
            // accepts the same subjects as the NATS trigger.
            if (!NatsTrigger.subject(rendered))
                throw new StageFailure("'" + rendered + "' is not a NATS subject");
            return rendered;
        }

        @Override
        String payload(Run run, Object event) {
            boolean base64 = false;
            String value;
            switch (format) {
                // Payload encoding matches WriteKafka; the only difference is that the envelope
                // carries no key.
                case TEXT -> value = event instanceof String text ? text : Json.render(event);
                case BASE64 -> {
                    ParquetCodec.base64(event);
                    value = ((String) event).strip();
                    base64 = true;
                }
                default -> value = Json.render(event);
            }
            var rendered = new LinkedHashMap<String, String>();
            headers.forEach((name, t) -> rendered.put(name, t.render(event, run.meta())));
            return new Messaging.Envelope(value, base64, null, rendered).render();
        }

        @Override
        Map<String, Object> describe(String target, String payload, Object event) {
            var e = Messaging.Envelope.parse(payload);
            var d = new LinkedHashMap<String, Object>();
            d.put("connection", connection);
            d.put("subject", target);
            d.put("headers", new LinkedHashMap<>(e.headers()));
            if (format == Messaging.Payload.BASE64) {
                d.put("bytes", BigDecimal.valueOf(ParquetCodec.base64(e.value()).length));
            } else {
                d.put("payload", format == Messaging.Payload.JSON ? event : e.value());
            }
            return d;
        }

        @Override
        Destination destination(Run.Env env) {
            // The destination is built with no QoS and no acks value, as neither is configured for
            // NATS.
            return new Messaging.Publish(env.services(), Messaging.NATS, connection, true, null, false, null);
        }
    }

    /** Writes files under the output directory. */
    static final class WriteFile extends Queued {
        final Template fileName;
        final boolean append;
        final String format; // CSV | JSON | XML | PARQUET | BINARY
        final boolean csv;
        final Csv.Options options;
        final XmlCodec.Options xml;
        final ParquetCodec.Options parquet;

        WriteFile(Graph.StageNode node, Cfg c) {
            super(node);
            // The file name is a template that is checked again for every event in target().
            fileName = c.template("fileName", true);
            format = c.choice("format", "JSON", "JSON", "CSV", "XML", "PARQUET", "BINARY");
            csv = format.equals("CSV");
            // CSV and JSON produce one record per line, so only those two formats can append;
            // their default mode is APPEND, and the other formats default to NEW_FILE.
            var lines = csv || format.equals("JSON");
            append = c.choice("mode", lines ? "APPEND" : "NEW_FILE",
                    "APPEND", "NEW_FILE").equals("APPEND");
            options = Csv.options(c);
            xml = XmlCodec.formatOptions(c);
            parquet = ParquetCodec.options(c);
            // In append mode the header comes from the configured columns, written once by
            // FileDestination, so appending CSV with a header needs a fixed column list.
            if (csv && append && options.header() && options.columns().isEmpty())
                throw new Cfg.Invalid("columns", "appending CSV with a header needs the columns");
            // Requesting APPEND for XML, PARQUET or BINARY stops the configuration.
            if (append && !lines) throw new Cfg.Invalid("mode", "must be NEW_FILE for " + format);
            delivery(c);
            c.done();
        }

        /** BINARY and PARQUET carry their bytes base64-encoded in the payload. */
        boolean binary() {
            return format.equals("PARQUET") || format.equals("BINARY");
        }

        @Override
        String target(Run run, Object event) {
            // Each interpolated value passes through safe() first, so only the literal template
            // text can add directories; problem() then checks the whole name.
            var name = fileName.render(event, run.meta(), WriteFile::safe);
            var problem = problem(name);
            if (problem != null) throw new StageFailure("file name '" + name + "' " + problem);
            return name;
        }

        // Values interpolated into a file name get their path characters replaced.
        private static String safe(String value) {
            // Backslash, slash, colon, "*", "?", double quote, "<", ">", "|" and control
            // characters each become "_"; for example "a/b:c" becomes "a_b_c".
            return value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        }

        /** Null when usable, else the reason. */
        static String problem(String name) {
            // A name is rejected if it is blank, longer than 255 characters, absolute (such as
            // "/x", "\x" or "C:x"), or has a "." or ".." segment (such as "a/../b").
            if (name.isBlank() || name.length() > 255) return "is empty or too long";
            if (name.startsWith("/") || name.startsWith("\\") || name.matches("^[A-Za-z]:.*"))
                return "must be relative";
            for (var part : name.split("[/\\\\]"))
                if (part.equals("..") || part.equals(".")) return "must not contain . or ..";
            return null;
        }

        @Override
        String payload(Run run, Object event) {
            return switch (format) {
                case "XML" -> XmlCodec.format(event, xml, false);
                // PARQUET encodes the event into Parquet bytes and queues them as base64, since
                // payloads are strings.
                case "PARQUET" -> java.util.Base64.getEncoder()
                        .encodeToString(ParquetCodec.write(event, parquet));
                case "BINARY" -> {
                    // BINARY expects the event to be base64 text already; as with the messaging
                    // stages, the decoded result is not used and the stripped string is queued.
                    ParquetCodec.base64(event);
                    yield ((String) event).strip();
                }
                default -> {
                    if (!csv) yield Json.render(event);
                    var rows = Csv.rows(event);
                    var columns = Csv.columns(rows, options);
                    var text = new StringBuilder();
                    // A new file gets its header line in the payload; an appended file gets its
                    // header from FileDestination instead.
                    if (!append && options.header()) {
                        text.append(Csv.line(new ArrayList<>(columns), options));
                    }
                    for (var row : rows) {
                        // Lines are joined with CRLF and no line break ends the payload;
                        // FileDestination adds the final one.
                        if (!text.isEmpty()) text.append("\r\n");
                        text.append(Csv.row(row, columns, options));
                    }
                    yield text.toString();
                }
            };
        }

        @Override
        Map<String, Object> describe(String target, String payload, Object event) {
            var d = new LinkedHashMap<String, Object>();
            d.put("file", target);
            d.put("mode", append ? "APPEND" : "NEW_FILE");
            d.put("format", format);
            if (binary()) {
                // Binary payloads are previewed by their decoded size, not by their base64 text.
                d.put("bytes", BigDecimal.valueOf(ParquetCodec.base64(payload).length));
            } else {
                d.put("text", payload);
            }
            return d;
        }

        @Override
        Destination destination(Run.Env env) {
            // The destination gets a header only for CSV appended with a header, built from the
            // configured columns, which the constructor made sure are present.
            var header = csv && append && options.header()
                    ? Csv.line(new ArrayList<>(options.columns()), options) : null;
            return new FileDestination(env.outputDirectory(), append, header, binary());
        }
    }

    /** Delivery into the output directory: APPEND grows one file, NEW_FILE never overwrites. */
    static final class FileDestination implements Destination {
        final Path root;
        final boolean append;
        final String header;
        final boolean binary;

        /**
         * Builds a text destination, the same as passing binary as false.
         */
        FileDestination(Path root, boolean append, String header) {
            this(root, append, header, false);
        }

        FileDestination(Path root, boolean append, String header, boolean binary) {
            // The root is made absolute and normalized, so the startsWith check in deliver
            // compares normalized paths.
            this.root = root.toAbsolutePath().normalize();
            this.append = append;
            this.header = header;
            this.binary = binary;
        }

        @Override
        public synchronized Outcome deliver(List<DeliveryStore.Item> items) {
            for (var item : items) {
                var name = item.target();
                // Names are checked again here, as queued items reach this method from the
                // delivery store and not from target().
                if (name == null || WriteFile.problem(name) != null) {
                    return Outcome.rejected("invalid file name");
                }
                var file = root.resolve(name).normalize();
                // A resolved path must stay under the root; such a rejection, or an invalid name,
                // ends the whole batch as rejected.
                if (!file.startsWith(root)) return Outcome.rejected("file is outside the output directory");
                try {
                    // Items are written in order and the loop stops at the first failure, so items
                    // before it in the batch are already written when rejected or retry is
                    // returned.
                    write(file, item.payload());
                } catch (IOException e) {
                    // An I/O error asks for a retry, while a bad name is rejected outright.
                    return Outcome.retry("cannot write " + name + ": " + e.getMessage());
                }
            }
            return Outcome.DELIVERED;
        }

        private void write(Path file, String payload) throws IOException {
            // Creates any directories that the literal parts of the file name add under the root.
            Files.createDirectories(file.getParent());
            if (binary) { // binary payloads keep their bytes; never text-append them
                // The MIME decoder is used for the base64 payload; the decoded bytes always go to
                // a new file, even if append was set.
                var bytes = java.util.Base64.getMimeDecoder().decode(payload);
                Files.write(unique(file), bytes, StandardOpenOption.CREATE_NEW);
                return;
            }
            if (!append) {
                // NEW_FILE never overwrites: unique() picks a free name and CREATE_NEW refuses a
                // file that appeared in the meantime.
                Files.writeString(unique(file), payload + "\n", StandardOpenOption.CREATE_NEW);
                return;
            }
            var text = new StringBuilder();
            // The header goes in only when the file is missing or empty, so each file has it once,
            // as its first line.
            if (header != null && (!Files.exists(file) || Files.size(file) == 0)) {
                text.append(header).append("\r\n");
            }
            // CSV with a header ends each payload with CRLF to match its rows; other appended text
            // ends with "\n".
            text.append(payload).append(header != null ? "\r\n" : "\n");
            Files.writeString(file, text, StandardOpenOption.CREATE, StandardOpenOption.APPEND,
                    StandardOpenOption.WRITE);
        }

        // A clashing name gets a numeric suffix.
        static Path unique(Path file) {
            // A free name is used unchanged; otherwise suffixes are tried from 1 upward, so
            // "report.csv" becomes "report-1.csv", then "report-2.csv".
            if (!Files.exists(file)) return file;
            var name = file.getFileName().toString();
            var dot = name.lastIndexOf('.');
            // A dot at index 0 does not count as an extension, so ".env" becomes ".env-1" and
            // "log" becomes "log-1".
            var stem = dot > 0 ? name.substring(0, dot) : name;
            var extension = dot > 0 ? name.substring(dot) : "";
            for (var n = 1; ; n++) {
                var candidate = file.resolveSibling(stem + "-" + n + extension);
                if (!Files.exists(candidate)) return candidate;
            }
        }
    }

    /** Writes tags directly, not through the delivery queue. */
    static final class WriteTag extends Stage {
        final String provider;

        record Write(String path, Expr expression) {
        }

        final List<Write> writes = new ArrayList<>();

        WriteTag(Graph.StageNode node, Cfg c) {
            super(node.id(), node.kind());
            provider = c.string("providerId", null, 256);
            var paths = new HashSet<String>();
            // Paths are compared after Tags.normalize, so two spellings that normalize to the same
            // tag are refused as a duplicate write.
            for (var w : c.objects("writes", 256)) {
                var path = Tags.normalize(w.required("path", 1024));
                if (!paths.add(path)) throw w.bad("path", "is written twice");
                writes.add(new Write(path, w.expression("expression")));
                w.done();
            }
            // At least one write is required; a stage without writes stops the configuration.
            if (writes.isEmpty()) throw c.bad("writes", "must hold at least one write");
            c.done();
        }

        @Override
        void accept(Run run, String from, Object event, Stage.Out out) {
            var paths = new ArrayList<String>();
            var values = new ArrayList<Object>();
            // Every expression is evaluated before any tag is written, so an evaluation error
            // leaves all tags untouched.
            for (var w : writes) {
                paths.add(w.path());
                values.add(w.expression().evaluate(event, run.meta(), run.now()));
            }
            // A dry run lists the paths and values it would write and passes the event on without
            // writing.
            if (run.dryRun) {
                run.suppressed(id, describe(paths, values));
                out.emit("out", event);
                return;
            }
            List<Map<String, Object>> results;
            try {
                // All paths go to the provider in one call, and each write gets its own result.
                results = Tags.write(run.services(), Tags.provider(run.services(), provider),
                        paths, values, run.heldTo());
            } catch (Failure failure) {
                // A Failure from the write call is turned into a StageFailure, with
                // ReadStages.failure giving its message and the Failure kept as the cause.
                throw new StageFailure(ReadStages.failure(failure), failure);
            }
            var failed = new ArrayList<String>();
            for (var r : results) {
                var status = (String) r.get("status");
                // Any status other than CONFIRMED or ACCEPTED counts as failed; all failures are
                // collected, so the message names every failed tag and not just the first.
                if (!status.equals("CONFIRMED") && !status.equals("ACCEPTED")) {
                    failed.add(r.get("path") + " " + status + " " + reason(r));
                }
            }
            if (!failed.isEmpty()) {
                // If any write failed, the stage fails even though the other writes in the call
                // may already have succeeded.
                throw new StageFailure("tag writes failed: " + String.join("; ", failed));
            }
            run.note(id, "wrote " + results.size() + " tags");
            out.emit("out", event);
        }

        static Object reason(Map<String, Object> result) {
            var detail = result.get("detail");
            // The detail is reported when it is present, otherwise the code.
            return detail != null ? detail : result.get("code");
        }

        private Map<String, Object> describe(List<String> paths, List<Object> values) {
            var list = new ArrayList<Object>();
            // The paths and values lists are parallel, so index i pairs each path with the value
            // computed for it.
            for (var i = 0; i < paths.size(); i++) {
                var w = new LinkedHashMap<String, Object>();
                w.put("path", paths.get(i));
                w.put("value", values.get(i));
                list.add(w);
            }
            var d = new LinkedHashMap<String, Object>();
            d.put("provider", provider);
            d.put("writes", list);
            return d;
        }
    }
}
