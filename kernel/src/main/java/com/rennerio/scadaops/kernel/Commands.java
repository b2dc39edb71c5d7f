/*
 * Accepts batches of value and history writes, decides each row, stores the accepted intents,
 * audits them and then drives them to a provider. It also carries the later life of a held or
 * unsettled command: approval, denial, cancellation, withdrawal, expiry, manual reconciliation,
 * pruning and restart recovery. A submission runs in a fixed order: every row is staged without
 * side effects, all intents go to the store in one insert, the recorded rows are audited in one
 * write, and only then are the rows not held for approval grouped by provider and dispatched.
 * Every state change after the insert is a guarded update that names the state it expects, so a
 * concurrent approve, cancel or sweep loses with a conflict instead of overwriting. Provider
 * answers and faults become an Outcome, whose state, code and quality the static reporting helpers
 * turn back into operator words and platform failure codes, and every clock, store, permission,
 * audit and provider call goes through the Host.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.network.Caller;
import com.rennerio.scadaops.kernel.network.remote.RemoteCommandContext;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Executes writes: validation, policy, approval, dispatch, lifecycle and the audit trail,
 * over the command store.
 * <p>
 * A write is checked for permission - {@link SignalProvider#WRITE} for values,
 * {@link #HISTORY_WRITE} for history. Then the resolved signal must exist and accept the
 * kind of write, history must carry a timestamp and a value of the signal's type, and the
 * policy, its limits and the tag's own security must allow it.
 * <p>
 * Every intent is stored before anything reaches a provider, and its state is updated as
 * it moves.
 */
public final class Commands {

    /**
     * Store, audit and attribution faults that must not undo a state change that has already
     * happened are logged here rather than thrown.
     */
    private static final System.Logger LOG = System.getLogger(Commands.class.getName());

    /**
     * Gates approving, denying and withdrawing held commands, and seeing the commands of
     * others.
     */
    public static final NamespacedId APPROVE =
            new NamespacedId("com.rennerio.scadaops/commands.approve");

    /**
     * Gates writing history samples.
     */
    public static final NamespacedId HISTORY_WRITE =
            new NamespacedId("com.rennerio.scadaops/history.write");

    /**
     * The audit action of a submitted command, accepted or denied.
     */
    public static final NamespacedId SUBMIT = new NamespacedId("com.rennerio.scadaops/commands.submit");

    /**
     * The audit action of denying a held command.
     */
    public static final NamespacedId DENY = new NamespacedId("com.rennerio.scadaops/commands.deny");

    /**
     * The audit action of cancelling, withdrawing or expiring a held command.
     */
    public static final NamespacedId CANCEL = new NamespacedId("com.rennerio.scadaops/commands.cancel");

    /**
     * The audit action of an executed write.
     */
    public static final NamespacedId DISPATCH =
            new NamespacedId("com.rennerio.scadaops/commands.dispatch");

    /**
     * The audit action of resolving an INDETERMINATE command by hand.
     */
    public static final NamespacedId RECONCILE =
            new NamespacedId("com.rennerio.scadaops/commands.reconcile");
    /**
     * Rows per submit call: an empty batch or one of 257 rows throws INVALID_CONFIGURATION before
     * any permission is judged or any row is staged.
     */
    public static final int MAX_BATCH = 256;
    /**
     * Longest reason accepted, measured before stripping; the same bound cuts the path and the
     * reason text placed in audit details.
     */
    public static final int MAX_REASON = 1024;

    /**
     * Bounds a listing's limit to 1 through 500, and is the size of the single page cancelRun
     * reads, so a run with more than 500 held commands keeps the rest held after one call.
     */
    public static final int MAX_LIST = 500;

    /**
     * How long the requester's authority lasts when an approved command is dispatched.
     */
    static final Duration DISPATCH_DEADLINE = Duration.ofSeconds(30);

    /**
     * The message of a write the gateway stopped in the middle of.
     */
    static final String INTERRUPTED = "the gateway stopped while the write was in flight";

    /**
     * The refusal message of a write a policy would hold for approval, when the policy
     * refuses instead of holding it.
     */
    static final String NOT_HELD = "A command policy requires approval; automated writes are not held";

    /**
     * The refusal code of a value outside the tag's write limits.
     */
    public static final String TAG_LIMITS = "TAG_LIMITS";

    /**
     * The refusal code of a write the tag's security forbids to the requester or approver.
     * Distinct from PERMISSION_DENIED: the refusal comes from the tag's own roles.
     */
    public static final String TAG_PERMISSION = "TAG_PERMISSION";
    /**
     * Shared refusal code of a runtime-wide refusal and of a per-signal entitlement refusal, used
     * at submission, at the dispatch check and just before the provider call; refusedQuality maps
     * it to BAD_ACCESS_DENIED, while failure() has no case for it and reports CONFLICT for a
     * REJECTED command.
     */
    public static final String ENTITLEMENT = "ENTITLEMENT_RESTRICTED";

    /**
     * The operator-facing reason of a tag-permission refusal. It never names the
     * tag's roles.
     */
    static final String TAG_PERMISSION_MESSAGE = "The requester holds none of the tag's write roles";

    /**
     * The approval-time twin, shown when the approver lacks the tag's write roles.
     */
    static final String APPROVER_TAG_PERMISSION = "The approver holds none of the tag's write roles";

    /**
     * The operator-facing reason when the tag names no write roles and the requester
     * may not read it.
     */
    static final String TAG_UNREAD_MESSAGE = "The requester may not read this tag, and its write roles name none of their roles";

    /**
     * The approval-time twin of {@link #TAG_UNREAD_MESSAGE}.
     */
    static final String APPROVER_TAG_UNREAD = "The approver may not read this tag, and its write roles name none of their roles";
    /**
     * Together with PRUNE_ROUNDS, one prune call deletes at most 25 × 2000 = 50,000 commands; a
     * round that deletes fewer than this ends the loop.
     */
    static final int PRUNE_BATCH = 2000;
    /**
     * Upper bound on store round trips per prune call.
     */
    static final int PRUNE_ROUNDS = 25;

    /**
     * Sole source of time, storage, policies, permissions, audit and provider access; the executor
     * holds no other field that changes after construction.
     */
    private final Host host;

    /**
     * The longest channel name kept; longer ones are cut with an ellipsis.
     */
    static final int MAX_CHANNEL = 200;

    /**
     * Commands executor.
     *
     * @param host the wired dependencies
     */
    public Commands(Host host) {
        this.host = host;
    }


    /**
     * The wired dependencies.
     *
     * @return the wired dependencies
     */
    Host host() {
        return host;
    }

    /**
     * Every timestamp the executor stamps or compares against (creation, expiry, decision,
     * completion, the sweep and the prune cutoff) comes from here at microsecond precision:
     * 12:00:00.1234567 becomes 12:00:00.123456. Only dispatchApproved reads the clock directly.
     */
    private Instant now() {
        return host.clock().instant().truncatedTo(ChronoUnit.MICROS);
    }

    /**
     * Submits a batch of requests.
     * <p>
     * Permission for each kind is checked first and for the whole batch. Each row then
     * fails alone: one unresolvable signal does not sink the rest of the batch. The
     * reason, when given, is stored on every command of the batch.
     *
     * @param caller    the caller
     * @param source    how the writes were requested
     * @param requests  the writes to apply, one per row
     * @param reason    why, for the operator
     * @param agentRunId the agent run, for agent sources
     * @return one result per request, in order
     * @throws Failure when permission is missing for any kind, or the batch is empty or
     *                 larger than {@value #MAX_BATCH}
     */
    public List<Submitted> submit(Invocation caller,
                                  CommandStore.Source source,
                                  List<Request> requests,
                                  String reason,
                                  UUID agentRunId) {
        // A null channel keeps the reason as given, adds no channel, path or previous value to the
        // audit details and skips the reads of the value before the write.
        return submit(caller, source, requests, reason, agentRunId, null);
    }

    /**
     * Submits a batch of requests recorded under {@code channel}: the channel prefixes
     * the reason and is added to each submission's audit details, with the signal's path
     * and its value before the write.
     *
     * @param caller    the caller
     * @param source    how the writes were requested
     * @param requests  the writes to apply, one per row
     * @param reason    why, for the operator
     * @param agentRunId the agent run, for agent sources
     * @param channel   the channel to name in the audit, or {@code null}
     * @return one result per request, in order
     * @throws Failure when permission is missing for any kind, or the batch is empty or
     *                 larger than {@value #MAX_BATCH}
     */
    public List<Submitted> submit(Invocation caller,
                                  CommandStore.Source source,
                                  List<Request> requests,
                                  String reason,
                                  UUID agentRunId,
                                  String channel) {
        // This entry point builds a writer without an origin, so automated sources, which are
        // judged through their module, are refused here before anything is staged.
        if (source.automated()) {
            throw new IllegalArgumentException("Automated sources submit through submitModule");
        }
        // The writer fixes for the whole batch: the caller's roles, read only if a tag's security
        // asks for them, whether entitlements are judged per signal, whether the caller used an
        // API key (which can move its audit class to AUTOMATED) and the normalized channel.
        Writer writer = new Writer(caller, source, null, agentRunId,
                new Roles(host, caller.actorId()), host.entitlementsRestrict(),
                host.byKey(caller), channel(channel));
        return submit(writer, requests, reason);
    }

    /**
     * The stripped channel name, cut to {@value #MAX_CHANNEL} characters, or {@code null}
     * when blank.
     */
    private static String channel(String channel) {
        // Blank counts as absent, so a channel of only spaces records no channel at all.
        if (channel == null || channel.isBlank()) {
            return null;
        }
        String text = channel.strip();
        // Longer names keep 199 characters plus the one-character ellipsis, exactly 200 in all: a
        // 205-character name keeps its first 199.
        return text.length() <= Commands.MAX_CHANNEL ? text
                : text.substring(0, Commands.MAX_CHANNEL - 1) + "\u2026";
    }

    /**
     * Submits a batch of writes on behalf of a module. Permission is judged for the
     * module; policy, entitlements and fencing are checked as for {@link #submit}.
     *
     * @param caller  the gateway authority
     * @param module  the origin module
     * @param requests the writes to apply
     * @return one result per request, in order
     * @throws Failure when the authority is missing or the batch is empty or too large
     */
    public List<Submitted> submitModule(Invocation caller, String module, List<Request> requests) {
        // A write without a named module throws NullPointerException before any staging.
        Objects.requireNonNull(module);
        // The writer has no agent run and no channel; Roles.NONE gives an empty role set without
        // touching the host, and keyed is false, so the audit class comes from the command alone.
        Writer writer = new Writer(caller, CommandStore.Source.ofModule(module), module, null, Roles.NONE,
                host.entitlementsRestrict(), false);
        // Module writes carry no reason, so their commands store none.
        return submit(writer, requests, null);
    }

    /**
     * Whether {@code caller} could submit a value write to this signal as {@code source},
     * judged without submitting anything.
     *
     * @param caller the caller
     * @param source how the write would be requested
     * @param provider the addressed provider, or {@code null} to judge by the signal alone
     * @param signal the addressed signal
     * @return whether the write may be submitted
     * @throws IllegalArgumentException when {@code source} is automated: those are judged
     *                                  by their module
     */
    public boolean mayWrite(Invocation caller,
                            CommandStore.Source source,
                            UUID provider,
                            UUID signal) {
        // Same rule as submit: automated sources are judged only through their module.
        if (source.automated()) {
            throw new IllegalArgumentException("Automated sources are judged by their module");
        }
        // Judges the caller's write permission on this signal; only PERMISSION_DENIED becomes
        // false, and any other Failure from the host propagates.
        if (!allowed(caller, null, SignalProvider.WRITE, signal)) {
            return false;
        }
        Target target;
        try {
            // Resolution faults count as not writable rather than propagating, so a signal the
            // caller may not resolve answers false like a missing one.
            target = host.resolve(caller, signal).orElse(null);
        } catch (Failure ignored) {
            return false;
        }

        // A throwaway VALUE request that exists only so addressed() can compare the named provider
        // with the signal's own.
        Request item = new Request(CommandStore.Kind.VALUE, signal, null, null, null, provider);
        // Mirrors submitOne's early refusals: a missing signal, a provider mismatch and a
        // read-only target all answer false.
        if (target == null || !addressed(item, target) || !target.writable()) {
            return false;
        }
        // The remaining gates in submission order: runtime refusal, per-signal entitlement, a
        // policy DENY and the tag's security. Value-dependent checks (policy and tag limits) and a
        // decision's refusal to hold are not judged, and REQUIRE_APPROVAL counts as allowed, so
        // true does not promise that the write would run at once.
        return host.runtimeRefusal() == null
                && (!host.entitlementsRestrict() || host.entitlementRefusal(target) == null)
                && host.policies()
                .decide(target.providerId(), target.path(), source, CommandStore.Kind.VALUE).action()
                != CommandPolicies.Action.DENY
                && !tagForbids(CommandStore.Kind.VALUE, source, target, new Roles(host, caller.actorId()));
    }

    /**
     * One writer, however its requests arrive.
     *
     * @param caller     the invocation judged for permission
     * @param source     how the writes were requested
     * @param origin     the originating module, for module writes, or {@code null}
     * @param agentRunId the agent run, for agent sources
     * @param roles      the writer's roles, for the tag's security
     * @param entitlements whether entitlement refusals are judged per signal
     * @param keyed      whether the caller authenticated with an API key (audit)
     * @param channel    the channel named in the reason and the audit, or {@code null}
     */
    private record Writer(
            Invocation caller, CommandStore.Source source, String origin, UUID agentRunId,
            Roles roles, boolean entitlements, boolean keyed, String channel) {

        /**
         * Writers built without a channel take no reason prefix and no previous-value reads.
         */
        Writer(Invocation caller, CommandStore.Source source, String origin, UUID agentRunId,
               Roles roles, boolean entitlements, boolean keyed) {
            this(caller, source, origin, agentRunId, roles, entitlements, keyed, null);
        }
    }

    /**
     * A user's role names, read lazily on first use and then kept. With no user (module
     * writes) the set is empty.
     */
    private static final class Roles {
        /**
         * The roles of no user.
         */
        static final Roles NONE = new Roles(null, null);

        /**
         * Null for Roles.NONE; names() never calls it when the user is null.
         */
        private final Host host;
        private final UUID user;
        /**
         * Stays null until a tag's security asks for the roles, so writes to tags without security
         * never load them; cached after the first read.
         */
        private Set<String> names;

        Roles(Host host, UUID user) {
            this.host = host;
            this.user = user;
        }

        /**
         * Synchronized so concurrent askers read the roles once and share one set; for a null user
         * the set is empty without calling the host.
         */
        synchronized Set<String> names() {
            if (names == null) {
                names = user == null ? Set.of() : roleNames(host.roles(user));
            }
            return names;
        }
    }

    /**
     * The role IDs as strings, to compare against the roles a tag's security names.
     *
     * @param roles the user's role IDs
     * @return the IDs as strings
     */
    static Set<String> roleNames(Set<UUID> roles) {
        // The tag's security compares role identifiers as strings, so the user's UUIDs are
        // rendered in their standard text form before comparison.
        Set<String> names = new HashSet<>();
        for (UUID role : roles) {
            names.add(role.toString());
        }
        // The copy is immutable, so the set cached in Roles cannot be changed through names().
        return Set.copyOf(names);
    }

    /**
     * Whether the tag's security forbids this write to the given roles. Only VALUE writes
     * from non-automated sources are judged; a tag without write roles requires read
     * access instead.
     */
    private static boolean tagForbids(CommandStore.Kind kind,
                                      CommandStore.Source source,
                                      Target target,
                                      Roles roles) {
        // HISTORY writes and automated sources are never judged here, and a tag with no security
        // object imposes nothing.
        if (kind == CommandStore.Kind.VALUE && !source.automated()) {
            SignalDescriptor.Security security = target.security();
            if (security == null) {
                return false;
            }
            // When the tag names write roles, its mayWrite judges the writer's role names; when it
            // names none, mayRead decides instead, so an empty write-role list still refuses a
            // writer who may not read the tag.
            if (!security.writeRoles().isEmpty()) {
                return !security.mayWrite(roles.names());
            }
            return !security.mayRead(roles.names());
        }
        return false;
    }

    /**
     * The operator-facing refusal of a write the tag declines: distinguishes a tag
     * without write roles, which the writer may not read, from one whose write roles
     * the writer lacks.
     *
     * @param target   the tag
     * @param approver whether this is the approval-time refusal
     * @return the operator-facing reason
     */
    private static String tagRefusal(Target target, boolean approver) {
        // Uses the same test as tagForbids' fallback: a tag with an empty write-role list was
        // refused on read access, so the message says the writer may not read it; any other
        // refusal says the writer lacks the write roles.
        boolean unread = target.security() != null && target.security().writeRoles().isEmpty();
        if (approver) {
            return unread ? APPROVER_TAG_UNREAD : APPROVER_TAG_PERMISSION;
        }
        return unread ? TAG_UNREAD_MESSAGE : TAG_PERMISSION_MESSAGE;
    }

    /**
     * Shared by the user and module entry points. Only whole-batch validation throws; after that
     * each request gets one Submitted at its original position, refused or not.
     */
    private List<Submitted> submit(Writer writer, List<Request> requests, String reason) {
        // The copy fixes the batch against later changes by the caller, and List.copyOf throws
        // NullPointerException for a null list or a null row.
        List<Request> items = List.copyOf(requests);
        if (items.isEmpty() || items.size() > MAX_BATCH) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Write 1 to " + MAX_BATCH + " signals");
        }

        Invocation caller = writer.caller();
        // One resource-less check per distinct kind rather than per row: 200 VALUE rows judge
        // WRITE once, a mixed batch judges WRITE and HISTORY_WRITE. A refusal here throws for the
        // whole batch, unlike the per-signal check that refuses a single row.
        for (CommandStore.Kind kind : kinds(items)) {
            authorizeSome(caller, writer.origin(), permission(kind));
        }
        // The reason is validated only after permission, and an over-long one throws for the whole
        // batch.
        String why = reason(reason);
        // The channel prefixes the reason: channel "ops" with reason "reset" stores "ops: reset",
        // and with no reason stores "ops".
        if (writer.channel() != null) {
            why = why == null ? writer.channel() : writer.channel() + ": " + why;
        }
        // Every command of the call shares this batch id, refused rows included.
        UUID batch = UUID.randomUUID();
        // Read once, so every row of the batch is decided against the same policy set.
        CommandPolicies policies = host.policies();

        Submitted[] out = new Submitted[items.size()];
        Staged[] staged = new Staged[items.size()];
        // Staging only reads: each row is resolved and decided on its own, so one bad signal
        // refuses only its row.
        for (int n = 0; n < items.size(); n++) {
            staged[n] = submitOne(writer, batch, items.get(n), why, policies);
        }
        // The value before the write is read only when a channel is named, and here only for
        // accepted rows; refused rows get theirs when their audit details are built.
        if (writer.channel() != null) {
            for (int n = 0; n < staged.length; n++) {
                Staged s = staged[n];
                if (s.intent() != null) {
                    String before = previous(writer, s.intent());
                    if (before != null) {
                        // The previous value rides on the intent, so it is stored with the command
                        // and reused in the audit details without a second read.
                        staged[n] = new Staged(s.refused(), s.intent().withPrevious(before), s.target());
                    }
                }
            }
        }
        List<CommandStore.Command> intents = new ArrayList<>();
        for (Staged s : staged) {
            if (s.intent() != null) {
                intents.add(s.intent());
            }
        }
        // One insert for all intents; if it fails, none of them counts as stored.
        boolean stored = storeAll(intents);

        List<AuditSink.Entry> events = new ArrayList<>(items.size());
        AuditLevel level = host.auditLevel();
        boolean[] recorded = new boolean[staged.length];
        for (int n = 0; n < staged.length; n++) {
            // A failed insert turns each intent into a refusal coded UNAVAILABLE, so it is
            // reported as not stored and is never dispatched.
            if (staged[n].intent() != null && !stored) {
                staged[n] = Staged.refused(rejected(staged[n].intent(), "UNAVAILABLE",
                        "The command could not be stored"));
            }
            Staged s = staged[n];
            CommandStore.Command command = s.intent() != null ? s.intent() : s.refused();
            // Whether the audit level records this row, judged on the command as it stands: a held
            // intent is CRITICAL, a refusal or an immediate intent is classed by source and key
            // use.
            recorded[n] = level.records(kind(command, writer.keyed()));
            if (recorded[n]) {
                // Accepted rows audit the stored intent, refused rows the rejected draft, both
                // under SUBMIT, so denied submissions leave a trail too.
                events.add(s.intent() != null
                        ? new AuditSink.Entry(caller, SUBMIT, "accepted",
                        through(writer, s.intent(), details(s.intent(), null)))
                        : new AuditSink.Entry(caller, SUBMIT, "denied",
                        through(writer, s.refused(), details(s.refused(), null))));
            }
        }
        // With no recorded rows nothing is written and the batch counts as audited.
        boolean audited = events.isEmpty() || auditSubmitted(events);

        Map<UUID, List<Ready>> ready = new LinkedHashMap<>();
        for (int n = 0; n < staged.length; n++) {
            Staged s = staged[n];
            if (s.intent() == null) {
                // Refused rows were never stored, hence stored false.
                out[n] = new Submitted(s.refused(), false);
            } else if (!audited && recorded[n]) {
                out[n] = new Submitted(end(s.intent(), CommandStore.State.REJECTED,
                        "UNAVAILABLE", "The command could not be audited"), true);
            } else {
                // Held rows stop here in PENDING_APPROVAL; they run only through approve.
                if (s.intent().state() == CommandStore.State.PENDING_APPROVAL) {
                    out[n] = new Submitted(s.intent(), true);
                } else {
                    // Rows ready to run are grouped by resolved provider; LinkedHashMap keeps
                    // groups in the order their first row appeared, so providers are called in
                    // batch order.
                    ready.computeIfAbsent(s.target().providerId(), k -> new ArrayList<>())
                            .add(new Ready(n, s.intent(), s.target()));
                }
            }
        }

        for (List<Ready> group : ready.values()) {
            // dispatchGroup fills the result slot of every row it receives, whatever becomes of
            // the row.
            dispatchGroup(writer, group, out);
        }
        // By now every slot holds a result, which List.of requires since it rejects null elements.
        return List.of(out);
    }

    /**
     * One staged row: the intent to store or the refusal to report, and the resolved
     * target of an intent. Staging resolves and decides every row before anything is
     * written, so the intents can be stored together.
     */
    private record Staged(CommandStore.Command refused, CommandStore.Command intent, Target target) {
        /**
         * A refusal carries no intent and no target; the submit loop tells the two kinds of row
         * apart by a null intent.
         */
        static Staged refused(CommandStore.Command refused) {
            return new Staged(refused, null, null);
        }
    }

    /**
     * Stores every intent in one store write.
     *
     * @param intents the intents to store
     * @return whether the intents were stored
     */
    private boolean storeAll(List<CommandStore.Command> intents) {
        // No intents means no store call and nothing to fail.
        if (intents.isEmpty()) {
            return true;
        }
        try {
            // A runtime fault from the store is logged and answered with false; the caller then
            // refuses every intent of the batch.
            host.store().insertAll(intents);
            return true;
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.ERROR, intents.size() + " commands not stored", ex);
            return false;
        }
    }

    /**
     * Records the recorded rows' submissions in one audit write.
     *
     * @param events the submission events of the recorded rows
     * @return whether the events were recorded
     */
    private boolean auditSubmitted(List<AuditSink.Entry> events) {
        // Same pattern as storeAll: one write for all events, a fault logged and answered with
        // false, so the recorded rows are ended instead of run.
        try {
            host.auditAll(events);
            return true;
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.ERROR, "Submitted commands not audited", ex);
            return false;
        }
    }

    /**
     * A stored intent ready to be dispatched, with the position its result takes in the
     * caller's batch.
     *
     * @param index   the position of the request in the caller's batch
     * @param command the stored intent
     * @param target  the resolved signal
     */
    private record Ready(int index, CommandStore.Command command, Target target) {
    }

    /**
     * EnumSet keeps each kind once, in declaration order, so permission is judged once per kind
     * present.
     */
    private static Set<CommandStore.Kind> kinds(List<Request> items) {
        Set<CommandStore.Kind> kinds = EnumSet.noneOf(CommandStore.Kind.class);
        for (Request item : items) {
            kinds.add(item.kind());
        }
        return kinds;
    }

    /**
     * The permission each kind is judged by: values by the provider's write permission,
     * history by {@link #HISTORY_WRITE}.
     */
    static NamespacedId permission(CommandStore.Kind kind) {
        // Any kind other than VALUE is judged by HISTORY_WRITE.
        return kind == CommandStore.Kind.VALUE ? SignalProvider.WRITE : HISTORY_WRITE;
    }

    /**
     * Blank reasons become null so nothing is stored; the length is checked before stripping, so
     * 1020 characters of text plus 10 trailing spaces exceed 1024 and throw even though the
     * stripped form would fit.
     */
    private static String reason(String reason) {
        if (reason == null || reason.isBlank()) {
            return null;
        }
        if (reason.length() > MAX_REASON) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "reason is longer than "
                    + MAX_REASON + " characters");
        }
        return reason.strip();
    }

    /**
     * Builds, decides and stamps the intent of one request, writing nothing.
     */
    private Staged submitOne(Writer writer, UUID batch, Request item, String reason, CommandPolicies policies) {
        // Each row stamps its own time, so rows of one batch can carry slightly different creation
        // and expiry instants.
        Invocation caller = writer.caller();
        Instant now = now();
        // The draft starts REJECTED, with no provider or path and expiry equal to creation; it is
        // the template for a refusal and, once decided, for the intent.
        CommandStore.Command draft = draft(writer, batch, item, reason, now);

        // The per-signal check, judged for the module when the writer has an origin; a denial
        // refuses this row only.
        if (!allowed(caller, writer.origin(), permission(item.kind()), item.signal())) {
            return refusedAt(caller, draft,
                    "PERMISSION_DENIED", "Not allowed to write this signal");
        }

        Target target;
        try {
            // Module writes resolve with the module-derived invocation. A Failure, including one
            // from deriving that invocation, becomes a refusal carrying the failure's own code and
            // its message cut to 512 characters.
            target = host.resolve(acting(caller, writer.origin()), item.signal()).orElse(null);
        } catch (Failure denied) {
            return refusedAt(caller, draft, denied.code().name(), message(denied));
        }
        // A signal that does not exist and one addressed at another provider are refused alike
        // with NOT_FOUND.
        if (target == null || !addressed(item, target)) {
            return refusedAt(caller, draft, "NOT_FOUND", "No such signal");
        }
        // From here on refusals carry the resolved provider and path.
        draft = at(draft, target);

        // The runtime-wide refusal is always judged; the per-signal entitlement only when the
        // writer judges entitlements and the runtime has not already refused.
        String entitlement = host.runtimeRefusal();
        if (entitlement == null && writer.entitlements()) {
            entitlement = host.entitlementRefusal(target);
        }
        if (entitlement != null) {
            return refusedAt(caller, draft, ENTITLEMENT, entitlement);
        }

        // The decision brings the action, limits, approval timeout, approver roles, policy id,
        // notification plan and any refusal code for writes that may not be held.
        CommandPolicies.Decision decision =
                policies.decide(target.providerId(), target.path(), writer.source(), item.kind());
        // A null answer accepts the row; otherwise the refusal's code and message become the row's
        // result.
        Refusal refusal = refusal(item, target, decision, writer);
        if (refusal != null) {
            return refusedAt(caller, draft, refusal.code(), refusal.message());
        }

        // REQUIRE_APPROVAL holds the intent; any other action that reaches here starts in
        // DISPATCHING, since DENY was already refused.
        CommandStore.State initial = decision.action() == CommandPolicies.Action.REQUIRE_APPROVAL
                ? CommandStore.State.PENDING_APPROVAL
                : CommandStore.State.DISPATCHING;
        // The target travels with the intent, so immediate dispatch does not resolve the signal
        // again.
        return new Staged(null, intent(draft, decision, initial, now), target);
    }

    /**
     * Turns the draft into a refusal for reporting; nothing is written to the store.
     */
    private Staged refusedAt(Invocation caller, CommandStore.Command draft, String code, String message) {
        return Staged.refused(rejected(draft, code, message));
    }

    /**
     * Why this request may not become a command, or {@code null} to accept.
     */
    private static Refusal refusal(Request item,
                                   Target target,
                                   CommandPolicies.Decision decision,
                                   Writer writer) {
        // Checks run in a fixed order and the first hit wins: target fitness, policy DENY, policy
        // limits, tag security, tag limits, then a policy's refusal to hold. A value write to a
        // read-only tag under a denying policy reports READ_ONLY, not POLICY_DENIED.
        String unfit = unfit(item, target);
        if (unfit != null) {
            return new Refusal(codeOf(unfit), textOf(unfit));
        }
        if (decision.action() == CommandPolicies.Action.DENY) {
            return new Refusal("POLICY_DENIED", "A command policy denies this write");
        }
        // Policy limits apply to both kinds, so a history sample is bounded by them too.
        String outside = outside(decision, item.value());
        if (outside != null) {
            return new Refusal("LIMITS", outside);
        }
        if (tagForbids(item.kind(), writer.source(), target, writer.roles())) {
            return new Refusal(TAG_PERMISSION, tagRefusal(target, false));
        }
        // Tag limits are judged only for VALUE writes; history samples skip them.
        String beyond = item.kind() == CommandStore.Kind.VALUE ? beyond(target, item.value()) : null;
        if (beyond != null) {
            return new Refusal(TAG_LIMITS, beyond);
        }
        // Only after every value check passes does a refusal to hold apply, with the decision's
        // own code and NOT_HELD as the message.
        if (decision.refusal() != null) {
            return new Refusal(decision.refusal(), NOT_HELD);
        }
        return null;
    }

    /**
     * Whether the request names no provider, or the signal's own.
     */
    private static boolean addressed(Request item, Target target) {
        // A request that names no provider matches any; one that names a provider must match the
        // resolved signal's exactly.
        return item.provider() == null || item.provider().equals(target.providerId());
    }

    /**
     * The authority a write acts with: the caller's own, or for module writes the
     * invocation the host derives on the module's behalf. Signal resolution and dispatch
     * go through the result.
     *
     * @param caller the caller
     * @param origin the originating module, or {@code null}
     * @return the acting invocation
     */
    private Invocation acting(Invocation caller, String origin) {
        // The host derives the module invocation on every call and may throw Failure, which
        // submitOne turns into a refusal and invokeAll into the outcome of every write in the
        // group.
        return origin == null ? caller : host.onBehalf(caller);
    }

    /**
     * Why the target cannot carry this kind of request, as {@code CODE|message}, or
     * {@code null} when it can.
     */
    private static String unfit(Request item, Target target) {
        // Returns CODE|message so one string carries both parts; codeOf and textOf split at the
        // first '|'. Checks stop at the first hit: a history-less signal is reported before a
        // missing timestamp, and that before a wrong type.
        if (item.kind() == CommandStore.Kind.VALUE && !target.writable()) {
            return "READ_ONLY|The signal is read-only";
        }
        if (item.kind() == CommandStore.Kind.HISTORY && !target.history()) {
            return "NO_HISTORY|The signal keeps no history";
        }
        if (item.kind() == CommandStore.Kind.HISTORY && item.timestamp() == null) {
            return "INVALID_VALUE|A history write needs a timestamp";
        }
        // The value's type is compared only for history samples.
        if (item.kind() == CommandStore.Kind.HISTORY && !fits(item.value(), target.type())) {
            return "INVALID_VALUE|The value does not have the signal's type " + target.type();
        }
        return null;
    }

    /**
     * Whether a history value has the signal's declared type. {@link TypedValue.Kind#NULL NULL}
     * and {@link TypedValue.Kind#MISSING MISSING} fit any type.
     */
    private static boolean fits(TypedValue value, TypedValue.Kind type) {
        // Compares the value's own kind with the signal's declared kind; a NULL or MISSING value
        // fits a signal of any kind.
        TypedValue.Kind kind = value.type();
        return kind == type || kind == TypedValue.Kind.NULL || kind == TypedValue.Kind.MISSING;
    }

    private static String codeOf(String unfit) {
        // Text before the first '|': "READ_ONLY|The signal is read-only" gives READ_ONLY.
        return unfit.substring(0, unfit.indexOf('|'));
    }

    private static String textOf(String unfit) {
        // Text after the first '|', so any later '|' stays in the message.
        return unfit.substring(unfit.indexOf('|') + 1);
    }

    /**
     * Why a value falls outside the policy's limits, or {@code null} when it is inside
     * them or the policy sets none. The limits travel on the decision, so this uses no
     * store.
     *
     * @param decision the policy decision carrying the limits
     * @param value    the value to check
     * @return what is out of bounds, or {@code null}
     */
    static String outside(CommandPolicies.Decision decision, TypedValue value) {
        // No limits on the decision means no bound at all.
        CommandPolicies.Limits limits = decision.limits();
        if (limits == null) {
            return null;
        }
        // Booleans count as 0 and 1, so a policy with max 0.5 refuses true; text and composite
        // values cannot be judged and are refused with their own message.
        Double number = number(value);
        if (number == null) {
            return "The policy's limits need a numeric value";
        }
        if (limits.admits(number)) {
            return null;
        }
        // Limits min 0 and max 100 with a value of 150 give "The value is outside the policy's
        // limits (min 0.0, max 100.0)".
        return "The value is outside the policy's limits ("
                + range(limits.min(), limits.max()) + ")";
    }

    /**
     * Why a value falls outside the tag's own write limits, or {@code null} when it is
     * inside them or the tag sets none. Composites are exempt: an array or struct value
     * has no single number to compare.
     *
     * @param target the resolved signal carrying the tag's limits
     * @param value  the value to check
     * @return what is out of bounds, or {@code null}
     */
    static String beyond(Target target, TypedValue value) {
        // Composite is judged by the signal's declared type, not the value's, so an ARRAY or
        // STRUCT signal is never checked against the tag's limits.
        SignalDescriptor.WriteLimits limits = target.writeLimits();
        if (limits == null || composite(target.type())) {
            return null;
        }
        // Same numeric rule as the policy limits: booleans as 0 or 1, any other non-number
        // refused.
        Double number = number(value);
        if (number == null) {
            return "The tag's write limits need a numeric value";
        }
        if (limits.admits(number)) {
            return null;
        }
        return "The value is outside the tag's write limits ("
                + range(limits.min(), limits.max()) + ")";
    }

    private static boolean composite(TypedValue.Kind type) {
        return type == TypedValue.Kind.ARRAY || type == TypedValue.Kind.STRUCT;
    }

    /**
     * The limit range a message reports: {@code min 0}, {@code min 0, max 100} or
     * {@code max 100}. Shared by the policy and tag breaches so the two messages word
     * a bound the same way.
     *
     * @param min the lower bound, or {@code null}
     * @param max the upper bound, or {@code null}
     * @return the bounds for the message
     */
    private static String range(Double min, Double max) {
        // Double renders with a decimal point: min 0 and max 100 give "min 0.0, max 100.0", max
        // 100 alone gives "max 100.0", and no bounds give an empty string.
        return (min == null ? "" : "min " + min)
                + (min == null || max == null ? "" : ", ")
                + (max == null ? "" : "max " + max);
    }

    /**
     * The value as one comparable number, for limits: booleans compare as 0/1. Any other
     * non-number has none.
     *
     * @param value the value
     * @return its number, or {@code null} when it has none
     */
    static Double number(TypedValue value) {
        // Any Number subclass is widened through doubleValue, so integer and decimal values
        // compare on one scale.
        Object v = value.data();
        if (v instanceof Boolean b) {
            return b ? 1.0 : 0.0;
        }
        return v instanceof Number n ? n.doubleValue() : null;
    }

    private CommandStore.Command draft(Writer writer,
                                       UUID batch,
                                       Request item,
                                       String reason,
                                       Instant now) {
        // A fresh random id per row; state REJECTED and expiry equal to creation are placeholders,
        // with no policy and no approver roles. The writer's origin and agent run are recorded so
        // dispatch can act for the module and the audit can name the run.
        return new CommandStore.Command(UUID.randomUUID(), batch, item.kind(), writer.source(),
                writer.caller().actorId(), writer.agentRunId(), item.signal(), null, null,
                encode(item), item.timestamp(), reason, null,
                CommandStore.State.REJECTED, null, null, null, now, now, null,
                null, null, null, null, writer.origin(), Set.of(), null);
    }

    /**
     * The stored form of a request's value: the wire's own typing, plus the quality for
     * history samples.
     *
     * @param item the request
     * @return the JSON form stored in {@code command.value}
     */
    static String encode(Request item) {
        // Starts from the wire's typed JSON form of the value.
        ObjectNode node = WireJson.typed(item.value());
        if (item.kind() == CommandStore.Kind.HISTORY) {
            // Only history samples store a quality, GOOD when the request gave none; value writes
            // store none.
            node.put("quality", (item.quality() == null ? Quality.Severity.GOOD : item.quality()).name());
        }
        return node.toString();
    }

    /**
     * The value a command carries, rebuilt from its stored form.
     *
     * @param command the command
     * @return the value to hand to the provider
     */
    static TypedValue value(CommandStore.Command command) {
        // Parses the stored JSON back through the wire's typed reader; every check and provider
        // call after storage uses this rebuilt value, not the request's.
        return WireJson.parseTyped(json(command.value()));
    }

    private static JsonNode json(String text) {
        try {
            // Malformed stored text throws an INVALID_CONFIGURATION Failure; inside invoke that
            // becomes a REJECTED outcome.
            return WireJson.MAPPER.readTree(text);
        } catch (IOException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Stored command value is not valid");
        }
    }

    private static Quality.Severity sampleQuality(CommandStore.Command command) {
        // A missing quality reads as GOOD, and so does a name that is not a Severity constant.
        String text = json(command.value()).path("quality").asText("GOOD");
        try {
            return Quality.Severity.valueOf(text);
        } catch (IllegalArgumentException ex) {
            return Quality.Severity.GOOD;
        }
    }

    /**
     * Copies the draft with the resolved provider and path; the trailing approval and
     * reconciliation fields and the approver roles are reset, which matches a draft since it never
     * had them.
     */
    private static CommandStore.Command at(CommandStore.Command c, Target target) {
        return new CommandStore.Command(c.id(), c.batchId(), c.kind(), c.source(),
                c.requestedBy(), c.agentRunId(), c.signal(), target.providerId(), target.path(),
                c.value(), c.timestamp(), c.reason(), c.policyId(), c.state(), c.code(),
                c.message(), c.quality(), c.createdAt(), c.expiresAt(), null,
                null, null, null, null, c.origin(), Set.of(), null);
    }

    /**
     * Sets the intent's state and expiry from the decision; only a held intent gets the
     * notification plan.
     */
    private static CommandStore.Command intent(CommandStore.Command c,
                                               CommandPolicies.Decision decision,
                                               CommandStore.State state,
                                               Instant now) {
        CommandStore.Command intent = intentOf(c, decision, state, now);
        // Only a command held for approval carries the policy's notification plan.
        if (state == CommandStore.State.PENDING_APPROVAL && decision.notifyPlan() != null) {
            return intent.notifying(decision.notifyPlan());
        }
        return intent;
    }

    private static CommandStore.Command intentOf(CommandStore.Command c,
                                                 CommandPolicies.Decision decision,
                                                 CommandStore.State state,
                                                 Instant now) {
        // Expiry is creation plus the policy's approval timeout: created at 12:00:00 with 600000
        // ms, it expires at 12:10:00. The approver roles are copied from the decision, so a later
        // policy change does not alter who may approve this command.
        return new CommandStore.Command(c.id(), c.batchId(), c.kind(), c.source(),
                c.requestedBy(), c.agentRunId(), c.signal(), c.providerId(), c.path(), c.value(),
                c.timestamp(), c.reason(), decision.policyId(), state,
                null, null, null, now, now.plusMillis(decision.approvalTimeoutMs()), null,
                null, null, null, null, c.origin(), decision.approverRoles(), null);
    }

    /**
     * Stamps the refusal's completion time; the refused command is returned for reporting and not
     * written to the store here.
     */
    private CommandStore.Command rejected(CommandStore.Command draft, String code, String message) {
        CommandStore.Command refused = draft.completed(CommandStore.State.REJECTED,
                code, message, null, now());
        // Only refusals of automated sources are logged, with the signal, module, code and
        // message.
        if (draft.source().automated()) {
            LOG.log(System.Logger.Level.WARNING, "Write of {0} refused for {1}: {2} ({3})",
                    draft.signal(), draft.origin(), code, message);
        }
        return refused;
    }

    /**
     * A refusal to surface: the code the command carries and the message shown to the
     * operator.
     */
    private record Refusal(String code, String message) {
    }

    /**
     * Executes an approved intent: checks it again, marks it and invokes the provider.
     */
    private CommandStore.Command dispatch(CommandStore.Command command,
                                          Invocation requester,
                                          Invocation approver) {
        // Acts as the requester, or on a module's behalf for module writes.
        Invocation acting = acting(requester, command.origin());
        // A resolution fault does not stop the flow: it becomes the outcome stored after marking,
        // and with no target the tag checks in check() are skipped.
        Resolved resolved = resolveNow(command, acting);
        // The tag's security is judged for the requester's roles, read lazily; the approver's
        // roles are read separately inside check.
        Roles roles = new Roles(host, command.requestedBy());
        // Every gate is judged again at dispatch time; a refusal ends the command REJECTED and
        // audits it without marking.
        Refusal refusal = check(command, requester, approver, resolved.target(), roles);
        if (refusal != null) {
            return reject(command, refusal, requester);
        }

        // The command is already DISPATCHING from the approval update; marking stamps the dispatch
        // time through an update that expects DISPATCHING.
        CommandStore.Command marked = command.dispatched(now());
        if (!mark(marked)) {
            // Losing the guard means another path moved the command, so the stored version is
            // returned and the provider is not called.
            return current(command);
        }
        // A folded resolution fault is stored as the outcome, so a marked command always ends in a
        // terminal state even when the provider is never reached.
        Outcome outcome = resolved.failed() != null
                ? resolved.failed()
                : invoke(marked, acting, resolved.target());
        return finish(marked, requester, outcome);
    }

    /**
     * A signal resolved for execution: the target to invoke, or the outcome to store.
     */
    private record Resolved(Target target, Outcome failed) {
    }

    /**
     * Resolves the signal for execution, folding a fault into an outcome.
     */
    private Resolved resolveNow(CommandStore.Command command, Invocation acting) {
        // An empty resolution ends the command REJECTED as NOT_FOUND; a Failure maps through
        // outcome(Failure); any other runtime fault becomes FAILED with code INTERNAL and is
        // logged with the command id.
        try {
            Target target = host.resolve(acting, command.signal()).orElse(null);
            if (target != null) {
                return new Resolved(target, null);
            }
            return new Resolved(null, new Outcome(CommandStore.State.REJECTED, "NOT_FOUND",
                    null, "The signal no longer exists"));
        } catch (Failure resolveFailed) {
            return new Resolved(null, outcome(resolveFailed));
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.ERROR,
                    "Signal of command " + command.id() + " not resolved", ex);
            return new Resolved(null, new Outcome(CommandStore.State.FAILED,
                    "INTERNAL", null, "The signal could not be resolved"));
        }
    }

    /**
     * Dispatches the ready commands of one provider as a group: one store write to mark
     * them, one provider call for their values, one store write and one audit write for
     * their outcomes.
     *
     * @param writer the writer of the batch
     * @param group  every stored intent for one resolved provider
     * @param out    the batch result accumulator
     */
    private void dispatchGroup(Writer writer, List<Ready> group, Submitted[] out) {
        // Every row of a group comes from one writer, so its caller, roles, origin and key use
        // apply to each row.
        Invocation caller = writer.caller();
        List<Ready> checked = new ArrayList<>();
        for (Ready ready : group) {
            // Each row is checked again just before marking, as the requester with no approver; a
            // refusal ends it REJECTED, audits it and keeps it out of the group write.
            Refusal refusal = check(ready.command(), caller, null, ready.target(), writer.roles());
            if (refusal != null) {
                out[ready.index()] = new Submitted(reject(ready.command(), refusal, caller), true);
                continue;
            }
            // The dispatch stamp is taken per row; the stamped copy is what markAll stores.
            checked.add(new Ready(ready.index(), ready.command().dispatched(now()), ready.target()));
        }
        if (checked.isEmpty()) {
            return;
        }
        // Each flag pairs with the same position in checked.
        boolean[] marks = markAll(checked);
        List<Ready> marked = new ArrayList<>();
        for (int n = 0; n < checked.size(); n++) {
            Ready ready = checked.get(n);
            if (marks[n]) {
                marked.add(ready);
            } else {
                // A row that lost its guard reports whatever the store now holds for it.
                out[ready.index()] = new Submitted(current(ready.command()), true);
            }
        }
        if (marked.isEmpty()) {
            return;
        }

        // One provider call covers every VALUE row of the group; history rows are admitted one at
        // a time inside invokeAll.
        List<Outcome> outcomes = invokeAll(marked, caller, writer.origin());
        // Outcomes are stored, audited and attributed together; done pairs with marked by
        // position.
        List<CommandStore.Command> done = finishAll(marked, caller, outcomes, writer.keyed());
        for (int n = 0; n < marked.size(); n++) {
            out[marked.get(n).index()] = new Submitted(done.get(n), true);
        }
    }

    /**
     * Stores the dispatch mark of each command in one store write, each guarded on its
     * DISPATCHING state like {@link #mark}.
     *
     * @param ready each command with its resolved target
     * @return whether each command was marked; all {@code false} when the store fails
     */
    private boolean[] markAll(List<Ready> ready) {
        // Unwraps the commands so the store sees them in the same order as ready.
        List<CommandStore.Command> marked = new ArrayList<>(ready.size());
        for (Ready r : ready) {
            marked.add(r.command());
        }
        try {
            // Each command is written only if its stored state is still DISPATCHING; the store
            // answers one flag per command, in order.
            return host.store().updateAll(marked, CommandStore.State.DISPATCHING);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.ERROR, marked.size() + " commands not marked", ex);
            // A fresh boolean array is all false, so a store fault reports every command as lost
            // and none reaches the provider.
            return new boolean[marked.size()];
        }
    }

    /**
     * Stores every outcome in one store write and records the recorded ones in one audit
     * write.
     *
     * @param marked    each marked command with its resolved target
     * @param requester the requesting caller
     * @param outcomes  the provider outcomes, paired with {@code marked}
     * @param keyed     whether the requesting caller authenticated with an API key
     * @return each command after its outcome
     */
    private List<CommandStore.Command> finishAll(List<Ready> marked,
                                                 Invocation requester,
                                                 List<Outcome> outcomes,
                                                 boolean keyed) {
        List<CommandStore.Command> done = new ArrayList<>(marked.size());
        for (int n = 0; n < marked.size(); n++) {
            Outcome outcome = outcomes.get(n);
            // Each outcome is applied with its own completion time; the result is returned as
            // final whether or not the store accepts it.
            done.add(marked.get(n).command()
                    .completed(outcome.state(), outcome.code(), outcome.message(),
                            outcome.quality(), now()));
        }
        try {
            // A false flag means the stored command left DISPATCHING while the provider was being
            // called; this is logged and the outcome is still returned, not re-read.
            boolean[] stored = host.store().updateAll(done, CommandStore.State.DISPATCHING);
            for (int n = 0; n < done.size(); n++) {
                if (!stored[n]) {
                    LOG.log(System.Logger.Level.WARNING,
                            "Command " + done.get(n).id() + " changed during dispatch");
                }
            }
        } catch (RuntimeException ex) {
            // A store fault is only logged; the provider call has already happened.
            LOG.log(System.Logger.Level.ERROR, "Outcomes of " + done.size() + " commands not stored", ex);
        }
        List<AuditSink.Entry> events = new ArrayList<>(done.size());
        AuditLevel level = host.auditLevel();
        for (CommandStore.Command command : done) {
            // Classed on the finished command with the writer's key use; rows the audit level
            // ignores leave no dispatch event.
            if (level.records(kind(command, keyed))) {
                events.add(new AuditSink.Entry(requester, DISPATCH,
                        outcomeOf(command.state()), details(command, command.decidedBy())));
            }
        }
        try {
            if (!events.isEmpty()) {
                // One write for all outcome events; its fault is logged and changes no result,
                // since the writes already happened.
                host.auditAll(events);
            }
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.ERROR, "Command event not audited: " + DISPATCH, ex);
        }
        for (int n = 0; n < done.size(); n++) {
            // Only module-origin writes that a simulation run captured are attributed, after
            // storage and audit.
            if (SIMULATED.equals(outcomes.get(n).code()) && done.get(n).origin() != null) {
                attribute(requester, done.get(n));
            }
        }
        return done;
    }

    /**
     * Single-command counterpart of finishAll, used on the approval path.
     */
    private CommandStore.Command finish(CommandStore.Command marked, Invocation requester, Outcome outcome) {
        CommandStore.Command done = marked.completed(outcome.state(), outcome.code(), outcome.message(),
                outcome.quality(), now());
        try {
            // Guarded on DISPATCHING as in finishAll; a lost guard is logged and the outcome is
            // returned regardless.
            if (!host.store().update(done, CommandStore.State.DISPATCHING)) {
                LOG.log(System.Logger.Level.WARNING, "Command " + done.id() + " changed during dispatch");
            }
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.ERROR, "Outcome of command " + done.id() + " not stored", ex);
        }
        // Audited as a dispatch whatever the outcome; auditQuietly logs any audit fault.
        auditDispatch(requester, done);
        if (SIMULATED.equals(outcome.code()) && done.origin() != null) {
            attribute(requester, done);
        }
        return done;
    }

    private void attribute(Invocation requester, CommandStore.Command done) {
        try {
            // Attribution is best-effort: a fault is logged as a warning and never changes the
            // command.
            host.simulated(requester, done.origin());
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Captured write of "
                    + done.id() + " not attributed", ex);
        }
    }

    /**
     * Stores the dispatch mark, guarded on the DISPATCHING state. Losing the update means
     * something else took the command.
     */
    private boolean mark(CommandStore.Command marked) {
        try {
            // The same guarded update as markAll for one command; a store fault counts as a lost
            // guard, so nothing is sent.
            return host.store().update(marked, CommandStore.State.DISPATCHING);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.ERROR, "Command " + marked.id() + " not marked", ex);
            return false;
        }
    }

    private CommandStore.Command current(CommandStore.Command command) {
        try {
            // A missing row or a store fault falls back to the copy in hand, so callers always get
            // a command back.
            return host.store().get(command.id()).orElse(command);
        } catch (RuntimeException ex) {
            return command;
        }
    }

    /**
     * The requester's and approver's rights, the current policy and the tag's word,
     * judged again before anything is attempted.
     *
     * @param roles the requester's roles
     * @return the reason to surface, or {@code null} when the write may run
     */
    private Refusal check(CommandStore.Command command,
                          Invocation requester,
                          Invocation approver,
                          Target target,
                          Roles roles) {
        // Permission on the signal is judged again, for the module when the command has an origin,
        // so a grant revoked since acceptance or approval stops the write.
        if (!allowed(requester, command.origin(), permission(command.kind()), command.signal())) {
            return new Refusal("PERMISSION_DENIED", "The requester may no longer write this signal");
        }
        // The approver's standing may have changed since the approval was decided.
        if (approver != null && !allowed(approver, APPROVE, null)) {
            return new Refusal("PERMISSION_DENIED", "The approver may no longer approve commands");
        }
        // The approver's current roles must still meet the approver roles stored with the command
        // at submission.
        if (approver != null && !roleAllows(command, host.roles(approver.actorId()))) {
            return new Refusal("APPROVER_NOT_ALLOWED", "The approver no longer holds an approver role");
        }
        // Expiry applies at every dispatch, not only while held; isAfter is strict, so a check at
        // exactly the expiry instant passes.
        if (now().isAfter(command.expiresAt())) {
            return new Refusal("EXPIRED", "The command expired before it was dispatched");
        }
        // The policy may have changed while the command waited.
        Refusal policy = policy(command);
        // Only DENY and the policy's limits refuse at this stage; REQUIRE_APPROVAL is not applied
        // again to a command past its hold.
        if (policy != null) {
            return policy;
        }
        // The tag's word is judged again for the requester and the approver: either's
        // roles, or the tag, may have changed while the command waited.
        Refusal tag = target == null ? null : tagPermission(command, target, roles, approver);
        // Skipped when the signal could not be resolved; the folded resolution outcome then ends
        // the command.
        if (tag != null) {
            return tag;
        }
        // The tag's limits may have changed while the command waited.
        String beyond = target != null && command.kind() == CommandStore.Kind.VALUE
                ? beyond(target, value(command)) : null;
        // Tag limits are judged on the value rebuilt from storage, and only for VALUE writes.
        if (beyond != null) {
            return new Refusal(TAG_LIMITS, beyond);
        }
        // A fence raised between acceptance and execution must stop what is in flight.
        if (!host.fenceOpen()) {
            // Refused as FENCED, which error() reports as UNAVAILABLE.
            return new Refusal("FENCED", "Writes are fenced: this gateway does not hold the lease");
        }
        // Judged last among the gates; invoke and writeAll judge it once more right before the
        // provider call.
        String runtime = host.runtimeRefusal();
        if (runtime != null) {
            return new Refusal(ENTITLEMENT, runtime);
        }
        return null;
    }

    /**
     * The tag's word at use: for the requester, then for the approver, if any. Each
     * refusal names only its own principal's standing.
     *
     * @param command the command
     * @param target  the resolved tag
     * @param roles   the requester's roles
     * @param approver the approver, or {@code null} before one exists
     * @return the refusal to report, or {@code null}
     */
    private Refusal tagPermission(CommandStore.Command command,
                                  Target target,
                                  Roles roles,
                                  Invocation approver) {
        // The requester is judged first, so when both lack the tag's roles the message names only
        // the requester's standing.
        if (tagForbids(command.kind(), command.source(), target, roles)) {
            return new Refusal(TAG_PERMISSION, tagRefusal(target, false));
        }
        // The approver's roles are read fresh for this decision.
        if (approver != null && tagForbids(command.kind(), command.source(),
                target, approverRoles(approver))) {
            return new Refusal(TAG_PERMISSION, tagRefusal(target, true));
        }
        return null;
    }

    /**
     * The approver's roles, for the tag's word: read lazily, per decision.
     *
     * @param approver the approver
     * @return the lazily-read roles
     */
    private Roles approverRoles(Invocation approver) {
        // A new lazy set per call, so no role set is shared between decisions.
        return new Roles(host, approver.actorId());
    }

    /**
     * The command's current policy, judged again at use.
     */
    private Refusal policy(CommandStore.Command command) {
        // A command with no resolved provider has no policy to judge and passes this step.
        if (command.providerId() == null) {
            return null;
        }
        // The decision is taken again for the stored provider, path, source and kind, so a policy
        // added or changed since submission applies.
        CommandPolicies.Decision decision = host.policies().decide(command.providerId(),
                command.path(), command.source(), command.kind());
        if (decision.action() == CommandPolicies.Action.DENY) {
            return new Refusal("POLICY_DENIED", "A command policy denies this write");
        }
        // Limits are judged again as well: the policy may have been tightened while the
        // command waited.
        String outside = outside(decision, value(command));
        // A policy tightened to max 50 while a command for 80 waited refuses it with LIMITS.
        return outside == null ? null : new Refusal("LIMITS", outside);
    }

    /**
     * Ends the command REJECTED with the refusal and audits it as a dispatch under the requester's
     * invocation.
     */
    private CommandStore.Command reject(CommandStore.Command command, Refusal refusal, Invocation requester) {
        CommandStore.Command rejected = end(command, CommandStore.State.REJECTED,
                refusal.code(), refusal.message());
        auditDispatch(requester, rejected);
        return rejected;
    }

    /**
     * Ends an intent that never reached a provider.
     */
    private CommandStore.Command end(CommandStore.Command command,
                                     CommandStore.State state,
                                     String code,
                                     String message) {
        // The guard is the command's own state as held: ending a DISPATCHING command needs it
        // still DISPATCHING, a held one still PENDING_APPROVAL.
        CommandStore.Command ended = command.completed(state, code, message, null, now());
        try {
            if (host.store().update(ended, command.state())) {
                return ended;
            }
            // Losing the guard returns the stored version, which is what the caller then reports.
            return current(command);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.ERROR, "Command " + command.id() + " not ended", ex);
            // On a store fault the ended copy is returned while the store may still hold the old
            // state; the fault is logged.
            return ended;
        }
    }

    /**
     * Last gate before the provider: a runtime refusal that arose since the check ends the write
     * REJECTED without a provider call.
     */
    private Outcome invoke(CommandStore.Command command, Invocation acting, Target target) {
        String runtime = host.runtimeRefusal();
        if (runtime != null) {
            return new Outcome(CommandStore.State.REJECTED, ENTITLEMENT, null, runtime);
        }
        try {
            // Rebuilt from storage; a malformed stored value throws INVALID_CONFIGURATION, which
            // becomes a REJECTED outcome below.
            TypedValue value = value(command);
            if (command.kind() == CommandStore.Kind.VALUE) {
                // Value writes run inside the remote command context built from this command's id
                // and requester.
                return remote(List.of(command), () -> host.write(acting, target, value));
            }
            // History samples go to admit with the stored quality, the request's timestamp and the
            // command id, outside the remote context.
            return host.admit(acting, target, value,
                    sampleQuality(command), command.timestamp(), command.id());
        } catch (Failure failure) {
            return outcome(failure);
        } catch (RuntimeException ex) {
            // An unexpected fault may have struck after the provider acted, so the write is
            // INDETERMINATE rather than FAILED.
            LOG.log(System.Logger.Level.ERROR, "Command " + command.id() + " dispatch failed", ex);
            return new Outcome(CommandStore.State.INDETERMINATE, "INTERNAL",
                    null, "The write failed unexpectedly");
        }
    }

    /**
     * Outcomes are kept by position so they pair with marked in finishAll.
     */
    private List<Outcome> invokeAll(List<Ready> marked, Invocation requester, String origin) {
        Outcome[] outcomes = new Outcome[marked.size()];
        Invocation acting;
        try {
            // The module invocation is derived once for the group; a Failure there becomes the
            // same outcome for every row, and no provider is called.
            acting = acting(requester, origin);
        } catch (Failure failure) {
            Arrays.fill(outcomes, outcome(failure));
            return List.of(outcomes);
        }
        List<Integer> writes = new ArrayList<>();
        for (int n = 0; n < marked.size(); n++) {
            Ready ready = marked.get(n);
            if (ready.command().kind() == CommandStore.Kind.VALUE) {
                writes.add(n);
            } else {
                // History rows are admitted one at a time, in batch order, before the value rows
                // are written together.
                outcomes[n] = invoke(ready.command(), acting, ready.target());
            }
        }
        if (!writes.isEmpty()) {
            // Value rows go out in one provider call, with their outcomes placed back at their
            // positions.
            writeAll(marked, writes, acting, outcomes);
        }
        return List.of(outcomes);
    }

    private void writeAll(List<Ready> marked, List<Integer> writes, Invocation acting, Outcome[] outcomes) {
        // targets and values stay paired by index with writes.
        List<Target> targets = new ArrayList<>();
        List<TypedValue> values = new ArrayList<>();
        for (int n : writes) {
            targets.add(marked.get(n).target());
            values.add(value(marked.get(n).command()));
        }
        // Judged once for the whole call; a refusal ends every value row REJECTED without a
        // provider call.
        String runtime = host.runtimeRefusal();
        if (runtime != null) {
            for (int n : writes) {
                outcomes[n] = new Outcome(CommandStore.State.REJECTED, ENTITLEMENT, null, runtime);
            }
            return;
        }
        List<Outcome> answered;
        try {
            List<CommandStore.Command> commands = writes.stream()
                    .map(index -> marked.get(index).command())
                    .toList();
            // Every row of a group shares one provider, so the first target's provider names the
            // call; writes is non-empty here, so getFirst has an element.
            answered = remote(commands, () -> host.writeAll(acting,
                    targets.getFirst().providerId(), targets, values));
        } catch (Failure failure) {
            // A Failure from the batch call applies to every write of the call, through the same
            // mapping as a single write.
            for (int n : writes) {
                outcomes[n] = outcome(failure);
            }
            return;
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.ERROR, "Batch write of "
                    + writes.size() + " commands failed", ex);
            // Any other fault leaves every write of the call INDETERMINATE, since any of them may
            // have reached the device.
            for (int n : writes) {
                outcomes[n] = new Outcome(CommandStore.State.INDETERMINATE, "INTERNAL",
                        null, "The write failed unexpectedly");
            }
            return;
        }
        for (int k = 0; k < writes.size(); k++) {
            // Answers pair with writes by position; extra answers are ignored and missing ones
            // become MISSING, so three writes with two answers leave the third INDETERMINATE.
            outcomes[writes.get(k)] = k < answered.size() ? answered.get(k) : MISSING;
        }
    }

    private <T> T remote(List<CommandStore.Command> commands, Supplier<T> write) {
        // The commands of one call come from one writer and batch, so the first stands for the
        // requester and source.
        CommandStore.Command first = commands.getFirst();
        // The caller carries the requester's user name from the host, an empty list and the
        // source's name.
        Caller caller = new Caller(host.username(first.requestedBy()), List.of(), first.source().name());
        RemoteCommandContext context = new RemoteCommandContext(
                commands.stream().map(CommandStore.Command::id).toList(),
                caller);
        // The context carries every command id of the call; the supplier runs through
        // RemoteCommandContext.with and its result is returned.
        return RemoteCommandContext.with(context, write);
    }

    /**
     * The outcome of a write the provider gave no answer for: it may or may not have
     * happened.
     */
    static final Outcome MISSING = new Outcome(CommandStore.State.INDETERMINATE, "INDETERMINATE",
            null, "The provider answered no result for this write");

    /**
     * The code of a write a simulation run captured instead of performing.
     */
    public static final String SIMULATED = "SIMULATED";

    /**
     * The message of a write a simulation run captured.
     */
    static final String SIMULATED_MESSAGE = "Captured by a simulation run; not sent to the device";

    /**
     * The code of an access-denied rejection reported with a supplied refusal; see
     * {@link #refused}.
     */
    public static final String SHADOW = "SHADOW";

    /**
     * Turns a fault into the dispatch outcome a caller must see.
     *
     * @param failure the fault
     * @return INDETERMINATE for faults around the write, REJECTED for refusals,
     * FAILED otherwise
     */
    static Outcome outcome(Failure failure) {
        // TIMEOUT, INDETERMINATE and CANCELED become INDETERMINATE, the listed refusal codes
        // REJECTED, and any other code FAILED, each with the fault's code name and bounded
        // message.
        String message = message(failure);
        return switch (failure.code()) {
            // The fault happened around the write: maybe it took place, maybe not.
            case TIMEOUT, INDETERMINATE, CANCELED ->
                    new Outcome(CommandStore.State.INDETERMINATE, failure.code().name(),
                            null, message);
            // Refusals of the request itself.
            case PERMISSION_DENIED, INVALID_CONFIGURATION, NOT_FOUND, UNSUPPORTED, CONFLICT ->
                    new Outcome(CommandStore.State.REJECTED, failure.code().name(), null, message);
            // A Failure coded UNAVAILABLE, for instance, becomes FAILED with code UNAVAILABLE.
            default ->
                    new Outcome(CommandStore.State.FAILED, failure.code().name(), null, message);
        };
    }

    /**
     * Reports a rejected, access-denied outcome with the given refusal as its message,
     * coded {@link #SHADOW}. Any other outcome, or a {@code null} refusal, is returned
     * unchanged.
     *
     * @param outcome the outcome
     * @param refusal the refusal to report, or {@code null}
     * @return the reported outcome
     */
    public static Outcome refused(Outcome outcome, String refusal) {
        // Only a rejection with a refusal to report can be rewritten; every other outcome passes
        // unchanged.
        if (refusal == null || outcome.state() != CommandStore.State.REJECTED) {
            return outcome;
        }
        // Quality is compared by name, so a rejection with no quality or another quality passes
        // unchanged.
        if (!QualityCode.BAD_ACCESS_DENIED.name().equals(outcome.quality())) {
            return outcome;
        }
        // The supplied refusal is bounded to 512 characters like other outcome messages.
        String message = refusal.length() > 512 ? refusal.substring(0, 512) : refusal;
        // The quality is kept.
        return new Outcome(CommandStore.State.REJECTED, SHADOW, outcome.quality(), message);
    }

    /**
     * Maps a provider's own answer - write status, device quality and platform code - to
     * an outcome.
     *
     * @param status  the provider's report
     * @param quality the quality the device delivered, when the provider reported one
     * @param error   the platform code of a refusal
     * @return the operator-facing outcome
     */
    public static Outcome outcome(SignalProvider.WriteStatus status,
                                  QualityCode quality,
                                  Failure.Code error) {
        // Code and quality are carried by name; a null error leaves the code null unless a case
        // supplies one.
        String code = error == null ? null : error.name();
        String q = quality == null ? null : quality.name();
        return switch (status) {
            case CONFIRMED -> new Outcome(CommandStore.State.CONFIRMED,
                    code, q, "Confirmed by the target");
            // ACCEPTED with GOOD_OVERRIDE is a simulated capture: its SIMULATED code is what
            // finish and finishAll test to attribute module writes.
            case ACCEPTED -> quality == QualityCode.GOOD_OVERRIDE
                    ? new Outcome(CommandStore.State.ACCEPTED, SIMULATED, q, SIMULATED_MESSAGE)
                    : new Outcome(CommandStore.State.ACCEPTED, code,
                    q, "Accepted without confirmation");
            // Without a platform code, an indeterminate answer is coded INDETERMINATE.
            case INDETERMINATE -> new Outcome(CommandStore.State.INDETERMINATE,
                    code == null ? Failure.Code.INDETERMINATE.name() : code,
                    q, "The write may or may not have reached the device");
            // Rejections are split in rejected() into timed out, refused and failed.
            case REJECTED -> rejected(code, quality, error);
        };
    }

    private static Outcome rejected(String code, QualityCode quality, Failure.Code error) {
        String q = quality == null ? null : quality.name();
        // A timed-out write may or may not have happened.
        if (error == Failure.Code.TIMEOUT) {
            // A TIMEOUT error outranks the REJECTED status, so the outcome is INDETERMINATE.
            return new Outcome(CommandStore.State.INDETERMINATE, code, q,
                    "The write may or may not have reached the device");
        }
        // Refusals of the request itself, or with no quality saying otherwise, are
        // rejections; the rest are failures of the target.
        boolean refused = error == Failure.Code.PERMISSION_DENIED
                || error == Failure.Code.INVALID_CONFIGURATION
                || error == Failure.Code.NOT_FOUND
                || error == Failure.Code.UNSUPPORTED
                || quality == null
                || Set.of(QualityCode.BAD_ACCESS_DENIED, QualityCode.BAD_READ_ONLY,
                QualityCode.BAD_WRITE_REJECTED, QualityCode.BAD_ADDRESS_INVALID,
                QualityCode.BAD_TYPE_MISMATCH, QualityCode.BAD_CONFIGURATION,
                QualityCode.BAD_REFERENCE_NOT_FOUND).contains(quality);
        // REJECTED with no error and no quality is a refusal coded REJECTED; REJECTED with no
        // error and BAD_TIMEOUT is outside the set, so it becomes FAILED coded FAILED.
        if (refused) {
            return new Outcome(CommandStore.State.REJECTED, code == null ? "REJECTED" : code,
                    q, "Refused by the target");
        }
        return new Outcome(CommandStore.State.FAILED, code == null ? "FAILED" : code, q, "The target failed");
    }

    private static String message(Failure failure) {
        // A fault without a message reports its code name; longer messages keep their first 512
        // characters.
        String text = failure.getMessage() == null ? failure.code().name() : failure.getMessage();
        return text.length() > 512 ? text.substring(0, 512) : text;
    }

    /**
     * The quality a command reports: what a device said, or one derived from its state
     * and code.
     *
     * @param command the command
     * @return a quality code name, or {@code null} when nothing has been attempted
     */
    public static String quality(CommandStore.Command command) {
        // A quality the device reported always wins over a derived one.
        if (command.quality() != null) {
            return command.quality();
        }
        return switch (command.state()) {
            case PENDING_APPROVAL, DISPATCHING -> null;
            case CONFIRMED, ACCEPTED -> QualityCode.GOOD.name();
            // Terminal states without a device quality derive one from their code: EXPIRED or
            // LIMITS fall through to BAD_WRITE_REJECTED.
            default -> refusedQuality(command.code()).name();
        };
    }

    /**
     * The device quality of an attempt that did not succeed, by its cause.
     *
     * @param code the stored code, or {@code null}
     * @return the closest device quality
     */
    private static QualityCode refusedQuality(String code) {
        // No code at all reads as a plain rejection.
        if (code == null) {
            return QualityCode.BAD_WRITE_REJECTED;
        }
        return switch (code) {
            // Access refusals from permission, tag roles, policy, approval and entitlements report
            // BAD_ACCESS_DENIED; the entitlement code is spelled out with the same text as
            // ENTITLEMENT.
            case "PERMISSION_DENIED", TAG_PERMISSION, "POLICY_DENIED",
                 "REQUESTER_DISABLED", "APPROVAL_REQUIRED", "APPROVER_NOT_ALLOWED",
                 "ENTITLEMENT_RESTRICTED" ->
                    QualityCode.BAD_ACCESS_DENIED;
            case "READ_ONLY" -> QualityCode.BAD_READ_ONLY;
            case "NOT_FOUND" -> QualityCode.BAD_REFERENCE_NOT_FOUND;
            // Faults around the write, restart interruption included, report BAD_TIMEOUT.
            case "TIMEOUT", "INDETERMINATE", "INTERRUPTED" -> QualityCode.BAD_TIMEOUT;
            default -> QualityCode.BAD_WRITE_REJECTED;
        };
    }

    /**
     * The detail a command shows when it did not succeed: its code, or its state when it
     * has none.
     *
     * @param command the command
     * @return the detail, or {@code null} for a successful or unfinished command
     */
    public static String detail(CommandStore.Command command) {
        // Successful and unfinished commands have no detail.
        CommandStore.State state = command.state();
        if (state == CommandStore.State.CONFIRMED
                || state == CommandStore.State.ACCEPTED
                || state == CommandStore.State.PENDING_APPROVAL
                || state == CommandStore.State.DISPATCHING) {
            return null;
        }
        String detail = command.code() == null || command.code().isBlank()
                ? command.state().name() : command.code();
        // Details are bounded to 64 characters.
        int max = 64;
        // A FAILED command with a blank code reports "FAILED".
        return detail.length() > max ? detail.substring(0, max) : detail;
    }

    /**
     * The platform failure code a command reports when it did not succeed: its stored
     * code when that is a platform code, otherwise one derived from its state and code.
     *
     * @param command the command
     * @return the failure code name, or {@code null} for a successful or unfinished command
     */
    public static String error(CommandStore.Command command) {
        // The same four states as detail() report no failure code.
        if (command.state() == CommandStore.State.CONFIRMED
                || command.state() == CommandStore.State.ACCEPTED
                || command.state() == CommandStore.State.PENDING_APPROVAL
                || command.state() == CommandStore.State.DISPATCHING) {
            return null;
        }
        String code = command.code();
        if (code != null) {
            try {
                // A stored code that already names a platform code, such as TIMEOUT or
                // UNAVAILABLE, is returned as it is.
                return Failure.Code.valueOf(code).name();
            } catch (IllegalArgumentException ignore) {
                // Not a platform code: derived below.
            }
        }
        // Codes of this class or of providers are translated by failure().
        return failure(command.state(), code).name();
    }

    /**
     * The platform code a command's terminal state reports when its stored code names no
     * platform code.
     *
     * @param state the terminal state
     * @param code  the stored code, possibly a provider-decided identifier
     * @return the platform code to answer with
     */
    private static Failure.Code failure(CommandStore.State state, String code) {
        // An INDETERMINATE state reports INDETERMINATE whatever its code.
        if (state == CommandStore.State.INDETERMINATE) {
            return Failure.Code.INDETERMINATE;
        }
        if (code == null) {
            // Without a code, FAILED reports UNAVAILABLE and every other terminal state CONFLICT.
            return state == CommandStore.State.FAILED ? Failure.Code.UNAVAILABLE : Failure.Code.CONFLICT;
        }
        return switch (code) {
            // Refusals by permission, tag roles, policy, denial or approval read as
            // PERMISSION_DENIED, and so does a read-only signal.
            case "READ_ONLY", TAG_PERMISSION, "POLICY_DENIED",
                 "REQUESTER_DISABLED", "DENIED",
                 "APPROVAL_REQUIRED", "APPROVER_NOT_ALLOWED" ->
                    Failure.Code.PERMISSION_DENIED;
            // Out-of-limit values, wrong types, missing timestamps and history-less signals read
            // as INVALID_CONFIGURATION.
            case "LIMITS", TAG_LIMITS, "INVALID_VALUE", "NO_HISTORY" ->
                    Failure.Code.INVALID_CONFIGURATION;
            case "FENCED" -> Failure.Code.UNAVAILABLE;
            case "EXPIRED" -> Failure.Code.TIMEOUT;
            case "CANCELLED" -> Failure.Code.CANCELED;
            // Unknown codes, provider-decided ones and ENTITLEMENT_RESTRICTED included, fall back
            // by state as for a missing code.
            default -> state == CommandStore.State.FAILED ? Failure.Code.UNAVAILABLE : Failure.Code.CONFLICT;
        };
    }

    /**
     * Approves a held command and dispatches it.
     * <p>
     * Requires {@link #APPROVE}, a different user from the requester, one of the
     * command's approver roles and the tag's roles. Only a command pending approval is
     * approvable.
     *
     * @param caller  the caller
     * @param id      the command to approve
     * @param comment the audited why, for the operator
     * @return the dispatched, rejected or expired command
     * @throws Failure when approval permission is missing, the approver is the requester
     *                 or lacks the roles, the command is not held, or the runtime
     *                 refuses writes
     */
    public CommandStore.Command approve(Invocation caller, UUID id, String comment) {
        // Permission is required before the command is read, so a caller without it cannot learn
        // whether an id exists.
        host.authorize(caller, APPROVE, null);
        // The comment is optional but bounded; an over-long one throws before the command is read.
        String why = reason(comment);

        // An unknown id throws NOT_FOUND and a command that is not held throws CONFLICT.
        CommandStore.Command command = pending(id);
        // Self-approval is refused before any role is read.
        if (command.requestedBy().equals(caller.actorId())) {
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "An approver must be a different user from the requester");
        }
        // The approver must hold one of the command's approver roles and satisfy the
        // tag's own security.
        requireRole(caller, command);
        // Resolves the signal as the approver; a signal that does not resolve leaves the
        // approver-role gate as the only one.
        requireTagRole(caller, command);

        // A held command past its stored expiry is expired and returned rather than approved, and
        // the call does not throw.
        Instant now = now();
        if (now.isAfter(command.expiresAt())) {
            return expireOne(command, now);
        }

        // A runtime refusal that arose while the command was held stops the approval.
        String runtime = host.runtimeRefusal();
        // A runtime refusal throws UNAVAILABLE and leaves the command held, whereas the same
        // refusal found by the dispatch check ends it.
        if (runtime != null) {
            throw new Failure(Failure.Code.UNAVAILABLE, runtime);
        }

        // The decision and the move to DISPATCHING are stored in one update.
        CommandStore.Command decided = command.decided(caller.actorId(), now, why)
                .in(CommandStore.State.DISPATCHING, null, null);
        // Guarded on PENDING_APPROVAL, so concurrent approvals, denials, cancellations and the
        // sweep exclude one another: one update wins and the others get CONFLICT or skip.
        if (!host.store().update(decided, CommandStore.State.PENDING_APPROVAL)) {
            throw new Failure(Failure.Code.CONFLICT, "The command is no longer pending");
        }
        // The approval is audited before dispatch.
        try {
            // Skipped when the audit level does not record critical events; the command then goes
            // to dispatch without an approval event.
            if (host.auditLevel().records(AuditLevel.Kind.CRITICAL)) {
                host.audit(caller, APPROVE, "succeeded", details(decided, caller.actorId()));
            }
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.ERROR, "Approval of command " + id + " not audited", ex);
            // An approval that could not be audited rejects the command rather than run it.
            return end(decided, CommandStore.State.REJECTED,
                    "UNAVAILABLE", "The approval could not be audited");
        }
        // dispatch judges every gate again before the provider is called.
        return dispatchApproved(decided, caller);
    }

    /**
     * Dispatches an approved command under an authority opened for its requester. A
     * requester that is disabled or unknown rejects the command.
     *
     * @param decided the approved command
     * @param caller  the approver
     * @return the dispatch result
     */
    private CommandStore.Command dispatchApproved(CommandStore.Command decided, Invocation caller) {
        // The requester's authority lasts 30 seconds from now, read from the raw clock rather than
        // the truncated one.
        Instant deadline = host.clock().instant().plus(DISPATCH_DEADLINE);
        Authority requester;
        try {
            // The write runs under the requester's own authority, opened now, not under the
            // approver's.
            requester = host.open(decided.requestedBy(), deadline);
        } catch (Failure requesterGone) {
            // Only a refused requester rejects the command; other faults propagate.
            if (requesterGone.code() != Failure.Code.PERMISSION_DENIED) {
                // Only a PERMISSION_DENIED from opening the authority rejects the command; other
                // faults propagate with the command already stored as DISPATCHING.
                throw requesterGone;
            }
            return reject(decided, new Refusal("REQUESTER_DISABLED",
                    "The requester is disabled or unknown"), caller);
        }
        // The authority is closed when dispatch returns or throws.
        try (requester) {
            return dispatch(decided, requester.invocation(), caller);
        }
    }

    /**
     * Denies a held command.
     *
     * @param caller the caller
     * @param id     the command to deny
     * @param reason the audited why - required
     * @return the denied command
     * @throws Failure when denial permission or the reason is missing, the caller lacks
     *                 an approver role, or the command is not held
     */
    public CommandStore.Command deny(Invocation caller, UUID id, String reason) {
        // Denial needs the approval permission and a non-blank reason before the command is read.
        host.authorize(caller, APPROVE, null);
        String why = reason(reason);
        if (why == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "reason is required");
        }
        CommandStore.Command command = pending(id);
        // The denier must hold one of the command's approver roles, as an approver must.
        requireRole(caller, command);
        Instant now = now();
        // Decision and completion share one instant; the command ends DENIED with code DENIED,
        // which error() reports as PERMISSION_DENIED.
        CommandStore.Command denied = command.decided(caller.actorId(), now, why)
                .completed(CommandStore.State.DENIED, "DENIED", "Denied by an approver", null, now);
        if (!host.store().update(denied, CommandStore.State.PENDING_APPROVAL)) {
            throw new Failure(Failure.Code.CONFLICT, "The command is no longer pending");
        }
        // Audited only after the state moved; an audit fault is logged and the denial stands.
        auditQuietly(caller, DENY, "succeeded", details(denied, caller.actorId()));
        return denied;
    }

    /**
     * A principal's standing as an approver, read once for a listing.
     *
     * @param user       the approver
     * @param permission whether the approver holds {@link #APPROVE}
     * @param roles      the approver's roles, empty without the permission
     */
    public record Approver(UUID user, boolean permission, Set<UUID> roles) {
    }

    /**
     * The approver standing of {@code caller}.
     *
     * @param caller the caller
     * @return the standing
     */
    public Approver approver(Invocation caller) {
        // Roles are read only for holders of the permission, so a non-approver's standing never
        // reads roles.
        boolean permission = allowed(caller, APPROVE, null);
        Set<UUID> roles = permission ? host.roles(caller.actorId()) : Set.of();
        return new Approver(caller.actorId(), permission, roles);
    }

    /**
     * Whether the approver standing may settle this command: it is held, not the
     * approver's own, and the approver holds the permission and one of its approver roles.
     *
     * @param approver the standing
     * @param command  the command
     * @return whether this may approve or deny it
     */
    public static boolean approvable(Approver approver, CommandStore.Command command) {
        // A per-row test for listings from a standing read once; it does not judge the tag's
        // security, the expiry or the runtime, which approve judges.
        return command.state() == CommandStore.State.PENDING_APPROVAL
                && !command.requestedBy().equals(approver.user())
                && approver.permission()
                && roleAllows(command, approver.roles());
    }

    /**
     * Whether the role set satisfies the command's approver roles, stored with the
     * command at submission; no role means any approver is acceptable.
     *
     * @param command the held command
     * @param roles   the approver's roles
     * @return whether the roles qualify
     */
    static boolean roleAllows(CommandStore.Command command, Set<UUID> roles) {
        // An empty set of approver roles on the command lets any approver with the permission
        // qualify.
        if (command.approverRoles().isEmpty()) {
            return true;
        }
        // One shared role suffices: approver roles {A, B} and user roles {B, C} qualify.
        for (UUID role : roles) {
            if (command.approverRoles().contains(role)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires the caller to hold one of the command's approver roles.
     *
     * @param caller  the caller
     * @param command the held command
     */
    private void requireRole(Invocation caller, CommandStore.Command command) {
        if (roleAllows(command, host.roles(caller.actorId()))) {
            return;
        }
        // The message names the command's approver roles through the host's role names, sorted;
        // with no approver roles this point is never reached.
        throw new Failure(Failure.Code.PERMISSION_DENIED, "Only "
                + names(command.approverRoles()) + " may approve or deny this command");
    }

    /**
     * Requires the approver to satisfy the tag's security; a tag that does not resolve
     * passes.
     *
     * @param caller  the approver
     * @param command the held command
     */
    private void requireTagRole(Invocation caller, CommandStore.Command command) {
        Target target;
        try {
            // Resolved with the approver's own authority; a Failure here does not refuse.
            target = host.resolve(caller, command.signal()).orElse(null);
        } catch (Failure ignored) {
            return; // Unresolvable: the approver-role gate stays the whole answer.
        }
        if (target == null) {
            return;
        }
        // tagForbids answers false for a tag without security, so past this point the security
        // object exists.
        if (!tagForbids(command.kind(), command.source(), target, approverRoles(caller))) {
            return;
        }
        // The tag's roles are named to the approver; the requester's roles never are.
        boolean unread = target.security().writeRoles().isEmpty();
        // TreeSet sorts and deduplicates the role words for a stable message.
        TreeSet<String> roles = new TreeSet<>();
        // A tag with no write roles was refused on read access, so its read roles are listed;
        // otherwise its write roles.
        for (String id : unread ? target.security().readRoles() : target.security().writeRoles()) {
            roles.add(roleWord(id));
        }
        throw new Failure(Failure.Code.PERMISSION_DENIED,
                "Only holders of the tag's " + (unread ? "read" : "write")
                        + " roles (" + String.join(", ", roles) + ") may approve this write");
    }

    /**
     * The roles' names, sorted and joined.
     */
    private String names(Set<UUID> roles) {
        // Names come from the host, by default each role id's own text.
        return String.join(", ", roles.stream().map(host::roleName).sorted().toList());
    }

    /**
     * The name of a role the tag's security names: by ID when it is a UUID, else the
     * identifier itself.
     *
     * @param id the stored identifier - a role ID or a literal role name
     * @return the word to show
     */
    private String roleWord(String id) {
        try {
            // A tag may store a role by id or by literal name; only text that parses as a UUID is
            // looked up.
            return host.roleName(UUID.fromString(id));
        } catch (IllegalArgumentException notAnId) {
            return id;
        }
    }

    /**
     * Settles an INDETERMINATE command by hand: a person checked the device and knows
     * what happened. Allowed to the requester, and otherwise requires {@link #APPROVE}.
     *
     * @param caller  the caller
     * @param id      the command
     * @param outcome the settled truth, CONFIRMED or FAILED
     * @param reason  the audited operator observation
     * @return the settled command
     * @throws Failure when the outcome is neither, the reason is missing, the command is
     *                 unknown, the caller may not settle it, or it is not indeterminate
     */
    public CommandStore.Command reconcile(Invocation caller,
                                          UUID id,
                                          CommandStore.State outcome,
                                          String reason) {
        // The outcome is validated first, so a bad outcome throws before the reason, the command
        // or any permission is looked at.
        if (outcome != CommandStore.State.CONFIRMED && outcome != CommandStore.State.FAILED) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "outcome must be CONFIRMED or FAILED");
        }
        String why = reason(reason);
        // A reason is required: the settlement records a person's observation.
        if (why == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "reason is required");
        }
        CommandStore.Command command = find(id);
        // The requester settles without APPROVE; anyone else must hold it.
        if (!command.requestedBy().equals(caller.actorId())) {
            host.authorize(caller, APPROVE, null);
        }
        // Only INDETERMINATE commands can be settled; any other state throws CONFLICT naming the
        // current state.
        if (command.state() != CommandStore.State.INDETERMINATE) {
            throw new Failure(Failure.Code.CONFLICT,
                    "The command is " + command.state());
        }
        // The settlement stores who, when and why, together with what the signal reads now under
        // the caller's authority.
        CommandStore.Reconciliation by = new CommandStore.Reconciliation(caller.actorId(),
                now(), why, observe(caller, command));
        CommandStore.Command reconciled = command
                .reconciled(outcome, reconciledMessage(outcome), by);
        // Compare-set against the state already read: a concurrent reconcile or
        // completion is a conflict, never an overwrite.
        if (!host.store().update(reconciled, CommandStore.State.INDETERMINATE)) {
            throw new Failure(Failure.Code.CONFLICT, "The command is no longer INDETERMINATE");
        }
        // Audited with the requester as the other identity, linking the settler to whose write it
        // was.
        auditQuietly(caller, RECONCILE, "succeeded", details(reconciled, command.requestedBy()));
        return reconciled;
    }

    /**
     * The message a settled command carries.
     *
     * @param outcome the settlement
     * @return the message
     */
    private static String reconciledMessage(CommandStore.State outcome) {
        return outcome == CommandStore.State.CONFIRMED
                ? "Reconciled: the write took effect"
                : "Reconciled: the write did not take effect";
    }

    /**
     * Reads the signal's current value, with the caller's authority, to store with the
     * settlement.
     *
     * @param caller  the caller
     * @param command the indeterminate command
     * @return the reading, or {@code null} when it failed
     */
    private CommandStore.Observed observe(Invocation caller, CommandStore.Command command) {
        // A failed read is logged and the settlement goes ahead without an observation.
        try {
            return host.read(caller, command.signal());
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Signal of command " + command.id()
                    + " not read for its reconciliation", ex);
            return null;
        }
    }

    /**
     * Cancels a held command. Only the requester may.
     *
     * @param caller the caller
     * @param id     the command to cancel
     * @return the cancelled command
     * @throws Failure when the command is unknown, not the caller's own, or not held
     */
    public CommandStore.Command cancel(Invocation caller, UUID id) {
        CommandStore.Command command = find(id);
        // Only the requester may cancel, and no permission is consulted.
        if (!command.requestedBy().equals(caller.actorId())) {
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "Only the requester can cancel a command");
        }
        // Cancellation applies only while held; a command already running or ended throws
        // CONFLICT.
        if (command.state() != CommandStore.State.PENDING_APPROVAL) {
            throw new Failure(Failure.Code.CONFLICT, "The command is " + command.state());
        }
        CommandStore.Command cancelled = cancelled(command,
                "Cancelled by the requester");
        // Guarded on PENDING_APPROVAL, so a cancel that loses a race with an approval or the sweep
        // throws CONFLICT.
        if (!host.store().update(cancelled, CommandStore.State.PENDING_APPROVAL)) {
            throw new Failure(Failure.Code.CONFLICT, "The command is no longer pending");
        }
        auditQuietly(caller, CANCEL, "succeeded", details(cancelled, null));
        return cancelled;
    }

    /**
     * Withdraws a held command at an approver's standing, with the given reason as its
     * message.
     *
     * @param caller  the approver
     * @param id      the held command
     * @param comment the operator's reason - required
     * @return the cancelled command
     * @throws Failure when the caller lacks approval permission, the reason is missing or
     *                 the command is not held
     */
    public CommandStore.Command withdraw(Invocation caller, UUID id, String comment) {
        // Withdrawal needs the approval permission and a reason; no approver role for the command
        // is checked.
        host.authorize(caller, APPROVE, null);
        String why = reason(comment);
        if (why == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "reason is required");
        }
        CommandStore.Command command = pending(id);
        // Ends CANCELLED with the approver's reason as its message.
        CommandStore.Command withdrawn = cancelled(command, why);
        if (!host.store().update(withdrawn, CommandStore.State.PENDING_APPROVAL)) {
            throw new Failure(Failure.Code.CONFLICT, "The command is no longer pending");
        }
        auditQuietly(caller, CANCEL, "succeeded", details(withdrawn, null));
        return withdrawn;
    }

    /**
     * Cancels the held commands of one agent run, up to {@value #MAX_LIST}, auditing each
     * one actually cancelled. Commands that changed meanwhile are skipped.
     *
     * @param caller the caller
     * @param runId the agent run to stop
     * @return the number cancelled
     */
    public int cancelRun(Invocation caller, UUID runId) {
        // One page of at most 500 held commands of this run, read before any is cancelled.
        CommandStore.Page page = host.store().list(new CommandStore.Query(
                CommandStore.State.PENDING_APPROVAL, null, null, null, runId, MAX_LIST, null));
        int count = 0;
        for (CommandStore.Command command : page.commands()) {
            CommandStore.Command cancelled = cancelled(command,
                    "The agent run was cancelled");
            // A command that left PENDING_APPROVAL meanwhile is skipped and not counted.
            if (!host.store().update(cancelled, CommandStore.State.PENDING_APPROVAL)) {
                continue;
            }
            auditQuietly(caller, CANCEL, "succeeded", details(cancelled, null));
            count++;
        }
        return count;
    }

    private CommandStore.Command cancelled(CommandStore.Command command, String message) {
        // Code CANCELLED, which error() reports as CANCELED.
        return command.completed(CommandStore.State.CANCELLED, "CANCELLED", message, null, now());
    }

    private CommandStore.Command find(UUID id) {
        return host.store().get(id).orElseThrow(() ->
                new Failure(Failure.Code.NOT_FOUND, "Command not found"));
    }

    private CommandStore.Command pending(UUID id) {
        CommandStore.Command command = find(id);
        if (command.state() != CommandStore.State.PENDING_APPROVAL) {
            throw new Failure(Failure.Code.CONFLICT, "The command is " + command.state());
        }
        return command;
    }

    private CommandStore.Command expireOne(CommandStore.Command command, Instant now) {
        CommandStore.Command expired = command.completed(CommandStore.State.EXPIRED,
                "EXPIRED", "Not approved in time", null, now);
        // Losing the guard means another path settled it first; that version is returned.
        if (!host.store().update(expired, CommandStore.State.PENDING_APPROVAL)) {
            return current(command);
        }
        // Expiry is audited as the system under the CANCEL action, with the requester as the other
        // identity.
        auditQuietly(host.system(), CANCEL, "succeeded", details(expired, command.requestedBy()));
        return expired;
    }

    /**
     * One command. The requester may always see their own; another principal's requires
     * {@link #APPROVE}.
     *
     * @param caller the caller
     * @param id     the command
     * @return the command
     * @throws Failure when it does not exist, or belongs to another principal and the
     *                 caller lacks approval permission
     */
    public CommandStore.Command get(Invocation caller, UUID id) {
        CommandStore.Command command = find(id);
        // The requester always sees their own command; anyone else needs APPROVE, and its refusal
        // throws.
        if (!command.requestedBy().equals(caller.actorId())) {
            host.authorize(caller, APPROVE, null);
        }
        return command;
    }

    /**
     * A page of commands, after expiring what has waited too long. Listing requires
     * {@link SignalProvider#READ}; a caller without {@link #APPROVE} sees only their own
     * commands.
     *
     * @param caller the caller
     * @param query  the filter
     * @return the page
     * @throws Failure when the limit is not 1 to {@value #MAX_LIST}, or a caller without
     *                 approval permission asks for another's commands
     */
    public CommandStore.Page list(Invocation caller, CommandStore.Query query) {
        // READ permission is judged before the limit, so an unpermitted caller is refused before
        // the bounds are checked.
        host.authorize(caller, SignalProvider.READ, null);
        if (query.limit() < 1 || query.limit() > MAX_LIST) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "limit must be 1 to " + MAX_LIST);
        }
        // Every listing first runs sweep(), so held commands past their expiry are expired and
        // audited before the page is read; a sweep fault is only logged.
        sweep();
        UUID requester = query.requestedBy();
        if (!allowed(caller, APPROVE, null)) {
            // A non-approver asking for someone else's commands throws; a query naming nobody or
            // themselves is narrowed to their own.
            if (requester != null && !requester.equals(caller.actorId())) {
                throw new Failure(Failure.Code.PERMISSION_DENIED,
                        "Only approvers see the commands of others");
            }
            requester = caller.actorId();
        }
        // For approvers the requester filter is passed through as given.
        return host.store().list(query.requestedBy(requester));
    }

    /**
     * Expires held commands that have waited too long, auditing each. Also run on every
     * listing.
     *
     * @return how many were expired
     */
    public int sweep() {
        List<CommandStore.Command> expired;
        try {
            // The store selects and expires the overdue held commands itself and returns them.
            expired = host.store().expire(now());
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Expired commands not swept", ex);
            // A store fault is logged and counts as nothing expired.
            return 0;
        }
        for (CommandStore.Command command : expired) {
            // Each expiry is audited as the system under CANCEL; audit faults are logged.
            auditQuietly(host.system(), CANCEL, "succeeded", details(command, command.requestedBy()));
        }
        return expired.size();
    }

    /**
     * Prunes commands older than 90 days, in batches of {@value #PRUNE_BATCH} for at most
     * {@value #PRUNE_ROUNDS} rounds.
     *
     * @return how many commands were pruned
     */
    public int prune() {
        int total = 0;
        try {
            // The cutoff is 90 days before the truncated now.
            Instant before = now().minus(Duration.ofDays(90));
            for (int round = 0; round < PRUNE_ROUNDS; round++) {
                int deleted = host.store().pruneSome(before, 100_000, PRUNE_BATCH);
                total += deleted;
                // A short round means nothing older is left: 4500 old commands go in rounds of
                // 2000, 2000 and 500, then the loop stops.
                if (deleted < PRUNE_BATCH) {
                    break;
                }
            }
        } catch (RuntimeException ex) {
            // A fault stops pruning; the count so far is still returned.
            LOG.log(System.Logger.Level.WARNING, "Old commands not pruned", ex);
        }
        return total;
    }

    /**
     * Closes commands a previous process left in flight, as INTERRUPTED: whether their
     * writes happened is no longer known.
     *
     * @return how many commands were closed
     */
    public int recover() {
        // The store closes every command left in flight with code INTERRUPTED and the shared
        // message, and returns the closed ones.
        List<CommandStore.Command> ended = host.store().interrupt(now(), "INTERRUPTED", INTERRUPTED);
        for (CommandStore.Command command : ended) {
            // Audited as the system with outcome indeterminate and classed without key use, since
            // the original caller's invocation is gone.
            auditQuietly(kind(command, false), host.system(), DISPATCH,
                    "indeterminate", details(command, command.requestedBy()));
        }
        if (!ended.isEmpty()) {
            LOG.log(System.Logger.Level.WARNING,
                    "Commands interrupted by a restart: " + ended.size());
        }
        return ended.size();
    }

    private void auditDispatch(Invocation requester, CommandStore.Command command) {
        // Dispatch audits are classed without the key flag, so the class follows the state, the
        // decision and the source alone.
        auditQuietly(kind(command, false), requester, DISPATCH, outcomeOf(command.state()),
                details(command, command.decidedBy()));
    }

    /**
     * Classifies a command for the audit level: anything held or decided is critical; MCP,
     * agent and server sources are manual; other automated sources and key-authenticated
     * callers are automated; the rest is manual.
     *
     * @param command the command
     * @param keyed   whether the requesting caller authenticated with an API key
     * @return the classification
     */
    static AuditLevel.Kind kind(CommandStore.Command command, boolean keyed) {
        // Order matters: held or decided wins over source, then MCP, agent and server sources
        // count as manual before the automated test. A held command from a keyed caller is
        // CRITICAL; an undecided write by an API-key caller from any other non-automated source is
        // AUTOMATED.
        return command.state() == CommandStore.State.PENDING_APPROVAL
                || command.decidedBy() != null
                ? AuditLevel.Kind.CRITICAL
                : command.source() == CommandStore.Source.MCP
                || command.source() == CommandStore.Source.AGENT
                || command.source() == CommandStore.Source.SERVER
                ? AuditLevel.Kind.MANUAL
                : command.source().automated() || keyed
                ? AuditLevel.Kind.AUTOMATED
                : AuditLevel.Kind.MANUAL;
    }

    /**
     * Records a critical audit event without letting an audit failure undo state that has
     * already moved: the failure is logged.
     */
    private void auditQuietly(Invocation invocation, NamespacedId action, String outcome,
                             Map<String, String> details) {
        // Denial, cancellation, withdrawal, expiry and reconciliation events use this CRITICAL
        // class.
        auditQuietly(AuditLevel.Kind.CRITICAL, invocation, action, outcome, details);
    }

    private void auditQuietly(AuditLevel.Kind kind, Invocation invocation, NamespacedId action, String outcome,
                              Map<String, String> details) {
        // When the audit level does not record the class, the event is skipped without calling the
        // host.
        if (!host.auditLevel().records(kind)) {
            return;
        }
        try {
            host.audit(invocation, action, outcome, details);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.ERROR, "Command event not audited: " + action, ex);
        }
    }

    static String outcomeOf(CommandStore.State state) {
        // EXPIRED and CANCELLED report "failed", as does any state not named.
        return switch (state) {
            case CONFIRMED, ACCEPTED -> "succeeded";
            case REJECTED, DENIED -> "denied";
            case INDETERMINATE -> "indeterminate";
            default -> "failed";
        };
    }

    /**
     * Adds the channel, the signal's path and its value before the write to a
     * submission's audit details, when the writer names a channel.
     *
     * @param writer  the writer
     * @param command the command of the row
     * @param details the row's details
     * @return the details with {@code channel} set, or the details unchanged
     */
    private Map<String, String> through(Writer writer, CommandStore.Command command,
                                        Map<String, String> details) {
        // Without a channel the details pass through unchanged.
        if (writer.channel() == null) {
            return details;
        }
        Map<String, String> out = new LinkedHashMap<>(details);
        out.put("channel", writer.channel());
        if (command.path() != null) {
            // The path is cut to MAX_REASON characters, with no ellipsis.
            out.put("path", command.path().length() <= MAX_REASON
                    ? command.path() : command.path().substring(0, MAX_REASON));
        }
        // Intents carry the previous value read before storage; refused rows read it now,
        // best-effort.
        String before = command.previous() != null ? command.previous()
                : previous(writer, command);
        if (before != null) {
            out.put("previous", before);
        }
        return out;
    }

    /**
     * A mapper of its own with default settings, separate from the wire mapper, used only to
     * render stored values.
     */
    private static final ObjectMapper PLAIN_JSON = new ObjectMapper();

    /**
     * The plain form of a stored typed value: a scalar as its text, anything else as
     * JSON. Text not in the typed form comes back unchanged.
     *
     * @param typed the stored typed form
     * @return the readable rendering
     */
    static String plain(String typed) {
        try {
            JsonNode node = PLAIN_JSON.readTree(typed);
            // Only an object with a value field is the typed form: {"value":42} renders as 42,
            // {"value":[1,2]} as [1,2], and a bare string stays as it is.
            if (node == null || !node.isObject() || !node.has("value")) {
                return typed; // Not the typed form: kept verbatim.
            }
            JsonNode value = node.get("value");
            // Scalars render as their text, so a string value loses its JSON quotes.
            return value.isValueNode() ? value.asText() : value.toString();
        } catch (Exception parseFailed) {
            return typed; // Unparseable: kept verbatim.
        }
    }

    /**
     * The signal's value before the write, read as the caller, in plain form and cut to
     * 256 characters; {@code null} when it cannot be read.
     */
    private String previous(Writer writer, CommandStore.Command command) {
        try {
            // Read with the caller's own authority, so the previous value is what the caller can
            // see.
            CommandStore.Observed before = host.read(writer.caller(), command.signal());
            if (before == null) {
                return null;
            }
            String value = plain(before.value());
            // A 300-character rendering keeps its first 255 characters plus the ellipsis, 256 in
            // all.
            return value.length() <= 256 ? value
                    : value.substring(0, 255) + "\u2026";
        } catch (RuntimeException unread) {
            // Best-effort: an unreadable value must not refuse the submission.
            return null;
        }
    }

    /**
     * The audit details of a command event, enough to find the command from the trail.
     *
     * @param command  the command
     * @param identity the other principal involved, or {@code null}
     * @return the details
     */
    static Map<String, String> details(CommandStore.Command command, UUID identity) {
        Map<String, String> details = new LinkedHashMap<>();
        // Keys go in a fixed insertion order: resourceId, state, the optional identityId, then
        // reason.
        details.put("resourceId", command.signal().toString());
        details.put("state", command.state().name());
        if (identity != null) {
            details.put("identityId", identity.toString());
        }
        // The reason text packs the command id, source and kind with the optional code, run,
        // origin and path, so the command can be found from the trail alone.
        StringBuilder reason = new StringBuilder("command ").append(command.id());
        reason.append(" source ").append(command.source()).append(" kind ").append(command.kind());
        if (command.code() != null) {
            reason.append(" code ").append(command.code());
        }
        if (command.agentRunId() != null) {
            reason.append(" run ").append(command.agentRunId());
        }
        if (command.origin() != null) {
            reason.append(" origin ").append(command.origin());
        }
        if (command.path() != null) {
            reason.append(" path ").append(command.path());
        }
        // Cut to MAX_REASON characters without an ellipsis.
        details.put("reason", reason.length() > MAX_REASON ? reason.substring(0, MAX_REASON) : reason.toString());
        return details;
    }

    private boolean allowed(Invocation invocation, NamespacedId permission, UUID resource) {
        return allowed(invocation, null, permission, resource);
    }

    /**
     * Only PERMISSION_DENIED means no; any other Failure from the host propagates to the caller.
     */
    private boolean allowed(Invocation invocation, String origin, NamespacedId permission, UUID resource) {
        try {
            authorize(invocation, origin, permission, resource);
            return true;
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.PERMISSION_DENIED) {
                return false;
            }
            throw failure;
        }
    }

    /**
     * Judges a permission without a resource, before the batch's signals are resolved;
     * each signal is judged again per row.
     *
     * @param invocation the invocation
     * @param origin the originating module, or {@code null}
     * @param permission the permission to judge
     */
    private void authorizeSome(Invocation invocation, String origin, NamespacedId permission) {
        // Module writes are judged for the module even without a resource, through authorizeModule
        // with a null resource.
        if (origin == null) {
            host.authorizeSome(invocation, permission);
        } else {
            host.authorizeModule(invocation, origin, permission, null);
        }
    }

    private void authorize(Invocation invocation, String origin, NamespacedId permission, UUID resource) {
        // Without an origin, the caller's own grant is judged.
        if (origin == null) {
            host.authorize(invocation, permission, resource);
        } else {
            // A module's writes are judged for the module.
            host.authorizeModule(invocation, origin, permission, resource);
        }
    }

    /**
     * What a write needs: permissions, resolution, dispatch and the audit.
     */
    public interface Host {
        /**
         * The executor's only clock; now() truncates its instants to microseconds.
         */
        Clock clock();

        CommandStore store();

        CommandPolicies policies();

        /**
         * A refusal is expected as a Failure coded PERMISSION_DENIED, which allowed() turns into
         * false.
         */
        void authorize(Invocation invocation, NamespacedId permission, UUID resource);

        /**
         * Judges a permission without a resource. The default judges with a
         * {@code null} resource.
         *
         * @param invocation the invocation
         * @param permission the judged permission
         */
        default void authorizeSome(Invocation invocation, NamespacedId permission) {
            // Without an override, a resource-less check is an ordinary check with a null
            // resource.
            authorize(invocation, permission, null);
        }

        /**
         * Judges a permission for the module named as origin, with the caller's invocation as the
         * gateway authority.
         */
        void authorizeModule(Invocation invocation, String origin, NamespacedId permission, UUID resource);

        /**
         * The invocation a module's write acts with, derived from the caller's.
         *
         * @param invocation the caller's invocation
         * @return the invocation to act with
         */
        Invocation onBehalf(Invocation invocation);

        /**
         * Attributes a write a simulation run captured. The default does nothing.
         *
         * @param requester the invocation that requested the write
         * @param origin    the command's origin
         */
        default void simulated(Invocation requester, String origin) {
        }

        /**
         * Whether entitlement refusals are judged per signal at submission.
         *
         * @return {@code true} to judge them
         */
        default boolean entitlementsRestrict() {
            return true;
        }

        /**
         * What the entitlements deny about the resolved signal. The default denies
         * nothing.
         *
         * @param target the resolved write target
         * @return the denial, or {@code null} when the signal may be written
         */
        default String entitlementRefusal(Target target) {
            return null;
        }

        /**
         * A refusal that applies to every write at this runtime. The default refuses
         * nothing.
         *
         * @return the refusal, or {@code null} when writes may run
         */
        default String runtimeRefusal() {
            return null;
        }

        /**
         * The role IDs a user currently holds.
         *
         * @param user the user to resolve
         * @return its role IDs
         */
        Set<UUID> roles(UUID user);

        /**
         * The name of a role, for operator-facing words. The default is the ID itself.
         *
         * @param role the role ID
         * @return the name
         */
        default String roleName(UUID role) {
            return role.toString();
        }

        /**
         * A user's name, for operator-facing words.
         *
         * @param user the user ID
         * @return the name; the default is the ID itself, or empty for {@code null}
         */
        default String username(UUID user) {
            return user == null ? "" : user.toString();
        }

        /**
         * The current value of the signal.
         *
         * @param invocation the invocation to read with
         * @param signal the signal to read
         * @return its current value
         */
        CommandStore.Observed read(Invocation invocation, UUID signal);

        /**
         * Resolves the signal a command addresses.
         *
         * @param invocation the invocation to resolve with
         * @param signal     the signal to resolve
         * @return the signal, or empty when it does not exist
         */
        Optional<Target> resolve(Invocation invocation, UUID signal);

        /**
         * A RuntimeException thrown here is logged by the executor; only at submission and at
         * approval does it end commands REJECTED.
         */
        void audit(Invocation invocation, NamespacedId action, String outcome, Map<String, String> details);

        /**
         * @return how much the audit trail records
         */
        default AuditLevel auditLevel() {
            return AuditLevel.ALL_WRITES;
        }

        /**
         * Whether the requester authenticated with an API key.
         *
         * @param invocation the requester's invocation
         * @return whether their invocation carries a key
         */
        default boolean byKey(Invocation invocation) {
            return false;
        }

        /**
         * Records a batch of audit events. The default records them one at a time.
         *
         * @param entries the events, in order
         */
        default void auditAll(List<AuditSink.Entry> entries) {
            // One event at a time: a fault stops the remaining events, and submit then treats the
            // whole batch as unaudited.
            for (AuditSink.Entry e : entries) {
                audit(e.invocation(), e.action(), e.outcome(), e.details());
            }
        }

        /**
         * Opens an authority for the command's requester, to dispatch under.
         *
         * @param user     the requester
         * @param deadline the authority's deadline
         * @return the authority to execute under
         */
        Authority open(UUID user, Instant deadline);

        /**
         * Whether this gateway holds the write lease. Judged again at every dispatch.
         *
         * @return {@code true} while this process may write
         */
        boolean fenceOpen();

        /**
         * Called for single value writes inside the remote context; a Failure it throws is mapped
         * by outcome(Failure).
         */
        Outcome write(Invocation invocation, Target target, TypedValue value);

        /**
         * Writes several values to one provider. The default writes them one at a time,
         * turning a fault into that write's outcome.
         *
         * @param invocation the invocation to write with
         * @param provider   the addressed provider
         * @param targets    the signals, in order
         * @param values     their values, paired with {@code targets}
         * @return one outcome per input, in order
         */
        default List<Outcome> writeAll(Invocation invocation,
                                       UUID provider,
                                       List<Target> targets,
                                       List<TypedValue> values) {
            List<Outcome> out = new ArrayList<>();
            for (int n = 0; n < targets.size(); n++) {
                // Only Failure is caught per write; any other runtime fault escapes, and the
                // executor then marks every write of the call INDETERMINATE.
                try {
                    out.add(write(invocation, targets.get(n), values.get(n)));
                } catch (Failure failure) {
                    out.add(outcome(failure));
                }
            }
            return out;
        }

        /**
         * Admits a history sample.
         *
         * @param invocation    the invocation to write with
         * @param target        the resolved target
         * @param result        the sampled value
         * @param suppliedQuality the sample's quality
         * @param observedAt    the sample's timestamp
         * @param id            the command
         * @return the outcome
         */
        Outcome admit(Invocation invocation,
                      Target target,
                      TypedValue result,
                      Quality.Severity suppliedQuality,
                      Instant observedAt,
                      UUID id);

        /**
         * The system's own invocation, for events no user caused.
         *
         * @return the system invocation
         */
        Invocation system();

    }

    /**
     * A resolved write target.
     */
    public record Target(UUID signal, UUID providerId, String path, TypedValue.Kind type, String unit,
                         boolean writable, boolean history, SignalDescriptor.WriteLimits writeLimits,
                         SignalDescriptor.Security security) {
        public Target(UUID signal, UUID providerId, String path, TypedValue.Kind type, String unit,
                      boolean writable, boolean history, SignalDescriptor.WriteLimits writeLimits) {
            // Without security, tagForbids never refuses this target.
            this(signal, providerId, path, type, unit, writable, history, writeLimits, null);
        }

        public Target(UUID signal, UUID providerId, String path, TypedValue.Kind type, String unit,
                      boolean writable, boolean history) {
            // Without write limits, beyond never refuses this target.
            this(signal, providerId, path, type, unit, writable, history, null);
        }
    }

    /**
     * A write's outcome.
     *
     * @param state   where the command ended
     * @param code    the code of a refusal or failure
     * @param quality the data quality the device reported
     * @param message the human reason, bounded
     */
    public record Outcome(CommandStore.State state, String code, String quality, String message) {
    }

    /**
     * An authority to dispatch under, closed when the dispatch ends.
     */
    public interface Authority extends AutoCloseable {
        /**
         * The invocation to execute under.
         *
         * @return the invocation
         */
        Invocation invocation();

        /**
         * Narrowed to throw no checked exception, so try-with-resources needs no catch.
         */
        @Override
        void close();
    }

    /**
     * One requested write. The timestamp and quality are meaningful to history writes
     * only; the quality defaults to good when not given.
     *
     * @param kind      where the value goes
     * @param signal    what it addresses
     * @param value     what to apply
     * @param timestamp the sample time, for history
     * @param quality   the sample quality, for history
     * @param provider  the provider the caller addressed, or {@code null}; a mismatch
     *                  with the signal's provider refuses the request
     */
    public record Request(CommandStore.Kind kind,
                          UUID signal,
                          TypedValue value,
                          Instant timestamp,
                          Quality.Severity quality,
                          UUID provider) {

        /**
         * A plain value write.
         *
         * @param signal what the value addresses
         * @param value  what to apply
         * @return the request
         */
        public static Request value(UUID signal, TypedValue value) {
            // No provider is named, so whatever provider the signal resolves to is accepted.
            return new Request(CommandStore.Kind.VALUE, signal, value, null, null, null);
        }

        /**
         * A historical sample, with the quality to record.
         *
         * @param signal    what the sample addresses
         * @param value     the sampled value
         * @param timestamp when it was sampled
         * @param quality   the sample quality
         * @return the request
         */
        public static Request history(UUID signal, TypedValue value, Instant timestamp, Quality.Severity quality) {
            // The quality may be null; encode then stores GOOD.
            return new Request(CommandStore.Kind.HISTORY, signal, value, timestamp, quality, null);
        }

        /**
         * A module's value write, addressed to the provider and signal it named.
         *
         * @param write the module's write request
         * @return the request
         */
        public static Request module(SignalProvider.WriteRequest write) {
            // The module names its provider, so a signal that resolves to another provider is
            // refused as NOT_FOUND.
            return new Request(CommandStore.Kind.VALUE, write.id().signalId(), write.value(), null, null,
                    write.id().providerId());
        }
    }

    /**
     * What became of one request.
     *
     * @param command the command
     * @param stored  whether the command was stored; {@code false} for a request refused
     *                before it was stored
     */
    public record Submitted(CommandStore.Command command, boolean stored) {
    }

}
