/*
 * Keeps a single-owner SQLite journal in WAL mode that records activation locks alongside many
 * other durable tables, and routes all of its writes through one connection. The constructor takes
 * an exclusive lock on a sibling ".owner" file, opens and configures the database, then creates or
 * migrates the schema up to VERSION in one immediate transaction. Before returning, it reads back
 * the stored rows so that a damaged journal fails to open. Activation entries move through
 * prepare, transition and recoverInterrupted, each run by transaction, which opens BEGIN
 * IMMEDIATE, lets nested calls join the outer transaction, and rolls back on any failure. Public
 * methods are synchronized on the instance and refuse to run after close.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.kernel.ops.ServiceCutover;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.sqlite.SQLiteConnection;

/** Durable SQLite-WAL lock, audit, key, module, idempotency, backup, and restore-origin authority. */
public final class SqliteActivationJournal implements AutoCloseable {
  /**
   * Schema version that the constructor migrates to and stores in identity.version; a journal
   * holding a higher version, such as 12, is refused.
   */
  public static final int VERSION = 11;
  /**
   * Legal moves between these states are listed in allowed; COMMITTED and ABORTED are terminal.
   */
  public enum State { PREPARED, QUIESCED, COMMITTED, ABORTED, BLOCKED }
  /**
   * expectedActive is the active operation the plan was prepared against, and is null when nothing
   * was active.
   */
  public record Entry(UUID operationId, UUID expectedActive, ActivationPlan plan, State state) {}
  private final Connection connection;
  private final FileChannel ownership;
  private final FileLock lock;
  /**
   * Set before the connection closes, so ensureOpen rejects later calls even if close itself
   * throws.
   */
  private boolean closed;
  /**
   * True while an outer transaction is open, so nested transaction or atomic calls run their work
   * inside it instead of starting a new one.
   */
  private boolean insideTransaction;
  /**
   * Set by a failing nested call, so the outer transaction rolls back even if its own work caught
   * that exception.
   */
  private boolean rollbackOnly;
  private final UUID installationId;
  boolean ownerClaimed;

  public SqliteActivationJournal(Path file, UUID installationId) throws IOException {
    this.installationId = Objects.requireNonNull(installationId);
    var target = file.toAbsolutePath().normalize();
    // The database, its owner file and the WAL and shared-memory siblings are all refused if any
    // of them is a symbolic link.
    if (Files.isSymbolicLink(target) || Files.isSymbolicLink(target.resolveSibling(target.getFileName() + ".owner"))
        || Files.isSymbolicLink(target.resolveSibling(target.getFileName() + "-wal"))
        || Files.isSymbolicLink(target.resolveSibling(target.getFileName() + "-shm"))) {
      throw new IOException("Journal symlink rejected");
    }
    // The owner lock is taken before the database connection is opened and is
    // held until the journal is closed.
    ownership = FileChannel.open(target.resolveSibling(target.getFileName() + ".owner"),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
    // These stay null until acquired, so the catch block only releases or closes what was actually
    // obtained.
    FileLock acquired = null;
    Connection opened = null;
    try {
      try {
        // tryLock returns null when another process holds the lock, and throws
        // OverlappingFileLockException when this JVM already holds it; both cases become "already
        // owned".
        acquired = ownership.tryLock();
      } catch (OverlappingFileLockException exception) {
        throw new IOException("Journal already owned", exception);
      }
      if (acquired == null) throw new IOException("Journal already owned");
      opened = DriverManager.getConnection("jdbc:sqlite:" + target);
      try (var statement = opened.createStatement()) {
        // A write that meets a held database lock waits up to 5000 milliseconds before failing,
        // instead of failing at once.
        statement.execute("PRAGMA busy_timeout=5000");
        try (var rows = statement.executeQuery("PRAGMA journal_mode=WAL")) {
          if (!rows.next() || !rows.getString(1).equalsIgnoreCase("wal")) throw new SQLException("WAL unavailable");
        }
        statement.execute("PRAGMA synchronous=FULL");
        statement.execute("PRAGMA fullfsync=ON");
        statement.execute("PRAGMA foreign_keys=ON");
        try (var rows = statement.executeQuery("PRAGMA synchronous")) {
          // Reading the setting back confirms FULL took effect; SQLite reports FULL as 2.
          if (!rows.next() || rows.getInt(1) != 2) throw new SQLException("FULL unavailable");
        }
        try (var rows = statement.executeQuery("PRAGMA quick_check")) {
          if (!rows.next() || !rows.getString(1).equals("ok")) throw new SQLException("Corrupt journal");
        }
        // Schema creation and every migration step share one write transaction, so a failure
        // leaves the earlier schema untouched.
        statement.execute("BEGIN IMMEDIATE");
        var version = 0;
        try {
          statement.execute("CREATE TABLE IF NOT EXISTS identity (id INTEGER PRIMARY KEY CHECK(id=1), installation TEXT NOT NULL, version INTEGER NOT NULL, active TEXT)");
          // INSERT OR IGNORE leaves an existing row alone, so on a later open the stored
          // installation id is compared with the one passed in and a mismatch fails the open.
          try (var insert = opened.prepareStatement("INSERT OR IGNORE INTO identity(id,installation,version,active) VALUES(1,?,1,NULL)")) {
            insert.setString(1, installationId.toString());
            insert.executeUpdate();
          }
          try (var rows = statement.executeQuery("SELECT installation,version FROM identity WHERE id=1")) {
            if (!rows.next() || !installationId.toString().equals(rows.getString(1))
                || rows.getInt(2) < 1 || rows.getInt(2) > VERSION) {
              throw new SQLException("Installation identity or journal version mismatch");
            }
            version = rows.getInt(2);
          }
          statement.execute("CREATE TABLE IF NOT EXISTS activation (operation TEXT PRIMARY KEY, expected_active TEXT, plan TEXT NOT NULL, digest TEXT NOT NULL, state TEXT NOT NULL CHECK(state IN ('PREPARED','QUIESCED','COMMITTED','ABORTED','BLOCKED')))");
          // Every row matching the partial index has the same key, 1, so at most one activation
          // can be PREPARED, QUIESCED or BLOCKED at a time; a second pending insert fails.
          statement.execute("CREATE UNIQUE INDEX IF NOT EXISTS one_pending_activation ON activation((1)) WHERE state IN ('PREPARED','QUIESCED','BLOCKED')");
          try (var rows = statement.executeQuery("SELECT version FROM identity WHERE id=1")) {
            // Upgrades a version 1 journal to version 2 by adding the epoch, owner and audit
            // columns.
            if (rows.next() && rows.getInt(1) == 1) {
              statement.execute("ALTER TABLE identity ADD COLUMN epoch INTEGER NOT NULL DEFAULT 0");
              statement.execute("ALTER TABLE identity ADD COLUMN owner TEXT");
              statement.execute("ALTER TABLE identity ADD COLUMN audit_sequence INTEGER NOT NULL DEFAULT 0");
              statement.execute("ALTER TABLE identity ADD COLUMN audit_hash TEXT NOT NULL DEFAULT '" + "0".repeat(64) + "'");
              statement.execute("UPDATE identity SET version=2 WHERE id=1");
            }
          }
          statement.execute("CREATE TABLE IF NOT EXISTS audit (sequence INTEGER PRIMARY KEY, event_id TEXT UNIQUE NOT NULL, operation TEXT NOT NULL, phase TEXT NOT NULL, action TEXT NOT NULL, payload TEXT NOT NULL, previous_hash TEXT NOT NULL, hash TEXT NOT NULL, UNIQUE(operation,phase,action))");
          statement.execute("CREATE TABLE IF NOT EXISTS publisher (key_id TEXT PRIMARY KEY, revision INTEGER NOT NULL, payload TEXT NOT NULL, digest TEXT NOT NULL)");
          statement.execute("CREATE TABLE IF NOT EXISTS publisher_approvers (id INTEGER PRIMARY KEY CHECK(id=1), revision INTEGER NOT NULL, payload TEXT NOT NULL, digest TEXT NOT NULL)");
          statement.execute("CREATE TABLE IF NOT EXISTS module_inventory (digest TEXT PRIMARY KEY, module_id TEXT NOT NULL, installed INTEGER NOT NULL CHECK(installed IN (0,1)), payload TEXT NOT NULL, payload_digest TEXT NOT NULL)");
          statement.execute("CREATE TABLE IF NOT EXISTS administration (operation TEXT PRIMARY KEY, action TEXT NOT NULL, request_digest TEXT NOT NULL, state TEXT NOT NULL CHECK(state IN ('INTENT','SUCCEEDED','INDETERMINATE')), receipt TEXT)");
          statement.execute("CREATE TABLE IF NOT EXISTS installation_config (id INTEGER PRIMARY KEY CHECK(id=1), digest TEXT NOT NULL)");
          statement.execute("CREATE TABLE IF NOT EXISTS worker_job (operation TEXT PRIMARY KEY, principal TEXT NOT NULL, request_digest TEXT NOT NULL, package_digest TEXT NOT NULL, policy INTEGER NOT NULL, state TEXT NOT NULL CHECK(state IN ('RUNNING','SUCCEEDED','FAILED','CANCELED','INTERRUPTED')), result TEXT NOT NULL)");
          statement.execute("CREATE TABLE IF NOT EXISTS service_cutover (operation TEXT PRIMARY KEY, request TEXT NOT NULL, digest TEXT NOT NULL, state TEXT NOT NULL CHECK(state IN ('PREPARED','SELECTED','STARTING','BLOCKED','CONFIRMED','ABORTED')), attempt INTEGER NOT NULL CHECK(attempt BETWEEN 0 AND 16))");
          // Same single-pending rule as one_pending_activation, applied to service cutovers.
          statement.execute("CREATE UNIQUE INDEX IF NOT EXISTS one_pending_cutover ON service_cutover((1)) WHERE state IN ('PREPARED','SELECTED','STARTING','BLOCKED')");
          statement.execute("CREATE TABLE IF NOT EXISTS service_selection (id INTEGER PRIMARY KEY CHECK(id=1), revision INTEGER NOT NULL CHECK(revision>=0), operation TEXT REFERENCES service_cutover(operation))");
          // Journals below version 5 get the single selection row seeded with revision 0; the
          // query that follows fails the open if that row is absent.
          if (version < 5) statement.execute("INSERT INTO service_selection VALUES(1,0,NULL)");
          try (var rows = statement.executeQuery("SELECT revision FROM service_selection WHERE id=1")) {
            if (!rows.next()) throw new SQLException("Missing durable service selection");
          }
          statement.execute("CREATE TABLE IF NOT EXISTS backup_operation(operation TEXT PRIMARY KEY,request TEXT NOT NULL,state TEXT NOT NULL CHECK(state IN ('INTENT','COMPLETE')),manifest TEXT)");
          if (version < 6) {
            statement.execute("ALTER TABLE identity ADD COLUMN restore_required INTEGER NOT NULL DEFAULT 0 CHECK(restore_required IN (0,1))");
            statement.execute("CREATE TABLE restore_origin(id INTEGER PRIMARY KEY CHECK(id=1),receipt TEXT NOT NULL,digest TEXT NOT NULL)");
          }
          // This query throws if restore_origin does not exist, which rolls back the migration.
          try (var rows = statement.executeQuery("SELECT count(*) FROM restore_origin")) {
            if (!rows.next()) throw new SQLException("Restore metadata unavailable");
          }
          if (version < 7) {
            statement.execute("ALTER TABLE identity ADD COLUMN source_retired INTEGER NOT NULL DEFAULT 0 CHECK(source_retired IN (0,1))");
            statement.execute("CREATE TABLE source_retirement(id INTEGER PRIMARY KEY CHECK(id=1),payload TEXT NOT NULL,digest TEXT NOT NULL,state TEXT NOT NULL CHECK(state IN ('INTENT','COMPLETE')))");
            statement.execute("CREATE TABLE recovery_plan(operation TEXT PRIMARY KEY,payload TEXT NOT NULL,digest TEXT NOT NULL)");
            statement.execute("CREATE TABLE recovery_reservation(id INTEGER PRIMARY KEY CHECK(id=1),payload TEXT NOT NULL,digest TEXT NOT NULL,state TEXT NOT NULL CHECK(state IN ('INTENT','COMPLETE')))");
            statement.execute("CREATE TABLE recovery_release(id INTEGER PRIMARY KEY CHECK(id=1),payload TEXT NOT NULL,digest TEXT NOT NULL,state TEXT NOT NULL CHECK(state IN ('INTENT','COMPLETE')))");
          }
          if (version < 8) {
            statement.execute("CREATE TABLE recovery_lineage(id INTEGER PRIMARY KEY CHECK(id>0),payload TEXT NOT NULL,digest TEXT NOT NULL)");
          }
          if (version < 9) {
            statement.execute("CREATE TABLE module_checkpoint(module_id TEXT NOT NULL, checkpoint_key TEXT NOT NULL, generation INTEGER NOT NULL CHECK(generation>0), schema_version INTEGER NOT NULL CHECK(schema_version>0), schema_digest TEXT NOT NULL, content BLOB NOT NULL, content_digest TEXT NOT NULL, revision TEXT NOT NULL, PRIMARY KEY(module_id,checkpoint_key))");
          }
          if (version < 10) {
            statement.execute("CREATE TABLE checkpoint_transition(sequence INTEGER PRIMARY KEY,operation TEXT NOT NULL,module_id TEXT NOT NULL,payload TEXT NOT NULL,digest TEXT NOT NULL,UNIQUE(operation,module_id))");
            statement.execute("CREATE TABLE checkpoint_history(operation TEXT NOT NULL,module_id TEXT NOT NULL,checkpoint_key TEXT NOT NULL,generation INTEGER NOT NULL CHECK(generation>0),schema_version INTEGER NOT NULL CHECK(schema_version>0),schema_digest TEXT NOT NULL,content BLOB NOT NULL,content_digest TEXT NOT NULL,revision TEXT NOT NULL,PRIMARY KEY(operation,module_id,checkpoint_key))");
            statement.execute("CREATE TABLE checkpoint_governance(module_id TEXT PRIMARY KEY,operation TEXT NOT NULL,contract_digest TEXT NOT NULL,receipt_digest TEXT NOT NULL)");
          }
          if (version < 11) {
            // The column check skips the ALTER statements when audit_anchor_sequence already
            // exists, because adding a column with a duplicate name fails.
            boolean anchored = false;
            try (var rows = statement.executeQuery("PRAGMA table_info(identity)")) {
              while (rows.next()) anchored |= rows.getString("name").equals("audit_anchor_sequence");
            }
            if (!anchored) {
              statement.execute("ALTER TABLE identity ADD COLUMN audit_anchor_sequence INTEGER NOT NULL DEFAULT 0");
              statement.execute("ALTER TABLE identity ADD COLUMN audit_anchor_hash TEXT NOT NULL DEFAULT '" + "0".repeat(64) + "'");
            }
            statement.execute("CREATE TABLE IF NOT EXISTS audit_archive(id INTEGER PRIMARY KEY AUTOINCREMENT, at TEXT NOT NULL, ok INTEGER NOT NULL CHECK(ok IN (0,1)), after INTEGER NOT NULL, through INTEGER NOT NULL, count INTEGER NOT NULL, file TEXT, last_hash TEXT, message TEXT NOT NULL)");
          }
          // Stamps the current version only after every step has succeeded, in the same
          // transaction.
          statement.execute("UPDATE identity SET version=" + VERSION + " WHERE id=1");
          statement.execute("COMMIT");
        } catch (SQLException exception) {
          // Undoes any partial migration before the exception reaches the outer catch.
          statement.execute("ROLLBACK");
          throw exception;
        }
      }
      // The fields are assigned only after the schema commits, because the reads below go through
      // this instance.
      connection = opened;
      lock = acquired;
      // entries and active decode every activation row and recheck its digest, so a tampered plan
      // or an uncommitted active lock fails the open.
      entries();
      active();
      ServiceCutover.entries(this);
      ServiceCutover.selected(this);
      ModuleCheckpointStore.validate(this);
      CheckpointTransitions.validate(this);
    } catch (SQLException | IOException | RuntimeException exception) {
      if (opened != null) {
        try {
          opened.close();
        } catch (SQLException close) {
          exception.addSuppressed(close);
        }
      }
      if (acquired != null) acquired.release();
      ownership.close();
      if (exception instanceof IOException io) throw io;
      throw new IOException("Cannot open activation journal", exception);
    }
  }

  /** Writes a SQLite backup of the journal to the target outside any write transaction. */
  public synchronized void snapshot(Path target) throws IOException {
    ensureOpen();
    // Because the method is synchronized, this check only trips when a backup is started from
    // inside atomic or transaction work on the same thread.
    if (insideTransaction) throw new IllegalStateException("Backup outside write transaction required");
    // Checkpoint integrity is validated before the backup step.
    ModuleCheckpointStore.validate(this);
    CheckpointTransitions.validate(this);
    InstallationFiles.write(target, new byte[0]);
    try {
      // Copies the "main" database with the SQLite backup API, which returns 0 on success.
      var result = connection.unwrap(SQLiteConnection.class).getDatabase().backup("main", target.toString(), null);
      if (result != 0) throw new IOException("SQLite backup failed");
    } catch (SQLException exception) { throw new IOException("SQLite backup failed", exception); }
    // force(true) flushes the copy's content and metadata to storage before the method returns.
    try (var channel = FileChannel.open(target, StandardOpenOption.WRITE)) { channel.force(true); }
  }

  @FunctionalInterface private interface Work<T> { T run() throws SQLException; }
  @FunctionalInterface public interface SqlWork<T> { T run(Connection connection) throws SQLException; }

  /**
   * Reads the active operation inside a transaction and requires its entry to exist and be
   * COMMITTED; otherwise it throws INVALID_CONFIGURATION.
   */
  public synchronized Optional<Entry> active() {
    return transaction(() -> {
      var operation = scalar("SELECT active FROM identity WHERE id=1"); if (operation == null) return Optional.empty();
      var found = entry(UUID.fromString(operation)).orElseThrow(() -> new Failure(Failure.Code.INVALID_CONFIGURATION, "Missing active lock"));
      if (found.state() != State.COMMITTED) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Active lock is not committed");
      return Optional.of(found);
    });
  }

  /**
   * Reads outside a transaction, in insertion order, and decodes each row, so one bad checksum
   * fails the whole list.
   */
  public synchronized List<Entry> entries() {
    ensureOpen();
    var result = new ArrayList<Entry>();
    try (var statement = connection.createStatement(); var rows = statement.executeQuery("SELECT * FROM activation ORDER BY rowid")) {
      while (rows.next()) result.add(decode(rows));
      return List.copyOf(result);
    } catch (SQLException exception) { throw failure(exception, false); }
  }

  /**
   * Idempotent per operation id: repeating prepare(A, e, p) returns the stored entry in whatever
   * state it is now in, while prepare(A, e, q) throws CONFLICT.
   */
  public synchronized Entry prepare(UUID operation, UUID expected, ActivationPlan plan) {
    Objects.requireNonNull(operation); Objects.requireNonNull(plan);
    return transaction(() -> {
      var old = entry(operation);
      if (old.isPresent()) {
        if (Objects.equals(old.get().expectedActive(), expected) && old.get().plan().equals(plan)) return old.get();
        throw new Failure(Failure.Code.CONFLICT, "Operation ID already used for another deployment");
      }
      // expected must equal the current active operation, with null matching no active operation,
      // so a plan built against an old deployment is refused.
      if (!Objects.equals(scalar("SELECT active FROM identity WHERE id=1"), string(expected))) {
        throw new Failure(Failure.Code.CONFLICT, "Active deployment changed");
      }
      // Checked here so the caller gets a clear error before the unique index would reject the
      // insert.
      if (scalar("SELECT operation FROM activation WHERE state IN ('PREPARED','QUIESCED','BLOCKED')") != null) {
        throw new Failure(Failure.Code.CONFLICT, "Activation recovery required");
      }
      try (var statement = connection.prepareStatement("INSERT INTO activation VALUES(?,?,?,?, 'PREPARED')")) {
        statement.setString(1, operation.toString());
        statement.setString(2, string(expected));
        statement.setString(3, plan.canonicalJson());
        // The digest is taken from the same canonical JSON that is stored, and decode recomputes
        // it on every read.
        statement.setString(4, CanonicalJson.digestObject(plan.canonicalJson()).hex());
        statement.executeUpdate();
      }
      return new Entry(operation, expected, plan, State.PREPARED);
    });
  }

  /**
   * The state pair is checked before any database access, then the stored state must still equal
   * from, which stops two callers from making the same move.
   */
  public synchronized Entry transition(UUID operation, State from, State to) {
    if (!allowed(from, to)) throw new Failure(Failure.Code.CONFLICT, "Illegal activation transition");
    return transaction(() -> {
      var found = entry(operation).orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Activation missing"));
      if (found.state() != from) throw new Failure(Failure.Code.CONFLICT, "Activation checkpoint changed");
      // On commit, the active pointer and the row state change in one transaction, and only if
      // active still equals the plan's expectedActive.
      if (to == State.COMMITTED) {
        if (!Objects.equals(scalar("SELECT active FROM identity WHERE id=1"), string(found.expectedActive()))) {
          throw new Failure(Failure.Code.CONFLICT, "Active deployment changed");
        }
        try (var statement = connection.prepareStatement("UPDATE identity SET active=? WHERE id=1")) {
          statement.setString(1, operation.toString());
          statement.executeUpdate();
        }
      }
      try (var statement = connection.prepareStatement("UPDATE activation SET state=? WHERE operation=?")) {
        statement.setString(1, to.name()); statement.setString(2, operation.toString()); statement.executeUpdate();
      }
      return new Entry(operation, found.expectedActive(), found.plan(), to);
    });
  }

  public synchronized List<Entry> recoverInterrupted() {
    // Marks every PREPARED or QUIESCED row as BLOCKED; from then on the only legal move for those
    // rows is to ABORTED.
    transaction(() -> { try (var statement = connection.createStatement()) { statement.executeUpdate("UPDATE activation SET state='BLOCKED' WHERE state IN ('PREPARED','QUIESCED')"); } return null; });
    // The returned list includes rows that were already BLOCKED before this call.
    return entries().stream().filter(value -> value.state() == State.BLOCKED).toList();
  }

  private static boolean allowed(State from, State to) {
    return switch (from) { case PREPARED -> to == State.QUIESCED || to == State.ABORTED || to == State.BLOCKED;
      case QUIESCED -> to == State.COMMITTED || to == State.BLOCKED;
      case COMMITTED, ABORTED -> false; case BLOCKED -> to == State.ABORTED; };
  }

  private Optional<Entry> entry(UUID operation) throws SQLException {
    try (var statement = connection.prepareStatement("SELECT * FROM activation WHERE operation=?")) {
      statement.setString(1, operation.toString());
      try (var rows = statement.executeQuery()) { return rows.next() ? Optional.of(decode(rows)) : Optional.empty(); }
    }
  }

  private static Entry decode(ResultSet rows) throws SQLException {
    var plan = rows.getString("plan");
    // A stored plan whose recomputed digest differs from its digest column throws
    // INVALID_CONFIGURATION instead of being parsed.
    if (!CanonicalJson.digestObject(plan).hex().equals(rows.getString("digest"))) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Activation lock checksum mismatch");
    }
    var expected = rows.getString("expected_active");
    return new Entry(UUID.fromString(rows.getString("operation")), expected == null ? null : UUID.fromString(expected),
        ActivationPlan.parse(plan), State.valueOf(rows.getString("state")));
  }

  /**
   * Returns the first column of the first row; both an empty result and an SQL NULL yield null.
   */
  private String scalar(String sql) throws SQLException { try (var statement = connection.createStatement(); var rows = statement.executeQuery(sql)) { return rows.next() ? rows.getString(1) : null; } }
  private static String string(UUID value) { return value == null ? null : value.toString(); }

  public UUID installationId() { return installationId; }

  /** Runs work in a durable transaction on the journal's owned SQLite connection. */
  public synchronized <T> T atomic(SqlWork<T> work) {
    // Work passed here joins any transaction already open, so it commits or rolls back together
    // with its caller.
    return transaction(() -> work.run(connection));
  }

  /**
   * A nested call runs inline and only marks rollbackOnly on failure; an outer call owns BEGIN
   * IMMEDIATE, COMMIT and ROLLBACK.
   */
  private <T> T transaction(Work<T> work) {
    ensureOpen();
    if (insideTransaction) {
      try {
        return work.run();
      } catch (SQLException exception) {
        rollbackOnly = true;
        throw failure(exception, false);
      } catch (RuntimeException exception) {
        rollbackOnly = true;
        throw exception;
      }
    }
    var committing = false;
    try (var statement = connection.createStatement()) {
      statement.execute("BEGIN IMMEDIATE");
      insideTransaction = true;
      rollbackOnly = false;
      try {
        T result = work.run();
        // Covers a nested failure that the outer work caught and swallowed; committing would
        // otherwise keep half-done changes.
        if (rollbackOnly) throw new Failure(Failure.Code.UNAVAILABLE, "Critical transaction marked for rollback");
        // Set just before COMMIT, so a commit failure is reported as INDETERMINATE rather than
        // UNAVAILABLE.
        committing = true;
        statement.execute("COMMIT");
        return result;
      } catch (SQLException | RuntimeException exception) {
        // Any failure, including a failed commit, is rolled back.
        try { statement.execute("ROLLBACK"); } catch (SQLException rollback) { exception.addSuppressed(rollback); }
        throw exception;
      }
    } catch (SQLException exception) {
      // SQL errors become Failure here, while Failure and other runtime exceptions from the work
      // pass through unchanged.
      throw failure(exception, committing);
    } finally {
      // Reset even when BEGIN itself fails, so the next call starts a fresh transaction.
      insideTransaction = false;
      rollbackOnly = false;
    }
  }

  private static Failure failure(SQLException exception, boolean committing) {
    // A failed COMMIT may or may not have been persisted, so that case is reported as
    // INDETERMINATE and every other SQL failure as UNAVAILABLE.
    return new Failure(committing ? Failure.Code.INDETERMINATE : Failure.Code.UNAVAILABLE,
        "Activation journal I/O failed (code " + exception.getErrorCode() + ")");
  }

  private void ensureOpen() {
    if (closed) throw new Failure(Failure.Code.UNAVAILABLE, "Activation journal closed");
  }

  @Override public synchronized void close() throws IOException {
    // A second close returns at once; the lock is released and the channel closed even if closing
    // the connection throws.
    if (closed) return;
    closed = true;
    try {
      connection.close();
    } catch (SQLException exception) {
      throw new IOException("Journal close failed", exception);
    } finally {
      try {
        lock.release();
      } finally {
        ownership.close();
      }
    }
  }
}
