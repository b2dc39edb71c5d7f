/*
 * Turns committed alarm journal records into ledger entries, then on each pass turns those entries
 * and the tracked alarms into tokens, one per occurrence, transition and pipeline key not yet
 * remembered. Every token is then walked through its pipeline graph. A walk runs advance block by
 * block until a block delays, the token ends, it is not yet due, or a split hands its work to new
 * tokens. Waiting tokens are saved to the ledger and ended ones deleted. Notifications and script
 * calls go through Sender and Scripts, and every failure or cancellation is recorded as a
 * delivery. Entries recorded by committed are picked up only by a later pass, and one Pass carries
 * the instant, open statuses and per-instance token counts shared by all tokens walked in it.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.alarms.TransitionPipelines.Transition;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.scripts.ScriptService;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Walks graph pipelines for alarm transitions, one token per occurrence, transition
 * and pipeline, and keeps the tokens that wait in the ledger.
 */
final class GraphRunner {

    private static final System.Logger LOG = System.getLogger(GraphRunner.class.getName());

    /** The most blocks a token runs without waiting. */
    static final int MAX_STEPS = 100;

    /** The most tokens one instance may have running at once. */
    static final int MAX_TOKENS = 64;

    /** Sends notifications and records what became of them. */
    interface Sender {

        /**
         * Called for a NOTIFY block with a fixed profile, either the block's own or the pipeline's
         * default. The block's position in the graph is passed as the stage and its id as stepId,
         * and the returned string is ignored here.
         */
        String notify(UUID pipelineId, Notifier.Named<NotificationConfig.Pipeline> named, UUID profileId,
                UUID rosterId, AlarmStatus status, int stage, String stepId, Instant now);

        /**
         * Called for a NOTIFY block that chooses among per-channel profiles; the candidates map
         * comes straight from the block.
         */
        String notifyByPreference(UUID pipelineId, Notifier.Named<NotificationConfig.Pipeline> named,
                Map<NotificationConfig.Channel, UUID> candidates, UUID rosterId, AlarmStatus status, int stage,
                String stepId, Instant now);

        /**
         * Receives every FAILED and CANCELED outcome this runner produces, through record.
         */
        void record(AlarmNotifications.Delivery delivery);

        /**
         * Gives the channel name written on a cancellation record, looked up from the profile the
         * canceled block would have used.
         */
        String channelOf(UUID profileId);

        /** Why a script cannot be called, or null when it can. */
        default String scriptProblem(UUID scriptId) {
            // The default never refuses, so call goes straight to the scripts function unless an
            // implementation overrides this.
            return null;
        }
    }

    /** Calls a function of an installed script. */
    @FunctionalInterface
    interface Scripts {

        /**
         * A null receipt is read by call as the scripts module not running, and a thrown Failure
         * is reported with its code.
         */
        ScriptService.Receipt call(UUID scriptId, String function, String argsJson);
    }

    /**
     * What a walk does after one block. CONTINUE runs the next block in the same walk, WAIT saves
     * the token, and END deletes it and lowers the instance's count. DONE leaves the ledger as it
     * is; it is used when the token is not yet due or a split has already replaced it.
     */
    private enum Step {
        CONTINUE,
        WAIT,
        END,
        DONE
    }

    /**
     * State shared by every token walked in one pass: the snapshots of remembered instances, the
     * open statuses by occurrence, and the live token count per instance, which split and end keep
     * up to date. It also holds a single instant, so all blocks of a pass see the same time.
     */
    private record Pass(Map<GraphLedger.Key, GraphSnapshot> instances, Map<UUID, AlarmStatus> open,
            Map<GraphLedger.Key, Integer> tokens, Instant now) {}

    private final GraphLedger ledger;
    /**
     * Pipelines by id. A token's pipeline is looked up here on every block, so removing or
     * disabling one cancels its tokens at their next block.
     */
    private final Map<UUID, Notifier.Named<NotificationConfig.Pipeline>> pipelines;
    private final Sender sender;
    private final Clock clock;
    /**
     * Decides, by alarm, pipeline and active time, whether a tracked alarm without a journal entry
     * may start a pipeline.
     */
    private final RouteClock routes;

    /**
     * Calls scripts. Until it is set every call returns null, and a SCRIPT block
     * records that the scripts module is not running.
     */
    volatile Scripts scripts = (scriptId, function, argsJson) -> null;
    /**
     * Starts at the epoch, so the first pass always forgets closed occurrences.
     */
    private Instant lastForget = Instant.EPOCH;

    GraphRunner(GraphLedger ledger, Map<UUID, Notifier.Named<NotificationConfig.Pipeline>> pipelines, Sender sender,
            Clock clock) {
        // Uses a new RouteClock when none is given.
        this(ledger, pipelines, sender, clock, new RouteClock());
    }

    GraphRunner(GraphLedger ledger, Map<UUID, Notifier.Named<NotificationConfig.Pipeline>> pipelines, Sender sender,
            Clock clock, RouteClock routes) {
        this.routes = routes;
        this.ledger = ledger;
        this.pipelines = pipelines;
        this.sender = sender;
        this.clock = clock;
    }

    /** Every token the ledger holds. */
    List<GraphLedger.Token> waitingTokens() {
        return ledger.tokens();
    }

    /**
     * Records the pipeline transitions of committed journal records. A failure is
     * logged, not thrown.
     *
     * @param last the last known status of an occurrence
     */
    void committed(List<JournalRecord> records, Function<UUID, AlarmStatus> last) {
        try {
            // Collects all entries first, so the ledger receives the whole batch in one addEntries
            // call.
            List<GraphLedger.Entry> entries = new ArrayList<>();
            for (JournalRecord record : records) {
                Transition transition = transition(record.event());
                // Records start nothing when their event has no occurrence, has a kind other than
                // ACTIVE, CLEAR or ACK, or is quiet.
                if (transition == null || Shadowed.quiet(record.event().properties())) {
                    continue;
                }
                UUID occurrence = record.event().occurrenceId();
                // The snapshot keeps the event together with the last known status of its
                // occurrence at commit time.
                GraphSnapshot snapshot = GraphSnapshot.of(record, transition, last.apply(occurrence));
                entries.add(new GraphLedger.Entry(occurrence, transition, snapshot));
            }
            ledger.addEntries(entries);
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.ERROR, "Recording alarm transitions for pipelines failed", failure);
        }
    }

    /** null for events without an occurrence and for kinds that start no pipeline. */
    private static Transition transition(AlarmEvent event) {
        // Checked first, so an occurrence key built from a transition is never null.
        if (event.occurrenceId() == null) {
            return null;
        }
        return switch (event.kind()) {
            case ACTIVE -> Transition.ACTIVE;
            case CLEAR -> Transition.CLEAR;
            case ACK -> Transition.ACK;
            default -> null;
        };
    }

    /**
     * Enters the recorded transitions and the tracked alarms, then walks every token.
     * Occurrences that are no longer open are forgotten at most once a minute.
     */
    void pass(Map<UUID, TransitionPipelines> routing, Map<UUID, AlarmStatus> open,
            Collection<AlarmStatus> tracking, Set<String> refused) {
        // Read once; every token in this pass sees this instant.
        Instant now = clock.instant();
        // The instances already started. enter adds to this map, so an instance reached twice in
        // one pass, by an entry and by tracking, starts once.
        Map<GraphLedger.Key, GraphSnapshot> remembered = ledger.instances();

        for (GraphLedger.Entry entry : ledger.entries()) {
            enter(entry, entry.snapshot(), routing, remembered, refused, now);
        }
        // Tracked alarms are entered as ACTIVE transitions with their own active time and no
        // entry. They therefore start only pipelines their route covers and that have no instance
        // yet.
        for (AlarmStatus status : tracking) {
            GraphSnapshot snapshot = GraphSnapshot.of(
                    status, Transition.ACTIVE, status.activeTime());
            enter(null, snapshot, routing, remembered, refused, now);
        }

        // Taken before walking, so tokens created by a split during this pass are run by the split
        // itself and not again in this loop.
        List<GraphLedger.Token> tokens = ledger.tokens();
        // Counts tokens per instance; for example, three tokens on one key give 3. split and end
        // adjust the count as the walk goes.
        Map<GraphLedger.Key, Integer> remaining = new HashMap<>();
        for (GraphLedger.Token token : tokens) {
            remaining.merge(token.instance, 1, Integer::sum);
        }
        Pass context = new Pass(remembered, open, remaining, now);
        // Each token is walked on its own; a failure is logged and the remaining tokens still run.
        for (GraphLedger.Token token : tokens) {
            try {
                run(token, context);
            } catch (RuntimeException failure) {
                LOG.log(System.Logger.Level.WARNING,
                        "Notification pipeline " + token.pipelineId + " token " + token.id + " failed",
                        failure);
            }
        }
        // toMinutes truncates, so 59 seconds after the last forget gives 0 and nothing happens,
        // while 60 seconds gives 1.
        if (Duration.between(lastForget, now).toMinutes() >= 1) {
            lastForget = now;
            ledger.forget(open.keySet());
        }
    }

    /**
     * Starts a token for each pipeline the snapshot reaches that has no instance for
     * this key yet. A tracked alarm without an entry only starts where its route covers it.
     */
    private void enter(GraphLedger.Entry entry, GraphSnapshot snapshot, Map<UUID, TransitionPipelines> routing,
            Map<GraphLedger.Key, GraphSnapshot> remembered, Set<String> refused, Instant now) {
        // Ordered, so tokens reach the ledger in the order pipelinesFor returned them.
        Map<GraphLedger.Key, GraphLedger.Token> fresh = new LinkedHashMap<>();
        for (UUID pipelineId : pipelinesFor(snapshot, routing, refused)) {
            GraphLedger.Key key = new GraphLedger.Key(
                    snapshot.occurrenceId(), snapshot.transition(), pipelineId);
            // A key already remembered never starts again, which keeps replays of the same entry
            // and repeated tracking from starting duplicates.
            if (remembered.containsKey(key)) {
                continue;
            }
            // Only tracked alarms, which have no entry, go through the route clock; journal
            // entries skip this check.
            if (entry == null && !routes.covers(snapshot.alarmId(), pipelineId, snapshot.activeTime())) {
                continue;
            }
            // pipelinesFor returns only ids present in pipelines, so this get does not return
            // null.
            String start = pipelines.get(pipelineId).body().runnable().start();
            // A new token starts at the graph's start block with no wake time, no properties, no
            // steps and not started.
            fresh.put(key, new GraphLedger.Token(UUID.randomUUID(), key, pipelineId, start, null, Map.of(), 0, false));
        }
        // An entry is handed to the ledger even when it starts no token; a tracked alarm that
        // starts none leaves the ledger untouched.
        if (fresh.isEmpty() && entry == null) {
            return;
        }
        ledger.enter(entry, fresh, snapshot, now);
        // Marks the new keys, so later entries and tracked alarms in this pass skip them.
        for (GraphLedger.Key key : fresh.keySet()) {
            remembered.put(key, snapshot);
        }
    }

    /**
     * The pipelines assigned to the alarm for the transition. Without assignments, an
     * ACTIVE transition goes to every graph pipeline that is not assigned-only and
     * reaches it. Assigned ids that do not exist are added to {@code refused}.
     */
    private List<UUID> pipelinesFor(GraphSnapshot snapshot, Map<UUID, TransitionPipelines> routing,
            Set<String> refused) {
        Transition transition = snapshot.transition();
        // Alarms absent from routing use TransitionPipelines.NONE.
        List<UUID> named = routing.getOrDefault(snapshot.alarmId(),
                TransitionPipelines.NONE).of(transition);
        List<UUID> out = new ArrayList<>();
        if (named.isEmpty()) {
            // Without assignments, only ACTIVE starts pipelines; CLEAR and ACK start nothing.
            if (transition != Transition.ACTIVE) {
                return out;
            }
            for (Map.Entry<UUID, Notifier.Named<NotificationConfig.Pipeline>> found : pipelines.entrySet()) {
                NotificationConfig.Pipeline body = found.getValue().body();
                // Assigned-only pipelines are left out here, so they run only for alarms that name
                // them.
                if (body.isGraph() && !body.assignedOnly() && reaches(body, snapshot)) {
                    out.add(found.getKey());
                }
            }
            return out;
        }
        for (UUID pipelineId : named) {
            Notifier.Named<NotificationConfig.Pipeline> pipeline = pipelines.get(pipelineId);
            if (pipeline == null) {
                // Recorded as alarmId/pipelineId each time an alarm naming a missing pipeline is
                // entered.
                refused.add(snapshot.alarmId() + "/" + pipelineId);
                continue;
            }
            if (transition == Transition.ACTIVE
                    && !pipeline.body().isGraph()) {
                continue;
            }
            if (!reaches(pipeline.body(), snapshot)) {
                continue;
            }
            out.add(pipelineId);
        }
        return out;
    }

    /** Whether the pipeline is enabled and matches the priority and source path. */
    private static boolean reaches(NotificationConfig.Pipeline pipeline, GraphSnapshot snapshot) {
        return pipeline.enabled()
                && pipeline.matches(snapshot.priority(), snapshot.sourcePath());
    }

    /**
     * Walks one token until it waits, splits, ends, or is canceled.
     * A token whose instance is gone is deleted.
     */
    private void run(GraphLedger.Token token, Pass pass) {
        // The instance is looked up by the token's key; it is missing once the ledger has
        // forgotten the occurrence.
        GraphSnapshot snapshot = pass.instances().get(token.instance);
        if (snapshot == null) {
            ledger.delete(token);
            return;
        }
        // null when the occurrence is no longer open, which dropout treats as acknowledged and
        // cleared.
        AlarmStatus live = pass.open().get(token.instance.occurrenceId());

        Step stop;
        // Loops while blocks lead straight on; MAX_STEPS in advance bounds a loop without a delay.
        do {
            stop = advance(token, snapshot, live, pass);
        } while (stop == Step.CONTINUE);
        // Only WAIT saves here. DONE means the token is not yet due and unchanged, or a split has
        // already saved its branches.
        if (stop == Step.WAIT) {
            ledger.save(token);
        }
        if (stop == Step.END) {
            end(token, pass);
        }
    }

    /** Executes one block of the token's pipeline. */
    private Step advance(GraphLedger.Token token, GraphSnapshot snapshot, AlarmStatus live, Pass pass) {
        // Looked up on every block, since a JUMP can change the token's pipeline and the pipeline
        // can change between passes.
        Notifier.Named<NotificationConfig.Pipeline> named = pipelines.get(token.pipelineId);
        if (named == null || !named.body().enabled()) {
            // named may be null here, and record then writes no pipeline name. Position 0 with
            // channel pipeline marks a failure of the pipeline as a whole rather than of one
            // block.
            record(token, named, snapshot, live, 0, "pipeline", "CANCELED",
                    "The pipeline was disabled or deleted", pass.now());
            return Step.END;
        }
        PipelineGraph graph = named.body().runnable();
        // Checked before the wake time, so a waiting token drops out at the first pass after the
        // alarm changes, not only when it wakes.
        String canceled = dropout(graph.dropout(), token.instance.transition(), live);
        if (canceled != null) {
            cancel(token, named, graph, snapshot, live, canceled, pass.now());
            return Step.END;
        }
        // A token that is not yet due stays as saved. Once it is due, its wake is cleared and its
        // step count reset, so each wait gives a fresh budget of MAX_STEPS blocks.
        if (token.wake != null) {
            if (pass.now().isBefore(token.wake)) {
                return Step.DONE;
            }
            token.wake = null;
            token.steps = 0;
        }

        // The saved block id may point nowhere after the graph has changed.
        PipelineGraph.Block block = graph.block(token.block);
        if (block == null) {
            record(token, named, snapshot, live, 0, "pipeline", "FAILED",
                    "The block " + token.block + " no longer exists", pass.now());
            return Step.END;
        }
        // Checked before counting: steps 0 through 99 run, so the 101st block in a row without a
        // DELAY fails the token and ends it.
        if (token.steps >= MAX_STEPS) {
            String detail = "Ran " + MAX_STEPS + " blocks without waiting; a loop needs a DELAY";
            record(token, named, snapshot, live, graph.position(block.id()), "pipeline", "FAILED",
                    detail, pass.now());
            LOG.log(System.Logger.Level.WARNING, "Pipeline " + named.name() + ": " + detail);
            return Step.END;
        }
        token.steps++;
        // The Context bundles what block handlers need, so each takes the same three arguments.
        return execute(block, token, new Context(named, graph, snapshot, live, pass));
    }

    /** Everything a block needs to act. */
    private record Context(Notifier.Named<NotificationConfig.Pipeline> named, PipelineGraph graph,
            GraphSnapshot snapshot, AlarmStatus live, Pass pass) {

        Instant now() {
            return pass.now();
        }
    }

    /** Runs one block by its kind. */
    private Step execute(PipelineGraph.Block block, GraphLedger.Token token, Context ctx) {
        // The switch has no default, so it must list every block type.
        return switch (block) {
            case PipelineGraph.Notify notify -> notify(notify, token, ctx);
            case PipelineGraph.Delay delay -> delay(delay, token, ctx);
            case PipelineGraph.Split split -> split(split, token, ctx);
            case PipelineGraph.Switch switchBlock -> switchBlock(switchBlock, token, ctx);
            case PipelineGraph.Branch branch -> branch(branch, token, ctx);
            case PipelineGraph.SetProperty set -> set(set, token, ctx);
            case PipelineGraph.Jump jump -> jump(jump, token, ctx);
            case PipelineGraph.Script script -> script(script, token, ctx);
        };
    }

    private static Step goTo(GraphLedger.Token token, String next) {
        // A missing link ends the token, so the last block of a path needs no explicit end.
        if (next == null) {
            return Step.END;
        }
        token.block = next;
        return Step.CONTINUE;
    }

    /** Sends the notification unless this is a replay, then moves on. */
    private Step notify(PipelineGraph.Notify notify, GraphLedger.Token token, Context ctx) {
        // The preference form leaves the choice of profile to the sender, among the block's
        // candidates per channel.
        if (notify.byPreference()) {
            if (beginEffect(token)) {
                sender.notifyByPreference(token.pipelineId, ctx.named(),
                        notify.profiles(), notify.rosterId(),
                        ctx.snapshot().status(ctx.live()), ctx.graph().position(notify.id()),
                        notify.id(), ctx.now());
            }
            return goTo(token, notify.next());
        }
        if (beginEffect(token)) {
            // The block's own profile wins; otherwise the pipeline's default profile is used.
            UUID profileId = notify.profileId() != null
                    ? notify.profileId() : ctx.named().body().profileId();
            sender.notify(token.pipelineId, ctx.named(), profileId,
                    notify.rosterId(), ctx.snapshot().status(ctx.live()),
                    ctx.graph().position(notify.id()), notify.id(), ctx.now());
        }
        return goTo(token, notify.next());
    }

    /**
     * Saves the token marked as started before an effect runs, so that a restart
     * does not repeat the effect.
     *
     * @return false when the token was already marked, that is, on a replay
     */
    private boolean beginEffect(GraphLedger.Token token) {
        // A token loaded with started set was saved just before an effect whose outcome is
        // unknown. The effect is skipped, giving at most one attempt rather than a repeat.
        if (token.started) {
            token.started = false;
            return false;
        }
        // The flag is set only for this save and cleared again in memory, so the token's next
        // save, at a wait or the next effect, clears it in the ledger.
        token.started = true;
        ledger.save(token);
        token.started = false;
        return true;

    }

    /** Parks the token at the next block until the delay has passed. */
    private static Step delay(PipelineGraph.Delay delay, GraphLedger.Token token, Context ctx) {
        // For example, a 300 second delay sets the wake 300 seconds after this pass's instant. The
        // token then sits at the next block, and advance returns DONE until a pass at or after
        // that time.
        token.wake = ctx.now().plusSeconds(delay.seconds());
        token.block = delay.next();
        return Step.WAIT;
    }

    /**
     * Starts a token for each link, up to {@link #MAX_TOKENS} per instance, saves
     * them together and runs them now.
     */
    private Step split(PipelineGraph.Split split, GraphLedger.Token token, Context ctx) {
        Map<GraphLedger.Key, Integer> running = ctx.pass().tokens();
        List<GraphLedger.Token> branches = new ArrayList<>();
        for (String next : split.next()) {
            // Counts the instance's tokens plus the branches made so far, with the parent
            // included. With 1 running token and three links, the totals are 1, 2 and 3, and all
            // three start.
            int total = running.getOrDefault(token.instance, 1) + branches.size();
            // The first link always starts. With 63 tokens already running, the second link gives
            // a total of 64, so it and the rest are recorded as not started.
            if (!branches.isEmpty() && total >= MAX_TOKENS) {
                String detail = "More than " + MAX_TOKENS + " branches at once; the rest were not started";
                record(token, ctx.named(), ctx.snapshot(), ctx.live(),
                        ctx.graph().position(split.id()), "pipeline", "FAILED", detail, ctx.now());
                break;
            }
            branches.add(token.branch(next));
        }
        // The ledger replaces the parent with the branches in one call.
        ledger.split(token, branches);
        // The parent is replaced, hence size minus one: three branches add 2.
        running.merge(token.instance, branches.size() - 1, Integer::sum);

        // Branches run at once, recursively, in this same pass and share its instant and counts.
        // Returning DONE keeps run from saving or ending the parent.
        for (GraphLedger.Token branch : branches) {
            run(branch, ctx.pass());
        }
        return Step.DONE;
    }

    /**
     * Routes down the link of the first case whose value equals the result, and
     * down the otherwise link when none does or the expression fails.
     */
    private Step switchBlock(PipelineGraph.Switch switchBlock, GraphLedger.Token token, Context ctx) {
        GraphExpression.Outcome result = switchBlock.expression().evaluate(
                properties(token, ctx), ctx.now());
        // A failed expression is recorded and routed to otherwise, like no match.
        if (!result.ok()) {
            expressionFailed(switchBlock.id(), token, ctx, result.error());
            return goTo(token, switchBlock.otherwise());
        }
        for (PipelineGraph.Case option : switchBlock.cases()) {
            // Cases are tried in order, so the first equal value wins even when later cases share
            // it.
            if (Values.equal(result.value(), option.value())) {
                return goTo(token, option.next());
            }
        }
        return goTo(token, switchBlock.otherwise());
    }

    /**
     * Goes to then on true and to otherwise on false, null or a failure; a result
     * that is not a boolean is recorded as a failure.
     */
    private Step branch(PipelineGraph.Branch branch, GraphLedger.Token token, Context ctx) {
        GraphExpression.Outcome result = branch.expression().evaluate(
                properties(token, ctx), ctx.now());
        if (!result.ok()) {
            expressionFailed(branch.id(), token, ctx, result.error());
            return goTo(token, branch.otherwise());
        }
        TypedValue value = result.value();
        if (value.type() == TypedValue.Kind.BOOLEAN) {
            return goTo(token, (Boolean) value.data() ? branch.then() : branch.otherwise());
        }
        // NULL goes to otherwise quietly; any other non-boolean type is recorded and also goes to
        // otherwise.
        if (value.type() != TypedValue.Kind.NULL) {
            expressionFailed(branch.id(), token, ctx,
                    "The result is " + value.type() + ", not BOOLEAN");
        }
        return goTo(token, branch.otherwise());
    }

    /** Writes the result to a token property, or null when the expression fails. */
    private Step set(PipelineGraph.SetProperty set, GraphLedger.Token token, Context ctx) {
        GraphExpression.Outcome result = set.expression().evaluate(
                properties(token, ctx), ctx.now());
        // A failed expression stores NULL, so later blocks do not read an older value of the
        // property.
        TypedValue value = result.ok() ? result.value() : new TypedValue(TypedValue.Kind.NULL, null);
        if (!result.ok()) {
            expressionFailed(set.id(), token, ctx, result.error());
        }
        token.properties.put(set.property(), value);
        return goTo(token, set.next());
    }

    /**
     * Hands the token to another pipeline's start block while staying on the same alarm.
     * Fails when that pipeline is missing or disabled.
     */
    private Step jump(PipelineGraph.Jump jump, GraphLedger.Token token, Context ctx) {
        Notifier.Named<NotificationConfig.Pipeline> target = pipelines.get(jump.pipelineId());
        if (target == null || !target.body().enabled()) {
            String detail = target == null
                    ? "The pipeline jumped to was deleted or is invalid"
                    : "The pipeline jumped to (" + target.name() + ") is disabled";
            record(token, ctx.named(), ctx.snapshot(), ctx.live(),
                    ctx.graph().position(jump.id()), "pipeline", "FAILED", detail, ctx.now());
            return Step.END;
        }
        // The token keeps its instance key, so it stays on the same occurrence and transition.
        // Later blocks use the target pipeline's graph, dropout rules and enabled state.
        token.pipelineId = jump.pipelineId();
        token.block = target.body().runnable().start();
        // Steps are not reset, so jumps count toward MAX_STEPS; pipelines that jump to each other
        // without a DELAY fail after 100 blocks.
        return Step.CONTINUE;
    }

    /**
     * Calls the script unless this is a replay, records a failure, and moves on
     * either way.
     */
    private Step script(PipelineGraph.Script script, GraphLedger.Token token, Context ctx) {
        // A replayed SCRIPT block is skipped without a record; either way the token goes on to the
        // next link.
        if (beginEffect(token)) {
            String failure = call(script, token, ctx);
            if (failure != null) {
                // Recorded with channel script, which tells script failures apart from pipeline
                // failures.
                record(token, ctx.named(), ctx.snapshot(), ctx.live(),
                        ctx.graph().position(script.id()), "script", "FAILED", failure, ctx.now());
                LOG.log(System.Logger.Level.WARNING, "SCRIPT block " + script.id()
                        + " of pipeline " + ctx.named().name() + " failed: " + failure);
            }
        }
        return goTo(token, script.next());
    }

    /** null on success, otherwise why the call failed or did not happen. */
    private String call(PipelineGraph.Script script, GraphLedger.Token token, Context ctx) {
        // A refusal from the sender stops the call before any arguments are built.
        String refusal = sender.scriptProblem(script.scriptId());
        if (refusal != null) {
            return refusal;
        }
        Map<String, TypedValue> snapshot = new LinkedHashMap<>();
        snapshot.put("alarmId", new TypedValue(TypedValue.Kind.STRING, ctx.snapshot().alarmId().toString()));
        snapshot.put("occurrenceId", new TypedValue(TypedValue.Kind.STRING, ctx.snapshot().occurrenceId().toString()));
        // Properties are added after the ids, so a property named alarmId or occurrenceId replaces
        // them in the arguments.
        snapshot.putAll(properties(token, ctx));
        // The arguments are one JSON object whose event member holds the ids and properties.
        String argsJson = "{\"event\":" + PlainJson.object(snapshot) + "}";
        try {
            ScriptService.Receipt receipt = scripts.call(script.scriptId(), script.function(), argsJson);
            // The default scripts lambda returns null, which is how an unset module shows here.
            if (receipt == null) {
                return "The scripts module is not running";
            }
            return receipt.succeeded() ? null : "Script failed: " + cut(receipt.error());
        } catch (Failure failure) {
            return failure.code() + ": " + cut(failure.getMessage());
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Calling the script of block " + script.id() + " failed", failure);
            return "Script call failed: " + cut(String.valueOf(failure.getMessage()));
        }
    }

    private static String cut(String value) {
        // Keeps detail text to its first 512 characters and turns null into an empty string, so
        // records stay bounded.
        if (value == null) {
            return "";
        }
        return value.length() > 512 ? value.substring(0, 512) : value;
    }

    /** The snapshot's expression properties, overridden by those the token has set. */
    private static Map<String, TypedValue> properties(GraphLedger.Token token, Context ctx) {
        // expressionProperties is given the live status, and token properties are copied over it,
        // so a name set by a SET block wins over the alarm's own.
        Map<String, TypedValue> out = ctx.snapshot().expressionProperties(ctx.live());
        out.putAll(token.properties);
        return out;
    }

    private void expressionFailed(String block, GraphLedger.Token token, Context ctx, String error) {
        // Records a FAILED delivery at the block's position; the token itself goes on.
        String detail = "The expression of block " + block + " failed: " + cut(error);
        record(token, ctx.named(), ctx.snapshot(), ctx.live(),
                ctx.graph().position(block), "pipeline", "FAILED", detail, ctx.now());
    }

    /**
     * Why the token drops out, or null. An occurrence that is no longer open counts
     * as acknowledged and cleared. The transition the token entered on never cancels it.
     */
    static String dropout(PipelineGraph.Dropout dropout, Transition entered, AlarmStatus live) {
        // With live null, acknowledged and cleared are true and shelved is false.
        boolean acknowledged = live == null || live.state().acknowledged();
        boolean cleared = live == null || !live.state().active();
        boolean shelved = live != null && live.shelved();
        // Acknowledgement is checked first. When both flags are set and the occurrence has closed
        // under a CLEAR token, the reason given is acknowledgement.
        if (dropout.acknowledged() && entered != Transition.ACK && acknowledged) {
            return "Acknowledged before the block ran";
        }
        // A token entered on CLEAR is not canceled for being cleared, so a clear pipeline can run
        // after the alarm clears.
        if (dropout.cleared() && entered != Transition.CLEAR && cleared) {
            return "Cleared before the block ran";
        }
        if (dropout.shelved() && shelved) {
            return "Shelved before the block ran";
        }
        return null;
    }

    /** Records the cancellation, unless the token has neither waited nor run a block. */
    private void cancel(GraphLedger.Token token, Notifier.Named<NotificationConfig.Pipeline> named,
            PipelineGraph graph, GraphSnapshot snapshot, AlarmStatus live, String reason, Instant now) {
        // Both unset means the token is on the first block of its first walk: it never waited and
        // ran nothing, so dropping it records nothing.
        if (token.wake == null && token.steps == 0) {
            return;
        }
        UUID profileId = named.body().profileId();
        // The channel is named after the profile the current block would have used: the NOTIFY
        // block's own profile, else the pipeline default.
        if (graph.block(token.block) instanceof PipelineGraph.Notify notify && notify.profileId() != null) {
            profileId = notify.profileId();
        }
        String channel = sender.channelOf(profileId);
        record(token, named, snapshot, live, graph.position(token.block),
                channel, "CANCELED", reason, now);
    }

    private void record(GraphLedger.Token token, Notifier.Named<NotificationConfig.Pipeline> named,
            GraphSnapshot snapshot, AlarmStatus live, int position, String channel, String outcome,
            String detail, Instant now) {
        // Every outcome becomes a Delivery stamped with the token's current pipeline and block;
        // the pipeline name is null when named is.
        sender.record(new AlarmNotifications.Delivery(now, token.pipelineId,
                named == null ? null : named.name(), snapshot.occurrenceId(), Notifier.alarmName(snapshot.status(live)),
                position, channel, null, outcome, detail, null, null, null, token.block));
    }

    private void end(GraphLedger.Token token, Pass pass) {
        // Deleting the token and lowering the count frees room for later splits of the same
        // instance in this pass.
        ledger.delete(token);
        pass.tokens().merge(token.instance, -1, Integer::sum);
    }

    /**
     * Counts the ledger's tokens at the moment of the call.
     */
    int tokens() {
        return ledger.tokens().size();
    }

}
