/*
 * Describes every built-in pipeline trigger and stage kind as static data, and turns a graph node
 * into a running Stage. Each entry has a label, a prose description and a JSON Schema (draft
 * 2020-12) for its config, plus a sample event for triggers, or ports, input counts and a
 * side-effect class for stages. schema() assembles the schemas as raw JSON text from shared
 * fragment constants, so each fragment must fit the JSON around the place it is spliced into.
 * create() takes the factory from Kind, hands kind names Kind does not know to Extensions, and
 * then stamps a SHA-256 config hash on the stage. describe() gathers triggers, expression
 * functions and stages into the published catalog, with extension entries appended after the
 * built-ins, and a Lab profile switch removes a fixed set of stage kinds from both paths.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.expressions.ExpressionLanguage;
import com.rennerio.scadaops.expressions.FunctionDescriptor;
import com.rennerio.scadaops.lab.LabPolicy;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BiFunction;

/** The stage and trigger catalog: JSON schemas, descriptions and event shapes. */
final class Catalog {
    /**
     * Every member is static; the private constructor stops anyone creating an instance.
     */
    private Catalog() {}

    /**
     * Each constant carries the text published for one trigger type. describe() copies name(),
     * label, description, schema and eventShape into a CatalogTrigger in declaration order, so
     * reordering the constants reorders the published list. Nothing else in this class reads these
     * values.
     */
    enum Trigger {
        /**
         * schema("", "") yields required [] and properties {} with additionalProperties false, so
         * an empty object is the only config that validates. The sample event is {} because any
         * JSON input becomes the event.
         */
        MANUAL("Manual", "Runs from the console or POST /pipelines/{id}/run, with an optional JSON input as the event.",
                schema("", ""), "{}"),
        /**
         * everyMs is the only required key, bounded to 1000..604800000 ms, that is one second to
         * seven days (7 × 86400000). align defaults to true. The sample event holds only
         * scheduledAt, the same text as SCHEDULED_EVENT.
         */
        INTERVAL("Interval", "Runs every everyMs; aligned runs start on multiples of the period.",
                schema("\"everyMs\"",
                        "\"everyMs\":{\"type\":\"integer\",\"minimum\":1000,\"maximum\":604800000},"
                                + "\"align\":{\"type\":\"boolean\",\"default\":true}"),
                "{\"scheduledAt\":\"2026-01-01T08:00:00Z\"}"),
        /**
         * Only expression is required; timeZone is optional and carries its own description for
         * when it is absent. The sample event, like INTERVAL's, carries only scheduledAt.
         */
        CRON("Cron", "Runs on a five-field cron expression (minute hour day-of-month month day-of-week) in a time zone.",
                schema("\"expression\"",
                        "\"expression\":{\"type\":\"string\",\"format\":\"cron\"},"
                                + "\"timeZone\":{\"type\":\"string\",\"description\":\"IANA zone; absent: the gateway's\"}"),
                "{\"scheduledAt\":\"2026-01-01T08:00:00Z\"}"),
        /**
         * paths is required with 1..256 tag-path strings. mode defaults to VALUE, and debounceMs
         * ranges 0..3600000 (up to one hour) with default 0. In the sample event, previous is a
         * nested {value, quality, time} object rather than flat fields.
         */
        TAG_CHANGE("Tag change", "Runs when tag values change. The event is {path, value, quality, time, previous}.",
                schema("\"paths\"",
                        "\"providerId\":{\"type\":\"string\",\"description\":\"Tag provider id or name; absent: "
                                + "the only live provider\"},\"paths\":{\"type\":\"array\",\"minItems\":1,"
                                + "\"maxItems\":256,\"items\":{\"type\":\"string\",\"format\":\"tag-path\"}},"
                                + "\"mode\":{\"enum\":[\"VALUE\",\"VALUE_OR_QUALITY\"],\"default\":\"VALUE\"},"
                                + "\"debounceMs\":{\"type\":\"integer\",\"minimum\":0,\"maximum\":3600000,\"default\":0}"),
                "{\"path\":\"Line1/Temperature\",\"value\":21.5,\"quality\":\"GOOD\",\"time\":\"2026-01-01T08:00:00Z\","
                        + "\"previous\":{\"value\":21.0,\"quality\":\"GOOD\",\"time\":\"2026-01-01T07:59:59Z\"}}"),
        /**
         * No key is required; the only property is an optional description of up to 4096
         * characters. Pipelines with this trigger are what PIPELINE_ID refers to for CALL,
         * FOR_EACH and WHILE. The sample event is {} since the event is whatever the caller
         * passes.
         */
        CALLED("Called", "Runs when another pipeline calls this one (CALL, FOR_EACH or WHILE). The event is the "
                + "caller's input; RETURN stages return values to the caller.",
                schema("", "\"description\":{\"type\":\"string\",\"maxLength\":4096}"), "{}"),
        /**
         * connectionId and topic are both required. qos is limited to 0 or 1 and defaults to 1,
         * and sessionExpirySeconds spans 60..604800 with default 3600. passwordSecretId stays
         * declared, marked deprecated, so configs that carry it still validate under
         * additionalProperties false even though its description says it is ignored.
         */
        MQTT("MQTT", "Runs when a message arrives on a topic filter of an MQTT connection. The event is "
                + "{topic, payload, qos, retained, time}.",
                schema("\"connectionId\",\"topic\"",
                        "\"connectionId\":{\"type\":\"string\",\"format\":\"mqtt-connection\","
                                + "\"description\":\"An com.rennerio.scadaops.mqtt/connection id or name\"},"
                                + "\"topic\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":1024,"
                                + "\"description\":\"Topic filter; + and # wildcards allowed\"},"
                                + "\"qos\":{\"enum\":[0,1],\"default\":1},"
                                + "\"payload\":{\"enum\":[\"JSON\",\"TEXT\",\"BASE64\"],\"default\":\"JSON\"},"
                                + "\"persistentSession\":{\"type\":\"boolean\",\"default\":false,"
                                + "\"description\":\"Keep a broker session, so QoS 1 messages published while the "
                                + "gateway is stopped run the pipeline when it is back\"},"
                                + "\"sessionExpirySeconds\":{\"type\":\"integer\",\"minimum\":60,"
                                + "\"maximum\":604800,\"default\":3600,"
                                + "\"description\":\"How long the broker keeps a persistent session while "
                                + "the gateway is away\"},"
                                + "\"passwordSecretId\":{\"type\":\"string\",\"format\":\"secret-id\","
                                + "\"deprecated\":true,"
                                + "\"description\":\"Ignored: the trigger subscribes through the MQTT "
                                + "connection, with its credentials\"}"),
                "{\"topic\":\"plant/line1/state\",\"payload\":{\"state\":\"RUNNING\"},\"qos\":1,"
                        + "\"retained\":false,\"time\":\"2026-01-01T08:00:00Z\"}"),
        /**
         * Only connectionId is required. The schema does not force either topics or topicPattern
         * to be set; that choice is stated only in the descriptions. Topic names must match
         * ^[A-Za-z0-9._-]{1,249}$, and maxBatch spans 1..1000 with default 100.
         */
        KAFKA("Kafka", "Runs when records arrive on Kafka topics, consumed in a consumer group; offsets are "
                + "committed after the invocation finished. The event is {topic, partition, offset, key, payload, "
                + "headers, timestamp}.",
                schema("\"connectionId\"",
                        "\"connectionId\":{\"type\":\"string\",\"format\":\"kafka-connection\","
                                + "\"description\":\"An com.rennerio.scadaops.kafka/connection id or name\"},"
                                + "\"topics\":{\"type\":\"array\",\"minItems\":1,\"maxItems\":64,"
                                + "\"items\":{\"type\":\"string\",\"pattern\":\"^[A-Za-z0-9._-]{1,249}$\"},"
                                + "\"description\":\"Topic names; or set topicPattern\"},"
                                + "\"topicPattern\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":1024,"
                                + "\"description\":\"A regular expression over topic names, instead of topics\"},"
                                + "\"group\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":255,"
                                + "\"description\":\"The consumer group; absent: scadaops-<pipeline id>\"},"
                                + "\"fromBeginning\":{\"type\":\"boolean\",\"default\":false,"
                                + "\"description\":\"A group without committed offsets starts at the earliest "
                                + "offset rather than the latest\"},"
                                + "\"payload\":{\"enum\":[\"JSON\",\"TEXT\",\"BASE64\"],\"default\":\"JSON\"},"
                                + "\"maxBatch\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":1000,"
                                + "\"default\":100,\"description\":\"Records one invocation takes at most\"}"),
                "{\"topic\":\"plant.line1\",\"partition\":0,\"offset\":42,\"key\":\"pump-1\","
                        + "\"payload\":{\"state\":\"RUNNING\"},\"headers\":{\"source\":\"plc\"},"
                        + "\"timestamp\":\"2026-01-01T08:00:00Z\"}"),
        /**
         * connectionId and subjects are required, and subjects takes 1..64 entries of up to 4096
         * characters. The group description's default name includes the trigger id, unlike KAFKA's
         * default group. maxBatch has the same 1..1000, default 100 bounds as KAFKA.
         */
        NATS("NATS", "Runs when messages arrive on NATS subjects: at most once in a queue group on a core "
                + "connection, at least once from a durable consumer acknowledged after the invocation on a "
                + "JetStream connection. The event is {subject, sequence, payload, headers, timestamp}.",
                schema("\"connectionId\",\"subjects\"",
                        "\"connectionId\":{\"type\":\"string\",\"format\":\"nats-connection\","
                                + "\"description\":\"An com.rennerio.scadaops.nats/connection id or name\"},"
                                + "\"subjects\":{\"type\":\"array\",\"minItems\":1,\"maxItems\":64,"
                                + "\"items\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":4096},"
                                + "\"description\":\"Subjects, with the * and > wildcards\"},"
                                + "\"group\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":255,"
                                + "\"description\":\"The queue group (core) or durable consumer (JetStream); "
                                + "absent: scadaops-<pipeline id>-<trigger id>\"},"
                                + "\"fromBeginning\":{\"type\":\"boolean\",\"default\":false,"
                                + "\"description\":\"JetStream: a new consumer starts at the stream's first "
                                + "message rather than new ones\"},"
                                + "\"payload\":{\"enum\":[\"JSON\",\"TEXT\",\"BASE64\"],\"default\":\"JSON\"},"
                                + "\"maxBatch\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":1000,"
                                + "\"default\":100,\"description\":\"Messages one invocation takes at most\"}"),
                "{\"subject\":\"plant.line1.state\",\"sequence\":42,\"payload\":{\"state\":\"RUNNING\"},"
                        + "\"headers\":{\"source\":\"plc\"},\"timestamp\":\"2026-01-01T08:00:00Z\"}"),
        /**
         * connectionId and bucket are required, and bucket names follow ^[A-Za-z0-9_-]{1,255}$,
         * the same pattern the NATS_KV and NATS_OBJECT stages use. keys defaults to ">", start to
         * LAST_PER_KEY and includeDeletes to true. So by default a new trigger starts from every
         * key's current value and also fires for deletions, with a null value.
         */
        NATS_KV_WATCH("NATS key-value watch", "Runs when keys of a JetStream key-value bucket change, through "
                + "a JETSTREAM NATS connection: from the current value of every key (or only new changes, or the "
                + "retained history), at least once, resuming after the last change whose invocation finished. "
                + "The event is {bucket, key, operation, value, revision, created}.",
                schema("\"connectionId\",\"bucket\"",
                        "\"connectionId\":{\"type\":\"string\",\"format\":\"nats-connection\","
                                + "\"description\":\"An com.rennerio.scadaops.nats/connection"
                                + " id or name (JETSTREAM)\"},"
                                + "\"bucket\":{\"type\":\"string\",\"pattern\":\"^[A-Za-z0-9_-]{1,255}$\"},"
                                + "\"keys\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":4096,"
                                + "\"default\":\">\",\"description\":\"Key filter: dot-separated tokens "
                                + "with * for one token and > for the rest\"},"
                                + "\"start\":{\"enum\":[\"LAST_PER_KEY\",\"NEW\",\"ALL\"],"
                                + "\"default\":\"LAST_PER_KEY\",\"description\":\"Where a new trigger begins: "
                                + "the current value of every key, only new changes, or the retained history\"},"
                                + "\"includeDeletes\":{\"type\":\"boolean\",\"default\":true,"
                                + "\"description\":\"Run for deletions and purges too (value null)\"},"
                                + "\"payload\":{\"enum\":[\"JSON\",\"TEXT\",\"BASE64\"],\"default\":\"JSON\"},"
                                + "\"maxBatch\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":1000,"
                                + "\"default\":100,\"description\":\"Changes one invocation takes at most\"}"),
                "{\"bucket\":\"config\",\"key\":\"line1.setpoint\",\"operation\":\"PUT\",\"value\":72.5,"
                        + "\"revision\":42,\"created\":\"2026-01-01T08:00:00Z\"}"),
        /**
         * No key is required. authentication defaults to SESSION, timeoutMs to 30000 within
         * 100..120000, maxBodyBytes to 1048576 (1 MiB) within 2..8388608 (8 MiB), and response to
         * FIRST. keySecretId is described for KEY, but the schema does not make it conditional,
         * and inputSchema accepts any object.
         */
        API("API", "Runs on POST /api/v1/pipelines/{id}/api/{triggerId} with the JSON body as the event, and "
                + "answers with what reached RETURN stages.",
                schema("",
                        "\"authentication\":{\"enum\":[\"SESSION\",\"KEY\"],\"default\":\"SESSION\","
                                + "\"description\":\"SESSION: a signed-in caller with pipelines.run and the CSRF "
                                + "token; KEY: the X-SCADAOps-Key header\"},"
                                + "\"keySecretId\":{\"type\":\"string\",\"format\":\"secret-id\","
                                + "\"description\":\"With KEY: the secret whose value callers send\"},"
                                + "\"timeoutMs\":{\"type\":\"integer\",\"minimum\":100,\"maximum\":120000,"
                                + "\"default\":30000},\"maxBodyBytes\":{\"type\":\"integer\",\"minimum\":2,"
                                + "\"maximum\":8388608,\"default\":1048576},"
                                + "\"response\":{\"enum\":[\"FIRST\",\"ARRAY\"],\"default\":\"FIRST\","
                                + "\"description\":\"FIRST: the first returned value; ARRAY: all of them\"},"
                                + "\"inputSchema\":{\"type\":\"object\",\"description\":\"A JSON Schema object "
                                + "describing the body; the MCP server offers it as the pipeline tool's input "
                                + "schema\"}"),
                "{}"),
        /**
         * Only from is required. Its first five properties are the same text as the QUERY constant
         * and as SMART_QUERY's inline copy, with pollIntervalMs (100..3600000, default 1000)
         * added, so editing one copy does not change the others. from and where splice in
         * QUERY_FROM_DESCRIPTION and WHERE_DESCRIPTION, which must therefore stay escaped for a
         * JSON string.
         */
        NAMESPACE("Namespace", "Runs when values of the namespace nodes a query matches change, one event per "
                + "node: {value, path, name, model, timestamp} with meta.query. Signals are subscribed; nodes "
                + "of providers that cannot be subscribed are polled.",
                schema("\"from\"",
                        "\"providerId\":{\"type\":\"string\",\"description\":\"Tag provider id or name; absent: "
                                + "from starts with the provider name\"},"
                                + "\"from\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":1024,"
                                + "\"format\":\"namespace-pattern\",\"description\":\"" + QUERY_FROM_DESCRIPTION
                                + "\"},"
                                + "\"where\":{\"type\":\"string\",\"maxLength\":4096,"
                                + "\"format\":\"node-condition\",\"description\":\"" + WHERE_DESCRIPTION + "\"},"
                                + "\"pathDelimiter\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":8,"
                                + "\"default\":\".\"},\"timeoutMs\":{\"type\":\"integer\","
                                + "\"minimum\":100,\"maximum\":60000,\"default\":2000},"
                                + "\"pollIntervalMs\":{\"type\":\"integer\",\"minimum\":100,"
                                + "\"maximum\":3600000,\"default\":1000}"),
                "{\"value\":{\"Temperature\":21.5,\"Running\":true},\"path\":\"Line1.Pump01\","
                        + "\"name\":\"Pump01\",\"model\":\"Pump\",\"timestamp\":\"2026-01-01T08:00:00Z\"}"),
        /**
         * queryId and cursorColumn are required. cursorParam defaults to "after", and initial
         * defaults to 0 but may be a number or a string, which lets hex LSN text fit. everyMs
         * spans 1000..86400000 (default 5000) and maxEvents 1..10000 (default 1000). Example: with
         * cursorColumn version, the sample row with version 77 gives cursor 77, the value the
         * description says is bound to :after on the next poll.
         */
        SQL_CHANGES("SQL changes", "Change capture from a database: every everyMs runs a named query with "
                + "cursorParam bound to the position after the last admitted run and emits one event "
                + "{row, cursor} per row; the position becomes the largest cursorColumn value and is "
                + "checkpointed. Works with SQL Server Change Tracking (CHANGETABLE(CHANGES t, :after)), CDC "
                + "(the start LSN as hex text) and any increasing column.",
                schema("\"queryId\",\"cursorColumn\"",
                        "\"queryId\":{\"type\":\"string\",\"format\":\"named-query\",\"description\":\"The "
                                + "named query; it takes the cursor parameter and answers the cursor column\"},"
                                + "\"cursorColumn\":{\"type\":\"string\",\"maxLength\":128,\"description\":"
                                + "\"The column whose largest value becomes the next position\"},"
                                + "\"cursorParam\":{\"type\":\"string\",\"default\":\"after\",\"description\":"
                                + "\"The query parameter bound to the position\"},"
                                + "\"initial\":{\"type\":[\"number\",\"string\"],\"default\":0,\"description\":"
                                + "\"The position before the first poll\"},"
                                + "\"everyMs\":{\"type\":\"integer\",\"minimum\":1000,\"maximum\":86400000,"
                                + "\"default\":5000},\"maxEvents\":{\"type\":\"integer\",\"minimum\":1,"
                                + "\"maximum\":10000,\"default\":1000,\"description\":\"Rows per poll at "
                                + "most; the rest follow at once\"}"),
                "{\"row\":{\"order_id\":1042,\"status\":\"SHIPPED\",\"version\":77},\"cursor\":77}"),
        /**
         * Only references is required (1..256 tag paths). execution defaults to POLLED with
         * intervalMs 1000, and mode to ALWAYS. That expression is required unless mode is ALWAYS
         * is stated only in its description, not enforced by the schema. delayMs (0..3600000) sits
         * between evaluation and the reads.
         */
        FLOW("Flow", "Reads references when a polled or event-driven expression fires; each reference is one "
                + "event {path, name, model, value, timestamp}. The expression is in the gateway expression "
                + "language over {path} references.",
                schema("\"references\"",
                        "\"providerId\":{\"type\":\"string\",\"description\":\"Tag provider id or name; absent: "
                                + "the only live provider\"},"
                                + "\"references\":{\"type\":\"array\",\"minItems\":1,\"maxItems\":256,"
                                + "\"items\":{\"type\":\"string\",\"format\":\"tag-path\"},"
                                + "\"description\":\"Namespace paths of signals or instances read when the "
                                + "flow fires\"},"
                                + "\"execution\":{\"enum\":[\"POLLED\",\"EVENT\"],\"default\":\"POLLED\"},"
                                + "\"intervalMs\":{\"type\":\"integer\",\"minimum\":100,"
                                + "\"maximum\":86400000,\"default\":1000,\"description\":\"POLLED only\"},"
                                + "\"mode\":{\"enum\":[\"ALWAYS\",\"ON_CHANGE\",\"ON_TRUE\",\"WHILE_TRUE\"],"
                                + "\"default\":\"ALWAYS\"},"
                                + "\"expression\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":4096,"
                                + "\"format\":\"expression\",\"description\":\"Over {path} references; in "
                                + "EVENT execution its references are the event sources. Required unless mode "
                                + "is ALWAYS\"},"
                                + "\"delayMs\":{\"type\":\"integer\",\"minimum\":0,\"maximum\":3600000,"
                                + "\"default\":0,\"description\":\"Between the evaluation and the reads\"},"
                                + "\"publish\":{\"enum\":[\"ALL\",\"CHANGES\",\"CHANGES_COMPRESSED\"],"
                                + "\"default\":\"ALL\",\"description\":\"CHANGES: only references changed since "
                                + "the previous firing; CHANGES_COMPRESSED: also only the changed members of "
                                + "instances\"}"),
                "{\"path\":\"Line1/Pump01\",\"name\":\"Pump01\",\"model\":\"Pump\","
                        + "\"value\":{\"Temperature\":21.5,\"Running\":true},\"timestamp\":\"2026-01-01T08:00:00Z\"}");

        /**
         * Display name; the constant's name() is the identifier published beside it.
         */
        final String label;
        /**
         * Prose published verbatim.
         */
        final String description;
        /**
         * Full JSON Schema text built by schema(). It is not parsed in this class, so a malformed
         * fragment is not caught when the constant is built.
         */
        final String schema;
        /**
         * Sample event JSON, published as is.
         */
        final String eventShape;

        Trigger(String label, String description, String schema, String eventShape) {
            this.label = label;
            this.description = description;
            this.schema = schema;
            this.eventShape = eventShape;
        }
    }

    /**
     * Each constant ties a stage kind's published metadata to the factory that builds it. The
     * constant name is the kind string on graph nodes, matched exactly by of() and by the string
     * switch in available(). describe() publishes the constants in declaration order. category and
     * sideEffects are independent: NATS_REQUEST, NATS_KV, NATS_OBJECT and MCP_TOOL sit in
     * TRANSFORM yet declare WRITE, so do not infer side effects from the category.
     */
    enum Kind {
        /**
         * Requires typeId and combines the shared READ_BLOCK and TARGET fragments with its own
         * keys. emit defaults to EACH, one event per instance. maxAgeSeconds 0 sets no staleness
         * limit, and staleMembers decides whether stale values are marked or left out.
         */
        READ_MODEL("READ", "Read model", "Every instance of a model type: live values or history window aggregates.",
                1, List.of("out"), "READ",
                schema("\"typeId\"",
                        "\"providerId\":{\"type\":\"string\",\"format\":\"uuid\"},"
                                + "\"typeId\":{\"type\":\"string\",\"format\":\"model-type\"},"
                                + "\"includeSubtypes\":{\"type\":\"boolean\",\"default\":false},"
                                + "\"pathPrefix\":{\"type\":\"string\"},"
                                + "\"members\":{\"type\":\"array\",\"maxItems\":256,\"items\":{\"type\":\"string\"}},"
                                + READ_BLOCK + ","
                                + "\"emit\":{\"enum\":[\"EACH\",\"ARRAY\"],\"default\":\"EACH\"},"
                                + "\"lineage\":{\"type\":\"boolean\",\"default\":false,\"description\":"
                                + "\"Each live member value carries its signalId, source kind and unit\"},"
                                + "\"maxAgeSeconds\":{\"type\":\"integer\",\"minimum\":0,\"default\":0,"
                                + "\"description\":\"Live values older than this are stale; 0 sets no limit\"},"
                                + "\"staleMembers\":{\"enum\":[\"MARK\",\"OMIT\"],\"default\":\"MARK\"},"
                                + TARGET),
                ReadStages.ReadModel::new),
        /**
         * paths (1..256) is required. providerId is a plain string here, without the uuid format
         * that READ_MODEL and MODEL declare for the same key. READ_BLOCK chooses between live
         * values and history window aggregates.
         */
        READ_TAGS("READ", "Read tags",
                "Tag paths of one provider: {path: {value, quality, time}} or window aggregates.",
                1, List.of("out"), "READ",
                schema("\"paths\"",
                        "\"providerId\":{\"type\":\"string\"},"
                                + "\"paths\":{\"type\":\"array\",\"minItems\":1,\"maxItems\":256,"
                                + "\"items\":{\"type\":\"string\",\"format\":\"tag-path\"}},"
                                + READ_BLOCK + "," + TARGET),
                ReadStages.ReadTags::new),
        /**
         * params is an object whose every value must satisfy EXPRESSION, so each named-query
         * parameter is an expression string of 1..4096 characters. emit defaults to ARRAY, the
         * opposite of READ_MODEL's EACH default.
         */
        READ_SQL("READ", "Read SQL", "Runs a named query with parameter expressions; rows as an array or one event per row.",
                1, List.of("out"), "READ",
                schema("\"queryId\"",
                        "\"queryId\":{\"type\":\"string\",\"format\":\"named-query\","
                                + "\"description\":\"Named query id or gateway-scope name\"},"
                                + "\"params\":{\"type\":\"object\",\"additionalProperties\":"
                                + EXPRESSION + "},"
                                + "\"emit\":{\"enum\":[\"ARRAY\",\"EACH\"],\"default\":\"ARRAY\"}," + TARGET),
                ReadStages.ReadSql::new),
        /**
         * url is required and is a template; TEMPLATE only adds the format inside url's own
         * braces. timeoutMs spans 500..300000 (default 10000), and body is a bare EXPRESSION
         * schema. HEADERS values are plain strings, not templates, unlike the Kafka and NATS
         * header maps.
         */
        READ_HTTP("READ", "Read HTTP", "GET, or POST the event, and parse the JSON response.",
                1, List.of("out"), "READ",
                schema("\"url\"",
                        "\"url\":{\"type\":\"string\"," + TEMPLATE + "},"
                                + "\"method\":{\"enum\":[\"GET\",\"POST\"],\"default\":\"GET\"}," + HEADERS + ","
                                + "\"bearerSecretId\":{\"type\":\"string\",\"format\":\"secret-id\"},"
                                + "\"timeoutMs\":{\"type\":\"integer\",\"minimum\":500,\"maximum\":300000,"
                                + "\"default\":10000},"
                                + "\"body\":" + EXPRESSION + "," + TARGET),
                ReadStages.ReadHttp::new),
        /**
         * The required list is empty; that fileName or glob must be set is stated only in the
         * descriptions. CSV and XML_PARSE options are accepted whatever format is chosen. maxFiles
         * spans 1..1000 (default 10), and afterRead MOVE sends files to input/processed.
         */
        READ_FILE("READ", "Read file", "Reads files under the pipelines input directory by name or glob "
                + "(newest first) as JSON, CSV, XML, Parquet, text or Base64 bytes; then keeps, deletes or "
                + "moves them.",
                1, List.of("out"), "READ",
                schema("",
                        "\"fileName\":{\"type\":\"string\"," + TEMPLATE
                                + ",\"description\":\"A file under the input directory; set this or glob\"},"
                                + "\"glob\":{\"type\":\"string\",\"description\":\"A pattern relative to the "
                                + "input directory, such as line1/*.csv\"},"
                                + "\"maxFiles\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":1000,"
                                + "\"default\":10},"
                                + "\"format\":{\"enum\":[\"JSON\",\"CSV\",\"XML\",\"PARQUET\",\"TEXT\",\"BINARY\"],"
                                + "\"default\":\"JSON\"}," + CSV + "," + XML_PARSE + ","
                                + "\"emit\":{\"enum\":[\"VALUE\",\"EACH\"],\"default\":\"VALUE\","
                                + "\"description\":\"EACH: one event per record of an array\"},"
                                + "\"withName\":{\"type\":\"boolean\",\"default\":false,"
                                + "\"description\":\"Emit {file, value}\"},"
                                + "\"afterRead\":{\"enum\":[\"KEEP\",\"DELETE\",\"MOVE\"],\"default\":\"KEEP\","
                                + "\"description\":\"MOVE: to input/processed\"}," + TARGET),
                FileReadStage::new),
        /**
         * Only from is required. select is a unique subset of value, path, name, model and
         * metadata, defaulting to value alone, and emit EACH applies to the LIST shape only.
         * handleNoData adds a noData port that the fixed outputs list does not include, which is
         * why dynamicOutputs() names handleNoData for this kind.
         */
        SMART_QUERY("READ", "Smart query",
                "Queries the namespace: nodes matched by a path pattern and conditions on model, value and "
                        + "metadata, as a list or a hierarchy, at once or one event per node.",
                1, List.of("out"), "READ",
                schema("\"from\"",
                        "\"providerId\":{\"type\":\"string\",\"description\":\"Tag provider id or name; "
                                + "absent: from starts with the provider name\"},"
                                + "\"from\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":1024,"
                                + "\"format\":\"namespace-pattern\",\"description\":\""
                                + QUERY_FROM_DESCRIPTION + "\"},"
                                + "\"where\":{\"type\":\"string\",\"maxLength\":4096,\"format\":"
                                + "\"node-condition\",\"description\":\"" + WHERE_DESCRIPTION + "\"},"
                                + "\"pathDelimiter\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":8,"
                                + "\"default\":\".\"},"
                                + "\"timeoutMs\":{\"type\":\"integer\",\"minimum\":100,\"maximum\":60000,"
                                + "\"default\":2000},"
                                + "\"select\":{\"type\":\"array\",\"uniqueItems\":true,"
                                + "\"items\":{\"enum\":[\"value\",\"path\",\"name\",\"model\",\"metadata\"]},"
                                + "\"default\":[\"value\"]},"
                                + "\"as\":{\"enum\":[\"LIST\",\"HIERARCHY\"],\"default\":\"LIST\"},"
                                + "\"emit\":{\"enum\":[\"VALUE\",\"EACH\"],\"default\":\"VALUE\","
                                + "\"description\":\"EACH (LIST only): one event per node, with meta.query\"},"
                                + "\"handleNoData\":{\"type\":\"boolean\",\"default\":false,"
                                + "\"description\":\"Adds the noData port, which receives the incoming event "
                                + "when nothing matches\"}," + TARGET),
                SmartQueryStage::new),
        /**
         * connectionId is required through OBJECT_CONNECTION. key or prefix, both templates,
         * selects objects, and that choice is stated only in the descriptions. Unlike READ_FILE,
         * afterRead offers KEEP or DELETE but no MOVE, and objects come in key order rather than
         * newest first.
         */
        READ_OBJECT("READ", "Read object", "Reads objects from an S3 or Azure Blob connection by key or "
                + "prefix (in key order) as JSON, CSV, XML, Parquet, text or Base64 bytes, at most 16 MiB "
                + "each; then keeps or deletes them.",
                1, List.of("out"), "READ",
                schema("\"connectionId\"",
                        OBJECT_CONNECTION + ","
                                + "\"key\":{\"type\":\"string\"," + TEMPLATE
                                + ",\"description\":\"One object; set this or prefix\"},"
                                + "\"prefix\":{\"type\":\"string\"," + TEMPLATE
                                + ",\"description\":\"Objects whose key starts with it, in key order\"},"
                                + "\"maxObjects\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":1000,"
                                + "\"default\":10},"
                                + "\"format\":{\"enum\":[\"JSON\",\"CSV\",\"XML\",\"PARQUET\",\"TEXT\","
                                + "\"BINARY\"],\"default\":\"JSON\"}," + CSV + "," + XML_PARSE + ","
                                + "\"emit\":{\"enum\":[\"VALUE\",\"EACH\"],\"default\":\"VALUE\","
                                + "\"description\":\"EACH: one event per record of an array\"},"
                                + "\"withName\":{\"type\":\"boolean\",\"default\":false,"
                                + "\"description\":\"Emit {key, value}\"},"
                                + "\"afterRead\":{\"enum\":[\"KEEP\",\"DELETE\"],\"default\":\"KEEP\"}," + TARGET),
                ObjectStages.ReadObject::new),
        /**
         * fields is an ordered array of up to 256 {path, expression} objects, each closed by
         * additionalProperties false. remove lists paths dropped after the fields are set. onError
         * defaults to FAIL, with NULL as the alternative. There is no TARGET key: mode MERGE or
         * REPLACE decides how the results meet the event.
         */
        TRANSFORM("TRANSFORM", "Transform", "Ordered fields computed by expressions, merged into the event "
                + "or replacing it, then removals.",
                1, List.of("out"), "NONE",
                schema("",
                        "\"fields\":{\"type\":\"array\",\"maxItems\":256,\"items\":{\"type\":\"object\","
                                + "\"additionalProperties\":false,\"required\":[\"path\",\"expression\"],"
                                + "\"properties\":{\"path\":{\"type\":\"string\"},"
                                + "\"expression\":" + EXPRESSION + "}}},"
                                + "\"mode\":{\"enum\":[\"MERGE\",\"REPLACE\"],\"default\":\"MERGE\"},"
                                + "\"remove\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},"
                                + "\"onError\":{\"enum\":[\"FAIL\",\"NULL\"],\"default\":\"FAIL\"}"),
                TransformStages.Transform::new),
        /**
         * scriptId and function are required, and function must be an identifier with a letter or
         * underscore first. timeoutMs has no default, and its description says the scripts module
         * applies its own timeout. This is the only kind whose sideEffects is SCRIPT.
         */
        SCRIPT("TRANSFORM", "Script",
                "Calls a Python function of a library script with event and meta; its return value becomes the event (null drops it).",
                1, List.of("out"), "SCRIPT",
                schema("\"scriptId\",\"function\"",
                        "\"scriptId\":{\"type\":\"string\",\"format\":\"script-id\"},"
                                + "\"function\":{\"type\":\"string\",\"pattern\":\"^[A-Za-z_][A-Za-z0-9_]*$\"},"
                                + "\"timeoutMs\":{\"type\":\"integer\",\"minimum\":0,\"maximum\":3600000,"
                                + "\"description\":\"Accepted; the scripts module applies its own timeout\"}"),
                TransformStages.Script::new),
        /**
         * Requires typeId. members maps member paths to EXPRESSION strings through
         * additionalProperties, so the schema accepts any member path. omitUnmapped defaults to
         * false.
         */
        MODEL("TRANSFORM", "Model", "Builds an instance of a model type, each member from an expression "
                + "converted to its declared type.",
                1, List.of("out"), "NONE",
                schema("\"typeId\"",
                        "\"providerId\":{\"type\":\"string\",\"format\":\"uuid\"},"
                                + "\"typeId\":{\"type\":\"string\",\"format\":\"model-type\"},"
                                + "\"members\":{\"type\":\"object\",\"description\":\"Member path to "
                                + "expression\",\"additionalProperties\":" + EXPRESSION + "},"
                                + "\"omitUnmapped\":{\"type\":\"boolean\",\"default\":false}," + TARGET),
                TransformStages.Model::new),
        /**
         * Has two base ports, valid and invalid, before describe() appends error. requireAll
         * defaults to true, applyDefaults to false, and additionalProperties to ALLOW. Here
         * additionalProperties is a config key listed under properties, not the JSON Schema
         * keyword that closes this schema.
         */
        MODEL_VALIDATION("TRANSFORM", "Model validation",
                "Validates the event (or the value at path) against a model type: members present, data types, "
                        + "the members' rules (required, nullable, allowed values, bounds, lengths, pattern, item "
                        + "counts), and undeclared members allowed, removed or rejected. Invalid events leave on "
                        + "invalid as {event, problems:[{path, message}]}.",
                1, List.of("valid", "invalid"), "NONE",
                schema("\"typeId\"",
                        "\"providerId\":{\"type\":\"string\",\"format\":\"uuid\"},"
                                + "\"typeId\":{\"type\":\"string\",\"format\":\"model-type\"},"
                                + "\"path\":{\"type\":\"string\",\"description\":"
                                + "\"The value to validate; absent: the event\"},"
                                + "\"additionalProperties\":{\"enum\":[\"ALLOW\",\"REMOVE\",\"REJECT\"],"
                                + "\"default\":\"ALLOW\"},"
                                + "\"requireAll\":{\"type\":\"boolean\",\"default\":true,"
                                + "\"description\":\"Every member must be present; off, only members whose "
                                + "rules say required\"},"
                                + "\"applyDefaults\":{\"type\":\"boolean\",\"default\":false,"
                                + "\"description\":\"An absent or null member with a default in its rules "
                                + "takes it\"}"),
                ValidationStages.ModelValidation::new),
        /**
         * The only kind with minInputs 2; MAX_INPUTS still caps it at 16. mode defaults to OBJECT,
         * which keys each event by its input stage.
         */
        MERGE("TRANSFORM", "Merge", "Joins the events of its inputs within an invocation: keyed by input stage, as an array or deep-merged.",
                2, List.of("out"), "NONE",
                schema("", "\"mode\":{\"enum\":[\"OBJECT\",\"ARRAY\",\"DEEP\"],\"default\":\"OBJECT\"}"),
                TransformStages.Merge::new),
        /**
         * Uses CODEC for path and target instead of TARGET, since CODEC already declares target
         * and appending both would repeat the key. CSV, XML_FORMAT and PARQUET options are all
         * accepted whatever format is chosen, and pretty defaults to false.
         */
        FORMAT("TRANSFORM", "Format", "Renders a value as JSON, CSV or XML text, or as a Parquet file in Base64.",
                1, List.of("out"), "NONE",
                schema("",
                        "\"format\":{\"enum\":[\"JSON\",\"CSV\",\"XML\",\"PARQUET\"],"
                                + "\"default\":\"JSON\"},"
                                + "\"pretty\":{\"type\":\"boolean\",\"default\":false}," + CSV + ","
                                + XML_FORMAT + "," + PARQUET + "," + CODEC),
                TransformStages.Format::new),
        /**
         * Counterpart of FORMAT: XML_PARSE takes the place of XML_FORMAT, there are no PARQUET
         * writer options, and CODEC again supplies path and target.
         */
        PARSE("TRANSFORM", "Parse", "Parses JSON, CSV or XML text, or a Parquet file in Base64.",
                1, List.of("out"), "NONE",
                schema("",
                        "\"format\":{\"enum\":[\"JSON\",\"CSV\",\"XML\",\"PARQUET\"],"
                                + "\"default\":\"JSON\"}," + CSV + "," + XML_PARSE + "," + CODEC),
                TransformStages.Parse::new),
        /**
         * algorithm defaults to GZIP and mode to COMPRESS. entryName, a template defaulting to
         * data.txt, is described for ZIP only, and parseJson defaults to false. CODEC supplies
         * path and target.
         */
        COMPRESS("TRANSFORM", "Compress",
                "GZIP-compresses text, or zips it as one entry, to Base64; or decompresses it (a zip archive "
                        + "to its entries).",
                1, List.of("out"), "NONE",
                schema("",
                        "\"algorithm\":{\"enum\":[\"GZIP\",\"ZIP\"],\"default\":\"GZIP\"},"
                                + "\"entryName\":{\"type\":\"string\"," + TEMPLATE
                                + ",\"default\":\"data.txt\",\"description\":\"ZIP: the entry's name\"},"
                                + "\"mode\":{\"enum\":[\"COMPRESS\",\"DECOMPRESS\"],"
                                + "\"default\":\"COMPRESS\"},"
                                + "\"parseJson\":{\"type\":\"boolean\",\"default\":false}," + CODEC),
                TransformStages.Compress::new),
        /**
         * connectionId and tool are required, and tool must match ^[A-Za-z0-9_.-]{1,128}$.
         * arguments is any object whose string values are templates. onError defaults to ERROR;
         * its description says a tool error reaches the error port whatever onError says, so PASS
         * and NULL cover failed calls only.
         */
        MCP_TOOL("TRANSFORM", "MCP tool",
                "Calls an approved tool of an MCP client connection with arguments from the event; its "
                        + "structured result, or its text, is the result. A tool error goes to the error port. "
                        + "Tests call only tools annotated read-only.",
                1, List.of("out"), "WRITE",
                schema("\"connectionId\",\"tool\"",
                        "\"connectionId\":{\"type\":\"string\",\"format\":\"mcp-connection\","
                                + "\"description\":\"An MCP client connection\"},"
                                + "\"tool\":{\"type\":\"string\",\"pattern\":\"^[A-Za-z0-9_.-]{1,128}$\","
                                + "\"description\":\"An approved tool of the connection\"},"
                                + "\"arguments\":{\"type\":\"object\",\"description\":\"The tool's "
                                + "arguments: string values are templates, and a string that is one {a.b} "
                                + "passes the value at the path as it is\"}," + TARGET + ","
                                + "\"onError\":{\"enum\":[\"ERROR\",\"PASS\",\"NULL\"],"
                                + "\"default\":\"ERROR\",\"description\":\"When the call fails: ERROR to the "
                                + "error port, PASS the event unchanged, NULL null at the target (a tool "
                                + "error always goes to the error port)\"}"),
                McpStages.McpTool::new),
        /**
         * script is required, 1..65536 characters. Two separate limits apply: timeoutMs spans
         * 10..30000 (default 1000) and maxInstructions 10000..1000000000 (default 10000000).
         * onError and emit are written out inline with the same text as the SCRIPTED constant.
         */
        JAVASCRIPT("TRANSFORM", "JavaScript",
                "Runs a JavaScript function body with event and meta in scope; its return value is the "
                        + "result (undefined drops the event). No Java, I/O or network access.",
                1, List.of("out"), "NONE",
                schema("\"script\"",
                        "\"script\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":65536,"
                                + "\"format\":\"javascript\",\"description\":\"A function body; event (a "
                                + "copy) and meta are in scope, and the return value is the result\"},"
                                + TARGET + ","
                                + "\"timeoutMs\":{\"type\":\"integer\",\"minimum\":10,\"maximum\":30000,"
                                + "\"default\":1000},"
                                + "\"maxInstructions\":{\"type\":\"integer\",\"minimum\":10000,"
                                + "\"maximum\":1000000000,\"default\":10000000},"
                                + "\"onError\":{\"enum\":[\"ERROR\",\"PASS\",\"NULL\"],"
                                + "\"default\":\"ERROR\",\"description\":\"ERROR: to the error port; PASS: "
                                + "the input event unchanged; NULL: null at the target\"},"
                                + "\"emit\":{\"enum\":[\"VALUE\",\"EACH\"],\"default\":\"VALUE\","
                                + "\"description\":\"EACH: an array result emits one event per element\"}"),
                ScriptedStages.JavaScript::new),
        /**
         * expression is required. bindings holds at most 64 names matching
         * ^[A-Za-z_][A-Za-z0-9_]{0,63}$, each mapped to a gateway EXPRESSION and bound as $name.
         * maxDepth spans 1..1000 (default 100), and timeoutMs, onError and emit match JAVASCRIPT.
         */
        JSONATA("TRANSFORM", "JSONata",
                "Evaluates a JSONata expression over the event, with $meta and bindings as variables; its "
                        + "value is the result (undefined drops the event).",
                1, List.of("out"), "NONE",
                schema("\"expression\"",
                        "\"expression\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":65536,"
                                + "\"format\":\"jsonata\"}," + TARGET + ","
                                + "\"timeoutMs\":{\"type\":\"integer\",\"minimum\":10,\"maximum\":30000,"
                                + "\"default\":1000},"
                                + "\"maxDepth\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":1000,"
                                + "\"default\":100},"
                                + "\"bindings\":{\"type\":\"object\",\"maxProperties\":64,"
                                + "\"description\":\"Variable name to gateway expression, bound as $name\","
                                + "\"propertyNames\":{\"pattern\":\"^[A-Za-z_][A-Za-z0-9_]{0,63}$\"},"
                                + "\"additionalProperties\":" + EXPRESSION + "},"
                                + "\"onError\":{\"enum\":[\"ERROR\",\"PASS\",\"NULL\"],"
                                + "\"default\":\"ERROR\",\"description\":\"ERROR: to the error port; PASS: "
                                + "the input event unchanged; NULL: null at the target\"},"
                                + "\"emit\":{\"enum\":[\"VALUE\",\"EACH\"],\"default\":\"VALUE\","
                                + "\"description\":\"EACH: an array result emits one event per element\"}"),
                ScriptedStages.Jsonata::new),
        /**
         * connectionId and message are required. model, maxOutputTokens and timeoutMs have no
         * default in the schema, and their descriptions fall back to the connection's settings.
         * temperature spans 0..2, responseFormat defaults to TEXT, and jsonSchema belongs with
         * JSON_SCHEMA. This is the only kind whose sideEffects is EXTERNAL.
         */
        AI_PROMPT("TRANSFORM", "AI prompt",
                "Sends instructions and a message rendered from the event to a model through an AI connection; "
                        + "its answer (text, or parsed JSON) replaces the event or goes to the target, with "
                        + "meta.ai {model, usage, latencyMs}. Redacted paths are masked first.",
                1, List.of("out"), "EXTERNAL",
                schema("\"connectionId\",\"message\"",
                        "\"connectionId\":{\"type\":\"string\",\"format\":\"ai-connection\",\"description\":"
                                + "\"An AI model connection\"},"
                                + "\"model\":{\"type\":\"string\",\"maxLength\":256,"
                                + "\"description\":\"Absent: the connection's default model\"},"
                                + "\"instructions\":{\"type\":\"string\",\"maxLength\":65536,"
                                + "\"format\":\"template\",\"description\":\"The system instructions\"},"
                                + "\"message\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":65536,"
                                + "\"format\":\"template\"},"
                                + "\"responseFormat\":{\"enum\":[\"TEXT\",\"JSON\",\"JSON_SCHEMA\"],"
                                + "\"default\":\"TEXT\"},"
                                + "\"jsonSchema\":{\"type\":\"object\",\"description\":\"JSON_SCHEMA: the "
                                + "schema the answer must match\"},"
                                + "\"maxOutputTokens\":{\"type\":\"integer\",\"minimum\":1,"
                                + "\"maximum\":200000,\"description\":\"Absent: the connection's (also its "
                                + "maximum)\"},"
                                + "\"temperature\":{\"type\":\"number\",\"minimum\":0,\"maximum\":2},"
                                + "\"timeoutMs\":{\"type\":\"integer\",\"minimum\":100,\"maximum\":600000,"
                                + "\"description\":\"Absent: the connection's\"}," + TARGET + ","
                                + "\"onError\":{\"enum\":[\"ERROR\",\"PASS\",\"NULL\"],"
                                + "\"default\":\"ERROR\",\"description\":\"ERROR: to the error port with "
                                + "error.code; PASS: the input event unchanged; NULL: null at the target\"}"),
                AiPromptStage::new),
        /**
         * condition is a required EXPRESSION; the true and false ports take the place of out.
         */
        FILTER("FLOW", "Filter", "Routes each event to true or false by a condition.",
                1, List.of("true", "false"), "NONE",
                schema("\"condition\"", "\"condition\":" + EXPRESSION),
                FlowStages.Filter::new),
        /**
         * outputs lists only default, because the case ports come from the configured case names;
         * that is why dynamicOutputs() returns "cases". Names must start with a letter and match
         * ^[A-Za-z][A-Za-z0-9_-]{0,63}$, and 1..64 cases are allowed.
         */
        SWITCH("FLOW", "Switch", "Routes each event to the port of the first matching case, else default.",
                1, List.of("default"), "NONE",
                schema("\"cases\"",
                        "\"cases\":{\"type\":\"array\",\"minItems\":1,\"maxItems\":64,\"items\":{\"type\":\"object\","
                                + "\"additionalProperties\":false,\"required\":[\"name\",\"condition\"],"
                                + "\"properties\":{\"name\":{\"type\":\"string\",\"pattern\":"
                                + "\"^[A-Za-z][A-Za-z0-9_-]{0,63}$\"},\"condition\":" + EXPRESSION + "}}}"),
                FlowStages.Switch::new),
        /**
         * No key is required, and an empty paths compares the whole event. key partitions the
         * comparison state, deadband (default 0) applies to numeric changes, and firstEvent PASS
         * lets the first event per key through.
         */
        ON_CHANGE("FLOW", "On change",
                "Passes an event only when chosen paths changed, per key, beyond a numeric deadband.",
                1, List.of("out"), "NONE",
                schema("",
                        "\"paths\":{\"type\":\"array\",\"items\":{\"type\":\"string\"},"
                                + "\"description\":\"Empty: the whole event\"},"
                                + "\"key\":{\"type\":\"string\"},"
                                + "\"deadband\":{\"type\":\"number\",\"minimum\":0,\"default\":0},"
                                + "\"firstEvent\":{\"enum\":[\"PASS\",\"DROP\"],\"default\":\"PASS\"}"),
                FlowStages.OnChange::new),
        /**
         * count defaults to 100 within 1..10000, and maxAgeMs to 0 within 0..86400000. key splits
         * events into separate buffers.
         */
        BUFFER("FLOW", "Buffer", "Holds events and emits them as an array on count or age, per key.",
                1, List.of("out"), "NONE",
                schema("",
                        "\"count\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":10000," + "\"default\":100},"
                                + "\"maxAgeMs\":{\"type\":\"integer\",\"minimum\":0,\"maximum\":86400000,"
                                + "\"default\":0},"
                                + "\"key\":{\"type\":\"string\"}"),
                FlowStages.Buffer::new),
        /**
         * message is a required template; level defaults to INFO.
         */
        LOG("FLOW", "Log", "Logs a message template and passes the event on.",
                1, List.of("out"), "NONE",
                schema("\"message\"",
                        "\"level\":{\"enum\":[\"DEBUG\",\"INFO\",\"WARNING\",\"ERROR\"],"
                                + "\"default\":\"INFO\"},"
                                + "\"message\":{\"type\":\"string\"," + TEMPLATE + "}"),
                FlowStages.Log::new),
        /**
         * pipelineId is required through PIPELINE_ID. input is a VALUE_EXPRESSION whose absence
         * means the event. results defaults to FIRST, onEmpty to EMIT_NULL, and timeoutMs to 30000
         * within 100..3600000.
         */
        CALL("FLOW", "Call", "Calls a pipeline with a CALLED trigger and emits what it returns: the first "
                + "value, all values as an array, or one event per value.",
                1, List.of("out"), "NONE",
                schema("\"pipelineId\"",
                        PIPELINE_ID + ","
                                + "\"input\":" + VALUE_EXPRESSION + ","
                                + "\"results\":{\"enum\":[\"FIRST\",\"ARRAY\",\"EACH\"],"
                                + "\"default\":\"FIRST\"},"
                                + "\"onEmpty\":{\"enum\":[\"EMIT_NULL\",\"DROP\",\"ERROR\"],"
                                + "\"default\":\"EMIT_NULL\"},"
                                + "\"timeoutMs\":{\"type\":\"integer\",\"minimum\":100,"
                                + "\"maximum\":3600000,\"default\":30000}," + TARGET),
                ControlStages.Call::new),
        /**
         * outputs is empty, so once describe() appends error, error is the only advertised port.
         * value is optional, and absent means the event.
         */
        RETURN("FLOW", "Return", "Returns a value (the event when no value is set) to the calling "
                + "pipeline. Outside a call the event is dropped.",
                1, List.of(), "NONE",
                schema("",
                        "\"value\":" + VALUE_EXPRESSION),
                ControlStages.Return::new),
        /**
         * Like RETURN it has no base ports; the appended error port is where each failed event
         * leaves when connected. message is a required template, and the factory comes from
         * ValidationStages.
         */
        ERROR("FLOW", "Error", "Fails each event with a message: it leaves through the error port when "
                + "connected, and is otherwise an invocation error. In a called pipeline it fails the call.",
                1, List.of(), "NONE",
                schema("\"message\"",
                        "\"message\":{\"type\":\"string\"," + TEMPLATE + "}"),
                ValidationStages.Raise::new),
        /**
         * pipelineId is required, and path picks the array, with the event when absent. itemAs and
         * indexAs rename item and index under identifier patterns. maxIterations defaults to 1000
         * (at most 100000), and onExhausted offers ERROR or TRUNCATE.
         */
        FOR_EACH("FLOW", "For each", "Calls a pipeline once per element of an array with "
                + "{item, index, event} and emits the first value each call returned, in order, as one array.",
                1, List.of("out"), "NONE",
                schema("\"pipelineId\"",
                        "\"path\":{\"type\":\"string\",\"description\":\"The array to loop over; absent: the "
                                + "event\"},"
                                + PIPELINE_ID + ","
                                + "\"itemAs\":{\"type\":\"string\",\"pattern\":"
                                + "\"^[A-Za-z_][A-Za-z0-9_]*$\",\"default\":\"item\"},"
                                + "\"indexAs\":{\"type\":\"string\",\"pattern\":"
                                + "\"^[A-Za-z_][A-Za-z0-9_]*$\",\"default\":\"index\"},"
                                + "\"maxIterations\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":100000,"
                                + "\"default\":1000},"
                                + "\"onExhausted\":{\"enum\":[\"ERROR\",\"TRUNCATE\"],\"default\":\"ERROR\"}," + TARGET),
                ControlStages.ForEach::new),
        /**
         * pipelineId and condition are both required. maxIterations defaults to 100, and
         * onExhausted to ERROR with EMIT as the alternative. Unlike FOR_EACH there is no TARGET:
         * the final state is the emitted event.
         */
        WHILE("FLOW", "While", "While a condition holds on the state (first the event), calls a pipeline "
                + "with it and takes its first returned value as the new state; emits the final state.",
                1, List.of("out"), "NONE",
                schema("\"pipelineId\",\"condition\"",
                        PIPELINE_ID + ","
                                + "\"condition\":" + EXPRESSION + ","
                                + "\"maxIterations\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":100000,"
                                + "\"default\":100},"
                                + "\"onExhausted\":{\"enum\":[\"ERROR\",\"EMIT\"],\"default\":\"ERROR\"}"),
                ControlStages.While::new),
        /**
         * delayMs is required even when delayExpression is set, since its description uses delayMs
         * for null results. Example: an expression result of 90000000 is clamped to 86400000, and
         * -5 to 0.
         */
        DELAY("FLOW", "Delay", "Holds each event for a fixed or computed time; the engine's tick "
                + "releases due events in order.",
                1, List.of("out"), "NONE",
                schema("\"delayMs\"",
                        "\"delayMs\":{\"type\":\"integer\",\"minimum\":0,\"maximum\":86400000},"
                                + "\"delayExpression\":{\"type\":\"string\",\"minLength\":1,"
                                + "\"maxLength\":4096,\"format\":\"expression\",\"description\":\"Milliseconds "
                                + "per event, clamped to 0..86400000; null results use delayMs\"}"),
                ControlStages.Delay::new),
        /**
         * url is required, method is POST or PUT, and batch defaults to false. DELIVERY chooses
         * between queued and direct writes, and dynamicOutputs() reports "delivery" for this kind.
         */
        WRITE_HTTP("WRITE", "Write HTTP", "POSTs or PUTs the event as JSON through the durable queue, or directly.",
                1, List.of("out"), "WRITE",
                schema("\"url\"",
                        "\"url\":{\"type\":\"string\"," + TEMPLATE + "},"
                                + "\"method\":{\"enum\":[\"POST\",\"PUT\"],\"default\":\"POST\"}," + HEADERS + ","
                                + "\"bearerSecretId\":{\"type\":\"string\",\"format\":\"secret-id\"},"
                                + "\"timeoutMs\":{\"type\":\"integer\",\"minimum\":500,\"maximum\":300000,"
                                + "\"default\":10000},"
                                + "\"batch\":{\"type\":\"boolean\",\"default\":false}," + DELIVERY),
                WriteStages.WriteHttp::new),
        /**
         * Only table is required, and it must match ^[A-Za-z_][A-Za-z0-9_]{0,62}$, which caps
         * names at 63 characters. columns here is a name-to-dot-path map, not the CSV fragment, so
         * the two cannot be combined in one schema without a duplicate key.
         */
        WRITE_SQL("WRITE", "Write SQL", "Inserts one row per event into a PostgreSQL table through the "
                + "durable queue, or directly: mapped onto the columns of an existing table, or as JSON into "
                + "a table the stage creates.",
                1, List.of("out"), "WRITE",
                schema("\"table\"",
                        "\"jdbcUrl\":{\"type\":\"string\",\"description\":\"Absent: the gateway history "
                                + "database\"},"
                                + "\"user\":{\"type\":\"string\"},"
                                + "\"passwordSecretId\":{\"type\":\"string\",\"format\":\"secret-id\"},"
                                + "\"table\":{\"type\":\"string\",\"pattern\":"
                                + "\"^[A-Za-z_][A-Za-z0-9_]{0,62}$\"},"
                                + "\"columns\":{\"type\":\"object\",\"description\":\"Column name to the dot "
                                + "path of an event field: rows go into an existing table. Absent: the stage "
                                + "creates the table and writes pipeline_id, run_id, record_key, record_time "
                                + "and payload\",\"additionalProperties\":{\"type\":\"string\"}}," + DELIVERY),
                WriteStages.WriteSql::new),
        /**
         * connectionId and topic are required. LEGACY_MQTT adds six deprecated keys so configs
         * carrying them still validate with additionalProperties false. qos (0 or 1) defaults to
         * 1, retain to false, and timeoutMs to 10000 within 500..120000.
         */
        WRITE_MQTT("WRITE", "Write MQTT", "Publishes the event as JSON to a topic template through an "
                + "MQTT connection, via the durable queue or directly.",
                1, List.of("out"), "WRITE",
                schema("\"connectionId\",\"topic\"",
                        "\"connectionId\":{\"type\":\"string\",\"format\":\"mqtt-connection\","
                                + "\"description\":\"An com.rennerio.scadaops.mqtt/connection"
                                + " id or name\"},"
                                + LEGACY_MQTT + ","
                                + "\"topic\":{\"type\":\"string\"," + TEMPLATE + "},"
                                + "\"qos\":{\"enum\":[0,1],\"default\":1},"
                                + "\"retain\":{\"type\":\"boolean\",\"default\":false},"
                                + "\"timeoutMs\":{\"type\":\"integer\",\"minimum\":500,\"maximum\":120000,"
                                + "\"default\":10000}," + DELIVERY),
                WriteStages.WriteMqtt::new),
        /**
         * connectionId and topic are required. key and each of up to 16 header values are
         * templates, payload picks how the event becomes record bytes, and acks defaults to ALL.
         */
        WRITE_KAFKA("WRITE", "Write Kafka", "Produces a record per event to a topic template through "
                + "a Kafka connection, via the durable queue or directly (the direct result is "
                + "{topic, partition, offset}).",
                1, List.of("out"), "WRITE",
                schema("\"connectionId\",\"topic\"",
                        "\"connectionId\":{\"type\":\"string\",\"format\":\"kafka-connection\","
                                + "\"description\":\"An com.rennerio.scadaops.kafka/connection"
                                + " id or name\"},"
                                + "\"topic\":{\"type\":\"string\"," + TEMPLATE + "},"
                                + "\"key\":{\"type\":\"string\"," + TEMPLATE
                                + ",\"description\":\"The record key; absent: none\"},"
                                + "\"headers\":{\"type\":\"object\",\"maxProperties\":16,"
                                + "\"additionalProperties\":{\"type\":\"string\"," + TEMPLATE + "}},"
                                + "\"payload\":{\"enum\":[\"JSON\",\"TEXT\",\"BASE64\"],\"default\":\"JSON\","
                                + "\"description\":\"JSON: the event as JSON; TEXT: a text event as is; "
                                + "BASE64: a Base64 text event as its bytes\"},"
                                + "\"acks\":{\"enum\":[\"ALL\",\"ONE\",\"NONE\"],\"default\":\"ALL\"}," + DELIVERY),
                WriteStages.WriteKafka::new),
        /**
         * connectionId and subject are required, and headers mirror WRITE_KAFKA's template map.
         * There is no acks key; the description leaves acknowledgement to the connection type.
         */
        WRITE_NATS("WRITE", "Write NATS", "Publishes a message per event to a subject template through "
                + "a NATS connection, via the durable queue or directly (the direct result is {subject, "
                + "sequence}; a JetStream connection waits for the stream's acknowledgement).",
                1, List.of("out"), "WRITE",
                schema("\"connectionId\",\"subject\"",
                        "\"connectionId\":{\"type\":\"string\",\"format\":\"nats-connection\","
                                + "\"description\":\"An com.rennerio.scadaops.nats/connection"
                                + " id or name\"},"
                                + "\"subject\":{\"type\":\"string\"," + TEMPLATE + "},"
                                + "\"headers\":{\"type\":\"object\",\"maxProperties\":16,"
                                + "\"additionalProperties\":{\"type\":\"string\"," + TEMPLATE + "}},"
                                + "\"payload\":{\"enum\":[\"JSON\",\"TEXT\",\"BASE64\"],\"default\":\"JSON\","
                                + "\"description\":\"JSON: the event as JSON; TEXT: a text event as is; "
                                + "BASE64: a Base64 text event as its bytes\"}," + DELIVERY),
                WriteStages.WriteNats::new),
        /**
         * Category TRANSFORM but sideEffects WRITE, since it sends a message. payload describes
         * the outgoing request and reply says how the answer is read. The connection's request
         * timeout bounds the wait, so there is no timeoutMs key. dynamicOutputs() returns null for
         * it.
         */
        NATS_REQUEST("TRANSFORM", "NATS request",
                "Sends the event as a request on a subject template through a NATS connection and places the "
                        + "first reply as {subject, payload, headers}; the connection's request timeout bounds "
                        + "the wait. Tests send nothing.",
                1, List.of("out"), "WRITE",
                schema("\"connectionId\",\"subject\"",
                        "\"connectionId\":{\"type\":\"string\",\"format\":\"nats-connection\","
                                + "\"description\":\"An com.rennerio.scadaops.nats/connection id or name\"},"
                                + "\"subject\":{\"type\":\"string\"," + TEMPLATE + "},"
                                + "\"headers\":{\"type\":\"object\",\"maxProperties\":16,"
                                + "\"additionalProperties\":{\"type\":\"string\"," + TEMPLATE + "}},"
                                + "\"payload\":{\"enum\":[\"JSON\",\"TEXT\",\"BASE64\"],\"default\":\"JSON\","
                                + "\"description\":\"The request: JSON: the event as JSON; TEXT: a text event "
                                + "as is; BASE64: a Base64 text event as its bytes\"},"
                                + "\"reply\":{\"enum\":[\"JSON\",\"TEXT\",\"BASE64\"],\"default\":\"JSON\","
                                + "\"description\":\"How the reply payload is read: JSON parsed (text when it "
                                + "is not JSON), TEXT, or BASE64 of its bytes\"}," + TARGET + ","
                                + "\"onError\":{\"enum\":[\"ERROR\",\"PASS\",\"NULL\"],"
                                + "\"default\":\"ERROR\",\"description\":\"When the request fails or times "
                                + "out: ERROR to the error port, PASS the event unchanged, NULL null at the "
                                + "target\"}"),
                NatsStages.NatsRequest::new),
        /**
         * connectionId and bucket are required, and operation defaults to GET. That key is
         * required for every operation except KEYS is stated only in its description. value, a dot
         * path or null, applies to PUT.
         */
        NATS_KV("TRANSFORM", "NATS key-value", "Reads, writes, deletes or lists the keys of a JetStream "
                + "key-value bucket through a NATS connection: GET places {found, value, revision, created}, "
                + "PUT the value at a path of the event (or the event) and places {revision}, DELETE places "
                + "{deleted}, KEYS places {keys}. Tests read but never write.",
                1, List.of("out"), "WRITE",
                schema("\"connectionId\",\"bucket\"",
                        "\"connectionId\":{\"type\":\"string\",\"format\":\"nats-connection\","
                                + "\"description\":\"An com.rennerio.scadaops.nats/connection"
                                + " id or name (JETSTREAM)\"},"
                                + "\"bucket\":{\"type\":\"string\",\"pattern\":\"^[A-Za-z0-9_-]{1,255}$\"},"
                                + "\"operation\":{\"enum\":[\"GET\",\"PUT\",\"DELETE\",\"KEYS\"],"
                                + "\"default\":\"GET\"},"
                                + "\"key\":{\"type\":\"string\"," + TEMPLATE + ",\"description\":"
                                + "\"The key (required but for KEYS); dot-separated tokens of letters, "
                                + "digits, -, / and _\"},"
                                + "\"value\":{\"type\":[\"string\",\"null\"],\"description\":\"PUT: a dot "
                                + "path of the event to write; absent: the whole event\"},"
                                + "\"payload\":{\"enum\":[\"JSON\",\"TEXT\",\"BASE64\"],\"default\":\"JSON\","
                                + "\"description\":\"How values are written and read: JSON, TEXT or BASE64\"},"
                                + TARGET + ","
                                + "\"onError\":{\"enum\":[\"ERROR\",\"PASS\",\"NULL\"],"
                                + "\"default\":\"ERROR\",\"description\":\"When the operation fails: ERROR to "
                                + "the error port, PASS the event unchanged, NULL null at the target\"}"),
                NatsStages.NatsKeyValue::new),
        /**
         * Same shape as NATS_KV, with name in place of key and LIST in place of KEYS. That name is
         * required except for LIST is stated only in its description. description, up to 1024
         * characters, applies to PUT.
         */
        NATS_OBJECT("TRANSFORM", "NATS object store", "Puts, reads, describes, deletes or lists objects of a "
                + "JetStream object store through a NATS connection: PUT stores the value at a path of the "
                + "event (or the event) under a name template and places {name, size, digest, modified}, GET "
                + "places {found, name, size, digest, modified, value}, INFO the same without the value, "
                + "DELETE places {deleted}, LIST places {objects}. Tests read but never write.",
                1, List.of("out"), "WRITE",
                schema("\"connectionId\",\"bucket\"",
                        "\"connectionId\":{\"type\":\"string\",\"format\":\"nats-connection\","
                                + "\"description\":\"An com.rennerio.scadaops.nats/connection"
                                + " id or name (JETSTREAM)\"},"
                                + "\"bucket\":{\"type\":\"string\",\"pattern\":\"^[A-Za-z0-9_-]{1,255}$\"},"
                                + "\"operation\":{\"enum\":[\"GET\",\"PUT\",\"INFO\",\"DELETE\",\"LIST\"],"
                                + "\"default\":\"GET\"},"
                                + "\"name\":{\"type\":\"string\"," + TEMPLATE + ",\"description\":"
                                + "\"The object name (required but for LIST), for example "
                                + "reports/{{line}}.json\"},"
                                + "\"value\":{\"type\":[\"string\",\"null\"],\"description\":\"PUT: a dot "
                                + "path of the event to store; absent: the whole event\"},"
                                + "\"description\":{\"type\":\"string\",\"maxLength\":1024,\"description\":"
                                + "\"PUT: the object's description\"},"
                                + "\"payload\":{\"enum\":[\"JSON\",\"TEXT\",\"BASE64\"],\"default\":\"JSON\","
                                + "\"description\":\"How objects are written and read: JSON, TEXT or BASE64 "
                                + "of their bytes\"},"
                                + TARGET + ","
                                + "\"onError\":{\"enum\":[\"ERROR\",\"PASS\",\"NULL\"],"
                                + "\"default\":\"ERROR\",\"description\":\"When the operation fails: ERROR to "
                                + "the error port, PASS the event unchanged, NULL null at the target\"}"),
                NatsStages.NatsObject::new),
        /**
         * fileName is required. mode has no schema default because its default depends on format:
         * APPEND for JSON and CSV, NEW_FILE otherwise. delivery is written inline with the same
         * text as DELIVERY, and dynamicOutputs() reports "delivery" for this kind as well.
         */
        WRITE_FILE("WRITE", "Write file",
                "Writes under the pipelines output directory: appended lines or a new file per event, as JSON "
                        + "or CSV; XML, Parquet (an array of records) or BINARY (Base64 text as bytes) as a new "
                        + "file per event.",
                1, List.of("out"), "WRITE",
                schema("\"fileName\"",
                        "\"fileName\":{\"type\":\"string\"," + TEMPLATE + "},"
                                + "\"mode\":{\"enum\":[\"APPEND\",\"NEW_FILE\"],"
                                + "\"description\":\"Default APPEND for JSON and CSV, NEW_FILE (the only "
                                + "choice) otherwise\"},"
                                + "\"format\":{\"enum\":[\"JSON\",\"CSV\",\"XML\",\"PARQUET\",\"BINARY\"],"
                                + "\"default\":\"JSON\"}," + CSV + "," + XML_FORMAT + "," + PARQUET + ","
                                + "\"delivery\":{\"enum\":[\"QUEUED\",\"DIRECT\"],\"default\":\"QUEUED\","
                                + "\"description\":\"QUEUED: through the durable queue with retries, passing "
                                + "the event on out; DIRECT: written during the invocation without retries, "
                                + "emitting {event, result} on success or {event, error} on failure\"}"),
                WriteStages.WriteFile::new),
        /**
         * connectionId and key are required. overwrite defaults to false, so by its description a
         * write to an existing key fails. An absent contentType is taken from the format. DELIVERY
         * comes last, and dynamicOutputs() reports "delivery".
         */
        WRITE_OBJECT("WRITE", "Write object", "Writes each event as one object to an S3 or Azure Blob "
                + "connection, as JSON, CSV, XML, Parquet (an array of records), text or BINARY (Base64 "
                + "text as bytes), through the durable queue or directly.",
                1, List.of("out"), "WRITE",
                schema("\"connectionId\",\"key\"",
                        OBJECT_CONNECTION + ","
                                + "\"key\":{\"type\":\"string\"," + TEMPLATE + "},"
                                + "\"format\":{\"enum\":[\"JSON\",\"CSV\",\"XML\",\"PARQUET\",\"TEXT\","
                                + "\"BINARY\"],\"default\":\"JSON\"},"
                                + "\"contentType\":{\"type\":\"string\",\"maxLength\":256,"
                                + "\"description\":\"Absent: from the format\"},"
                                + "\"overwrite\":{\"type\":\"boolean\",\"default\":false,"
                                + "\"description\":\"False: the write fails when an object exists under "
                                + "the key\"}," + CSV + "," + XML_FORMAT + "," + PARQUET + "," + DELIVERY),
                ObjectStages.WriteObject::new),
        /**
         * writes holds 1..256 closed {path, expression} objects. Without DELIVERY,
         * dynamicOutputs() falls to its default and returns null for this kind.
         */
        WRITE_TAG("WRITE", "Write tag",
                "Writes tag paths from expressions immediately and reports each result.",
                1, List.of("out"), "WRITE",
                schema("\"writes\"",
                        "\"providerId\":{\"type\":\"string\"},"
                                + "\"writes\":{\"type\":\"array\",\"minItems\":1,\"maxItems\":256,"
                                + "\"items\":{\"type\":\"object\",\"additionalProperties\":false,"
                                + "\"required\":[\"path\",\"expression\"],\"properties\":{"
                                + "\"path\":{\"type\":\"string\",\"format\":\"tag-path\"},"
                                + "\"expression\":" + EXPRESSION + "}}}"),
                WriteStages.WriteTag::new);

        /**
         * Group name published with the stage; nothing in this class branches on it.
         */
        final String category;
        final String label;
        final String description;
        /**
         * Fewest inputs the kind accepts: 1 for every constant except MERGE's 2. It is published
         * beside the fixed MAX_INPUTS ceiling.
         */
        final int minInputs;
        /**
         * Base port names built with List.of and therefore immutable; describe() copies the list
         * before appending error. An empty list, as for RETURN and ERROR, leaves error as the only
         * advertised port.
         */
        final List<String> outputs;
        /**
         * Side-effect class as text; the constants use NONE, READ, WRITE, SCRIPT and EXTERNAL.
         */
        final String sideEffects;
        final String schema;
        /**
         * Builds the Stage from the node and a Cfg wrapping its config; create() always passes new
         * Cfg("", node.config()).
         */
        final BiFunction<Graph.StageNode, Cfg, Stage> factory;

        Kind(String category, String label, String description, int minInputs, List<String> outputs,
                String sideEffects, String schema, BiFunction<Graph.StageNode, Cfg, Stage> factory) {
            this.category = category;
            this.label = label;
            this.description = description;
            this.minInputs = minInputs;
            this.outputs = outputs;
            this.sideEffects = sideEffects;
            this.schema = schema;
            this.factory = factory;
        }

        /**
         * Returns the constant whose name() equals text exactly, case-sensitively, or null when
         * none does. Unlike valueOf it does not throw, not even for null text, because
         * equals(null) is false. create() treats a null result as a kind for Extensions to build.
         * The lookup is a linear scan.
         */
        static Kind of(String text) {
            for (Kind k : values()) {
                if (k.name().equals(text)) {
                    return k;
                }
            }
            return null;
        }
    }

    /**
     * Builds the runtime Stage for a graph node. It refuses Lab-disabled kinds first, then builds
     * built-in names with the Kind factory and any other name with Extensions.create, and finally
     * stamps configHash. Checking availability before the lookup means a disabled built-in never
     * reaches its factory.
     */
    static Stage create(Graph.StageNode node, Extensions extensions) {
        // Extension kinds are not in available()'s list, so they always pass. The Cfg.Invalid
        // names "kind" as the offending field.
        if (!available(node.kind())) {
            throw new Cfg.Invalid("kind",
                    node.kind() + " is unavailable in the Lab profile");
        }
        Kind kind = Kind.of(node.kind());
        // A built-in gets a Cfg with an empty first argument and the node's config. Any kind
        // string Kind.of does not recognise goes to Extensions.create, whatever it is.
        Stage stage = kind == null ? extensions.create(node) : kind.factory.apply(node, new Cfg("", node.config()));
        // Set after construction, so it holds whether the stage came from a factory or from
        // Extensions. Nodes with the same kind and the same rendered config get equal hashes, and
        // a config change that alters the rendered text changes the hash.
        stage.configHash = hash(node);
        return stage;
    }

    /**
     * Hashes the kind, a newline, then the rendered config. The newline keeps the kind text apart
     * from the config text in the hashed input. The result is a 64-character lowercase hex string.
     */
    static String hash(Graph.StageNode node) {
        return sha256(node.kind() + "\n" + Json.render(node.config()));
    }

    /**
     * Hashes the UTF-8 bytes of text with SHA-256 and returns lowercase hex from HexFormat.of(),
     * always 64 characters since the digest is 32 bytes.
     */
    static String sha256(String text) {
        try {
            // A fresh MessageDigest on each call, so concurrent callers share no digest state;
            // MessageDigest instances are not thread-safe.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Names the config property whose value changes a kind's ports beyond its fixed outputs list,
     * or returns null when the ports are fixed; describe() publishes the answer with each stage.
     * Example: SWITCH answers cases, SMART_QUERY answers handleNoData, and each write kind
     * carrying delivery answers delivery. A new kind whose ports depend on its config needs a case
     * here.
     */
    static String dynamicOutputs(Kind k) {
        return switch (k) {
            case SWITCH -> "cases";
            case SMART_QUERY -> "handleNoData";
            case WRITE_HTTP, WRITE_SQL, WRITE_MQTT, WRITE_KAFKA, WRITE_NATS, WRITE_FILE ->
                "delivery";
            // Same answer as the list above, on its own arm.
            case WRITE_OBJECT -> "delivery";
            // WRITE_TAG, the NATS request and store stages and every read, transform and other
            // flow kind land here.
            default -> null;
        };
    }

    /**
     * Returns true for every kind unless the Lab profile is enabled; then the listed stage names
     * give false and every other name, extension kinds included, gives true. Matching is on the
     * kind string, so renaming a Kind constant means updating this list. create() and describe()
     * both consult it, and triggers never pass through it.
     */
    private static boolean available(String kind) {
        // || short-circuits, so with the Lab profile off the switch is never evaluated.
        return !LabPolicy.enabled()
                || switch (kind) {
                    // WRITE_HTTP, WRITE_SQL, WRITE_MQTT, WRITE_TAG and READ_HTTP are not listed
                    // and stay available, as do the Kafka and NATS triggers.
                    case "SCRIPT", "JAVASCRIPT", "READ_FILE", "WRITE_FILE", "AI_PROMPT",
                            "MCP_TOOL", "READ_OBJECT", "WRITE_OBJECT", "WRITE_KAFKA",
                            "WRITE_NATS", "NATS_REQUEST", "NATS_KV", "NATS_OBJECT" -> false;
                    default -> true;
                };
    }

    /**
     * Uses the Extensions that withBuiltIns() returns.
     */
    static PipelineService.Catalog describe() {
        return describe(Extensions.withBuiltIns());
    }

    /**
     * Assembles the published catalog: built-in triggers in declaration order followed by
     * extension triggers, then expression functions, then available stage kinds followed by
     * extension stages. Each built-in stage gets error appended to its ports and MAX_INPUTS as its
     * input ceiling. Extension entries are added as Extensions supplies them, without passing
     * through available() and without an extra error port added here.
     */
    static PipelineService.Catalog describe(Extensions extensions) {
        List<PipelineService.CatalogTrigger> triggers = new ArrayList<>();
        for (Trigger t : Trigger.values()) {
            triggers.add(new PipelineService.CatalogTrigger(t.name(), t.label, t.description, t.schema,
                    t.eventShape));
        }
        List<PipelineService.CatalogFunction> functions = new ArrayList<>();
        // ExpressionLanguage.functions is applied to Expr.functions(), and each descriptor
        // contributes its name, signature and description.
        for (FunctionDescriptor f : ExpressionLanguage.functions(Expr.functions())) {
            functions.add(new PipelineService.CatalogFunction(f.name(), f.signature(), f.description()));
        }
        List<PipelineService.CatalogStage> stages = new ArrayList<>();
        for (Kind k : Kind.values()) {
            // Lab-disabled kinds are left out, matching the refusal in create().
            if (!available(k.name())) {
                continue;
            }
            // The copy is needed because k.outputs comes from List.of, whose add throws
            // UnsupportedOperationException.
            List<String> outputs = new ArrayList<>(k.outputs);
            // Every built-in stage advertises error as its last port. Example: FILTER publishes
            // true, false, error, and RETURN publishes error alone.
            outputs.add("error");
            stages.add(new PipelineService.CatalogStage(k.name(), k.category, k.label, k.description, k.minInputs,
                    MAX_INPUTS, outputs, dynamicOutputs(k), k.sideEffects, k.schema));
        }
        // Appended after the built-ins, so built-in entries always come first in both lists.
        triggers.addAll(extensions.triggerCatalog());
        stages.addAll(extensions.stageCatalog());
        // Argument order is triggers, stages, then functions, which differs from the order the
        // lists were built.
        return new PipelineService.Catalog(triggers, stages, functions);
    }

    /**
     * Input ceiling published for every built-in stage; unlike minInputs, it is the same for all
     * kinds.
     */
    static final int MAX_INPUTS = 16;

    /**
     * Builds a closed JSON Schema object as text, splicing required into the required array and
     * props into properties without any check. Callers pass quoted, comma-separated names and
     * property pairs with no leading or trailing comma. Example: required "\"a\"" with props
     * "\"a\":{\"type\":\"string\"}" yields required ["a"] and one property. Two empty strings
     * yield required [] and properties {}, which accepts only an empty object because
     * additionalProperties is false.
     */
    static String schema(String required, String props) {
        return "{\"$schema\":\"https://json-schema.org/draft/2020-12/schema\","
                + "\"type\":\"object\",\"additionalProperties\":false,"
                + "\"required\":[" + required + "],\"properties\":{" + props + "}}";
    }

    /**
     * A complete property pair that can be spliced into props between commas; its type is string
     * or null.
     */
    private static final String TARGET = "\"target\":{\"type\":[\"string\",\"null\"],"
            + "\"description\":\"Null replaces the event with the result; a dot path sets the result into the event\"}";

    /**
     * The nested read object shared by READ_MODEL and READ_TAGS, itself closed with
     * additionalProperties false. windowMs defaults to 3600000 (one hour) with a 1000 minimum.
     * aggregates defaults to avg, min, max and count, four of the twelve allowed names.
     */
    private static final String READ_BLOCK = "\"read\":{\"type\":\"object\",\"additionalProperties\":false,"
            + "\"properties\":{\"kind\":{\"enum\":[\"LIVE\",\"HISTORY\"],\"default\":\"LIVE\"},"
            + "\"windowMs\":{\"type\":\"integer\",\"minimum\":1000,\"default\":3600000},"
            + "\"aggregates\":{\"type\":\"array\",\"items\":{\"enum\":[\"avg\",\"twa\",\"min\",\"max\","
            + "\"first\",\"last\",\"count\",\"sum\",\"delta\",\"range\",\"stddev\",\"percentGood\"]},"
            + "\"default\":[\"avg\",\"min\",\"max\",\"count\"]},"
            + "\"timeBasis\":{\"enum\":[\"SOURCE_TIME\",\"RECEIVE_TIME\"],\"default\":\"SOURCE_TIME\"}}}";

    /**
     * A bare schema object, not a property pair: it goes after a property name or as
     * additionalProperties, never straight into props.
     */
    private static final String EXPRESSION =
            "{\"type\":\"string\",\"minLength\":1,\"maxLength\":4096,\"format\":\"expression\"}";
    /**
     * A single key-value pair meant for a string property's braces, as in {"type":"string",
     * TEMPLATE}; the caller supplies the braces and any comma that follows.
     */
    private static final String TEMPLATE = "\"format\":\"template\"";
    /**
     * Property pair for a map of up to 16 headers whose values are plain strings, not templates.
     */
    private static final String HEADERS =
            "\"headers\":{\"type\":\"object\",\"maxProperties\":16,\"additionalProperties\":{\"type\":\"string\"}}";

    /**
     * Bare schema object for a secret-id string, in the same shape as EXPRESSION.
     */
    private static final String SECRET = "{\"type\":\"string\",\"format\":\"secret-id\"}";

    /**
     * Four property pairs: columns, header, delimiter and inferTypes. header defaults to true, and
     * delimiter to a comma of exactly one character. Because it declares columns, it cannot share
     * a schema with another columns property without a duplicate key.
     */
    private static final String CSV = "\"columns\":{\"type\":\"array\",\"items\":{\"type\":\"string\"},"
            + "\"description\":\"CSV columns (dot paths); absent: the keys of the rows\"},"
            + "\"header\":{\"type\":\"boolean\",\"default\":true},"
            + "\"delimiter\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":1,\"default\":\",\"},"
            + "\"inferTypes\":{\"type\":\"boolean\",\"default\":false}";

    /**
     * Bare schema object like EXPRESSION, plus a description: absent means the event, and a single
     * {a.b} reference passes objects and arrays unconverted. CALL's input and RETURN's value use
     * it.
     */
    private static final String VALUE_EXPRESSION = "{\"type\":\"string\",\"minLength\":1,"
            + "\"maxLength\":4096,\"format\":\"expression\","
            + "\"description\":\"Absent: the event. A single reference {a.b} passes the value at the path as it "
            + "is, objects and arrays included\"}";

    /**
     * Property pair shared by CALL, FOR_EACH and WHILE; its callable-pipeline format refers to
     * pipelines with a CALLED trigger.
     */
    private static final String PIPELINE_ID = "\"pipelineId\":{\"type\":\"string\","
            + "\"format\":\"callable-pipeline\","
            + "\"description\":\"A pipeline with a CALLED trigger (GET /pipelines/callable)\"}";

    /**
     * path and target pairs for FORMAT, PARSE and COMPRESS. The target pair repeats TARGET's text,
     * so these stages must not also append TARGET.
     */
    private static final String CODEC = "\"path\":{\"type\":\"string\","
            + "\"description\":\"The value to use; absent: the event\"},"
            + "\"target\":{\"type\":[\"string\",\"null\"],\"description\":\"Null replaces the event with the "
            + "result; a dot path sets the result into the event\"}";

    /**
     * Writer-side XML options used by FORMAT, WRITE_FILE and WRITE_OBJECT: rootName defaults to
     * root, itemName to item, and declaration to true.
     */
    private static final String XML_FORMAT = "\"rootName\":{\"type\":\"string\",\"default\":\"root\","
            + "\"description\":\"XML root element when the value is not an object with one key\"},"
            + "\"itemName\":{\"type\":\"string\",\"default\":\"item\","
            + "\"description\":\"XML element of each array item under the root\"},"
            + "\"declaration\":{\"type\":\"boolean\",\"default\":true}";

    /**
     * Reader-side XML options used by PARSE, READ_FILE and READ_OBJECT. arrays lists up to 256
     * element paths such as root.a.b that are always read as arrays, even when one element
     * appears.
     */
    private static final String XML_PARSE = "\"attributes\":{\"type\":\"boolean\",\"default\":true,"
            + "\"description\":\"XML attributes as @name keys\"},"
            + "\"arrays\":{\"type\":\"array\",\"maxItems\":256,\"items\":{\"type\":\"string\"},"
            + "\"description\":\"XML element paths from the root (root.a.b) that are always arrays\"}";

    /**
     * Parquet writer options: compression defaults to SNAPPY, and rowGroupRows to 10000 within
     * 1..1000000.
     */
    private static final String PARQUET = "\"compression\":{\"enum\":[\"UNCOMPRESSED\",\"SNAPPY\",\"GZIP\","
            + "\"ZSTD\"],\"default\":\"SNAPPY\"},"
            + "\"rowGroupRows\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":1000000,\"default\":10000},"
            + "\"timestamps\":{\"type\":\"boolean\",\"default\":false,"
            + "\"description\":\"Parquet: ISO-8601 strings as timestamps\"}";

    /**
     * onError and emit pairs with the same text that JAVASCRIPT and JSONATA write out inline.
     */
    private static final String SCRIPTED = "\"onError\":{\"enum\":[\"ERROR\",\"PASS\",\"NULL\"],"
            + "\"default\":\"ERROR\",\"description\":\"ERROR: to the error port; PASS: the input event "
            + "unchanged; NULL: null at the target\"},"
            + "\"emit\":{\"enum\":[\"VALUE\",\"EACH\"],\"default\":\"VALUE\","
            + "\"description\":\"EACH: an array result emits one event per element\"}";

    /**
     * delivery pair defaulting to QUEUED. The write kinds that include it are the ones
     * dynamicOutputs() answers "delivery" for, and WRITE_FILE carries the same text inline.
     */
    private static final String DELIVERY = "\"delivery\":{\"enum\":[\"QUEUED\",\"DIRECT\"],"
            + "\"default\":\"QUEUED\",\"description\":\"QUEUED: through the durable queue with retries, "
            + "passing the event on out; DIRECT: written during the invocation without retries, emitting "
            + "{event, result} on success or {event, error} on failure\"}";

    /**
     * connectionId pair for READ_OBJECT and WRITE_OBJECT, with the object-store-connection format.
     */
    private static final String OBJECT_CONNECTION = "\"connectionId\":{\"type\":\"string\","
            + "\"format\":\"object-store-connection\",\"description\":\"An S3 or Azure Blob connection\"}";

    /**
     * Six deprecated pairs (host, port, tls, clientId, username, passwordSecretId) that WRITE_MQTT
     * declares so configs still holding them pass the closed schema; each is described as ignored.
     */
    private static final String LEGACY_MQTT = "\"host\":{\"type\":\"string\",\"deprecated\":true,"
            + "\"description\":\"Ignored\"},\"port\":{\"type\":\"integer\",\"deprecated\":true,"
            + "\"description\":\"Ignored\"},\"tls\":{\"type\":\"boolean\",\"deprecated\":true,"
            + "\"description\":\"Ignored\"},\"clientId\":{\"type\":\"string\",\"deprecated\":true,"
            + "\"description\":\"Ignored\"},\"username\":{\"type\":\"string\",\"deprecated\":true,"
            + "\"description\":\"Ignored\"},"
            + "\"passwordSecretId\":{\"type\":\"string\",\"format\":\"secret-id\",\"deprecated\":true,"
            + "\"description\":\"Ignored: the connection holds the credentials\"}";

    /**
     * Same sample text that INTERVAL and CRON give literally as their eventShape.
     */
    private static final String SCHEDULED_EVENT = "{\"scheduledAt\":\"2026-01-01T08:00:00Z\"}";

    /**
     * Spliced inside a JSON string value, so its quotes are escaped in advance. The Java literal
     * \\\" produces a backslash and a quote, which the JSON string then reads as a quote around A.
     */
    private static final String QUERY_FROM_DESCRIPTION =
            "Path pattern: * one segment (a trailing * also the node itself), ** any number; an "
                    + "optional [condition] at the end, such as Line1.**[metadata.Zone = \\\"A\\\"]";
    /**
     * Also spliced into a JSON string, so it must contain no unescaped quote or backslash.
     */
    private static final String WHERE_DESCRIPTION =
            "A JSONata predicate over path, name, kind, model, value and metadata.<key>, written *[...] "
                    + "or bare";

    /**
     * The providerId, from, where, pathDelimiter and timeoutMs pairs, in the same text that
     * NAMESPACE and SMART_QUERY write out inline. Unlike the other fragments it is package-visible
     * rather than private.
     */
    static final String QUERY =
            "\"providerId\":{\"type\":\"string\",\"description\":\"Tag provider id or name; absent: "
                    + "from starts with the provider name\"},"
                    + "\"from\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":1024,"
                    + "\"format\":\"namespace-pattern\",\"description\":\"" + QUERY_FROM_DESCRIPTION
                    + "\"},"
                    + "\"where\":{\"type\":\"string\",\"maxLength\":4096,"
                    + "\"format\":\"node-condition\",\"description\":\"" + WHERE_DESCRIPTION + "\"},"
                    + "\"pathDelimiter\":{\"type\":\"string\",\"minLength\":1,\"maxLength\":8,"
                    + "\"default\":\".\"},"
                    + "\"timeoutMs\":{\"type\":\"integer\",\"minimum\":100,\"maximum\":60000,"
                    + "\"default\":2000}";
}
