/*
 * Turns one Ignition named query, made of its SQL text and merged metadata, into the JSON body
 * SCADAOps accepts to create a query, and records every dropped, defaulted or refused property in
 * the caller's Notes. metadata merges the resource attributes and any sibling files first.
 * translate refuses outright when there is no SQL text; otherwise run builds the body field by
 * field: datasource, kind, parameters, cache, row limit and description, and finally notes
 * leftover metadata. Any refusal or error recorded along the way makes the result carry a null
 * body, so callers must check body before sending it.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Translates the SQL text and metadata of a named query into the SCADAOps
 * create body.
 */
final class NamedQueryTranslator {
    /**
     * Upper bound on maxRows in the body; a larger maxReturnSize is clamped to it with a drop
     * note.
     */
    static final int MAX_ROWS = 10000;
    /**
     * One hour in milliseconds, the ceiling for cacheTtlMs.
     */
    static final long MAX_CACHE_MS = 3600000L;

    /**
     * How connection names resolve: byName holds the named mappings, and defaultId stands for the
     * project default connection. live is the set of ids that exist as datasources in the target,
     * so a mapped id outside it is reported as an error.
     */
    record Datasources(Map<String, UUID> byName, UUID defaultId, Set<UUID> live) {}

    /**
     * The create body, which is null whenever the query is refused, and the parameter names from
     * the metadata in declaration order.
     */
    record Result(ObjectNode body, Set<String> params) {}

    /**
     * Keys are the type text lower-cased with spaces removed, so "Scalar Query" and "scalarquery"
     * both give SCALAR.
     */
    private static final Map<String, String> KINDS = Map.of(
            "query", "QUERY",
            "scalarquery", "SCALAR",
            "scalar", "SCALAR",
            "updatequery", "UPDATE",
            "update", "UPDATE");

    // SQL types SCADAOps binds, keyed by the lower-cased Ignition type name.
    private static final Map<String, String> SQL_TYPES = Map.ofEntries(
            Map.entry("int1", "INT64"),
            Map.entry("int2", "INT64"),
            Map.entry("int4", "INT64"),
            Map.entry("int8", "INT64"),
            Map.entry("float4", "FLOAT64"),
            Map.entry("float8", "FLOAT64"),
            Map.entry("boolean", "BOOLEAN"),
            Map.entry("string", "STRING"),
            Map.entry("datetime", "TIMESTAMP"));

    /**
     * Metadata fields this class reads or deliberately discards; dropped lists only fields outside
     * this set as not imported.
     */
    private static final Set<String> KNOWN = Set.of(
            "type", "queryType", "database", "parameters", "enabled",
            "cacheEnabled", "cacheAmount", "cacheUnit",
            "useMaxReturnSize", "maxReturnSize",
            "lastModification", "lastModificationSignature", "fallbackEnabled",
            "fallbackValue", "permissions", "autoBatchEnabled", "syntaxProvider",
            "description");

    private final Props meta;
    private final Notes notes;

    /**
     * Each translator wraps one query's metadata and writes into the caller's Notes, and translate
     * is the only way to create one.
     */
    private NamedQueryTranslator(JsonNode metadata, Notes notes) {
        this.meta = new Props(metadata);
        this.notes = notes;
    }

    static Result translate(String name, String sql, JsonNode metadata, boolean binaryOnly,
                            UUID projectId, Datasources datasources, Notes notes) {
        // With no SQL text there is nothing to create; binaryOnly only picks the message, and the
        // refusal returns an empty parameter set.
        if (sql == null) {
            notes.refuse(binaryOnly
                    ? "only data.bin is present: this older binary form has no public format; "
                    + "re-save the query in an Ignition 8.1 Designer so it writes query.sql"
                    : "the folder has no query.sql");
            return new Result(null, Set.of());
        }
        NamedQueryTranslator translator = new NamedQueryTranslator(metadata, notes);
        return translator.run(name, sql, projectId, datasources);
    }

    /**
     * Each step appends its own notes, and the final check reads all of them, including errors
     * written by datasource.
     */
    private Result run(String name, String sql, UUID projectId, Datasources datasources) {
        ObjectNode body = WireJson.object();
        body.put("projectId", projectId.toString());
        UUID datasource = datasource(datasources);
        // A missing datasource does not stop the remaining steps, so every problem with the query
        // is noted in one pass.
        if (datasource != null) body.put("datasourceId", datasource.toString());
        body.put("name", name);
        body.put("kind", kind());
        // enabled is written only when the metadata carries it, so an absent flag puts no enabled
        // field in the body.
        if (meta.has("enabled")) body.put("enabled", meta.bool("enabled", true));
        body.put("sql", sql);

        Set<String> names = new LinkedHashSet<>();
        ArrayNode params = params(names);
        // A parameter refusal stops here with an empty name set, before the cache, row limit or
        // leftover fields are examined.
        if (params == null) return new Result(null, Set.of());
        if (!params.isEmpty()) body.set("params", params);

        cache(body);
        maxRows(body);

        String description = meta.text("description");
        // Descriptions longer than 4096 characters are left out of the body.
        if (description != null && description.length() <= 4096) {
            body.put("description", description);
        } else if (description != null) {
            notes.drop("description", "longer than 4096 characters");
        }

        dropped();
        // The name set is still returned when only the datasource failed or a refusal was noted,
        // so callers see the parameters even without a body.
        if (datasource == null || notes.refused()) return new Result(null, names);
        return new Result(body, names);
    }

    /**
     * Reads type, and falls back to queryType only when type is not text and queryType is; key
     * records which one was used, so an unknown value is dropped under the right property name. An
     * unknown value becomes QUERY with a drop note, which makes the outcome partial rather than
     * refused.
     */
    private String kind() {
        JsonNode type = meta.get("type");
        String key = "type";
        if (!type.isTextual() && meta.get("queryType").isTextual()) {
            type = meta.get("queryType");
            key = "queryType";
            notes.info("the query type was read from queryType");
        }
        if (!type.isTextual()) {
            notes.info("no query type in the metadata: Query assumed");
            return "QUERY";
        }
        String kind = KINDS.get(type.textValue().replace(" ", "").toLowerCase(Locale.ROOT));
        if (kind != null) return kind;
        notes.drop(key, "the query type " + type.textValue() + " is unknown: Query assumed");
        return "QUERY";
    }

    /**
     * Returns null after an error note when the connection is unmapped or maps to an id outside
     * live; errors, unlike drops, make run return no body.
     */
    private UUID datasource(Datasources datasources) {
        String database = meta.text("database");
        // Blank, a missing property, and "<Default>" are all the project's
        // default datasource.
        boolean byDefault = database == null || database.isBlank() || database.equals("<Default>");
        // Named connections are matched by their exact text through byName.
        UUID id = byDefault ? datasources.defaultId() : datasources.byName().get(database);
        String which = byDefault
                ? "The project default database connection"
                : "Database connection \"" + database + "\"";
        if (id == null) {
            notes.error("database", which + (byDefault
                    ? " is not mapped: choose a Default datasource under Database connections"
                    : " is not mapped: add a row for it under Database connections"));
            return null;
        }
        // A mapping to an id that is not a live datasource is rejected.
        if (!datasources.live().contains(id)) {
            notes.error("database", which + " maps to " + id + ", which is not a datasource here");
            return null;
        }
        return id;
    }

    /**
     * Null on a parameter this cannot carry faithfully; the query is then
     * refused.
     */
    private ArrayNode params(Set<String> names) {
        // A missing parameters property gives an empty array, which run then leaves out of the
        // body.
        ArrayNode out = WireJson.array();
        JsonNode parameters = meta.get("parameters");
        if (parameters.isMissingNode()) return out;
        if (!parameters.isArray()) {
            notes.refuse("parameters", "not a list");
            return null;
        }
        for (JsonNode parameter : parameters) {
            ObjectNode param = param(parameter);
            if (param == null) return null;
            // names is a LinkedHashSet, so add returning false marks a second parameter with the
            // same name, and first-seen order is kept otherwise.
            if (!names.add(param.path("name").asText())) {
                notes.refuse("parameters", "the parameter " + param.path("name").asText() + " repeats");
                return null;
            }
            out.add(param);
        }
        return out;
    }

    /**
     * Builds one parameter from its name, SQL type and required flag, or returns null after a
     * refusal.
     */
    private ObjectNode param(JsonNode parameter) {
        Props p = new Props(parameter);
        // identifier is preferred; name is only a fallback, and using it is noted.
        String name = p.text("identifier");
        if (name == null) {
            name = p.text("name");
            if (name != null) notes.info("parameter " + name + ": the name was read from name");
        }
        // Accepted names start with a letter or underscore and have at most 64 characters, all
        // letters, digits or underscores; a missing name prints as null in the note.
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]{0,63}")) {
            notes.refuse("parameters", "the parameter " + name + " is not an identifier");
            return null;
        }
        // String.valueOf turns an absent choice into the text null, which the check below accepts
        // like a Value parameter.
        String type = String.valueOf(p.choice("type"));
        // These parameter kinds would change the SQL text itself, which bound values cannot do, so
        // the whole query is refused.
        if (type.equals("querystring") || type.equals("database")) {
            notes.refuse("parameters", "the parameter " + name + " is a " + p.text("type")
                    + " parameter: SCADAOps binds values only, so the query text cannot change");
            return null;
        }
        // Any other parameter kind is still imported as a value parameter, with only an info note.
        if (!type.equals("value") && !type.equals("parameter") && !type.equals("null")) {
            notes.info("parameter " + name + ": the parameter type " + p.text("type") + " read as Value");
        }
        ObjectNode out = WireJson.object();
        out.put("name", name);
        out.put("type", sqlType(name, p));
        // Every imported parameter must be bound.
        out.put("required", true);
        return out;
    }

    /**
     * sqlType is preferred over dataType; the text is lower-cased before lookup, so Int4 and INT4
     * both map to INT64.
     */
    private String sqlType(String name, Props p) {
        JsonNode type = p.get("sqlType");
        if (!type.isTextual() && p.get("dataType").isTextual()) {
            type = p.get("dataType");
            notes.info("parameter " + name + ": the type was read from dataType");
        }
        String mapped = type.isTextual() ? SQL_TYPES.get(type.textValue().toLowerCase(Locale.ROOT)) : null;
        if (mapped != null) return mapped;
        // Unrecognised types fall back to STRING.
        notes.info("parameter " + name + ": the SQL type "
                + (type.isMissingNode() ? "(none)" : type.asText()) + " is not recognised: bound as STRING");
        return "STRING";
    }

    /**
     * Example: cacheAmount 1.5 with cacheUnit min gives round(1.5 × 60000) = 90000 ms. An amount
     * of 2 in hours gives 7200000 ms, which is clamped to 3600000 with a drop note.
     */
    private void cache(ObjectNode body) {
        // With caching off, the amount and unit are consumed without any note.
        if (!meta.bool("cacheEnabled", false)) {
            meta.consume("cacheAmount", "cacheUnit");
            return;
        }
        Double amount = meta.number("cacheAmount");
        long unit = unitMs(meta.choice("cacheUnit"));
        // A missing or non-positive amount, or a unit that unitMs does not know (it returns -1),
        // leaves cacheTtlMs out of the body and notes a drop.
        if (amount == null || amount <= 0 || unit <= 0) {
            notes.drop("cacheAmount", "the cache duration is not understood: no cache");
            return;
        }
        long ms = Math.round(amount * unit);
        if (ms > MAX_CACHE_MS) {
            notes.drop("cacheAmount", "the cache is limited to one hour");
            ms = MAX_CACHE_MS;
        }
        body.put("cacheTtlMs", ms);
    }

    /**
     * Returns milliseconds per unit name. No unit means seconds, and an unknown name returns -1,
     * which cache treats as not understood.
     */
    private static long unitMs(String unit) {
        if (unit == null) return 1_000;
        return switch (unit) {
            case "ms", "millis", "milliseconds" -> 1L;
            case "sec", "second", "seconds", "s" -> 1_000L;
            case "min", "minute", "minutes" -> 60_000L;
            case "hour", "hours", "hr" -> 3_600_000L;
            case "day", "days" -> 86_400_000L;
            default -> -1L;
        };
    }

    /**
     * Example: maxReturnSize 25000 becomes maxRows 10000 with a drop note, and 12.7 becomes 12
     * through the int cast. A value below 1, or a missing one, writes no maxRows and no note.
     */
    private void maxRows(ObjectNode body) {
        if (!meta.bool("useMaxReturnSize", false)) {
            meta.consume("maxReturnSize");
            return;
        }
        Double rows = meta.number("maxReturnSize");
        if (rows == null || rows < 1) return;
        if (rows > MAX_ROWS) notes.drop("maxReturnSize", "limited to 10000 rows");
        body.put("maxRows", (int) Math.min(rows, MAX_ROWS));
    }

    /**
     * Handles metadata that has no counterpart in the body. Bookkeeping fields are consumed
     * silently, while an enabled fallback or a non-empty permission list each add a drop note and
     * so make the outcome partial.
     */
    private void dropped() {
        meta.consume("lastModification", "lastModificationSignature", "syntaxProvider");
        if (meta.bool("fallbackEnabled", false)) {
            notes.drop("fallbackEnabled", "SCADAOps queries have no fallback value");
        }
        meta.consume("fallbackValue", "autoBatchEnabled");
        JsonNode permissions = meta.get("permissions");
        if (permissions.isArray() && !permissions.isEmpty()) {
            notes.drop("permissions", "query permissions are the sql.query and sql.update roles");
        }
        // Anything still unused and not in KNOWN is listed as not imported, as an info note only,
        // so unexpected fields never change the outcome.
        for (String field : meta.unused()) {
            if (!KNOWN.contains(field)) notes.info(field + ": not imported");
        }
    }

    /**
     * Merges a named query's metadata from the resource's attributes and its
     * sibling files. The resource's attributes win; after them each sibling
     * (its {@code attributes} object when it has one) adds only the fields
     * not yet present, in order.
     */
    static JsonNode metadata(JsonNode resource, List<JsonNode> siblings, Notes notes) {
        // LinkedHashMap keeps first-seen field order, so the merged object has a stable field
        // order.
        Map<String, JsonNode> merged = new LinkedHashMap<>();
        resource.path("attributes").properties().forEach(e -> merged.put(e.getKey(), e.getValue()));
        for (JsonNode sibling : siblings) {
            // A sibling whose attributes property is an object contributes only that object;
            // otherwise the whole sibling is read as flat metadata.
            JsonNode source = sibling.path("attributes").isObject() ? sibling.path("attributes") : sibling;
            // putIfAbsent gives earlier sources priority: attributes {type: Query} and a sibling
            // {type: Update, database: Main} merge to type Query and database Main.
            source.properties().forEach(e -> merged.putIfAbsent(e.getKey(), e.getValue()));
        }
        if (merged.isEmpty()) {
            notes.info("no query metadata was found: defaults assumed");
        }
        ObjectNode out = WireJson.object();
        merged.forEach(out::set);
        return out;
    }
}
