/*
 * Parses and validates a JSON publisher configuration into a tree of immutable records: top-level
 * fields, a Source that picks signals by include and exclude globs, UNS or Sparkplug B options,
 * rate limiting and store-and-forward buffering. parse reads each nested object through Json.Obj
 * with defaults and bounds that match SCHEMA_JSON, and calls done on each object only after its
 * keys are read. It then applies the rules that span fields: INSTANCE with VALUE, SPARKPLUG_B
 * needing a sparkplug block, and LATEST queueing for UNS only. Missing uns and storeAndForward
 * blocks fall back to the DEFAULT constants, while a missing sparkplug block leaves that field
 * null.
 */
package com.rennerio.scadaops.mqtt;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The settings of one MQTT publisher, as described by {@link #SCHEMA_JSON} and read by
 * {@link #parse}.
 */
record PublisherSettings(
        String name,
        boolean enabled,
        UUID connectionId,
        Source source,
        Mode mode,
        Uns uns,
        Sparkplug sparkplug,
        Integer minIntervalMs,
        BigDecimal deadband,
        boolean publishOnQualityChange,
        StoreAndForward storeAndForward) {

    /**
     * The constant names are the same strings listed as enum values for the matching fields in
     * SCHEMA_JSON.
     */
    enum Mode { UNS, SPARKPLUG_B }
    enum Granularity { SIGNAL, INSTANCE }
    enum Payload { JSON, VALUE }
    enum DeviceLevel { INSTANCE, NONE }
    enum Overflow { DROP_OLDEST, REJECT_NEW }
    enum QueueMode { ALL, LATEST }

    /**
     * providerId names the provider, path is stored after Topics.trim, and include and exclude
     * hold glob patterns tested against a path relative to it.
     */
    record Source(UUID providerId, String path, List<String> include, List<String> exclude) {

        /** Selected when an include glob matches and no exclude glob does. */
        boolean selects(String relative) {
            // With an empty include list nothing is selected, because any returns false; with an
            // empty exclude list nothing is removed.
            return any(include, relative) && !any(exclude, relative);
        }

        /**
         * Each call compiles every glob again through Topics.glob and stops at the first hit;
         * matches() needs the whole relative string to fit, not just a part of it.
         */
        private static boolean any(List<String> globs, String relative) {
            for (String glob : globs) {
                if (Topics.glob(glob).matcher(relative).matches()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * parse limits qos to 0 or 1 and rejects INSTANCE granularity combined with VALUE payload.
     */
    record Uns(
            String topicPrefix,
            String topicTemplate,
            Granularity granularity,
            Payload payload,
            int qos,
            boolean retain,
            boolean includeMetadata) {

        /**
         * Used whenever the uns object is missing, SPARKPLUG_B publishers included; its values
         * equal the per-field defaults in parse, so an empty uns object and a missing one give
         * equal records.
         */
        static final Uns DEFAULT = new Uns("", "{path}", Granularity.SIGNAL, Payload.JSON, 1, true, false);
    }

    /**
     * groupId and edgeNodeId are always non-null after parse, primaryHostId may be null, and
     * rebirthDebounceMs lies in 0..600000.
     */
    record Sparkplug(
            String groupId,
            String edgeNodeId,
            DeviceLevel deviceLevel,
            boolean useAliases,
            String primaryHostId,
            int rebirthDebounceMs,
            boolean acceptCommands) {
    }

    record StoreAndForward(
            boolean enabled,
            long maxRecords,
            long maxBytes,
            Overflow overflow,
            QueueMode mode,
            int drainRatePerSec) {

        /**
         * 256L * 1024 * 1024 is 268435456 bytes; the long literal keeps the product in long
         * arithmetic. All values equal the defaults parse uses for a present but sparse object.
         */
        static final StoreAndForward DEFAULT = new StoreAndForward(
                true, 1_000_000L, 256L * 1024 * 1024, Overflow.DROP_OLDEST, QueueMode.ALL, 2000);
    }

    /** Without an explicit minIntervalMs, UNS publishers with INSTANCE granularity default
     *  to 250 ms, all others to no interval. */
    int effectiveMinIntervalMs() {
        // An explicit value wins even when it is 0.
        if (minIntervalMs != null) return minIntervalMs;
        // Example: with no minIntervalMs, mode UNS and granularity INSTANCE give 250, while SIGNAL
        // granularity or any SPARKPLUG_B publisher gives 0. uns is never null here, because parse
        // falls back to Uns.DEFAULT.
        return mode == Mode.UNS && uns.granularity() == Granularity.INSTANCE ? 250 : 0;
    }

    /** Sparkplug identifiers become topic levels – '/' would create a different topic level,
     *  '+' and '#' are wildcards. */
    static final Pattern SPARKPLUG_ID = Pattern.compile("[^/+#\\x00]{1,256}");

    /** The JSON schema of these settings; {@link #parse} enforces the same contract. */
    static final String SCHEMA_JSON = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema",
             "$id":"https://schemas.example/mqtt/publisher-1.json",
             "title":"MQTT publisher","type":"object","additionalProperties":false,
             "required":["name","connectionId","source"],
             "properties":{
              "name":{"type":"string","minLength":1,"maxLength":256},
              "enabled":{"type":"boolean","default":true},
              "connectionId":{"type":"string","format":"uuid"},
              "source":{"type":"object","additionalProperties":false,"required":["providerId"],
                "properties":{
                "providerId":{"type":"string","format":"uuid"},
                "path":{"type":"string","maxLength":1024,"default":""},
                "include":{"type":"array","items":{"type":"string","minLength":1,"maxLength":1024},
                  "maxItems":64,"default":["**"]},
                "exclude":{"type":"array","items":{"type":"string","minLength":1,"maxLength":1024},
                  "maxItems":64,"default":[]}}},
              "mode":{"enum":["UNS","SPARKPLUG_B"],"default":"UNS"},
              "uns":{"type":["object","null"],"additionalProperties":false,"properties":{
                "topicPrefix":{"type":"string","maxLength":1024,"default":""},
                "topicTemplate":{"type":"string","minLength":1,"maxLength":1024,"default":"{path}"},
                "granularity":{"enum":["SIGNAL","INSTANCE"],"default":"SIGNAL"},
                "payload":{"enum":["JSON","VALUE"],"default":"JSON"},
                "qos":{"enum":[0,1],"default":1},
                "retain":{"type":"boolean","default":true},
                "includeMetadata":{"type":"boolean","default":false}}},
              "sparkplug":{"type":["object","null"],"additionalProperties":false,
                "required":["groupId","edgeNodeId"],"properties":{
                "groupId":{"type":"string","pattern":"^[^/+#]{1,256}$"},
                "edgeNodeId":{"type":"string","pattern":"^[^/+#]{1,256}$"},
                "deviceLevel":{"enum":["INSTANCE","NONE"],"default":"INSTANCE"},
                "useAliases":{"type":"boolean","default":true},
                "primaryHostId":{"type":["string","null"],"pattern":"^[^/+#]{1,256}$"},
                "rebirthDebounceMs":{"type":"integer","minimum":0,"maximum":600000,"default":5000},
                "acceptCommands":{"type":"boolean","default":false,"description":"Write NCMD and DCMD metrics to the published tags through the gateway's command service (Phase 6bh); off: only Node Control/Rebirth is honoured"}}},
              "minIntervalMs":{"type":["integer","null"],"minimum":0,"maximum":3600000},
              "deadband":{"type":["number","null"],"minimum":0},
              "publishOnQualityChange":{"type":"boolean","default":true},
              "storeAndForward":{"type":["object","null"],"additionalProperties":false,"properties":{
                "enabled":{"type":"boolean","default":true},
                "maxRecords":{"type":"integer","minimum":1,"maximum":100000000,"default":1000000},
                "maxBytes":{"type":"integer","minimum":65536,"maximum":68719476736,
                  "default":268435456},
                "overflow":{"enum":["DROP_OLDEST","REJECT_NEW"],"default":"DROP_OLDEST"},
                "mode":{"enum":["ALL","LATEST"],"default":"ALL"},
                "drainRatePerSec":{"type":"integer","minimum":1,"maximum":100000,"default":2000}}}}}
            """;

    /** Ids of the entities these settings refer to. */
    Set<UUID> references() {
        // Set.of rejects duplicate elements, so this throws IllegalArgumentException when
        // connectionId equals providerId; parse guarantees that both are non-null.
        return Set.of(connectionId, source.providerId());
    }

    /**
     * Throws on the first violation, either through Json.Obj.bad or as IllegalArgumentException,
     * and never returns partial settings; the order of reads below decides which error is reported
     * when several fields are wrong.
     */
    static PublisherSettings parse(String body) {
        Json.Obj o = Json.Obj.parse("publisher", body);
        String name = o.required("name", 256);
        boolean enabled = o.bool("enabled", true);

        // A null result means the key was missing, so presence is enforced here rather than inside
        // the helper.
        UUID connectionId = o.uuid("connectionId");
        if (connectionId == null) {
            throw o.bad("connectionId", "is required");
        }

        Json.Obj s = o.object("source");
        if (s == null) {
            throw o.bad("source", "is required");
        }
        UUID providerId = s.uuid("providerId");
        if (providerId == null) {
            throw s.bad("providerId", "is required");
        }
        // The 1024-character limit applies to the raw string, before Topics.trim normalizes it.
        String path = Topics.trim(s.string("path", "", 1024));
        // Up to 64 globs of at most 1024 characters each; a missing include means ** so every
        // signal is a candidate, and a missing exclude removes none.
        List<String> include = s.strings("include", List.of("**"), 64, 1024);
        List<String> exclude = s.strings("exclude", List.of(), 64, 1024);
        s.done();
        Source source = new Source(providerId, path, include, exclude);

        Mode mode = o.enumeration("mode", Mode.class, Mode.UNS);

        Uns uns = Uns.DEFAULT;
        Json.Obj u = o.object("uns");
        if (u != null) {
            String prefix = u.string("topicPrefix", "", 1024);
            String template = u.string("topicTemplate", "{path}", 1024);
            try {
                // Any rejection by Topics.checkTemplate is reported under the topicTemplate key,
                // with the checker's own message.
                Topics.checkTemplate(template);
            } catch (IllegalArgumentException e) {
                throw u.bad("topicTemplate", e.getMessage());
            }
            // '/' stays allowed so the prefix can add topic levels; only NUL and the + and #
            // wildcards are rejected.
            if (prefix.indexOf('\0') >= 0 || prefix.indexOf('+') >= 0 || prefix.indexOf('#') >= 0) {
                throw u.bad("topicPrefix", "must not contain NUL or the wildcards + and #");
            }
            uns = new Uns(
                    prefix,
                    template,
                    u.enumeration("granularity", Granularity.class, Granularity.SIGNAL),
                    u.enumeration("payload", Payload.class, Payload.JSON),
                    (int) u.integer("qos", 1, 0, 1),
                    u.bool("retain", true),
                    u.bool("includeMetadata", false));
            u.done();
            // Checked on the built record after done, so it fires only when the resolved
            // granularity is INSTANCE and the resolved payload is VALUE; the default JSON payload
            // never trips it.
            if (uns.granularity() == Granularity.INSTANCE && uns.payload() == Payload.VALUE) {
                throw u.bad("payload", "VALUE is only available with SIGNAL granularity");
            }
        }

        // Stays null without a sparkplug object; only SPARKPLUG_B mode demands it, so a UNS
        // publisher may still carry Sparkplug options.
        Sparkplug sparkplug = null;
        Json.Obj p = o.object("sparkplug");
        if (p != null) {
            sparkplug = new Sparkplug(
                    sparkplugId(p, "groupId", true),
                    sparkplugId(p, "edgeNodeId", true),
                    p.enumeration("deviceLevel", DeviceLevel.class, DeviceLevel.INSTANCE),
                    p.bool("useAliases", true),
                    sparkplugId(p, "primaryHostId", false),
                    (int) p.integer("rebirthDebounceMs", 5000, 0, 600000),
                    p.bool("acceptCommands", false));
            p.done();
        }
        if (mode == Mode.SPARKPLUG_B && sparkplug == null) {
            throw o.bad("sparkplug", "is required when mode is SPARKPLUG_B");
        }

        // Kept null rather than 0 when missing, so that effectiveMinIntervalMs can choose the
        // granularity-based default; the upper bound 3600000 fits in int, so the later intValue
        // loses nothing.
        Long minInterval = o.optionalInteger("minIntervalMs", 0, 3600000);
        BigDecimal deadband = o.decimal("deadband");
        // Zero is accepted; only values below zero fail.
        if (deadband != null && deadband.signum() < 0) {
            throw o.bad("deadband", "must not be negative");
        }
        boolean onQuality = o.bool("publishOnQualityChange", true);

        StoreAndForward saf = StoreAndForward.DEFAULT;
        Json.Obj f = o.object("storeAndForward");
        if (f != null) {
            // The maxBytes bounds 64L * 1024 and 64L * 1024 * 1024 * 1024 are 65536 and
            // 68719476736, the same as in SCHEMA_JSON; only drainRatePerSec is narrowed to int,
            // within 1..100000.
            saf = new StoreAndForward(
                    f.bool("enabled", true),
                    f.integer("maxRecords", 1_000_000, 1, 100_000_000),
                    f.integer("maxBytes", 256L * 1024 * 1024, 64L * 1024, 64L * 1024 * 1024 * 1024),
                    f.enumeration("overflow", Overflow.class, Overflow.DROP_OLDEST),
                    f.enumeration("mode", QueueMode.class, QueueMode.ALL),
                    (int) f.integer("drainRatePerSec", 2000, 1, 100_000));
            f.done();
        }
        // Sparkplug B publishers always keep every message, so LATEST is for UNS publishers only.
        if (mode == Mode.SPARKPLUG_B && saf.mode() == QueueMode.LATEST) {
            // Checked on the resolved record, so it fires only for an explicit LATEST, because
            // DEFAULT uses ALL.
            throw new IllegalArgumentException(
                    "publisher.storeAndForward.mode LATEST is not available for Sparkplug B publishers,"
                            + " which always keep every message");
        }
        // The root object is finished only after every top-level key has been read.
        o.done();

        // Each glob is compiled once here and the result is thrown away, so anything Topics.glob
        // throws for a pattern surfaces from parse instead of from a later Source.selects call.
        for (String glob : include) {
            Topics.glob(glob);
        }
        for (String glob : exclude) {
            Topics.glob(glob);
        }

        return new PublisherSettings(
                name,
                enabled,
                connectionId,
                source,
                mode,
                uns,
                sparkplug,
                minInterval == null ? null : minInterval.intValue(),
                deadband,
                onQuality,
                saf);
    }

    /**
     * Required ids go through o.required and optional ones may come back null; any value present
     * must match SPARKPLUG_ID, 1 to 256 characters with no '/', '+', '#' or NUL. Example:
     * "Plant/1" fails and "Plant-1" passes.
     */
    private static String sparkplugId(Json.Obj o, String key, boolean required) {
        String value = required ? o.required(key, 256) : o.string(key, null, 256);
        // A missing optional id is returned as null without a pattern check.
        if (value != null && !SPARKPLUG_ID.matcher(value).matches()) {
            throw o.bad(key, "must not contain '/', '+', '#' or NUL");
        }
        return value;
    }
}
