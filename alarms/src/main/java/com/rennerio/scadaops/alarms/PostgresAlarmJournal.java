/*
 * Stores alarm events in PostgreSQL, keeps one summary row per alarm occurrence, pages through
 * events with opaque cursors, and deletes rows older than the retention window. Every database
 * call goes through run, which creates the schema once, borrows a pooled connection with
 * per-transaction timeouts, rolls back on failure and turns SQL errors into Failure. Events and
 * their summaries are written in one transaction, so both commit or neither does. The pool is
 * created on first use under lifecycle and discarded by close, after which connection requests
 * fail. Stored times are truncated to microseconds, so every instant passes through micros,
 * ceilMicros or toMicros and ofMicros before it reaches SQL.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import com.rennerio.scadaops.sdk.alarms.JournalPage;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.postgresql.Driver;

/**
 * An AlarmJournal whose whole state lives in one PostgreSQL schema named from the journal id;
 * instances share nothing except the driver lock.
 */
final class PostgresAlarmJournal implements AlarmJournal {
	/** Delete batch size per transaction. */
	static final int DELETE_BATCH = 10_000;
	/** Maximum delete transactions taken per maintenance pass. */
	static final int MAX_DELETE_BATCHES = 100;

	/**
	 * Statement and lock timeout for schema creation only; ordinary work uses the settings
	 * timeout, which settings() fixes at ten seconds.
	 */
	private static final Duration INIT_BUDGET = Duration.ofMinutes(2);
	private static final System.Logger LOG =
		System.getLogger(PostgresAlarmJournal.class.getName());
	/** Terminal instance states deleted once their last activation ages out. */
	private static final java.util.Set<String> CLOSED_STATES = java.util.Set.of(
		AlarmState.CLEAR_ACKED.name(), "DISABLED", "REMOVED");

	/**
	 * Serializes driver creation and the cleanup of its process-global
	 * registration. Pools, driver instances and their sockets are all per
	 * journal instance.
	 */
	private static final Object DRIVER_LOCK = new Object();

	/**
	 * Whether this module brought its own PostgreSQL driver. Only then may
	 * its registration be removed: with the driver inherited from the parent
	 * loader, the class is shared and the registration belongs to whoever
	 * else uses it.
	 */
	private static final boolean PRIVATE_DRIVER =
		Driver.class.getClassLoader() == PostgresAlarmJournal.class.getClassLoader()
			&& Driver.class.getClassLoader() != AlarmService.class.getClassLoader();

	/**
	 * Explicit config values win over the defaults. Retention and compression come in whole days,
	 * so a config of 0 days becomes a zero Duration and fails the one-hour check in Settings.
	 */
	static Settings settings(JournalConfig config, String defaultUrl,
		String defaultUser, String password) {
		return new Settings(
			config.jdbcUrl() != null ? config.jdbcUrl() : defaultUrl,
			config.user() != null ? config.user() : defaultUser,
			password, config.sslMode(), config.poolSize(),
			Duration.ofSeconds(10), config.backend(),
			Duration.ofDays(config.retentionDays()),
			Duration.ofDays(config.compressAfterDays()));
	}

	/** Validated connection and retention settings. */
	record Settings(String jdbcUrl, String user, String password,
		String sslMode, int poolSize, Duration timeout,
		JournalConfig.Backend backend, Duration retention,
		Duration compressAfter) {

		/**
		 * Null password and sslmode are replaced before validation, so the checks and every later
		 * use see non-null values.
		 */
		Settings {
			Objects.requireNonNull(jdbcUrl);
			// DriverSource passes this URL unchanged to the PostgreSQL driver, so only that scheme
			// is accepted here.
			if (!jdbcUrl.startsWith("jdbc:postgresql://")) {
				throw new IllegalArgumentException(
					"PostgreSQL JDBC URL required");
			}
			Objects.requireNonNull(user);
			password = password == null ? "" : password;
			sslMode = sslMode == null ? "prefer" : sslMode;
			if (!JournalConfig.SSL_MODES.contains(sslMode)) {
				throw new IllegalArgumentException(
					"Unsupported PostgreSQL sslmode");
			}
			if (poolSize < 1 || poolSize > 16) {
				throw new IllegalArgumentException("Pool size 1 to 16");
			}
			Objects.requireNonNull(timeout);
			// toMillis rounds down, so a timeout of 99.9 ms counts as 99 and is rejected.
			if (timeout.toMillis() < 100 || timeout.compareTo(Duration.ofMinutes(5)) > 0) {
				throw new IllegalArgumentException("Timeout 100 ms to 5 minutes");
			}
			Objects.requireNonNull(backend);
			Objects.requireNonNull(retention);
			Objects.requireNonNull(compressAfter);
			if (retention.compareTo(Duration.ofHours(1)) < 0
				|| compressAfter.compareTo(Duration.ofHours(1)) < 0) {
				throw new IllegalArgumentException(
					"Retention and compression need at least one hour");
			}
		}

		/**
		 * Leaves out the URL and password; run writes this string into its warning log.
		 */
		@Override
		public String toString() {
			return "Settings[user=" + user + ", sslMode=" + sslMode
				+ ", poolSize=" + poolSize + ", timeout=" + timeout
				+ ", backend=" + backend + ", retention=" + retention
				+ ", compressAfter=" + compressAfter + "]";
		}
	}

	private final UUID journalId;
	private final Settings settings;
	private final Clock clock;
	private final JournalSchema schema;
	/**
	 * lifecycle guards pool and closed; initLock only serializes schema creation and is never held
	 * while taking lifecycle for the swap in close.
	 */
	private final Object lifecycle = new Object();
	private final Object initLock = new Object();

	/** Guarded by {@link #lifecycle}. */
	private HikariDataSource pool;

	/** Absent until schema initialization has committed. */
	private volatile JournalSchema.Backend backend;
	/** Guarded by {@link #lifecycle}. */
	private volatile boolean closed;

	/**
	 * No database work happens here; the pool and schema are created by the first operation that
	 * calls run.
	 */
	PostgresAlarmJournal(UUID journalId, Settings settings, Clock clock) {
		this.journalId = Objects.requireNonNull(journalId);
		this.settings = Objects.requireNonNull(settings);
		this.clock = Objects.requireNonNull(clock);
		schema = new JournalSchema(JournalConfig.schemaFor(journalId),
			settings.backend(), settings.retention(),
			settings.compressAfter());
	}

	UUID journalId() {
		return journalId;
	}

	/**
	 * Null until initialize has committed the schema for the first time.
	 */
	@Override
	public String backend() {
		JournalSchema.Backend current = backend;
		return current == null ? null : current.name();
	}

	@Override
	public Instant retainedFrom() {
		// Computed from the clock on every call and not truncated; maintain truncates it before
		// using it as a delete boundary.
		return clock.instant().minus(settings.retention());
	}

	@Override
	public void close() {
		HikariDataSource owned;
		synchronized (lifecycle) {
			// closed is set in the same critical section that removes the pool, so a concurrent
			// connection() either gets the old pool or fails, and never builds a new one.
			closed = true;
			owned = pool;
			pool = null;
		}
		// The pool is closed outside the lock, so lifecycle is held only for the swap; a second
		// close finds null and does nothing.
		if (owned != null) {
			owned.close();
		}
	}

	@Override
	public void append(List<JournalRecord> records) {
		// Copied before any work, so later changes to the caller's list do not reach the insert.
		// An empty batch returns without initializing the schema.
		List<JournalRecord> batch = List.copyOf(records);
		if (batch.isEmpty()) {
			return;
		}
		run("append", connection -> {
			// Smallest and largest truncated event times of the batch; they bound the read-back
			// query below.
			Instant low = null;
			Instant high = null;
			// A replayed event with the same event_id and event_time is skipped by ON CONFLICT,
			// yet the read-back still finds the existing row, so its summary is still upserted.
			try (PreparedStatement insert = connection.prepareStatement(
				"INSERT INTO " + schema.table("alarm_event")
					+ " (event_id,event_time,kind,alarm_id,"
					+ "occurrence_id,definition_id,source_signal,provider_id,"
					+ "source_path,alarm_name,label,priority,state_after,value,"
					+ "quality,actor_id,actor_label,note,shelved_until,"
					+ "display_path,properties) VALUES "
					+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?::jsonb,?,?,?,?,?,?,?::jsonb)"
					+ " ON CONFLICT (event_time,event_id) DO NOTHING")) {
				for (JournalRecord record : batch) {
					AlarmEvent event = record.event();
					// Truncated here so the value bound to SQL and the key later looked up in seqs
					// are the same instant that the column stores.
					Instant time = micros(event.time());
					if (low == null || time.isBefore(low)) {
						low = time;
					}
					if (high == null || time.isAfter(high)) {
						high = time;
					}
					insert.setObject(1, event.eventId());
					insert.setObject(2, timestamp(time));
					insert.setString(3, event.kind().name());
					insert.setObject(4, event.alarmId());
					uuid(insert, 5, event.occurrenceId());
					insert.setObject(6, record.definitionId());
					insert.setObject(7, event.sourceSignalId());
					insert.setObject(8, record.providerId());
					insert.setString(9, event.sourcePath());
					insert.setString(10, event.name());
					insert.setString(11, record.label());
					// Priority is stored as its enum ordinal; event() clamps it on the way back.
					insert.setShort(12, (short) event.priority().ordinal());
					insert.setString(13, event.stateAfter() == null
						? null : event.stateAfter().name());
					insert.setString(14, event.value() == null
						? null : ValueJson.write(event.value()));
					if (event.quality() == null) {
						insert.setNull(15, Types.SMALLINT);
					} else {
						insert.setShort(15, (short) event.quality()
							.normalized().code());
					}
					uuid(insert, 16, event.actorId());
					insert.setString(17, event.actorLabel());
					insert.setString(18, event.note());
					time(insert, 19, event.shelvedUntil() == null
						? null : micros(event.shelvedUntil()));
					insert.setString(20, event.displayPath());
					insert.setString(21, properties(event));
					insert.addBatch();
				}
				// Auto-commit is off in the pool, so nothing is visible to other sessions until
				// the commit after summarize.
				insert.executeBatch();
			}
			// Read back each row's sequence by event id and time, the
			// table's conflict key; event_id alone is not unique.
			Map<UUID, Map<Instant, Long>> seqs = new HashMap<>();
			// Fetches seq for every listed event id inside the time range; an id that also exists
			// at another time in the range is kept apart by its time key.
			try (PreparedStatement select = connection.prepareStatement(
				"SELECT event_id,event_time,seq FROM "
					+ schema.table("alarm_event")
					+ " WHERE event_id=ANY(?) AND event_time>=? AND event_time<=?")) {
				select.setArray(1, connection.createArrayOf("uuid",
					batch.stream().map(r -> r.event().eventId()).distinct()
						.toArray()));
				select.setObject(2, timestamp(low));
				select.setObject(3, timestamp(high));
				try (ResultSet rows = select.executeQuery()) {
					while (rows.next()) {
						seqs.computeIfAbsent(rows.getObject(1, UUID.class),
								key -> new HashMap<>())
							.put(rows.getObject(2, OffsetDateTime.class)
								.toInstant(), rows.getLong(3));
					}
				}
			}
			// Runs in the same transaction as the insert, so one commit publishes events and
			// summaries together.
			summarize(connection, batch, seqs);
			connection.commit();
			return null;
		});
	}

	/**
	 * Upserts one occurrence_summary row per event that carries an occurrence id. Parameters 13 to
	 * 17 are true only for ACTIVE events, so only an activation overwrites the alarm identity and
	 * active_time. Parameter 18 is null when the event names no state, leaving the stored state as
	 * it is. The WHERE clause on last_seq stops an older event from overwriting a summary already
	 * moved on by a newer one. Example: an ACK with no stateAfter on an existing occurrence keeps
	 * its state and active_time but sets ack_time and the actor.
	 */
	private void summarize(Connection connection, List<JournalRecord> batch,
			Map<UUID, Map<Instant, Long>> seqs) throws SQLException {
		boolean any = false;
		try (PreparedStatement upsert = connection.prepareStatement(
			"INSERT INTO " + schema.table("occurrence_summary")
				+ " AS o (occurrence_id,alarm_id,source_path,alarm_name,"
				+ "priority,state,active_time,clear_time,ack_time,"
				+ "ack_actor_id,ack_actor_label,last_seq) VALUES "
				+ "(?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT (occurrence_id) DO UPDATE SET "
				+ "alarm_id=CASE WHEN ? THEN excluded.alarm_id ELSE o.alarm_id END,"
				+ "source_path=CASE WHEN ? THEN excluded.source_path ELSE o.source_path END,"
				+ "alarm_name=CASE WHEN ? THEN excluded.alarm_name ELSE o.alarm_name END,"
				+ "priority=CASE WHEN ? THEN excluded.priority ELSE o.priority END,"
				+ "active_time=CASE WHEN ? THEN excluded.active_time ELSE o.active_time END,"
				+ "state=COALESCE(?,o.state),"
				+ "clear_time=COALESCE(excluded.clear_time,o.clear_time),"
				+ "ack_time=COALESCE(excluded.ack_time,o.ack_time),"
				+ "ack_actor_id=CASE WHEN excluded.ack_time IS NULL "
				+ "THEN o.ack_actor_id ELSE excluded.ack_actor_id END,"
				+ "ack_actor_label=CASE WHEN excluded.ack_time IS NULL "
				+ "THEN o.ack_actor_label ELSE excluded.ack_actor_label END,"
				+ "last_seq=excluded.last_seq WHERE o.last_seq<=excluded.last_seq")) {
			for (JournalRecord record : batch) {
				AlarmEvent event = record.event();
				// Events without an occurrence have no summary row.
				if (event.occurrenceId() == null) {
					continue;
				}
				Instant time = micros(event.time());
				Long seq = seqs.getOrDefault(event.eventId(), Map.of()).get(time);
				// The matching row was inserted or already present in this transaction, so a miss
				// raises an error; run rolls back the whole batch, events included.
				if (seq == null) {
					throw new SQLException(
						"Journal row missing after insert", "XX000");
				}
				AlarmEvent.Kind kind = event.kind();
				boolean active = kind == AlarmEvent.Kind.ACTIVE;
				// DISABLED and REMOVED become the state directly; maintain matches these names
				// when pruning closed summaries.
				String state = kind == AlarmEvent.Kind.DISABLED
						|| kind == AlarmEvent.Kind.REMOVED ? kind.name()
					: event.stateAfter() == null ? null
					: event.stateAfter().name();
				upsert.setObject(1, event.occurrenceId());
				upsert.setObject(2, event.alarmId());
				upsert.setString(3, event.sourcePath());
				upsert.setString(4, event.name());
				upsert.setShort(5, (short) event.priority().ordinal());
				// A brand-new row must have a state, so the kind name is used when the event gives
				// none; on conflict, parameter 18 decides instead.
				upsert.setString(6, state == null ? kind.name() : state);
				upsert.setObject(7, timestamp(time));
				// Only a CLEAR sets clear_time; for other kinds null is bound and COALESCE keeps
				// the stored value.
				time(upsert, 8, kind == AlarmEvent.Kind.CLEAR ? time : null);
				boolean ack = kind == AlarmEvent.Kind.ACK;
				time(upsert, 9, ack ? time : null);
				uuid(upsert, 10, ack ? event.actorId() : null);
				upsert.setString(11, ack ? event.actorLabel() : null);
				upsert.setLong(12, seq);
				// The same flag fills the five CASE placeholders that follow the VALUES list, in
				// statement order.
				for (int i = 13; i <= 17; i++) {
					upsert.setBoolean(i, active);
				}
				upsert.setString(18, state);
				upsert.addBatch();
				any = true;
			}
			// Skips executeBatch when every event lacked an occurrence id and nothing was added.
			if (any) {
				upsert.executeBatch();
			}
		}
	}

	// ---- queries ----

	@Override
	public JournalPage query(JournalQuery query, long pendingEvents) {
		// Normalizes the prefix and text before both fingerprinting and SQL building.
		Objects.requireNonNull(query);
		// One normalized form feeds both the cursor fingerprint and the SQL,
		// so an equivalent request in another spelling verifies and filters
		// identically.
		AlarmFilter filter = query.filter();
		// Trailing slashes are stripped, so "plant/a//" filters as "plant/a", and "/" alone
		// becomes no prefix filter at all.
		String prefix = filter.pathPrefix();
		while (prefix != null && prefix.endsWith("/")) {
			prefix = prefix.substring(0, prefix.length() - 1);
		}
		if (prefix != null && prefix.isEmpty()) {
			prefix = null;
		}
		String text = filter.text() == null || filter.text().isEmpty()
			? null : filter.text();
		// The limit is not part of the fingerprint, so page size may change between pages while
		// the cursor stays valid.
		long hash = fingerprint(query, prefix, text);
		// A cursor built for a different query, or one that is malformed, fails here with
		// INVALID_CONFIGURATION before any database work.
		long[] after = query.after() == null ? null
			: decodeCursor(query.after(), hash);
		// Captured once, so the page reports the retention start that applied when the query was
		// planned.
		Instant retainedFrom = retainedFrom();
		// Structural parts are internal constants; every value is a bind
		// parameter in clause order.
		StringBuilder sql = new StringBuilder("SELECT ")
			.append(COLUMNS).append(" FROM ");
		sql.append(schema.table("alarm_event"))
			.append(" WHERE event_time>=? AND event_time<?");
		List<Binder> binds = new ArrayList<>();
		// Bounds are stored truncated to microseconds; rounding the request
		// bounds up keeps the half-open [from,to) contract.
		OffsetDateTime from = timestamp(ceilMicros(query.from()));
		OffsetDateTime to = timestamp(ceilMicros(query.to()));
		// Binders are added in the order their placeholders are appended, because they are later
		// bound by list position.
		binds.add((p, i) -> p.setObject(i, from));
		binds.add((p, i) -> p.setObject(i, to));
		if (filter.minPriority() != null) {
			sql.append(" AND priority>=?");
			short min = (short) filter.minPriority().ordinal();
			binds.add((p, i) -> p.setShort(i, min));
		}
		if (filter.providerId() != null) {
			sql.append(" AND provider_id=?");
			UUID provider = filter.providerId();
			binds.add((p, i) -> p.setObject(i, provider));
		}
		if (prefix != null) {
			sql.append(" AND (source_path=? OR source_path LIKE ? ESCAPE '\\')");
			String exact = prefix;
			// Matches the prefix itself or anything below it: "plant/a" matches "plant/a" and
			// "plant/a/x" but not "plant/ab". Escaping keeps "_" or "%" in the prefix literal.
			String pattern = like(prefix) + "/%";
			binds.add((p, i) -> p.setString(i, exact));
			binds.add((p, i) -> p.setString(i, pattern));
		}
		if (text != null) {
			sql.append(" AND (alarm_name ILIKE ? ESCAPE '\\' OR label ILIKE ?"
				+ " ESCAPE '\\' OR source_path ILIKE ? ESCAPE '\\')");
			String pattern = "%" + like(text) + "%";
			// One escaped pattern is bound three times, once per ILIKE column, giving a
			// case-insensitive substring match on any of them.
			for (int i = 0; i < 3; i++) {
				binds.add((p, j) -> p.setString(j, pattern));
			}
		}
		// An empty state set adds no clause and so matches every state, including rows whose
		// state_after is null.
		if (!filter.states().isEmpty()) {
			sql.append(" AND state_after=ANY(?)");
			String[] states = filter.states().stream()
				.map(Enum::name).sorted().toArray(String[]::new);
			binds.add((p, i) -> p.setArray(i, p.getConnection()
				.createArrayOf("text", states)));
		}
		if (!query.kinds().isEmpty()) {
			sql.append(" AND kind=ANY(?)");
			String[] kinds = query.kinds().stream().map(Enum::name)
				.sorted().toArray(String[]::new);
			binds.add((p, i) -> p.setArray(i, p.getConnection()
				.createArrayOf("text", kinds)));
		}
		if (!query.alarmIds().isEmpty()) {
			sql.append(" AND alarm_id=ANY(?)");
			Object[] ids = query.alarmIds().toArray();
			binds.add((p, i) -> p.setArray(i, p.getConnection()
				.createArrayOf("uuid", ids)));
		}
		String direction = query.ascending() ? "ASC" : "DESC";
		// Keyset paging on the same (event_time, seq) pair used in ORDER BY, so rows sharing a
		// timestamp are neither skipped nor repeated across pages.
		if (after != null) {
			sql.append(" AND (event_time,seq)")
				.append(query.ascending() ? ">" : "<").append("(?,?)");
			OffsetDateTime time = timestamp(ofMicros(after[0]));
			long seq = after[1];
			binds.add((p, i) -> p.setObject(i, time));
			binds.add((p, i) -> p.setLong(i, seq));
		}
		sql.append(" ORDER BY event_time ").append(direction)
			.append(",seq ").append(direction);
		// One row past the limit is fetched only to learn whether another page exists.
		sql.append(" LIMIT ").append(query.limit() + 1);
		return run("query", connection -> {
			List<AlarmEvent> events = new ArrayList<>();
			/* Per-row timestamps of the returned events, carried by the
			   continuation cursor. */
			List<Instant> times = new ArrayList<>();
			try (PreparedStatement statement =
				connection.prepareStatement(sql.toString())) {
				for (int i = 0; i < binds.size(); i++) {
					binds.get(i).bind(statement, i + 1);
				}
				statement.setFetchSize(query.limit() + 1);
				try (ResultSet rows = statement.executeQuery()) {
					while (rows.next()) {
						AlarmEvent event = event(rows);
						events.add(event);
						times.add(rows.getObject(3, OffsetDateTime.class)
							.toInstant());
					}
				}
			}
			// Ends the read transaction, since auto-commit is off, before the connection returns
			// to the pool.
			connection.commit();
			String next = null;
			// Example: with limit 2 and 3 rows read, the third row is dropped and the cursor
			// points at the second row's time and seq.
			if (events.size() > query.limit()) {
				events = new ArrayList<>(events.subList(0, query.limit()));
				AlarmEvent last = events.getLast();
				next = encodeCursor(
					toMicros(times.get(query.limit() - 1)), last.seq(), hash);
			}
			return new JournalPage(events, next, retainedFrom, pendingEvents);
		});
	}

	/**
	 * Column order must match the indexes read in event(); JSON columns are cast to text for
	 * ValueJson.
	 */
	private static final String COLUMNS = "seq,event_id,event_time,kind,"
		+ "alarm_id,occurrence_id,source_signal,source_path,alarm_name,"
		+ "priority,state_after,value::text,quality,actor_id,actor_label,"
		+ "note,shelved_until,display_path,properties::text";

	/**
	 * Maps one row in COLUMNS order back into an AlarmEvent.
	 */
	private static AlarmEvent event(ResultSet rows) throws SQLException {
		long seq = rows.getLong(1);
		UUID eventId = rows.getObject(2, UUID.class);
		Instant time = rows.getObject(3, OffsetDateTime.class).toInstant();
		AlarmEvent.Kind kind = AlarmEvent.Kind.valueOf(rows.getString(4));
		UUID alarmId = rows.getObject(5, UUID.class);
		UUID occurrenceId = rows.getObject(6, UUID.class);
		UUID signal = rows.getObject(7, UUID.class);
		String path = rows.getString(8);
		String name = rows.getString(9);
		// A stored priority above the last ordinal reads as the highest priority, and a negative
		// one as the lowest.
		AlarmPriority[] priorities = AlarmPriority.values();
		// Clamp so an unknown stored ordinal does not break paging.
		int priorityIndex = Math.clamp(rows.getShort(10), 0,
			priorities.length - 1);
		String state = rows.getString(11);
		String value = rows.getString(12);
		short code = rows.getShort(13);
		// wasNull must follow getShort directly, because it separates a null quality from a stored
		// code of 0.
		Quality quality = rows.wasNull() ? null : quality(code);
		UUID actorId = rows.getObject(14, UUID.class);
		String actorLabel = rows.getString(15);
		String note = rows.getString(16);
		OffsetDateTime shelved = rows.getObject(17, OffsetDateTime.class);
		String displayPath = rows.getString(18);
		Map<String, TypedValue> properties = ValueJson.readMap(rows.getString(19));
		return new AlarmEvent(seq, eventId, time, kind, alarmId, occurrenceId,
			signal, path, name, priorities[priorityIndex],
			state == null ? null : AlarmState.valueOf(state),
			value == null ? null : ValueJson.read(value), quality, actorId,
			actorLabel, note, shelved == null ? null : shelved.toInstant(),
			displayPath, properties);
	}

	/**
	 * An empty property map is stored as SQL NULL rather than as an empty JSON object.
	 */
	private static String properties(AlarmEvent event) {
		return event.properties().isEmpty() ? null
			: ValueJson.writeMap(event.properties());
	}

	/**
	 * Turns a stored code back into a Quality with no extra detail. A negative code becomes BAD's
	 * code, and a code that ofCode rejects becomes a generic code of the same severity.
	 */
	private static Quality quality(int code) {
		// Negative codes read as BAD; unknown codes keep their severity.
		if (code < 0) {
			code = QualityCode.BAD.code();
		}
		QualityCode known;
		try {
			known = QualityCode.ofCode(code);
		} catch (IllegalArgumentException unknown) {
			known = QualityCode.generic(QualityCode.severityOf(code));
		}
		return Quality.of(known, null, null);
	}

	/** Backslash-escape LIKE metacharacters. */
	static String like(String text) {
		// Example: 50%_a\ becomes 50\%\_a\\, matching the ESCAPE character used in query.
		StringBuilder out = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' || c == '%' || c == '_') {
				out.append('\\');
			}
			out.append(c);
		}
		return out.toString();
	}

	/**
	 * Builds a versioned, delimited string of every filtering parameter and keeps the first 16 hex
	 * digits, 64 bits, of its SHA-256.
	 */
	private static long fingerprint(JournalQuery query, String prefix, String text) {
		AlarmFilter filter = query.filter();
		StringBuilder canonical = new StringBuilder("v1");
		canonical.append('|').append(toMicros(query.from()));
		canonical.append('|').append(toMicros(query.to()));
		canonical.append('|').append(query.ascending());
		// TreeSets sort the values, so the same set in another iteration order gives the same
		// fingerprint.
		canonical.append('|').append(new TreeSet<String>(names(filter.states())));
		canonical.append('|').append(filter.minPriority());
		canonical.append('|').append(filter.providerId());
		// An absent value is written as a bare "-" and a present one quoted, so no prefix and a
		// prefix of "-" fingerprint differently.
		canonical.append('|').append(prefix == null ? "-" : Json.quote(prefix));
		canonical.append('|').append(text == null ? "-" : Json.quote(text));
		canonical.append('|').append(new TreeSet<String>(names(query.kinds())));
		canonical.append('|').append(new TreeSet<UUID>(query.alarmIds()));
		String hex = JournalConfig.sha256(canonical.toString()).hex();
		return java.util.HexFormat.fromHexDigitsToLong(hex, 0, 16);
	}

	private static List<String> names(java.util.Set<? extends Enum<?>> values) {
		return values.stream().map(Enum::name).toList();
	}

	/**
	 * 24 bytes of time, seq and hash encode to exactly 32 unpadded URL-safe Base64 characters.
	 */
	static String encodeCursor(long micros, long seq, long hash) {
		ByteBuffer buffer = ByteBuffer.allocate(24)
			.putLong(micros).putLong(seq).putLong(hash);
		return Base64.getUrlEncoder().withoutPadding()
			.encodeToString(buffer.array());
	}

	private static long[] decodeCursor(String cursor, long hash) {
		byte[] bytes;
		try {
			// Fixed length makes padding redundant; a second spelling of the
			// same position is not an opaque handle.
			bytes = Base64.getUrlDecoder().decode(cursor);
		} catch (IllegalArgumentException malformed) {
			throw cursorMismatch();
		}
		// Only the 24-byte unpadded form is accepted, so every position has exactly one valid
		// spelling.
		if (bytes.length != 24 || cursor.contains("=")) {
			throw cursorMismatch();
		}
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		long micros = buffer.getLong();
		long seq = buffer.getLong();
		// Checked before the time, so a cursor from another query fails regardless of its
		// contents.
		if (buffer.getLong() != hash || seq < 0) {
			throw cursorMismatch();
		}
		try {
			// Called only to check the range; a value outside Instant's range throws and is
			// reported as a mismatch.
			ofMicros(micros);
		} catch (ArithmeticException | DateTimeException invalid) {
			// A hostile or corrupt timestamp must never become a raw runtime
			// exception across the SDK boundary.
			throw cursorMismatch();
		}
		return new long[] { micros, seq };
	}

	private static Failure cursorMismatch() {
		return new Failure(Failure.Code.INVALID_CONFIGURATION,
			"Cursor does not match the query");
	}

	// ---- maintenance ----

	@Override
	public void maintain() {
		// One boundary serves both deletes, so events and summaries age out against the same
		// instant.
		Instant boundary = micros(retainedFrom());
		// Goes through run only to trigger initialization and read the backend it chose.
		JournalSchema.Backend used = run("maintain", connection -> {
			// Ensures initialization has run and reports its backend.
			connection.commit();
			return backend;
		});
		// Only the PLAIN backend has its event rows deleted here; with any other backend this
		// method leaves events in place.
		if (used == JournalSchema.Backend.PLAIN) {
			// Each statement removes the oldest DELETE_BATCH rows below the boundary by their
			// (event_time, seq) key.
			String delete = "DELETE FROM " + schema.table("alarm_event")
				+ " WHERE (event_time,seq) IN (SELECT event_time,seq FROM "
				+ schema.table("alarm_event") + " WHERE event_time<?"
				+ " ORDER BY event_time LIMIT " + DELETE_BATCH + ")";
			int deleted = deleteBatches(delete, boundary);
			if (deleted > 0) {
				LOG.log(System.Logger.Level.DEBUG, "Alarm journal " + schema.name()
					+ " retention deleted " + deleted + " events");
			}
		}
		/* Summaries of closed occurrences are removed once their activation
		   has aged out of retention. */
		String closed = CLOSED_STATES.stream().sorted()
			.map(state -> "'" + state + "'")
			.collect(Collectors.joining(","));
		// The state list is built from constants and inlined, sorted so the SQL text stays the
		// same on every pass. This pruning runs for every backend.
		String prune = "DELETE FROM " + schema.table("occurrence_summary")
			+ " WHERE occurrence_id IN (SELECT occurrence_id FROM "
			+ schema.table("occurrence_summary") + " WHERE active_time<?"
			+ " AND state IN (" + closed + ") LIMIT " + DELETE_BATCH + ")";
		deleteBatches(prune, boundary);
	}

	/**
	 * Each round is its own transaction through run, so rounds already committed stay deleted if a
	 * later one fails. At most 100 rounds of 10,000 rows, one million rows per statement, are
	 * removed per call.
	 */
	private int deleteBatches(String sql, Instant boundary) {
		int total = 0;
		for (int round = 0; round < MAX_DELETE_BATCHES; round++) {
			int deleted = run("maintain", connection -> {
				int count;
				try (PreparedStatement delete = connection.prepareStatement(sql)) {
					delete.setObject(1, timestamp(boundary));
					count = delete.executeUpdate();
				}
				connection.commit();
				return count;
			});
			total += deleted;
			// A short round means no more rows were below the boundary when it ran.
			if (deleted < DELETE_BATCH) {
				break;
			}
		}
		return total;
	}

	// ---- execution ----

	@FunctionalInterface
	private interface Work<T> {
		/**
		 * Work must commit itself, because pool connections start with auto-commit off.
		 */
		T run(Connection connection) throws SQLException;
	}

	@FunctionalInterface
	private interface Binder {
		void bind(PreparedStatement statement, int index) throws SQLException;
	}

	/**
	 * Initializes the schema, runs the work on one connection and rolls back if it throws.
	 * RuntimeExceptions, Failure included, pass through unchanged after the rollback, while
	 * SQLExceptions become UNAVAILABLE.
	 */
	private <T> T run(String operation, Work<T> work) {
		try {
			initialize();
			try (Connection connection = connection(settings.timeout())) {
				try {
					return work.run(connection);
				} catch (SQLException | RuntimeException failure) {
					rollback(connection);
					throw failure;
				}
			}
		} catch (SQLException failure) {
			// After close, errors from a closing pool are expected, so they are reported as closed
			// without a warning log.
			if (closed) {
				throw new Failure(Failure.Code.UNAVAILABLE,
					"Alarm journal closed");
			}
			// Logs only the SQLState and the Settings string, which leaves out the URL and
			// password.
			LOG.log(System.Logger.Level.WARNING, "Alarm journal " + operation
				+ " failed: schema=" + schema.name() + " sqlState="
				+ failure.getSQLState() + " " + settings);
			throw new Failure(Failure.Code.UNAVAILABLE,
				"Alarm journal database unavailable");
		}
	}

	/**
	 * Creates the schema on first use and commits it before normal traffic
	 * starts.
	 */
	private void initialize() throws SQLException {
		// Double-checked on the volatile backend field: once it is set, initialization never takes
		// the lock again.
		if (backend != null) {
			return;
		}
		synchronized (initLock) {
			if (backend != null) {
				return;
			}
			// Uses the longer INIT_BUDGET timeouts, because schema creation can wait on another
			// process's advisory lock.
			try (Connection connection = connection(INIT_BUDGET)) {
				try {
					/* A transaction-scoped advisory lock derived from the
					   schema name serializes concurrent initializers of the
					   same schema. */
					try (PreparedStatement lock = connection.prepareStatement(
						"SELECT pg_advisory_xact_lock(hashtext(?))")) {
						// The transaction-scoped advisory lock is released by the commit or
						// rollback below, so no unlock call is needed.
						lock.setString(1, "scadaops-alarms:" + schema.name());
						lock.execute();
					}
					JournalSchema.Backend used = schema.initialize(connection);
					connection.commit();
					// Set only after the commit, so no thread sees a backend for a schema that is
					// not yet committed; after a failure it stays null and the next call retries.
					backend = used;
					LOG.log(System.Logger.Level.INFO, "Alarm journal "
						+ schema.name() + " initialized with backend " + used);
				} catch (SQLException | RuntimeException failure) {
					rollback(connection);
					throw failure;
				}
			}
		}
	}

	/**
	 * Borrows a pooled connection and applies the budget as statement and lock timeouts for its
	 * current transaction.
	 */
	private Connection connection(Duration budget) throws SQLException {
		HikariDataSource source;
		// The closed check and the lazy pool creation share one lock with close, so no pool is
		// created after close.
		synchronized (lifecycle) {
			if (closed) {
				throw new Failure(Failure.Code.UNAVAILABLE, "Alarm journal closed");
			}
			if (pool == null) {
				pool = pool();
			}
			source = pool;
		}
		Connection connection = source.getConnection();
		try {
			try (Statement statement = connection.createStatement()) {
				// Both timeouts are in milliseconds; SET LOCAL lasts only until the current
				// transaction commits or rolls back. Example: 10 s gives statement_timeout=10000
				// and lock_timeout=10000.
				long millis = budget.toMillis();
				statement.execute("SET LOCAL statement_timeout=" + millis
					+ ";SET LOCAL lock_timeout=" + millis);
			}
			return connection;
		} catch (SQLException | RuntimeException failure) {
			// Returns the connection to the pool before rethrowing, so a failed setup does not
			// leak it.
			try {
				connection.close();
			} catch (SQLException ignored) {
				// The original failure is rethrown.
			}
			throw failure;
		}
	}

	private static void rollback(Connection connection) {
		try {
			// A connection already closed has nothing to roll back, and rollback errors are
			// swallowed so the caller's original failure is what propagates.
			if (!connection.isClosed()) {
				connection.rollback();
			}
		} catch (SQLException ignored) {
			// Connection close discards any remainder.
		}
	}

	/**
	 * Builds a Hikari pool around a fresh driver instance, with timeouts derived from the
	 * settings.
	 */
	private HikariDataSource pool() {
		Driver driver;
		synchronized (DRIVER_LOCK) {
			/* Each journal connects through its own driver instance rather
			   than through DriverManager. A registration of a driver class
			   private to this module is removed, so it cannot capture
			   unqualified DriverManager.getConnection calls. */
			driver = new Driver();
			// Creating the driver may register its class with DriverManager; this removes that
			// registration only when the class belongs to this module.
			if (PRIVATE_DRIVER && Driver.isRegistered()) {
				try {
					Driver.deregister();
				} catch (SQLException ignored) {
					throw new Failure(Failure.Code.UNAVAILABLE,
						"Private alarm journal driver registration cleanup failed");
				}
			}
		}
		String name = "scadaops-alarm-journal-" + schema.name();
		// Every pool thread gets the same name, and is a daemon so it never keeps the JVM running.
		ThreadFactory threads = runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			// Host threads must not pin a plugin class loader.
			thread.setContextClassLoader(
				ClassLoader.getPlatformClassLoader());
			return thread;
		};
		HikariConfig config = new HikariConfig();
		config.setPoolName(name);
		config.setDataSource(new DriverSource(driver, settings));
		// Auto-commit off is why every Work commits explicitly and why run rolls back on failure.
		config.setAutoCommit(false);
		config.setMaximumPoolSize(settings.poolSize());
		// poolSize is at least 1, so this always keeps one idle connection.
		config.setMinimumIdle(Math.min(1, settings.poolSize()));
		// Example: a 10 s timeout gives a 10,000 ms connection wait and a 5,000 ms validation
		// timeout; both are at least 250 ms.
		config.setConnectionTimeout(Math.max(250L, settings.timeout().toMillis()));
		config.setValidationTimeout(
			Math.max(250L, Math.min(5_000L, settings.timeout().toMillis())));
		// A negative value means building the pool does not depend on reaching the database;
		// failures show up on the first getConnection.
		config.setInitializationFailTimeout(-1);
		// Connections are retired after 30 minutes and kept alive every 2 minutes while idle.
		config.setMaxLifetime(Duration.ofMinutes(30).toMillis());
		config.setKeepaliveTime(Duration.ofMinutes(2).toMillis());
		config.setThreadFactory(threads);
		return new HikariDataSource(config);
	}

	/** A {@link DataSource} bound to one journal's driver and settings. */
	private static final class DriverSource implements DataSource {
		private final Driver driver;
		private final Settings settings;

		DriverSource(Driver driver, Settings settings) {
			this.driver = driver;
			this.settings = settings;
		}

		/**
		 * Opens a connection directly through this journal's driver instance with fixed
		 * credentials and timeouts.
		 */
		@Override
		public Connection getConnection() throws SQLException {
			Properties properties = new Properties();
			properties.setProperty("user", settings.user());
			properties.setProperty("password", settings.password());
			// Rounds the timeout up to whole seconds with a minimum of 1: 10 s gives 10 and 100 ms
			// gives 1.
			int seconds = (int) Math.max(1,
				(settings.timeout().toMillis() + 999) / 1_000);
			properties.setProperty("connectTimeout", Integer.toString(seconds));
			properties.setProperty("loginTimeout", Integer.toString(seconds));
			// The socket timeout is never below 150 seconds, whatever the connect timeout.
			properties.setProperty("socketTimeout", Integer.toString(Math.max(seconds, 150)));
			properties.setProperty("tcpKeepAlive", "true");
			properties.setProperty("ApplicationName", "SCADAOps alarms");
			properties.setProperty("sslmode", settings.sslMode().toLowerCase(Locale.ROOT));
			properties.setProperty("gssEncMode", "disable");
			Connection connection = driver.connect(settings.jdbcUrl(), properties);
			// The driver returns null for a URL it does not accept; this turns that into a
			// connection error with SQLState 08001.
			if (connection == null) {
				throw new SQLException("Unsupported alarm journal URL", "08001");
			}
			return connection;
		}

		@Override
		public Connection getConnection(String user, String password) throws SQLException {
			/* Credentials live only in settings; per call values must never
			   silently connect as something else. */
			throw new java.sql.SQLFeatureNotSupportedException(
				"Credentials are fixed by settings");
		}

		/**
		 * Log writer and login timeout are inert; the effective timeouts are the connection
		 * properties set in getConnection.
		 */
		@Override
		public PrintWriter getLogWriter() {
			return null;
		}

		@Override
		public void setLogWriter(PrintWriter out) {
		}

		@Override
		public void setLoginTimeout(int seconds) {
		}

		@Override
		public int getLoginTimeout() {
			return 0;
		}

		@Override
		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			throw new java.sql.SQLFeatureNotSupportedException();
		}

		@Override
		public <T> T unwrap(Class<T> type) throws SQLException {
			throw new SQLException("Not a wrapper");
		}

		@Override
		public boolean isWrapperFor(Class<?> type) {
			return false;
		}
	}

	// ---- time encoding (microsecond contract) ----

	private static void uuid(PreparedStatement statement, int index, UUID value)
		throws SQLException {
		// A null UUID is bound as Types.OTHER, as uuid columns need.
		if (value == null) {
			statement.setNull(index, Types.OTHER);
		} else {
			statement.setObject(index, value);
		}
	}

	/**
	 * A null instant is bound with the timestamptz SQL type, so COALESCE in the summary upsert
	 * keeps the stored value.
	 */
	private static void time(PreparedStatement statement, int index, Instant value)
		throws SQLException {
		if (value == null) {
			statement.setNull(index, Types.TIMESTAMP_WITH_TIMEZONE);
		} else {
			statement.setObject(index, timestamp(value));
		}
	}

	/**
	 * Every time sent to the database is expressed in UTC.
	 */
	private static OffsetDateTime timestamp(Instant instant) {
		return OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
	}

	private static Instant micros(Instant instant) {
		return instant.truncatedTo(ChronoUnit.MICROS);
	}

	/**
	 * Rounds up to the next microsecond: 1.0000005 s becomes 1.000001 s, while 1.000001 s stays
	 * the same.
	 */
	private static Instant ceilMicros(Instant instant) {
		Instant floor = micros(instant);
		return floor.equals(instant) ? floor : floor.plus(1, ChronoUnit.MICROS);
	}

	/**
	 * Overflow throws ArithmeticException. Nanos are never negative, so dividing truncates toward
	 * the earlier microsecond: -1 s plus 500,000,000 ns gives -500,000.
	 */
	private static long toMicros(Instant instant) {
		return Math.addExact(Math.multiplyExact(instant.getEpochSecond(), 1_000_000L),
			instant.getNano() / 1_000);
	}

	/**
	 * Inverse of toMicros: floorDiv and floorMod keep nanos non-negative, so -500,000 becomes
	 * second -1 plus 500,000,000 ns.
	 */
	private static Instant ofMicros(long micros) {
		return Instant.ofEpochSecond(
			Math.floorDiv(micros, 1_000_000L),
			Math.floorMod(micros, 1_000_000L) * 1_000L);
	}
}
