/*
 * Exports and restores a fixed, ordered list of PostgreSQL configuration tables as JSON in which
 * every cell is text. export reads each listed table that exists in the current schema inside one
 * read-only, repeatable-read transaction, and counts rows across all tables against MAX_ROWS.
 * restore runs validate first. Then, in one transaction, it runs each carried table's schema
 * statements, deletes rows in reverse list order and inserts rows in list order, casting each text
 * value to the live column's type. Both directions take column names and types from the same
 * pg_attribute query in types. SQL errors become Failure UNAVAILABLE, and malformed input becomes
 * INVALID_CONFIGURATION.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.network.PeerStore;
import com.rennerio.scadaops.sdk.Failure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * What a Backup carries: the gateway's configuration, table by table,
 * with every value as text.
 *
 * <p>Whole tables are exported with their column names next to the rows.
 * A restore clears each table the backup carries and writes back what the
 * file says the table contained, casting each value to the destination
 * column's type.
 */
public final class ConfigurationTables {

    /**
     * Every member is static, so no instance is ever created.
     */
    private ConfigurationTables() {
    }

    /**
     * A table a configuration backup carries, with the statements that
     * create it. The list is ordered so that a table's referenced tables
     * come earlier; a restore runs the schema statements before it writes
     * any rows.
     */
    public record Table(String name, String label, List<String> schema) {
    }

    /**
     * List order drives restore: schema and inserts run front to back, deletes back to front.
     * ih_user and ih_user_link carry no schema statements, so a restore never creates them and
     * relies on them already existing.
     */
    public static final List<Table> TABLES = List.of(
            new Table("ih_user", "Users", List.of()),
            new Table("ih_user_link", "Identity provider links", List.of()),
            new Table("ih_api_key", "API keys", List.of(
                    """
                    CREATE TABLE IF NOT EXISTS ih_api_key (
                      id uuid PRIMARY KEY, user_id uuid NOT NULL, name text NOT NULL, prefix text NOT NULL,
                      key_sha256 text NOT NULL UNIQUE, created_at timestamptz NOT NULL, expires_at timestamptz,
                      last_used_at timestamptz, roles text NOT NULL DEFAULT '[]')""")),
            new Table("ih_user_preference", "User preferences", List.of(
                    """
                    CREATE TABLE IF NOT EXISTS ih_user_preference (
                      user_id uuid NOT NULL, name text NOT NULL, value text NOT NULL,
                      updated_at timestamptz NOT NULL DEFAULT clock_timestamp(), PRIMARY KEY (user_id, name))""")),
            new Table("ih_setting", "Console settings (not installation settings)", List.of(
                    """
                    CREATE TABLE IF NOT EXISTS ih_setting (
                      name text PRIMARY KEY, value text NOT NULL,
                      updated_at timestamptz NOT NULL DEFAULT clock_timestamp())""")),
            new Table("ih_display_link", "Display links", List.of(
                    """
                    CREATE TABLE IF NOT EXISTS ih_display_link (
                      id uuid PRIMARY KEY, project_id uuid NOT NULL, label text NOT NULL, prefix text NOT NULL,
                      token_sha256 text NOT NULL UNIQUE, view_id uuid, params text, network text,
                      created_by uuid NOT NULL, created_at timestamptz NOT NULL, expires_at timestamptz,
                      last_used_at timestamptz)""")),
            new Table("ih_entitlement_issuer", "License issuers", List.of(
                    """
                    CREATE TABLE IF NOT EXISTS ih_entitlement_issuer (
                      id text PRIMARY KEY, name text NOT NULL, public_key text NOT NULL,
                      fingerprint text NOT NULL, added_at timestamptz NOT NULL, revoked_at timestamptz)""")),
            new Table("ih_entitlement_grant", "Licenses", List.of(
                    """
                    CREATE TABLE IF NOT EXISTS ih_entitlement_grant (
                      grant_id uuid PRIMARY KEY, document text NOT NULL, installed_at timestamptz NOT NULL)""")),
            new Table("ih_entitlement_policy", "License policy", List.of(
                    """
                    CREATE TABLE IF NOT EXISTS ih_entitlement_policy (
                      id integer PRIMARY KEY CHECK (id = 1), no_provider text NOT NULL,
                      evaluation_days integer NOT NULL, evaluation_started_at timestamptz)""")),
            new Table("ih_entitlement_trust", "License trust", List.of(
                    """
                    CREATE TABLE IF NOT EXISTS ih_entitlement_trust (
                      name text PRIMARY KEY, updated_at timestamptz NOT NULL, body text NOT NULL)""")),
            new Table("ih_network_peer", "Gateway network peers", PeerStore.Postgres.SCHEMA),
            new Table("ih_fleet_target", "Fleet targets", FleetRecords.Postgres.SCHEMA),
            new Table("ih_asset_file", "Project asset files", List.of(
                    """
                    CREATE TABLE IF NOT EXISTS ih_asset_file (
                      sha256 text PRIMARY KEY, content_type text NOT NULL, size bigint NOT NULL,
                      bytes bytea NOT NULL, created_at timestamptz NOT NULL DEFAULT clock_timestamp())""")));

    /**
     * Filled once from TABLES in the static block below. validate uses it to reject unknown table
     * names, and label uses it to map names to labels.
     */
    private static final Map<String, Table> BY_NAME = new LinkedHashMap<>();

    static {
        for (Table t : TABLES) {
            BY_NAME.put(t.name(), t);
        }
    }

    /** A human label for a table, or the table name itself if it is not known. */
    public static String label(String table) {
        Table t = BY_NAME.get(table);
        // For example, "ih_setting" gives "Console settings (not installation settings)", while an
        // unlisted "foo" comes back as "foo".
        return t == null ? table : t.label();
    }

    /**
     * {@code {table -> {columns: [...], rows: [[cell, ...], ...]}}} — every
     * cell rendered as text, the column list read from the pg_attribute
     * catalog. All tables are read in one read-only, repeatable-read
     * transaction, so the export is a consistent snapshot; the total row
     * count is bounded by {@link #MAX_ROWS}.
     */
    public static ObjectNode export(DataSource dataSource) {
        try (Connection c = dataSource.getConnection()) {
            // Auto-commit must be off so the isolation level and the single snapshot cover every
            // SELECT below, not just one statement each.
            c.setAutoCommit(false);
            c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            c.setReadOnly(true);
            try {
                ObjectNode tables = WireJson.object();
                // A one-element array acts as a mutable counter shared by every exportTable call,
                // so the limit applies to the whole export rather than to each table.
                int[] rows = {0};
                for (Table t : TABLES) {
                    List<String> columns = columns(c, t.name());
                    // An empty column list means the catalog has no such table in the current
                    // schema. The table is left out of the result entirely, so counts and restore
                    // treat it as not carried.
                    if (columns.isEmpty()) {
                        continue; // the gateway has not created it yet
                    }
                    tables.set(t.name(), exportTable(c, t.name(), columns, rows));
                }
                c.commit();
                return tables;
            } catch (SQLException | RuntimeException ex) {
                // Also catches the CAPACITY_EXHAUSTED Failure thrown by exportTable. That Failure
                // is rethrown unchanged, because the outer catch handles only SQLException.
                c.rollback();
                throw ex;
            }
        } catch (SQLException ex) {
            // Only the SQL state reaches the message; a rollback that itself fails also ends up
            // here.
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "The gateway configuration could not be read (SQL state " + ex.getSQLState() + ")");
        }
    }

    /**
     * Builds one table's {columns, rows} node. ORDER BY 1 sorts on the first catalog column, so
     * identical content exports in the same order. getString renders every column type as text,
     * and SQL NULL becomes JSON null.
     */
    private static ObjectNode exportTable(Connection c, String table, List<String> columns, int[] rows)
            throws SQLException {
        ObjectNode wire = WireJson.object();
        ArrayNode cols = wire.putArray("columns");
        columns.forEach(cols::add);
        ArrayNode body = wire.putArray("rows");
        String sql = "SELECT " + quoted(columns) + " FROM " + table + " ORDER BY 1";
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
            while (r.next()) {
                // Pre-increment makes row 200,001 overall the one that fails. For example, 150,000
                // rows in one table plus 50,001 in a later table fail on that table's last row.
                if (++rows[0] > MAX_ROWS) {
                    throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                            "The gateway configuration is too large to back up");
                }
                ArrayNode row = body.addArray();
                // JDBC columns are 1-based, matching the order of the quoted column list in the
                // SELECT.
                for (int i = 1; i <= columns.size(); i++) {
                    row.add(r.getString(i));
                }
            }
        }
        return wire;
    }

    /** Per-table row counts of a backup's tables, without the rows. */
    public static Map<String, Integer> counts(JsonNode tables) {
        // Output follows TABLES order, not the JSON's key order, and ignores unlisted keys. A
        // carried table without "rows" counts 0, because path yields a missing node whose size is
        // 0.
        Map<String, Integer> out = new LinkedHashMap<>();
        if (tables == null || !tables.isObject()) {
            return out;
        }
        for (Table t : TABLES) {
            if (tables.has(t.name())) {
                out.put(t.name(), tables.path(t.name()).path("rows").size());
            }
        }
        return out;
    }

    /**
     * Rejects a table this kernel does not know, an invalid column name,
     * a row that does not match its columns and a value that is not text.
     * A restore calls this before anything is cleared, so a bad file
     * leaves the destination untouched.
     */
    public static void validate(JsonNode tables) {
        // An absent or null tables value passes, and restore then writes nothing.
        if (tables == null || tables.isMissingNode() || tables.isNull()) {
            return;
        }
        if (!tables.isObject()) {
            invalid("tables must be an object");
        }
        // Any key not in TABLES fails here, so restore only ever splices listed table names into
        // SQL.
        for (Map.Entry<String, JsonNode> entry : tables.properties()) {
            if (!BY_NAME.containsKey(entry.getKey())) {
                invalid("unknown table " + entry.getKey());
            }
            JsonNode columns = entry.getValue().path("columns"), rows = entry.getValue().path("rows");
            if (!columns.isArray() || columns.isEmpty() || !rows.isArray()) {
                invalid(entry.getKey() + " needs columns and rows");
            }
            for (JsonNode c : columns) {
                // The pattern allows a lower-case letter or underscore followed by up to 62 more,
                // 63 characters at most. It admits no double quote, so a name wrapped by quoted
                // cannot end its quotes early.
                if (!c.isTextual() || !c.textValue().matches("[a-z_][a-z0-9_]{0,62}")) {
                    invalid(entry.getKey() + " has an invalid column name");
                }
            }
            for (JsonNode row : rows) {
                // Exact length matching guarantees that fill's row.get(index) and holds'
                // row.get(i) always find a cell.
                if (!row.isArray() || row.size() != columns.size()) {
                    invalid(entry.getKey() + " has a row that does not match its columns");
                }
                for (JsonNode cell : row) {
                    // JSON null is accepted and becomes SQL NULL on restore. Numbers and booleans
                    // fail, so 5 is rejected where "5" is accepted.
                    if (!cell.isTextual() && !cell.isNull()) {
                        invalid(entry.getKey() + " has a value that is not text");
                    }
                }
            }
        }
    }

    /**
     * Always throws, so control never continues past a failed check in validate.
     */
    private static void invalid(String why) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The backup's configuration " + why);
    }

    /**
     * Replaces the configuration from a backup's {@code tables} subtree.
     * Every table the backup holds is cleared and refilled, all-or-nothing,
     * while a table the backup does not carry is left untouched. The schema
     * statements run first, so a table that does not exist here yet is
     * created before it is filled.
     *
     * @param keepUser a user who must remain — the caller's own account,
     *                 so the restore cannot sever its invoker
     */
    public static Map<String, Integer> restore(DataSource dataSource, JsonNode tables, UUID keepUser) {
        validate(tables); // before anything is cleared — see validate
        Map<String, Integer> written = new LinkedHashMap<>();
        // After validate passes, this branch is reached only for a null, missing or JSON-null
        // tables value, giving an empty result.
        if (tables == null || !tables.isObject()) {
            return written;
        }
        try (Connection c = dataSource.getConnection()) {
            c.setAutoCommit(false);
            try {
                // Collected in TABLES order regardless of the file's key order, so the
                // parent-before-child ordering holds.
                List<Table> present = new ArrayList<>();
                for (Table t : TABLES) {
                    if (tables.has(t.name())) {
                        present.add(t);
                    }
                }
                // CREATE TABLE IF NOT EXISTS leaves an existing table's shape as it is. PostgreSQL
                // DDL is transactional, so a rollback also undoes tables created here.
                for (Table t : present) {
                    try (Statement s = c.createStatement()) {
                        for (String ddl : t.schema()) {
                            s.execute(ddl);
                        }
                    }
                }
                // Children first, so a clear that would strand a reference fails loudly.
                for (Table t : present.reversed()) {
                    clear(c, t.name(), tables.path(t.name()), keepUser);
                }
                // Filled in list order, so referenced tables receive their rows before the tables
                // that point at them.
                for (Table t : present) {
                    written.put(t.name(), fill(c, t.name(), tables.path(t.name())));
                }
                c.commit();
                return written;
            } catch (SQLException | RuntimeException ex) {
                c.rollback();
                throw ex;
            }
        } catch (SQLException ex) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "The gateway configuration could not be restored (SQL state " + ex.getSQLState() + ")");
        }
    }

    /**
     * Empties the live table. In ih_user the account that asked survives,
     * unless the backup carries it back itself (same id) or carries another
     * account with the same username.
     */
    private static void clear(Connection c, String table, JsonNode node, UUID keepUser) throws SQLException {
        // The backup's column names are needed only for the ih_user check in keeps.
        List<String> columns = new ArrayList<>();
        node.path("columns").forEach(n -> columns.add(n.textValue()));
        // Only ih_user can keep a row; every other carried table is emptied completely.
        boolean keepSelf = table.equals("ih_user") && keeps(c, node, columns, keepUser);
        try (PreparedStatement s = c.prepareStatement(
                "DELETE FROM " + table + (keepSelf ? " WHERE id <> ?" : ""))) {
            if (keepSelf) {
                s.setObject(1, keepUser);
            }
            s.executeUpdate();
        }
    }

    private static boolean keeps(Connection c, JsonNode node, List<String> columns, UUID keepUser)
            throws SQLException {
        // With no caller, or a backup that holds the caller's own id, ih_user is fully emptied and
        // the backup's row for that id takes its place.
        if (keepUser == null || holds(node, columns, "id", keepUser.toString())) {
            return false;
        }
        try (PreparedStatement s = c.prepareStatement("SELECT username FROM ih_user WHERE id=?")) {
            s.setObject(1, keepUser);
            try (ResultSet r = s.executeQuery()) {
                // Keeps the row only if the caller still exists here and no backup row shares
                // their username. For example, a live user "ops" whose id is absent from a backup
                // that has no "ops" row survives the restore.
                return r.next() && !holds(node, columns, "username", r.getString(1));
            }
        }
    }

    /**
     * Writes back whatever the file carries, casting each value to the
     * destination column's current type. A column that does not exist here
     * is not written; rows that conflict with existing ones are skipped.
     */
    private static int fill(Connection c, String table, JsonNode node) throws SQLException {
        // Live types decide what is written. For backup columns [id, name, legacy] against a live
        // table with only id and name, indexes becomes [0, 1] and kept becomes [id, name]. Live
        // columns the backup lacks get their defaults or NULL.
        Map<String, String> types = types(c, table);
        List<String> backup = new ArrayList<>();
        node.path("columns").forEach(n -> backup.add(n.textValue()));
        List<Integer> indexes = new ArrayList<>();
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < backup.size(); i++) {
            if (types.containsKey(backup.get(i))) {
                indexes.add(i);
                kept.add(backup.get(i));
            }
        }
        // When no backup column exists here, nothing is inserted and 0 is returned even though the
        // file has rows.
        if (kept.isEmpty()) {
            return 0;
        }
        List<String> placeholders = new ArrayList<>();
        for (String col : kept) {
            // The type name comes from the pg_attribute catalog read above,
            // never from the backup file.
            placeholders.add("CAST(? AS " + types.get(col) + ")");
        }
        // ON CONFLICT DO NOTHING without a target skips a row that hits any unique or primary key,
        // including the caller's kept ih_user row. Such a row makes executeUpdate return 0, so the
        // count is the rows actually inserted.
        String sql = "INSERT INTO " + table + " (" + quoted(kept) + ") VALUES (" + String.join(",", placeholders)
                + ") ON CONFLICT DO NOTHING";
        int rows = 0;
        try (PreparedStatement s = c.prepareStatement(sql)) {
            for (JsonNode row : node.path("rows")) {
                for (int i = 0; i < indexes.size(); i++) {
                    JsonNode cell = row.get(indexes.get(i));
                    // Text goes in unchanged and the CAST converts it on the server. A value that
                    // does not parse as the column type raises SQLException, which rolls back the
                    // whole restore.
                    s.setString(i + 1, cell.isNull() ? null : cell.textValue());
                }
                rows += s.executeUpdate();
            }
        }
        return rows;
    }

    /**
     * Scans the backup rows for value in the named column. A missing column means no match.
     */
    private static boolean holds(JsonNode node, List<String> columns, String name, String value) {
        int i = columns.indexOf(name);
        if (i < 0) {
            return false;
        }
        for (JsonNode row : node.path("rows")) {
            // asText(null) turns a JSON null cell into null, which never equals value.
            if (value.equals(row.get(i).asText(null))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Column names in attnum order, or empty when the table is absent from the current schema.
     */
    private static List<String> columns(Connection c, String table) throws SQLException {
        return new ArrayList<>(types(c, table).keySet());
    }

    /**
     * format_type returns the full type with modifiers, such as "timestamp with time zone", which
     * fill splices into its CASTs. attnum>0 drops system columns and attisdropped drops removed
     * ones. The relname match is exact and limited to current_schema().
     */
    private static Map<String, String> types(Connection c, String table) throws SQLException {
        Map<String, String> byName = new LinkedHashMap<>();
        String sql = "SELECT a.attname, format_type(a.atttypid, a.atttypmod) FROM pg_attribute a "
                + "JOIN pg_class t ON t.oid=a.attrelid JOIN pg_namespace n ON n.oid=t.relnamespace "
                + "WHERE n.nspname=current_schema() AND t.relname=? AND a.attnum>0 AND NOT a.attisdropped "
                + "ORDER BY a.attnum";
        try (PreparedStatement s = c.prepareStatement(sql)) {
            // Bound as a parameter, not spliced into the SQL.
            s.setString(1, Objects.requireNonNull(table));
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    byName.put(r.getString(1), r.getString(2));
                }
            }
        }
        return byName;
    }

    /**
     * Wraps each name in double quotes and joins them with commas, so [id, name] becomes
     * "id","name". Quoting keeps each name's case exactly as given.
     */
    private static String quoted(List<String> columns) {
        List<String> quoted = new ArrayList<>();
        for (String c : columns) {
            quoted.add("\"" + c + "\""); // SQL identifier quoting (double-quote), not HTML
        }
        return String.join(",", quoted);
    }

    /** Upper bound on the total number of rows an export writes. */
    static final int MAX_ROWS = 200_000;
}
