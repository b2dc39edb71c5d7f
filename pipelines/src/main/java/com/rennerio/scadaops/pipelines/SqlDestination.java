/*
 * Delivers batches of pipeline events to a PostgreSQL table over one JDBC connection, opened
 * lazily and reused until a transient failure or close drops it. deliver binds every item into a
 * single prepared statement, either as an envelope row or as values picked from the event by
 * configured JSON paths, then executes one batch and commits. Any SQL error rolls the whole batch
 * back, and transientFailure decides whether the outcome is a retry or a rejection. connect and
 * prepareTable share the ready flag, so the envelope table is checked once per connection, and the
 * synchronized methods keep the connection and that flag consistent across callers.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.lab.LabPolicy;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientConnectionException;
import java.sql.SQLTransientException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.postgresql.Driver;

/**
 * Writes the pipeline's payload into a PostgreSQL table and acknowledges only after the data
 * commits. Transient database conditions such as a connection failure or restart ask for a retry;
 * other errors reject the delivery instead of retrying an event the table will always reject. The
 * database endpoint and user are checked against the lab's demo database policy.
 *
 * <p>The standard target is the envelope table created on first use: one row per distinct event
 * (pipeline, run, record key), with the payload as JSONB. A target with configured columns instead
 * binds each listed column's path against the event - for example {@code deviceId =
 * $.meta.deviceId}, {@code ts = $.time}, {@code t = $.value} - and writes one row per delivery.
 */
final class SqlDestination implements Destination {
  private final String table;
  private final String url;
  private final String user;
  private final String password;
  private final Map<String, String> columns;
  private Connection connection;
  private boolean ready;

  SqlDestination(String table, String url, String user, String password) {
    this(table, url, user, password, Map.of());
  }

  SqlDestination(
      String table, String url, String user, String password, Map<String, String> columns) {
    // The policy is checked here and again in connect before every use, so a disallowed URL or
    // user fails at construction and before any reconnect.
    LabPolicy.requireDemoDatabase(url, user);
    this.table = table;
    this.url = url;
    this.user = user;
    this.password = password;
    // The copy keeps insertion order, and that order fixes both the SQL column list and the order
    // of the bound values.
    this.columns = new LinkedHashMap<>(columns);
  }

  @Override
  public Outcome deliver(List<DeliveryStore.Item> items) {
    // Passing null means no row count is recorded.
    return deliver(items, null);
  }

  /** A committed batch only: one transaction, so a retry never half-applies what was acked. */
  synchronized Outcome deliver(List<DeliveryStore.Item> items, int[] rows) {
    try {
      Connection db = connect();
      // Auto-commit is turned off so that every row in the batch commits or rolls back together;
      // the finally block restores it on the reused connection.
      db.setAutoCommit(false);
      try (PreparedStatement ps = db.prepareStatement(insertSql())) {
        for (DeliveryStore.Item item : items) {
          if (columns.isEmpty()) {
            bindEnvelope(ps, item);
          } else {
            bindColumns(ps, item);
          }
          ps.addBatch();
        }
        // One failing item fails the whole batch, so the outcome applies to every item passed in.
        int[] counts = ps.executeBatch();
        db.commit();
        if (rows != null) {
          // When given, rows receives the inserted count in its first slot.
          rows[0] = inserted(counts);
        }
        return Outcome.DELIVERED;
      } catch (SQLException e) {
        // The rollback runs before the rethrow, so the outer handler sees the original exception
        // and the connection holds no open transaction.
        rollback(db);
        throw e;
      } finally {
        db.setAutoCommit(true);
      }
    } catch (SQLException e) {
      String state = e.getSQLState() == null ? "" : e.getSQLState();
      String message = "SQL state " + state + ": " + e.getMessage();
      // A transient failure drops the connection so the next deliver reconnects and runs
      // prepareTable again; a permanent failure keeps the connection.
      if (transientFailure(e)) {
        disconnect();
        return Outcome.retry(message);
      }
      return Outcome.rejected(message);
    }
  }

  /**
   * A failure that can succeed later: a transient or recoverable exception, or a SQL state in the
   * connection, resource, operator-intervention or transaction-rollback classes, 55000, or no state
   * at all. Everything else will fail the same way again.
   */
  static boolean transientFailure(SQLException e) {
    if (e instanceof SQLTransientException
        || e instanceof SQLTransientConnectionException
        || e instanceof SQLRecoverableException) {
      return true;
    }
    String state = e.getSQLState() == null ? "" : e.getSQLState();
    // For example, 08006 connection failure, 40001 serialization failure and 57P01 admin shutdown
    // lead to a retry, while 23505 unique violation or 42P01 undefined table are rejected.
    return state.startsWith("08")
        || state.startsWith("53")
        || state.startsWith("57")
        || state.startsWith("40")
        || state.equals("55000")
        || state.isEmpty();
  }

  private String insertSql() {
    if (columns.isEmpty()) {
      // ON CONFLICT DO NOTHING, together with the unique key on pipeline, run and record key, lets
      // a retried batch resend events that already committed without an error; those duplicates
      // count as zero rows.
      return "INSERT INTO "
          + table
          + "(pipeline_id, run_id, record_key, record_time, payload)"
          + " VALUES(?::uuid, ?::uuid, ?, ?, ?::jsonb) ON CONFLICT DO NOTHING";
    }
    // For columns deviceId and ts this builds INSERT INTO table(deviceId, ts) VALUES(?, ?), with
    // one placeholder per configured column.
    StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append('(');
    sql.append(String.join(", ", columns.keySet())).append(") VALUES(");
    for (int i = 0; i < columns.size(); i++) {
      sql.append(i == 0 ? "?" : ", ?");
    }
    return sql.append(')').toString();
  }

  private static void bindEnvelope(PreparedStatement ps, DeliveryStore.Item item)
      throws SQLException {
    // Record.key derives the record key and an optional time from the payload and item id; without
    // a time, the item's creation time fills the NOT NULL record_time column.
    Record.Key key = Record.key(item.payload(), item.id());
    ps.setString(1, item.pipelineId().toString());
    ps.setString(2, item.runId().toString());
    ps.setString(3, key.recordKey());
    ps.setTimestamp(4, Timestamp.from(key.time() == null ? item.createdAt() : key.time()));
    ps.setString(5, item.payload());
  }

  private void bindColumns(PreparedStatement ps, DeliveryStore.Item item) throws SQLException {
    Object event;
    try {
      event = Json.parse(item.payload());
    } catch (RuntimeException notJson) {
      // Wrapping the parse error as SQL state 22023 sends it through the normal handler, where
      // transientFailure classes it as permanent and the batch is rejected.
      throw new SQLException("The event is not JSON: " + notJson.getMessage(), "22023");
    }
    int index = 1;
    for (String path : columns.values()) {
      // Paths are read in the same order as the column names in insertSql, so the i-th bound value
      // matches the i-th column.
      Object value = Paths.get(event, path);
      if (value == null) {
        // A path that resolves to nothing binds SQL NULL.
        ps.setObject(index, null);
      } else if (value instanceof Boolean b) {
        ps.setBoolean(index, b);
      } else if (value instanceof BigDecimal d) {
        ps.setBigDecimal(index, d);
      } else if (value instanceof Number n) {
        // Numbers that are not BigDecimal bind as doubles.
        ps.setDouble(index, n.doubleValue());
      } else if (value instanceof String text) {
        // Sent as text: PostgreSQL casts unknown literals to whatever the column is -
        // numerics, booleans, timestamps, enums - without the mapping guessing any of them.
        ps.setString(index, text);
      } else {
        ps.setString(index, Json.render(value)); // arrays and objects bind as text or JSON
      }
      index++;
    }
  }

  private static int inserted(int[] counts) {
    int n = 0;
    for (int c : counts) {
      // SUCCESS_NO_INFO counts as one row and negative codes such as EXECUTE_FAILED count as none,
      // so counts of 1, 0 and SUCCESS_NO_INFO total 2.
      n += c == Statement.SUCCESS_NO_INFO ? 1 : Math.max(0, c);
    }
    return n;
  }

  private Connection connect() throws SQLException {
    LabPolicy.requireDemoDatabase(url, user);
    // A kept connection is reused only if it is open and passes a validity check within 2 seconds;
    // otherwise it is closed and replaced.
    if (connection != null && !connection.isClosed() && connection.isValid(2)) {
      // ready is false after a failed prepareTable, so the table check is tried again on the kept
      // connection.
      if (!ready) {
        prepareTable(connection);
      }
      return connection;
    }
    disconnect();
    Properties properties = new Properties();
    if (user != null) {
      properties.setProperty("user", user);
    }
    if (password != null) {
      properties.setProperty("password", password);
    }
    // The PostgreSQL driver reads these timeouts in seconds.
    properties.setProperty("connectTimeout", "10");
    properties.setProperty("socketTimeout", "60");
    if (!columns.isEmpty()) {
      // In column mode, strings are sent without a type so the server casts them to each column's
      // type, which the text branch in bindColumns relies on.
      properties.setProperty("stringtype", "unspecified");
    }
    Connection db = new Driver().connect(url, properties);
    // A JDBC driver returns null for a URL it does not handle; state 08001 makes that case
    // retryable.
    if (db == null) {
      throw new SQLException("The PostgreSQL driver did not accept " + url, "08001");
    }
    connection = db;
    prepareTable(db);
    return db;
  }

  private void prepareTable(Connection db) throws SQLException {
    if (!columns.isEmpty()) {
      ready = true; // a table with configured columns is not created by the pipeline
      return;
    }
    try (Statement s = db.createStatement()) {
      // IF NOT EXISTS lets every new connection run this without failing when the table already
      // exists, and the UNIQUE constraint is what the envelope insert's ON CONFLICT relies on.
      s.execute(
          "CREATE TABLE IF NOT EXISTS "
              + table
              + "(id BIGSERIAL PRIMARY KEY,"
              + " pipeline_id UUID NOT NULL, run_id UUID NOT NULL,"
              + " record_key TEXT NOT NULL, record_time TIMESTAMPTZ NOT NULL,"
              + " payload JSONB NOT NULL, inserted_at TIMESTAMPTZ NOT NULL DEFAULT now(),"
              + " UNIQUE(pipeline_id, run_id, record_key))");
    }
    ready = true;
  }

  private void disconnect() {
    // ready is cleared first so the next connect prepares the table again, even when there was no
    // connection.
    ready = false;
    if (connection == null) {
      return;
    }
    try {
      // Close errors are ignored because the connection is discarded either way.
      connection.close();
    } catch (SQLException ignored) {
    }
    connection = null;
  }

  private static void rollback(Connection db) {
    try {
      // A failed rollback is ignored so the original SQL error still reaches the caller.
      db.rollback();
    } catch (SQLException ignored) {
    }
  }

  @Override
  public synchronized void close() {
    disconnect();
  }

  @SuppressWarnings("unused")
  static Instant time(Object value) {
    return value instanceof String s ? Instant.parse(s) : null;
  }

  @SuppressWarnings("unused")
  static UUID uuid(String s) {
    return UUID.fromString(s);
  }
}
