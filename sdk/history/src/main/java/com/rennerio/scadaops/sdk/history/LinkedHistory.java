/*
 * Declares a host service that reports whether a provider is linked to external history and reads
 * series for several of its paths in one call. Query checks its paths, window and point budget at
 * construction, and query returns Series values that each pair a path with a status string and
 * rows.
 */
package com.rennerio.scadaops.sdk.history;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/** Read access to linked external history by path. */
public interface LinkedHistory {
	/** Capability family identifier. */
	NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/linked-history");
	/** Host service identifier. */
	NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.host/linked-history");
	/** Maximum paths queried in one call. */
	int MAX_PATHS = 32;
	/**
	 * These are the status strings Series.status may carry, but Series accepts any non-null
	 * string.
	 */
	String OK = "OK";
	String NOT_FOUND = "NOT_FOUND";

	/** One path's outcome: status, optional gateway, and rows. */
	record Series(String path, String status, String gateway, List<Row> rows) {
		public Series {
			java.util.Objects.requireNonNull(path);
			java.util.Objects.requireNonNull(status);
			// path and status are required and gateway may be null, while null rows become an
			// empty list.
			rows = rows == null ? List.of() : List.copyOf(rows);
		}
	}

	/** One historized sample; only the time is required. */
	record Row(Instant time, Object value, String quality) {
		public Row {
			// value and quality may be null, and value is an untyped Object.
			java.util.Objects.requireNonNull(time);
		}
	}

	/** A query for one provider: 1 to {@link #MAX_PATHS} paths, an increasing window, and 2 to 10000 points. */
	record Query(UUID providerId, List<String> paths, Instant from, Instant to, int maxPoints,
			HistoryAnalysisProvider.Aggregate aggregate) {
		public Query {
			java.util.Objects.requireNonNull(providerId);
			// Copies before the size check, so the size that gets checked is the size that is
			// kept; aggregate is never checked and may be null.
			paths = List.copyOf(paths);
			java.util.Objects.requireNonNull(from);
			java.util.Objects.requireNonNull(to);
			if (paths.isEmpty() || paths.size() > MAX_PATHS) {
				throw new IllegalArgumentException("1 to " + MAX_PATHS + " paths");
			}
			if (!from.isBefore(to)) {
				throw new IllegalArgumentException("from must be before to");
			}
			if (maxPoints < 2 || maxPoints > 10_000) {
				throw new IllegalArgumentException("maxPoints 2 to 10000");
			}
		}
	}

	/**
	 * Whether the provider is linked to external history.
	 *
	 * @param invocation Call envelope
	 * @param provider Target provider
	 * @return true when linked
	 */
	boolean linked(Invocation invocation, UUID provider);

	/**
	 * Queries linked history for the given paths.
	 *
	 * @param invocation Call envelope
	 * @param query Provider, paths, window, point budget, and aggregate
	 * @return The resulting series
	 */
	List<Series> query(Invocation invocation, Query query);
}
