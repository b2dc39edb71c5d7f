/*
 * Defines a time-series history provider contract together with value records that validate
 * themselves on construction. A caller opens a Provider to obtain a UUID handle, passes that
 * handle to admit (which returns a Receipt) and to query (which returns a Page), and finally
 * releases it with close(UUID), while the no-argument close comes from AutoCloseable. Each Point
 * pairs a Sample with Metadata, and a value's kind must match the declared type unless it is NULL
 * or MISSING. Page points pass through points(), which caps both the point count and the total
 * encoded bytes.
 */
package com.rennerio.scadaops.sdk.history;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Time-series history provider: opens providers, admits point batches and answers queries. */
public interface HistoryProvider extends AutoCloseable {
	NamespacedId READ = new NamespacedId("com.rennerio.scadaops/history.read");
	NamespacedId INGEST = new NamespacedId("com.rennerio.scadaops/history.ingest");
	/**
	 * Points per batch; both points() and Receipt enforce it.
	 */
	int MAX_BATCH = 256;
	/**
	 * Limits page size, query limit and cursor length alike.
	 */
	int MAX_PAGE = 256;
	int MAX_SIGNALS = 256;
	/**
	 * 4 << 20 is 4,194,304 bytes, the encoded-size ceiling in points().
	 */
	long MAX_BATCH_BYTES = 4L << 20;

	enum TimeBasis {
		SOURCE_TIME,
		RECEIVE_TIME,
		SOURCE_OR_RECEIVE;

		/**
		 * SOURCE_TIME may return a null source time, while SOURCE_OR_RECEIVE falls back to
		 * receiveTime only when sourceTime is null.
		 */
		public Instant time(Sample sample) {
			if (this == SOURCE_TIME) {
				return sample.sourceTime();
			}
			if (this == RECEIVE_TIME || sample.sourceTime() == null) {
				return sample.receiveTime();
			}
			return sample.sourceTime();
		}
	}

	enum QualityFilter {
		ALL_WITH_STATUS,
		GOOD_ONLY
	}

	enum Freshness {
		FRESH,
		CACHED,
		STALE
	}

	record Provider(UUID resourceId, Digest revision, String bodyJson) {
		public Provider {
			Objects.requireNonNull(resourceId);
			Objects.requireNonNull(revision);
			// Its result is discarded and it is called only for its check on bodyJson.
			TypedValue.text(bodyJson, 1 << 20);
		}

		@Override
		public String toString() {
			// Leaves bodyJson out of the text, so printing a Provider shows only its identity and
			// revision.
			return "Provider[resourceId=" + resourceId + ", revision=" + revision + "]";
		}
	}

	/** Provider-scoped logical identity. */
	record SignalId(UUID providerId, UUID signalId) {
		public SignalId {
			Objects.requireNonNull(providerId);
			Objects.requireNonNull(signalId);
		}
	}

	/** Declared type and unit of a signal; the type may be neither NULL nor MISSING. */
	record Metadata(Digest revision, TypedValue.Kind type, String unit) {
		public Metadata {
			Objects.requireNonNull(revision);
			Objects.requireNonNull(type);
			// NULL and MISSING may appear as values in a Point but cannot be declared types.
			if (type == TypedValue.Kind.NULL || type == TypedValue.Kind.MISSING) {
				throw new IllegalArgumentException("Declared history type required");
			}
			// unit may be null; only a present unit is checked.
			if (unit != null) {
				TypedValue.text(unit, 256);
			}
		}
	}

	record Point(UUID eventId, Sample sample, Metadata metadata, Freshness freshness) {
		public Point {
			Objects.requireNonNull(eventId);
			Objects.requireNonNull(sample);
			Objects.requireNonNull(metadata);
			Objects.requireNonNull(freshness);
			var kind = sample.value().type();
			// A NULL or MISSING value passes whatever metadata.type() is, while any other kind
			// must equal it.
			if (kind != TypedValue.Kind.NULL && kind != TypedValue.Kind.MISSING
					&& kind != metadata.type()) {
				throw new IllegalArgumentException("History value and metadata type differ");
			}
		}

		/** Creates a point with {@link Freshness#FRESH} freshness. */
		public Point(UUID eventId, Sample sample, Metadata metadata) {
			this(eventId, sample, metadata, Freshness.FRESH);
		}
	}

	record Receipt(UUID providerId, long commitSequence, int admitted, int duplicates) {
		public Receipt {
			Objects.requireNonNull(providerId);
			// The sum must lie in 1..MAX_BATCH, so admitted 200 with duplicates 57 (257) is
			// rejected, and an overflowing sum turns negative and fails the < 1 test.
			if (commitSequence < 0 || admitted < 0 || duplicates < 0 || admitted + duplicates < 1
					|| admitted + duplicates > MAX_BATCH) {
				throw new IllegalArgumentException("Invalid history receipt");
			}
		}
	}

	/** Query over an increasing interval for up to {@link #MAX_SIGNALS} distinct signals. */
	record Query(List<SignalId> signals, Instant from, Instant to, TimeBasis timeBasis, QualityFilter quality,
			int limit, String cursor) {
		public Query {
			signals = List.copyOf(signals);
			// The list is copied before bounding, so an empty list fails bound's lower limit of 1.
			bound(signals.size(), MAX_SIGNALS);
			// Relies on SignalId record equality, so two entries with the same provider and signal
			// UUIDs count as duplicates.
			if (new HashSet<>(signals).size() != signals.size()) {
				throw new IllegalArgumentException("Duplicate history signal");
			}
			Objects.requireNonNull(from);
			Objects.requireNonNull(to);
			Objects.requireNonNull(timeBasis);
			Objects.requireNonNull(quality);
			// Equal instants are rejected, so the interval cannot be empty.
			if (!from.isBefore(to)) {
				throw new IllegalArgumentException("History interval must be increasing");
			}
			bound(limit, MAX_PAGE);
			if (cursor != null) {
				TypedValue.text(cursor, MAX_PAGE);
				// The cursor length is bounded by MAX_PAGE, and an empty string is refused.
				if (cursor.isEmpty()) {
					throw new IllegalArgumentException("Empty history cursor");
				}
			}
		}

		public Query withoutCursor() {
			// Builds through the canonical constructor, so every check runs again with a null
			// cursor.
			return new Query(signals, from, to, timeBasis, quality, limit, null);
		}
	}

	record Page(List<Point> points, String nextCursor, long snapshotSequence, boolean partial) {
		public Page {
			// Applies the batch count and byte limits to the page before the page's own checks
			// run.
			points = HistoryProvider.points(points);
			if (points.size() > MAX_PAGE || snapshotSequence < 0) {
				throw new IllegalArgumentException("Invalid history page");
			}
			// partial must be true exactly when nextCursor is non-null; for example, partial false
			// with a cursor present throws.
			if (partial != (nextCursor != null)) {
				throw new IllegalArgumentException("History continuation mismatch");
			}
			if (nextCursor != null) {
				TypedValue.text(nextCursor, MAX_PAGE);
				if (nextCursor.isEmpty()) {
					throw new IllegalArgumentException("Empty history cursor");
				}
			}
		}
	}

	/**
	 * The returned handle is what admit, query and close(UUID) take.
	 */
	UUID open(Invocation invocation, Provider provider);

	Receipt admit(Invocation invocation, UUID handle, List<Point> borrowedBatch);

	Page query(Invocation invocation, UUID handle, Query query);

	void close(UUID handle);

	@Override
	void close();

	static List<Point> points(List<Point> input) {
		// Copies first so later counting and encoding work on a list that cannot change.
		var copied = List.copyOf(input);
		if (copied.size() > MAX_BATCH) {
			throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "History point count exceeded");
		}
		long bytes = 0;
		for (var point : copied) {
			// Fails as soon as the running total passes MAX_BATCH_BYTES, without encoding the
			// remaining points.
			bytes += HistoryEncoding.encode(point).length;
			if (bytes > MAX_BATCH_BYTES) {
				throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "History point bytes exceeded");
			}
		}
		return copied;
	}

	static void bound(int value, int maximum) {
		// Both ends are inclusive, so bound(0, n) throws and bound(n, n) passes.
		if (value < 1 || value > maximum) {
			throw new IllegalArgumentException("History bound exceeded");
		}
	}
}
