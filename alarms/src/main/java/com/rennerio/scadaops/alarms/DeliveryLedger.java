/*
 * Keeps a durable table of notification send results in the alarm store, plus a second table
 * holding at most one review per delivery. The constructor creates or upgrades both tables, so
 * every other method can assume they exist. The add methods insert a row, giving it an id if it
 * has none, and can delete the matching attempt row in the same transaction; afterwards they prune
 * by age and count at most once a minute. Reads either page newest-first through search with a
 * seq-based cursor or look rows up by id, occurrence or profile. All database work runs inside
 * store.transact.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Durable record of notification send results and of their reviews, kept
 * for a retention period and capped at a maximum number of records.
 */
final class DeliveryLedger {

    /**
     * Used only to report prune failures, which are logged instead of thrown.
     */
    private static final System.Logger LOG = System.getLogger(DeliveryLedger.class.getName());

    /**
     * Defaults used by the two-argument constructor: rows older than 90 days, or beyond the newest
     * 100000, are deleted by prune.
     */
    static final Duration RETENTION = Duration.ofDays(90);
    static final int MAX_RECORDS = 100000;

    private final AlarmStore store;
    private final java.time.Clock clock;
    private final java.time.Duration retention;
    private final int maxRecords;
    /**
     * Start time of the last prune, guarded by synchronized(this); EPOCH makes the first add after
     * construction prune.
     */
    private Instant lastPrune = Instant.EPOCH;

    DeliveryLedger(AlarmStore store, java.time.Clock clock) {
        this(store, clock, RETENTION, MAX_RECORDS);
    }

    DeliveryLedger(AlarmStore store, java.time.Clock clock, Duration retention, int maxRecords) {
        this.store = store;
        this.clock = clock;
        this.retention = retention;
        this.maxRecords = maxRecords;
        // Schema setup runs at construction and uses IF NOT EXISTS and column checks, so building
        // a ledger over an existing database leaves its rows intact.
        store.transact(db -> createTables(db, store.dialect()));
    }

    /** The store this ledger lives in. */
    AlarmStore store() {
        return store;
    }

    private static Void createTables(Connection db, AlarmStore.Dialect dialect) throws SQLException {
        boolean pg = dialect == AlarmStore.Dialect.POSTGRES;
        try (Statement s = db.createStatement()) {
            // time_ms: indexed epoch millis for range queries; time stays the
            // human-readable form. seq: insertion order for cursors and pruning.
            s.execute("CREATE TABLE IF NOT EXISTS delivery(seq "
                    + (pg ? "BIGSERIAL PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT") + ", id TEXT NOT NULL UNIQUE,"
                    + " time TEXT NOT NULL, time_ms " + (pg ? "BIGINT" : "INTEGER") + " NOT NULL, pipeline_id TEXT,"
                    + " pipeline TEXT, occurrence_id TEXT, alarm TEXT, stage " + (pg ? "BIGINT" : "INTEGER") + " NOT NULL,"
                    + " channel TEXT, recipient TEXT, outcome TEXT NOT NULL,"
                    + " detail TEXT, receipt TEXT, receipt_time TEXT, profile_id TEXT, alarm_id TEXT, contact TEXT,"
                    + " provider_sid TEXT, speech TEXT)");
            // The time_ms index serves both the retention delete in prune and the from/to filters
            // in page.
            s.execute("CREATE INDEX IF NOT EXISTS delivery_time ON delivery(time_ms)");
            s.execute("CREATE INDEX IF NOT EXISTS delivery_alarm ON delivery(alarm)");
            s.execute("CREATE INDEX IF NOT EXISTS delivery_sid ON delivery(provider_sid)");
        }
        // Adds columns missing from databases written by older releases.
        addColumn(db, pg, "block", "TEXT");
        // Both added columns are nullable, so rows written before they existed read back with a
        // null block and a null latency.
        addColumn(db, pg, "latency_ms", pg ? "BIGINT" : "INTEGER");
        try (Statement s = db.createStatement()) {
            // Profile and occurrence indexes back ofProfile, lastOf, lastSends and ofOccurrence.
            s.execute("CREATE INDEX IF NOT EXISTS delivery_profile ON delivery(profile_id)");
            s.execute("CREATE INDEX IF NOT EXISTS delivery_occurrence ON delivery(occurrence_id)");
            // One review per delivery.
            s.execute("CREATE TABLE IF NOT EXISTS delivery_review(delivery_id TEXT PRIMARY KEY, action TEXT NOT NULL,"
                    + " by_name TEXT, at TEXT NOT NULL, note TEXT, resend_id TEXT)");
        }
        // Returns null only because transact expects a function with a result.
        return null;
    }

    /** Adds a column to deliveries of databases written by older releases. */
    private static void addColumn(Connection db, boolean pg, String name, String type) throws SQLException {
        // Postgres accepts ADD COLUMN IF NOT EXISTS, so no lookup is needed on that path.
        if (pg) {
            try (Statement s = db.createStatement()) {
                s.execute("ALTER TABLE delivery ADD COLUMN IF NOT EXISTS " + name + " " + type);
            }
            return;
        }
        boolean exists = false;
        try (Statement s = db.createStatement();
                ResultSet columns = s.executeQuery("PRAGMA table_info(delivery)")) {
            while (columns.next()) {
                if (name.equals(columns.getString("name"))) {
                    exists = true;
                    break;
                }
            }
        }
        // Adding only when absent keeps repeated startups from failing on a duplicate column.
        if (!exists) {
            try (Statement s = db.createStatement()) {
                s.execute("ALTER TABLE delivery ADD COLUMN " + name + " " + type);
            }
        }
    }

    /** A delivery with the details stored beside it; null fields are stored as NULL. */
    record Entry(AlarmNotifications.Delivery delivery, UUID profileId, UUID alarmId, String contact,
            String providerSid, String speech, Long latencyMillis) {

        /** Without a latency. */
        Entry(AlarmNotifications.Delivery delivery, UUID profileId, UUID alarmId, String contact,
                String providerSid, String speech) {
            // A null latency is stored as NULL in latency_ms and reads back as null through
            // entry().
            this(delivery, profileId, alarmId, contact, providerSid, speech, null);
        }

        static Entry of(AlarmNotifications.Delivery delivery) {
            return new Entry(delivery, null, null, null, null, null);
        }

        static Entry of(AlarmNotifications.Delivery delivery, UUID profileId) {
            return new Entry(delivery, profileId, null, null, null, null);
        }
    }

    /**
     * Stores the record. When {@code attemptId} is given, the attempt row is
     * deleted in the same transaction.
     */
    AlarmNotifications.Delivery add(Entry entry) {
        return add(entry, null);
    }

    /**
     * The insert and the attempt delete share one transaction, so either both are kept or neither
     * is. The returned delivery carries the id actually stored, which later calls to providerSid,
     * receipt and find need.
     */
    AlarmNotifications.Delivery add(Entry entry, UUID attemptId) {
        AlarmNotifications.Delivery delivery = withId(entry.delivery());
        store.transact(db -> {
            insert(db, delivery, entry);
            if (attemptId != null) {
                AttemptLedger.delete(db, attemptId);
            }
            return null;
        });
        // Pruning runs after the insert has committed, so a prune failure cannot undo the insert;
        // pruneSometimes logs such failures instead of throwing them.
        pruneSometimes();
        return delivery;
    }

    /**
     * A delivery that already has an id is stored as given; otherwise a copy with a random UUID is
     * made, and every other field is carried over unchanged.
     */
    private static AlarmNotifications.Delivery withId(AlarmNotifications.Delivery d) {
        if (d.id() != null) {
            return d;
        }
        return new AlarmNotifications.Delivery(d.time(), d.pipelineId(), d.pipeline(), d.occurrenceId(),
                d.alarm(), d.stage(), d.channel(), d.to(), d.outcome(), d.detail(), UUID.randomUUID(),
                d.receipt(), d.receiptTime(), d.block());
    }

    private static Void insert(Connection db, AlarmNotifications.Delivery delivery, Entry entry)
            throws SQLException {
        try (PreparedStatement insert = db.prepareStatement("INSERT INTO delivery(id, time, time_ms, pipeline_id,"
                + " pipeline, occurrence_id, alarm, stage, channel, recipient, outcome, detail, receipt, receipt_time,"
                + " profile_id, alarm_id, contact, provider_sid, speech, block, latency_ms)"
                + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            insert.setString(1, delivery.id().toString());
            // The instant is stored twice: as ISO-8601 text, which delivery() parses back, and as
            // epoch millis for indexed range queries and pruning.
            insert.setString(2, delivery.time().toString());
            insert.setLong(3, delivery.time().toEpochMilli());
            text(insert, 4, delivery.pipelineId());
            text(insert, 5, delivery.pipeline());
            text(insert, 6, delivery.occurrenceId());
            text(insert, 7, delivery.alarm());
            insert.setInt(8, delivery.stage());
            text(insert, 9, delivery.channel());
            text(insert, 10, delivery.to());
            insert.setString(11, delivery.outcome());
            text(insert, 12, delivery.detail());
            text(insert, 13, delivery.receipt());
            text(insert, 14, delivery.receiptTime());
            text(insert, 15, entry.profileId());
            text(insert, 16, entry.alarmId());
            text(insert, 17, entry.contact());
            text(insert, 18, entry.providerSid());
            text(insert, 19, entry.speech());
            text(insert, 20, delivery.block());
            // setNull is used here because the latency is a boxed Long whose absence must become
            // SQL NULL, not 0.
            if (entry.latencyMillis() == null) {
                insert.setNull(21, Types.BIGINT);
            } else {
                insert.setLong(21, entry.latencyMillis());
            }
            insert.executeUpdate();
        }
        return null;
    }

    List<AlarmNotifications.Delivery> newest(int limit) {
        // Clamps the page size to 1..500: for example, 0 becomes 1 and 1000 becomes 500. The query
        // has no filters and no cursor, so it returns the newest rows.
        int bounded = Math.max(1, Math.min(limit, 500));
        return search(new AlarmNotifications.DeliveryQuery(null, null, null, null, null, null, null, bounded)).items();
    }

    AlarmNotifications.DeliveryPage search(AlarmNotifications.DeliveryQuery query) {
        // The cursor is parsed before the transaction opens, so a malformed cursor fails without
        // touching the database.
        long after = cursor(query.cursor());
        return store.transact(db -> page(db, query, after));
    }

    /**
     * A cursor is the seq of the last row on the previous page. An absent or empty cursor maps to
     * Long.MAX_VALUE so that seq<? matches every row. Non-numeric text or a value below 1 is
     * reported as an INVALID_CONFIGURATION Failure.
     */
    private static long cursor(String cursor) {
        if (cursor == null || cursor.isEmpty()) {
            return Long.MAX_VALUE;
        }
        try {
            long value = Long.parseLong(cursor);
            if (value < 1) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException failure) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid delivery cursor");
        }
    }

    /**
     * Rows are filtered by seq below the cursor plus any given filters, newest first, with one row
     * more than the limit. For example, with limit 20 and 21 matching rows, 20 items are returned,
     * more is true, and the next cursor is the seq of the 20th item; the following call then
     * starts just below it.
     */
    private static AlarmNotifications.DeliveryPage page(Connection db, AlarmNotifications.DeliveryQuery q, long before)
            throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT id, time, pipeline_id, pipeline, occurrence_id, alarm, stage,"
                + " channel, recipient, outcome, detail, receipt, receipt_time, profile_id, alarm_id, contact,"
                + " provider_sid, speech, seq, block, latency_ms FROM delivery WHERE seq<?");
        List<Object> args = new ArrayList<>();
        args.add(before);
        // from is inclusive and to is exclusive, both compared in epoch millis.
        condition(sql, args, "time_ms>=?", q.from() == null ? null : q.from().toEpochMilli());
        condition(sql, args, "time_ms<?", q.to() == null ? null : q.to().toEpochMilli());
        // Blank filter strings count as absent, so an empty channel or outcome does not filter to
        // empty values.
        condition(sql, args, "channel=?", blankToNull(q.channel()));
        condition(sql, args, "outcome=?", blankToNull(q.outcome()));
        // The query's reference is matched against the alarm column.
        condition(sql, args, "alarm=?", blankToNull(q.reference()));
        condition(sql, args, "pipeline_id=?", q.pipelineId() == null ? null : q.pipelineId().toString());
        sql.append(" ORDER BY seq DESC LIMIT ?");
        // One extra row tells whether a next page exists.
        args.add(q.limit() + 1);
        List<AlarmNotifications.Delivery> items = new ArrayList<>();
        long lastSeq = 0;
        boolean more = false;
        try (PreparedStatement select = db.prepareStatement(sql.toString())) {
            // Arguments are bound in the order the clauses were appended, which keeps each value
            // on its own placeholder.
            for (int i = 0; i < args.size(); i++) {
                select.setObject(i + 1, args.get(i));
            }
            try (ResultSet r = select.executeQuery()) {
                while (r.next()) {
                    // Reaching the limit with a row still left means that row was the extra one,
                    // so it is not returned and only marks that a next page exists.
                    if (items.size() == q.limit()) {
                        more = true;
                        break;
                    }
                    items.add(delivery(r));
                    lastSeq = r.getLong("seq");
                }
            }
        }
        // The next cursor is given only when the extra row was seen; otherwise the page is the
        // last one.
        return new AlarmNotifications.DeliveryPage(items, more ? String.valueOf(lastSeq) : null);
    }

    /**
     * The clause and its value are added together or not at all, so the number of placeholders
     * always equals the number of arguments.
     */
    private static void condition(StringBuilder sql, List<Object> args, String clause, Object value) {
        if (value == null) {
            return;
        }
        sql.append(" AND ").append(clause);
        args.add(value);
    }

    private static String blankToNull(String text) {
        return text == null || text.isBlank() ? null : text;
    }

    /** Looks up one delivery with its record details. */
    java.util.Optional<Entry> find(UUID id) {
        // Unlike search, this returns the full Entry, including profile, alarm id, contact,
        // provider id, speech and latency.
        return store.transact(db -> {
            try (PreparedStatement q = db.prepareStatement("SELECT id, time, pipeline_id, pipeline, occurrence_id,"
                    + " alarm, stage, channel, recipient, outcome, detail, receipt, receipt_time, profile_id, alarm_id,"
                    + " contact, provider_sid, speech, seq, block, latency_ms FROM delivery WHERE id=?")) {
                q.setString(1, id.toString());
                try (ResultSet r = q.executeQuery()) {
                    return r.next() ? java.util.Optional.of(entry(r)) : java.util.Optional.empty();
                }
            }
        });
    }

    /** Attaches a provider id to its ledger entry. */
    void providerSid(UUID deliveryId, String providerSid) {
        // The update matches at most one row; an unknown delivery id changes nothing and is not
        // reported.
        store.transact(db -> {
            try (PreparedStatement u = db.prepareStatement("UPDATE delivery SET provider_sid=? WHERE id=?")) {
                u.setString(1, providerSid);
                u.setString(2, deliveryId.toString());
                u.executeUpdate();
            }
            return null;
        });
    }

    /** Records a receipt; returns whether an entry matched. */
    boolean receipt(UUID deliveryId, String receipt, Instant at) {
        // True only when exactly one row was updated; because id is UNIQUE, the count is 0 or 1.
        return store.transact(db -> {
            try (PreparedStatement u = db.prepareStatement(
                    "UPDATE delivery SET receipt=?, receipt_time=? WHERE id=?")) {
                u.setString(1, receipt);
                u.setString(2, at.toString());
                u.setString(3, deliveryId.toString());
                return u.executeUpdate() == 1;
            }
        });
    }

    /**
     * Prunes at most once per minute. The timestamp is claimed inside the lock before pruning, so
     * concurrent adds within the minute skip, while the prune itself runs outside the lock. For
     * example, after a prune at 12:00:00, an add at 12:00:59 skips and one at 12:01:00 prunes,
     * because a gap of exactly one minute is not less than one minute.
     */
    private void pruneSometimes() {
        Instant now = clock.instant();
        synchronized (this) {
            if (java.time.Duration.between(lastPrune, now).compareTo(java.time.Duration.ofMinutes(1)) < 0) {
                return;
            }
            lastPrune = now;
        }
        try {
            prune(now);
        } catch (Failure failure) {
            LOG.log(System.Logger.Level.WARNING, "Pruning delivery records failed", failure);
        }
    }

    /** Deletes records past retention and beyond the newest {@code maxRecords}. */
    void prune(Instant now) {
        // The cutoff in epoch millis; rows with time_ms strictly below it are deleted.
        long oldest = now.minus(retention).toEpochMilli();
        store.transact(db -> {
            // The count cap finds the seq of the (maxRecords+1)th newest row and deletes it and
            // every older row. For example, with a cap of 100000 and 100005 rows, offset 100000
            // picks the 100001st newest, so 5 rows go. With no more rows than the cap, the
            // subquery yields no row, the comparison with NULL is never true, and nothing is
            // deleted.
            try (PreparedStatement old = db.prepareStatement("DELETE FROM delivery WHERE time_ms<?");
                    PreparedStatement excess = db.prepareStatement(
                            "DELETE FROM delivery WHERE seq<=(SELECT seq FROM delivery ORDER BY seq DESC"
                            + " LIMIT 1 OFFSET ?)")) {
                // The age delete runs first, so the count cap applies only to rows within
                // retention.
                old.setLong(1, oldest);
                old.executeUpdate();
                excess.setInt(1, maxRecords);
                excess.executeUpdate();
            }
            return null;
        });
    }

    private static Entry entry(ResultSet r) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull is what separates a missing latency from a
        // latency of zero.
        long latency = r.getLong("latency_ms");
        Long latencyMillis = r.wasNull() ? null : latency;
        return new Entry(delivery(r), uuid(r.getString("profile_id")), uuid(r.getString("alarm_id")),
                r.getString("contact"), r.getString("provider_sid"), r.getString("speech"),
                latencyMillis);
    }

    /** All ledger entries of one occurrence, oldest first, capped by {@code limit}. */
    List<Entry> ofOccurrence(UUID occurrenceId, int limit) {
        // Ordered by seq ascending, which is insertion order, and capped at limit rows.
        return store.transact(db -> {
            List<Entry> out = new ArrayList<>();
            try (PreparedStatement q = db.prepareStatement("SELECT id, time, pipeline_id, pipeline, occurrence_id,"
                    + " alarm, stage, channel, recipient, outcome, detail, receipt, receipt_time, profile_id, alarm_id,"
                    + " contact, provider_sid, speech, seq, block, latency_ms FROM delivery WHERE occurrence_id=?"
                    + " ORDER BY seq LIMIT ?")) {
                q.setString(1, occurrenceId.toString());
                q.setInt(2, limit);
                try (ResultSet r = q.executeQuery()) {
                    while (r.next()) {
                        out.add(entry(r));
                    }
                }
            }
            return out;
        });
    }

    /** Ledger entries of the profile since {@code since}, newest first. */
    List<Entry> ofProfile(UUID profileId, Instant since) {
        // No row cap; since is inclusive and compared against time_ms.
        return store.transact(db -> {
            List<Entry> out = new ArrayList<>();
            try (PreparedStatement q = db.prepareStatement("SELECT id, time, pipeline_id, pipeline, occurrence_id,"
                    + " alarm, stage, channel, recipient, outcome, detail, receipt, receipt_time, profile_id, alarm_id,"
                    + " contact, provider_sid, speech, seq, block, latency_ms FROM delivery WHERE profile_id=?"
                    + " AND time_ms>=? ORDER BY seq DESC")) {
                q.setString(1, profileId.toString());
                q.setLong(2, since.toEpochMilli());
                try (ResultSet r = q.executeQuery()) {
                    while (r.next()) {
                        out.add(entry(r));
                    }
                }
            }
            return out;
        });
    }

    /** Newest ledger entry for the profile whose outcome is one of {@code outcomes}. */
    java.util.Optional<Entry> lastOf(UUID profileId, List<String> outcomes) {
        // Builds one placeholder per outcome; the outcome values are bound from index 2, after the
        // profile id.
        String marks = String.join(",", Collections.nCopies(outcomes.size(), "?"));
        String sql = "SELECT id, time, pipeline_id, pipeline, occurrence_id, alarm, stage, channel, recipient,"
                + " outcome, detail, receipt, receipt_time, profile_id, alarm_id, contact, provider_sid, speech,"
                + " seq, block, latency_ms FROM delivery WHERE profile_id=? AND outcome IN (" + marks
                + ") ORDER BY seq DESC LIMIT 1";
        return store.transact(db -> {
            try (PreparedStatement q = db.prepareStatement(sql)) {
                q.setString(1, profileId.toString());
                for (int i = 0; i < outcomes.size(); i++) {
                    q.setString(i + 2, outcomes.get(i));
                }
                try (ResultSet r = q.executeQuery()) {
                    return r.next() ? java.util.Optional.of(entry(r)) : java.util.Optional.empty();
                }
            }
        });
    }

    /** The outcomes of the most recent attempted sends for a profile, newest first. */
    List<String> lastSends(UUID profileId, int limit) {
        // Only SENT, FAILED and UNKNOWN rows count as attempted sends; other outcomes are skipped
        // rather than cutting the list short.
        return store.transact(db -> {
            List<String> out = new ArrayList<>();
            try (PreparedStatement q = db.prepareStatement("SELECT outcome FROM delivery WHERE profile_id=?"
                    + " AND outcome IN ('SENT','FAILED','UNKNOWN') ORDER BY seq DESC LIMIT ?")) {
                q.setString(1, profileId.toString());
                q.setInt(2, limit);
                try (ResultSet r = q.executeQuery()) {
                    while (r.next()) {
                        out.add(r.getString(1));
                    }
                }
            }
            return out;
        });
    }

    /** One review decision, stored alongside the ledger rows. */
    record Review(UUID deliveryId, String action, String by, Instant at, String note, UUID resendId) { }

    /** Stores a review; a second review of the same delivery conflicts. */
    void review(Review review) {
        // The check and the insert run in one transaction. A repeat review is reported as a
        // CONFLICT Failure, and the delivery_id primary key also rejects a duplicate insert.
        store.transact(db -> {
            if (reviewed(db, review.deliveryId())) {
                throw new Failure(Failure.Code.CONFLICT, "The delivery was already reviewed");
            }
            // The positional VALUES follow the table's column order: delivery_id, action, by_name,
            // at, note, resend_id.
            try (PreparedStatement insert = db.prepareStatement("INSERT INTO delivery_review VALUES(?,?,?,?,?,?)")) {
                insert.setString(1, review.deliveryId().toString());
                insert.setString(2, review.action());
                text(insert, 3, review.by());
                insert.setString(4, review.at().toString());
                text(insert, 5, review.note());
                text(insert, 6, review.resendId());
                insert.executeUpdate();
            }
            return null;
        });
    }

    private static boolean reviewed(Connection db, UUID deliveryId) throws SQLException {
        try (PreparedStatement q = db.prepareStatement("SELECT 1 FROM delivery_review WHERE delivery_id=?")) {
            q.setString(1, deliveryId.toString());
            try (ResultSet r = q.executeQuery()) {
                return r.next();
            }
        }
    }

    /** Reviews of the given deliveries. */
    List<Review> reviews(List<UUID> deliveryIds) {
        // Returns at once for an empty list, without opening a transaction or building an empty IN
        // list.
        if (deliveryIds.isEmpty()) {
            return List.of();
        }
        String marks = String.join(",", Collections.nCopies(deliveryIds.size(), "?"));
        String sql = "SELECT delivery_id, action, by_name, at, note, resend_id FROM delivery_review"
                + " WHERE delivery_id IN (" + marks + ")";
        return store.transact(db -> {
            List<Review> out = new ArrayList<>();
            try (PreparedStatement q = db.prepareStatement(sql)) {
                for (int i = 0; i < deliveryIds.size(); i++) {
                    q.setString(i + 1, deliveryIds.get(i).toString());
                }
                try (ResultSet r = q.executeQuery()) {
                    while (r.next()) {
                        out.add(review(r));
                    }
                }
            }
            return out;
        });
    }

    /**
     * Columns are read by position, so this must follow the SELECT order in reviews. The review
     * time is stored as ISO-8601 text and parsed back with Instant.parse.
     */
    private static Review review(ResultSet r) throws SQLException {
        return new Review(UUID.fromString(r.getString(1)), r.getString(2), r.getString(3),
                Instant.parse(r.getString(4)), r.getString(5), uuid(r.getString(6)));
    }

    /**
     * The time is rebuilt from the ISO text, not from time_ms. A null receipt_time stays null, and
     * the constructor arguments follow the same order as in withId.
     */
    private static AlarmNotifications.Delivery delivery(ResultSet r) throws SQLException {
        String receiptTime = r.getString("receipt_time");
        return new AlarmNotifications.Delivery(Instant.parse(r.getString("time")),
                uuid(r.getString("pipeline_id")), r.getString("pipeline"), uuid(r.getString("occurrence_id")),
                r.getString("alarm"), r.getInt("stage"), r.getString("channel"), r.getString("recipient"),
                r.getString("outcome"), r.getString("detail"), uuid(r.getString("id")),
                r.getString("receipt"), receiptTime == null ? null : Instant.parse(receiptTime),
                r.getString("block"));
    }

    /**
     * Maps SQL NULL to null, so nullable UUID columns round-trip.
     */
    private static UUID uuid(String text) {
        return text == null ? null : UUID.fromString(text);
    }

    /**
     * Writes any non-null value as its toString text, which is how UUIDs are stored, and binds
     * null as a VARCHAR NULL.
     */
    private static void text(PreparedStatement statement, int index, Object value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.VARCHAR);
        } else {
            statement.setString(index, value.toString());
        }
    }

}
