/*
 * Persists history transfer jobs as JSON text keyed by job id, either in process memory or in a
 * Postgres table. Both implementations encode with TransferJson on save and decode on every read,
 * so callers always get a freshly decoded job. recent orders jobs newest first by creation time
 * and truncates the list to the limit. The Postgres store creates its table and index on the first
 * call and turns any SQLException into an UNAVAILABLE failure.
 */
package com.rennerio.scadaops.kernel.migration.history;

import com.rennerio.scadaops.sdk.Failure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

/**
 * Keeps history transfer jobs so a stopped job can be found again and resumed from its
 * checkpoint.
 */
public interface TransferStore {

    /** Number of recent jobs to keep. */
    int KEEP = 100;

    /** Creates or replaces by {@link TransferJob#id()}. */
    void save(TransferJob job);

    /**
     * Empty when no job has that id.
     */
    Optional<TransferJob> find(UUID id);

    /** Newest first, at most {@code limit} jobs. */
    List<TransferJob> recent(int limit);

    /**
     * Each call returns a new, independent store.
     */
    static TransferStore memory() {
        return new Memory();
    }

    /** Process-lifetime memory, for wiring without a database and for tests. */
    final class Memory implements TransferStore {

        /**
         * Saving an existing id replaces its body in place; recent sorts explicitly, so insertion
         * order does not matter.
         */
        private final Map<UUID, String> jobs = new LinkedHashMap<>();

        @Override
        public synchronized void save(TransferJob job) {
            // Keeps the encoded text rather than the job, so reads go through the same decode as
            // the Postgres store.
            jobs.put(job.id(), TransferJson.job(job).toString());
        }

        @Override
        public synchronized Optional<TransferJob> find(UUID id) {
            return Optional.ofNullable(jobs.get(id)).map(Memory::decode);
        }

        @Override
        public synchronized List<TransferJob> recent(int limit) {
            List<TransferJob> all = new ArrayList<>();
            for (String body : jobs.values()) all.add(decode(body));
            all.sort(Comparator.comparing(TransferJob::createdAt).reversed());
            // A negative limit makes subList throw; the returned list is unmodifiable.
            return List.copyOf(all.subList(0, Math.min(limit, all.size())));
        }

        private static TransferJob decode(String body) {
            return TransferJson.job(body);
        }
    }

    /** Postgres-backed jobs; the table is created on first use. */
    final class Postgres implements TransferStore {

        private static final System.Logger LOG = System.getLogger(Postgres.class.getName());

        /**
         * The full job lives in body; state and the timestamps are copied into columns beside it.
         */
        static final String TABLE = "CREATE TABLE IF NOT EXISTS ih_migration_history_job (id uuid PRIMARY KEY, created_at timestamptz NOT NULL, state text NOT NULL, body text NOT NULL, updated_at timestamptz NOT NULL)";

        /**
         * Serves the ORDER BY created_at DESC in recent.
         */
        static final String INDEX = "CREATE INDEX IF NOT EXISTS ih_migration_history_job_created ON ih_migration_history_job(created_at)";

        private final DataSource source;
        /**
         * Set only after both DDL statements succeed, so a failure retries on the next call;
         * concurrent first calls may both run the DDL, which IF NOT EXISTS tolerates.
         */
        private final AtomicBoolean ensured = new AtomicBoolean();

        public Postgres(DataSource source) {
            this.source = Objects.requireNonNull(source);
        }

        private <T> T run(Work<T> work) {
            // Opens one connection per operation, closed when the work returns or throws.
            try (Connection c = source.getConnection()) {
                if (!ensured.get()) {
                    try (Statement s = c.createStatement()) {
                        s.execute(TABLE);
                        s.execute(INDEX);
                    }
                    ensured.set(true);
                }
                return work.run(c);
            } catch (SQLException failure) {
                LOG.log(System.Logger.Level.WARNING, "History transfer jobs unavailable", failure);
                // Only SQLException is converted here; runtime exceptions from the work, such as a
                // decode failure in find, propagate unchanged.
                throw new Failure(Failure.Code.UNAVAILABLE, "History transfer jobs are unavailable");
            }
        }

        @Override
        public void save(TransferJob job) {
            String body = TransferJson.job(job).toString();
            run(c -> {
                // On conflict, created_at keeps its first inserted value, while state, body and
                // updated_at are replaced.
                try (PreparedStatement s = c.prepareStatement("""
                        INSERT INTO ih_migration_history_job(id,created_at,state,body,updated_at)
                        VALUES (?,?,?,?,?) ON CONFLICT (id) DO UPDATE SET
                            state=EXCLUDED.state, body=EXCLUDED.body, updated_at=EXCLUDED.updated_at""")) {
                    s.setObject(1, job.id());
                    s.setTimestamp(2, Timestamp.from(job.createdAt()));
                    s.setString(3, job.state().name());
                    s.setString(4, body);
                    s.setTimestamp(5, Timestamp.from(job.updatedAt()));
                    s.executeUpdate();
                }
                // Work must return a value, so the update returns null.
                return null;
            });
        }

        @Override
        public Optional<TransferJob> find(UUID id) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "SELECT body FROM ih_migration_history_job WHERE id = ?")) {
                    s.setObject(1, id);
                    try (ResultSet r = s.executeQuery()) {
                        // A body that cannot be decoded throws here, whereas recent skips such
                        // rows.
                        return r.next() ? Optional.of(decode(r.getString(1))) : Optional.empty();
                    }
                }
            });
        }

        @Override
        public List<TransferJob> recent(int limit) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement("""
                        SELECT body FROM ih_migration_history_job
                        ORDER BY created_at DESC LIMIT ?""")) {
                    // The limit goes straight into the SQL LIMIT clause.
                    s.setInt(1, limit);
                    List<TransferJob> out = new ArrayList<>();
                    try (ResultSet r = s.executeQuery()) {
                        while (r.next()) decodeInto(r.getString(1), out);
                    }
                    return List.copyOf(out);
                }
            });
        }

        /** Skips, and logs, a body that cannot be decoded. */
        private static void decodeInto(String body, List<TransferJob> out) {
            try {
                // Catching RuntimeException keeps one corrupt row from hiding the rest of the
                // list.
                out.add(decode(body));
            } catch (RuntimeException unreadable) {
                LOG.log(System.Logger.Level.WARNING, "A kept history transfer job was skipped", unreadable);
            }
        }

        private static TransferJob decode(String body) {
            return TransferJson.job(body);
        }

        /**
         * Lets the lambdas throw SQLException, which run converts into a Failure.
         */
        private interface Work<T> {

            T run(Connection c) throws SQLException;
        }
    }
}
