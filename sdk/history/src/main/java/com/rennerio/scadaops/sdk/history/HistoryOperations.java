/*
 * Declares the host-invoked service for managing a store's stored history: listing partitions,
 * previewing retention, paging a signal catalog, running and tracking jobs, and listing, reading
 * and storing archives. The nested records carry the data, and their compact constructors reject
 * nulls on required fields and copy incoming lists and maps into unmodifiable ones. A job starts
 * as a JobRequest passed to createJob, and its Job value then reports a JobState, Progress and
 * JobResult. JobState.terminal separates finished states from those still pending or running.
 */
package com.rennerio.scadaops.sdk.history;

import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Operations on stored history: partitions, retention previews, signal discovery, jobs and archives. Every
 * method receives a host invocation.
 */
public interface HistoryOperations {
	/** Service identifier for history operations. */
	NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.history/operations");
	/** Signal-discovery page ceiling. */
	int MAX_PAGE = 500;

	/** One page of signal summaries with an optional continuation cursor. */
	record SignalPage(List<SignalSummary> signals, String nextCursor) {
		/**
		 * List.copyOf throws on a null list or null element and leaves the page immutable, while
		 * nextCursor is not checked and may be null.
		 */
		public SignalPage {
			signals = List.copyOf(signals);
		}
	}

	/** Catalog entry for one signal: row count, first and last timestamps, and an optional path. */
	record SignalSummary(java.util.UUID signal, java.util.UUID providerId, long rows, java.time.Instant first,
			java.time.Instant last, String path) {
		/**
		 * Only signal and providerId are required; rows, the two timestamps and path pass through
		 * unchecked.
		 */
		public SignalSummary {
			java.util.Objects.requireNonNull(signal);
			java.util.Objects.requireNonNull(providerId);
		}

		/**
		 * Delegates to the canonical constructor with a null path, so the same null checks apply.
		 */
		public SignalSummary(java.util.UUID signal, java.util.UUID providerId, long rows, java.time.Instant first,
				java.time.Instant last) {
			this(signal, providerId, rows, first, last, null);
		}
	}

	/** Storage partitions of one store, with the optional rollup range. */
	record Partitions(String backend, List<Partition> partitions, java.time.Instant rollupFrom,
			java.time.Instant rollupTo) {
		/**
		 * backend is required and partitions is copied, while the rollup instants stay nullable.
		 */
		public Partitions {
			java.util.Objects.requireNonNull(backend);
			partitions = List.copyOf(partitions);
		}
	}

	/**
	 * Has no constructor checks; the boxed Long and the rollup instant may be null.
	 */
	record RetentionPreview(int dropPartitions, long dropRowsEstimate, java.time.Instant oldestKept,
			Long rollupDropRowsEstimate, java.time.Instant rollupOldestKept) {
	}

	/** One storage partition with its time range and sizes. */
	record Partition(java.time.Instant from, java.time.Instant to, long rows, long bytes, Long compressedBytes,
			boolean compressed) {
		/**
		 * Only from and to are required; compressedBytes may be null whatever the compressed flag
		 * says.
		 */
		public Partition {
			java.util.Objects.requireNonNull(from);
			java.util.Objects.requireNonNull(to);
		}
	}

	enum JobKind {
		RETENTION,
		COMPRESS,
		DELETE,
		EXPORT,
		IMPORT,
		COPY
	}

	/**
	 * Exactly three of the five states count as terminal.
	 */
	enum JobState {
		QUEUED,
		RUNNING,
		SUCCEEDED,
		FAILED,
		CANCELED;

		/**
		 * True for SUCCEEDED, FAILED and CANCELED; a QUEUED or RUNNING job returns false.
		 */
		public boolean terminal() {
			return this == SUCCEEDED || this == FAILED || this == CANCELED;
		}
	}

	/** Job parameters; a null signal list becomes empty. */
	record JobRequest(java.util.UUID storeId, JobKind kind, List<java.util.UUID> signals, java.time.Instant from,
			java.time.Instant to, boolean dryRun, String archive, java.util.UUID targetStoreId) {
		/**
		 * from, to, archive and targetStoreId are unchecked, and List.copyOf still rejects a null
		 * element inside a non-null list.
		 */
		public JobRequest {
			java.util.Objects.requireNonNull(storeId);
			java.util.Objects.requireNonNull(kind);
			signals = signals == null ? List.of() : List.copyOf(signals);
		}
	}

	/**
	 * total is boxed and may be null; neither value is range-checked.
	 */
	record Progress(long done, Long total) {
	}

	/** Job outcome counters; every field is optional. */
	record JobResult(Long rows, Map<java.util.UUID, Long> perSignal, Long duplicates, Long partitions, String archive) {
		/**
		 * Unlike JobRequest.signals, a null map stays null here, and a non-null map is copied with
		 * Map.copyOf, which rejects null keys or values.
		 */
		public JobResult {
			perSignal = perSignal == null ? null : Map.copyOf(perSignal);
		}

		/**
		 * Shared all-null result that satisfies Job's non-null result requirement before any
		 * counters exist.
		 */
		public static final JobResult EMPTY = new JobResult(null, null, null, null, null);
	}

	record Job(java.util.UUID id, java.util.UUID storeId, JobKind kind, JobState state, boolean dryRun, JobRequest params,
			Progress progress, JobResult result, String error, java.util.UUID createdBy, java.time.Instant createdAt,
			java.time.Instant startedAt, java.time.Instant finishedAt) {
		/**
		 * error, startedAt and finishedAt are the only components that may be null.
		 */
		public Job {
			java.util.Objects.requireNonNull(id);
			java.util.Objects.requireNonNull(storeId);
			java.util.Objects.requireNonNull(kind);
			java.util.Objects.requireNonNull(state);
			java.util.Objects.requireNonNull(params);
			java.util.Objects.requireNonNull(progress);
			java.util.Objects.requireNonNull(result);
			java.util.Objects.requireNonNull(createdBy);
			java.util.Objects.requireNonNull(createdAt);
		}
	}

	/** Stored archive description. */
	record Archive(String name, long bytes, java.time.Instant createdAt, java.util.UUID store, java.time.Instant from,
			java.time.Instant to, List<java.util.UUID> signals) {
		/**
		 * A null signals list throws because it is copied without the null-to-empty handling
		 * JobRequest has.
		 */
		public Archive {
			java.util.Objects.requireNonNull(name);
			signals = List.copyOf(signals);
		}
	}

	Partitions partitions(Invocation invocation, java.util.UUID storeId);

	/** Estimates what a retention run with the given keep durations would drop. */
	RetentionPreview previewRetention(Invocation invocation, java.util.UUID storeId, java.time.Duration keep,
			java.time.Duration rollupKeep);

	/** Lists signal summaries of a store, paged by cursor. */
	SignalPage signals(Invocation invocation, java.util.UUID storeId, List<java.util.UUID> signalIds, String cursor,
			int limit);

	Job createJob(Invocation invocation, JobRequest request);

	List<Job> jobs(Invocation invocation, java.util.UUID storeId, int limit);

	/**
	 * Returns an Optional, so an unknown id is expressed as empty rather than by the return type
	 * alone.
	 */
	Optional<Job> job(Invocation invocation, java.util.UUID jobId);

	Job cancelJob(Invocation invocation, java.util.UUID jobId);

	Job retryJob(Invocation invocation, java.util.UUID jobId);

	List<Job> completions(Invocation invocation, int limit);

	void completionReported(Invocation invocation, java.util.UUID jobId);

	List<Archive> archives(Invocation invocation);

	/**
	 * Returns the named archive as a byte stream; storeArchive goes the other way and returns the
	 * Archive it describes.
	 */
	java.io.InputStream openArchive(Invocation invocation, String name);

	Archive storeArchive(Invocation invocation, java.io.InputStream data);
}
