/*
 * Keeps alarm transfer jobs as AlarmJson text, either in a synchronized in-process map or in a
 * Postgres table keyed by job id. Both stores decode on every read, so each read returns a freshly
 * built record, and both list recent jobs newest first by creation time. The Postgres store
 * creates its table and index on first use and turns any SQL failure into an UNAVAILABLE failure.
 * When listing, Postgres skips rows whose body no longer decodes, while the memory store lets a
 * decode failure propagate.
 */
package com.rennerio.scadaops.kernel.migration.alarms;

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

/** Persists recent alarm transfer jobs. */
public interface AlarmJobStore {

    static final int KEEP = 100;

    void save(AlarmJob job);

    Optional<AlarmJob> find(UUID id);

    List<AlarmJob> recent(int limit);

    static AlarmJobStore memory() {
        return new Memory();
    }

    final class Memory implements AlarmJobStore {

        /**
         * Ordered by first save; a later save of the same id replaces the text but keeps its
         * position, so listing order comes from the sort, not from the map.
         */
        private final Map<UUID, String> jobs = new LinkedHashMap<>();

        @Override
        public synchronized void save(AlarmJob job) {
            jobs.put(job.id(), AlarmJson.text(job));
        }

        @Override
        public synchronized Optional<AlarmJob> find(UUID id) {
            return Optional.ofNullable(jobs.get(id)).map(AlarmJson::job);
        }

        @Override
        public synchronized List<AlarmJob> recent(int limit) {
            List<AlarmJob> all = new ArrayList<>();
            for (String body : jobs.values()) {
                all.add(AlarmJson.job(body));
            }
            // Sorts newest first by createdAt; because the sort is stable, jobs with equal times
            // keep their map order.
            all.sort(Comparator.comparing(AlarmJob::createdAt).reversed());
            // A limit above the job count returns everything. A negative limit makes subList
            // throw. The result is an unmodifiable copy.
            return List.copyOf(all.subList(0, Math.min(limit, all.size())));
        }
    }

    final class Postgres implements AlarmJobStore {

        private static final System.Logger LOG = System.getLogger(Postgres.class.getName());

        /**
         * body holds the full job JSON; id, created_at, state and updated_at are copied into their
         * own columns so rows can be ordered by creation time without decoding.
         */
        static final String TABLE = "CREATE TABLE IF NOT EXISTS ih_migration_alarm_job (id uuid PRIMARY KEY, created_at timestamptz NOT NULL, state text NOT NULL, body text NOT NULL, updated_at timestamptz NOT NULL)";

        static final String INDEX = "CREATE INDEX IF NOT EXISTS ih_migration_alarm_job_created ON ih_migration_alarm_job(created_at)";

        private final DataSource source;
        /**
         * Set only after the DDL has succeeded once. Concurrent first calls may both run the
         * statements, which IF NOT EXISTS tolerates.
         */
        private final AtomicBoolean ensured =
                new AtomicBoolean();

        public Postgres(DataSource source) {
            this.source = Objects.requireNonNull(source);
        }

        /**
         * Every operation goes through here: the table is created on first use,
         * and a database failure becomes UNAVAILABLE.
         */
        private <T> T run(Work<T> work) {
            // Each operation opens and closes its own connection. The DDL check happens inside
            // that connection before the work runs.
            try (Connection c = source.getConnection()) {
                if (!ensured.get()) {
                    try (Statement s = c.createStatement()) {
                        s.execute(TABLE);
                        s.execute(INDEX);
                    }
                    ensured.set(true);
                }
                // The work runs inside the try, so its SQLExceptions are logged and mapped too;
                // runtime exceptions, such as decode failures, pass through unchanged.
                return work.run(c);
            } catch (SQLException failure) {
                LOG.log(System.Logger.Level.WARNING, "Alarm transfer jobs unavailable", failure);
                throw new Failure(
                        Failure.Code.UNAVAILABLE,
                        "Alarm transfer jobs are unavailable");
            }
        }

        /** Upserts on the id. */
        @Override
        public void save(AlarmJob job) {
            // The job is encoded before connecting, so an encoding failure never opens a
            // connection.
            String body = AlarmJson.text(job);
            run(c -> {
                // created_at is written only on insert; the conflict branch leaves it untouched,
                // so an existing job keeps its place in the recent listing.
                try (PreparedStatement s = c.prepareStatement("""
                        INSERT INTO ih_migration_alarm_job(id,created_at,state,body,updated_at)
                        VALUES (?,?,?,?,?)
                        ON CONFLICT (id) DO UPDATE SET state=EXCLUDED.state,
                            body=EXCLUDED.body, updated_at=EXCLUDED.updated_at""")) {
                    s.setObject(1, job.id());
                    s.setTimestamp(2, Timestamp.from(job.createdAt()));
                    s.setString(3, job.state().name());
                    s.setString(4, body);
                    s.setTimestamp(5, Timestamp.from(job.updatedAt()));
                    s.executeUpdate();
                }
                return null;
            });
        }

        @Override
        public Optional<AlarmJob> find(UUID id) {
            return run(c -> {
                try (PreparedStatement s =
                        c.prepareStatement("SELECT body FROM ih_migration_alarm_job WHERE id = ?")) {
                    s.setObject(1, id);
                    try (ResultSet r = s.executeQuery()) {
                        // A stored body that no longer decodes throws here, unlike recent, which
                        // skips it.
                        return r.next() ? Optional.of(AlarmJson.job(r.getString(1))) : Optional.empty();
                    }
                }
            });
        }

        @Override
        public List<AlarmJob> recent(int limit) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "SELECT body FROM ih_migration_alarm_job ORDER BY created_at DESC LIMIT ?")) {
                    s.setInt(1, limit);
                    List<AlarmJob> out = new ArrayList<>();
                    try (ResultSet r = s.executeQuery()) {
                        while (r.next()) {
                            decodeInto(r.getString(1), out);
                        }
                    }
                    return List.copyOf(out);
                }
            });
        }

        /**
         * One unreadable body is logged and skipped rather than failing the whole listing.
         */
        private static void decodeInto(String body, List<AlarmJob> out) {
            try {
                out.add(AlarmJson.job(body));
            } catch (RuntimeException unreadable) {
                LOG.log(System.Logger.Level.WARNING, "A kept alarm transfer job was skipped", unreadable);
            }
        }

        private interface Work<T> {
            T run(Connection connection) throws SQLException;
        }
    }
}
