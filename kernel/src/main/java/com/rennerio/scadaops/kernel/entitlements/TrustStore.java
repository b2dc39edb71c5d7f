/*
 * Saves and loads named text entries for the trust state, holding one clock document and one
 * document per issuer's catalog. It comes in two forms: an in-process map, and a PostgreSQL table
 * that is created on first use and written by upsert. Both load everything at once as a
 * name-to-body map, and both overwrite an entry that has the same name.
 */
package com.rennerio.scadaops.kernel.entitlements;

import com.rennerio.scadaops.sdk.Failure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

/**
 * Persistence for the {@link TrustState}: small opaque entries (the clock mark
 * document and one document per imported revocation catalog).
 */
public interface TrustStore {

  /** All persisted entries (name → body). */
  Map<String, String> load();

  /** Persist one entry; {@code at} is the caller's time of saving. */
  void save(String name, String body, Instant at);

  /** Drop an entry; removing a missing entry is not an error. */
  void remove(String name);

  static TrustStore memory() {
    return new Memory();
  }

  /** Process-local trust state. */
  final class Memory implements TrustStore {

    /**
     * Sorted by name; load returns an immutable copy, so callers do not see later saves.
     */
    private final Map<String, String> entries = new TreeMap<>();

    @Override
    public synchronized Map<String, String> load() {
      return Map.copyOf(entries);
    }

    @Override
    public synchronized void save(String name, String body, Instant at) {
      // The save time is accepted but not kept; only the name and body are stored.
      entries.put(name, body);
    }

    @Override
    public synchronized void remove(String name) {
      entries.remove(name);
    }
  }

  /**
   * Table {@code ih_entitlement_trust}: one text row per name, created on
   * first use. {@code updated_at} is the caller's time, not the database's.
   */
  final class Postgres implements TrustStore {

    private static final System.Logger LOG = System.getLogger(Postgres.class.getName());
    public static final String TABLE =
        "CREATE TABLE IF NOT EXISTS ih_entitlement_trust ("
            + "name text PRIMARY KEY, updated_at timestamptz NOT NULL, body text NOT NULL)";

    private final DataSource source;
    /**
     * Set only after the CREATE TABLE statement succeeds, so a failed attempt is repeated on the
     * next call.
     */
    private final AtomicBoolean ensured = new AtomicBoolean();

    public Postgres(DataSource source) {
      this.source = Objects.requireNonNull(source);
    }

    /**
     * Each call borrows a connection and closes it afterwards; a SQLException is logged and
     * rethrown as an UNAVAILABLE Failure, which the trust state catches and logs.
     */
    private <T> T run(Work<T> work) {
      try (Connection c = source.getConnection()) {
        if (!ensured.get()) {
          try (Statement s = c.createStatement()) {
            s.execute(TABLE);
          }
          ensured.set(true);
        }
        return work.run(c);
      } catch (SQLException failure) {
        LOG.log(System.Logger.Level.WARNING, "Entitlement trust state unavailable", failure);
        throw new Failure(Failure.Code.UNAVAILABLE, "Entitlement trust state is unavailable");
      }
    }

    @Override
    public Map<String, String> load() {
      return run(
          c -> {
            Map<String, String> out = new TreeMap<>();
            try (PreparedStatement s = c.prepareStatement("SELECT name, body FROM ih_entitlement_trust");
                ResultSet r = s.executeQuery()) {
              while (r.next()) {
                out.put(r.getString(1), r.getString(2));
              }
            }
            return out;
          });
    }

    @Override
    public void save(String name, String body, Instant at) {
      run(
          c -> {
            // An upsert keyed by name, so repeated saves replace the body and updated_at instead
            // of adding rows.
            try (PreparedStatement s =
                c.prepareStatement(
                    "INSERT INTO ih_entitlement_trust(name,updated_at,body) VALUES (?,?,?) "
                        + "ON CONFLICT (name) DO UPDATE SET updated_at=EXCLUDED.updated_at, body=EXCLUDED.body")) {
              s.setString(1, name);
              s.setTimestamp(2, Timestamp.from(at));
              s.setString(3, body);
              s.executeUpdate();
            }
            return null;
          });
    }

    @Override
    public void remove(String name) {
      run(
          c -> {
            try (PreparedStatement s =
                c.prepareStatement("DELETE FROM ih_entitlement_trust WHERE name=?")) {
              s.setString(1, name);
              s.executeUpdate();
            }
            return null;
          });
    }

    /**
     * Lets the lambdas throw SQLException so that run can turn it into a Failure in one place.
     */
    private interface Work<T> {
      T run(Connection c) throws SQLException;
    }
  }
}
