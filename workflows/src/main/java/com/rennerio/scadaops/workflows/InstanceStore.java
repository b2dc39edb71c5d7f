/*
 * Persists workflow instances, their effect ledger, event history, signal mailbox and per-chart
 * schedule stamps in one relational schema that runs unchanged on SQLite or PostgreSQL. The
 * factories build an Opener, open one connection, create the tables and hand back a store whose
 * every public method is synchronized on the single shared connection. Writes go through
 * transaction, which commits or rolls back as a unit and maps SQL failures to UNAVAILABLE. Reads
 * go through query and run in autocommit. Ownership is guarded by an epoch kept in wf_meta and
 * stamped on live rows, and per-row staleness by a seq column that each checkpoint advances. On
 * PostgreSQL a broken session sets the lost state, and later calls either fail fast or retry the
 * Opener on a doubling delay.
 */
package com.rennerio.scadaops.workflows;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.workflows.WorkflowService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The durable state of every instance: one row each, plus the ledger of its
 * effects, its event history, its signal mailbox and the per-chart schedule
 * stamps.
 *
 * <p>Every method holds the store's monitor, and every write runs in one
 * transaction. The same tables run in an SQLite file or in a PostgreSQL
 * schema. Each live instance carries the epoch of the engine that owns it;
 * an insert or checkpoint under a stale epoch fails with {@code CONFLICT}.
 * When a PostgreSQL connection is lost, calls fail with {@code UNAVAILABLE}
 * and the connection is reopened under exponential backoff.
 */
final class InstanceStore implements AutoCloseable
{

// =====================================================================
// Retention: terminal instances keep their newest runs; one instance's
// history keeps its newest events; a live run keeps at most this many
// pending, undelivered signals.
static final int KEEP_PER_CHART = 1000;
/**
 * trim applies KEEP_PER_CHART as an OFFSET each time an instance is inserted. trimHistory applies
 * this cap after each checkpoint that appends events. Only undelivered signals count toward
 * MAX_SIGNALS.
 */
static final int HISTORY_PER_INSTANCE = 2000;
/**
 * Checked in signal before an insert; delivered rows stay in the table but no longer count toward
 * this cap.
 */
static final int MAX_SIGNALS = 100;

/**
 * Used when openDatabase gets a null or blank schema; it also has to match the schema-name pattern
 * checked there.
 */
static final String DEFAULT_SCHEMA = "scadaops_workflows";

/**
 * The startup advisory-lock key: one constant every store connection
 * serializes its bootstrap behind.
 */
private static final long SCHEMA_LOCK = 71983241011L;

/**
 * Loss is logged at WARNING, the first failed reopen at ERROR, later failed reopens at DEBUG and a
 * successful reopen at INFO.
 */
private static final System.Logger LOG = System.getLogger(InstanceStore.class.getName());

/**
 * The connection dialect --- chosen once, by {@link #open} or
 * {@link #openDatabase}.
 */
enum Dialect
{

/**
 * The dialect picks the integer column type, whether bootstrap takes an advisory lock, the OFFSET
 * syntax in trim, and whether a broken connection is ever reopened.
 */
SQLITE,
POSTGRES
}

/**
 * Opens a fresh connection to the same storage; the store keeps it current
 * when the live one breaks.
 */
@FunctionalInterface
interface Opener
{

Connection open ()
throws SQLException;
}

/**
 * One instance row, as the engine holds it.
 */
record Row (java.util.UUID id,
            java.util.UUID chartId, String chartName, String revision,
            String body, WorkflowService.State state,
            String variables, String tokens,
            java.util.UUID parentId, String parentToken, int depth,
            long transitions, long epoch, long seq,
            java.util.UUID startedBy, java.time.Instant startedAt,
            java.time.Instant updatedAt, java.time.Instant endedAt,
            String error, boolean pauseRequested, boolean cancelRequested,
            String pausedAt, String breakpoints, String skipBreakpoint,
            String outcome, java.time.Instant nextDue) {

/**
 * Replaces only the fields a step can change. Identity, chart, revision, body, parent, depth,
 * epoch, seq, starter, start time and breakpoints are copied through unchanged. seq stays as read,
 * and checkpoint is what advances it.
 */
Row with (WorkflowService.State state, String variables, String tokens,
          long transitions, java.time.Instant updatedAt,
          java.time.Instant endedAt, String error, boolean pauseRequested,
          boolean cancelRequested, String pausedAt, String skipBreakpoint,
          String outcome, java.time.Instant nextDue)
{
return new Row (id, chartId, chartName, revision, body, state, variables,
                tokens, parentId, parentToken, depth, transitions, epoch,
                seq, startedBy, startedAt, updatedAt, endedAt, error,
                pauseRequested, cancelRequested, pausedAt, breakpoints,
                skipBreakpoint, outcome, nextDue);
}

/**
 * Uses the same test as the SQL filters, where a NULL ended_at means live.
 */
boolean ended ()
{
return endedAt != null;
}

/**
 * Projects the row onto the public summary and drops the body, variables, tokens and control
 * flags.
 */
WorkflowService.Summary summary ()
{
return new WorkflowService.Summary (id, chartId, chartName, state, startedAt,
                                    updatedAt, endedAt, parentId,
                                    transitions, error);
}
}

/**
 * One row of an instance's order ledger.
 */
record Effect (java.util.UUID id, java.util.UUID instanceId, String stepId,
               int attempt, String kind, boolean compensation, String state,
               String receipt, String error,
               java.time.Instant dispatchedAt, java.time.Instant endedAt,
               String note)
{
}

/**
 * One row of an instance's event history.
 */
record Event (long seq, java.time.Instant time, String kind, String stepId,
              String target, String detail)
{
}

/**
 * One signal of a live instance's mailbox, as the engine consumes it.
 */
record Signal (String signalId, String name, String payload,
               java.time.Instant createdAt)
{
}

/**
 * Fixed at construction. It selects the DDL types, the query syntax and the reconnect behaviour.
 */
private final Dialect dialect;
private final Opener opener;
private final String description;
private final java.util.function.LongSupplier nanos;
/**
 * Replaced by reopen after a loss, so it is only touched while the monitor is held.
 */
private Connection db;
/**
 * Set by reconnectIfLost and cleared only by a successful reopen. While it is true, ensureOpen
 * gates every call.
 */
private boolean lost;
/**
 * The nanosecond reading at the moment of loss. reopen uses it to report how long the outage
 * lasted.
 */
private long lostSince;
/**
 * Zero means no failed reopen yet. Otherwise it holds the current backoff delay, which ranges from
 * REOPEN_FIRST_MS to REOPEN_MAX_MS.
 */
private long reopenDelayMs;
/**
 * The nanosecond reading before which ensureOpen refuses to try again. It is compared by
 * subtraction, so a wrap of the clock value does not break the comparison.
 */
private long reopenAt;
private int failedReopens;

private InstanceStore (Dialect dialect, Opener opener, String description,
                       Connection db)
{
// Production stores measure the backoff with System.nanoTime.
this (dialect, opener, description, db, System::nanoTime);
}

/**
 * The full constructor, with an injectable nanosecond clock for the
 * reopen backoff.
 */
InstanceStore (Dialect dialect, Opener opener, String description,
               Connection db, java.util.function.LongSupplier nanos)
{
// No I/O happens here. The tables are created by the static open after construction.
this.dialect = dialect;
this.opener = opener;
this.description = description;
this.db = db;
this.nanos = nanos;
}

/**
 * Opens an SQLite store in the given file, creating its directory.
 */
static InstanceStore open (java.nio.file.Path file)
{
// A file with no parent directory, such as a filesystem root, skips directory creation.
try {
    java.nio.file.Path parent = file.toAbsolutePath ().getParent ();

    if (parent != null) {
        java.nio.file.Files.createDirectories (parent);
        }
    }
catch (java.io.IOException failure) {
    // Directory creation failures surface as UNAVAILABLE, the same code as a failed connection.
    throw new Failure (Failure.Code.UNAVAILABLE,
                       "Cannot open the workflow store: " + failure.getMessage ());
    }

Opener opener = () ->
    {
    // The driver instance is called directly rather than through DriverManager. Its connect
    // returns null for a URL it does not handle, which is turned into an SQLException here.
    Connection c = new org.sqlite.JDBC ().connect (
            "jdbc:sqlite:" + file.toAbsolutePath (), new java.util.Properties ());
    if (c == null) {
        throw new SQLException ("SQLite driver did not accept the store URL");
        }
    c.setAutoCommit (true);
    try (java.sql.Statement s = c.createStatement ()) {
        // WAL journaling with FULL sync makes each committed transaction durable. busy_timeout
        // makes SQLite wait up to 5000 ms on a locked database instead of failing at once.
        s.execute ("PRAGMA journal_mode=WAL");
        s.execute ("PRAGMA synchronous=FULL");
        s.execute ("PRAGMA busy_timeout=5000");
        }
    catch (SQLException failure) {
        try {
            c.close ();
            }
        catch (SQLException ignored) {
            }
        throw failure;
        }
    return c;
    };

// The description is only for display, for example "FILE /var/lib/x/store.db".
return open (Dialect.SQLITE, opener, "FILE " + file.toAbsolutePath ());
}

/**
 * Opens a PostgreSQL store in the given schema, or in the default schema
 * when none is named.
 */
static InstanceStore openDatabase (String jdbcUrl, String user, String password,
                                   String schema)
{
// Anything other than a PostgreSQL URL, including null, is rejected before any connection is
// tried.
if ((jdbcUrl == null) || !jdbcUrl.startsWith ("jdbc:postgresql://")) {
    throw new Failure (Failure.Code.INVALID_CONFIGURATION,
                       "The workflow store needs a PostgreSQL JDBC URL");
    }

// A null or blank schema falls back to DEFAULT_SCHEMA, and a given one is used as is.
String target = (schema != null) && !schema.isBlank () ? schema : DEFAULT_SCHEMA;

// The schema name is concatenated into the CREATE SCHEMA and SET search_path text, because
// identifiers cannot be bound as parameters. So it must be 1 to 63 lowercase letters, digits or
// underscores, and must not start with a digit. For example "ops_2" passes, while "Ops" or "2ops"
// is rejected.
if (!target.matches ("[a-z_][a-z0-9_]{0,62}")) {
    throw new Failure (Failure.Code.INVALID_CONFIGURATION,
                       "Bad workflow store schema name");
    }

Opener opener = () ->
    {
    java.util.Properties properties = new java.util.Properties ();
    if (user != null) {
        properties.setProperty ("user", user);
        }
    if (password != null) {
        properties.setProperty ("password", password);
        }
    properties.setProperty ("ApplicationName", "scadaops-workflows");
    // These pgjdbc timeouts are in seconds. A hung socket then ends in an SQLException after 30 s,
    // which reconnectIfLost can examine.
    properties.setProperty ("connectTimeout", "5");
    properties.setProperty ("socketTimeout", "30");

    Connection c = new org.postgresql.Driver ().connect (jdbcUrl, properties);
    if (c == null) {
        throw new SQLException ("PostgreSQL driver did not accept the store URL");
        }
    c.setAutoCommit (true);
    try (java.sql.Statement s = c.createStatement ()) {
        // This runs on every connection the Opener makes, including reopens, so each new session
        // gets the schema and its search_path. The DDL and all later unqualified table names then
        // resolve there.
        s.execute ("CREATE SCHEMA IF NOT EXISTS " + target);
        s.execute ("SET search_path TO " + target);
        }
    catch (SQLException failure) {
        try {
            c.close ();
            }
        catch (SQLException ignored) {
            }
        throw failure;
        }
    return c;
    };

String host = jdbcUrl.replaceFirst ("\\?.*$", "");

return open (Dialect.POSTGRES, opener, "DATABASE " + host + " schema " + target);
}

/**
 * Shared by both factories: one connection, then table creation. Any SQLException on the way
 * becomes UNAVAILABLE.
 */
private static InstanceStore open (Dialect dialect, Opener opener, String description)
{
try {
    Connection db = opener.open ();
    InstanceStore store = new InstanceStore (dialect, opener, description, db);
    try {
        store.createTables ();
        }
    catch (SQLException failure) {
        store.closeQuietly ();
        throw failure;
        }
    return store;
    }
catch (SQLException failure) {
    throw new Failure (Failure.Code.UNAVAILABLE,
                       "Cannot open the workflow store: " + failure.getMessage ());
    }
}

Dialect dialect ()
{
return dialect;
}

String description ()
{
return description;
}

private void createTables ()
throws SQLException
{
// Times are stored as epoch milliseconds, which need 64 bits. On PostgreSQL that means BIGINT,
// while an SQLite INTEGER column already holds 64-bit values.
String bigint = (dialect == Dialect.POSTGRES) ? "BIGINT" : "INTEGER";
// Each "{int}" is replaced with the dialect's integer type before running. Booleans are stored as
// 0 and 1, and times as epoch milliseconds. The wf_instance_due index serves due, and the
// wf_history primary key makes each (instance, seq) pair unique.
List<String> ddl = List.of (
    "CREATE TABLE IF NOT EXISTS wf_instance(id TEXT PRIMARY KEY, chart TEXT NOT NULL, "
        + "chart_name TEXT NOT NULL, revision TEXT NOT NULL, body TEXT NOT NULL, "
        + "state TEXT NOT NULL, variables TEXT NOT NULL, tokens TEXT NOT NULL, "
        + "parent TEXT, parent_token TEXT, depth {int} NOT NULL, "
        + "transitions {int} NOT NULL, epoch {int} NOT NULL, seq {int} NOT NULL, "
        + "started_by TEXT NOT NULL, started_at {int} NOT NULL, "
        + "updated_at {int} NOT NULL, ended_at {int}, error TEXT, "
        + "pause_requested {int} NOT NULL, cancel_requested {int} NOT NULL, "
        + "paused_at TEXT, breakpoints TEXT NOT NULL, skip_breakpoint TEXT, "
        + "outcome TEXT, next_due {int})",
    "CREATE INDEX IF NOT EXISTS wf_instance_chart ON wf_instance(chart, started_at)",
    "CREATE INDEX IF NOT EXISTS wf_instance_due ON wf_instance(ended_at, next_due)",
    "CREATE TABLE IF NOT EXISTS wf_effect(id TEXT PRIMARY KEY, instance TEXT NOT NULL, "
        + "step TEXT NOT NULL, attempt {int} NOT NULL, kind TEXT NOT NULL, "
        + "compensation {int} NOT NULL, state TEXT NOT NULL, receipt TEXT, "
        + "error TEXT, dispatched_at {int} NOT NULL, ended_at {int}, note TEXT, "
        + "seq {int} NOT NULL)",
    "CREATE INDEX IF NOT EXISTS wf_effect_instance ON wf_effect(instance, seq)",
    "CREATE TABLE IF NOT EXISTS wf_history(instance TEXT NOT NULL, seq {int} NOT NULL, "
        + "time {int} NOT NULL, kind TEXT NOT NULL, step TEXT, target TEXT, "
        + "detail TEXT, PRIMARY KEY(instance, seq))",
    "CREATE TABLE IF NOT EXISTS wf_signal(instance TEXT NOT NULL, "
        + "signal_id TEXT NOT NULL, name TEXT NOT NULL, payload TEXT, "
        + "created_at {int} NOT NULL, delivered {int} NOT NULL, "
        + "PRIMARY KEY(instance, signal_id))",
    "CREATE TABLE IF NOT EXISTS wf_chart_run(chart TEXT PRIMARY KEY, "
        + "last_slot {int}, last_ended {int})",
    "CREATE TABLE IF NOT EXISTS wf_meta(key TEXT PRIMARY KEY, value TEXT NOT NULL)");

if (dialect == Dialect.POSTGRES) {
    // Concurrent bootstraps of one schema are serialized on an advisory
    // lock that is held until the transaction ends. SQLite runs the DDL
    // plainly.
    db.setAutoCommit (false);
    try (Statement s = db.createStatement ()) {
        s.execute ("SELECT pg_advisory_xact_lock(" + SCHEMA_LOCK + ")");
        for (String statement : ddl) {
            s.execute (statement.replace ("{int}", bigint));
            }
        db.commit ();
        }
    catch (SQLException failure) {
        // A failed bootstrap leaves no partial schema behind on PostgreSQL, and the failure
        // propagates to open as UNAVAILABLE.
        db.rollback ();
        throw failure;
        }
    finally {
        db.setAutoCommit (true);
        }
    }
else {
    // Every statement commits on its own. "IF NOT EXISTS" lets a second start over existing tables
    // run without error.
    try (Statement s = db.createStatement ()) {
        for (String statement : ddl) {
            s.execute (statement.replace ("{int}", bigint));
            }
        }
    }
}

/**
 * ensureOpen may throw UNAVAILABLE before any SQL runs. Any SQLException or RuntimeException from
 * the work, including a CONFLICT Failure, rolls back every statement of that work. Runtime
 * exceptions are rethrown unchanged, while SQLExceptions first trigger the loss check and then
 * become UNAVAILABLE.
 */
private <T> T transaction (Work<T> work)
{
ensureOpen ();
try {
    db.setAutoCommit (false);
    try {
        T out = work.run ();
        db.commit ();
        return out;
        }
    catch (SQLException | RuntimeException failure) {
        rollbackQuietly ();
        throw failure;
        }
    finally {
        // Autocommit is restored so later query calls, which open no transaction, see committed
        // data and commit nothing by accident.
        autoCommitQuietly ();
        }
    }
catch (SQLException failure) {
    reconnectIfLost (failure);
    throw new Failure (Failure.Code.UNAVAILABLE,
                       "Workflow store write failed: " + failure.getMessage ());
    }
}

/**
 * Claims ownership: bumps the store's epoch and stamps every live instance
 * with the new one.
 */
synchronized long takeEpoch ()
{
return transaction (() ->
    {
    // With no stored epoch the first owner gets 1. Otherwise it is the stored value plus one, so a
    // stored "4" yields 5.
    long epoch = 1;
    try (PreparedStatement read = db.prepareStatement (
            "SELECT value FROM wf_meta WHERE key='epoch'");
         ResultSet r = read.executeQuery ())
    {
        if (r.next ()) {
            epoch = Long.parseLong (r.getString (1)) + 1;
            }
        }
    // The epoch is kept as text in wf_meta.value. This upsert syntax is accepted by both SQLite
    // and PostgreSQL.
    try (PreparedStatement write = db.prepareStatement (
            "INSERT INTO wf_meta(key, value) VALUES('epoch', ?) "
                + "ON CONFLICT(key) DO UPDATE SET value=excluded.value"))
    {
        write.setString (1, Long.toString (epoch));
        write.executeUpdate ();
        }
    // Restamping every live row hands them to the new owner. A checkpoint from an engine still
    // holding the old epoch then matches no row and fails with CONFLICT, and due with the old
    // epoch returns nothing.
    try (PreparedStatement stamp = db.prepareStatement (
            "UPDATE wf_instance SET epoch = ? WHERE ended_at IS NULL"))
    {
        stamp.setLong (1, epoch);
        stamp.executeUpdate ();
        }
    return epoch;
    });
}

/**
 * Inserts a freshly created instance; its epoch must still be the store's
 * own, or the engine has been superseded and the write aborts.
 */
synchronized void insert (Row row)
{
// The INSERT ... SELECT ... WHERE form inserts zero rows unless wf_meta's epoch equals this row's
// epoch. A missing meta row also gives zero rows. Zero rows raises CONFLICT, and transaction rolls
// the insert back.
transaction (() ->
    {
    try (PreparedStatement write = db.prepareStatement ("INSERT INTO wf_instance"
        + "(id, chart, chart_name, revision, body, state, variables, tokens, "
        + "parent, parent_token, depth, transitions, epoch, seq, started_by, "
        + "started_at, updated_at, ended_at, error, pause_requested, "
        + "cancel_requested, paused_at, breakpoints, skip_breakpoint, outcome, "
        + "next_due) SELECT ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? "
        + "WHERE (SELECT value FROM wf_meta WHERE key='epoch') = ?"))
    {
        // Parameters 1 to 26 must follow the column list order exactly. The 27th is the epoch
        // guard.
        int i = 1;
        write.setString (i++, row.id ().toString ());
        write.setString (i++, row.chartId ().toString ());
        write.setString (i++, row.chartName ());
        write.setString (i++, row.revision ());
        write.setString (i++, row.body ());
        write.setString (i++, row.state ().name ());
        write.setString (i++, row.variables ());
        write.setString (i++, row.tokens ());
        // A top-level instance stores NULL for its parent, which row later maps back to null.
        write.setString (i++, (row.parentId () == null) ? null : row.parentId ().toString ());
        write.setString (i++, row.parentToken ());
        write.setInt (i++, row.depth ());
        write.setLong (i++, row.transitions ());
        write.setLong (i++, row.epoch ());
        write.setLong (i++, row.seq ());
        write.setString (i++, row.startedBy ().toString ());
        write.setLong (i++, row.startedAt ().toEpochMilli ());
        write.setLong (i++, row.updatedAt ().toEpochMilli ());
        setInstant (write, i++, row.endedAt ());
        write.setString (i++, row.error ());
        write.setInt (i++, row.pauseRequested () ? 1 : 0);
        write.setInt (i++, row.cancelRequested () ? 1 : 0);
        write.setString (i++, row.pausedAt ());
        write.setString (i++, row.breakpoints ());
        write.setString (i++, row.skipBreakpoint ());
        write.setString (i++, row.outcome ());
        setInstant (write, i++, row.nextDue ());
        // The guard is bound as a string because wf_meta.value is a TEXT column compared with the
        // epoch's decimal form.
        write.setString (i, Long.toString (row.epoch ()));
        if (write.executeUpdate () != 1) {
            throw new Failure (Failure.Code.CONFLICT,
                               "Another engine owns the workflow store"
                                   + " (epoch " + row.epoch () + " is stale)");
            }
        }
    // Pruning runs inside the same transaction, so creating an instance also deletes the chart's
    // runs beyond the newest KEEP_PER_CHART ended ones. If pruning fails, the insert is undone as
    // well.
    trim (row.chartId ());
    return null;
    });
}

/**
 * Durably applies one step's outcome: the instance row, its effect
 * records and its events --- or, when the row's epoch or sequence no
 * longer matches, nothing at all. A run that ended also stamps its chart's
 * last end in the same transaction.
 */
synchronized Row checkpoint (Row row, List<Effect> effects, List<Event> events)
{
// Optimistic concurrency: the update matches only when id, epoch and seq still equal what the
// caller read, and it writes seq + 1. For example a row read at seq 7 updates WHERE seq=7 and
// leaves 8. Reusing that same copy later finds no match and raises CONFLICT, which rolls back the
// effects and events too. Callers must carry on with the returned Row.
return transaction (() ->
    {
    long seq = row.seq () + 1;

    try (PreparedStatement write = db.prepareStatement ("UPDATE wf_instance SET "
        + "state=?, variables=?, tokens=?, transitions=?, seq=?, updated_at=?, "
        + "ended_at=?, error=?, pause_requested=?, cancel_requested=?, "
        + "paused_at=?, breakpoints=?, skip_breakpoint=?, outcome=?, next_due=? "
        + "WHERE id=? AND epoch=? AND seq=?"))
    {
        write.setString (1, row.state ().name ());
        write.setString (2, row.variables ());
        write.setString (3, row.tokens ());
        write.setLong (4, row.transitions ());
        write.setLong (5, seq);
        write.setLong (6, row.updatedAt ().toEpochMilli ());
        setInstant (write, 7, row.endedAt ());
        write.setString (8, row.error ());
        write.setInt (9, row.pauseRequested () ? 1 : 0);
        write.setInt (10, row.cancelRequested () ? 1 : 0);
        write.setString (11, row.pausedAt ());
        write.setString (12, row.breakpoints ());
        write.setString (13, row.skipBreakpoint ());
        write.setString (14, row.outcome ());
        setInstant (write, 15, row.nextDue ());
        write.setString (16, row.id ().toString ());
        write.setLong (17, row.epoch ());
        write.setLong (18, row.seq ());

        if (write.executeUpdate () != 1) {
            throw new Failure (Failure.Code.CONFLICT,
                               "Instance " + row.id () + " is owned by another engine");
            }
        }

    // Every effect touched by this step is tagged with the new seq, so the ledger's seq order
    // groups effects by the checkpoint that first wrote them.
    for (Effect e : effects) {
        upsertEffect (e, seq);
        }

    // Numbering continues after the highest stored seq. For example with a maximum of 12, three
    // events take 13, 14 and 15, and next ends at 16.
    long next = nextHistory (row.id ());

    for (Event e : events) {
        try (PreparedStatement write = db.prepareStatement (
                "INSERT INTO wf_history(instance, seq, time, kind, step, target, detail) "
                    + "VALUES(?,?,?,?,?,?,?)"))
        {
            write.setString (1, row.id ().toString ());
            write.setLong (2, next++);
            write.setLong (3, e.time ().toEpochMilli ());
            write.setString (4, e.kind ());
            write.setString (5, e.stepId ());
            write.setString (6, e.target ());
            write.setString (7, e.detail ());
            write.executeUpdate ();
            }
        }

    // Trimming is skipped when nothing was appended. next is one past the last seq written.
    if (!events.isEmpty ()) {
        trimHistory (row.id (), next);
        }

    // Only a run that ended stamps last_ended. On conflict only last_ended changes, so the chart's
    // last_slot written by slot is kept.
    if (row.endedAt () != null) {
        try (PreparedStatement stamp = db.prepareStatement ("INSERT INTO wf_chart_run"
            + "(chart, last_slot, last_ended) VALUES(?, NULL, ?) "
            + "ON CONFLICT(chart) DO UPDATE SET last_ended=excluded.last_ended"))
        {
            stamp.setString (1, row.chartId ().toString ());
            stamp.setLong (2, row.endedAt ().toEpochMilli ());
            stamp.executeUpdate ();
            }
        }

    // The fields are the caller's, except seq, which now matches the stored row.
    return new Row (row.id (), row.chartId (), row.chartName (), row.revision (),
                    row.body (), row.state (), row.variables (), row.tokens (),
                    row.parentId (), row.parentToken (), row.depth (),
                    row.transitions (), row.epoch (), seq, row.startedBy (),
                    row.startedAt (), row.updatedAt (), row.endedAt (),
                    row.error (), row.pauseRequested (), row.cancelRequested (),
                    row.pausedAt (), row.breakpoints (), row.skipBreakpoint (),
                    row.outcome (), row.nextDue ());
    });
}

/**
 * Moves an instance to another revision of its chart, makes it due at
 * once and records the event in its history.
 */
synchronized void migrate (java.util.UUID id, String revision, String body,
                           String variables, String tokens, Event event)
{
// Raising seq makes any Row copy read before the migration fail its next checkpoint with CONFLICT.
// next_due=0 makes due pick the instance up on its next poll.
transaction (() ->
    {
    try (PreparedStatement write = db.prepareStatement ("UPDATE wf_instance SET "
        + "revision=?, body=?, variables=?, tokens=?, seq=seq+1, next_due=0 WHERE id=?"))
    {
        write.setString (1, revision);
        write.setString (2, body);
        write.setString (3, variables);
        write.setString (4, tokens);
        write.setString (5, id.toString ());
        write.executeUpdate ();
        }

    // The migration event takes the next history number after the current maximum.
    long next = nextHistory (id);

    try (PreparedStatement write = db.prepareStatement ("INSERT INTO wf_history"
        + "(instance, seq, time, kind, step, target, detail) VALUES(?,?,?,?,?,?,?)"))
    {
        write.setString (1, id.toString ());
        write.setLong (2, next);
        write.setLong (3, event.time ().toEpochMilli ());
        write.setString (4, event.kind ());
        write.setString (5, event.stepId ());
        write.setString (6, event.target ());
        write.setString (7, event.detail ());
        write.executeUpdate ();
        }

    return null;
    });
}

/**
 * An effect is keyed by its id. A later write of the same id updates only state, receipt, error,
 * ended_at and note. Instance, step, attempt, kind, compensation, dispatched_at and seq keep their
 * first values, so an effect dispatched at seq 5 and finished at seq 9 still sorts at 5.
 */
private void upsertEffect (Effect e, long seq)
throws SQLException
{
try (PreparedStatement write = db.prepareStatement (
        "INSERT INTO wf_effect(id, instance, step, attempt, kind, compensation, "
            + "state, receipt, error, dispatched_at, ended_at, note, seq) "
            + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(id) DO UPDATE SET "
            + "state=excluded.state, receipt=excluded.receipt, error=excluded.error, "
            + "ended_at=excluded.ended_at, note=excluded.note"))
{
    int i = 1;
    write.setString (i++, e.id ().toString ());
    write.setString (i++, e.instanceId ().toString ());
    write.setString (i++, e.stepId ());
    write.setInt (i++, e.attempt ());
    write.setString (i++, e.kind ());
    write.setInt (i++, e.compensation () ? 1 : 0);
    write.setString (i++, e.state ());
    write.setString (i++, e.receipt ());
    write.setString (i++, e.error ());
    write.setLong (i++, e.dispatchedAt ().toEpochMilli ());
    setInstant (write, i++, e.endedAt ());
    write.setString (i++, e.note ());
    write.setLong (i, seq);
    write.executeUpdate ();
    }
}

/**
 * COALESCE turns an empty history into 1. The aggregate always yields one row, so the fallback
 * after r.next only applies if no row comes back at all.
 */
private long nextHistory (java.util.UUID id)
throws SQLException
{
try (PreparedStatement read = db.prepareStatement (
        "SELECT COALESCE(MAX(seq), 0) + 1 FROM wf_history WHERE instance=?"))
{
    read.setString (1, id.toString ());
    try (ResultSet r = read.executeQuery ()) {
        return r.next () ? r.getLong (1) : 1;
        }
    }
}

/**
 * Keeps an instance's history at its newest {@link #HISTORY_PER_INSTANCE}
 * events.
 */
private void trimHistory (java.util.UUID id, long next)
throws SQLException
{
// For next = 2101, with the last event at 2100, everything up to seq 2101 - 2000 - 1 = 100 is
// deleted, which leaves 101 to 2100, exactly 2000 events. When next is at most 2000, fewer events
// exist and nothing is done.
if (next <= HISTORY_PER_INSTANCE) {
    return;
    }

try (PreparedStatement write = db.prepareStatement (
        "DELETE FROM wf_history WHERE instance=? AND seq <= ?"))
{
    write.setString (1, id.toString ());
    write.setLong (2, next - HISTORY_PER_INSTANCE - 1);
    write.executeUpdate ();
    }
}

/**
 * Keeps a chart's newest terminal runs; everything older is deleted
 * whole.
 */
private void trim (java.util.UUID chartId)
throws SQLException
{
// Lists a chart's ended runs newest first, skipping the first KEEP_PER_CHART. SQLite needs a LIMIT
// before OFFSET, and -1 means no limit, while PostgreSQL accepts OFFSET alone. With 1003 ended
// runs, the 3 oldest ids come back. Live instances are never selected.
List<String> old = new ArrayList<> ();

try (PreparedStatement read = db.prepareStatement ("SELECT id FROM wf_instance "
    + "WHERE chart=? AND ended_at IS NOT NULL ORDER BY ended_at DESC"
    + ((dialect == Dialect.POSTGRES) ? " OFFSET ?" : " LIMIT -1 OFFSET ?")))
{
    read.setString (1, chartId.toString ());
    read.setInt (2, KEEP_PER_CHART);
    try (ResultSet r = read.executeQuery ()) {
        while (r.next ()) {
            old.add (r.getString (1));
            }
        }
    }

// The dependent rows of each old instance are deleted before the instance row itself.
for (String id : old) {
    // Table names come only from this fixed list, which is why they can be concatenated into the
    // SQL.
    for (String table : List.of ("wf_history", "wf_effect", "wf_signal")) {
        try (PreparedStatement write =
                db.prepareStatement ("DELETE FROM " + table + " WHERE instance=?"))
        {
            write.setString (1, id);
            write.executeUpdate ();
            }
        }

    try (PreparedStatement write =
            db.prepareStatement ("DELETE FROM wf_instance WHERE id=?"))
    {
        write.setString (1, id);
        write.executeUpdate ();
        }
    }
}

/**
 * The instance's row, or null.
 */
synchronized Row find (java.util.UUID id)
{
// row maps the columns by name, so the SELECT * column order does not matter.
return query ("SELECT * FROM wf_instance WHERE id=?", p -> p.setString (1, id.toString ()),
              r -> r.next () ? row (r) : null);
}

// ---------------------------------------------------------------- the work feed

/**
 * The live instances of the given epoch that are due now.
 */
synchronized List<java.util.UUID> due (java.time.Instant now, long epoch, int limit)
{
// Only live rows stamped with the caller's epoch are candidates, and a NULL next_due counts as
// due. Ascending next_due puts a poked row, whose next_due is 0, ahead of any timed one. NULLs
// sort first on SQLite and last on PostgreSQL.
return query ("SELECT id FROM wf_instance WHERE ended_at IS NULL AND epoch=? AND "
                  + "(next_due IS NULL OR next_due <= ?) ORDER BY next_due LIMIT ?",
              p ->
                  {
                  p.setLong (1, epoch);
                  p.setLong (2, now.toEpochMilli ());
                  p.setInt (3, limit);
                  },
              r ->
                  {
                  List<java.util.UUID> out = new ArrayList<> ();
                  while (r.next ()) {
                      out.add (java.util.UUID.fromString (r.getString (1)));
                      }
                  return out;
                  });
}

/**
 * All live rows, oldest first.
 */
synchronized List<Row> live ()
{
// Unlike due, this ignores epochs and due times and returns every live row.
return query ("SELECT * FROM wf_instance WHERE ended_at IS NULL ORDER BY started_at",
              p -> { },
              r ->
                  {
                  List<Row> out = new ArrayList<> ();
                  while (r.next ()) {
                      out.add (row (r));
                      }
                  return out;
                  });
}

/**
 * The children of one parent.
 */
synchronized List<Row> children (java.util.UUID parentId)
{
// Ended children are included too, since there is no ended_at filter.
return query ("SELECT * FROM wf_instance WHERE parent=? ORDER BY started_at",
              p -> p.setString (1, parentId.toString ()),
              r ->
                  {
                  List<Row> out = new ArrayList<> ();
                  while (r.next ()) {
                      out.add (row (r));
                      }
                  return out;
                  });
}

/**
 * The newest instances, live instances first.
 */
synchronized List<Row> list (java.util.UUID chartId, boolean endedToo, int limit)
{
// "1=1" lets each optional filter be appended with AND. Live rows sort first because "ended_at IS
// NULL" is true for them, and descending order puts true first.
String sql = "SELECT * FROM wf_instance WHERE 1=1"
                 + ((chartId == null) ? "" : " AND chart=?")
                 + (endedToo ? "" : " AND ended_at IS NULL")
                 + " ORDER BY (ended_at IS NULL) DESC, started_at DESC LIMIT ?";

return query (sql,
              p ->
                  {
                  int i = 1;
                  // The limit's parameter index depends on whether a chart filter was added. It is
                  // 1 without one and 2 with one.
                  if (chartId != null) {
                      p.setString (i++, chartId.toString ());
                      }
                  p.setInt (i, limit);
                  },
              r ->
                  {
                  List<Row> out = new ArrayList<> ();
                  while (r.next ()) {
                      out.add (row (r));
                      }
                  return out;
                  });
}

/**
 * Live instances per chart.
 */
synchronized Map<java.util.UUID, Long> liveCounts ()
{
return query ("SELECT chart, COUNT(*) FROM wf_instance WHERE ended_at IS NULL "
                  + "GROUP BY chart",
              p -> { },
              r ->
                  {
                  // Charts with no live instance are absent rather than present with a count of 0.
                  Map<java.util.UUID, Long> out = new LinkedHashMap<> ();
                  while (r.next ()) {
                      out.put (java.util.UUID.fromString (r.getString (1)), r.getLong (2));
                      }
                  return out;
                  });
}

// ---------------------------------------------------------------- effects

/**
 * The order ledger of one instance, in the order its effects happened.
 */
synchronized List<Effect> effects (java.util.UUID instanceId)
{
// Effects from the same checkpoint share a seq, so dispatch time breaks the tie.
return query ("SELECT * FROM wf_effect WHERE instance=? ORDER BY seq, dispatched_at",
              p -> p.setString (1, instanceId.toString ()),
              r ->
                  {
                  List<Effect> out = new ArrayList<> ();
                  while (r.next ()) {
                      out.add (effect (r));
                      }
                  return out;
                  });
}

/**
 * The record of one effect, or null.
 */
synchronized Effect effect (java.util.UUID effectId)
{
return query ("SELECT * FROM wf_effect WHERE id=?",
              p -> p.setString (1, effectId.toString ()),
              r -> r.next () ? effect (r) : null);
}

// ---------------------------------------------------------------- history

/**
 * Events after a sequence number, capped.
 */
synchronized List<Event> history (java.util.UUID instanceId, long after, int limit)
{
// Paging: pass 0 to start and then the last seq received. Events removed by trimHistory no longer
// appear, so the first page of a long history can start above 1.
return query ("SELECT seq, time, kind, step, target, detail FROM wf_history "
                  + "WHERE instance=? AND seq > ? ORDER BY seq LIMIT ?",
              p ->
                  {
                  p.setString (1, instanceId.toString ());
                  p.setLong (2, after);
                  p.setInt (3, limit);
                  },
              r ->
                  {
                  List<Event> out = new ArrayList<> ();
                  while (r.next ()) {
                      out.add (new Event (r.getLong (1),
                                          java.time.Instant.ofEpochMilli (r.getLong (2)),
                                          r.getString (3), r.getString (4), r.getString (5),
                                          r.getString (6)));
                      }
                  return out;
                  });
}

// ---------------------------------------------------------------- signals

/**
 * Stores a signal durably and makes the instance due at once. Returns
 * false for a signal id the instance already holds; fails when the
 * instance already holds {@link #MAX_SIGNALS} undelivered signals.
 */
synchronized boolean signal (java.util.UUID instanceId, String signalId,
                             String name, String payload, java.time.Instant now)
{
// The duplicate check counts delivered signals as well, so resending an id that was already
// consumed also returns false. It runs before the capacity check, so a duplicate sent to a full
// mailbox returns false rather than failing. With 100 undelivered signals the next one raises
// CAPACITY_EXHAUSTED, and nothing is written.
return transaction (() ->
    {
    try (PreparedStatement seen = db.prepareStatement (
            "SELECT COUNT(*) FROM wf_signal WHERE instance=? AND signal_id=?"))
    {
        seen.setString (1, instanceId.toString ());
        seen.setString (2, signalId);
        try (ResultSet r = seen.executeQuery ()) {
            if (r.next () && (r.getLong (1) > 0)) {
                return false;
                }
            }
        }

    try (PreparedStatement pending = db.prepareStatement (
            "SELECT COUNT(*) FROM wf_signal WHERE instance=? AND delivered=0"))
    {
        pending.setString (1, instanceId.toString ());
        try (ResultSet r = pending.executeQuery ()) {
            if (r.next () && (r.getLong (1) >= MAX_SIGNALS)) {
                throw new Failure (Failure.Code.CAPACITY_EXHAUSTED,
                                   "The instance holds " + MAX_SIGNALS
                                       + " undelivered signals");
                }
            }
        }

    try (PreparedStatement write = db.prepareStatement (
            "INSERT INTO wf_signal(instance, signal_id, name, payload, "
                + "created_at, delivered) VALUES(?,?,?,?,?,0)"))
    {
        write.setString (1, instanceId.toString ());
        write.setString (2, signalId);
        write.setString (3, name);
        write.setString (4, payload);
        write.setLong (5, now.toEpochMilli ());
        write.executeUpdate ();
        }

    // Setting next_due to 0 puts the instance ahead of every timed entry in due.
    try (PreparedStatement poke = db.prepareStatement (
            "UPDATE wf_instance SET next_due=0 WHERE id=?"))
    {
        poke.setString (1, instanceId.toString ());
        poke.executeUpdate ();
        }

    return true;
    });
}

/**
 * The oldest undelivered signal with this name.
 */
synchronized Signal pendingSignal (java.util.UUID instanceId, String name)
{
// First in, first out per name, with ties on created_at broken by signal id. Reading does not
// consume: the same signal comes back until deliverSignal marks it.
return query ("SELECT signal_id, name, payload, created_at FROM wf_signal "
                  + "WHERE instance=? AND name=? AND delivered=0 "
                  + "ORDER BY created_at, signal_id LIMIT 1",
              p ->
                  {
                  p.setString (1, instanceId.toString ());
                  p.setString (2, name);
                  },
              r -> r.next ()
                  ? new Signal (r.getString (1), r.getString (2), r.getString (3),
                                java.time.Instant.ofEpochMilli (r.getLong (4)))
                  : null);
}

/**
 * Marks a signal delivered.
 */
synchronized void deliverSignal (java.util.UUID instanceId, String signalId)
{
// The row is kept, only flagged, so signal still recognises the id as a duplicate. An unknown id
// updates nothing and raises no error.
transaction (() ->
    {
    try (PreparedStatement write =
            db.prepareStatement ("UPDATE wf_signal SET delivered=1 "
                                     + "WHERE instance=? AND signal_id=?"))
    {
        write.setString (1, instanceId.toString ());
        write.setString (2, signalId);
        write.executeUpdate ();
        }
    return null;
    });
}

/**
 * Uses the same count signal applies for its capacity check. An instance with no signals yields 0.
 */
synchronized int pendingSignals (java.util.UUID instanceId)
{
return query ("SELECT COUNT(*) FROM wf_signal WHERE instance=? AND delivered=0",
              p -> p.setString (1, instanceId.toString ()),
              r -> r.next () ? r.getInt (1) : 0);
}

/**
 * Makes one instance due at once.
 */
synchronized void poke (java.util.UUID id)
{
transaction (() ->
    {
    try (PreparedStatement write =
            db.prepareStatement ("UPDATE wf_instance SET next_due=0 WHERE id=?"))
    {
        write.setString (1, id.toString ());
        write.executeUpdate ();
        }
    return null;
    });
}

/**
 * Records the pause and cancel requests, replaces the breakpoints when
 * given, and makes the instance due at once.
 */
synchronized void request (java.util.UUID id, boolean pause, boolean cancel,
                           String breakpoints)
{
// Both flags are overwritten, so passing false clears an earlier request. A null breakpoints
// argument keeps the stored value through COALESCE.
transaction (() ->
    {
    try (PreparedStatement write = db.prepareStatement ("UPDATE wf_instance SET "
        + "pause_requested=?, cancel_requested=?, breakpoints=COALESCE(?, breakpoints), "
        + "next_due=0 WHERE id=?"))
    {
        write.setInt (1, pause ? 1 : 0);
        write.setInt (2, cancel ? 1 : 0);
        write.setString (3, breakpoints);
        write.setString (4, id.toString ());
        write.executeUpdate ();
        }
    return null;
    });
}

// ---------------------------------------------------------------- ticking

/**
 * The last slot the chart's schedule launched.
 */
synchronized java.time.Instant lastSlot (java.util.UUID chartId)
{
// getObject tells a NULL last_slot apart from a stored 0. A chart with no wf_chart_run row also
// yields null.
return query ("SELECT last_slot FROM wf_chart_run WHERE chart=?",
              p -> p.setString (1, chartId.toString ()),
              r -> r.next () && (r.getObject (1) != null)
                  ? java.time.Instant.ofEpochMilli (r.getLong (1)) : null);
}

/**
 * The newest end of the chart's runs.
 */
synchronized java.time.Instant lastEnded (java.util.UUID chartId)
{
// The value is written by checkpoint when a run ends. It is null until the chart's first run ends.
return query ("SELECT last_ended FROM wf_chart_run WHERE chart=?",
              p -> p.setString (1, chartId.toString ()),
              r -> r.next () && (r.getObject (1) != null)
                  ? java.time.Instant.ofEpochMilli (r.getLong (1)) : null);
}

/**
 * Records the last slot the chart's schedule launched.
 */
synchronized void slot (java.util.UUID chartId, java.time.Instant slot)
{
// One wf_chart_run row per chart holds both stamps. On conflict this touches only last_slot and
// leaves last_ended as it was.
transaction (() ->
    {
    try (PreparedStatement write = db.prepareStatement ("INSERT INTO wf_chart_run"
        + "(chart, last_slot, last_ended) VALUES(?, ?, NULL) "
        + "ON CONFLICT(chart) DO UPDATE SET last_slot=excluded.last_slot"))
    {
        write.setString (1, chartId.toString ());
        write.setLong (2, slot.toEpochMilli ());
        write.executeUpdate ();
        }
    return null;
    });
}

// ---------------------------------------------------------------- rows

private static Row row (ResultSet r)
throws SQLException
{
// An unknown state name makes State.valueOf throw an IllegalArgumentException. Since that is not
// an SQLException, query passes it through unchanged.
return new Row (java.util.UUID.fromString (r.getString ("id")),
                java.util.UUID.fromString (r.getString ("chart")),
                r.getString ("chart_name"), r.getString ("revision"),
                r.getString ("body"),
                WorkflowService.State.valueOf (r.getString ("state")),
                r.getString ("variables"), r.getString ("tokens"),
                (r.getString ("parent") == null) ? null
                                                 : java.util.UUID.fromString (r.getString ("parent")),
                r.getString ("parent_token"), r.getInt ("depth"),
                r.getLong ("transitions"), r.getLong ("epoch"), r.getLong ("seq"),
                java.util.UUID.fromString (r.getString ("started_by")),
                java.time.Instant.ofEpochMilli (r.getLong ("started_at")),
                java.time.Instant.ofEpochMilli (r.getLong ("updated_at")),
                instant (r, "ended_at"), r.getString ("error"),
                r.getInt ("pause_requested") == 1, r.getInt ("cancel_requested") == 1,
                r.getString ("paused_at"), r.getString ("breakpoints"),
                r.getString ("skip_breakpoint"), r.getString ("outcome"),
                instant (r, "next_due"));
}

private static Effect effect (ResultSet r)
throws SQLException
{
// The compensation flag maps from the stored 0 or 1, and ended_at stays null for an effect that
// has not finished.
return new Effect (java.util.UUID.fromString (r.getString ("id")),
                   java.util.UUID.fromString (r.getString ("instance")),
                   r.getString ("step"), r.getInt ("attempt"), r.getString ("kind"),
                   r.getInt ("compensation") == 1, r.getString ("state"),
                   r.getString ("receipt"), r.getString ("error"),
                   java.time.Instant.ofEpochMilli (r.getLong ("dispatched_at")),
                   instant (r, "ended_at"), r.getString ("note"));
}

private static java.time.Instant instant (ResultSet r, String column)
throws SQLException
{
// JDBC getLong returns 0 for SQL NULL, so wasNull is what tells a missing time apart from the
// epoch instant.
long value = r.getLong (column);
return r.wasNull () ? null : java.time.Instant.ofEpochMilli (value);
}

private static void setInstant (PreparedStatement write, int index,
                                java.time.Instant value)
throws SQLException
{
if (value == null) {
    // A null instant is stored as SQL NULL typed BIGINT, which both dialects accept for their
    // integer columns.
    write.setNull (index, java.sql.Types.BIGINT);
    }
else {
    write.setLong (index, value.toEpochMilli ());
    }
}

// =====================================================================
// Connection lifecycle.

private interface Binder
{

/**
 * Binder, Reader and Work are lambda shapes allowed to throw SQLException, so the JDBC calls
 * inside them need no local handling.
 */
void bind (PreparedStatement statement)
throws SQLException;
}

private interface Reader<T>
{

T read (ResultSet result)
throws SQLException;
}

private interface Work<T>
{

T run ()
throws SQLException;
}

/**
 * A read opens no transaction and relies on autocommit. The statement and result set are closed on
 * every path. An SQLException first triggers the loss check, and then surfaces as UNAVAILABLE.
 */
private <T> T query (String sql, Binder binder, Reader<T> reader)
{
ensureOpen ();
try (PreparedStatement statement = db.prepareStatement (sql)) {
    binder.bind (statement);
    try (ResultSet result = statement.executeQuery ()) {
        return reader.read (result);
        }
    }
catch (SQLException failure) {
    reconnectIfLost (failure);
    throw new Failure (Failure.Code.UNAVAILABLE,
                       "Workflow store read failed: " + failure.getMessage ());
    }
}

private void rollbackQuietly ()
{
// Errors here are swallowed so the caller rethrows the original failure rather than a rollback
// error.
try {
    db.rollback ();
    }
catch (SQLException ignored) {
    }
}

private void autoCommitQuietly ()
{
try {
    db.setAutoCommit (true);
    }
catch (SQLException ignored) {
    }
}

/**
 * After a failed statement on PostgreSQL, checks whether the session is
 * still valid; if it is not, marks the connection lost, closes it and
 * tries one reopen at once. SQLite connections are never reopened.
 */
private void reconnectIfLost (SQLException failure)
{
// A store that is already lost is left to ensureOpen's backoff. The isValid probe waits up to 2
// seconds, and a probe that throws counts as invalid.
if ((dialect == Dialect.POSTGRES) && !lost) {
    boolean valid;
    try {
        valid = db.isValid (2);
        }
    catch (SQLException broken) {
        valid = false;
        }
    if (valid) {
        return;         // a statement error on a healthy session
        }
    LOG.log (System.Logger.Level.WARNING,
             "Workflow store connection lost; reopening with backoff: "
                 + failure.getMessage ());
    lost = true;
    lostSince = nanos.getAsLong ();
    // The backoff restarts from zero for each new outage. If the immediate reopen below fails,
    // reopen sets the first delay of REOPEN_FIRST_MS.
    reopenDelayMs = 0;
    failedReopens = 0;
    closeQuietly ();
    reopen ();
    }
}

/**
 * While the connection is lost, fails fast with {@code UNAVAILABLE} until
 * the backoff delay has passed, then tries one reopen.
 */
private void ensureOpen ()
{
if (!lost) {
    return;
    }
// The subtraction keeps the comparison correct across a wrap of the clock value. Math.max keeps
// the message from saying "0 ms" in the final sub-millisecond.
if ((nanos.getAsLong () - reopenAt) < 0) {
    throw new Failure (Failure.Code.UNAVAILABLE,
                       "Workflow store unavailable: the database connection is lost;"
                           + " next attempt in "
                           + Math.max (1, (reopenAt - nanos.getAsLong ()) / 1_000_000)
                           + " ms");
    }
// Once the delay has passed, exactly one reopen is tried. If it fails, the call still throws, now
// reporting the doubled delay.
reopen ();
if (lost) {
    throw new Failure (Failure.Code.UNAVAILABLE,
                       "Workflow store unavailable: the database connection is lost;"
                           + " next attempt in " + reopenDelayMs + " ms");
    }
}

/**
 * First reopen delay 250 ms, doubling to a 10-second cap.
 */
static final long REOPEN_FIRST_MS = 250;
/**
 * The successive delays after failed reopens are 250, 500, 1000, 2000, 4000, 8000 ms, then 10000
 * ms for every later attempt.
 */
static final long REOPEN_MAX_MS = 10_000;

private void reopen ()
{
try {
    // The broken connection was closed beforehand by reconnectIfLost, so only the new one is kept
    // here.
    db = opener.open ();
    // The outage is measured from the moment of loss, not from the last attempt.
    long outage = (nanos.getAsLong () - lostSince) / 1_000_000;
    lost = false;
    reopenDelayMs = 0;
    LOG.log (System.Logger.Level.INFO,
             "Workflow store connection reopened after " + outage + " ms"
                 + " and " + failedReopens + " failed attempts");
    failedReopens = 0;
    }
catch (SQLException failed) {
    failedReopens++;
    // The first failure sets 250 ms and each later one doubles the delay, capped at REOPEN_MAX_MS.
    // For example 8000 ms becomes min(16000, 10000) = 10000.
    reopenDelayMs = (reopenDelayMs == 0) ? REOPEN_FIRST_MS
                                         : Math.min (reopenDelayMs * 2, REOPEN_MAX_MS);
    reopenAt = nanos.getAsLong () + reopenDelayMs * 1_000_000;
    // Only the first failure of an outage logs at ERROR, and the rest log at DEBUG, so a long
    // outage produces one error entry.
    LOG.log ((failedReopens == 1) ? System.Logger.Level.ERROR : System.Logger.Level.DEBUG,
             "Workflow store connection not reopened (attempt " + failedReopens
                 + "; next in " + reopenDelayMs + " ms): " + failed.getMessage ());
    }
}

private void closeQuietly ()
{
try {
    // Close errors are swallowed, both on loss and on store shutdown.
    db.close ();
    }
catch (SQLException ignored) {
    }
}

/**
 * True while the store's connection is lost and not yet restored.
 */
synchronized boolean connectionLost ()
{
// Read under the monitor, so the caller sees the flag as last set by a store call.
return lost;
}

@Override
public synchronized void close ()
{
// Closes the current connection. It does not set the lost state.
closeQuietly ();
}
}
