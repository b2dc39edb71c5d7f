package com.rennerio.scadaops.sdk.history;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

/** Deterministic helpers for history requests: calculation names, buckets, metadata revisions and backfill. */
public final class HistoryRequests {
	/** Backfill request ceiling. */
	public static final int MAX_BACKFILL = 4096;
	public static final java.time.Duration MAX_RANGE = java.time.Duration.ofDays(31);

	private HistoryRequests() {
	}

	private static final java.util.Map<String, HistoryAnalysis.Calculation> IGNITION = ignition();

	private static java.util.Map<String, HistoryAnalysis.Calculation> ignition() {
		final java.util.Map<String, HistoryAnalysis.Calculation> values = new java.util.LinkedHashMap<>();
		values.put("Average", HistoryAnalysis.Calculation.TIME_WEIGHTED_AVERAGE);
		values.put("SimpleAverage", HistoryAnalysis.Calculation.SIMPLE_AVERAGE);
		values.put("MinMax", HistoryAnalysis.Calculation.MIN_MAX);
		values.put("LastValue", HistoryAnalysis.Calculation.LAST);
		values.put("Sum", HistoryAnalysis.Calculation.SUM);
		values.put("Minimum", HistoryAnalysis.Calculation.MIN);
		values.put("Maximum", HistoryAnalysis.Calculation.MAX);
		values.put("DurationOn", HistoryAnalysis.Calculation.DURATION_ON);
		values.put("DurationOff", HistoryAnalysis.Calculation.DURATION_OFF);
		values.put("CountOn", HistoryAnalysis.Calculation.COUNT_ON);
		values.put("CountOff", HistoryAnalysis.Calculation.COUNT_OFF);
		values.put("Count", HistoryAnalysis.Calculation.COUNT);
		values.put("Range", HistoryAnalysis.Calculation.RANGE);
		values.put("Variance", HistoryAnalysis.Calculation.VARIANCE_POPULATION);
		values.put("StdDev", HistoryAnalysis.Calculation.STDDEV_POPULATION);
		values.put("PctGood", HistoryAnalysis.Calculation.PERCENT_GOOD);
		values.put("PctBad", HistoryAnalysis.Calculation.PERCENT_BAD);
		return java.util.Collections.unmodifiableMap(values);
	}

	/** Unmodifiable map of Ignition calculation aliases. */
	public static java.util.Map<String, HistoryAnalysis.Calculation> ignitionAliases() {
		return IGNITION;
	}

	/** Accepts canonical enum names and the Ignition aliases, case-insensitively. */
	public static HistoryAnalysis.Calculation calculation(String input) {
		if (input == null || input.isBlank()) {
			throw new IllegalArgumentException("A calculation name is required");
		}
		final String stable = input.trim().toUpperCase(java.util.Locale.ROOT);
		for (final HistoryAnalysis.Calculation calculation : HistoryAnalysis.Calculation.values()) {
			if (calculation.name().equals(stable)) {
				return calculation;
			}
		}
		for (final var entry : IGNITION.entrySet()) {
			if (entry.getKey().toUpperCase(java.util.Locale.ROOT).equals(stable)) {
				return entry.getValue();
			}
		}
		throw new IllegalArgumentException("Unknown calculation " + input);
	}

	/** Derives a bucket from either a width or a requested bucket count, at most one being allowed. */
	public static long bucketMillis(java.time.Instant from, java.time.Instant to, Long intervalMillis,
			Integer returnSize) {
		java.util.Objects.requireNonNull(from);
		java.util.Objects.requireNonNull(to);
		if (!from.isBefore(to)) {
			throw new IllegalArgumentException("The range must be non-empty");
		}
		if (intervalMillis != null && returnSize != null) {
			throw new IllegalArgumentException("Give intervalMs or returnSize, not both");
		}
		final long duration = rangeMillis(from, to);
		if (intervalMillis != null) {
			if (intervalMillis < 1) {
				throw new IllegalArgumentException("intervalMs must be at least 1");
			}
			return intervalMillis;
		}
		if (returnSize != null) {
			if (returnSize < 1) {
				throw new IllegalArgumentException("returnSize must be at least 1");
			}
			return Math.max(1L, (duration + returnSize - 1) / returnSize);
		}
		return duration;
	}

	/** Duration in whole milliseconds, rounded up and at least 1. */
	public static long rangeMillis(java.time.Instant from, java.time.Instant to) {
		final java.time.Duration duration = java.time.Duration.between(from, to);
		long millis = duration.toMillis();
		if (duration.minusMillis(millis).isPositive()) {
			millis++;
		}
		return Math.max(1L, millis);
	}

	/** Number of interval buckets that overlap the given window. */
	public static long bucketCount(java.time.Instant from, java.time.Instant to, long bucketMillis) {
		return (rangeMillis(from, to) + bucketMillis - 1) / bucketMillis;
	}

	public static Digest metadataRevision(final TypedValue.Kind type, final String unit) {
		final String identity = type.name() + "\u0000" + (unit == null ? "\u0001" : unit);
		return new Digest(HexFormat.of().formatHex(sha256(identity.getBytes(StandardCharsets.UTF_8))));
	}

	/** Stable field-boundary UUIDv8 event for deterministically idempotent backfill. */
	public static UUID backfillEventId(final UUID signal, final Instant source, final TypedValue value) {
		final byte[] valueBytes = valueBytes(value);
		final ByteBuffer buffer = ByteBuffer.allocate(64 + valueBytes.length);
		buffer.put("scadaops.backfill/1".getBytes(StandardCharsets.US_ASCII));
		buffer.putLong(signal.getMostSignificantBits()).putLong(signal.getLeastSignificantBits());
		buffer.putLong(source.getEpochSecond()).putInt(source.getNano());
		buffer.put(valueBytes);
		final byte[] hash = sha256(Arrays.copyOf(buffer.array(), buffer.position()));
		hash[6] = (byte) ((hash[6] & 0x0f) | 0x80);
		hash[8] = (byte) ((hash[8] & 0x3f) | 0x80);
		final ByteBuffer uuid = ByteBuffer.wrap(hash, 0, 16);
		return new UUID(uuid.getLong(), uuid.getLong());
	}

	public static HistoryProvider.Point backfillPoint(final UUID provider, final UUID signal,
			final TypedValue.Kind type, final String unit, final TypedValue value, final Quality.Severity severity,
			final Instant source) {
		java.util.Objects.requireNonNull(provider);
		java.util.Objects.requireNonNull(signal);
		java.util.Objects.requireNonNull(source);
		final Digest revision = metadataRevision(type, unit);
		final UUID event = backfillEventId(signal, source, value);
		final Sample sample = new Sample(signal, value,
				Quality.of(QualityCode.generic(severity), null, null), source, source,
				new Sample.Origin(provider, event, BigInteger.ZERO), revision.hex());
		return new HistoryProvider.Point(event, sample, new HistoryProvider.Metadata(revision, type, unit));
	}

	private static final UUID NIL = new UUID(0, 0);
	private static final Digest NIL_DIGEST = new Digest("0".repeat(64));

	private static byte[] valueBytes(final TypedValue value) {
		final TypedValue.Kind kind = value.type() == TypedValue.Kind.NULL || value.type() == TypedValue.Kind.MISSING
				? TypedValue.Kind.BOOLEAN : value.type();
		final Sample sample = new Sample(NIL, value,
				new Quality(Quality.Severity.GOOD, "GOOD", null, null), Instant.EPOCH, Instant.EPOCH,
				new Sample.Origin(NIL, NIL, BigInteger.ZERO), NIL_DIGEST.hex());
		return HistoryEncoding.encode(new HistoryProvider.Point(NIL, sample,
				new HistoryProvider.Metadata(NIL_DIGEST, kind, null)));
	}

	private static byte[] sha256(final byte[] bytes) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(bytes);
		} catch (final NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}
}
