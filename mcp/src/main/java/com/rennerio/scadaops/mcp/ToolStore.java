/*
 * Keeps the tools each MCP connection lists, together with operator approvals, in one SQLite table
 * keyed by connection and tool name. open creates the file and schema. sync upserts the listed
 * definitions and marks the unlisted ones removed, leaving approval columns untouched. approve and
 * revoke set or clear the approval. row derives each tool's state from the current schema hash,
 * the approved hash and the removed flag. Every public method synchronizes on the store because
 * they all share one connection, and sync switches it out of autocommit for its transaction.
 */
package com.rennerio.scadaops.mcp;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Failure.Code;
import com.rennerio.scadaops.sdk.mcp.McpClientService.RemoteTool;
import com.rennerio.scadaops.sdk.mcp.McpClientService.ToolState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import org.sqlite.JDBC;

/** Durable tool approvals and hashes. */
final class ToolStore implements AutoCloseable {
  private static final System.Logger LOG = System.getLogger(ToolStore.class.getName());

  private final Connection db;

  private ToolStore(Connection db) {
    this.db = db;
  }

  static ToolStore open(Path file) {
    Connection db = null;
    try {
      // Missing parent directories are created first so that SQLite can create the file.
      Path parent = file.toAbsolutePath().getParent();
      if (parent != null) Files.createDirectories(parent);
      // The driver is called directly, without DriverManager, and connect returning null means the
      // URL was refused, which is turned into an error.
      db = new JDBC().connect("jdbc:sqlite:" + file.toAbsolutePath(), new Properties());
      if (db == null) throw new SQLException("SQLite driver did not accept the store URL");
      try (var statement = db.createStatement()) {
        // WAL journaling with NORMAL sync, and up to 5000 ms of waiting when the file is locked
        // instead of failing at once.
        statement.execute("PRAGMA journal_mode=WAL");
        statement.execute("PRAGMA synchronous=NORMAL");
        statement.execute("PRAGMA busy_timeout=5000");
        // schema_hash is the hash of the definition now listed. approved_hash records which
        // definition an operator approved, so the two differ once the server changes a tool.
        statement.execute(
            """
            CREATE TABLE IF NOT EXISTS tools(
              connection_id TEXT NOT NULL,
              name TEXT NOT NULL,
              title TEXT,
              description TEXT NOT NULL,
              input_schema TEXT NOT NULL,
              output_schema TEXT,
              read_only INTEGER NOT NULL,
              destructive INTEGER NOT NULL,
              schema_hash TEXT NOT NULL,
              approved_hash TEXT,
              approved_by TEXT,
              approved_at TEXT,
              removed INTEGER NOT NULL,
              seen_at TEXT NOT NULL,
              PRIMARY KEY(connection_id, name)
            )
            """);
      }
      return new ToolStore(db);
    } catch (Exception e) {
      // Any failure closes the half-opened connection and surfaces as IllegalStateException, so
      // callers never receive a store without its table.
      if (db != null) {
        try {
          db.close();
        } catch (SQLException ignored) {
        }
      }
      LOG.log(System.Logger.Level.ERROR, "Cannot open the MCP tool store " + file, e);
      throw new IllegalStateException("MCP tool store unavailable: " + file.getFileName(), e);
    }
  }

  record Listed(
      String name,
      String title,
      String description,
      String inputSchema,
      String outputSchema,
      boolean readOnly,
      boolean destructive,
      String schemaHash) {
  }

  /**
   * Returns every row for the connection, removed ones included, sorted by name.
   */
  synchronized List<RemoteTool> list(UUID connection) {
    var out = new ArrayList<RemoteTool>();
    try (var q = db.prepareStatement(SELECT + " WHERE connection_id = ? ORDER BY name")) {
      q.setString(1, connection.toString());
      try (var rows = q.executeQuery()) {
        while (rows.next()) out.add(row(rows));
      }
      return out;
    } catch (SQLException e) {
      throw storage(e);
    }
  }

  synchronized Optional<RemoteTool> find(UUID connection, String name) {
    try (var q = db.prepareStatement(SELECT + " WHERE connection_id = ? AND name = ?")) {
      q.setString(1, connection.toString());
      q.setString(2, name);
      try (var rows = q.executeQuery()) {
        return rows.next() ? Optional.of(row(rows)) : Optional.empty();
      }
    } catch (SQLException e) {
      throw storage(e);
    }
  }

  /**
   * Applies one listing as a single transaction. Upserts reset removed to 0 but leave
   * approved_hash, approved_by and approved_at alone, so a tool approved at hash A and relisted at
   * hash B reads as PENDING, and returns to APPROVED if it comes back as A. An empty list marks
   * every tool of the connection removed.
   */
  synchronized void sync(UUID connection, List<Listed> listed, Instant now) {
    try {
      db.setAutoCommit(false);
      var names = new HashSet<String>();
      try (var upsert =
          db.prepareStatement(
              """
              INSERT INTO tools(connection_id, name, title, description, input_schema,
                                output_schema, read_only, destructive, schema_hash,
                                removed, seen_at)
              VALUES(?,?,?,?,?,?,?,?,?,0,?)
              ON CONFLICT(connection_id, name) DO UPDATE SET
                title = excluded.title, description = excluded.description,
                input_schema = excluded.input_schema, output_schema = excluded.output_schema,
                read_only = excluded.read_only, destructive = excluded.destructive,
                schema_hash = excluded.schema_hash, removed = 0,
                seen_at = excluded.seen_at
              """)) {
        // When the list repeats a name, the later entry's values are written last through ON
        // CONFLICT.
        for (var t : listed) {
          names.add(t.name());
          upsert.setString(1, connection.toString());
          upsert.setString(2, t.name());
          upsert.setString(3, t.title());
          upsert.setString(4, t.description());
          upsert.setString(5, t.inputSchema());
          upsert.setString(6, t.outputSchema());
          upsert.setInt(7, t.readOnly() ? 1 : 0);
          upsert.setInt(8, t.destructive() ? 1 : 0);
          upsert.setString(9, t.schemaHash());
          upsert.setString(10, now.toString());
          upsert.addBatch();
        }
        upsert.executeBatch();
      }
      try (var remove =
          db.prepareStatement(
              "UPDATE tools SET removed = 1 WHERE connection_id = ? AND name = ?")) {
        // Reads inside the open transaction, so the upserted rows are visible; every stored name
        // not in this listing gets flagged removed.
        for (var t : listUnlocked(connection)) {
          if (names.contains(t.name())) continue;
          remove.setString(1, connection.toString());
          remove.setString(2, t.name());
          remove.addBatch();
        }
        remove.executeBatch();
      }
      db.commit();
    } catch (SQLException e) {
      // On any SQL failure the batch is undone, and finally restores autocommit so later single
      // statements commit on their own.
      rollback();
      throw storage(e);
    } finally {
      autoCommit();
    }
  }

  /**
   * Approves only the definition the caller saw: the tool must still be listed, and the given hash
   * must equal the current schema hash, otherwise it is CONFLICT. The updated row is read back so
   * the returned state is APPROVED.
   */
  synchronized RemoteTool approve(UUID connection, String name, String hash, UUID actor, Instant now) {
    var current = find(connection, name).orElseThrow(() -> new Failure(Code.NOT_FOUND, "no tool " + name));
    if (current.state() == ToolState.REMOVED)
      throw new Failure(Code.CONFLICT, "the server no longer lists " + name);
    if (!current.schemaHash().equals(hash))
      throw new Failure(Code.CONFLICT, "the tool changed: its current schema hash is not " + hash);
    update(
        "UPDATE tools SET approved_hash = ?, approved_by = ?, approved_at = ?"
            + " WHERE connection_id = ? AND name = ?",
        hash, actor.toString(), now.toString(), connection.toString(), name);
    return find(connection, name).orElseThrow();
  }

  /**
   * Clears the approval even for a removed tool; the row is read back and returned with its new
   * state.
   */
  synchronized RemoteTool revoke(UUID connection, String name) {
    find(connection, name).orElseThrow(() -> new Failure(Code.NOT_FOUND, "no tool " + name));
    update(
        "UPDATE tools SET approved_hash = NULL, approved_by = NULL, approved_at = NULL"
            + " WHERE connection_id = ? AND name = ?",
        connection.toString(), name);
    return find(connection, name).orElseThrow();
  }

  /**
   * Deletes every row of the connection, approvals included; nothing is flagged removed.
   */
  synchronized void forget(UUID connection) {
    update("DELETE FROM tools WHERE connection_id = ?", connection.toString());
  }

  @Override
  public synchronized void close() {
    try {
      db.close();
    } catch (SQLException e) {
      LOG.log(System.Logger.Level.WARNING, "Closing the MCP tool store failed", e);
    }
  }

  private List<RemoteTool> listUnlocked(UUID connection) {
    return list(connection);
  }

  /**
   * Binds each value as a string to the placeholder at the same position, in order.
   */
  private void update(String sql, String... values) {
    try (var q = db.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) q.setString(i + 1, values[i]);
      q.executeUpdate();
    } catch (SQLException e) {
      throw storage(e);
    }
  }

  private static final String SELECT =
      "SELECT name, title, description, input_schema, output_schema, read_only,"
          + " destructive, schema_hash, approved_hash, approved_by, approved_at, removed,"
          + " seen_at FROM tools";

  /**
   * Columns are read by position in the SELECT order above.
   */
  private static RemoteTool row(ResultSet r) throws SQLException {
    String hash = r.getString(8);
    String approved = r.getString(9);
    boolean removed = r.getInt(12) != 0;
    // Removed wins over any approval; otherwise the tool is APPROVED only when the approved hash
    // equals the current schema hash, and a null approved hash means PENDING.
    ToolState state = removed ? ToolState.REMOVED : hash.equals(approved) ? ToolState.APPROVED : ToolState.PENDING;
    String by = r.getString(10);
    String at = r.getString(11);
    return new RemoteTool(
        r.getString(1), r.getString(2), r.getString(3), r.getString(4), r.getString(5),
        r.getInt(6) != 0, r.getInt(7) != 0, hash, state, approved,
        by == null ? null : UUID.fromString(by), at == null ? null : Instant.parse(at),
        Instant.parse(r.getString(13)));
  }

  private void rollback() {
    try {
      db.rollback();
    } catch (SQLException e) {
      LOG.log(System.Logger.Level.WARNING, "MCP tool store rollback failed", e);
    }
  }

  private void autoCommit() {
    try {
      db.setAutoCommit(true);
    } catch (SQLException e) {
      LOG.log(System.Logger.Level.WARNING, "MCP tool store autocommit failed", e);
    }
  }

  /**
   * Logs the SQL cause and gives callers only a generic UNAVAILABLE failure.
   */
  private static Failure storage(SQLException e) {
    LOG.log(System.Logger.Level.ERROR, "MCP tool store failed", e);
    return new Failure(Code.UNAVAILABLE, "the MCP tool store is unavailable");
  }
}
