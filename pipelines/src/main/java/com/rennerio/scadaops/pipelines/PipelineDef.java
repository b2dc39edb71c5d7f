/*
 * The flat pipeline body: one trigger, one model source, one transform and up to
 * eight HTTP or SQL destinations, with the delivery policy. parse reads it exactly as the flat
 * branch of PipelinesModule.schema() describes it, every object closed to unknown fields;
 * PipelineBody.convert turns it into a graph. The read block and the delivery policy are read by
 * the same code as the graph's READ_MODEL stage and delivery object.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.history.HistoryAnalysis;
import com.rennerio.scadaops.sdk.history.HistoryProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A flat pipeline body. */
record PipelineDef(String name, boolean enabled, PipelineDef.Trigger trigger, PipelineDef.Source source,
                   PipelineDef.Transform transform, List<PipelineDef.Destination> destinations,
                   PipelineDef.Delivery delivery) {

    enum TriggerKind { MANUAL, INTERVAL }

    /**
     * trigger() reads kind with MANUAL as its default; everyMs is read with a default of 0 and a
     * bound of 1 000 up to Long.MAX_VALUE; align defaults to true.
     */
    record Trigger(TriggerKind kind, long everyMs, boolean align) {}

    /**
     * source() always fills lineage, maxAgeSeconds and omitStale with false, 0 and false, because
     * the flat body has no fields for them.
     */
    record Source(UUID providerId, UUID typeId, boolean includeSubtypes, String pathPrefix, List<String> members,
                  Read read, boolean lineage, int maxAgeSeconds, boolean omitStale) {}

    enum ReadKind { LIVE, HISTORY }

    record Read(ReadKind kind, long windowMs, List<Aggregate> aggregates, HistoryProvider.TimeBasis timeBasis) {}

    /** A history aggregate by the key a body names it with, and the calculation that gives it. */
    enum Aggregate {
        /**
         * key is the spelling a body uses, and it differs from name() for PERCENT_GOOD
         * ("percentGood"), so look an aggregate up by key rather than by enum name.
         */
        AVG("avg", HistoryAnalysis.Calculation.SIMPLE_AVERAGE),
        TWA("twa", HistoryAnalysis.Calculation.TIME_WEIGHTED_AVERAGE),
        MIN("min", HistoryAnalysis.Calculation.MIN),
        MAX("max", HistoryAnalysis.Calculation.MAX),
        FIRST("first", HistoryAnalysis.Calculation.FIRST),
        LAST("last", HistoryAnalysis.Calculation.LAST),
        COUNT("count", HistoryAnalysis.Calculation.COUNT),
        SUM("sum", HistoryAnalysis.Calculation.SUM),
        DELTA("delta", HistoryAnalysis.Calculation.DELTA),
        RANGE("range", HistoryAnalysis.Calculation.RANGE),
        /**
         * This is the population standard deviation, which divides by the sample count N rather
         * than N − 1.
         */
        STDDEV("stddev", HistoryAnalysis.Calculation.STDDEV_POPULATION),
        PERCENT_GOOD("percentGood", HistoryAnalysis.Calculation.PERCENT_GOOD);

        final String key;
        final HistoryAnalysis.Calculation calculation;

        Aggregate(String key, HistoryAnalysis.Calculation calculation) {
            this.key = key;
            this.calculation = calculation;
        }
    }

    record Transform(Map<String, String> fields) {}

    enum DestinationKind { HTTP, SQL }

    /**
     * One record serves both kinds: url, method, headers, bearerSecretId, timeoutMs and batch sit
     * beside jdbcUrl, user, passwordSecretId and table, and destination() reads all of them
     * whatever the kind is.
     */
    record Destination(String name, DestinationKind kind, String url, String method, Map<String, String> headers,
                       UUID bearerSecretId, long timeoutMs, boolean batch, String jdbcUrl, String user,
                       UUID passwordSecretId, String table) {}

    record Delivery(int maxAttempts, long initialBackoffMs, long maxBackoffMs, long maxQueued) {
        /**
         * Up to 8 attempts, with backoff starting at 1 000 ms (one second) and capped at 300 000
         * ms (five minutes), and at most 100 000 queued items.
         */
        static final Delivery DEFAULT = new Delivery(8, 1_000, 300_000, 100_000);
    }

    /** Reads a flat body; any departure from its schema is an INVALID_CONFIGURATION failure naming the field. */
    static PipelineDef parse(String json) {
        // Each object calls done() only after all of its fields are read, which is how unknown
        // keys get refused, so any new field must be read before that call.
        try {
            Cfg body = Cfg.of("", Json.parse(json), "body");
            String name = body.required("name", 256);
            boolean enabled = body.bool("enabled", true);
            Trigger trigger = trigger(body.object("trigger"));
            Cfg s = body.object("source");
            // trigger, transform and delivery may be left out and take their field defaults, but a
            // missing source is refused here under its own name.
            if (!body.has("source")) throw body.bad("source", "is required");
            Source source = source(s);
            Cfg t = body.object("transform");
            Transform transform = new Transform(t.stringMap("fields", 64, 4096));
            t.done();
            List<Cfg> items = body.objects("destinations", 8);
            // The list is read with a cap of 8, and this check adds the lower bound of one
            // destination.
            if (items.isEmpty()) throw body.bad("destinations", "needs at least one destination");
            List<Destination> destinations = new ArrayList<>();
            for (Cfg d : items) destinations.add(destination(d));
            Delivery delivery = Graph.delivery(body.object("delivery"));
            body.done();
            // List.copyOf keeps the record's destination list unmodifiable.
            return new PipelineDef(name, enabled, trigger, source, transform, List.copyOf(destinations), delivery);
        } catch (Cfg.Invalid e) {
            // The field that Cfg.Invalid carries is put in front of its reason, so the failure
            // names where the body went wrong.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.field + " " + e.getMessage());
        } catch (IllegalArgumentException e) {
            // Any other IllegalArgumentException keeps its own message, with no field in front.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
        }
    }

    private static Trigger trigger(Cfg c) {
        // choice allows only MANUAL or INTERVAL, so valueOf never sees any other name.
        TriggerKind kind = TriggerKind.valueOf(c.choice("kind", "MANUAL", "MANUAL", "INTERVAL"));
        long every = c.integer("everyMs", 0, 1_000, Long.MAX_VALUE);
        boolean align = c.bool("align", true);
        c.done();
        return new Trigger(kind, every, align);
    }

    private static Source source(Cfg c) {
        // MODEL is the only kind accepted; the value is checked and then dropped.
        c.choice("kind", "MODEL", "MODEL");
        UUID provider = c.uuid("providerId");
        UUID type = c.uuid("typeId");
        // providerId may stay null, but typeId may not.
        if (type == null) throw c.bad("typeId", "is required");
        boolean subtypes = c.bool("includeSubtypes", false);
        String prefix = c.string("pathPrefix", null, 1024);
        List<String> members = c.strings("members", 256, 256);
        Read read = ReadStages.read(c.object("read"));
        c.done();
        return new Source(provider, type, subtypes, prefix, members, read, false, 0, false);
    }

    private static Destination destination(Cfg c) {
        String name = c.required("name", 256);
        if (!name.matches("[A-Za-z0-9_.-]+")) throw c.bad("name", "may hold only letters, digits, _ . and -");
        // required makes kind mandatory before choice reads it, since choice is given no default.
        c.required("kind", 8);
        DestinationKind kind = DestinationKind.valueOf(c.choice("kind", null, "HTTP", "SQL"));
        String url = c.string("url", null, 2048);
        String method = c.choice("method", "POST", "POST", "PUT");
        Map<String, String> headers = c.stringMap("headers", 16, 4096);
        UUID bearer = c.uuid("bearerSecretId");
        // Defaults to 10 000 ms and is bounded to 500..300 000 ms.
        long timeout = c.integer("timeoutMs", 10_000, 500, 300_000);
        boolean batch = c.bool("batch", false);
        String jdbcUrl = c.string("jdbcUrl", null, 2048);
        String user = c.string("user", null, 256);
        UUID password = c.uuid("passwordSecretId");
        String table = c.string("table", null, 63);
        // The name must start with a letter or underscore and run to at most 63 characters,
        // matching the string limit of 63: "readings_2" passes and "2readings" fails.
        if (table != null && !table.matches("[A-Za-z_][A-Za-z0-9_]{0,62}")) throw c.bad("table", "is not a table name");
        c.done();
        return new Destination(name, kind, url, method, headers, bearer, timeout, batch, jdbcUrl, user, password,
                table);
    }

    /** The SHA-256 of a schema text. */
    static Digest digest(String schema) {
        try {
            // The schema text is hashed as UTF-8 and written as 64 lowercase hex digits.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(schema.getBytes(StandardCharsets.UTF_8));
            return new Digest(HexFormat.of().formatHex(hash));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this exception is not expected.
            throw new IllegalStateException(e);
        }
    }
}
