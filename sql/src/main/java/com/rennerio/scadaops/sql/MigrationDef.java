/*
 * Parses and validates a datasource migration document into an immutable list of steps, each
 * carrying the SHA-256 of its SQL, and applies those steps to a JDBC connection. apply creates the
 * ledger table if needed, loads what is recorded for the migration id, then walks the steps in
 * order. Recorded steps are compared by checksum and skipped; new ones run in their own
 * transaction together with their ledger row. The run stops at the first changed or failing step
 * and reports its counts through Outcome, and the embedded JSON schema restates the limits parse
 * enforces.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * {@code datasource.migration} payload: ordered SQL steps for a datasource.
 *
 * <p>Every step is recorded in the database itself ({@code scadaops_migrations})
 * with the SHA-256 of its SQL, and a step recorded with a different SQL text
 * stops the run.</p>
 */
record MigrationDef(UUID projectId, UUID datasourceId, String name,
                    boolean enabled, List<Step> steps) {

    /** Most steps one migration may have. */
    static final int MAX_STEPS = 200;

    /** The ledger table each datasource carries. */
    static final String LEDGER = "scadaops_migrations";

    /**
     * parse computes checksum from sql; it is never read from the input document.
     */
    record Step(String id, String sql, String checksum) {
    }

    static MigrationDef parse(String json) {
        try {
            Json.Obj b = Json.Obj.parse("migration", json);
            UUID projectId = b.uuid("projectId");
            UUID datasourceId = b.uuid("datasourceId");
            // projectId may be absent and stay null, but datasourceId may not.
            if (datasourceId == null) {
                throw b.bad("datasourceId", "is required");
            }
            String name = b.required("name", 128);
            // The first character excludes space, dot, slash and hyphen, so "x" passes while " x"
            // or "-x" fails.
            if (!name.matches("[A-Za-z0-9_][A-Za-z0-9_ ./-]*")) {
                throw b.bad("name", "has unsupported characters");
            }
            boolean enabled = b.bool("enabled", true);

            var raw = b.raw("steps");
            // A missing key, a non-list, an empty list and more than 200 entries are all rejected
            // with the same message.
            if (!(raw instanceof java.util.List<?> list)
                    || list.isEmpty() || list.size() > MAX_STEPS) {
                throw b.bad("steps", "must be a list of 1 to " + MAX_STEPS + " steps");
            }
            List<Step> steps = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < list.size(); i++) {
                Json.Obj s = new Json.Obj("migration.steps[" + i + "]", list.get(i));
                String id = s.required("id", 64);
                if (!id.matches("[A-Za-z0-9_.-]{1,64}")) {
                    throw s.bad("id", "must be letters, digits, _ . or -");
                }
                if (!ids.add(id)) {
                    // A duplicate id is two promises about one step.
                    throw s.bad("id", "'" + id + "' is given twice");
                }
                String sql = s.required("sql", 65536);
                if (sql.isBlank()) {
                    throw s.bad("sql", "is required");
                }
                // The step description is read with a 1024-character limit, but its value is not
                // kept.
                s.string("description", null, 1024);
                s.done();
                // The checksum is what the database records per step.
                steps.add(new Step(id, sql, checksum(sql)));
            }
            b.string("description", null, 4096);
            b.done();
            // List.copyOf makes the step list unmodifiable, so a parsed definition cannot change
            // after its checksums were computed.
            return new MigrationDef(projectId, datasourceId, name, enabled, List.copyOf(steps));
        } catch (IllegalArgumentException failure) {
            // Validation errors that surface as IllegalArgumentException become an
            // INVALID_CONFIGURATION Failure with the same message.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, failure.getMessage());
        }
    }

    static String checksum(String sql) {
        try {
            // The digest is 32 bytes, so the hex string is always 64 lowercase characters, exactly
            // the width of the ledger's checksum column.
            return HexFormat.of().formatHex(MessageDigest
                    .getInstance("SHA-256").digest(sql.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // mandatory on every Java platform
        }
    }

    /**
     * The migration, applied to {@code c}: ledger first, then every step not
     * already recorded — in order, in a transaction each. Returns how many
     * steps were applied this run and where it stopped, if it did.
     */
    Outcome apply(Connection c, UUID migrationId, Instant now)
            throws SQLException {
        // The caller's auto-commit setting is saved so the outer finally can restore it however
        // the run ends.
        boolean auto = c.getAutoCommit();
        try {
            try (var s = c.createStatement()) {
                s.execute("CREATE TABLE IF NOT EXISTS " + LEDGER + " ("
                        + "migration_id VARCHAR(36) NOT NULL, "
                        + "step_id VARCHAR(64) NOT NULL, "
                        + "checksum VARCHAR(64) NOT NULL, "
                        + "applied_at TIMESTAMP NOT NULL, "
                        + "PRIMARY KEY (migration_id, step_id))");
            }
            // Maps step id to recorded checksum for this migration id only; ledger rows of other
            // migrations sharing the table are ignored.
            Map<String, String> done = new HashMap<>();
            try (var q = c.prepareStatement("SELECT step_id, checksum FROM " + LEDGER
                    + " WHERE migration_id = ?")) {
                q.setString(1, migrationId.toString());
                try (var rs = q.executeQuery()) {
                    while (rs.next()) {
                        done.put(rs.getString(1), rs.getString(2));
                    }
                }
            }
            int applied = 0;
            // before counts only the recorded steps reached before any stop, so recorded steps
            // after a stopping point are not counted.
            int before = 0;
            for (Step step : steps) {
                String recorded = done.get(step.id());
                if (recorded != null) {
                    // Steps committed earlier in this run stay committed; only the run stops.
                    // Example: of five steps with s1 and s2 recorded, a changed s2 returns applied
                    // 0, before 1, stoppedAt s2.
                    if (!recorded.equals(step.checksum())) {
                        // An applied step whose text changed no longer matches
                        // what the ledger says produced the database.
                        return new Outcome(applied, before, step.id(),
                                "the step " + step.id() + " was changed after it was applied: add a new step instead");
                    }
                    before++;
                    continue;
                }
                // The step's SQL and its ledger row commit together, so a rolled-back step is
                // neither recorded nor skipped, and the next run tries it again.
                c.setAutoCommit(false);
                try {
                    try (var s = c.createStatement()) {
                        s.execute(step.sql());
                    }
                    try (var ins = c.prepareStatement("INSERT INTO " + LEDGER
                            + " (migration_id, step_id, checksum, applied_at) VALUES (?, ?, ?, ?)")) {
                        ins.setString(1, migrationId.toString());
                        ins.setString(2, step.id());
                        ins.setString(3, step.checksum());
                        ins.setTimestamp(4, Timestamp.from(now));
                        ins.executeUpdate();
                    }
                    c.commit();
                    applied++;
                } catch (SQLException failed) {
                    // Example: with s1 and s2 recorded and s3 failing, the result is applied 0,
                    // before 2, stoppedAt s3, with the driver's message as why.
                    c.rollback();
                    return new Outcome(applied, before, step.id(),
                            "the step " + step.id() + " failed: " + failed.getMessage());
                } finally {
                    // Auto-commit is switched back on after each step; the outer finally then sets
                    // the caller's original value.
                    c.setAutoCommit(true);
                }
            }
            return new Outcome(applied, before, null, null);
        } finally {
            c.setAutoCommit(auto);
        }
    }

    /** How a run ended: applied is what it added, before what was already
     *  recorded, stoppedAt the step it stopped at. */
    record Outcome(int applied, int before, String stoppedAt, String why) {
        /**
         * A run that reached the end of the step list has no stop step, so a null stoppedAt alone
         * marks success.
         */
        boolean done() {
            return stoppedAt == null;
        }
    }

    /** Digest of the schema text. */
    static Digest schemaDigest() {
        // The digest is taken over the SCHEMA text itself, so any edit to that text changes the
        // value.
        return DatasourceDef.digest(SCHEMA);
    }

    /**
     * Restates the limits parse enforces: 1 to 200 steps, names up to 128 characters, step ids by
     * the same pattern, SQL up to 65536 characters, and descriptions up to 1024 and 4096
     * characters.
     */
    static final String SCHEMA = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema",
             "$id":"https://schemas.example/sql/migration-1.json",
             "title":"SCADAOps datasource migration (B2)",
             "type":"object","required":["datasourceId","name","steps"],"additionalProperties":false,
             "properties":{
              "projectId":{"type":"string","format":"uuid"},
              "datasourceId":{"type":"string","format":"uuid"},
              "name":{"type":"string","maxLength":128},
              "enabled":{"type":"boolean","default":true},
              "steps":{"type":"array","minItems":1,"maxItems":200,"description":"Applied in order, each once; the gateway records each in scadaops_migrations of the database with the SHA-256 of its SQL",
                "items":{"type":"object","required":["id","sql"],"additionalProperties":false,
                  "properties":{"id":{"type":"string","pattern":"^[A-Za-z0-9_.-]{1,64}$"},"sql":{"type":"string","maxLength":65536},"description":{"type":"string","maxLength":1024}}}},
              "description":{"type":"string","maxLength":4096}}}
            """;
}
