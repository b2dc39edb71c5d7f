/*
 * Turns a query record in JSON into an immutable QueryDef, rejecting any bad field at create time
 * with an INVALID_CONFIGURATION Failure. parse reads the top-level fields in order, compiles the
 * SQL through NamedSql, hands the params array to params() and then checks that every :name the
 * compiled SQL uses is declared. Roles and the entity block are checked for shape, and the numeric
 * limits are held to fixed ranges by the reader. The record keeps the compiled SQL beside the
 * source text. SCHEMA states the same rules as JSON Schema, and schemaDigest derives a digest from
 * that text.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A named query: validated SQL with :name parameters bound to a datasource,
 * with the execution limits and the cache policy.
 */
record QueryDef(
        UUID projectId,
        UUID datasourceId,
        String name,
        Kind kind,
        boolean enabled,
        String sql,
        List<Param> params,
        int maxRows,
        long timeoutMs,
        long cacheTtlMs,
        String description,
        NamedSql compiled) {

    /** The statement's shape; UPDATE and CALL write. */
    enum Kind {
        QUERY, UPDATE, SCALAR, CALL;

        /**
         * True only for UPDATE and CALL; QUERY and SCALAR do not count as writes.
         */
        boolean writes() { return this == UPDATE || this == CALL; }
    }

    /** The declared parameter types. */
    enum Type { STRING, INT64, FLOAT64, BOOLEAN, TIMESTAMP, DATE, UUID }

    /**
     * One declared parameter. nullable: an empty value, none at all or
     * a blank text, is SQL NULL for a parameter that declares it.
     */
    record Param(String name, Type type, boolean required, Object defaultValue,
            boolean nullable) {
        /** Nullable defaults off. */
        Param(String name, Type type, boolean required, Object defaultValue) {
            // Delegates with nullable false, so a parameter built this way does not turn a blank
            // value into SQL NULL.
            this(name, type, required, defaultValue, false);
        }
    }

    /** Parses a query record (projectId absent means gateway scope).
     *  Validation happens here, against the declared parameters, so a bad
     *  query fails at create time. */
    static QueryDef parse(String json) {
        // The catch at the end turns any IllegalArgumentException raised while reading into a
        // Failure with INVALID_CONFIGURATION and the same message, so callers see one error type.
        try {
            Json.Obj b = Json.Obj.parse("query", json);
            UUID projectId = b.uuid("projectId");
            UUID datasourceId = b.uuid("datasourceId");
            // projectId may be null, meaning gateway scope, but datasourceId may not.
            if (datasourceId == null) throw b.bad("datasourceId", "is required");
            String name = b.required("name", 128);
            if (!name.matches("[A-Za-z0-9_][A-Za-z0-9_ ./-]*"))
                throw b.bad("name", "has unsupported characters");
            Kind kind = b.enumeration("kind", Kind.class, Kind.QUERY);
            boolean enabled = b.bool("enabled", true);
            String sql = b.required("sql", 65_536);
            // The SQL is compiled before the params are read so that the check below can compare
            // compiled.names() against the declared names.
            NamedSql compiled = NamedSql.compile(sql);
            List<Param> params = params(b.raw("params"), b);
            Set<String> declared = new HashSet<>();
            for (Param p : params) declared.add(p.name());
            // Only one direction is enforced: every :name in the SQL must be declared, but a
            // declared parameter the SQL never uses is accepted. With sql "select * from t where
            // id = :id" and no params, parse fails naming :id.
            for (String used : compiled.names())
                if (!declared.contains(used))
                    throw b.bad("sql", "uses the undeclared parameter :" + used);
            // the roles allowed to run the query, by role id
            List<String> roles = b.strings("roles", List.of(), 32, 36);
            // The reader is given 32 and 36, matching the schema's 32-item limit and the length of
            // a UUID string, and each entry must also pass EntityDef.isRoleId.
            for (Object role : roles)
                if (!EntityDef.isRoleId(role))
                    throw b.bad("roles", "'" + role + "' is not a role id");
            // A repeated id shows up as a smaller set: two equal ids give a set of size 1 against
            // a list of size 2, so the roles are rejected.
            if (new HashSet<>(roles).size() != roles.size())
                throw b.bad("roles", "repeats a role");
            // the entity and operation this query was made for; checked
            // for shape only, the SQL is still the whole truth
            Object entity = b.raw("entity");
            if (entity != null) {
                // The entity value gets its own reader labelled query.entity, so its errors name
                // that path.
                Json.Obj e = new Json.Obj("query.entity", entity);
                if (e.uuid("id") == null) throw e.bad("id", "is required");
                String op = e.required("operation", 16);
                // The match is case-sensitive, so "List" is rejected.
                if (!java.util.Set.of("list", "get", "insert", "update", "delete").contains(op))
                    throw e.bad("operation", "must be list, get, insert, update or delete");
                e.done();
            }
            // The defaults and ranges match the schema: 1000 rows within 1..10000, 10000 ms within
            // 100..600000, and a cache TTL of 0 within 0..3600000. The int cast cannot overflow
            // because maxRows is at most 10000.
            int maxRows = (int) b.integer("maxRows", 1000, 1, 10_000);
            long timeout = b.integer("timeoutMs", 10_000, 100, 600_000);
            long cache = b.integer("cacheTtlMs", 0, 0, 3_600_000);
            String description = b.string("description", null, 4096);
            // The reader is closed only after every field, including the nested entity, has been
            // read, so new fields belong above this call.
            b.done();
            return new QueryDef(projectId, datasourceId, name, kind, enabled, sql,
                    params, maxRows, timeout, cache, description, compiled);
        } catch (IllegalArgumentException invalid) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, invalid.getMessage());
        }
    }

    /**
     * Reads the optional params array. An absent array gives an empty list, while a non-array or
     * more than 64 entries is rejected. Otherwise each entry becomes a Param, in the given order.
     */
    private static List<Param> params(Object raw, Json.Obj owner) {
        if (raw == null) return List.of();
        if (!(raw instanceof List<?> list)) throw owner.bad("params", "must be an array");
        if (list.size() > 64) throw owner.bad("params", "has more than 64 entries");
        List<Param> out = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            // Each entry gets a reader labelled with its index under the owner's path, so an error
            // in the third entry names params[2].
            Json.Obj p = new Json.Obj(owner.where() + ".params[" + i + "]", list.get(i));
            String name = p.required("name", 64);
            // Names must be identifiers, since compiled.names() is matched against them exactly;
            // "site_id" passes, while "1st" and "site-id" fail.
            if (!name.matches("[A-Za-z_][A-Za-z0-9_]*"))
                throw p.bad("name", "must be an identifier");
            // Set.add returns false for a name already seen, which rejects the second declaration.
            if (!names.add(name)) throw p.bad("name", "is declared twice");
            // As in the schema, type defaults to STRING and required defaults to true; the default
            // value is kept as the raw JSON value.
            Type type = p.enumeration("type", Type.class, Type.STRING);
            boolean required = p.bool("required", true);
            Object fallback = p.raw("default");
            // nullable opts a parameter into SQL NULL for blank input;
            // default false
            boolean nullable = p.bool("nullable", false);
            p.string("description", null, 1024);
            p.done();
            out.add(new Param(name, type, required, fallback, nullable));
        }
        // List.copyOf returns an unmodifiable list, so the record's params cannot be changed after
        // parse.
        return List.copyOf(out);
    }

    // The query JSON schema (com.rennerio.scadaops.sql/query); parse()
    // enforces the same rules.
    static final String SCHEMA = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema","title":"com.rennerio.scadaops.sql/query",
             "type":"object","required":["datasourceId","name","sql"],"additionalProperties":false,
             "properties":{
              "projectId":{"type":"string","format":"uuid","description":"Absent for gateway-scope queries"},
              "datasourceId":{"type":"string","format":"uuid"},
              "name":{"type":"string","maxLength":128},
              "kind":{"enum":["QUERY","UPDATE","SCALAR","CALL"],"default":"QUERY"},
              "enabled":{"type":"boolean","default":true},
              "sql":{"type":"string","maxLength":65536,"description":"SQL with :name parameters"},
              "params":{"type":"array","maxItems":64,"items":{"type":"object","required":["name"],"additionalProperties":false,
                "properties":{"name":{"type":"string"},"type":{"enum":["STRING","INT64","FLOAT64","BOOLEAN","TIMESTAMP","DATE","UUID"],"default":"STRING"},"nullable":{"type":"boolean","default":false,"description":"B2: an empty value (none, or a blank text) is SQL NULL"},
                              "required":{"type":"boolean","default":true},"default":{},"description":{"type":"string"}}}},
              "maxRows":{"type":"integer","minimum":1,"maximum":10000,"default":1000},
              "timeoutMs":{"type":"integer","minimum":100,"maximum":600000,"default":10000},
              "cacheTtlMs":{"type":"integer","minimum":0,"maximum":3600000,"default":0},
              "roles":{"type":"array","maxItems":32,"uniqueItems":true,"items":{"type":"string","format":"uuid"},"description":"Who may run it, by role id; empty or absent, everyone who may run named queries"},
              "entity":{"type":"object","additionalProperties":false,"required":["id","operation"],"description":"B2: the table definition and operation the gateway made this query for",
                "properties":{"id":{"type":"string","format":"uuid"},"operation":{"enum":["list","get","insert","update","delete"]}}},
              "description":{"type":"string","maxLength":4096}}}
            """;

    /** The digest of the query schema. */
    static Digest schemaDigest() {
        // The digest is taken from the SCHEMA text through DatasourceDef.digest, so it follows the
        // exact text of the schema above.
        return DatasourceDef.digest(SCHEMA);
    }
}
