/*
 * Polls a signal source, filters and samples its readings, and appends the retained points with an
 * encoded checkpoint to a durable outbox, carrying the source session, subscription and cursor
 * across calls. pump restores state from the outbox's checkpoint once, then takes an initial
 * snapshot or polls a live batch after the saved cursor. Any inconsistency records a named gap,
 * which blocks pumping until resynchronize appends a cursorless checkpoint. A prepared append is
 * held in pending until the outbox accepts it. The busy flag allows one operation at a time, and
 * the first caller's actor owns the instance.
 */
package com.rennerio.scadaops.history;

import com.rennerio.scadaops.history.HistoryIngestor.SnapshotPolicy;
import com.rennerio.scadaops.history.HistorySampler.Decision;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.history.HistoryProvider.Point;
import com.rennerio.scadaops.sdk.models.SignalSimulation;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.signals.SignalProvider.Cursor;
import com.rennerio.scadaops.sdk.signals.SignalProvider.Delivery;
import com.rennerio.scadaops.sdk.signals.SignalProvider.Freshness;
import com.rennerio.scadaops.sdk.signals.SignalProvider.Provider;
import com.rennerio.scadaops.sdk.signals.SignalProvider.ReadResult;
import com.rennerio.scadaops.sdk.signals.SignalProvider.SignalId;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.rennerio.scadaops.sdk.signals.SignalProvider.bound;

/** Source polling and durable buffering without waiting for outbox delivery. */
public final class BufferedHistoryIngestor implements AutoCloseable {
    private static final System.Logger LOG = System.getLogger(BufferedHistoryIngestor.class.getName());
    private final SignalProvider source; private final Provider sourceDefinition; private final HistoryOutbox outbox;
    /**
     * ids keeps the configured binding order, and snapshot values are checked against it index by
     * index.
     */
    private final List<SignalId> ids; private final Map<SignalId, HistoryIngestor.Binding> bindings;
    private final HistorySampler sampler; private final HistoryIngestor.Options options; private final Clock clock;
    /** Result of one buffering step. */
    public enum Status { ADMITTED, IDLE, GAP }
    /** Reason one signal was not represented by a retained point. */
    public record Skipped(SignalId signal, Freshness freshness, Failure.Code error) {}
    /** Buffering result; ADMITTED means the points were appended to the outbox. */
    public record Result(Status status, List<Decision> decisions, List<Skipped> skipped,
            HistoryOutbox.Admission admission, Cursor cursor, String reason) {
        /**
         * List.copyOf also rejects a null list or null elements, so every Result carries non-null,
         * unmodifiable lists.
         */
        public Result { decisions = List.copyOf(decisions); skipped = List.copyOf(skipped); }
    }
    /**
     * Holds one prepared append until the outbox accepts it; the request id and checkpoint stay
     * fixed, so a retried pump sends the same request instead of reading the source again.
     */
    private record Pending(UUID requestId, HistorySampler.Plan plan, List<Point> points,
            List<Skipped> skipped, Cursor cursor, byte[] checkpoint) {}
    /**
     * Source values that were read but not yet prepared; if prepare throws, the next pump reuses
     * them instead of reading the source again.
     */
    private record Candidate(List<ReadResult> values, Cursor cursor, boolean snapshot) {}
    /**
     * busy admits one operation at a time; closing is volatile so a close on another thread is
     * seen by the checks in pump and enter.
     */
    private final AtomicBoolean busy = new AtomicBoolean(); private volatile boolean closing;
    private UUID actor, sourceSession, subscription; private Cursor cursor; private Pending pending; private Candidate candidate;
    /**
     * A non-null gap blocks pumping until resynchronize. revision is passed to every append and
     * replaced by the revision the append returns.
     */
    private String gap; private long revision; private boolean loaded;
    /**
     * The gap request and checkpoint are built once and kept until an append succeeds, so a failed
     * gap append is retried with the same id and bytes; gapDurable stops a second append.
     */
    private UUID gapRequest; private byte[] gapCheckpoint; private boolean gapDurable;
    /**
     * Kept for the same retry reason as the gap fields, but for the resynchronizing append.
     */
    private UUID resyncRequest; private byte[] resyncCheckpoint;
    /** Repetition of held values is disabled when the system property is set to "false". */
    static final boolean REPEAT_HELD = !"false".equals(System.getProperty("scadaops.history.repeatHeld"));
    /**
     * Signals whose last reading was skipped; they remain here until a usable reading arrives and
     * are always passed to sampler.held among the signals counted as present.
     */
    private final Set<SignalId> unheld = new HashSet<>();
    public BufferedHistoryIngestor(SignalProvider source, Provider sourceDefinition, HistoryOutbox outbox,
            List<HistoryIngestor.Binding> bindings) {
        this(source, sourceDefinition, outbox, bindings, HistoryIngestor.Options.defaults(), Clock.systemUTC());
    }
    public BufferedHistoryIngestor(SignalProvider source, Provider sourceDefinition, HistoryOutbox outbox,
            List<HistoryIngestor.Binding> configured, HistoryIngestor.Options options, Clock clock) {
        this.source = Objects.requireNonNull(source); this.sourceDefinition = Objects.requireNonNull(sourceDefinition);
        this.outbox = Objects.requireNonNull(outbox); this.options = Objects.requireNonNull(options);
        this.clock = Objects.requireNonNull(clock); configured = List.copyOf(configured);
        bound(configured.size(), 256); var byId = new LinkedHashMap<SignalId, HistoryIngestor.Binding>();
        var policies = new LinkedHashMap<HistoryProvider.SignalId, SamplingPolicy>();
        // Map.put returns the earlier binding for a repeated signal, so duplicates and bindings of
        // another provider both fail the constructor.
        for (var binding : configured) { if (!binding.signal().providerId().equals(sourceDefinition.resourceId())
                || byId.put(binding.signal(), binding) != null) { throw new IllegalArgumentException(
                "History bindings must be distinct and belong to one source provider"); }
            policies.put(new HistoryProvider.SignalId(binding.signal().providerId(), binding.signal().signalId()),
                    binding.policy()); }
        // Map.copyOf does not keep order, so ids is taken from the LinkedHashMap keys to keep the
        // configured order.
        this.bindings = Map.copyOf(byId); ids = List.copyOf(byId.keySet()); sampler = new HistorySampler(policies);
    }
    /** Takes one snapshot or live batch from the source and appends its points with a checkpoint to the outbox. */
    public Result pump(Invocation invocation) {
        // sourceCall is true only while a source method is running, so only failures thrown by the
        // source can become a transport-loss gap below.
        enter(invocation); boolean sourceCall = false;
        // A gap that is already recorded is appended again only if it is not yet durable, and is
        // then reported without touching the source.
        try { load(invocation); if (gap != null) { persistGap(invocation); return gapResult(); }
            // The source session is opened lazily and reused until a gap, resynchronization or
            // close drops it.
            if (pending == null) { if (sourceSession == null) { sourceCall = true; sourceSession = source.open(invocation, sourceDefinition); sourceCall = false; }
                // Without a subscription, the first read is a snapshot of every bound signal;
                // later reads poll from the saved cursor.
                if (candidate == null && subscription == null) { sourceCall = true; var snapshot = source.snapshotSubscribe(invocation,
                        sourceSession, ids, options.subscriptionCapacity()); sourceCall = false; subscription = snapshot.subscription();
                    if (!snapshot.cursor().providerId().equals(sourceDefinition.resourceId())
                            || snapshot.values().size() != ids.size()) return gap(invocation, "INVALID_SNAPSHOT");
                    // The snapshot must hold exactly one value per bound signal in the same order
                    // as ids, otherwise it is treated as a gap.
                    for (var i = 0; i < ids.size(); ++i) if (!snapshot.values().get(i).id().equals(ids.get(i))) return gap(invocation, "INVALID_SNAPSHOT");
                    candidate = new Candidate(snapshot.values(), snapshot.cursor(), true);
                } else if (candidate == null) { sourceCall = true; var batch = source.poll(invocation, sourceSession,
                        subscription, cursor, options.batchLimit()); sourceCall = false;
                    if (batch.delivery() == Delivery.RESYNC_REQUIRED) return gap(invocation, "SOURCE_RESYNC_REQUIRED");
                    if (batch.events().size() > options.batchLimit()) return gap(invocation, "INVALID_LIVE_BATCH");
                    // An equal sequence is allowed, as for an empty batch; a changed provider or
                    // epoch, or a lower sequence, is a discontinuity.
                    if (!batch.cursor().providerId().equals(cursor.providerId()) || !batch.cursor().epoch().equals(
                            cursor.epoch()) || batch.cursor().sequence().compareTo(cursor.sequence()) < 0)
                        return gap(invocation, "SOURCE_CURSOR_DISCONTINUITY");
                    // Each event must belong to a bound signal and come strictly after the saved
                    // cursor: with the cursor at 10, an event at 10 records a gap.
                    for (var event : batch.events()) { if (!bindings.containsKey(event.id()) || event.sample()
                            .origin().sequence().compareTo(cursor.sequence()) <= 0) return gap(invocation,
                                "INVALID_LIVE_BATCH"); }
                    candidate = new Candidate(batch.events(), batch.cursor(), false); }
                // prepare returns false only on a revision mismatch, after it has already recorded
                // the gap.
                if (!prepare(invocation, candidate.values(), candidate.cursor(), candidate.snapshot())) return gapResult();
                candidate = null; }
            // The deadline and closing flag are checked before the append, so a call that has run
            // out of time or is closing does not write.
            invocation.check(clock); if (closing) throw closed();
            var admitted = outbox.append(invocation, pending.requestId(), revision, pending.points(), pending.checkpoint());
            invocation.check(clock); if (closing) throw closed();
            // The sampler is committed and the cursor advanced only after the outbox accepted the
            // append; if the check just above throws, pending stays set and the next pump
            // re-appends the same request.
            var prepared = pending; sampler.commit(prepared.plan()); cursor = prepared.cursor(); pending = null;
            revision = admitted.revision();
            // IDLE still appends a checkpoint even though no point was retained.
            return new Result(prepared.points().isEmpty() ? Status.IDLE : Status.ADMITTED, prepared.plan().decisions(),
                    prepared.skipped(), admitted, cursor, null);
        } catch (Failure failure) { var transportLoss = sourceCall && (failure.code() == Failure.Code.UNAVAILABLE
                    || failure.code() == Failure.Code.NOT_FOUND || failure.code() == Failure.Code.CONFLICT);
            LOG.log(System.Logger.Level.WARNING, (transportLoss
                    ? "History ingest source session unavailable; recording gap: source=" : "History ingest failed: source=")
                            + sourceDefinition + " code=" + failure.code(), failure);
            if (transportLoss) return gap(invocation, "SOURCE_SESSION_UNAVAILABLE"); throw failure;
        } finally { busy.set(false); } }
    /**
     * Turns one snapshot or batch into sampler inputs and a Pending append, recording skipped
     * signals and updating unheld on the way.
     */
    private boolean prepare(Invocation invocation, List<ReadResult> values, Cursor next, boolean snapshot) {
        var inputs = new java.util.ArrayList<HistorySampler.Input>(); var skipped = new java.util.ArrayList<Skipped>();
        var spoke = new java.util.HashSet<HistoryProvider.SignalId>();
        for (var id : unheld) spoke.add(new HistoryProvider.SignalId(id.providerId(), id.signalId()));
        for (var value : values) {
            spoke.add(new HistoryProvider.SignalId(value.id().providerId(), value.id().signalId()));
            // One sample with a revision other than the source definition's discards the whole
            // batch and records a gap.
            if (value.sample() != null && !value.sample().resourceRevision().equals(sourceDefinition.revision().hex())) {
                candidate = null; gap(invocation, "SOURCE_REVISION_MISMATCH"); return false; }
            // Readings with an error are skipped, and in a snapshot under FRESH_ONLY any reading
            // that is not FRESH is skipped as well.
            if (value.error() != null || (snapshot && options.snapshotPolicy()
                    == SnapshotPolicy.FRESH_ONLY && value.freshness() != Freshness.FRESH)) {
                skipped.add(new Skipped(value.id(), value.freshness(), value.error())); unheld.add(value.id()); continue; }
            // Simulated readings are skipped with a null error code, so they are told apart from
            // failed reads.
            if (SignalSimulation.simulated(value.sample().quality())) {
                skipped.add(new Skipped(value.id(), value.freshness(), null)); unheld.add(value.id()); continue; }
            unheld.remove(value.id());
            var binding = Objects.requireNonNull(bindings.get(value.id()));
            var metadata = Objects.requireNonNull(binding.metadata().resolve(value.sample()));
            // Freshness is mapped by constant name, so both enums must share their names or
            // valueOf throws.
            inputs.add(new HistorySampler.Input(value.sample(), metadata, HistoryProvider.Freshness.valueOf(value.freshness().name()))); }
        // Held values are added only for live batches smaller than the batch limit, within a cap
        // of 256 inputs: with 200 live inputs, at most 56 held ones are added.
        if (REPEAT_HELD && !snapshot && values.size() < options.batchLimit()) inputs.addAll(sampler.held(
                clock.instant(), spoke, Math.max(0, 256 - inputs.size())));
        var plan = sampler.plan(inputs); var points = new java.util.ArrayList<Point>();
        for (var decision : plan.decisions()) if (decision.retained()) { var input = decision.input();
            points.add(new Point(HistoryIngestor.eventId(input.sample()), input.sample(), input.metadata(), input.freshness())); }
        // The checkpoint encodes the sampler state as if this plan were committed, with the next
        // cursor and no reason, although the sampler itself commits only after the append.
        pending = new Pending(UUID.randomUUID(), plan, HistoryProvider.points(points), List.copyOf(skipped), next,
                encode(sampler.checkpoint(plan), next, null));
        return true; }
    /** Accepts a recorded gap, closes the source session and appends a checkpoint without a cursor. */
    public void resynchronize(Invocation invocation) {
        // Allowed only while a gap is recorded and no prepared or unprepared batch is waiting.
        enter(invocation); try { load(invocation); if (gap == null || pending != null || candidate != null)
            throw new Failure(Failure.Code.CONFLICT, "Resynchronization requires an explicit source gap without pending admission");
            if (sourceSession != null) { source.close(sourceSession); sourceSession = null; subscription = null; }
            // The gap is made durable before the resynchronizing checkpoint is appended after it.
            persistGap(invocation);
            // Reused on retry, so a failed append is repeated with the same id and checkpoint.
            if (resyncRequest == null) { resyncRequest = UUID.randomUUID();
                resyncCheckpoint = encode(sampler.checkpoint(), null, null); }
            var admitted = outbox.append(invocation, resyncRequest, revision, List.of(), resyncCheckpoint);
            invocation.check(clock); revision = admitted.revision(); resyncRequest = null; resyncCheckpoint = null; gapDurable = false;
            // Clearing the cursor, session and subscription makes the next pump open a new session
            // and take a fresh snapshot.
            sourceSession = null; subscription = null; cursor = null; gap = null;
        } finally { busy.set(false); } }
    private void enter(Invocation invocation) {
        invocation.check(clock); if (closing) throw closed();
        if (!busy.compareAndSet(false, true)) throw new Failure(Failure.Code.CONFLICT, "History ingest operation is already active");
        // closing is checked again after busy is acquired, because close may have set it between
        // the first check and the compareAndSet.
        if (closing) { busy.set(false); throw closed(); }
        if (actor != null && !actor.equals(invocation.actorId())) { busy.set(false); throw new Failure(
                Failure.Code.PERMISSION_DENIED, "History ingest session belongs to another actor"); }
        // The first caller reads the outbox state before taking ownership; if that fails, busy is
        // released and no actor is bound.
        if (actor == null) try { outbox.state(invocation); } catch (RuntimeException failure) { busy.set(false); throw failure; }
        actor = invocation.actorId();
    }
    private Result gap(Invocation invocation, String reason) { gap = reason; candidate = null; persistGap(invocation);
        return gapResult(); }
    /**
     * Returns at once when the gap is already durable; otherwise the checkpoint is built once and
     * reused until an append succeeds.
     */
    private void persistGap(Invocation invocation) { if (gapDurable) return;
        if (gapCheckpoint == null) { gapRequest = UUID.randomUUID(); gapCheckpoint = encode(sampler.checkpoint(), cursor, gap); }
        var admitted = outbox.append(invocation, gapRequest, revision, List.of(), gapCheckpoint); invocation.check(clock);
        revision = admitted.revision(); gapDurable = true; gapRequest = null; gapCheckpoint = null; }
    private void load(Invocation invocation) { if (loaded) return; var state = outbox.state(invocation); revision = state.revision();
        // Any stored checkpoint forces a gap after a restart, keeping the stored reason if it has
        // one, so a restarted instance always needs resynchronization.
        if (state.checkpoint().length != 0) { decode(state.checkpoint()); gap = gap == null ? "SOURCE_RESTART_REQUIRES_RESYNC" : gap; }
        loaded = true; }
    /**
     * Writes version 1, source id, revision, body hash, capacity, batch limit and snapshot policy,
     * then an optional cursor, an optional reason and the length-prefixed sampler bytes; decode
     * reads the same order back.
     */
    private byte[] encode(byte[] sampling, Cursor at, String reason) {
        try { var bytes = new java.io.ByteArrayOutputStream(); var out = new java.io.DataOutputStream(bytes); out.writeInt(1);
            out.writeUTF(sourceDefinition.resourceId().toString()); out.writeUTF(sourceDefinition.revision().hex());
            out.writeUTF(bodyHash()); out.writeInt(options.subscriptionCapacity()); out.writeInt(options.batchLimit());
            out.writeUTF(options.snapshotPolicy().name()); out.writeBoolean(at != null); if (at != null) { out.writeUTF(at.providerId().toString());
                out.writeUTF(at.epoch().toString()); out.writeUTF(at.sequence().toString()); } out.writeBoolean(reason != null);
            if (reason != null) out.writeUTF(reason); out.writeInt(sampling.length); out.write(sampling);
            // 16777216 bytes is 16 MiB; decode enforces the same limit.
            if (bytes.size() > 16777216L) throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                    "Collection checkpoint exceeds byte budget"); return bytes.toByteArray(); }
        catch (java.io.IOException impossible) { throw new IllegalStateException(impossible); } }
    /**
     * Hashing the body JSON makes any change to the source definition body fail decode as a
     * configuration difference.
     */
    private String bodyHash() { try { return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(
                sourceDefinition.bodyJson().getBytes(StandardCharsets.UTF_8))); }
        catch (java.security.NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); } }
    private void decode(byte[] checkpoint) { if (checkpoint.length > 16777216L)
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Collection checkpoint exceeds byte budget");
        try { var in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(checkpoint));
            if (in.readInt() != 1) throw new java.io.IOException();
            // A checkpoint written under different source or option settings is rejected as
            // INVALID_CONFIGURATION instead of being restored.
            if (!in.readUTF().equals(sourceDefinition.resourceId().toString()) || !in.readUTF().equals(sourceDefinition.revision().hex())
                    || !in.readUTF().equals(bodyHash()) || in.readInt() != options.subscriptionCapacity()
                    || in.readInt() != options.batchLimit() || !in.readUTF().equals(options.snapshotPolicy().name()))
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Collection configuration differs from durable checkpoint");
            var at = in.readBoolean() ? new Cursor(UUID.fromString(in.readUTF()), UUID.fromString(in.readUTF()),
                    new java.math.BigInteger(in.readUTF())) : null; var reason = in.readBoolean() ? in.readUTF() : null;
            // The sampler length must equal exactly the bytes left, so truncated data and trailing
            // bytes both fail.
            var length = in.readInt(); if (length < 0 || length != in.available()) throw new java.io.IOException();
            var sampling = in.readNBytes(length);
            if (at != null && !at.providerId().equals(sourceDefinition.resourceId())) throw new java.io.IOException();
            // Re-encoding the parsed fields must reproduce the stored bytes exactly, which rejects
            // any non-canonical encoding.
            if (!java.util.Arrays.equals(checkpoint, encode(sampling, at, reason))) throw new java.io.IOException();
            // State is changed only after every check has passed, so a rejected checkpoint leaves
            // the sampler and cursor as they were.
            sampler.restore(sampling); cursor = at; gap = reason; }
        catch (java.io.IOException | IllegalArgumentException failure) {
            LOG.log(System.Logger.Level.ERROR, "Invalid history collection checkpoint: source=" + sourceDefinition, failure);
            throw new Failure(Failure.Code.UNAVAILABLE, "Invalid collection checkpoint"); } }
    private Result gapResult() { return new Result(Status.GAP, List.of(), List.of(), null, cursor, gap); }
    private static Failure closed() { return new Failure(Failure.Code.UNAVAILABLE, "History ingestor is closing or closed"); }
    /**
     * closing is set before busy is tried, so an operation in progress stops at its next check,
     * and the caller must retry close once it has released busy.
     */
    @Override public void close() { closing = true; if (!busy.compareAndSet(false, true)) throw new Failure(
            Failure.Code.UNAVAILABLE, "History ingest is still exiting; retry cleanup"); try {
        var failed = false; if (sourceSession != null) { try { source.close(sourceSession); sourceSession = null;
                subscription = null; } catch (RuntimeException failure) { failed = true;
                LOG.log(System.Logger.Level.WARNING, "History ingest source session cleanup failed: source=" + sourceDefinition, failure); } }
        // After a failed cleanup the session reference is kept, so a retried close tries to close
        // it again.
        if (failed) throw new Failure(Failure.Code.UNAVAILABLE, "History ingest session cleanup is unconfirmed");
        // The actor, gap and revision are left unchanged; only the source position and any unsent
        // batch are dropped.
        pending = null; candidate = null; cursor = null; } finally { busy.set(false); } }
}
