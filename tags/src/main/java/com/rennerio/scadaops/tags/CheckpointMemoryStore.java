/*
 * Keeps every Memory value in a concurrent map for lock-free reads and mirrors persistent ones
 * into 32 per-shard maps, each serialized as one JSON checkpoint. save and remove update the map
 * and, only when a shard's persistent content really changes, mark the shard dirty and arm a
 * single debounce timer; the timer or flush then writes dirty shards with per-shard revisions as
 * write conditions. start reads every partition back, refilling values and the oversized set and
 * moving misplaced entries to their own shard. Two monitors are used: this guards shards, dirty,
 * pending and closed, and ioLock guards revisions and sizes; where both are held, ioLock is taken
 * first.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.checkpoints.Checkpoint;
import com.rennerio.scadaops.sdk.checkpoints.CheckpointWrite;
import com.rennerio.scadaops.sdk.checkpoints.ModuleCheckpoints;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Checkpoint-backed durability for Memory signals classified persistent. Values
 * are always held in memory; only signals marked persistent are written, to 32
 * hash-partitioned checkpoints ({@code memory.00}-{@code memory.31}). Writes are
 * debounced, coalesced per dirty shard, serialized under one I/O lock, and guarded
 * by compare-before-replacement revisions. The store enforces a 1 MiB budget per
 * checkpoint and 4 MiB across all partitions. Entries whose typed value exceeds
 * {@value #MAX_PERSISTED_TEXT} characters / {@value #MAX_PERSISTED_STRUCTURED} JSON
 * characters are not persisted in place but tombstoned: the partition keeps an
 * {@code {"oversized":true}} marker, a signal restored from such a marker is reported
 * through {@link #oversized(UUID)}, and a later write small enough again returns the
 * signal to persistence.
 */
public final class CheckpointMemoryStore implements MemoryValueStore {
	/** Debounce window between a Memory write and its durable checkpoint. */
	public static final Duration DEBOUNCE = Duration.ofSeconds(1);
	static final int SHARDS = 32;
	/**
	 * Checked twice on load: in the checkpoint's schema metadata and in the JSON "version" field.
	 */
	static final int SCHEMA_VERSION = 1;

	/** Every shard partition checkpoint carries this schema digest. */
	static final Digest SCHEMA_DIGEST = TagResourceTypes.digest(
			"com.rennerio.scadaops.tags memory checkpoint v1: {\"version\":1,"
					+ "\"values\":{\"<signal uuid>\":{\"type\":\"<Kind>\",\"value\":<typed JSON>}"
					+ " | {\"oversized\":true}}}");

	/** Typed String/Bytes values longer than this are not persisted in place. */
	static final int MAX_PERSISTED_TEXT = 4096;
	/** Structured values whose JSON exceeds this are not persisted in place. */
	static final int MAX_PERSISTED_STRUCTURED = 64 * 1024;
	/** One partition's serialized size budget. */
	static final int MAX_SHARD_BYTES = 1_048_576;
	/** Total serialized size budget across all partitions. */
	static final int MAX_TOTAL_BYTES = 4 * 1_048_576;

	private static final System.Logger LOG = System.getLogger(CheckpointMemoryStore.class.getName());

	/** In-checkpoint marker for a value too large to persist. */
	private static final Object OVERSIZED = new Object();

	private final ModuleCheckpoints checkpoints;
	private final Supplier<Invocation> invocations;
	private final Scheduler scheduler;
	private final Duration debounce;
	/** Latest value per signal; the lock-free read path serving {@link #load}. */
	private final Map<UUID, TypedValue> values = new ConcurrentHashMap<>();
	/** Signals restored from an oversized marker, whose value was not persisted. */
	private final Set<UUID> oversized = ConcurrentHashMap.newKeySet();
	/** Per-shard persistent entries; guarded by {@code this}. */
	private final List<Map<UUID, Object>> shards = new ArrayList<>(SHARDS);
	/**
	 * Shards whose in-memory content has not been written successfully; guarded by this.
	 */
	private final boolean[] dirty = new boolean[SHARDS];
	/**
	 * True while a debounced flush is scheduled but not yet started, so every save within the
	 * window shares one timer.
	 */
	private boolean pending;
	/**
	 * Stops new timers and makes a timer that fires afterwards return without writing; flush still
	 * writes.
	 */
	private boolean closed;
	/** Serializes checkpoint I/O between the debounced timer and {@link #flush()}. */
	private final Object ioLock = new Object();
	/** Last seen revision per shard, for compare-before-replacement writes. */
	private final Digest[] revisions = new Digest[SHARDS];
	// guarded by ioLock together with revisions
	/** Last known serialized size per shard, for the total budget. */
	private final int[] sizes = new int[SHARDS];

	CheckpointMemoryStore(ModuleCheckpoints checkpoints, Supplier<Invocation> invocations,
			Scheduler scheduler, Duration debounce) {
		this.checkpoints = Objects.requireNonNull(checkpoints);
		this.invocations = Objects.requireNonNull(invocations);
		this.scheduler = Objects.requireNonNull(scheduler);
		this.debounce = Objects.requireNonNull(debounce);
		for (var i = 0; i < SHARDS; i++) {
			// One empty map per shard, so shards.get(s) is valid for every s from 0 to 31.
			shards.add(new HashMap<>());
		}
	}

	/** The hash partition a signal persists to. */
	static int shard(UUID signalId) {
		// floorMod keeps the result in 0..31 even for negative hash codes: a hash of -1 gives 31,
		// where % would give -1.
		return Math.floorMod(signalId.hashCode(), SHARDS);
	}

	/** The checkpoint key of a hash partition. */
	static String key(int shard) {
		// Two-digit padding, so shard 7 becomes "memory.07".
		return "memory.%02d".formatted(shard);
	}

	@Override
	public Optional<TypedValue> load(UUID signalId) {
		return Optional.ofNullable(values.get(signalId));
	}

	@Override
	public void save(UUID signalId, TypedValue value) {
		save(signalId, value, false);
	}

	@Override
	public void save(UUID signalId, TypedValue value, boolean persistent) {
		Objects.requireNonNull(signalId);
		Objects.requireNonNull(value);
		// The in-memory value and the cleared oversized flag take effect before any shard work, so
		// load sees the new value at once whether or not it is ever persisted.
		values.put(signalId, value);
		oversized.remove(signalId);
		// null for a non-persistent save, which removes any shard entry, so a signal switched from
		// persistent to not drops out of its checkpoint.
		var entry = persistent ? (tooLarge(value) ? OVERSIZED : value) : null;
		var s = shard(signalId);
		synchronized (this) {
			var shard = shards.get(s);
			var previous = entry == null ? shard.remove(signalId) : shard.put(signalId, entry);
			// Saving an equal value again, or saving a non-persistent signal that never had an
			// entry (null equals null), leaves the shard clean and schedules nothing.
			if (Objects.equals(previous, entry)) {
				return;
			}
			markDirty(s);
		}
	}

	@Override
	public void remove(UUID signalId) {
		values.remove(signalId);
		oversized.remove(signalId);
		var s = shard(signalId);
		synchronized (this) {
			// Only a signal that had a persistent entry dirties its shard.
			if (shards.get(s).remove(signalId) != null) {
				markDirty(s);
			}
		}
	}

	@Override
	public boolean oversized(UUID signalId) {
		return oversized.contains(signalId);
	}

	/** Whether a typed value must not be persisted in place. */
	private static boolean tooLarge(TypedValue value) {
		// Structured kinds are measured by their JSON text, String and Bytes by their data string,
		// and all other kinds never count as too large; a persistent 5000-character string is
		// therefore stored as the marker.
		if (Structured.structured(value.type())) {
			return Json.write(TagCodec.json(value)).length() > MAX_PERSISTED_STRUCTURED;
		}
		return (value.type() == TypedValue.Kind.STRING || value.type() == TypedValue.Kind.BYTES)
				&& ((String) value.data()).length() > MAX_PERSISTED_TEXT;
	}

	/** Marks a shard dirty and arms the debounce window if none is running. */
	private void markDirty(int s) {
		dirty[s] = true;
		scheduleFlush();
	}

	private void scheduleFlush() {
		// Called with this held. At most one timer is armed, and none after close.
		if (pending || closed) {
			return;
		}
		pending = true;
		scheduler.schedule(this::debouncedFlush, debounce);
	}

	@Override
	public void start() {
		// The whole load runs under ioLock, so no debounced write can interleave with it. If no
		// invocation can be obtained the load is abandoned, and only values saved later exist.
		synchronized (ioLock) {
			Invocation invocation;
			try {
				invocation = invocations.get();
			} catch (RuntimeException ex) {
				LOG.log(System.Logger.Level.WARNING, "Persistent memory values unavailable", ex);
				return;
			}
			for (var s = 0; s < SHARDS; s++) {
				var key = key(s);
				Checkpoint checkpoint;
				try {
					checkpoint = checkpoints.read(invocation, key).orElse(null);
				} catch (RuntimeException ex) {
					LOG.log(System.Logger.Level.WARNING, "Cannot read memory checkpoint " + key + ": " + ex);
					continue;
				}
				if (checkpoint == null) {
					continue;
				}
				// Recorded before the schema and content checks, so even a rejected checkpoint
				// becomes the write condition and counts toward the total budget when that shard
				// is next written.
				revisions[s] = checkpoint.revision();
				var content = checkpoint.content();
				sizes[s] = content.length;
				if (checkpoint.schemaVersion() != SCHEMA_VERSION
						|| !SCHEMA_DIGEST.equals(checkpoint.schemaDigest())) {
					LOG.log(System.Logger.Level.WARNING,
							"Ignoring memory checkpoint " + key + " with unsupported schema version "
									+ checkpoint.schemaVersion());
					continue;
				}
				Map<UUID, Object> loaded;
				try {
					loaded = parse(new String(content, StandardCharsets.UTF_8));
				} catch (RuntimeException ex) {
					LOG.log(System.Logger.Level.WARNING,
							"Ignoring unreadable memory checkpoint " + key + ": " + ex.getMessage());
					continue;
				}
				synchronized (this) {
					for (var entry : loaded.entrySet()) {
						var id = entry.getKey();
						var value = entry.getValue();
						// entries found in another partition move to their own shard
						var target = shard(id);
						shards.get(target).put(id, value);
						if (target != s) {
							dirty[s] = dirty[target] = true;
						}
						// A marker restores no value, so load returns empty while oversized
						// reports true.
						if (value == OVERSIZED) {
							oversized.add(id);
						} else {
							values.put(id, (TypedValue) value);
						}
					}
				}
			}
		}
	}

	/** Parses one partition document into typed values (or oversized markers). */
	private static Map<UUID, Object> parse(String text) {
		// A malformed entry throws, and start then ignores the whole partition. The version is
		// compared with compareTo, so it only has to be numerically 1.
		var root = Json.object(text);
		if (!(root.get("version") instanceof BigDecimal version)
				|| version.compareTo(BigDecimal.valueOf(SCHEMA_VERSION)) != 0) {
			throw new IllegalArgumentException("Unsupported content version");
		}
		if (!(root.get("values") instanceof Map<?, ?> raw)) {
			throw new IllegalArgumentException("Missing values");
		}
		var entries = new LinkedHashMap<UUID, Object>();
		for (var e : raw.entrySet()) {
			var id = UUID.fromString((String) e.getKey());
			if (!(e.getValue() instanceof Map<?, ?> json)) {
				throw new IllegalArgumentException("Bad entry");
			}
			// The marker must be exactly {"oversized":true}; any other object is decoded as a
			// typed value.
			if (Boolean.TRUE.equals(json.get("oversized")) && json.size() == 1) {
				entries.put(id, OVERSIZED);
			} else {
				@SuppressWarnings("unchecked")
				var parsedEntries = TagCodec.value((Map<String, Object>) json);
				entries.put(id, parsedEntries);
			}
		}
		return entries;
	}

	/** Writes dirty shards synchronously. */
	@Override
	public void flush() {
		writeDirty();
	}

	private void debouncedFlush() {
		synchronized (this) {
			// Cleared first, so a save made during the write arms a new timer instead of being
			// lost.
			pending = false;
			if (closed) {
				return;
			}
		}
		// shards left dirty for retry re-arm the debounce window
		if (writeDirty()) {
			synchronized (this) {
				scheduleFlush();
			}
		}
	}

	/** Writes every dirty partition; reports whether any write should be retried. */
	private boolean writeDirty() {
		synchronized (ioLock) {
			Invocation invocation = null;
			var retry = false;
			for (var s = 0; s < SHARDS; s++) {
				byte[] content;
				// The dirty flag is cleared and the content captured under this, then written
				// outside it. A save during the write marks the shard dirty again, so the newer
				// content follows in a later pass.
				synchronized (this) {
					if (!dirty[s]) {
						continue;
					}
					dirty[s] = false;
					content = serialize(s);
				}
				Outcome outcome;
				if (content.length > MAX_SHARD_BYTES) {
					LOG.log(System.Logger.Level.WARNING,
							"Memory checkpoint " + key(s) + " exceeds 1 MiB; persistent values not written");
					outcome = Outcome.BUDGET;
				} else if (total(s) + content.length > MAX_TOTAL_BYTES) {
					LOG.log(System.Logger.Level.WARNING,
							"Memory checkpoints exceed 4 MiB; " + key(s) + " not written");
					outcome = Outcome.BUDGET;
				} else {
					try {
						// Fetched once per pass, and only when some shard actually reaches a
						// write.
						if (invocation == null) {
							invocation = invocations.get();
						}
						outcome = write(invocation, s, content);
					} catch (RuntimeException ex) {
						LOG.log(System.Logger.Level.WARNING, "Memory checkpoint write failed: " + ex);
						outcome = Outcome.RETRY;
					}
				}
				if (outcome != Outcome.WRITTEN) {
					synchronized (this) {
						// Any unwritten shard stays dirty, so its current content is written on a
						// later pass.
						dirty[s] = true;
					}
					if (outcome == Outcome.RETRY) {
						retry = true;
					}
				}
			}
			return retry;
		}
	}

	/** Result of one partition write attempt. */
	private enum Outcome {WRITTEN, RETRY, BUDGET}

	/** Serialized bytes of all partitions except one, under their known sizes. */
	private long total(int except) {
		var total = 0L;
		for (var i = 0; i < SHARDS; i++) {
			if (i != except) {
				total += sizes[i];
			}
		}
		return total;
	}

	private Outcome write(Invocation invocation, int s, byte[] content) {
		var key = key(s);
		var write = new CheckpointWrite(key, SCHEMA_VERSION, SCHEMA_DIGEST, content);
		for (var attempt = 0;; attempt++) {
			try {
				// The write is conditional on the last known revision, which is null when no
				// checkpoint is known for the shard.
				var written = checkpoints.write(invocation, write, revisions[s]);
				revisions[s] = written.revision();
				sizes[s] = content.length;
				return Outcome.WRITTEN;
			} catch (Failure failure) {
				switch (failure.code()) {
					case CONFLICT -> {
						// One refresh and one repeat per call; a second conflict is deferred to
						// the retry timer.
						if (attempt > 0) {
							LOG.log(System.Logger.Level.WARNING,
									"Memory checkpoint " + key + " conflict persists");
							return Outcome.RETRY;
						}
						// refresh the current revision and size, then try once more
						var current = checkpoints.read(invocation, key);
						// A vanished checkpoint leaves no revision and counts as zero bytes.
						revisions[s] = current.map(Checkpoint::revision).orElse(null);
						sizes[s] = current.map(c -> c.content().length).orElse(0);
					}
					case UNAVAILABLE -> {
						LOG.log(System.Logger.Level.DEBUG,
								"Memory checkpoint " + key + " deferred: " + failure.getMessage());
						return Outcome.RETRY;
					}
					case CAPACITY_EXHAUSTED -> {
						LOG.log(System.Logger.Level.WARNING,
								"Memory checkpoint " + key + " rejected: " + failure.getMessage());
						// Rejected for capacity, so the shard is treated like a budget overrun and
						// not scheduled for retry.
						return Outcome.BUDGET;
					}
					default -> {
						LOG.log(System.Logger.Level.WARNING,
								"Memory checkpoint " + key + " write failed: " + failure.getMessage());
						return Outcome.RETRY;
					}
				}
			}
		}
	}

	private byte[] serialize(int s) {
		// Sorted by id string, so the same entries always serialize to the same bytes.
		var entries = new TreeMap<String, Object>();
		shards.get(s).forEach((id, entry) -> {
			Map<String, Object> json;
			if (entry == OVERSIZED) {
				json = Map.of("oversized", Boolean.TRUE);
			} else {
				try {
					json = TagCodec.json((TypedValue) entry);
				} catch (RuntimeException ex) {
					// not persisted, but logged
					LOG.log(System.Logger.Level.WARNING,
							"Memory value " + id + " cannot be persisted: " + ex.getMessage());
					// The partition is still written, just without this signal.
					return;
				}
			}
			entries.put(id.toString(), json);
		});
		var root = new LinkedHashMap<String, Object>();
		root.put("version", SCHEMA_VERSION);
		root.put("values", entries);
		return Json.write(root).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void close() {
		synchronized (this) {
			// Only stops timers; dirty shards are not written here, though flush still writes them
			// afterward.
			closed = true;
		}
	}
}
