/*
 * Turns a table definition (resource type sql/entity) in JSON into an immutable EntityDef,
 * rejecting any bad field with an INVALID_CONFIGURATION Failure. The rules are those of the schema
 * in SqlModule.EntityType: identifiers for the name and columns, a key that is one of the
 * columns, and role ids for each operation. The kernel writes the named queries of a definition
 * from its body.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** A table definition: the table of a datasource, its key and its columns. */
record EntityDef(UUID projectId, UUID datasourceId, String name, String table, String key) {

    private static final String IDENTIFIER = "[A-Za-z_][A-Za-z0-9_]{0,62}";

    /** Whether the value is a role's id: a UUID in its canonical form. */
    static boolean isRoleId(Object value) {
        if (!(value instanceof String text)) return false;
        try {
            return UUID.fromString(text).toString().equals(text);
        } catch (IllegalArgumentException notUuid) {
            return false;
        }
    }

    static EntityDef parse(String json) {
        try {
            Json.Obj b = Json.Obj.parse("entity", json);
            UUID projectId = b.uuid("projectId");
            UUID datasourceId = b.uuid("datasourceId");
            if (datasourceId == null) throw b.bad("datasourceId", "is required");
            String name = b.required("name", 63);
            if (!name.matches(IDENTIFIER)) throw b.bad("name", "must be an identifier");
            b.string("label", null, 128);
            String table = b.required("table", 127);
            if (!table.matches(IDENTIFIER + "(\\." + IDENTIFIER + ")?")) {
                throw b.bad("table", "must be a table or schema.table");
            }
            String key = b.required("key", 63);
            b.bool("keyGenerated", true);
            Object raw = b.raw("columns");
            if (!(raw instanceof List<?> list) || list.isEmpty() || list.size() > 64) {
                throw b.bad("columns", "must list 1 to 64 columns");
            }
            Set<String> names = new HashSet<>();
            for (int i = 0; i < list.size(); i++) {
                Json.Obj c = new Json.Obj(b.where() + ".columns[" + i + "]", list.get(i));
                String column = c.required("name", 63);
                if (!column.matches(IDENTIFIER)) throw c.bad("name", "must be an identifier");
                if (!names.add(column)) throw c.bad("name", "is declared twice");
                c.string("label", null, 128);
                c.enumeration("type", QueryDef.Type.class, QueryDef.Type.STRING);
                c.bool("required", false);
                c.bool("editable", true);
                c.bool("listed", true);
                c.integer("maxLength", 1, 1, 100_000);
                c.decimal("min");
                c.decimal("max");
                c.string("pattern", null, 256);
                Object options = c.raw("options");
                if (options != null && (!(options instanceof List<?> o) || o.size() > 200)) {
                    throw c.bad("options", "must be an array of at most 200 entries");
                }
                c.done();
            }
            if (!names.contains(key)) throw b.bad("key", "must be one of the columns");
            String orderBy = b.string("orderBy", null, 63);
            if (orderBy != null && !names.contains(orderBy)) throw b.bad("orderBy", "must be one of the columns");
            b.bool("descending", false);
            b.integer("maxRows", 500, 1, 10_000);
            Json.Obj roles = b.object("roles");
            if (roles != null) {
                for (String operation : List.of("list", "create", "edit", "delete")) {
                    List<String> ids = roles.strings(operation, List.of(), 32, 36);
                    for (String id : ids) {
                        if (!isRoleId(id)) throw roles.bad(operation, "'" + id + "' is not a role id");
                    }
                    if (new HashSet<>(ids).size() != ids.size()) throw roles.bad(operation, "repeats a role");
                }
                roles.done();
            }
            b.string("description", null, 4096);
            b.done();
            return new EntityDef(projectId, datasourceId, name, table, key);
        } catch (IllegalArgumentException invalid) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, invalid.getMessage());
        }
    }

    /** The digest of the table-definition schema, whose text is SqlModule.EntityType's. */
    static Digest schemaDigest() {
        return DatasourceDef.digest(new SqlModule.EntityType().schemaJson());
    }
}
