/*
 * Persists migration plans and their versioned reports behind one interface with two
 * implementations: an in-memory map and a JDBC store written for PostgreSQL. Both keep a plan as
 * the JSON text from PlanJson.encode and rebuild it with PlanJson.decode on every read, so each
 * find or list returns fresh objects, and changes to them take effect only through another save.
 * Every JDBC operation goes through run, which creates the tables lazily and turns any
 * SQLException into an UNAVAILABLE failure.
 */
package com.rennerio.scadaops.kernel.migration.operations;

import com.rennerio.scadaops.sdk.Failure;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

/**
 * Durable plans and reports.
 *
 * <p>A plan is kept as its complete JSON image and {@link #list()} reads newest created first.
 * Reports are keyed {@code (planId, version)}.
 */
public interface PlanStore {

  /** Insert or replace the plan. */
  void save(MigrationPlan plan);

  /** The plan, or empty when unknown. */
  Optional<MigrationPlan> find(UUID id);

  /** Newest first. */
  List<MigrationPlan> list();

  /** Removes the plan so it stops appearing in {@link #list()}; an unknown id is ignored. */
  void delete(UUID id);

  /** Persist one report; {@code version} is unique per plan. */
  void saveReport(UUID planId, int version, Instant createdAt, String json);

  /** The report of that version, or empty. */
  Optional<String> report(UUID planId, int version);

  /** An in-memory store. */
  static PlanStore memory() {
    return new Memory();
  }

  /** In-memory store keeping one JSON image per plan and report. */
  final class Memory implements PlanStore {

    /**
     * Keyed by plan id; the insertion order does not reach callers because list sorts by creation
     * time.
     */
    private final Map<UUID, String> plans = new LinkedHashMap<>();
    /**
     * Reports per plan, each inner TreeMap keyed by version; delete removes only the plan and
     * leaves these entries in place.
     */
    private final Map<UUID, Map<Integer, String>> reports = new LinkedHashMap<>();

    @Override
    public synchronized void save(MigrationPlan plan) {
      // The plan is encoded now, so later changes to the same object are not seen until the next
      // save.
      plans.put(plan.id(), PlanJson.encode(plan, true).toString());
    }

    @Override
    public synchronized Optional<MigrationPlan> find(UUID id) {
      return Optional.ofNullable(plans.get(id)).map(PlanJson::decode);
    }

    @Override
    public synchronized List<MigrationPlan> list() {
      var all = new ArrayList<MigrationPlan>();
      for (var body : plans.values()) {
        all.add(PlanJson.decode(body));
      }
      // Newest createdAt first; plans with equal timestamps keep the map's insertion order because
      // List.sort is stable.
      all.sort(Comparator.comparing(MigrationPlan::createdAt).reversed());
      return all;
    }

    @Override
    public synchronized void delete(UUID id) {
      plans.remove(id);
    }

    @Override
    public synchronized void saveReport(UUID planId, int version, Instant at, String json) {
      // A repeated version replaces the earlier report here, whereas the JDBC store rejects it.
      reports.computeIfAbsent(planId, k -> new TreeMap<>()).put(version, json);
    }

    @Override
    public synchronized Optional<String> report(UUID planId, int version) {
      // An unknown plan falls back to an empty map, so the lookup yields empty instead of
      // throwing.
      return Optional.ofNullable(reports.getOrDefault(planId, Map.of()).get(version));
    }
  }

  /**
   * JDBC-backed store. The two tables are created on first use; the {@code body} column holds
   * the plan's JSON image and the other columns its summary.
   */
  final class Postgres implements PlanStore {

    private static final System.Logger LOG = System.getLogger(Postgres.class.getName());

    static final String PLAN_TABLE =
        "CREATE TABLE IF NOT EXISTS ih_migration_plan ("
            + "id uuid PRIMARY KEY, name text NOT NULL,"
            + " created_at timestamptz NOT NULL, updated_at timestamptz NOT NULL,"
            + " body text NOT NULL)";

    static final String REPORT_TABLE =
        "CREATE TABLE IF NOT EXISTS ih_migration_plan_report ("
            + "plan_id uuid NOT NULL, version integer NOT NULL,"
            + " created_at timestamptz NOT NULL, body text NOT NULL,"
            + " PRIMARY KEY (plan_id, version))";

    private final DataSource source;
    /**
     * Set once both CREATE TABLE IF NOT EXISTS statements have run; until then each call reissues
     * them, which IF NOT EXISTS makes harmless.
     */
    private final AtomicBoolean ensured = new AtomicBoolean();

    public Postgres(DataSource source) {
      this.source = Objects.requireNonNull(source);
    }

    /**
     * Borrows one connection per unit of work and closes it afterwards; a failure in table
     * creation or in the work is logged with its cause, while the caller receives only the generic
     * Failure.
     */
    private <T> T run(Work<T> work) {
      try (var c = source.getConnection()) {
        if (!ensured.get()) {
          try (var s = c.createStatement()) {
            s.execute(PLAN_TABLE);
            s.execute(REPORT_TABLE);
          }
          ensured.set(true);
        }
        return work.run(c);
      } catch (SQLException failure) {
        LOG.log(System.Logger.Level.WARNING, "Migration plans unavailable", failure);
        throw new Failure(Failure.Code.UNAVAILABLE, "Migration plans are unavailable");
      }
    }

    @Override
    public void save(MigrationPlan plan) {
      var body = PlanJson.encode(plan, true).toString();
      run(
          c -> {
            // Upsert on id: a new plan inserts every column, while an existing row keeps its
            // original created_at and takes the new name, updated_at and body.
            try (var s =
                c.prepareStatement(
                    "INSERT INTO ih_migration_plan(id,name,created_at,updated_at,body)"
                        + " VALUES (?,?,?,?,?) ON CONFLICT (id) DO UPDATE SET name=EXCLUDED.name,"
                        + " updated_at=EXCLUDED.updated_at, body=EXCLUDED.body")) {
              s.setObject(1, plan.id());
              s.setString(2, plan.name());
              s.setTimestamp(3, Timestamp.from(plan.createdAt()));
              s.setTimestamp(4, Timestamp.from(plan.updatedAt()));
              s.setString(5, body);
              s.executeUpdate();
            }
            // Work must return a value, so operations with no result return null.
            return null;
          });
    }

    @Override
    public Optional<MigrationPlan> find(UUID id) {
      return run(
          c -> {
            try (var s = c.prepareStatement("SELECT body FROM ih_migration_plan WHERE id = ?")) {
              s.setObject(1, id);
              try (var r = s.executeQuery()) {
                // id is the primary key, so at most one row matches; a body that cannot be decoded
                // throws out of find unchanged, since run maps only SQLException, whereas list
                // skips such rows.
                return r.next() ? Optional.of(PlanJson.decode(r.getString(1))) : Optional.empty();
              }
            }
          });
    }

    @Override
    public List<MigrationPlan> list() {
      return run(
          c -> {
            // The database orders by created_at, matching the order the Memory store produces.
            try (var s = c.prepareStatement("SELECT body FROM ih_migration_plan ORDER BY created_at DESC")) {
              var out = new ArrayList<MigrationPlan>();
              try (var r = s.executeQuery()) {
                while (r.next()) {
                  decodeInto(r.getString(1), out);
                }
              }
              return out;
            }
          });
    }

    /** An unreadable row is logged and skipped so it does not fail the whole list. */
    private static void decodeInto(String body, List<MigrationPlan> out) {
      try {
        out.add(PlanJson.decode(body));
      } catch (RuntimeException unreadable) {
        LOG.log(System.Logger.Level.WARNING, "A kept migration plan was skipped", unreadable);
      }
    }

    @Override
    public void delete(UUID id) {
      run(
          c -> {
            try (var s = c.prepareStatement("DELETE FROM ih_migration_plan WHERE id = ?")) {
              s.setObject(1, id);
              s.executeUpdate();
            }
            return null;
          });
    }

    @Override
    public void saveReport(UUID planId, int version, Instant at, String json) {
      run(
          c -> {
            // There is no ON CONFLICT clause, so a second report with the same plan and version
            // violates the primary key, and run reports that as UNAVAILABLE.
            try (var s =
                c.prepareStatement(
                    "INSERT INTO ih_migration_plan_report(plan_id,version,created_at,body)"
                        + " VALUES (?,?,?,?)")) {
              s.setObject(1, planId);
              s.setInt(2, version);
              s.setTimestamp(3, Timestamp.from(at));
              s.setString(4, json);
              s.executeUpdate();
            }
            return null;
          });
    }

    @Override
    public Optional<String> report(UUID planId, int version) {
      return run(
          c -> {
            try (var s =
                c.prepareStatement(
                    "SELECT body FROM ih_migration_plan_report WHERE plan_id = ? AND version = ?")) {
              s.setObject(1, planId);
              s.setInt(2, version);
              try (var r = s.executeQuery()) {
                return r.next() ? Optional.of(r.getString(1)) : Optional.empty();
              }
            }
          });
    }

    /**
     * Lets the lambdas throw SQLException so run can catch it in one place.
     */
    private interface Work<T> {
      T run(Connection connection) throws SQLException;
    }
  }
}
