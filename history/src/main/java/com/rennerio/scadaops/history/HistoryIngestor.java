/*
 * Moves live signal samples into a history store in bounded, retryable cycles. Each pump turns a
 * validated snapshot or polled live batch into a candidate. prepare turns the candidate into a
 * pending batch of sampler decisions and deterministic points. Those points are admitted to the
 * history provider, and only after that are the sampler plan and the cursor committed. Sessions,
 * subscription, cursor, candidate, pending batch and gap reason are shared mutable state, guarded
 * by the busy latch and by one pinned actor. A recorded gap is returned by every pump until
 * resynchronize clears the source state.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.models.SignalSimulation;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single-owner ingest engine composing a {@link SignalProvider} subscription,
 * the {@link HistorySampler} decision, and a {@link HistoryProvider}
 * admission.
 *
 * <p>A {@linkplain #pump pump} is one bounded cycle: take a fresh
 * {@code snapshotSubscribe} when there is no subscription, or {@code poll}
 * for a live batch; decide every observation through the
 * {@link HistorySampler}; admit the retained points to the destination;
 * <em>then</em> advance the source cursor. A failed admission keeps the
 * pending batch and the previous cursor, so a retry admits the same points
 * again. Source session loss and invalid source output are a declared
 * {@linkplain Status#GAP gap}: the previous cursor stays preserved and
 * {@link #resynchronize} re-subscribes from a fresh snapshot. Simulated
 * samples are reported as skipped and are never admitted.
 *
 * <p>Sessions and the pending batch are exclusive: one owner at a time, all
 * provider calls inside the caller's {@link Invocation}.
 */
public final class HistoryIngestor implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(HistoryIngestor.class.getName());

    /** Derives the destination point Metadata for a live sample. */
    @FunctionalInterface
    public interface MetadataResolver {
        HistoryProvider.Metadata resolve(Sample sample);
    }

    /**
     * Ties one source signal to its sampling policy and to a resolver for destination metadata;
     * the ingestor constructor requires every binding's provider to equal the source definition's
     * resource id.
     */
    public record Binding(SignalProvider.SignalId signal, SamplingPolicy policy, MetadataResolver metadata) {

        public Binding {
            Objects.requireNonNull(signal);
            Objects.requireNonNull(policy);
            Objects.requireNonNull(metadata);
        }

        /**
         * Wraps one fixed Metadata in a resolver that ignores the sample; because the null check
         * sits inside the lambda, a null metadata surfaces only when the resolver first runs in
         * prepare.
         */
        public Binding(SignalProvider.SignalId signal, SamplingPolicy policy, HistoryProvider.Metadata metadata) {
            this(signal, policy, ignored -> Objects.requireNonNull(metadata));
        }
    }

    /**
     * FRESH_ONLY skips snapshot values whose freshness is not FRESH, while PRESERVE_FRESHNESS
     * admits them and carries their freshness into the point; live batch values are never filtered
     * by freshness.
     */
    public enum SnapshotPolicy { FRESH_ONLY, PRESERVE_FRESHNESS }

    /**
     * subscriptionCapacity is passed to snapshotSubscribe and batchLimit to each poll, where a
     * batch with more events than batchLimit is treated as a gap.
     */
    public record Options(int subscriptionCapacity, int batchLimit, SnapshotPolicy snapshotPolicy) {

        public static Options defaults() {
            return new Options(4096, 256, SnapshotPolicy.FRESH_ONLY);
        }

        public Options {
            SignalProvider.bound(subscriptionCapacity, 4096);
            SignalProvider.bound(batchLimit, 256);
            Objects.requireNonNull(snapshotPolicy);
        }
    }

    public enum Status {
        /** Retained points were admitted; the source cursor advanced. */
        ADMITTED,
        /** No point was retained, so nothing was admitted; the source cursor advanced. */
        IDLE,
        /** A source gap was recorded; the previous cursor is preserved until resynchronization. */
        GAP
    }

    /**
     * error carries the source failure for unusable values and is null both for stale snapshot
     * values without an error and for simulated samples.
     */
    public record Skipped(SignalProvider.SignalId signal,
                          SignalProvider.Freshness freshness,
                          Failure.Code error) {
    }

    /**
     * For GAP the lists are empty, receipt is null and reason carries the gap code; otherwise
     * reason is null, and receipt is null exactly when no point was retained (IDLE).
     */
    public record Result(Status status,
                         List<HistorySampler.Decision> decisions,
                         List<Skipped> skipped,
                         HistoryProvider.Receipt receipt,
                         SignalProvider.Cursor cursor,
                         String reason) {

        /**
         * List.copyOf gives unmodifiable copies and rejects null lists or null elements.
         */
        public Result {
            decisions = List.copyOf(decisions);
            skipped = List.copyOf(skipped);
        }
    }

    private final SignalProvider source;
    private final SignalProvider.Provider sourceDefinition;
    private final HistoryProvider history;
    private final HistoryProvider.Provider historyDefinition;
    private final List<SignalProvider.SignalId> ids;
    private final Map<SignalProvider.SignalId, Binding> bindings;
    private final HistorySampler sampler;
    private final Options options;
    private final Clock clock;
    /**
     * busy is the exclusive-owner latch taken by enter and close and released in their finally
     * blocks; closing is volatile so that a close on another thread is seen by an in-flight pump
     * at its next check.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile boolean closing;
    /**
     * Pinned by the first successful enter and never reset, so every later pump or resynchronize
     * must come from the same actor.
     */
    private UUID actor;
    private UUID sourceSession;
    private UUID historySession;
    private UUID subscription;
    /**
     * Last committed source position, null before the first commit and after resynchronize or
     * close; poll validation compares against it, and poll is reached only after a commit has set
     * it.
     */
    private SignalProvider.Cursor cursor;
    /**
     * Non-null between preparation and commit; while set, pump skips the source entirely and
     * re-admits the same points.
     */
    private Pending pending;
    /**
     * Validated source output not yet turned into pending, so a preparation that throws is retried
     * on the next pump from the same output without another source call.
     */
    private Candidate candidate;
    /**
     * Non-null reason of a recorded gap; it short-circuits pump until resynchronize clears it.
     */
    private String gap;
    /**
     * Highest destination commit sequence acknowledged so far, starting at 0; a receipt with a
     * lower one is rejected as INDETERMINATE.
     */
    private long lastCommitSequence;

    /**
     * cursor is the source position to commit once the points are acknowledged; plan is committed
     * to the sampler at that same moment.
     */
    private record Pending(HistorySampler.Plan plan,
                           List<HistoryProvider.Point> points,
                           List<Skipped> skipped,
                           SignalProvider.Cursor cursor) {
    }

    /** Source output that passed envelope validation but is not yet prepared. */
    private record Candidate(List<SignalProvider.ReadResult> values,
                             SignalProvider.Cursor cursor,
                             boolean snapshot) {
    }

    public HistoryIngestor(SignalProvider source, SignalProvider.Provider sourceDefinition,
                           HistoryProvider history, HistoryProvider.Provider historyDefinition,
                           List<Binding> bindings) {
        this(source, sourceDefinition, history, historyDefinition, bindings, Options.defaults(), Clock.systemUTC());
    }

    public HistoryIngestor(SignalProvider source, SignalProvider.Provider sourceDefinition,
                           HistoryProvider history, HistoryProvider.Provider historyDefinition,
                           List<Binding> bindings, Options options, Clock clock) {
        this.source = Objects.requireNonNull(source);
        this.sourceDefinition = Objects.requireNonNull(sourceDefinition);
        this.history = Objects.requireNonNull(history);
        this.historyDefinition = Objects.requireNonNull(historyDefinition);
        this.options = Objects.requireNonNull(options);
        this.clock = Objects.requireNonNull(clock);
        // The count is checked through SignalProvider.bound against 256, and insertion order is
        // kept in the LinkedHashMap because ids must match the order of snapshot values.
        var configured = List.copyOf(bindings);
        SignalProvider.bound(configured.size(), 256);
        var byId = new LinkedHashMap<SignalProvider.SignalId, Binding>();
        var policies = new LinkedHashMap<HistoryProvider.SignalId, SamplingPolicy>();
        for (var binding : configured) {
            // put returns the earlier binding when a signal repeats, so one check rejects both a
            // foreign provider and a duplicate.
            if (!binding.signal().providerId().equals(sourceDefinition.resourceId())
                    || byId.put(binding.signal(), binding) != null) {
                throw new IllegalArgumentException(
                        "History bindings must be distinct and belong to one source provider");
            }
            // The sampler keys policies by the destination's SignalId, built from the same
            // provider and signal ids.
            policies.put(new HistoryProvider.SignalId(
                    binding.signal().providerId(), binding.signal().signalId()), binding.policy());
        }
        this.bindings = Map.copyOf(byId);
        this.ids = List.copyOf(byId.keySet());
        this.sampler = new HistorySampler(policies);
    }

    /** Performs at most one restore-or-poll, admission, and commit cycle. */
    public Result pump(Invocation invocation) {
        // enter runs before the try, so a refused entry never reaches the finally block and cannot
        // release a busy latch held by another call.
        enter(invocation);
        // Set only around source calls, so that session loss there can be
        // recorded as a gap instead of propagating.
        boolean sourceCall = false;
        try {
            // A recorded gap opens no session and polls nothing until resynchronize clears it.
            if (gap != null) return gapResult();
            if (pending == null) {
                // Sessions are opened lazily and kept across cycles; the destination is opened
                // first, and only the source open is marked as a source call.
                if (historySession == null) {
                    historySession = history.open(invocation, historyDefinition);
                }
                if (sourceSession == null) {
                    sourceCall = true;
                    sourceSession = source.open(invocation, sourceDefinition);
                    sourceCall = false;
                }
                // With no subscription a snapshot is taken; with a subscription and no leftover
                // candidate a live batch is polled; a leftover candidate skips the source and goes
                // straight to preparation.
                if (candidate == null && subscription == null) {
                    sourceCall = true;
                    var snapshot = source.snapshotSubscribe(
                            invocation, sourceSession, ids, options.subscriptionCapacity());
                    sourceCall = false;
                    // The subscription is stored before validation, so an invalid snapshot leaves
                    // it set and only resynchronize drops it.
                    subscription = snapshot.subscription();
                    // Snapshot values must answer the bound signals one to one and in configured
                    // order; with bindings [a, b], values [b, a] is a gap even though both signals
                    // are present.
                    if (!snapshot.cursor().providerId().equals(sourceDefinition.resourceId())
                            || snapshot.values().size() != ids.size()) {
                        return gap("INVALID_SNAPSHOT");
                    }
                    for (var i = 0; i < ids.size(); i++) {
                        if (!snapshot.values().get(i).id().equals(ids.get(i))) {
                            return gap("INVALID_SNAPSHOT");
                        }
                    }
                    candidate = new Candidate(snapshot.values(), snapshot.cursor(), true);
                } else if (candidate == null) {
                    sourceCall = true;
                    var batch = source.poll(invocation, sourceSession, subscription, cursor, options.batchLimit());
                    sourceCall = false;
                    // These checks run before any field changes, so a rejected batch leaves cursor
                    // and subscription as they were.
                    if (batch.delivery() == SignalProvider.Delivery.RESYNC_REQUIRED) {
                        return gap("SOURCE_RESYNC_REQUIRED");
                    }
                    if (batch.events().size() > options.batchLimit()) {
                        return gap("INVALID_LIVE_BATCH");
                    }
                    // The returned cursor must keep provider and epoch and may not move backward;
                    // an equal sequence is accepted.
                    if (!batch.cursor().providerId().equals(cursor.providerId())
                            || !batch.cursor().epoch().equals(cursor.epoch())
                            || batch.cursor().sequence().compareTo(cursor.sequence()) < 0) {
                        return gap("SOURCE_CURSOR_DISCONTINUITY");
                    }
                    // Every event must belong to a bound signal and lie strictly after the
                    // committed cursor; with the cursor at sequence 10, an event at 10 is a gap
                    // and one at 11 passes.
                    for (var event : batch.events()) {
                        if (!bindings.containsKey(event.id())
                                || event.sample().origin().sequence().compareTo(cursor.sequence()) <= 0) {
                            return gap("INVALID_LIVE_BATCH");
                        }
                    }
                    candidate = new Candidate(batch.events(), batch.cursor(), false);
                }
                // On a revision mismatch prepare has already cleared the candidate and recorded
                // the gap; on success the candidate is dropped because pending now owns the batch.
                if (!prepare(candidate.values(), candidate.cursor(), candidate.snapshot())) return gapResult();
                candidate = null;
            }

            // Deadline and closing are re-checked before the destination call, so a late or
            // closing cycle leaves pending for the next attempt.
            invocation.check(clock);
            if (closing) throw closed();
            HistoryProvider.Receipt receipt = null;
            // An empty batch skips admit entirely and commits as IDLE.
            if (!pending.points().isEmpty()) {
                receipt = history.admit(invocation, historySession, pending.points());
                // With 5 points, admitted 3 plus duplicates 2 passes, while 3 plus 1 throws
                // INDETERMINATE and keeps pending, so the retry resends the same event ids.
                if (!receipt.providerId().equals(historyDefinition.resourceId())
                        || receipt.admitted() + receipt.duplicates() != pending.points().size()
                        || receipt.commitSequence() < lastCommitSequence) {
                    throw new Failure(Failure.Code.INDETERMINATE,
                            "History provider acknowledgement does not match the pending admission");
                }
            }
            // If this check fails after the destination has acknowledged, pending stays intact;
            // the retry resends the same deterministic ids, and the receipt check accepts them
            // when they are counted as duplicates.
            invocation.check(clock);
            if (closing) throw closed();
            // The durable acknowledgement is terminal for the destination.
            // Advancing the source is not cancellable after this point.
            var accepted = pending;
            // Sampler state, cursor and pending advance together only after acknowledgement, so
            // the sampler never records a plan whose points the destination has not taken.
            sampler.commit(accepted.plan());
            cursor = accepted.cursor();
            pending = null;
            // An IDLE cycle has no receipt, so lastCommitSequence keeps its value.
            if (receipt != null) lastCommitSequence = receipt.commitSequence();
            return new Result(receipt == null ? Status.IDLE : Status.ADMITTED,
                    accepted.plan().decisions(), accepted.skipped(), receipt, cursor, null);
        } catch (Failure failure) {
            // Only UNAVAILABLE, NOT_FOUND or CONFLICT raised by a source call
            // becomes a gap; every other failure propagates with the previous
            // cursor and any pending admission preserved for a retry.
            var sourceGap = sourceCall && (failure.code() == Failure.Code.UNAVAILABLE
                    || failure.code() == Failure.Code.NOT_FOUND
                    || failure.code() == Failure.Code.CONFLICT);
            LOG.log(System.Logger.Level.WARNING,
                    (sourceGap
                            ? "History ingest source session unavailable; recording gap: source="
                            : "History ingest failed: source=") + sourceDefinition
                            + " code=" + failure.code(), failure);
            // Session and subscription are kept; resynchronize closes and clears them once the
            // caller acts on the gap.
            if (sourceGap) return gap("SOURCE_SESSION_UNAVAILABLE");
            throw failure;
        } finally {
            // Released on every exit, thrown failures included, so the next caller can enter.
            busy.set(false);
        }
    }

    private boolean prepare(List<SignalProvider.ReadResult> values,
                            SignalProvider.Cursor next,
                            boolean snapshot) {
        var inputs = new ArrayList<HistorySampler.Input>();
        var skipped = new ArrayList<Skipped>();
        // A sample from another source revision turns the whole batch into a gap, and values
        // already looked at are discarded because nothing is stored until the loop ends.
        for (var value : values) {
            if (value.sample() != null
                    && !value.sample().resourceRevision().equals(sourceDefinition.revision().hex())) {
                candidate = null;
                gap("SOURCE_REVISION_MISMATCH");
                return false;
            }
            // The error is tested before the sample is touched, so an errored value may carry no
            // sample; the freshness filter applies only to snapshots under FRESH_ONLY.
            var unusable = value.error() != null
                    || (snapshot && options.snapshotPolicy() == SnapshotPolicy.FRESH_ONLY
                    && value.freshness() != SignalProvider.Freshness.FRESH);
            if (unusable) {
                skipped.add(new Skipped(value.id(), value.freshness(), value.error()));
            } else if (SignalSimulation.simulated(value.sample().quality())) {
                skipped.add(new Skipped(value.id(), value.freshness(), null));
            } else {
                var metadata = Objects.requireNonNull(
                        bindings.get(value.id()).metadata().resolve(value.sample()));
                // Freshness is mapped by constant name, so both Freshness enums must declare the
                // same names or valueOf throws.
                inputs.add(new HistorySampler.Input(value.sample(), metadata,
                        HistoryProvider.Freshness.valueOf(value.freshness().name())));
            }
        }
        // The plan decides every input at once without committing; pump commits it only after
        // admission.
        var plan = sampler.plan(inputs);
        var points = new ArrayList<HistoryProvider.Point>();
        // Only retained decisions become points, each keyed by eventId so that a replayed sample
        // gets the same id.
        for (var decision : plan.decisions()) {
            if (decision.retained()) {
                var input = decision.input();
                points.add(new HistoryProvider.Point(eventId(input.sample()),
                        input.sample(), input.metadata(), input.freshness()));
            }
        }
        pending = new Pending(plan, HistoryProvider.points(points), List.copyOf(skipped), next);
        return true;
    }

    /**
     * Re-subscribes to the source after a declared gap. The source session is
     * closed and the cursor and subscription are reset, so the next pump
     * starts from a fresh snapshot. Refused without a gap or while source
     * output or an admission is still pending.
     */
    public void resynchronize(Invocation invocation) {
        enter(invocation);
        try {
            // Refused unless a gap is recorded and nothing is in flight, so a resynchronization
            // never discards a prepared batch.
            if (gap == null || pending != null || candidate != null) {
                throw new Failure(Failure.Code.CONFLICT,
                        "Resynchronization requires an explicit source gap without pending admission");
            }
            // Clearing session, subscription and cursor makes the next pump open a new source
            // session and take a snapshot; the destination session and lastCommitSequence are
            // kept.
            if (sourceSession != null) source.close(sourceSession);
            sourceSession = null;
            subscription = null;
            cursor = null;
            gap = null;
        } finally {
            busy.set(false);
        }
    }

    /**
     * Deterministic event id derived from the sample's origin provider,
     * signal, epoch and sequence, so a re-delivered sample maps to the same
     * id.
     */
    public static UUID eventId(Sample sample) {
        Objects.requireNonNull(sample);
        // Three 16-byte UUIDs plus an 8-byte sequence make 56 bytes, so the same four fields
        // always hash to the same id.
        var bytes = ByteBuffer.allocate(56);
        put(bytes, sample.origin().providerId());
        put(bytes, sample.signalId());
        put(bytes, sample.origin().epoch());
        bytes.putLong(sample.origin().sequence().longValue());
        try {
            var hash = MessageDigest.getInstance("SHA-256").digest(bytes.array());
            // The masks set the UUID version nibble to 8 and the variant bits to 10, so 122 bits
            // of the id come from the first 16 hash bytes.
            hash[6] = (byte) ((hash[6] & 0x0f) | 0x80);
            hash[8] = (byte) ((hash[8] & 0x3f) | 0x80);
            // Only the first 16 of the 32 digest bytes are read into the two longs.
            var id = ByteBuffer.wrap(hash);
            return new UUID(id.getLong(), id.getLong());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private static void put(ByteBuffer buffer, UUID id) {
        buffer.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
    }

    /**
     * The order is deadline, closing, busy latch, then closing again, so a close that starts
     * between the first check and the latch is still refused.
     */
    private void enter(Invocation invocation) {
        invocation.check(clock);
        if (closing) throw closed();
        if (!busy.compareAndSet(false, true)) {
            throw new Failure(Failure.Code.CONFLICT, "History ingest operation is already active");
        }
        if (closing) {
            busy.set(false);
            throw closed();
        }
        // The first caller to enter becomes the owner; a different actor is refused and releases
        // the latch it just took.
        if (actor != null && !actor.equals(invocation.actorId())) {
            busy.set(false);
            throw new Failure(Failure.Code.PERMISSION_DENIED, "History ingest session belongs to another actor");
        }
        actor = invocation.actorId();
    }

    private Result gap(String reason) {
        gap = reason;
        return gapResult();
    }

    private Result gapResult() {
        // The cursor reported is the last committed one, which a gap never moves.
        return new Result(Status.GAP, List.of(), List.of(), null, cursor, gap);
    }

    private static Failure closed() {
        return new Failure(Failure.Code.UNAVAILABLE, "History ingestor is closing or closed");
    }

    @Override
    public void close() {
        // Set before the latch and never cleared, so after any close every enter is refused, even
        // when this call throws because a pump still holds busy.
        closing = true;
        if (!busy.compareAndSet(false, true)) {
            throw new Failure(Failure.Code.UNAVAILABLE, "History ingest is still exiting; retry cleanup");
        }
        try {
            var failed = false;
            // Each session is closed on its own so that one failure still lets the other be tried;
            // a session that failed to close stays set, so a later close tries it again.
            if (sourceSession != null) {
                try {
                    source.close(sourceSession);
                    sourceSession = null;
                    subscription = null;
                } catch (RuntimeException failure) {
                    LOG.log(System.Logger.Level.WARNING,
                            "History ingest source session cleanup failed: source=" + sourceDefinition, failure);
                    failed = true;
                }
            }
            if (historySession != null) {
                try {
                    history.close(historySession);
                    historySession = null;
                } catch (RuntimeException failure) {
                    LOG.log(System.Logger.Level.WARNING,
                            "History ingest destination session cleanup failed: destination=" + historyDefinition,
                            failure);
                    failed = true;
                }
            }
            if (failed) throw new Failure(Failure.Code.UNAVAILABLE, "History ingest session cleanup is unconfirmed");
            // Pending, candidate and cursor are dropped only once both sessions are confirmed
            // closed; gap and actor are kept.
            pending = null;
            candidate = null;
            cursor = null;
        } finally {
            busy.set(false);
        }
    }
}
