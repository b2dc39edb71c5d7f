/*
 * Runs one transaction group: each tick evaluates the trigger, and a firing runs the configured
 * mode. The modes are a historical or block insert through the group queue, a block or standard
 * update, a database-to-tag read, a bidirectional sync, or a stored procedure call. After the mode
 * come the handshake write, the trigger reset and the recording of the execution. GroupState is
 * shared by every path, holding pending update values, baselines, the trigger latch and the last
 * execution id; each change to it is followed by saveState. Counters and volatile fields feed
 * status(), while settle() may be called from another thread and is serialized with finish() by
 * executionLock.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceStatus.State;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Orchestrates one transaction group. Every mode funnels through one
 * {@link #execute} path: the trigger fires, the mode does its work, the trigger
 * word resets, and the result, the handshake and the execution are recorded.
 */
final class GroupRunner {
  private static final Logger LOG = System.getLogger(GroupRunner.class.getName());

  /** Everything a runner needs from the SQL subsystem. */
  record Deps(SqlEngine engine, SqlRuntime.Host host, Clock clock, GroupQueue queue,
              GroupRecords records, Procedures procedures) { }

  final UUID id;
  final TransactionGroupDef def;
  /**
   * Construction instant; it is also the first nextRun and the start time reported by status().
   */
  final Instant since;
  private final Deps deps;
  private final TagIo tags;
  private final TriggerGate gate;
  /**
   * Captured once and passed with the state on every load and save.
   */
  private final String shape;
  /**
   * Mutable persisted state; code that changes it calls saveState so the change survives a
   * restart.
   */
  private final GroupState state;

  // counters
  final AtomicLong rows = new AtomicLong();
  /**
   * Counts trigger read failures, uncaught execution exceptions and every dbFailed call.
   */
  final AtomicLong failures = new AtomicLong();
  /**
   * Rows the queue reports as discarded because maxQueued was exceeded.
   */
  final AtomicLong dropped = new AtomicLong();
  /**
   * Only non-timer firings are counted here; timer firings are not.
   */
  final AtomicLong triggers = new AtomicLong();
  final AtomicLong executions = new AtomicLong();
  final AtomicLong skippedReads = new AtomicLong();
  /**
   * Counts pending update sets that were replaced before they could be written.
   */
  final AtomicLong coalesced = new AtomicLong();
  volatile Instant nextRun;
  volatile Instant lastRun;
  volatile String lastError;
  volatile String lastHandshakeError;
  /**
   * Set by finish from the last execution; status() shows it only when there is no lastError and
   * no pending command.
   */
  volatile String unknownWrites;
  /**
   * Once set, ledgerReady returns false for the rest of this runner's life; no code here clears
   * it.
   */
  volatile String ledgerProblem;
  /// Tag-write commands whose outcome is still unknown; they leave this set
  /// when {@code settle} reports their effect.
  private final Set<UUID> pendingCommands = ConcurrentHashMap.newKeySet();
  /**
   * Held by finish while appending an execution and by settle while rewriting executions, so the
   * two never interleave.
   */
  private final Object executionLock = new Object();

  GroupRunner(UUID id, TransactionGroupDef def, Deps deps) {
    this.id = id;
    this.def = def;
    this.deps = deps;
    this.since = deps.clock().instant();
    this.nextRun = since;
    this.tags = new TagIo(deps.host(), def.providerId());
    this.gate = new TriggerGate(def.trigger());
    this.shape = def.shape();
    // State loads before the pending ids; either failure is only logged and leaves the default (a
    // fresh state or an empty set).
    this.state = loadState();
    loadPendingCommands();
  }

  /**
   * On a records Failure a fresh GroupState is used, so pending values, baselines and the latch
   * from before are not restored.
   */
  private GroupState loadState() {
    try {
      return deps.records().load(id, shape);
    } catch (Failure e) {
      LOG.log(Level.WARNING, "Transaction group " + id + " state not loaded", e);
      return new GroupState();
    }
  }

  /**
   * Rebuilds the set of unknown commands from every recorded execution so settle can still match
   * them after a restart.
   */
  private void loadPendingCommands() {
    try {
      for (SqlService.GroupExecution e : deps.records().executions(id)) {
        pendingCommands.addAll(e.pendingCommandIds());
      }
    } catch (Failure e) {
      LOG.log(Level.WARNING, "Transaction group " + id + " executions not loaded", e);
    }
  }

  /** One scheduler tick: evaluate the trigger, execute if it fires. */
  void tick() {
    TriggerGate.Decision decision;
    try {
      // A trigger read failure counts as a failure, but backlog still runs so queued rows or a
      // pending update get another try.
      decision = gate.evaluate(tags, state);
    } catch (RuntimeException e) {
      failed("Trigger read failed", e);
      backlog();
      return;
    }
    // Persisted even on a non-firing tick, since the gate can change state (such as the latch)
    // without firing.
    if (decision.changed()) {
      saveState();
    }
    if (decision.fire()) {
      if (def.trigger().kind() != TransactionGroupDef.TriggerKind.TIMER) {
        triggers.incrementAndGet();
      }
      execute();
    } else {
      backlog();
    }
  }

  /** Writes whatever a non-firing tick leaves behind. */
  private void backlog() {
    // Insert groups drain their queue; an empty queue gives SKIPPED and no handshake. Other groups
    // retry only an existing pending update.
    if (def.inserts()) {
      SqlService.DbOutcome outcome = flush(null);
      if (outcome != SqlService.DbOutcome.SKIPPED) {
        handshake(null, outcome);
      }
    } else if (state.pending != null) {
      SqlService.DbOutcome outcome = writePending(null);
      handshake(null, outcome);
    }
  }

  private void failed(String what, RuntimeException e) {
    failures.incrementAndGet();
    lastError = e.getMessage();
    LOG.log(Level.WARNING, "Transaction group " + id + ": " + what, e);
  }

  private void execute() {
    // ex.at is the timestamp used for rows and update writes of this execution.
    Execution ex = new Execution(deps.clock().instant());
    state.lastExecution = ex.id;
    try {
      run(ex);
    } catch (RuntimeException e) {
      // The error is recorded on the execution; if its own values were never captured, the flush
      // below still delivers earlier rows, but its outcome is discarded and ex.db stays FAILED.
      ex.db = SqlService.DbOutcome.FAILED;
      ex.error(e.getMessage());
      failed("execution failed", e);
      if (def.inserts() && !ex.captured) {
        flush(null); // queued rows still get delivered
      }
    }
    // Order matters: the handshake and the reset write their outcomes into ex before finish
    // records it.
    handshake(ex, ex.db);
    resetTrigger(ex);
    finish(ex);
  }

  private void run(Execution ex) {
    switch (def.mode()) {
      case HISTORICAL -> insertRow(ex);
      case BLOCK -> {
        if (def.inserts()) {
          insertBlock(ex);
        } else {
          updateBlock(ex);
        }
      }
      case STANDARD -> standard(ex);
      case STORED_PROCEDURE -> procedure(ex);
    }
  }

  private void standard(Execution ex) {
    TransactionGroupDef.Direction direction = def.standard().direction();
    if (direction == TransactionGroupDef.Direction.TAG_TO_DB) {
      updateRow(ex);
    } else if (direction == TransactionGroupDef.Direction.DB_TO_TAG) {
      readRow(ex);
    } else {
      bidirectional(ex);
    }
  }

  // ── Historical ─────────────────────────────────────────────────────────────

  private void insertRow(Execution ex) {
    // One row holding every item's value, timestamped ex.at.
    List<Object> values = jdbc(tags.read(def.itemSignals()));
    enqueue(new SqlRuntime.Row(ex.at, values));
    // Marked captured before flushing: the row is already queued, so even a failed flush lets the
    // trigger reset proceed and the row goes out later.
    ex.captured = true;
    ex.db = flush(ex);
  }

  // ── Block ──────────────────────────────────────────────────────────────────

  private void insertBlock(Execution ex) {
    // Example: two items with 3 rows and 1 row and a block height of 3 give cells [a0,a1,a2,b0].
    // These become rows [a0,b0], [a1,null] and [a2,null]. The second row is then stored as
    // [epochMillis, 2L, a1, null].
    List<List<Object>> block = blockRows(jdbc(tags.read(def.itemSignals())));
    List<SqlRuntime.Row> rows = new ArrayList<>(block.size());
    for (int r = 0; r < block.size(); r++) {
      // Sampling time and row index lead each row.
      List<Object> values = new ArrayList<>(block.get(r).size() + 2);
      values.add(ex.at.toEpochMilli());
      values.add((long) (r + 1));
      values.addAll(block.get(r));
      rows.add(new SqlRuntime.Row(ex.at, values));
    }
    // Returns how many queued rows were discarded to respect maxQueued.
    int lost = deps.queue().enqueueBlock(id, rows, def.maxQueued());
    if (lost > 0) {
      dropped.addAndGet(lost);
    }
    ex.captured = true;
    ex.db = flush(ex);
  }

  private void enqueue(SqlRuntime.Row row) {
    int lost = deps.queue().enqueue(id, row, def.maxQueued());
    if (lost > 0) {
      dropped.addAndGet(lost);
    }
  }

  /**
   * Expects cells laid out item by item, each item contributing item.rows().size() cells. Rows
   * past blockHeight are skipped, but the offset still moves past them. Items with fewer rows are
   * padded with null.
   */
  private List<List<Object>> blockRows(List<Object> cells) {
    int height = def.blockHeight();
    List<List<Object>> out = new ArrayList<>(height);
    for (int r = 0; r < height; r++) {
      out.add(new ArrayList<>());
    }
    int offset = 0;
    for (TransactionGroupDef.Item item : def.items()) {
      for (int r = 0; r < height; r++) {
        out.get(r).add(r < item.rows().size() ? cells.get(offset + r) : null);
      }
      offset += item.rows().size();
    }
    return out;
  }

  // ── Delivery: batches and the commit ledger ────────────────────────────────

  /**
   * Writes queued rows as one transaction and forgets them only after that
   * transaction commits. A row that is not committed stays queued.
   */
  private SqlService.DbOutcome flush(Execution ex) {
    List<GroupQueue.Entry> pending;
    try {
      Pool pool = writablePool();
      try (Connection c = pool.connection()) {
        // Runs before peek, so a batch marked before an interruption is either acknowledged or
        // unmarked before new rows are read.
        recoverInFlight(ex, c);
        // At most 1000 rows per transaction; the rest wait for a later flush.
        pending = deps.queue().peek(id, 1000);
        if (pending.isEmpty()) {
          return SqlService.DbOutcome.SKIPPED;
        }
        boolean ledger = ledgerReady(c);
        String batch = UUID.randomUUID().toString();
        // The batch is marked before the transaction. If the task is interrupted mid-write,
        // inFlight can return this batch id, and the ledger then shows whether it committed.
        if (ledger) {
          deps.queue().mark(pending, batch);
        }
        transaction(c, () -> {
          GroupSql.insertRows(c, def.insertSql(), pending);
          if (ledger) {
            // The ledger row is written in the same transaction as the rows, so finding it later
            // proves the rows committed too.
            CommitLedger.record(c, batch, id, pending.size(),
                ex == null ? deps.clock().instant() : ex.at);
          }
        });
      }
    } catch (Failure e) {
      // For example, a read-only datasource from writablePool; nothing was written and the rows
      // stay queued.
      return dbFailed(ex, SqlService.DbOutcome.FAILED, e.getMessage() + queued());
    } catch (Rollback e) {
      if (!def.commitLedger() || ledgerProblem != null) {
        // Without the ledger nothing was marked; with it, the batch stays marked so the next
        // flush can check the ledger, since a failed commit may still have committed.
        deps.queue().unmark(id);
      }
      return dbFailed(ex, SqlService.DbOutcome.ROLLED_BACK, e.getMessage() + queued());
    } catch (SQLException e) {
      return dbFailed(ex, SqlService.DbOutcome.FAILED, Errors.sanitize(e) + queued());
    }
    // Rows leave the queue only after the commit; without the ledger, an interruption before this
    // line means they are sent again.
    deps.queue().remove(pending);
    rows.addAndGet(pending.size());
    succeeded();
    return SqlService.DbOutcome.COMMITTED;
  }

  /**
   * Settles a batch that was being written when the task was interrupted: if the
   * ledger recorded it the database committed it and the rows are acknowledged;
   * if it did not, nothing was written and the rows go again.
   */
  private void recoverInFlight(Execution ex, Connection c) throws SQLException {
    GroupQueue.InFlight inFlight = deps.queue().inFlight(id);
    if (inFlight == null) {
      return;
    }
    // Without a usable ledger, a commit cannot be proven, so the batch is unmarked and re-sent:
    // delivery is at least once.
    if (ledgerReady(c) && CommitLedger.has(c, inFlight.batch())) {
      deps.queue().remove(inFlight.entries());
      rows.addAndGet(inFlight.entries().size());
      LOG.log(Level.INFO, "Transaction group " + id + ": " + inFlight.entries().size()
          + " row(s) the database had committed before an interruption were"
          + " acknowledged");
    } else {
      deps.queue().unmark(id);
    }
  }

  /** Whether batches can be written with ledger protection right now. */
  private boolean ledgerReady(Connection c) {
    // Ledger protection needs both the group setting and a successful CommitLedger.ensure on this
    // connection.
    if (!def.commitLedger()) {
      return false;
    }
    if (ledgerProblem != null) {
      return false;
    }
    try {
      CommitLedger.ensure(c);
      return true;
    } catch (SQLException e) {
      ledgerProblem = "commit ledger scadaops_commits unavailable, rows are"
          + " delivered at least once: " + Errors.sanitize(e);
      LOG.log(Level.WARNING, "Transaction group " + id + ": " + ledgerProblem);
      return false;
    }
  }

  /**
   * Suffix for failure messages; it is empty when the queue size cannot be read.
   */
  private String queued() {
    long n;
    try {
      n = deps.queue().size(id);
    } catch (Failure e) {
      return "";
    }
    return "; " + n + " row(s) stay queued";
  }

  /**
   * A null execution means a backlog call; only the counters and lastError are updated.
   */
  private SqlService.DbOutcome dbFailed(Execution ex, SqlService.DbOutcome outcome,
                                        String message) {
    failures.incrementAndGet();
    lastError = message;
    if (ex != null) {
      ex.error(message);
    }
    return outcome;
  }

  /**
   * Clearing lastError lets status() return to RUNNING unless commands are still unknown.
   */
  private void succeeded() {
    lastRun = deps.clock().instant();
    lastError = null;
  }

  /**
   * The Failure thrown for a read-only datasource is caught by each caller's Failure branch as a
   * FAILED outcome.
   */
  private Pool writablePool() {
    if (deps.engine().readOnly(def.datasourceId())) {
      throw new Failure(Failure.Code.PERMISSION_DENIED, "Datasource is read-only");
    }
    return deps.engine().pool(def.datasourceId());
  }

  // ── Standard, TAG_TO_DB ────────────────────────────────────────────────────

  private void updateRow(Execution ex) {
    // Values are persisted as pending before the write, so they survive a restart and a failed
    // write is retried by backlog.
    coalesce(jdbc(tags.read(def.itemSignals())));
    ex.captured = true;
    ex.db = writePending(ex);
  }

  private void updateBlock(Execution ex) {
    // Each element is itself a row list; writePending casts it back for block updates.
    List<Object> rowsAsValues = new ArrayList<>(blockRows(jdbc(tags.read(def.itemSignals()))));
    coalesce(rowsAsValues);
    ex.captured = true;
    ex.db = writePending(ex);
  }

  /**
   * Remembers the values to write, replacing an unwritten earlier set: only the
   * latest state matters.
   */
  private void coalesce(List<Object> values) {
    if (state.pending != null) {
      coalesced.incrementAndGet();
    }
    state.pending = values;
    saveState();
  }

  private SqlService.DbOutcome writePending(Execution ex) {
    // Only called when pending is non-null: backlog checks it, and updateRow sets it just before.
    List<Object> pending = state.pending;
    Instant at = ex == null ? deps.clock().instant() : ex.at;
    try {
      Pool pool = writablePool();
      try (Connection c = pool.connection()) {
        transaction(c, () -> {
          if (def.mode() == TransactionGroupDef.Mode.BLOCK) {
            List<List<Object>> blockRows = new ArrayList<>();
            for (Object row : pending) {
              @SuppressWarnings("unchecked")
              List<Object> vs = (List<Object>) row;
              blockRows.add(vs);
            }
            GroupSql.updateBlock(c, def, blockRows, at);
          } else {
            upsertStandard(c, pending, at);
          }
        });
      }
    } catch (Failure e) {
      return dbFailed(ex, SqlService.DbOutcome.FAILED, e.getMessage() + kept());
    } catch (Rollback e) {
      // A RowProblem thrown inside the work reaches here as the cause that transaction wrapped in
      // a Rollback.
      if (e.getCause() instanceof GroupSql.RowProblem) {
        // No row matches the key: retrying unchanged values is pointless.
        state.pending = null;
        saveState();
        return dbFailed(ex, SqlService.DbOutcome.ROLLED_BACK, e.getMessage());
      }
      return dbFailed(ex, SqlService.DbOutcome.ROLLED_BACK, e.getMessage() + kept());
    } catch (SQLException e) {
      return dbFailed(ex, SqlService.DbOutcome.FAILED, Errors.sanitize(e) + kept());
    }
    // A success clears the pending set and counts one row, whatever the block height.
    state.pending = null;
    saveState();
    rows.incrementAndGet();
    succeeded();
    return SqlService.DbOutcome.COMMITTED;
  }

  private static String kept() {
    return "; the latest values are kept and written when the database accepts them";
  }

  /** UPDATE, INSERT when the row is missing and allowed, else a row problem. */
  private void upsertStandard(Connection c, List<Object> values, Instant at) throws SQLException {
    // An update count of zero means no row matched the key; the RowProblem is thrown inside the
    // transaction, so it rolls back.
    int changed = GroupSql.update(c, def, GroupSql.columns(def), values, at);
    if (changed > 0) {
      return;
    }
    if (!def.standard().insertIfMissing()) {
      throw new GroupSql.RowProblem("No row matches the key and insertIfMissing is off");
    }
    GroupSql.insert(c, def, values, at);
  }

  // ── Standard, DB_TO_TAG ────────────────────────────────────────────────────

  private void readRow(Execution ex) {
    // Current tag values are read first so that only differing database values are written back.
    List<TagIo.Value> current = tags.read(def.itemSignals());
    List<Object> row;
    // connection() turns any failure to obtain a connection into Unreachable, which skips the read
    // instead of failing it.
    try (Connection c = connection()) {
      row = GroupSql.select(c, def);
    } catch (Unreachable e) {
      skipRead(ex, e.getMessage());
      return;
    } catch (SQLException e) {
      ex.db = dbFailed(ex, SqlService.DbOutcome.FAILED, Errors.sanitize(e));
      return;
    }
    if (row == null) {
      ex.db = dbFailed(ex, SqlService.DbOutcome.FAILED, "No row matches the key");
      return;
    }
    ex.db = SqlService.DbOutcome.COMMITTED;
    succeeded();
    List<Integer> changed = new ArrayList<>();
    // Indexes align columns with items. A null column never clears a tag, and equal values are not
    // rewritten.
    for (int i = 0; i < row.size(); i++) {
      if (row.get(i) != null && !TagIo.same(row.get(i), current.get(i).jdbc())) {
        changed.add(i);
      }
    }
    writeItems(ex, "database values", changed, row, current);
  }

  /** A read that could not reach the database leaves the tags unchanged. */
  private void skipRead(Execution ex, String message) {
    // A skipped read is not counted in failures, but it does set lastError, and its SKIPPED
    // outcome suppresses the handshake.
    skippedReads.incrementAndGet();
    ex.db = SqlService.DbOutcome.SKIPPED;
    lastError = message + "; the read was skipped";
    ex.error(lastError);
  }

  /** A connection; any failure to get one is reported as {@link Unreachable}. */
  private Connection connection() throws Unreachable {
    try {
      return deps.engine().pool(def.datasourceId()).connection();
    } catch (Failure e) {
      throw new Unreachable(e.getMessage());
    } catch (SQLException e) {
      throw new Unreachable(Errors.sanitize(e));
    }
  }

  // ── Standard, BIDIRECTIONAL ────────────────────────────────────────────────

  private void bidirectional(Execution ex) {
    List<TagIo.Value> current = tags.read(def.itemSignals());
    List<Object> tagValues = jdbc(current);
    if (deps.engine().readOnly(def.datasourceId())) {
      throw new Failure(Failure.Code.PERMISSION_DENIED, "Datasource is read-only");
    }
    Bidirectional.Plan plan;
    // Unreachable extends SQLException, so its catch must come first or it would be reported as a
    // plain failure.
    try (Connection c = connection()) {
      plan = bidirectionalTransaction(c, tagValues, ex.at);
    } catch (Unreachable e) {
      skipRead(ex, e.getMessage());
      return;
    } catch (Rollback e) {
      ex.db = dbFailed(ex, SqlService.DbOutcome.ROLLED_BACK, e.getMessage());
      return;
    } catch (SQLException e) {
      ex.db = dbFailed(ex, SqlService.DbOutcome.FAILED, Errors.sanitize(e));
      return;
    }
    ex.db = SqlService.DbOutcome.COMMITTED;
    ex.captured = true;
    succeeded();
    // The committed state becomes the baseline for the next execution.
    state.tagBaseline = plan.resolved();
    state.dbBaseline = plan.resolved();
    saveState();
    writeItems(ex, "database values", plan.toTag(), plan.dbValues(), current);
  }

  /**
   * The one-element array carries the plan out of the lambda, which cannot assign a local
   * variable.
   */
  private Bidirectional.Plan bidirectionalTransaction(Connection c, List<Object> tagValues,
                                                      Instant at)
      throws SQLException, Rollback {
    Bidirectional.Plan[] plan = new Bidirectional.Plan[1];
    transaction(c, () -> {
      // Select and update share one transaction, so the row the plan is based on is the row being
      // updated.
      List<Object> row = GroupSql.select(c, def);
      if (row == null) {
        if (!def.standard().insertIfMissing()) {
          throw new GroupSql.RowProblem("No row matches the key and insertIfMissing is off");
        }
        GroupSql.insert(c, def, tagValues, at);
        plan[0] = Bidirectional.inserted(tagValues);
        return;
      }
      // The plan is computed from the tag values, the row, both saved baselines and the configured
      // conflict setting. Here only its toDb indexes are written, as columns and values in index
      // order.
      plan[0] = Bidirectional.plan(tagValues, row,
          state.tagBaseline, state.dbBaseline, def.standard().conflict());
      if (!plan[0].toDb().isEmpty()) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (int i : plan[0].toDb()) {
          columns.add(def.items().get(i).column());
          values.add(tagValues.get(i));
        }
        GroupSql.update(c, def, columns, values, at);
      }
    });
    return plan[0];
  }

  // ── Stored procedure ───────────────────────────────────────────────────────

  private void procedure(Execution ex) {
    List<TagIo.Value> current = tags.read(def.itemSignals());
    // Only non-output items become inputs, keyed by parameter name; LinkedHashMap keeps item
    // order.
    Map<String, Object> in = new LinkedHashMap<>();
    for (int i = 0; i < def.items().size(); i++) {
      if (!def.items().get(i).out()) {
        in.put(def.items().get(i).param(), current.get(i).jdbc());
      }
    }
    Map<String, Object> result = new HashMap<>();
    try (Connection c = writablePool().connection()) {
      // Executed once; a failed call is not retried.
      transaction(c, () -> result.putAll(
          deps.procedures().call(c, def.procedure(), in, 30)));
    } catch (Failure e) {
      ex.db = dbFailed(ex, SqlService.DbOutcome.FAILED, e.getMessage());
      return;
    } catch (Rollback e) {
      ex.db = dbFailed(ex, SqlService.DbOutcome.ROLLED_BACK, e.getMessage());
      return;
    } catch (SQLException e) {
      ex.db = dbFailed(ex, SqlService.DbOutcome.FAILED, Errors.sanitize(e)
          + (Errors.connection(e) ? "; a procedure call is not queued" : ""));
      return;
    }
    ex.db = SqlService.DbOutcome.COMMITTED;
    ex.captured = true;
    rows.incrementAndGet();
    succeeded();
    // Results are looked up by the parameter name lower-cased with Locale.ROOT, so the lookup does
    // not depend on the default locale. Only output items with a non-null result are written to
    // tags.
    List<Integer> outs = new ArrayList<>();
    List<Object> values = new ArrayList<>();
    for (int i = 0; i < def.items().size(); i++) {
      String param = def.items().get(i).param().toLowerCase(java.util.Locale.ROOT);
      values.add(result.get(param));
      if (def.items().get(i).out() && result.get(param) != null) {
        outs.add(i);
      }
    }
    writeItems(ex, "procedure outputs", outs, values, current);
  }

  /** A transaction that failed on a SQL error and was rolled back. */
  static final class Rollback extends Exception {
    private static final long serialVersionUID = 1L;
    Rollback(String message, SQLException cause) {
      super(message, cause);
    }
  }

  /** Thrown when no connection could be obtained, before any work started. */
  static final class Unreachable extends SQLException {
    private static final long serialVersionUID = 1L;
    Unreachable(String message) {
      super(message);
    }
  }

  /** Runs work inside a transaction, rolling it back on a SQL or runtime failure. */
  static void transaction(Connection c, Work work) throws SQLException, Rollback {
    c.setAutoCommit(false);
    try {
      work.run();
      c.commit();
    } catch (SQLException e) {
      rollback(c);
      throw new Rollback(Errors.sanitize(e), e);
    } catch (RuntimeException e) {
      rollback(c);
      throw e;
    } finally {
      c.setAutoCommit(true);
    }
  }

  /**
   * A failed rollback is only logged, so the original exception still propagates.
   */
  private static void rollback(Connection c) {
    try {
      c.rollback();
    } catch (SQLException e) {
      LOG.log(Level.WARNING, "Rollback failed", e);
    }
  }

  @FunctionalInterface
  interface Work {
    void run() throws SQLException;
  }

  // ── Outputs and the trigger word ───────────────────────────────────────────

  /** Writes the values of the given item indexes back to their tags. */
  private void writeItems(Execution ex, String what, List<Integer> indexes,
                          List<Object> values, List<TagIo.Value> tags) {
    if (indexes.isEmpty()) {
      return;
    }
    List<TagIo.Write> writes = new ArrayList<>();
    int unrepresentable = 0;
    for (int i : indexes) {
      TypedValue typed = TagIo.typed(values.get(i), tags.get(i).kind());
      if (typed == null) {
        unrepresentable++;
        continue;
      }
      writes.add(new TagIo.Write(def.items().get(i).signalId(), typed));
    }
    if (unrepresentable > 0) {
      ex.writeFailed(what, unrepresentable + " value(s) do not fit their tag's type");
    }
    write(ex, what, writes);
  }

  /** One execution phase's tag writes, outcome attached. */
  private List<SignalProvider.WriteResult> write(Execution ex, String what,
                                                 List<TagIo.Write> writes) {
    // Returns an empty list when there is nothing to write, and null when the write threw;
    // handshake and resetTrigger treat both as no result.
    if (writes.isEmpty()) {
      return List.of();
    }
    try {
      List<SignalProvider.WriteResult> results = tags.write(writes);
      if (ex != null) {
        ex.writes(what, results);
      }
      return results;
    } catch (RuntimeException e) {
      if (ex != null) {
        ex.writeFailed(what, e.getMessage());
      }
      LOG.log(Level.WARNING, "Transaction group " + id + " " + what + " failed", e);
      return null;
    }
  }

  /**
   * Writes the handshake tag's success or failure value for a database outcome.
   * Skipped database work is not reported.
   */
  private void handshake(Execution ex, SqlService.DbOutcome outcome) {
    // COMMITTED writes successValue, while FAILED and ROLLED_BACK write failureValue; a null value
    // means that outcome is not reported.
    TransactionGroupDef.Handshake handshake = def.handshake();
    if (handshake == null || outcome == SqlService.DbOutcome.SKIPPED) {
      return;
    }
    Object value = outcome == SqlService.DbOutcome.COMMITTED
        ? handshake.successValue() : handshake.failureValue();
    if (value == null) {
      return; // this outcome is not reported in this group
    }
    // A handshake that cannot be written is not fatal; it is surfaced on the
    // group's status.
    List<SignalProvider.WriteResult> results = write(ex, "handshake", List.of(
        new TagIo.Write(handshake.signalId(), SqlRuntime.typedValue(value))));
    // Missing results, a REJECTED status or an error set lastHandshakeError; any accepted write
    // clears it.
    SignalProvider.WriteResult result = results == null || results.isEmpty() ? null
        : results.getFirst();
    if (result == null || result.status() == SignalProvider.WriteStatus.REJECTED
        || result.error() != null) {
      lastHandshakeError = "Handshake write "
          + (result == null ? "returned nothing" : result.status());
      LOG.log(Level.WARNING, "Transaction group " + id + " " + lastHandshakeError);
    } else {
      lastHandshakeError = null;
    }
  }

  /** Clears the trigger word so the next rising edge can be seen. */
  private void resetTrigger(Execution ex) {
    // Executions that never captured values leave the trigger word as it is.
    if (def.trigger().reset() == null || !ex.captured) {
      return;
    }
    TypedValue value = gate.resetValue();
    if (value == null) {
      ex.writeFailed("trigger reset",
          "the reset value does not fit the trigger tag's type");
      return;
    }
    List<SignalProvider.WriteResult> results = write(ex, "trigger reset",
        List.of(new TagIo.Write(def.trigger().signalId(), value)));
    // Only a write that was not rejected moves the baseline: otherwise the next
    // scan sees "not reset" again and tries once more.
    if (results != null && !results.isEmpty()
        && results.getFirst().status() != SignalProvider.WriteStatus.REJECTED) {
      // The gate's reset baseline moves only after an accepted write.
      gate.reset(state, value);
      saveState();
    }
  }

  // ── Recording ──────────────────────────────────────────────────────────────

  private void finish(Execution ex) {
    executions.incrementAndGet();
    // Counts only writes of unknown outcome that have no command id; writes with an id are tracked
    // in pendingCommands instead.
    unknownWrites = ex.unknownWithoutId() > 0
        ? ex.unknownWithoutId() + " tag write(s) of the last execution have an unknown"
            + " outcome" : null;
    // Persists state.lastExecution, set in execute, along with any other changes from this
    // execution.
    saveState();
    // append → pendingCommandIds() → settle() is one sequence: a concurrent settle
    // that missed this execution's pending ids would leave them unknown.
    synchronized (executionLock) {
      pendingCommands.addAll(ex.pending());
      try {
        deps.records().append(id, ex.done());
      } catch (Failure e) {
        LOG.log(Level.WARNING, "Transaction group " + id + " execution not recorded", e);
      }
    }
  }

  /**
   * Save failures are only logged; the in-memory state carries on and is saved again on the next
   * change.
   */
  private void saveState() {
    try {
      deps.records().save(id, shape, state);
    } catch (Failure e) {
      LOG.log(Level.WARNING, "Transaction group " + id + " state not saved", e);
    }
  }

  /** The group's recorded executions. */
  List<SqlService.GroupExecution> executionList() {
    return deps.records().executions(id);
  }

  /** Records, for each command, whether its tag write took effect. */
  int settle(Map<UUID, Boolean> tookEffect) {
    synchronized (executionLock) {
      // Cheap check first: groups waiting on none of these commands return at once.
      int known = 0;
      for (UUID command : tookEffect.keySet()) {
        if (pendingCommands.contains(command)) {
          known++;
        }
      }
      if (known == 0) {
        return 0;
      }
      // Every recorded execution is checked; only those holding one of the commands are rewritten.
      for (SqlService.GroupExecution e : deps.records().executions(id)) {
        settle(e, tookEffect);
      }
      // Removing ids this group never held has no effect.
      pendingCommands.removeAll(tookEffect.keySet());
      return known;
    }
  }

  /**
   * Example: with pending [A,B], {A:true} leaves [B] and the device outcome unchanged. A later
   * {B:false} empties the list and, since one command failed, sets REJECTED; all true would set
   * CONFIRMED.
   */
  private void settle(SqlService.GroupExecution e, Map<UUID, Boolean> tookEffect) {
    List<UUID> still = new ArrayList<>();
    boolean failed = false;
    boolean touched = false;
    for (UUID command : e.pendingCommandIds()) {
      Boolean effect = tookEffect.get(command);
      if (effect == null) {
        still.add(command);
      } else {
        touched = true;
        failed |= !effect;
      }
    }
    if (!touched) {
      return;
    }
    SqlService.DeviceOutcome device = e.device();
    if (still.isEmpty()) {
      device = failed ? SqlService.DeviceOutcome.REJECTED : SqlService.DeviceOutcome.CONFIRMED;
    }
    deps.records().replace(id, new SqlService.GroupExecution(e.id(), e.at(), e.db(), device,
        e.commandIds(), still, e.error()));
  }

  // ── Status ─────────────────────────────────────────────────────────────────

  ResourceStatus status() {
    // TreeMap keeps the metric keys sorted.
    Map<String, Object> metrics = new TreeMap<>();
    metrics.put("mode", def.mode().name());
    metrics.put("rows", rows.get());
    metrics.put("failures", failures.get());
    metrics.put("dropped", dropped.get());
    // A value of -1 means the queue size could not be read.
    metrics.put("queued", queuedRows());
    metrics.put("everyMs", def.everyMs());
    if (def.table() != null) {
      metrics.put("table", def.table());
    }
    if (def.procedure() != null) {
      metrics.put("procedure", def.procedure());
    }
    if (def.standard() != null) {
      metrics.put("direction", def.standard().direction().name());
    }
    metrics.put("trigger", def.trigger().kind().name());
    if (def.trigger().kind() != TransactionGroupDef.TriggerKind.TIMER) {
      metrics.put("triggers", triggers.get());
    }
    if (def.trigger().onlyOnChange()) {
      metrics.put("latched", state.latched);
    }
    metrics.put("executions", executions.get());
    metrics.put("pendingCommands", (long) pendingCommands.size());
    if (skippedReads.get() > 0) {
      metrics.put("skippedReads", skippedReads.get());
    }
    if (coalesced.get() > 0) {
      metrics.put("coalesced", coalesced.get());
    }
    if (state.pending != null) {
      metrics.put("pendingUpdate", true);
    }
    if (state.lastExecution != null) {
      metrics.put("lastExecutionId", state.lastExecution.toString());
    }
    if (lastHandshakeError != null) {
      metrics.put("lastHandshakeError", lastHandshakeError);
    }
    if (def.inserts()) {
      // Shows the ledger problem text when there is one, otherwise the configured flag.
      metrics.put("commitLedger", ledgerProblem != null ? ledgerProblem : def.commitLedger());
    }
    if (lastRun != null) {
      metrics.put("lastRunAt", lastRun);
    }
    if (lastError != null) {
      metrics.put("lastError", lastError);
    }
    String message = message();
    // DISABLED takes priority; otherwise any message makes the group DEGRADED.
    State s = !def.enabled() ? State.DISABLED
        : message != null ? State.DEGRADED : State.RUNNING;
    return new ResourceStatus(id, s, message, since, metrics);
  }

  /**
   * Priority: the last error, then unresolved commands, then unknown writes without an id; null
   * means nothing to report.
   */
  private String message() {
    if (lastError != null) {
      return lastError;
    }
    if (!pendingCommands.isEmpty()) {
      return pendingCommands.size() + " tag write(s) have an unknown outcome; reconcile"
          + " them in Operate > Commands";
    }
    return unknownWrites;
  }

  private long queuedRows() {
    try {
      return deps.queue().size(id);
    } catch (Failure e) {
      return -1;
    }
  }

  /**
   * Converts tag values to their JDBC form, keeping item order.
   */
  private static List<Object> jdbc(List<TagIo.Value> values) {
    List<Object> out = new ArrayList<>(values.size());
    for (TagIo.Value v : values) {
      out.add(v.jdbc());
    }
    return out;
  }
}
