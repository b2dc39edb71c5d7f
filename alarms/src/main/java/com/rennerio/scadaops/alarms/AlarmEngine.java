/*
 * Keeps the live state of every configured alarm and moves it through activation, clearing,
 * acknowledgement, shelving, enabling and removal. Catalog batches arrive through applyCatalog,
 * which maps signals by id and by provider path, reconciles alarms against their definitions,
 * compiles conditions and rebuilds the signal-to-alarm index. onInputs and tick then feed readings
 * and elapsed time into evaluate. Every mutator builds a Step of storage changes, journal events
 * and snapshot updates, and commit writes it to storage before anything reaches subscribers or the
 * events hook. All entry points synchronize on the engine, so the maps and each Alarm's fields are
 * only touched under that lock; the volatile routing sink is the one exception.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.expressions.Input;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmAction;
import com.rennerio.scadaops.sdk.alarms.AlarmDefinition;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmIds;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmRouting;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.AlarmState;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The alarm state machine: owns every alarm's in-memory state, applies input updates, evaluates
 * transitions, delays, shelving and acknowledgement, and maintains the hot snapshot.
 *
 * <p>Every mutation - transition, acknowledgement, shelve, configuration change, and the resulting
 * events - is committed through {@link AlarmStore} in one step, and published only after that commit
 * succeeded. A failed commit reloads the alarm state from storage. Timing state - a pending delay, the
 * last value seen - is derived and not saved.</p>
 */
final class AlarmEngine {

    /** The actor id alarm transitions are attributed to; it is never a person. */
    static final UUID SYSTEM_ACTOR =
            UUID.nameUUIDFromBytes("com.rennerio.scadaops.alarms/system".getBytes(StandardCharsets.UTF_8));

    /** The actor label paired with {@link #SYSTEM_ACTOR}. */
    static final String SYSTEM_LABEL = "system";

    private static final System.Logger LOG = System.getLogger(AlarmEngine.class.getName());

    /** The quality reported for an alarm whose source has not reported since startup. */
    private static final Quality WAITING = Quality.of(QualityCode.BAD_WAITING_FOR_INITIAL_DATA, null, null);

    /**
     * Storage is where committed state lives; memory is rebuilt from it by load and reload.
     */
    private final AlarmStore store;
    /**
     * The clock stamps events, commits and shelve expiry, while only the ticker's nanosecond
     * readings measure on and off delays.
     */
    private final Clock clock;
    private final Ticker ticker;
    /**
     * Handed to Condition.compile and Operand.Scope so the condition and the display rule are
     * parsed by the same compiler.
     */
    private final Condition.Compiler compiler;
    /**
     * Receives the published statuses after each successful commit, and has every subscriber
     * closed after a failed one.
     */
    private final SubscriptionHub hub;

    /**
     * Keyed by alarm id. It holds alarms that have a catalog definition as well as alarms known
     * only from stored rows or occurrences, which have no condition and are never evaluated.
     */
    private final Map<UUID, Alarm> alarms = new HashMap<>();
    /** signalId to descriptor, for every live signal, built from the merged provider catalog. */
    private final Map<UUID, SignalDescriptor> signals = new HashMap<>();
    /** providerId, path to descriptor: the path namespace an expression may reference. */
    private final Map<UUID, Map<String, SignalDescriptor>> paths = new HashMap<>();
    /** signalId to the alarms that read it, for routing an update to interested alarms only. */
    private final Map<UUID, Set<Alarm>> bySignal = new HashMap<>();
    /** signalId to the latest input received. */
    private final Map<UUID, Input> latest = new HashMap<>();

    /**
     * Run at the end of applyCatalog and only after its commit succeeded, so a listener asking for
     * subscriptions sees the committed alarm set.
     */
    private Runnable signalsChanged = () -> { };
    /**
     * Told after every commit that produced events, with that commit's records in ascending order. It
     * runs on the commit path and must return quickly.
     */
    private Consumer<List<JournalRecord>> committedEvents = events -> { };
    // Unset until the first catalog arrives; pipeline assignments are withheld until then.
    private boolean catalogSeen;
    /** When the last non-empty change committed. */
    private Instant lastCommitAt;

    /** One configured alarm and its live state. */
    private static final class Alarm {

        final UUID id;

        // The catalog view: present only while the backing definition is in the merged catalog. Held
        // independently of the identity below, which can also be restored from storage.
        AlarmDefinition definition;
        // The signal the alarm watches.
        SignalDescriptor source;
        // The declared condition, the display rule and where each referenced path lands; re-derived
        // whenever the expressions change.
        Condition condition;
        /**
         * The compiled display rule stays NONE until compile runs. annotationProblem keeps the
         * last unresolved-annotation message, so annotate logs a new message only once.
         */
        Annotations annotations = Annotations.NONE;
        String annotationProblem;
        /**
         * Maps each referenced path that resolved in the catalog to its signal id; reindex,
         * subscriptions and the inputs view all read it.
         */
        Map<String, UUID> references = Map.of();
        // The last value seen, for any-change alarms; not persisted.
        TypedValue lastValue;
        // What the row carries; taken from the definition when one arrives, otherwise from storage.
        UUID definitionId;
        /**
         * These identity and display fields come from metadata. They fill rows, events and
         * occurrences even while no definition is held.
         */
        UUID sourceSignalId;
        UUID providerId;
        String path;
        String name;
        String label;
        AlarmPriority priority;
        /**
         * Starts true for an alarm known only from storage; for a new alarm, configure sets it
         * from the definition.
         */
        boolean enabled = true;
        /**
         * Null while not shelved; tick clears it once the clock reaches this instant.
         */
        Instant shelvedUntil;

        // The open occurrence, if the alarm is in an alarm state.
        Occurrence active;
        // Cleared occurrences still awaiting acknowledgement, oldest first.
        final List<Occurrence> cleared = new ArrayList<>();

        // Quality of the alarm's own input; null until the source has reported.
        Quality inputQuality;

        // Debounce timing, derived and not persisted. Time counts toward the pending target only while
        // the condition still wants it; a held verdict pauses the count without resetting it.
        boolean timerOn;
        /**
         * timerTarget is the verdict being counted toward and timerAccum the nanoseconds already
         * counted. timerSince is the ticker reading when counting last resumed, or -1 while a hold
         * has paused it.
         */
        boolean timerTarget;
        long timerAccum;
        long timerSince = -1;

        // The evaluation problem already reported for this alarm, so a problem that persists is
        // logged once rather than on every evaluation.
        String reportedProblem;

        Alarm(UUID id) {
            this.id = id;
        }

        void metadata(UUID definitionId, UUID sourceSignalId, UUID providerId, String path, String name,
                      String label, AlarmPriority priority) {
            this.definitionId = definitionId;
            this.sourceSignalId = sourceSignalId;
            this.providerId = providerId;
            this.path = path;
            this.name = name;
            this.label = label;
            this.priority = priority;
        }

        /**
         * Returns a new list, cleared occurrences first and the active one last, so callers may
         * drop or replace occurrences while iterating it.
         */
        List<Occurrence> open() {
            List<Occurrence> all = new ArrayList<>(cleared);
            if (active != null) {
                all.add(active);
            }
            return all;
        }

        /** The occurrence with this id if it is open; a closed one is already settled. */
        Occurrence find(UUID occurrenceId) {
            if (active != null && active.occurrenceId().equals(occurrenceId)) {
                return active;
            }
            for (Occurrence o : cleared) {
                if (o.occurrenceId().equals(occurrenceId)) {
                    return o;
                }
            }
            return null;
        }

        /** The occurrence an action without an explicit target means. */
        Occurrence current() {
            // The active occurrence wins. Otherwise the last cleared one is used, which is the
            // most recently appended.
            if (active != null) {
                return active;
            }
            return cleared.isEmpty() ? null : cleared.get(cleared.size() - 1);
        }

        /**
         * Swaps in a new version of an open occurrence, matched by id. An id that is not open is
         * ignored.
         */
        void replace(Occurrence next) {
            if (active != null && active.occurrenceId().equals(next.occurrenceId())) {
                active = next;
                return;
            }
            for (int i = 0; i < cleared.size(); i++) {
                if (cleared.get(i).occurrenceId().equals(next.occurrenceId())) {
                    cleared.set(i, next);
                }
            }
        }

        /**
         * Forgets the occurrence in memory only. The caller must also close it in the step's
         * changes and publish a null status for it.
         */
        void drop(UUID occurrenceId) {
            if (active != null && active.occurrenceId().equals(occurrenceId)) {
                active = null;
            }
            cleared.removeIf(o -> o.occurrenceId().equals(occurrenceId));
        }

        /**
         * The persisted view of the alarm's identity, enabled flag and shelve expiry. Occurrences
         * and timing are not part of it.
         */
        AlarmRow row() {
            return new AlarmRow(id, definitionId, sourceSignalId, providerId, path, name, label, priority,
                    enabled, shelvedUntil);
        }
    }

    /** The changes one mutation applies, and what is published once it commits. */
    private static final class Step {
        /**
         * Collects occurrence upserts and closes, alarm rows, and journal records in the order
         * record appended them. That order matches their ascending sequence numbers.
         */
        final AlarmStore.Changes changes = new AlarmStore.Changes();
        /** Every occurrence that changed, for the snapshot. A null status removes it. */
        final Map<UUID, AlarmStatus> published = new LinkedHashMap<>();
    }

    /**
     * Storage is loaded before any catalog arrives. Restored alarms therefore exist with metadata
     * and open occurrences but without a definition or condition until applyCatalog configures
     * them.
     */
    AlarmEngine(AlarmStore store, Clock clock, Ticker ticker, Condition.Compiler compiler,
                SubscriptionHub hub) {
        this.store = Objects.requireNonNull(store);
        this.clock = Objects.requireNonNull(clock);
        this.ticker = Objects.requireNonNull(ticker);
        this.compiler = Objects.requireNonNull(compiler);
        this.hub = Objects.requireNonNull(hub);
        load(store.restore());
    }

    // -- routing --------------------------------------------------------------------------------

    /**
     * Looks up the route for an alarm's source signal, and is told of each occurrence raised on a
     * route, with the source signal and the occurrence id.
     */
    interface Routing {
        /**
         * Routes nothing. Because route returns null, activate never calls routed until a real
         * sink is installed.
         */
        Routing NONE = new Routing() {
            @Override
            public AlarmRouting.Route route(UUID signalId) {
                return null;
            }

            @Override
            public void routed(AlarmRouting.Route route, UUID signalId, UUID occurrenceId) {
            }
        };

        AlarmRouting.Route route(UUID signalId);

        void routed(AlarmRouting.Route route, UUID signalId, UUID occurrenceId);
    }

    // Volatile because it can be installed from a thread other than the one driving the engine.
    private volatile Routing routing = Routing.NONE;

    // -- identity -------------------------------------------------------------------------------

    /** Installs the routing sink. */
    void routing(Routing value) {
        // Because the field is volatile, an activation reads whichever sink was installed last,
        // even from another thread.
        routing = Objects.requireNonNull(value);
    }

    /**
     * Sets the hook run after a catalog change has been committed, when the set of signals alarms are
     * configured against may have changed.
     */
    synchronized void onSignalsChanged(Runnable listener) {
        // Replaces the previous hook; only one listener is held.
        this.signalsChanged = Objects.requireNonNull(listener);
    }

    /**
     * Merges the persisted alarms and their open occurrences into memory. Used at startup and, after
     * a reset, when a commit fails.
     */
    private void load(AlarmStore.Restored restored) {
        // Rows are read before occurrences, so a row's identity takes precedence over the copies
        // carried by occurrences.
        for (AlarmRow row : restored.alarms()) {
            Alarm alarm = alarms.computeIfAbsent(row.alarmId(), Alarm::new);
            if (alarm.definition == null) { // while the definition is held its fields are its own
                alarm.metadata(
                        row.definitionId(), row.sourceSignalId(), row.providerId(), row.sourcePath(),
                        row.name(), row.label(), row.priority());
            }
            // Enabled and shelve state always come from storage, even for an alarm whose
            // definition is held.
            alarm.enabled = row.enabled();
            alarm.shelvedUntil = row.shelvedUntil();
        }
        for (Occurrence o : restored.occurrences()) {
            Alarm alarm = alarms.computeIfAbsent(o.alarmId(), Alarm::new);
            // Occurrences supply identity only when neither a definition nor a row did; the first
            // occurrence read for the alarm wins.
            if (alarm.definitionId == null) {
                alarm.metadata(
                        o.definitionId(), o.sourceSignalId(), o.providerId(), o.sourcePath(), o.name(),
                        o.label(), o.priority());
            }
            if (o.state().active()) {
                // When two are marked active, the one restored later stays active and the earlier
                // one joins the cleared list. Restore order alone decides which is which.
                if (alarm.active != null) {
                    // Only one occurrence can be active; keep the later one and treat the earlier as
                    // cleared.
                    LOG.log(System.Logger.Level.WARNING,
                            "Two active occurrences for alarm " + alarm.id);
                    alarm.cleared.add(alarm.active);
                }
                alarm.active = o;
            } else {
                alarm.cleared.add(o);
            }
        }
    }

    /** Resets every alarm's runtime state and reloads it from storage; used after a failed commit. */
    private void reload() {
        // Each alarm is reset to the baseline that storage would describe with no row and no
        // occurrence: nothing open, not shelved, and enabled as its definition says (true without
        // one). load then layers the stored state on top.
        for (Alarm alarm : alarms.values()) {
            alarm.active = null;
            alarm.cleared.clear();
            alarm.shelvedUntil = null;
            alarm.enabled = alarm.definition == null || alarm.definition.enabled();
            // Any running delay restarts from zero, because its count was measured against state
            // that may no longer hold.
            alarm.timerOn = false;
        }
        // If storage cannot be read either, the alarms keep the blank baseline and the original
        // commit failure still propagates from commit.
        try {
            load(store.restore());
        } catch (Failure failure) {
            // Storage is unreachable as well; the reset state stays.
            LOG.log(System.Logger.Level.ERROR, "Cannot reload alarm state", failure);
        }
    }

    /**
     * Persists a step and only then publishes it. A failed commit reloads memory from storage and
     * rethrows.
     */
    private void commit(Step step) {
        // The write happens first. Memory has already been mutated by the step's builders, so on
        // failure it has to be rebuilt from storage.
        try {
            store.commit(step.changes);
        } catch (Failure failure) {
            LOG.log(System.Logger.Level.ERROR,
                    "Alarm state commit failed; reloading state", failure);
            reload();
            // Subscribers may have seen state that no longer holds; close them so they resync.
            hub.closeAll(Failure.Code.UNAVAILABLE);
            // The caller sees the original failure. commitActions turns it into per-item results;
            // applyCatalog, onInputs and tick propagate it.
            throw failure;
        }
        // Live views learn about the change only once storage has it.
        if (!step.changes.empty()) {
            // Only steps that changed storage move the health timestamp; a publish-only step does
            // not.
            lastCommitAt = clock.instant();
        }
        // Quality changes put statuses in published without any storage change, so publish runs on
        // every commit and is given the store's newest committed sequence.
        hub.publish(step.published, store.eventSeq());
        if (!step.changes.events.isEmpty()) {
            // A copy is passed, so the hook cannot see or alter the step's own list.
            committedEvents.accept(List.copyOf(step.changes.events));
        }
    }

    /**
     * Sets the hook told after every commit that produced events, with exactly the committed records
     * in ascending order. It is invoked while the engine is locked, so records arrive in commit order;
     * the hook must return quickly.
     */
    synchronized void onCommittedEvents(Consumer<List<JournalRecord>> listener) {
        // Only one listener is held; setting a new one replaces the old.
        committedEvents = Objects.requireNonNull(listener);
    }

    // -- catalog --------------------------------------------------------------------------------

    /**
     * Folds a batch of provider catalog changes into the live catalog and reconciles the alarms defined
     * over it.
     *
     * <p>An alarm that is no longer defined is removed when its signal was removed or redefined in
     * this batch. {@code snapshot} marks the catalog as complete, so every signal absent from it is
     * removed and every alarm it no longer defines goes.</p>
     *
     * <p>Everything that follows from a change is applied in one step: the occurrences a removed
     * alarm closes are persisted as well as cleared from the hot snapshot.</p>
     *
     * @throws Failure when the change cannot be stored; the alarm state is then reloaded from storage
     */
    synchronized void applyCatalog(
            Collection<SignalDescriptor> upserts, Collection<UUID> removed, boolean snapshot) {
        // Signals to drop: those named as removed plus, in a snapshot, every known signal the
        // batch does not upsert. For example, known {A,B,C} with a snapshot upserting {A,B} drops
        // C.
        Set<UUID> gone = new HashSet<>(removed);
        Map<UUID, SignalDescriptor> incoming = new LinkedHashMap<>();
        for (SignalDescriptor d : upserts) {
            incoming.put(d.signalId(), d);
        }
        if (snapshot) {
            for (UUID id : signals.keySet()) {
                if (!incoming.containsKey(id)) {
                    gone.add(id);
                }
            }
        }

        boolean namespaceChanged = false;
        // A removed id that was never known does not mark the namespace as changed.
        for (UUID id : gone) {
            SignalDescriptor old = signals.remove(id);
            if (old != null) {
                namespaceChanged = true;
                Map<String, SignalDescriptor> byPath = paths.get(old.providerId());
                // The path is unmapped only while it still points at this exact descriptor, so a
                // path that another signal now occupies stays mapped.
                if (byPath != null && byPath.get(old.path()) == old) {
                    byPath.remove(old.path());
                }
            }
        }
        // Upserts run after removals, so a signal both removed and upserted in one batch ends up
        // present.
        for (SignalDescriptor d : incoming.values()) {
            SignalDescriptor old = signals.put(d.signalId(), d);
            if (old != null) {
                Map<String, SignalDescriptor> byPath = paths.get(old.providerId());
                if (byPath != null && byPath.get(old.path()) == old) {
                    byPath.remove(old.path());
                }
                // A pure rename or type change alters what expressions resolve; an unchanged path
                // and type leave the namespace as it was.
                if (!old.path().equals(d.path()) || old.type() != d.type()) {
                    namespaceChanged = true; // expressions naming this path may now resolve or not
                }
            } else {
                // A new signal may fill a path an expression could not resolve.
                namespaceChanged = true;
            }
            // Maps the descriptor's path under its provider, replacing whatever descriptor held
            // that path before.
            paths.computeIfAbsent(d.providerId(), k -> new HashMap<>()).put(d.path(), d);
        }

        // Desired alarms mirror their signal exactly.
        Map<UUID, Map.Entry<SignalDescriptor, AlarmDefinition>> desired = new LinkedHashMap<>();
        // Only signals in this batch contribute desired alarms. An alarm whose signal is not in
        // the batch is neither configured nor, outside a snapshot, removed.
        for (SignalDescriptor d : incoming.values()) {
            for (AlarmDefinition definition : d.alarms()) {
                // The id combines signal and definition. If one signal lists the same definition
                // id twice, the later entry replaces the earlier.
                desired.put(AlarmIds.alarmId(d.signalId(), definition.id()), Map.entry(d, definition));
            }
        }

        Step step = new Step();
        Instant now = clock.instant();

        // Only an alarm no longer defined is touched: in a snapshot every such alarm goes; otherwise
        // only one whose signal was removed or redefined in this batch.
        for (Alarm alarm : List.copyOf(alarms.values())) {
            if (desired.containsKey(alarm.id)) {
                continue;
            }
            boolean sourceGone = alarm.sourceSignalId != null && gone.contains(alarm.sourceSignalId);
            boolean sourceRedefined = alarm.sourceSignalId != null
                    && incoming.containsKey(alarm.sourceSignalId);
            if (snapshot || sourceGone || sourceRedefined) {
                remove(alarm, step, now);
            }
        }

        for (Map.Entry<UUID, Map.Entry<SignalDescriptor, AlarmDefinition>> entry : desired.entrySet()) {
            // Runs after removals, so an alarm that was removed and is desired again is rebuilt as
            // a fresh alarm.
            configure(entry.getKey(), entry.getValue().getKey(), entry.getValue().getValue(), step, now);
        }
        // A path an expression could not resolve may now resolve, or one it read may have vanished;
        // either way every condition that reads the namespace is re-derived from its definition.
        if (namespaceChanged) {
            // Alarms configured in this batch may be compiled a second time here, which is
            // harmless: compile only re-derives from the definition.
            for (Alarm alarm : alarms.values()) {
                if (alarm.condition != null && readsNamespace(alarm)) {
                    compile(alarm);
                }
            }
        }
        // References may now point at signals that arrived, or away from ones that left; rebuild the
        // routing index so no input lands nowhere and none is kept for a signal nobody watches.
        reindex();
        // Set before the commit. After a failed commit, pipeline assignments are still served from
        // the newly applied definitions.
        catalogSeen = true;
        commit(step);
        // Not reached when commit throws, so the hook only follows a stored catalog change.
        signalsChanged.run();
    }

    /** Brings one alarm in line with its signal's definition. */
    private void configure(
            UUID alarmId, SignalDescriptor source, AlarmDefinition definition, Step step, Instant now) {
        // An alarm restored from storage already has an entry; it is treated as existing, so its
        // stored enabled flag is compared against the definition below.
        Alarm alarm = alarms.get(alarmId);
        boolean fresh = alarm == null;
        if (fresh) {
            alarm = new Alarm(alarmId);
            alarm.enabled = definition.enabled();
            alarms.put(alarmId, alarm);
        }
        // Recompiling is needed when the definition's condition changed, the alarm had no source
        // yet, or the source path or type moved. An out-of-range alarm also recompiles when its
        // signal's engineering limits change.
        boolean changed = !sameCondition(definition, alarm.definition)
                || alarm.source == null
                || !alarm.source.path().equals(source.path())
                || alarm.source.type() != source.type()
                // Fixed limits live on the signal display; a retuned range re-derives the condition
                // instead of waiting for the definition itself to move.
                || definition.mode() == AlarmDefinition.Mode.OUT_OF_RANGE
                        && !sameLimits(alarm.source, source);
        String label = definition.label();
        // Compared before metadata overwrites the fields, so renaming, relabelling or
        // reprioritising is detected against the previous values.
        boolean relabel = !Objects.equals(alarm.path, source.path())
                || !Objects.equals(alarm.name, definition.name())
                || !Objects.equals(alarm.label, label)
                || alarm.priority != definition.priority();
        alarm.definition = definition;
        alarm.source = source;
        alarm.metadata(
                definition.id(), source.signalId(), source.providerId(), source.path(),
                definition.name(), label, definition.priority());

        if (changed) {
            compile(alarm);
            // A pending delay is dropped, so the new condition must be met for its full delay
            // again.
            alarm.timerOn = false; // a condition that changed measured nothing that can be carried over
        }
        if (relabel) {
            // Open occurrences carry the alarm's names, so they take what the alarm is called now.
            for (Occurrence o : alarm.open()) {
                Occurrence next = o.relabeled(alarm.path, alarm.name, alarm.label, alarm.priority);
                alarm.replace(next);
                step.changes.upsert(next);
                step.published.put(next.occurrenceId(), status(alarm, next));
            }
        }
        if (fresh) {
            // A fresh enabled alarm writes no row here; only a fresh disabled one does, and it
            // records no event.
            if (!alarm.enabled) {
                step.changes.alarm(alarmId, alarm.row());
            }
        } else if (alarm.enabled && !definition.enabled()) {
            // Closes every open occurrence with DISABLED events and stores the row.
            disable(alarm, step, now);
        } else if (!alarm.enabled && definition.enabled()) {
            // Re-enabling records an ENABLED event with no occurrence. The condition starts from
            // no active occurrence on the next evaluation.
            alarm.enabled = true;
            step.changes.alarm(alarmId, alarm.row());
            record(step, alarm, AlarmEvent.Kind.ENABLED, null, null, null, null, null, null, now);
        } else if (relabel && alarm.row().needed()) {
            step.changes.alarm(alarmId, alarm.row());
        }
    }

    /** Whether two definitions configure the same condition, ignoring their pipeline assignments. */
    private static boolean sameCondition(AlarmDefinition next, AlarmDefinition current) {
        // Copies the current pipelines onto the new definition before comparing. A definition that
        // differs only in its pipeline list therefore counts as the same condition and is not
        // recompiled, while a null current always counts as different.
        return current != null && next.withPipelines(current.pipelines()).equals(current);
    }

    /** Whether two descriptors carry the same fixed alarm limits. */
    private static boolean sameLimits(SignalDescriptor current, SignalDescriptor next) {
        // With no previous source there is nothing to compare, so limits count as changed.
        if (current == null) {
            return false;
        }
        return java.util.Objects.equals(engLow(current), engLow(next))
                && java.util.Objects.equals(engHigh(current), engHigh(next));
    }

    private static Double engLow(SignalDescriptor descriptor) {
        // A descriptor without display settings yields null limits, so two descriptors without
        // display compare equal.
        return descriptor.display() == null ? null : descriptor.display().engLow();
    }

    private static Double engHigh(SignalDescriptor descriptor) {
        return descriptor.display() == null ? null : descriptor.display().engHigh();
    }

    /** Whether an alarm's expressions read the live path namespace, and so must follow its changes. */
    private static boolean readsNamespace(Alarm alarm) {
        // A compile problem counts as reading the namespace, since a path that failed to resolve
        // may resolve after the catalog changes.
        return !alarm.condition.references().isEmpty()
                || alarm.condition.problem() != null
                || !alarm.annotations.references().isEmpty()
                || alarm.annotations.problem() != null;
    }

    /**
     * Derives an alarm's condition, display rule and references from its definition and the current
     * catalog.
     */
    private void compile(Alarm alarm) {
        SignalDescriptor source = alarm.source;
        // Expressions resolve only paths under the alarm's own provider; unknown paths resolve to
        // an empty type.
        Map<String, SignalDescriptor> byPath = paths.getOrDefault(source.providerId(), Map.of());
        Function<String, Optional<TypedValue.Kind>> types = candidate ->
                Optional.ofNullable(byPath.get(candidate)).map(SignalDescriptor::type);
        alarm.condition = Condition.compile(
                alarm.definition, source.path(), source.type(), source.display(), types, compiler);
        // The display rule compiles against the same namespace.
        Operand.Scope scope = new Operand.Scope(source.path(), source.type(), types, compiler);
        // Compiled after the condition against the same scope, so both see the catalog as it
        // stands now.
        alarm.annotations = Annotations.compile(alarm.definition.options(), scope);
        alarm.annotationProblem = alarm.annotations.problem();
        if (alarm.annotationProblem != null) {
            // An annotation that cannot be resolved does not stop the alarm from raising.
            LOG.log(System.Logger.Level.WARNING, "Alarm " + alarm.name + " on " + alarm.path
                    + " has a display path or property that cannot be resolved: " + alarm.annotationProblem);
        }
        if (alarm.condition.problem() != null) {
            LOG.log(System.Logger.Level.WARNING, "Alarm " + alarm.name + " on " + alarm.path
                    + " cannot be evaluated and holds its state: " + alarm.condition.problem());
        }
        // Resolve every referenced path to its signal; paths not in the catalog are left out.
        Set<String> referenced = new HashSet<>(alarm.condition.references());
        referenced.addAll(alarm.annotations.references());
        Map<String, UUID> references = new HashMap<>();
        for (String path : referenced) {
            SignalDescriptor target = byPath.get(path);
            if (target != null) {
                references.put(path, target.signalId());
            }
        }
        // Paths missing from the catalog are left out, so their inputs are never routed to this
        // alarm until a later catalog adds them.
        alarm.references = Map.copyOf(references);
    }

    /**
     * Clears the delay so a disabled alarm has no pending transition when it is enabled again.
     */
    private void disable(Alarm alarm, Step step, Instant now) {
        alarm.enabled = false;
        alarm.timerOn = false;
        List<Occurrence> open = alarm.open();
        for (Occurrence o : open) {
            // Disabled is its own event, so the occurrence is closed rather than reported as cleared:
            // nobody cleared it, the alarm stopped being evaluated.
            record(step, alarm, AlarmEvent.Kind.DISABLED, o.occurrenceId(), null, o.value(),
                    null, null, null, now);
            alarm.drop(o.occurrenceId());
            step.changes.close(o.occurrenceId());
            step.published.put(o.occurrenceId(), null);
        }
        // With nothing open, one DISABLED event without an occurrence still marks the change.
        if (open.isEmpty()) {
            record(step, alarm, AlarmEvent.Kind.DISABLED, null, null, null, null, null, null, now);
        }
        // The row stores enabled false, so reload and restart keep the alarm disabled.
        step.changes.alarm(alarm.id, alarm.row());
    }

    /**
     * The occurrences are closed but not dropped from the Alarm, since the whole alarm leaves the
     * map at the end.
     */
    private void remove(Alarm alarm, Step step, Instant now) {
        List<Occurrence> open = alarm.open();
        // Events are recorded only for an alarm whose definition is known.
        if (alarm.definitionId != null) {
            for (Occurrence o : open) {
                record(step, alarm, AlarmEvent.Kind.REMOVED, o.occurrenceId(), null, o.value(),
                        null, null, null, now);
                step.changes.close(o.occurrenceId());
                step.published.put(o.occurrenceId(), null);
            }
            if (open.isEmpty()) {
                record(step, alarm, AlarmEvent.Kind.REMOVED, null, null, null, null, null, null, now);
            }
        }
        // Hands storage a null row for this alarm id in the same step as the closes.
        step.changes.alarm(alarm.id, null);
        alarms.remove(alarm.id);
    }

    /** Re-derives every configured condition from its definition against the current catalog. */
    synchronized void recompile() {
        // Alarms known only from storage are skipped, since they have no definition to compile.
        for (Alarm alarm : alarms.values()) {
            if (alarm.definition != null && alarm.source != null) {
                compile(alarm);
            }
        }
        reindex();
    }

    /**
     * Rebuilds what an input routes by: every signal an alarm reads - its own signal and every path
     * an expression names that resolved.
     */
    private void reindex() {
        // Rebuilt from scratch, so an alarm that stopped reading a signal is no longer routed its
        // updates.
        bySignal.clear();
        for (Alarm alarm : alarms.values()) {
            if (alarm.source == null) {
                continue;
            }
            bySignal.computeIfAbsent(alarm.source.signalId(), k -> new HashSet<>()).add(alarm);
            for (UUID reference : alarm.references.values()) {
                bySignal.computeIfAbsent(reference, k -> new HashSet<>()).add(alarm);
            }
        }
        // An input for a signal nobody reads can never be used; carrying it forward only hands a
        // removed signal's last value to its next configuration.
        latest.keySet().retainAll(bySignal.keySet());
    }

    /**
     * The signals that must be kept live, keyed by the provider of each alarm's source: every source
     * and every referenced signal of each enabled alarm.
     */
    synchronized Map<UUID, Set<UUID>> subscriptions() {
        // Keyed by provider id in a TreeMap, so providers come out in id order. References belong
        // to the source's provider, because compile resolves them in that provider's paths.
        Map<UUID, Set<UUID>> wanted = new TreeMap<>();
        for (Alarm alarm : alarms.values()) {
            // Disabled alarms keep nothing live, and neither do alarms without a source.
            if (alarm.source != null && alarm.enabled) {
                Set<UUID> ids = wanted.computeIfAbsent(alarm.source.providerId(), k -> new HashSet<>());
                ids.add(alarm.source.signalId());
                ids.addAll(alarm.references.values());
            }
        }
        return wanted;
    }

    /** Whether the engine has installed a catalog. */
    synchronized boolean catalogSeen() {
        return catalogSeen;
    }

    /**
     * The pipeline assignments of every alarm that has any, keyed by alarm id; {@code null} before
     * the first catalog is installed.
     */
    synchronized Map<UUID, List<UUID>> pipelineAssignments() {
        // Returning null rather than an empty map lets a caller tell "no catalog yet" from "no
        // alarm has pipelines".
        if (!catalogSeen) {
            return null;
        }
        Map<UUID, List<UUID>> assigned = new HashMap<>();
        for (Alarm alarm : alarms.values()) {
            if (alarm.definition != null && !alarm.definition.pipelines().isEmpty()) {
                assigned.put(alarm.id, alarm.definition.pipelines());
            }
        }
        return assigned;
    }

    /**
     * Every alarm's transition pipeline assignments, keyed by alarm id; {@code null} before the first
     * catalog is installed.
     */
    synchronized Map<UUID, TransitionPipelines> transitionPipelines() {
        if (!catalogSeen) {
            return null;
        }
        Map<UUID, TransitionPipelines> assigned = new HashMap<>();
        for (Alarm alarm : alarms.values()) {
            if (alarm.definition == null) {
                continue;
            }
            // Alarms whose definition names no transition pipelines are left out of the map.
            TransitionPipelines named = TransitionPipelines.of(alarm.definition);
            if (!named.isEmpty()) {
                assigned.put(alarm.id, named);
            }
        }
        return assigned;
    }

    // -- input ----------------------------------------------------------------------------------

    /**
     * Applies a batch of input updates, evaluating every alarm affected. Several readings of one
     * signal apply in arrival order and the last wins.
     */
    synchronized void onInputs(List<Map.Entry<UUID, Input>> inputs) {
        // All updates in the batch commit as one step, so a failed commit reloads state and fails
        // the whole batch.
        Step step = new Step();
        Instant now = clock.instant();
        for (Map.Entry<UUID, Input> entry : inputs) {
            Set<Alarm> watchers = bySignal.get(entry.getKey());
            // An input for a signal no alarm reads is dropped, not stored in latest.
            if (watchers == null) {
                // No configured alarm reads this signal.
                continue;
            }
            // Stored before evaluating, so the watchers read this reading through the inputs view.
            latest.put(entry.getKey(), entry.getValue());
            for (Alarm alarm : watchers) {
                // Quality is tracked only for the alarm's own signal. A referenced signal's update
                // re-evaluates the alarm without touching its quality.
                if (alarm.sourceSignalId.equals(entry.getKey())) {
                    Quality quality = entry.getValue().quality();
                    // Only a change in the normalized quality is published; the first reading
                    // always counts as a change.
                    boolean qualityChanged = alarm.inputQuality == null
                            || alarm.inputQuality.normalized() != quality.normalized();
                    alarm.inputQuality = quality;
                    if (qualityChanged) {
                        // The row never stores quality; broadcast the change so live clients can show
                        // it.
                        for (Occurrence o : alarm.open()) {
                            step.published.put(o.occurrenceId(), status(alarm, o));
                        }
                    }
                }
                // Each watcher is evaluated per reading, so a later reading of the same signal in
                // the batch can undo or advance what an earlier one started.
                evaluate(alarm, step, now);
            }
        }
        commit(step);
    }

    /**
     * Re-evaluates alarms with a running delay or a polled condition, and expires shelves that are due.
     */
    synchronized void tick() {
        // Expiries and delay completions in one tick commit together.
        Step step = new Step();
        Instant now = clock.instant();
        for (Alarm alarm : List.copyOf(alarms.values())) {
            // Alarms with a running delay, and conditions that poll, are re-evaluated even without
            // new input.
            if (alarm.timerOn
                    || alarm.condition != null && alarm.condition.pollInterval().isPresent()) {
                evaluate(alarm, step, now);
            }
            // Expires when now is at or past the expiry. For example, shelvedUntil 10:00 expires
            // on the first tick at 10:00 or later.
            if (alarm.shelvedUntil != null && !now.isBefore(alarm.shelvedUntil)) {
                alarm.shelvedUntil = null;
                step.changes.alarm(alarm.id, alarm.row());
                Occurrence current = alarm.current();
                // The expiry event is recorded after shelvedUntil is cleared, so it carries no
                // shelve expiry.
                record(step, alarm, AlarmEvent.Kind.SHELVE_EXPIRED,
                        current == null ? null : current.occurrenceId(),
                        current == null ? null : current.state(),
                        current == null ? null : current.value(),
                        null, null, null, now);
                // Every open occurrence is republished because its status carries the shelved
                // flag.
                for (Occurrence o : alarm.open()) {
                    step.published.put(o.occurrenceId(), status(alarm, o));
                }
            }
        }
        commit(step);
    }

    // -- evaluation -----------------------------------------------------------------------------

    /**
     * Evaluates one alarm against its condition and its on and off delays. A held verdict changes
     * nothing about an open occurrence and pauses a running delay. Any-change alarms are handled by
     * {@link #anyChange}.
     */
    private void evaluate(Alarm alarm, Step step, Instant now) {
        // Disabled alarms, alarms known only from storage, and alarms without a source are never
        // evaluated.
        if (!alarm.enabled || alarm.condition == null || alarm.source == null) {
            return;
        }
        boolean active = alarm.active != null;
        Input self = latest.get(alarm.source.signalId());
        // Any-change alarms bypass the condition and the delays entirely.
        if (alarm.definition.mode() == AlarmDefinition.Mode.ANY_CHANGE) {
            anyChange(alarm, self, step, now);
            return;
        }
        // The condition sees whether an occurrence is open, so it can apply hysteresis around the
        // current state.
        Condition.Verdict verdict = alarm.condition.evaluate(active, inputs(alarm), now);
        String problem = alarm.condition.runtimeProblem();
        // Logged only when the message differs from the last one reported; a null problem resets
        // it, so the same problem is logged again if it returns.
        if (problem != null && !problem.equals(alarm.reportedProblem)) {
            // Once per problem, not once per evaluation.
            LOG.log(System.Logger.Level.WARNING, "Alarm " + alarm.name + " on " + alarm.path
                    + " holds its state: " + problem);
        }
        alarm.reportedProblem = problem;
        // Read once, so every branch below measures against the same instant.
        long nanos = ticker.nanos();
        // For example, with a 10s on-delay: TRUE at 0s starts counting; HOLD at 4s banks 4s and
        // pauses; TRUE at 9s resumes with 4s observed; TRUE at 15s sees 4+6=10s and activates.
        if (verdict == Condition.Verdict.HOLD) {
            // A hold is not evidence about the condition, so it does not reset the accumulated
            // time - but the stretch it covers is not counted either.
            if (alarm.timerOn && alarm.timerSince >= 0) {
                alarm.timerAccum += nanos - alarm.timerSince;
                alarm.timerSince = -1;
            }
            return;
        }
        boolean want = verdict == Condition.Verdict.TRUE;
        // A verdict that matches the current state cancels any pending delay toward the opposite
        // state.
        if (want == active) {
            // Back to the current state: whatever was counting toward the other transition stops.
            alarm.timerOn = false;
            return;
        }
        // The delay depends on direction: onDelay before activating, offDelay before clearing.
        Duration delay = want ? alarm.definition.onDelay() : alarm.definition.offDelay();
        if (!delay.isZero()) {
            long observed;
            // Starting fresh or reversing direction discards earlier counted time, because it
            // measured the other transition.
            if (!alarm.timerOn || alarm.timerTarget != want) {
                alarm.timerOn = true;
                alarm.timerTarget = want;
                alarm.timerAccum = 0;
                alarm.timerSince = nanos;
                observed = 0;
            } else if (alarm.timerSince < 0) {
                // Counting resumes; the hold itself never counts.
                alarm.timerSince = nanos;
                observed = alarm.timerAccum;
            } else {
                observed = alarm.timerAccum + (nanos - alarm.timerSince);
            }
            // Not yet long enough; the timer stays on so tick keeps re-evaluating the alarm.
            if (observed < delay.toNanos()) {
                return;
            }
        }
        alarm.timerOn = false;
        TypedValue value = self.value();
        // The transition time can be the reading's source time, while delays were measured on the
        // ticker.
        Instant at = transitionTime(alarm, self, now);
        if (want) {
            activate(alarm, value, step, at, now);
        } else {
            clear(alarm, value, step, at);
        }
    }

    private Condition.Inputs inputs(Alarm alarm) {
        // self is the input of this alarm's own signal.
        final Input self = latest.get(alarm.source.signalId());
        return new Condition.Inputs() {
            @Override
            public Input self() {
                return self;
            }

            @Override
            public Input input(String path) {
                // A path that did not resolve, or a signal with no reading yet, gives null.
                UUID id = alarm.references.get(path);
                return id == null ? null : latest.get(id);
            }
        };
    }

    /** When the value driving a transition was sampled, or now when it has no stamp or none was asked. */
    private static Instant transitionTime(Alarm alarm, Input self, Instant now) {
        // Source time is used only when the definition asks for it and the reading carries one.
        // For example, with VALUE selected and no sourceTime, now is used.
        AlarmDefinition.TimestampSource source = alarm.definition.options().timestampSource();
        return source == AlarmDefinition.TimestampSource.VALUE && self.sourceTime() != null
                ? self.sourceTime()
                : now;
    }

    private void anyChange(Alarm alarm, Input self, Step step, Instant now) {
        // Missing or unusable readings are ignored and do not replace the remembered value.
        if (self == null || Condition.unusable(self)) {
            return;
        }
        TypedValue previous = alarm.lastValue;
        TypedValue value = self.value();
        alarm.lastValue = value;
        // The first reading only sets the baseline. For example, readings 5, 5, 7 give no event,
        // no event, then one ACTIVE and one CLEAR carrying 7.
        if (previous == null || previous.equals(value) || Values.equal(previous, value)) {
            return;
        }
        // A change is recorded as an activation immediately followed by a clear, both committed in
        // the same step.
        Instant at = transitionTime(alarm, self, now);
        // An occurrence left active, for instance one restored from storage, is cleared first so a
        // new activation can take its place.
        if (alarm.active != null) {
            clear(alarm, value, step, at);
        }
        activate(alarm, value, step, at, now);
        clear(alarm, value, step, at);
    }

    /**
     * Precondition: no occurrence is active, since this overwrites alarm.active.
     */
    private void activate(Alarm alarm, TypedValue value, Step step, Instant at, Instant now) {
        UUID occurrenceId = UUID.randomUUID();
        // When acknowledgement is unused, an occurrence is born acknowledged and its clear closes
        // it at once.
        AlarmState state = alarm.definition.ackMode() == AlarmDefinition.AckMode.UNUSED
                ? AlarmState.ACTIVE_ACKED
                : AlarmState.ACTIVE_UNACKED;
        // The route is looked up once per activation, and the sink is told before the event is
        // recorded.
        AlarmRouting.Route route = routing.route(alarm.sourceSignalId);
        // Resolved now, while the cited inputs are in reach, and frozen with the occurrence.
        Annotations.Resolved annotation =
                Shadowed.mark(Simulated.mark(annotate(alarm, now), alarm.inputQuality), route);
        // Only a routed occurrence is reported to the sink.
        if (route != null) {
            routing.routed(route, alarm.sourceSignalId, occurrenceId);
        }
        // The event time is the transition time, which may be the reading's source time rather
        // than now.
        long seq = record(step, alarm, AlarmEvent.Kind.ACTIVE, occurrenceId, state, value,
                null, null, null, at, annotation);
        // The occurrence takes the ACTIVE event's sequence, and the annotation resolved here stays
        // frozen with it for all later events.
        Occurrence o = new Occurrence(occurrenceId, alarm.id, alarm.definitionId,
                alarm.sourceSignalId, alarm.providerId, alarm.path, alarm.name, alarm.label,
                alarm.priority, state, at, null, null, null, null, value, 0, seq,
                annotation.displayPath(), annotation.properties());
        // Set before the upsert and publish, so later record calls in this step find this
        // occurrence.
        alarm.active = o;
        step.changes.upsert(o);
        step.published.put(occurrenceId, status(alarm, o));
    }

    /** Resolves an alarm's annotations against the inputs as they stand at the transition. */
    private Annotations.Resolved annotate(Alarm alarm, Instant now) {
        // The problem from this resolution takes precedence; otherwise the compile-time problem
        // still applies.
        Annotations.Resolved resolved = alarm.annotations.resolve(inputs(alarm), now);
        String problem = resolved.problem() != null ? resolved.problem() : alarm.annotations.problem();
        // Logged only when the gap differs from the last one seen; the event is raised either way.
        if (problem != null && !problem.equals(alarm.annotationProblem)) {
            // Reported when it first appears: the event is still raised, and the gap is named.
            LOG.log(System.Logger.Level.WARNING, "Alarm " + alarm.name + " on " + alarm.path
                    + " activated with a gap: " + problem);
        }
        alarm.annotationProblem = problem;
        return resolved;
    }

    /**
     * Precondition: an occurrence is active; callers check this before calling. The last parameter
     * receives the transition time.
     */
    private void clear(Alarm alarm, TypedValue value, Step step, Instant now) {
        Occurrence o = alarm.active;
        alarm.active = null;
        // Acknowledgement carries over: ACTIVE_ACKED becomes CLEAR_ACKED, and anything else
        // becomes CLEAR_UNACKED.
        AlarmState state = o.state() == AlarmState.ACTIVE_ACKED
                ? AlarmState.CLEAR_ACKED
                : AlarmState.CLEAR_UNACKED;
        long seq = record(step, alarm, AlarmEvent.Kind.CLEAR, o.occurrenceId(), state, value,
                null, null, null, now, o.annotation());
        o = o.cleared(state, now, value, seq);
        // For example, with AUTO acknowledgement an ACTIVE_UNACKED occurrence gets a CLEAR event,
        // then an ACK event with the next sequence, and ends CLEAR_ACKED.
        if (state == AlarmState.CLEAR_UNACKED && alarm.definition.ackMode() == AlarmDefinition.AckMode.AUTO) {
            // The acknowledgement is its own event so it lands after the clear it acknowledges, and
            // it is attributed to the system rather than to a person.
            seq = record(step, alarm, AlarmEvent.Kind.ACK, o.occurrenceId(), AlarmState.CLEAR_ACKED, value,
                    SYSTEM_ACTOR, SYSTEM_LABEL, null, now, o.annotation());
            o = o.acknowledged(AlarmState.CLEAR_ACKED, now, SYSTEM_ACTOR, SYSTEM_LABEL, false, seq);
        }
        // An occurrence that is both cleared and acknowledged is settled, so it is closed and
        // removed from the snapshot rather than kept open.
        if (o.state() == AlarmState.CLEAR_ACKED) {
            step.changes.close(o.occurrenceId());
            step.published.put(o.occurrenceId(), null);
        } else {
            alarm.cleared.add(o);
            step.changes.upsert(o);
            step.published.put(o.occurrenceId(), status(alarm, o));
        }
    }

    /**
     * Records one event, carrying the annotation of the open occurrence it concerns, and appends it
     * to the step's commit.
     */
    private long record(Step step, Alarm alarm, AlarmEvent.Kind kind, UUID occurrenceId,
                        AlarmState stateAfter, TypedValue value, UUID actorId, String actorLabel,
                        String note, Instant time) {
        // Must be called while the occurrence is still open; after drop the event falls back to
        // Annotations.Resolved.NONE.
        Occurrence occurrence = occurrenceId == null ? null : alarm.find(occurrenceId);
        Annotations.Resolved annotation = occurrence == null
                ? Annotations.Resolved.NONE : occurrence.annotation();
        return record(step, alarm, kind, occurrenceId, stateAfter, value, actorId, actorLabel, note,
                time, annotation);
    }

    private long record(Step step, Alarm alarm, AlarmEvent.Kind kind, UUID occurrenceId,
                        AlarmState stateAfter, TypedValue value, UUID actorId, String actorLabel,
                        String note, Instant time, Annotations.Resolved annotation) {
        // A sequence number is taken when the event is recorded, so events get numbers in the
        // order they are recorded within and across steps.
        long seq = store.nextSeq();
        AlarmEvent event = new AlarmEvent(
                seq, UUID.randomUUID(), time, kind, alarm.id, occurrenceId, alarm.sourceSignalId,
                alarm.path, alarm.name, alarm.priority, stateAfter, value, alarm.inputQuality,
                actorId, actorLabel, note, alarm.shelvedUntil, annotation.displayPath(),
                annotation.properties());
        // The record keeps the alarm's current definition, provider and label next to the event.
        step.changes.events.add(new JournalRecord(
                seq, event, alarm.definitionId, alarm.providerId, alarm.label));
        return seq;
    }

    // -- actions --------------------------------------------------------------------------------

    /**
     * Acknowledges a batch, commits each occurrence that could be acknowledged, and reports the rest.
     *
     * <p>A refusal does not void the batch. The results come back in the order the items were
     * given.</p>
     *
     * @param note the operator's shared note, recorded with each acknowledgement
     */
    synchronized List<AlarmAction.Result> acknowledge(
            UUID actor, String actorLabel, String note, List<AlarmAction.Ack> items) {
        // One step covers the whole batch, so every accepted acknowledgement commits together or
        // not at all.
        Step step = new Step();
        Instant now = clock.instant();
        List<AlarmAction.Result> results = new ArrayList<>();
        for (AlarmAction.Ack item : items) {
            Alarm alarm = alarms.get(item.alarmId());
            if (alarm == null) {
                results.add(failed(item.alarmId(), item.occurrenceId(), Failure.Code.NOT_FOUND,
                        "Unknown alarm"));
                continue;
            }
            Occurrence o = alarm.find(item.occurrenceId());
            // Acknowledgement is by occurrence id only; an unknown or closed id is refused rather
            // than redirected to the current occurrence.
            if (o == null) {
                // The occurrence closed in the meantime; a newer one must not be acknowledged in its
                // place.
                results.add(failed(item.alarmId(), item.occurrenceId(), Failure.Code.CONFLICT,
                        "The occurrence is not open; it was already closed or replaced"));
                continue;
            }
            // Acknowledging twice reports success without recording another event.
            if (o.state().acknowledged()) {
                results.add(new AlarmAction.Result(item.alarmId(), item.occurrenceId(), true, null,
                        "Already acknowledged"));
                continue;
            }
            // Only a missing note is refused; an empty note passes this check.
            if (note == null && notesRequired(alarm)) {
                results.add(failed(item.alarmId(), item.occurrenceId(), Failure.Code.INVALID_CONFIGURATION,
                        "A note is required to acknowledge " + alarm.name));
                continue;
            }
            // ACTIVE_UNACKED becomes ACTIVE_ACKED and stays open; CLEAR_UNACKED becomes
            // CLEAR_ACKED and is closed.
            AlarmState next = o.state() == AlarmState.ACTIVE_UNACKED
                    ? AlarmState.ACTIVE_ACKED
                    : AlarmState.CLEAR_ACKED;
            // Recorded before drop or replace, so the event finds the occurrence's annotation.
            long seq = record(step, alarm, AlarmEvent.Kind.ACK, o.occurrenceId(), next, o.value(),
                    actor, actorLabel, note, now);
            // The flag tells the occurrence whether this acknowledgement came with a note.
            Occurrence acked = o.acknowledged(next, now, actor, actorLabel, note != null, seq);
            if (next == AlarmState.CLEAR_ACKED) {
                alarm.drop(o.occurrenceId());
                step.changes.close(o.occurrenceId());
                step.published.put(o.occurrenceId(), null);
            } else {
                alarm.replace(acked);
                step.changes.upsert(acked);
                step.published.put(o.occurrenceId(), status(alarm, acked));
            }
            results.add(new AlarmAction.Result(item.alarmId(), item.occurrenceId(), true, null, null));
        }
        return commitActions(step, results);
    }

    /**
     * Shelves each alarm that allows it until the given instant, which must lie in the future and
     * within the maximum shelve time.
     */
    synchronized List<AlarmAction.Result> shelve(
            UUID actor, String actorLabel, String note, List<UUID> alarmIds, Instant until) {
        Instant now = clock.instant();
        // The expiry must lie after now and at most MAX_SHELVE past now, with five seconds allowed
        // beyond that limit.
        if (until == null || !until.isAfter(now) || until.isAfter(now.plus(AlarmService.MAX_SHELVE).plusSeconds(5))) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Shelve expiry must be in the future and at most 24 hours ahead");
        }
        return shelving(actor, actorLabel, note, alarmIds, until, now);
    }

    /** Clears shelving on each alarm it is set on. */
    synchronized List<AlarmAction.Result> unshelve(
            UUID actor, String actorLabel, String note, List<UUID> alarmIds) {
        return shelving(actor, actorLabel, note, alarmIds, null, clock.instant());
    }

    /**
     * Shelve and unshelve share this path; a null until means unshelve.
     */
    private List<AlarmAction.Result> shelving(
            UUID actor, String actorLabel, String note, List<UUID> alarmIds, Instant until, Instant now) {
        Step step = new Step();
        List<AlarmAction.Result> results = new ArrayList<>();
        for (UUID alarmId : alarmIds) {
            Alarm alarm = alarms.get(alarmId);
            // An alarm without a known definition cannot be shelved or unshelved.
            if (alarm == null || alarm.definitionId == null) {
                results.add(failed(alarmId, null, Failure.Code.NOT_FOUND, "Unknown alarm"));
                continue;
            }
            Occurrence current = alarm.current();
            UUID occurrenceId = current == null ? null : current.occurrenceId();
            // Only shelving is checked against the definition; unshelving is always allowed.
            if (until != null && !shelvingAllowed(alarm)) {
                results.add(failed(alarmId, occurrenceId, Failure.Code.PERMISSION_DENIED,
                        "Shelving is not allowed for " + alarm.name));
                continue;
            }
            // Unshelving an alarm that is not shelved succeeds without recording an event.
            if (until == null && alarm.shelvedUntil == null) {
                results.add(new AlarmAction.Result(alarmId, occurrenceId, true, null, "Not shelved"));
                continue;
            }
            // Setting a new expiry on an alarm that is already shelved replaces the old one and
            // records another SHELVE event.
            alarm.shelvedUntil = until;
            step.changes.alarm(alarmId, alarm.row());
            long seq = record(step, alarm, until == null ? AlarmEvent.Kind.UNSHELVE : AlarmEvent.Kind.SHELVE,
                    occurrenceId, current == null ? null : current.state(),
                    current == null ? null : current.value(), actor, actorLabel, note, now);
            // A note is attached to the current occurrence through the event's sequence; an alarm
            // with nothing open keeps the note only in the event.
            if (current != null && note != null) {
                Occurrence noted = current.noted(seq);
                alarm.replace(noted);
                step.changes.upsert(noted);
            }
            // Every open occurrence is republished, because its status carries the shelved flag
            // and expiry.
            for (Occurrence o : alarm.open()) {
                step.published.put(o.occurrenceId(), status(alarm, o));
            }
            results.add(new AlarmAction.Result(alarmId, occurrenceId, true, null, null));
        }
        return commitActions(step, results);
    }

    /** Adds a note to an open occurrence. */
    synchronized AlarmAction.Result addNote(
            UUID actor, String actorLabel, String note, UUID alarmId, UUID occurrenceId) {
        // A blank note is refused here, unlike acknowledgement, which only checks for null.
        if (note == null || note.isBlank()) {
            return failed(alarmId, occurrenceId, Failure.Code.INVALID_CONFIGURATION, "A note is required");
        }
        Alarm alarm = alarms.get(alarmId);
        if (alarm == null) {
            return failed(alarmId, occurrenceId, Failure.Code.NOT_FOUND, "Unknown alarm");
        }
        Occurrence o = alarm.find(occurrenceId);
        // A closed occurrence is reported as not found here, whereas acknowledge answers CONFLICT.
        if (o == null) {
            return failed(alarmId, occurrenceId, Failure.Code.NOT_FOUND, "The occurrence is not open");
        }
        Step step = new Step();
        long seq = record(step, alarm, AlarmEvent.Kind.NOTE, occurrenceId, o.state(), o.value(),
                actor, actorLabel, note, clock.instant());
        Occurrence noted = o.noted(seq);
        alarm.replace(noted);
        step.changes.upsert(noted);
        step.published.put(occurrenceId, status(alarm, noted));
        // The single result goes through commitActions, so a storage failure comes back as an
        // UNAVAILABLE result instead of an exception.
        return commitActions(step, List.of(new AlarmAction.Result(alarmId, occurrenceId, true, null, null))).get(0);
    }

    /** Whether this alarm cannot be acknowledged without a note. An alarm with no definition has no setting. */
    private static boolean notesRequired(Alarm alarm) {
        // An alarm without a definition never demands a note.
        return alarm.definition != null && alarm.definition.options().ackNotesRequired();
    }

    /** Whether this alarm may be shelved; an alarm with no definition has no objection. */
    private static boolean shelvingAllowed(Alarm alarm) {
        return alarm.definition == null || alarm.definition.options().shelvingAllowed();
    }

    /** Commits an action's changes, turning a storage failure into per-item failures. */
    private List<AlarmAction.Result> commitActions(Step step, List<AlarmAction.Result> results) {
        // On success, the results are returned unchanged as an immutable copy.
        try {
            commit(step);
            return List.copyOf(results);
        } catch (Failure failure) {
            List<AlarmAction.Result> failed = new ArrayList<>();
            for (AlarmAction.Result result : results) {
                // Items that had succeeded become UNAVAILABLE failures, because their changes were
                // not stored, while refusals keep their own reason.
                failed.add(result.ok()
                        ? failed(result.alarmId(), result.occurrenceId(), Failure.Code.UNAVAILABLE,
                        "The alarm state could not be stored")
                        : result);
            }
            return List.copyOf(failed);
        }
    }

    private static AlarmAction.Result failed(
            UUID alarmId, UUID occurrenceId, Failure.Code code, String message) {
        return new AlarmAction.Result(alarmId, occurrenceId, false, code, message);
    }

    // -- views ----------------------------------------------------------------------------------

    /** The wire view of one occurrence, carrying the newest known input quality for live updates. */
    private static AlarmStatus status(Alarm alarm, Occurrence o) {
        // Identity, state and times come from the occurrence. Quality and shelving come from the
        // alarm as it stands now, and quality reads WAITING until the source first reports.
        return new AlarmStatus(
                o.alarmId(), o.occurrenceId(), o.definitionId(), o.sourceSignalId(), o.providerId(),
                o.sourcePath(), o.name(), o.label(),
                o.priority(), o.state(), o.activeTime(), o.clearTime(), o.ackTime(), o.ackActorId(),
                o.ackActorLabel(), o.value(),
                alarm.inputQuality == null ? WAITING : alarm.inputQuality,
                alarm.shelvedUntil != null, alarm.shelvedUntil, o.noteCount(), o.eventSeq(),
                o.displayPath(), o.properties());
    }

    /** The hot snapshot: every open occurrence. */
    synchronized List<AlarmStatus> statuses() {
        // Lists every open occurrence, cleared ones included; HashMap iteration sets the order of
        // alarms.
        List<AlarmStatus> all = new ArrayList<>();
        for (Alarm alarm : alarms.values()) {
            for (Occurrence open : alarm.open()) {
                all.add(status(alarm, open));
            }
        }
        return all;
    }

    /** The newest committed event sequence. */
    synchronized long eventSeq() {
        return store.eventSeq();
    }

    synchronized AutoCloseable subscribe(AlarmFilter filter, AlarmService.Listener listener) {
        // The snapshot and the sequence are read under the engine lock, so no commit can fall
        // between them.
        return hub.add(filter, listener, statuses(), store.eventSeq());
    }

    // -- health ---------------------------------------------------------------------------------

    synchronized long activeAlarms() {
        // Counts alarms with an active occurrence; cleared occurrences awaiting acknowledgement do
        // not count.
        return alarms.values().stream().filter(a -> a.active != null).count();
    }

    synchronized long unackedAlarms() {
        // Counts occurrences rather than alarms, so one alarm with a cleared and an active
        // unacknowledged occurrence adds two.
        long count = 0;
        for (Alarm alarm : alarms.values()) {
            for (Occurrence o : alarm.open()) {
                if (!o.state().acknowledged()) {
                    count++;
                }
            }
        }
        return count;
    }

    synchronized long invalidDefinitions() {
        // Only compiled alarms count. An alarm counts once if its compile, its last evaluation or
        // its annotations reported a problem.
        return alarms.values().stream()
                .filter(a -> a.condition != null
                        && (a.condition.problem() != null
                        || a.condition.runtimeProblem() != null
                        || a.annotationProblem != null))
                .count();
    }

    synchronized Instant lastCommitAt() {
        // Null until the first commit that changed storage.
        return lastCommitAt;
    }
}
