/*
 * Decides, per configured signal, which incoming samples a history keeps, and holds the per-signal
 * state those decisions need across restarts. plan judges a batch against a working copy of the
 * committed state and returns the decisions with the state they would produce. commit installs
 * that state, and checkpoint(plan) encodes it with the version commit will reach, so the bytes can
 * be written durably before committing. Both reject a plan built at an older version, so only one
 * plan per version takes effect. held makes repeat inputs for quiet signals from committed state,
 * and restore loads a checkpoint into a fresh sampler after checking its hash, format, policy
 * digest and canonical encoding.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.history.HistoryEncoding;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.signals.SignalBytes;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Bounded, restart-safe sampling state. */
public final class HistorySampler {
    /**
     * Caps both the in-memory estimate summed by plan and restore and the encoded checkpoint
     * length, at 16 MiB.
     */
    public static final long MAX_STATE_BYTES = 16L * 1024 * 1024;

    public record Input(Sample sample, HistoryProvider.Metadata metadata,
                        HistoryProvider.Freshness freshness) {
        /**
         * Every component must be present; a null sample, metadata or freshness fails at
         * construction.
         */
        public Input {
            java.util.Objects.requireNonNull(sample);
            java.util.Objects.requireNonNull(metadata);
            java.util.Objects.requireNonNull(freshness);
        }
    }

    public enum Outcome {INITIAL, CHANGE, PERIODIC, DEADBAND, MAX_INTERVAL, QUALITY_OR_METADATA,
        LATE_ACCEPTED, LATE_REJECTED, NO_SOURCE_TIME, SUPPRESSED, DUPLICATE}

    public record Decision(Input input, Outcome outcome, Instant samplingTime,
                           SamplingPolicy.TimeBasis clockUsed) {
        /**
         * Late-accepted inputs count as retained here even though plan leaves the signal's state
         * untouched for them, so this says whether to keep the point, not whether state moved.
         */
        public boolean retained() {
            return switch (outcome) {
                case INITIAL, CHANGE, PERIODIC, DEADBAND, MAX_INTERVAL,
                     QUALITY_OR_METADATA, LATE_ACCEPTED -> true;
                case LATE_REJECTED, NO_SOURCE_TIME, SUPPRESSED, DUPLICATE -> false;
            };
        }
    }

    /**
     * Binds a batch's decisions and resulting state to the sampler and version they were computed
     * from; commit and checkpoint compare both fields, so a plan goes stale once any other plan
     * commits.
     */
    public static final class Plan {
        private final HistorySampler owner;
        private final long version;
        private final List<Decision> decisions;
        private final Map<HistoryProvider.SignalId, State> next;
        private Plan(HistorySampler owner, long version, List<Decision> decisions,
                     Map<HistoryProvider.SignalId, State> next) {
            this.owner = owner; this.version = version; this.decisions = List.copyOf(decisions);
            this.next = Map.copyOf(next);
        }
        public List<Decision> decisions() { return decisions; }
    }

    /**
     * stored is the last retained input and storedAt its sampling time; highWater is the latest
     * sampling time accepted, retained or not; lastSeen is the latest input that reached the
     * decision step; anchor is the origin of the periodic slot grid, fixed at the first sample.
     */
    private record State(Input stored, Instant storedAt, Instant highWater, Input lastSeen,
                         Instant anchor) {}
    private final Map<HistoryProvider.SignalId, SamplingPolicy> policies;
    /**
     * Replaced whole by commit and restore and never mutated, so plan can copy it and discard the
     * copy on failure.
     */
    private Map<HistoryProvider.SignalId, State> states = Map.of();
    /**
     * Counts commits since construction or since the restored checkpoint; zero together with empty
     * state marks a sampler that restore will accept.
     */
    private long version;

    /**
     * Map.copyOf rejects null keys or values; 1 to 256 signals may be configured, which also
     * bounds how many states a checkpoint may carry.
     */
    public HistorySampler(Map<HistoryProvider.SignalId, SamplingPolicy> policies) {
        this.policies = Map.copyOf(policies);
        if (policies.isEmpty() || policies.size() > 256) {
            throw new IllegalArgumentException("Sampling requires 1..256 configured signals");
        }
    }

    /**
     * Committed state is untouched: later inputs in the batch see the state left by earlier ones
     * because they share the working copy. Any failure aborts the whole batch, even one raised by
     * its last input.
     */
    public synchronized Plan plan(List<Input> inputs) {
        inputs = List.copyOf(inputs); if (inputs.size() > 256) throw new IllegalArgumentException("Sampling batch exceeds 256 points");
        Map<HistoryProvider.SignalId, State> next =
                new HashMap<>(states); var decisions = new ArrayList<Decision>();
        for (var input : inputs) {
            var sample = input.sample(); var id = new HistoryProvider.SignalId(sample.origin().providerId(), sample.signalId());
            // An unconfigured signal, a zero sequence, or a value type that disagrees with the
            // metadata (NULL and MISSING excepted) fails the batch instead of producing a
            // decision.
            var policy = policies.get(id); if (policy == null) throw new com.rennerio.scadaops.sdk.Failure(Failure.Code.INVALID_CONFIGURATION, "Signal has no sampling policy");
            if (sample.origin().sequence().signum() == 0) throw new com.rennerio.scadaops.sdk.Failure(Failure.Code.INVALID_CONFIGURATION, "An observed sample requires a nonzero sequence");
            if (sample.value().type() != input.metadata().type()
                    && sample.value().type() != com.rennerio.scadaops.sdk.data.TypedValue.Kind.NULL
                    && sample.value().type() != com.rennerio.scadaops.sdk.data.TypedValue.Kind.MISSING) throw new com.rennerio.scadaops.sdk.Failure(Failure.Code.INVALID_CONFIGURATION, "Historical metadata type differs from the sample");
            // SOURCE_OR_RECEIVE resolves per sample, to source time when present and otherwise to
            // receive time; the resolved basis is recorded in the decision.
            var basis = policy.timeBasis()==SamplingPolicy.TimeBasis.SOURCE_OR_RECEIVE
                    ? (sample.sourceTime()==null ? SamplingPolicy.TimeBasis.RECEIVE_TIME : SamplingPolicy.TimeBasis.SOURCE_TIME)
                    : policy.timeBasis();
            var at = basis == SamplingPolicy.TimeBasis.SOURCE_TIME ? sample.sourceTime() : sample.receiveTime();
            // When the chosen clock has no time the input is reported as NO_SOURCE_TIME and state
            // is left as is.
            if (at == null) { decisions.add(new Decision(input, Outcome.NO_SOURCE_TIME, null, basis)); continue; }
            var previous = next.get(id);
            // Origin equality with the last seen input marks a redelivery: identical content is a
            // DUPLICATE, differing content is a CONFLICT. Only the last seen origin is compared,
            // so older redeliveries fall through to the late check.
            if (previous!=null && previous.lastSeen().sample().origin().equals(sample.origin())) {
                if (!previous.lastSeen().equals(input)) throw new com.rennerio.scadaops.sdk.Failure(Failure.Code.CONFLICT, "One event identity has conflicting observations");
                decisions.add(new Decision(input, Outcome.DUPLICATE, at, basis)); continue;
            }
            // Times strictly before the high-water mark are late; they get a decision under the
            // late policy but leave state unchanged, so the mark never moves backwards. A time
            // equal to the mark goes on to normal evaluation.
            if (previous!=null && at.isBefore(previous.highWater())) {
                decisions.add(new Decision(input, policy.latePolicy()==SamplingPolicy.LatePolicy.ACCEPT?Outcome.LATE_ACCEPTED:Outcome.LATE_REJECTED, at, basis)); continue;
            }
            var machine = previous==null ? Outcome.INITIAL : choose(input, previous, policy, at);
            var decision = new Decision(input, machine, at, basis); decisions.add(decision);
            // A retained input becomes both stored and lastSeen as the same object, which the
            // budget sum below relies on; the anchor is computed only for the first sample and
            // kept afterwards. A suppressed input only advances the high-water mark and lastSeen.
            if (decision.retained()) next.put(id, new State(input, at, at, input, previous==null ? origin(at, policy.period()) : previous.anchor()));
            else next.put(id, new State(previous.stored(), previous.storedAt(), at, input, previous.anchor()));
        }
        // Sums the estimate over every signal, not just those in the batch, counting lastSeen only
        // when it is a different object from stored; going over the budget fails the plan.
        var bytes = 0L; for (var state:next.values()) {
            bytes += size(state.stored());
            if (state.lastSeen()!=state.stored()) bytes += size(state.lastSeen());
            if (bytes>MAX_STATE_BYTES) throw new com.rennerio.scadaops.sdk.Failure(Failure.Code.CAPACITY_EXHAUSTED, "Sampling state byte budget exceeded");
        } return new Plan(this, version, decisions, next);
    }

    /** Timeout representatives for quiet retained sources, at most MAX_BACKFILL per signal
     * and call. */
    static final java.time.Duration SILENCE_MARGIN = java.time.Duration.ofSeconds(5);
    /**
     * Example for a 60 s interval: the silence wait is 65 s, a signal quiet for 500 s gets min(8,
     * 500/60 = 8) = 8 repeats, and one quiet for 1000 s is still capped at 8.
     */
    static final int MAX_BACKFILL = 8;

    /**
     * PERIODIC policies repeat at their period; every other mode repeats at its maximum interval.
     */
    static java.time.Duration interval(SamplingPolicy policy) {
        return switch (policy.mode()) {
            case PERIODIC -> policy.period();
            default -> policy.maxInterval();
        };
    }

    static java.time.Duration silence(SamplingPolicy policy) {
        return interval(policy).plus(SILENCE_MARGIN);
    }

    /** The epoch under which held samples are published. */
    private static java.util.UUID heldEpoch(HistoryProvider.SignalId id) {
        // A name-based UUID built from the provider and signal ids, so a signal always gets the
        // same epoch, across restarts too; held compares against it to tell its own repeats from
        // observed samples.
        return java.util.UUID.nameUUIDFromBytes(
                ("scadaops-history-held:" + id.providerId() + ":" + id.signalId())
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Reads committed state only and changes nothing; signals are visited in sorted id order, so
     * the result for a given state and time is deterministic, and at most limit inputs are
     * returned.
     */
    public synchronized List<Input> held(Instant now,
                                         java.util.Set<HistoryProvider.SignalId> except, int limit) {
        var results = new ArrayList<Input>();
        for (var id : ordered(states.keySet())) {
            if (results.size() >= limit) break;
            if (except.contains(id)) continue;
            var state = states.get(id);
            var policy = policies.get(id);
            var seen = state.lastSeen().sample();
            var quiet = java.time.Duration.between(seen.receiveTime(), now);
            // Skips signals whose last receive time is at or after now.
            if (quiet.isNegative() || quiet.isZero()) continue;
            // A signal whose last seen input is already a held repeat continues with one repeat
            // per call and no silence wait; an observed sample must first be silent for the
            // interval plus the margin.
            var continuing = seen.origin().epoch().equals(heldEpoch(id));
            if (!continuing && quiet.compareTo(silence(policy)) < 0) continue;
            // Repeats advance the source clock unless the policy samples on receive time.
            var sourceClock = policy.timeBasis() != SamplingPolicy.TimeBasis.RECEIVE_TIME
                    && seen.sourceTime() != null;
            // A SOURCE_TIME policy with no source time on the last sample would give
            // NO_SOURCE_TIME in plan, so no repeat is made.
            if (policy.timeBasis() == SamplingPolicy.TimeBasis.SOURCE_TIME && !sourceClock) continue;
            // The repeats of one call take consecutive sequences ending at now in milliseconds,
            // e.g. three repeats at 1,000,000 ms get 999,998, 999,999 and 1,000,000.
            var sequence = now.toEpochMilli();
            if (sequence <= 0) continue;
            var interval = interval(policy);
            // Example: 60 s interval and 500 s quiet give 8 steps with shifts of 60, 120, … 420 s
            // and then 500 s, so the newest repeat lands exactly on now.
            var steps = continuing ? 1L
                    : Math.min(MAX_BACKFILL, Math.max(1, quiet.dividedBy(interval)));
            var pending = new ArrayList<Input>();
            for (long k = 1; k <= steps; k++) {
                // Even spacing in the general case, exact catch-up when the scheduler wakes
                // far behind: `now` is always one of the positions.
                var shift = k == steps ? quiet : interval.multipliedBy(k);
                // Value, quality and revision are copied from the last seen sample; receive time
                // is shifted from the last receive time, and source time is shifted from the
                // high-water mark when the source clock is used, otherwise kept.
                pending.add(new Input(new Sample(seen.signalId(), seen.value(), seen.quality(),
                        sourceClock ? state.highWater().plus(shift) : seen.sourceTime(),
                        seen.receiveTime().plus(shift),
                        new Sample.Origin(id.providerId(), heldEpoch(id),
                                java.math.BigInteger.valueOf(sequence - (steps - k))),
                        seen.resourceRevision()), state.lastSeen().metadata(),
                        state.lastSeen().freshness()));
            }
            // Drops repeats with a non-positive sequence and any whose origin equals the last seen
            // one, which plan would treat as the same event and, with different content, as a
            // conflict.
            pending.removeIf(p -> p.sample().origin().sequence().signum() <= 0
                    || p.sample().origin().equals(seen.origin()));
            // A signal's repeats are returned all or none; when they don't fit the remaining limit
            // the signal is skipped, but later signals with fewer repeats may still fit.
            if (pending.isEmpty() || results.size() + pending.size() > limit) continue;
            // Only the newest point decides retention.
            var retained = choose(pending.get(pending.size() - 1), state, policy,
                    state.highWater().plus(quiet)) != Outcome.SUPPRESSED;
            if (retained) results.addAll(pending);
        }
        return results;
    }

    /**
     * The owner and version checks let one plan per version commit; testing for Long.MAX_VALUE
     * before incrementing keeps the version from wrapping negative, which restore would reject.
     */
    public synchronized void commit(Plan plan) {
        Objects.requireNonNull(plan);
        if (plan.owner!=this || plan.version!=version) throw new com.rennerio.scadaops.sdk.Failure(Failure.Code.CONFLICT, "Sampling plan is stale or belongs to another sampler");
        if (version==Long.MAX_VALUE) throw new com.rennerio.scadaops.sdk.Failure(Failure.Code.CAPACITY_EXHAUSTED, "Sampling version exhausted");
        states=plan.next; version++;
    }

    /**
     * Format 1 lacks the per-signal anchor; restore still reads it and derives the anchors, while
     * checkpoints are always written in format 2.
     */
    private static final int FORMAT_V1 = 1;
    private static final int FORMAT = 2;

    /**
     * Encodes the state commit(plan) would install, under the version commit would reach, without
     * changing anything; the same staleness checks as commit apply.
     */
    public synchronized byte[] checkpoint(Plan plan) {
        if (plan.owner != this || plan.version != version) throw new com.rennerio.scadaops.sdk.Failure(Failure.Code.CONFLICT, "Sampling plan is stale");
        if (version == Long.MAX_VALUE) throw new com.rennerio.scadaops.sdk.Failure(Failure.Code.CAPACITY_EXHAUSTED, "Sampling version exhausted");
        return encodeCheckpoint(plan.next, version + 1, FORMAT);
    }
    /**
     * Encodes the committed state and version as they stand.
     */
    public synchronized byte[] checkpoint() {
        return encodeCheckpoint(states, version, FORMAT);
    }

    /**
     * Hashes every policy in sorted id order, so the digest doesn't depend on map order; restore
     * refuses a checkpoint whose digest differs. Period and maximum interval enter as whole
     * milliseconds, so policies differing below a millisecond hash alike.
     */
    private byte[] policyDigest() {
        try {
            var policyBytes = new java.io.ByteArrayOutputStream();
            var policyOutput = new java.io.DataOutputStream(policyBytes);
            for (var id : ordered(policies.keySet())) {
                policyOutput.writeUTF(id.providerId().toString());
                policyOutput.writeUTF(id.signalId().toString());
                var policy = policies.get(id);
                policyOutput.writeUTF(policy.mode().name());
                policyOutput.writeLong(policy.period().toMillis());
                policyOutput.writeUTF(policy.deadband().toString());
                policyOutput.writeLong(policy.maxInterval().toMillis());
                policyOutput.writeUTF(policy.timeBasis().name());
                policyOutput.writeUTF(policy.latePolicy().name());
            }
            return sha(policyBytes.toByteArray());
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Sorting by provider id text and then signal id text gives one fixed order for the policy
     * digest, the checkpoint body and held.
     */
    private static java.util.List<HistoryProvider.SignalId> ordered(java.util.Set<HistoryProvider.SignalId> ids) {
        return ids.stream().sorted(java.util.Comparator
                .comparing((HistoryProvider.SignalId id) -> id.providerId().toString())
                .thenComparing(id -> id.signalId().toString())).toList();
    }

    /**
     * Layout: format int, 32-byte policy digest, version long, state count, then per signal in
     * sorted order the stored input, storedAt, highWater, the anchor in format 2, and lastSeen,
     * then a SHA-256 of all preceding bytes. lastSeen is written in full even when it is the
     * stored input.
     */
    private byte[] encodeCheckpoint(Map<HistoryProvider.SignalId, State> state, long nextVersion, int format) {
        try {
            var payload = new java.io.ByteArrayOutputStream();
            var output = new java.io.DataOutputStream(payload);
            output.writeInt(format); output.write(policyDigest()); output.writeLong(nextVersion);
            output.writeInt(state.size());
            for (var id : ordered(state.keySet())) {
                var value = state.get(id); writeInput(output, value.stored());
                writeTime(output, value.storedAt()); writeTime(output, value.highWater());
                if (format >= FORMAT) writeTime(output, value.anchor());
                writeInput(output, value.lastSeen());
                // Reserves 32 bytes for the trailing hash so a finished checkpoint never exceeds
                // MAX_STATE_BYTES, the same bound restore enforces.
                if (payload.size() > MAX_STATE_BYTES - 32) throw new com.rennerio.scadaops.sdk.Failure(Failure.Code.CAPACITY_EXHAUSTED, "Sampler checkpoint exceeds byte budget");
            }
            // Writing the hash into the same stream appends it after the body, so the second
            // toByteArray returns body plus trailer.
            var body = payload.toByteArray(); output.write(sha(body));
            return payload.toByteArray();
        } catch (IOException impossible) {throw new IllegalStateException(impossible);}
    }

    /**
     * Only a fresh sampler, at version zero with no state, can be restored, so live state is never
     * overwritten; state and version are assigned only after every check passes.
     */
    public synchronized void restore(byte[] checkpoint) {
        if (version != 0 || !states.isEmpty()) throw new com.rennerio.scadaops.sdk.Failure(Failure.Code.CONFLICT, "Sampler already has state");
        if (checkpoint.length > MAX_STATE_BYTES) throw new com.rennerio.scadaops.sdk.Failure(Failure.Code.CAPACITY_EXHAUSTED, "Sampler checkpoint exceeds byte budget");
        try {
            // 80 bytes is the smallest valid checkpoint: 4 format + 32 digest + 8 version + 4
            // count for zero signals, plus the 32-byte trailer.
            if (checkpoint.length < 80) throw new IOException();
            var body = Arrays.copyOf(checkpoint, checkpoint.length - 32);
            // The last 32 bytes must equal the SHA-256 of everything before them.
            if (!MessageDigest.isEqual(sha(body), Arrays.copyOfRange(checkpoint, body.length, checkpoint.length))) throw new IOException();
            var input = new java.io.DataInputStream(new java.io.ByteArrayInputStream(body));
            int format = input.readInt();
            if (format != FORMAT_V1 && format != FORMAT) throw new IOException();
            // A digest mismatch is reported as a configuration error rather than as an invalid
            // checkpoint, because the bytes themselves passed the hash check.
            if (!MessageDigest.isEqual(input.readNBytes(32), policyDigest()))
                throw new com.rennerio.scadaops.sdk.Failure(Failure.Code.INVALID_CONFIGURATION, "Sampler policies differ from durable checkpoint");
            long restoredVersion = input.readLong(); int count = input.readInt();
            // At most one state per configured signal can be present.
            if (restoredVersion < 0 || count < 0 || count > policies.size()) throw new IOException();
            var restored = new HashMap<HistoryProvider.SignalId, State>();
            for (int i = 0; i < count; i++) {
                var stored = readInput(input); var at = readTime(input); var high = readTime(input);
                var restoredPolicy = policies.get(signalOf(stored));
                if (restoredPolicy == null) throw new IOException();
                // Format 1 checkpoints carry no anchor; derive one from the stored time.
                var restoredAnchor = format >= FORMAT ? readTime(input) : origin(at, restoredPolicy.period());
                var seen = readInput(input);
                // Sharing the reference makes this state look like one plan leaves after a
                // retained input, which the budget sum below counts once.
                if (seen.equals(stored)) seen = stored;
                var id = new HistoryProvider.SignalId(stored.sample().origin().providerId(), stored.sample().signalId());
                // Rejects a signal without a policy, a lastSeen belonging to another signal, a
                // high-water mark before the stored time, and a second entry for the same signal.
                if (!policies.containsKey(id) || !seen.sample().signalId().equals(id.signalId())
                        || !seen.sample().origin().providerId().equals(id.providerId())
                        || high.isBefore(at) || restored.put(id, new State(stored, at, high, seen, restoredAnchor)) != null) throw new IOException();
            }
            // Leftover bytes are rejected, and re-encoding the restored state in the same format
            // must reproduce the input exactly, so only the canonical encoding, with signals in
            // sorted order, is accepted.
            if (input.available()!=0 || !Arrays.equals(checkpoint, encodeCheckpoint(restored, restoredVersion, format))) throw new IOException();
            var bytes = 0L; for (var value:restored.values()) {
                bytes += size(value.stored()); if (value.lastSeen()!=value.stored()) bytes += size(value.lastSeen()); }
            if (bytes>MAX_STATE_BYTES) throw new com.rennerio.scadaops.sdk.Failure(Failure.Code.CAPACITY_EXHAUSTED, "Restored sampler exceeds state budget");
            // The next commit continues from the checkpointed version.
            states=Map.copyOf(restored); version=restoredVersion;
        } catch (IOException | IllegalArgumentException failure) {throw new com.rennerio.scadaops.sdk.Failure(Failure.Code.UNAVAILABLE, "Invalid sampler checkpoint");}
    }

    private static void writeInput(java.io.DataOutputStream output, Input input) throws IOException {
        // Each input is written as a length-prefixed history point whose event id is derived from
        // its sample.
        var point = new HistoryProvider.Point(HistoryIngestor.eventId(input.sample()), input.sample(), input.metadata(), input.freshness());
        var bytes = HistoryEncoding.encode(point); output.writeInt(bytes.length); output.write(bytes);
    }
    private static Input readInput(java.io.DataInputStream input) throws IOException {
        // available() on the in-memory stream is the exact remaining count, so a length running
        // past the end is rejected before reading.
        var length=input.readInt(); if (length<0 || length>input.available()) throw new IOException();
        var point=HistoryEncoding.decode(input.readNBytes(length));
        // A stored event id that doesn't match the one derived from its sample fails the read.
        if (!point.eventId().equals(HistoryIngestor.eventId(point.sample()))) throw new IOException();
        return new Input(point.sample(), point.metadata(), point.freshness());
    }
    private static void writeTime(java.io.DataOutputStream output, Instant time) throws IOException {
        // Seconds and nanoseconds are written separately so the instant round-trips exactly.
        output.writeLong(time.getEpochSecond());
        output.writeInt(time.getNano());
    }
    private static Instant readTime(java.io.DataInputStream input) throws IOException {
        var seconds = input.readLong();
        var nanos = input.readInt();
        // Rejects nanosecond fields outside an Instant's range.
        if (nanos < 0 || nanos > 999_999_999) throw new IOException();
        return Instant.ofEpochSecond(seconds, nanos);
    }
    private static byte[] sha(byte[] bytes) {try {return MessageDigest.getInstance("SHA-256").digest(bytes);} catch (NoSuchAlgorithmException impossible) {throw new IllegalStateException(impossible);}}
    /**
     * Any change from the stored input in metadata, resource revision, quality, freshness, or the
     * value's type, precision or scale is retained first, whatever the mode. Quiet time runs from
     * storedAt, the last retained time, not from the last seen one.
     */
    private static Outcome choose(Input input, State previous, SamplingPolicy policy, Instant at) {
        var old=previous.stored();
        if (!input.metadata().equals(old.metadata()) || !input.sample().resourceRevision().equals(old.sample().resourceRevision())
                || !input.sample().quality().equals(old.sample().quality()) || input.freshness()!=old.freshness()
                || input.sample().value().type() != old.sample().value().type()
                || input.sample().value().precision() != old.sample().value().precision()
                || input.sample().value().scale() != old.sample().value().scale()) return Outcome.QUALITY_OR_METADATA;
        var quiet=Duration.between(previous.storedAt(), at);
        if (policy.mode()==SamplingPolicy.Mode.PERIODIC) {
            // A maximum interval shorter than the period forces a heartbeat between slots.
            if (policy.maxInterval().compareTo(policy.period())<0 && heartbeat(quiet, policy.maxInterval()))
                return Outcome.MAX_INTERVAL;
            // Example: 60 s period, first sample at 0 s, anchor at -22.5 s; a sample at 37.5 s is
            // in slot 1 against slot 0 and is PERIODIC, one at 37.4 s stays in slot 0 and is
            // SUPPRESSED.
            var current = slot(previous.anchor(), policy.period(), at);
            var stored = slot(previous.anchor(), policy.period(), previous.storedAt());
            return current > stored ? Outcome.PERIODIC : Outcome.SUPPRESSED;
        }
        // In CHANGE and DEADBAND modes a due heartbeat wins even when the value is unchanged.
        if (heartbeat(quiet, policy.maxInterval())) return Outcome.MAX_INTERVAL;
        return switch (policy.mode()) {
            // Unreachable because PERIODIC returned above; the switch expression must still cover
            // every mode.
            case PERIODIC -> throw new IllegalStateException();
            case CHANGE -> input.sample().value().equals(old.sample().value()) ? Outcome.SUPPRESSED : Outcome.CHANGE;
            case DEADBAND -> crosses(old.sample().value(), input.sample().value(), policy.deadband()) ? Outcome.DEADBAND : Outcome.SUPPRESSED;
        };
    }
    /**
     * Example: period 80 s and first sample at 100 s give an origin of 70 s, so the first slot
     * boundary falls at 150 s, five eighths of a period after the first sample.
     */
    static Instant origin(Instant first, Duration period) {
        // The slot grid starts 3/8 of a period before the first sample.
        return first.minus(period.multipliedBy(3).dividedBy(8));
    }

    /** Floor division so times before the origin fall into negative slots rather than slot
     * zero. */
    static long slot(Instant origin, Duration period, Instant at) {
        // Example: origin 0 and a 60 s period put 59.9 s in slot 0, 60 s in slot 1 and -1 ns in
        // slot -1. toNanos throws ArithmeticException for spans beyond about 292 years.
        return Math.floorDiv(Duration.between(origin, at).toNanos(), period.toNanos());
    }

    /** A sample is due once it has waited out 7/8 of the interval. */
    static boolean heartbeat(Duration quiet, Duration interval) {
        // Example: a 60 s interval is due from 52.5 s of quiet; the threshold is inclusive.
        return quiet.compareTo(interval.minus(interval.dividedBy(8))) >= 0;
    }
    /**
     * Compared with the stored value, so drift adds up: with a 0.5 band and 10.0 stored, 10.3 is
     * suppressed and 10.6 then crosses. A difference equal to the band crosses; if either side is
     * non-numeric or not finite, any change crosses.
     */
    private static boolean crosses(TypedValue old, TypedValue current, BigDecimal band) {
        if (old.equals(current)) return false;
        var left=numeric(old); var right=numeric(current);
        return left==null || right==null || right.subtract(left).abs().compareTo(band)>=0;
    }
    /**
     * Integer kinds carry BigInteger data; floats convert to their exact binary value, and NaN or
     * infinities give null, as do all other kinds.
     */
    private static BigDecimal numeric(TypedValue value) {return switch(value.type()) {
        case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 -> new BigDecimal((BigInteger) value.data());
        case DECIMAL -> (BigDecimal) value.data();
        case FLOAT32 -> Float.isFinite((Float)value.data()) ? new BigDecimal((float)value.data()) : null;
        case FLOAT64 -> Double.isFinite((Double)value.data()) ? new BigDecimal((double)value.data()) : null;
        default -> null;
    };}
    private static HistoryProvider.SignalId signalOf(Input input) {
        return new HistoryProvider.SignalId(input.sample().origin().providerId(), input.sample().signalId());
    }
    /**
     * Estimate: the sample's SignalBytes size, plus 256 bytes of fixed overhead, plus 6 bytes per
     * unit character, e.g. 18 for a three-character unit.
     */
    private static long size(Input input) {return SignalBytes.sample(input.sample())+256+(input.metadata().unit()==null?0:input.metadata().unit().length()*6L);}
}
