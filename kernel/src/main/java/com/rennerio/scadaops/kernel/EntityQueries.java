/*
 * Builds the five data-access queries for a table definition. generate validates the table and
 * column names, finds the key column and writes list, get, insert, update and delete SQL with
 * ":column" named parameters. query then wraps each statement in an object with its datasource,
 * parameters, row cap, roles and a link back to the entity. quoted and quotedTable are the only
 * path by which names enter SQL text, and every rejection is a configuration Failure.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The five queries the gateway writes from a table definition: list, get,
 * insert, update, delete.
 *
 * <p>Their ids are derived from the entity and the operation, not random.
 */
public final class EntityQueries {

    /**
     * generate returns its map in this same order.
     */
    public static final List<String> OPERATIONS = List.of("list", "get", "insert", "update", "delete");

    /**
     * Column and table names are written into the statement itself, not bound
     * as parameters, so they are checked first: at most 63 characters.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,62}");

    private EntityQueries() {}

    /** Derived from the entity and the operation: the same id for the same pair. */
    public static UUID queryId(UUID entityId, String operation) {
        // nameUUIDFromBytes gives a name-based version 3 UUID, so generating again from the same
        // entity yields the same ids.
        return UUID.nameUUIDFromBytes(("com.rennerio.scadaops.sql/entity:"
                + entityId + ":" + operation).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The five statements the definition writes, keyed by operation.
     * {@code entity} holds the table, key, columns and the roles each
     * operation is held to.
     */
    public static Map<String, ObjectNode> generate(UUID entityId, JsonNode entity) {
        var table = quotedTable(entity.path("table").asText(""));
        var key = entity.path("key").asText("");
        var columns = new ArrayList<JsonNode>();
        entity.path("columns").forEach(columns::add);
        if (columns.isEmpty()) throw invalid("the definition has no columns");
        // Every column name is checked here, so a bad name fails before any statement is built.
        // Because key must equal one of these names, the bare ":" + key placeholders are valid
        // identifiers too.
        for (var c : columns) quoted(c.path("name").asText(""));
        var keyColumn = columns.stream().filter(c -> c.path("name").asText().equals(key)).findFirst()
                .orElseThrow(() -> invalid("the key '" + key + "' is not one of the columns"));
        // keyGenerated defaults to true, which leaves the key out of the insert.
        var generatedKey = entity.path("keyGenerated").asBoolean(true);
        var roles = entity.path("roles");
        var name = entity.path("name").asText("entity");
        // The default of 500 is clamped to the range 1 to 10000 in query.
        int maxRows = entity.path("maxRows").asInt(500);

        var listed = columns.stream()
                .filter(c -> c.path("listed").asBoolean(true) || c == keyColumn).toList();
        var editable = columns.stream()
                .filter(c -> c != keyColumn && c.path("editable").asBoolean(true)).toList();
        var inserted = new ArrayList<>(editable);
        // When the key is not generated it goes first. For example, columns id, name and note with
        // id as key give "INSERT INTO t ("id", "name", "note")".
        if (!generatedKey) inserted.add(0, keyColumn);
        var selectList = String.join(", ", columns.stream().map(c -> quoted(c.path("name").asText())).toList());
        var where = " WHERE " + quoted(key) + " = :" + key;
        // orderBy also passes through quoted. Without it, rows are ordered by the key with no
        // direction keyword.
        var order = entity.path("orderBy").isTextual()
                ? " ORDER BY " + quoted(entity.path("orderBy").asText())
                        + (entity.path("descending").asBoolean(false) ? " DESC" : " ASC")
                : " ORDER BY " + quoted(key);

        var out = new LinkedHashMap<String, ObjectNode>();
        out.put("list", query(entityId, entity, name, "list", "QUERY",
                "SELECT " + String.join(", ", listed.stream().map(c -> quoted(c.path("name").asText())).toList())
                        + " FROM " + table + order, List.of(), roles.path("list"), maxRows));
        // get selects every column, uses the list roles and is capped at one row.
        out.put("get", query(entityId, entity, name, "get", "QUERY",
                "SELECT " + selectList + " FROM " + table + where, List.of(keyColumn), roles.path("list"), 1));
        // Thrown after list and get are built, but the whole call fails, so nothing partial is
        // returned.
        if (inserted.isEmpty()) throw invalid("the definition has no column an insert gives");
        out.put("insert", query(entityId, entity, name, "insert", "UPDATE",
                "INSERT INTO " + table + " ("
                        + String.join(", ", inserted.stream().map(c -> quoted(c.path("name").asText())).toList())
                        + ") VALUES ("
                        + String.join(", ", inserted.stream().map(c -> ":" + c.path("name").asText()).toList())
                        + ")", inserted, roles.path("create"), maxRows));
        var updateParams = new ArrayList<>(editable);
        updateParams.add(keyColumn);
        // With no editable column, the update becomes "SET key = key", which changes nothing but
        // still takes the key. updateParams lists the editable columns and then the key, the same
        // order as the placeholders.
        out.put("update", query(entityId, entity, name, "update", "UPDATE",
                editable.isEmpty()
                        ? "UPDATE " + table + " SET " + quoted(key) + " = " + quoted(key) + where
                        : "UPDATE " + table + " SET "
                                + String.join(", ", editable.stream()
                                        .map(c -> quoted(c.path("name").asText()) + " = :" + c.path("name").asText())
                                        .toList()) + where,
                updateParams, roles.path("edit"), maxRows));
        out.put("delete", query(entityId, entity, name, "delete", "UPDATE",
                "DELETE FROM " + table + where, List.of(keyColumn), roles.path("delete"), maxRows));
        return out;
    }

    private static ObjectNode query(UUID entityId, JsonNode entity, String name, String operation,
                                    String kind, String sql, List<JsonNode> params, JsonNode roles,
                                    int maxRows) {
        var q = WireJson.object();
        if (entity.path("projectId").isTextual()) q.put("projectId", entity.path("projectId").asText());
        q.put("datasourceId", entity.path("datasourceId").asText());
        q.put("name", name + "/" + operation);
        q.put("kind", kind);
        q.put("sql", sql);
        var ps = q.putArray("params");
        for (var c : params) {
            var p = ps.addObject();
            p.put("name", c.path("name").asText());
            p.put("type", c.path("type").asText("STRING"));
            // Every parameter is marked optional and nullable, whatever the column says.
            p.put("required", false);
            p.put("nullable", true);
            if (c.path("label").isTextual()) p.put("description", c.path("label").asText());
        }
        // For example, 0 becomes 1 and 50000 becomes 10000.
        q.put("maxRows", Math.max(1, Math.min(10_000, maxRows)));
        // Roles are set only from a non-empty array, and the deep copy keeps later changes to the
        // definition out of the query.
        if (roles.isArray() && !roles.isEmpty()) q.set("roles", roles.deepCopy());
        q.putObject("entity").put("id", entityId.toString()).put("operation", operation);
        q.put("description", "Made by the gateway from the table definition " + name
                + " (" + operation + "); make it again from the definition rather than edit it.");
        return q;
    }

    /** A column or a table name the statement can carry, or no statement. */
    static String quoted(String identifier) {
        // For example, "order_id" passes, while "my-col", an empty name and a 64-character name
        // fail.
        if (!IDENTIFIER.matcher(identifier).matches())
            throw invalid("'" + identifier + "' is no column or table name");
        return "\"" + identifier + "\"";
    }

    static String quotedTable(String table) {
        // The -1 limit keeps trailing empty parts, so "public." fails on its empty name, while
        // "public.orders" becomes "public"."orders".
        var parts = table.split("\\.", -1);
        if (parts.length > 2) throw invalid("'" + table + "' is no table or schema.table");
        var out = new ArrayList<String>();
        for (var part : parts) out.add(quoted(part));
        return String.join(".", out);
    }

    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
