/*
 * Records every command from creation through approval, dispatch and completion, and answers the
 * listing, expiry, pruning and notification queries built on that record. The interface fixes the
 * data model as immutable records. Each lifecycle step builds a new Command through a wither, and
 * callers persist it with update, which succeeds only while the stored state still equals the
 * expected one. Memory keeps a synchronized map, and Postgres maps each record onto one ih_command
 * row, creating the table on first use. Both list newest first by creation time and id text, and a
 * page's cursor resumes the next page.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.sql.DataSource;

/**
 * Command audit and admission history, kept in memory or in Postgres.
 */
public interface CommandStore {
    int RETENTION_DAYS = 90;
    int KEEP = 100000;

    /** Lifecycle state of a command. */
    enum State {
        PENDING_APPROVAL, DISPATCHING, CONFIRMED, ACCEPTED, REJECTED, FAILED, INDETERMINATE,
        DENIED, EXPIRED, CANCELLED;

        /**
         * PENDING_APPROVAL and DISPATCHING are the only live states, and all eight others count as
         * ended. Memory pruning tests ended(), and the Postgres deletes spell the same rule as
         * state NOT IN ('PENDING_APPROVAL', 'DISPATCHING'), so neither store prunes a live
         * command.
         */
        public boolean ended() {
            return this != PENDING_APPROVAL && this != DISPATCHING;
        }
    }

    enum Kind { VALUE, HISTORY }

    /** Where a command came from, recorded for audit and listing. */
    enum Source {
        CONSOLE, APPLICATION, I3X, MCP, AGENT, PIPELINE, SCRIPT, MODULE, NETWORK, SERVER;

        /**
         * True only for PIPELINE, SCRIPT and MODULE, the three sources that ofModule can return.
         */
        public boolean automated() {
            return this == PIPELINE || this == SCRIPT || this == MODULE;
        }

        /**
         * True for PIPELINE, SCRIPT, MODULE and NETWORK, and false for the six remaining sources.
         */
        public boolean neverHeld() {
            return automated() || this == NETWORK;
        }

        /** Maps a module id to its source; unknown modules count as {@code MODULE}. */
        public static Source ofModule(String module) {
            // Comparing from the literal side lets a null module fall through to MODULE instead of
            // throwing. For example, "com.rennerio.scadaops.scripts" gives SCRIPT, and any
            // other id, known or not, gives MODULE.
            if ("com.rennerio.scadaops.pipelines".equals(module)) return PIPELINE;
            if ("com.rennerio.scadaops.scripts".equals(module)) return SCRIPT;
            return MODULE;
        }
    }

    /** A value observed on the signal when a command was reconciled. */
    record Observed(String value, String quality, Instant time) {
        /**
         * Only the observed value is required. Quality and time may be null, and the Postgres
         * store then writes null columns for them.
         */
        public Observed {
            Objects.requireNonNull(value);
        }
    }

    /** An operator's reconciliation of a command, with an optional observed value. */
    record Reconciliation(UUID by, Instant at, String reason, Observed observed) {
        /**
         * The observed value is optional. A null here is stored as null observed columns and
         * decoded back as null.
         */
        public Reconciliation {
            Objects.requireNonNull(by);
            Objects.requireNonNull(at);
            Objects.requireNonNull(reason);
        }
    }

    /** One escalation stage: the roster to notify after {@code delayMs}. */
    record NotifyStage(UUID rosterId, long delayMs) {
        /**
         * delayMs is not checked, so zero or negative delays pass through as given.
         */
        public NotifyStage {
            Objects.requireNonNull(rosterId);
        }
    }

    /**
     * Escalation plan of a held command: its profile, the stages that notify, and optional outcome notices.
     */
    record Notify(UUID profileId, List<NotifyStage> stages, NotifyOutcomes outcomes) {
        public Notify {
            Objects.requireNonNull(profileId);
            // List.copyOf makes the stages immutable and throws NullPointerException for a null
            // list or a null stage. outcomes may stay null, which means no outcome notice.
            stages = List.copyOf(stages);
        }

        /**
         * Builds a plan without outcome notices.
         */
        public Notify(UUID profileId, List<NotifyStage> stages) {
            this(profileId, stages, null);
        }

        /**
         * False whenever outcomes is null, so a plan without outcomes never asks for an outcome
         * notice in any state.
         */
        public boolean noticeOn(State state) {
            return outcomes != null && outcomes.states().contains(state);
        }
    }

    /** The roster notified once when a command ends in one of these states. */
    record NotifyOutcomes(UUID rosterId, Set<State> states) {
        public NotifyOutcomes {
            Objects.requireNonNull(rosterId);
            // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
            // itself an EnumSet, so an empty input is mapped to Set.of() first. A null states
            // argument still throws NullPointerException at isEmpty.
            states = states.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(states));
        }
    }

    /** Stage number of an outcome notice. */
    int OUTCOME_STAGE = 0;

    /** Ended states that may earn an outcome notice. */
    Set<State> NOTICE_STATES = Set.of(State.INDETERMINATE, State.EXPIRED, State.FAILED, State.REJECTED);

    /**
     * Outcome texts carried in Notification.outcome. sending() and its SQL match SENDING exactly,
     * so changing that text changes which commands count as having a delivery in flight.
     */
    String SENDING = "SENDING";
    String SENT = "SENT";
    String NO_RECIPIENTS = "NO_RECIPIENTS";
    String FAILED_NOTICE = "FAILED";
    String UNAVAILABLE = "UNAVAILABLE";
    String UNKNOWN = "UNKNOWN";

    /** One notification delivery record for a stage and roster. */
    record Notification(int stage, UUID rosterId, Instant dueAt, Instant at, String outcome, int recipients, String detail) {
        /**
         * stage, recipients and detail are not checked. The ledger treats stage OUTCOME_STAGE (0)
         * as the single outcome notice.
         */
        public Notification {
            Objects.requireNonNull(rosterId);
            Objects.requireNonNull(dueAt);
            Objects.requireNonNull(at);
            Objects.requireNonNull(outcome);
        }
    }

    /** A command and its lifecycle record. */
    record Command(UUID id, UUID batchId, Kind kind, Source source, UUID requestedBy, UUID agentRunId,
                   UUID signal, UUID providerId, String path, String value, Instant timestamp,
                   String reason, UUID policyId, State state, String code, String message,
                   String quality, Instant createdAt, Instant expiresAt, UUID decidedBy,
                   Instant decidedAt, String decisionReason, Instant dispatchedAt,
                   Instant completedAt, String origin, Set<UUID> approverRoles,
                   Reconciliation reconciliation, Notify notifyPlan, List<Notification> notifications, String previous) {

        /**
         * Identity, batch, kind, source, requester, signal, value, state and both creation and
         * expiry times are mandatory. Every other component, including path, timestamp, decision
         * and dispatch fields, may be null.
         */
        public Command {
            Objects.requireNonNull(id); Objects.requireNonNull(batchId); Objects.requireNonNull(kind);
            Objects.requireNonNull(source); Objects.requireNonNull(requestedBy); Objects.requireNonNull(signal);
            Objects.requireNonNull(value); Objects.requireNonNull(state); Objects.requireNonNull(createdAt);
            // A null or empty role set becomes Set.of(), and any other set becomes an immutable
            // copy. So approverRoles() is never null and cannot be changed through the caller's
            // set.
            Objects.requireNonNull(expiresAt); approverRoles = approverRoles == null || approverRoles.isEmpty()
                    ? Set.of() : Set.copyOf(approverRoles);
            // A null ledger becomes an empty list, so needsOutcomeNotice and sending can stream
            // notifications() without a null check.
            notifications = notifications == null ? List.of() : List.copyOf(notifications);
        }

        /**
         * Overload without the replaced value; previous is null.
         */
        public Command(UUID id, UUID batchId, Kind kind, Source source, UUID requestedBy, UUID agentRunId,
                       UUID signal, UUID providerId, String path, String value, Instant timestamp,
                       String reason, UUID policyId, State state, String code, String message,
                       String quality, Instant createdAt, Instant expiresAt, UUID decidedBy,
                       Instant decidedAt, String decisionReason, Instant dispatchedAt,
                       Instant completedAt, String origin, Set<UUID> approverRoles,
                       Reconciliation reconciliation, Notify notifyPlan, List<Notification> notifications) {
            this(id, batchId, kind, source, requestedBy, agentRunId, signal, providerId, path, value,
                    timestamp, reason, policyId, state, code, message, quality, createdAt, expiresAt,
                    decidedBy, decidedAt, decisionReason, dispatchedAt, completedAt, origin,
                    approverRoles, reconciliation, notifyPlan, notifications, null);
        }

        /**
         * Overload for commands without escalation: no plan, an empty ledger and no previous
         * value.
         */
        public Command(UUID id, UUID batchId, Kind kind, Source source, UUID requestedBy, UUID agentRunId,
                       UUID signal, UUID providerId, String path, String value, Instant timestamp,
                       String reason, UUID policyId, State state, String code, String message,
                       String quality, Instant createdAt, Instant expiresAt, UUID decidedBy,
                       Instant decidedAt, String decisionReason, Instant dispatchedAt,
                       Instant completedAt, String origin, Set<UUID> approverRoles, Reconciliation reconciliation) {
            this(id, batchId, kind, source, requestedBy, agentRunId, signal, providerId, path, value,
                    timestamp, reason, policyId, state, code, message, quality, createdAt, expiresAt,
                    decidedBy, decidedAt, decisionReason, dispatchedAt, completedAt, origin,
                    approverRoles, reconciliation, null, List.of());
        }

        /**
         * Minimal overload: no origin, no approver roles, no reconciliation, no plan, no ledger
         * and no previous value.
         */
        public Command(UUID id, UUID batchId, Kind kind, Source source, UUID requestedBy, UUID agentRunId,
                       UUID signal, UUID providerId, String path, String value, Instant timestamp,
                       String reason, UUID policyId, State state, String code, String message,
                       String quality, Instant createdAt, Instant expiresAt, UUID decidedBy,
                       Instant decidedAt, String decisionReason, Instant dispatchedAt,
                       Instant completedAt) {
            this(id, batchId, kind, source, requestedBy, agentRunId, signal, providerId, path, value,
                    timestamp, reason, policyId, state, code, message, quality, createdAt, expiresAt,
                    decidedBy, decidedAt, decisionReason, dispatchedAt, completedAt, null, Set.of(), null);
        }

        /** Records the value this command replaced. */
        public Command withPrevious(String before) {
            // Every wither copies all thirty components and changes only its own. Adding a
            // component means updating each wither and each constructor above, or the new value is
            // silently dropped on the next transition.
            return new Command(id, batchId, kind, source, requestedBy, agentRunId, signal, providerId,
                    path, value, timestamp, reason, policyId, state, code, message, quality,
                    createdAt, expiresAt, decidedBy, decidedAt, decisionReason, dispatchedAt,
                    completedAt, origin, approverRoles, reconciliation, notifyPlan, notifications, before);
        }

        /**
         * Changes only state, code and message. Timestamps such as completedAt keep their current
         * values, so use completed when an end time must be recorded.
         */
        public Command in(State next, String code, String message) {
            return new Command(id, batchId, kind, source, requestedBy, agentRunId, signal, providerId,
                    path, value, timestamp, reason, policyId, next, code, message,
                    quality, createdAt, expiresAt, decidedBy, decidedAt, decisionReason,
                    dispatchedAt, completedAt, origin, approverRoles, reconciliation, notifyPlan, notifications, previous);
        }

        /**
         * Sets the deciding user, time and reason but keeps the state, so the transition itself
         * comes from in or completed.
         */
        public Command decided(UUID by, Instant at, String why) {
            return new Command(id, batchId, kind, source, requestedBy, agentRunId, signal, providerId,
                    path, value, timestamp, reason, policyId, state, code, message,
                    quality, createdAt, expiresAt, by, at, why, dispatchedAt,
                    completedAt, origin, approverRoles, reconciliation, notifyPlan, notifications, previous);
        }

        /**
         * Sets only dispatchedAt; the state is left as it was.
         */
        public Command dispatched(Instant at) {
            return new Command(id, batchId, kind, source, requestedBy, agentRunId, signal, providerId,
                    path, value, timestamp, reason, policyId, state, code, message, quality,
                    createdAt, expiresAt, decidedBy, decidedAt, decisionReason, at, completedAt,
                    origin, approverRoles, reconciliation, notifyPlan, notifications, previous);
        }

        /**
         * Sets state, code, message, quality and completedAt together. Memory's interrupt and
         * expire build their ended commands with it and pass a null quality.
         */
        public Command completed(State next, String code, String message, String quality, Instant at) {
            return new Command(id, batchId, kind, source, requestedBy, agentRunId, signal, providerId,
                    path, value, timestamp, reason, policyId, next, code, message, quality,
                    createdAt, expiresAt, decidedBy, decidedAt, decisionReason, dispatchedAt,
                    at, origin, approverRoles, reconciliation, notifyPlan, notifications, previous);
        }

        /** Records the internal origin and the roles allowed to approve the held command. */
        public Command originated(String module, Set<UUID> roles) {
            // Overwrites origin and approverRoles. The roles pass through the compact constructor,
            // so null or empty becomes an empty set.
            return new Command(id, batchId, kind, source, requestedBy, agentRunId, signal, providerId,
                    path, value, timestamp, reason, policyId, state, code, message, quality,
                    createdAt, expiresAt, decidedBy, decidedAt, decisionReason, dispatchedAt,
                    completedAt, module, roles, reconciliation, notifyPlan, notifications, previous);
        }

        /**
         * Fixes the code to "RECONCILED" and stores the reconciliation, while completedAt and
         * quality are kept from before.
         */
        public Command reconciled(State next, String message, Reconciliation by) {
            return new Command(id, batchId, kind, source, requestedBy, agentRunId, signal, providerId,
                    path, value, timestamp, reason, policyId, next, "RECONCILED", message, quality,
                    createdAt, expiresAt, decidedBy, decidedAt, decisionReason, dispatchedAt,
                    completedAt, origin, approverRoles, by, notifyPlan, notifications, previous);
        }

        /** Attaches the escalation plan. */
        public Command notifying(Notify plan) {
            // Replaces only the plan. The Postgres update does not write the notify column, so in
            // that store the plan reaches the row only through insert.
            return new Command(id, batchId, kind, source, requestedBy, agentRunId, signal, providerId,
                    path, value, timestamp, reason, policyId, state, code, message, quality,
                    createdAt, expiresAt, decidedBy, decidedAt, decisionReason, dispatchedAt,
                    completedAt, origin, approverRoles, reconciliation, plan, notifications, previous);
        }

        /**
         * Replaces the delivery ledger. Memory.update uses it to carry the stored ledger into the
         * incoming record.
         */
        public Command notified(List<Notification> next) {
            return new Command(id, batchId, kind, source, requestedBy, agentRunId, signal, providerId,
                    path, value, timestamp, reason, policyId, state, code, message, quality,
                    createdAt, expiresAt, decidedBy, decidedAt, decisionReason, dispatchedAt,
                    completedAt, origin, approverRoles, reconciliation, notifyPlan, next, previous);
        }

        @Override
        public String toString() {
            // Prints only id, kind, source and state, so value, path, reason and the nested
            // records stay out of the text.
            return "Command[" + id + ", " + kind + ", " + source + ", " + state + "]";
        }
    }

    /**
     * Filter and page request for list. Each null component turns its filter off, and limit is
     * used as given.
     */
    record Query(State state, Source source, UUID signal, UUID requestedBy, UUID agentRunId,
                 int limit, String cursor, String origin, String pathPrefix, UUID providerId) {
        public Query {
            // Normalizes the path prefix once, so both stores compare against the same form.
            pathPrefix = prefix(pathPrefix);
            // A blank origin is treated the same as no origin filter.
            if (origin != null && origin.isBlank()) origin = null;
        }

        /**
         * Shortcut without origin, path-prefix or provider filters.
         */
        public Query(State state, Source source, UUID signal, UUID requestedBy, UUID agentRunId,
                     int limit, String cursor) {
            this(state, source, signal, requestedBy, agentRunId, limit, cursor, null, null, null);
        }

        /** A copy of this query narrowed to one requester's commands. */
        public Query requestedBy(UUID requester) {
            // Keeps every other filter, the limit and the cursor, so a request can be restricted
            // to one user without rebuilding it.
            return new Query(state, source, signal, requester, agentRunId, limit, cursor,
                    origin, pathPrefix, providerId);
        }

        /**
         * Whether a path equals the prefix or lies beneath it in whole segments:
         * {@code Plant} does not match {@code PlantSpare}.
         */
        public boolean under(String path) {
            // No prefix matches every path, including a null one.
            if (pathPrefix == null) return true;
            if (path == null) return false;
            // Example with prefix "Plant/Area": "Plant/Area" and "Plant/Area/Pump" match, but
            // "Plant/AreaB" does not, because the remainder must start with a slash.
            return path.equals(pathPrefix) || path.startsWith(pathPrefix + "/");
        }

        /** Strips whitespace and surrounding slashes; an empty prefix means none. */
        private static String prefix(String text) {
            if (text == null) return null;
            // Example: " //Plant/Area/ " strips to "//Plant/Area/", loses its outer slashes and
            // becomes "Plant/Area". "/" and "   " both end empty and give null, and inner slashes
            // stay as they are.
            String value = text.strip();
            while (value.startsWith("/")) value = value.substring(1);
            while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
            return value.isEmpty() ? null : value;
        }
    }

    /** A newest-first page of commands and the cursor of the next page, if any. */
    record Page(List<Command> commands, String nextCursor) {
        public Page {
            // List.copyOf gives an immutable page and rejects null entries.
            commands = List.copyOf(commands);
        }
    }

    /** Stores a new command. */
    void insert(Command command);

    /** Stores several new commands. */
    default void insertAll(List<Command> commands) {
        // Inserts one by one, so a failure stops the loop and leaves the earlier commands stored.
        // Memory overrides this to check for duplicates first, and Postgres sends one batch.
        for (Command command : commands) insert(command);
    }

    /**
     * Persists a transition only when the stored command is currently in {@code expected}.
     */
    boolean update(Command command, State expected);

    /**
     * Fenced transitions for several commands against one expected state; the result mirrors the input order.
     */
    default boolean[] updateAll(List<Command> commands, State expected) {
        // out[n] answers for commands.get(n). Each element is fenced on its own, so some may
        // succeed while others fail.
        boolean[] out = new boolean[commands.size()];
        for (int n = 0; n < commands.size(); n++) out[n] = update(commands.get(n), expected);
        return out;
    }

    Optional<Command> get(UUID id);

    /**
     * Returns a newest-first page; the cursor of the previous page resumes after its last command.
     */
    Page list(Query query);

    /** Ends commands stranded in {@code DISPATCHING} as {@code INDETERMINATE}. */
    List<Command> interrupt(Instant at, String code, String message);

    /**
     * Ends pending approvals whose {@code expiresAt} has been reached.
     */
    List<Command> expire(Instant now);

    /**
     * Bounds the audit by age and count.
     * A command that is still {@code PENDING_APPROVAL} or {@code DISPATCHING} is never touched.
     */
    void prune(Instant olderThan, int keep);

    /**
     * Removes at most one batch and reports how many were removed; the default prunes everything and reports 0.
     */
    default int pruneSome(Instant olderThan, int keep, int batch) {
        // Falls back to a full prune and reports 0, so a caller that repeats pruneSome until it
        // returns 0 stops after this single pass.
        prune(olderThan, keep);
        return 0;
    }

    /** Pending commands that carry an escalation plan, oldest first. */
    List<Command> notifying(int limit);

    /** Commands with a notification still marked {@code SENDING}. */
    List<Command> sending();

    /** Ended commands still due their outcome notice, in {@code completed_at, id} order. */
    List<Command> outcomeNotices(Instant since, int limit);

    /**
     * Replaces the delivery ledger when the command is in {@code guard}, or whenever {@code guard} is null.
     */
    boolean notifications(UUID id, List<Notification> notifications, State guard);

    /** Whether a command has earned its outcome notice and has not yet received it. */
    static boolean needsOutcomeNotice(Command command, Instant since) {
        // Requires a plan whose outcomes name the command's current state. For example, a plan
        // with outcomes {EXPIRED} and a command in FAILED gives false.
        if (command.notifyPlan() == null || !command.notifyPlan().noticeOn(command.state())) return false;
        // A command with no completion time, or one completed before since, is out of scope.
        if (command.completedAt() == null || command.completedAt().isBefore(since)) return false;
        // Any ledger entry at OUTCOME_STAGE (0) counts, whatever its outcome. So an entry still
        // marked SENDING or FAILED also makes this return false.
        return command.notifications().stream().noneMatch(n -> n.stage() == OUTCOME_STAGE);
    }

    /** In-memory store. */
    static CommandStore memory() {
        // Each call returns a new, empty store; nothing is shared between instances.
        return new Memory();
    }

    /** Opaque cursor encoding a command's position in newest-first order. */
    static String cursor(Command command) {
        // The raw text is the Instant's ISO-8601 form, a bar and the UUID, base64url-encoded
        // without padding. position reverses it, and the marked command is the last one already
        // returned.
        String raw = command.createdAt() + "|" + command.id();
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    static Map.Entry<Instant, UUID> position(String cursor) {
        try {
            // Any decoding problem surfaces as a RuntimeException and becomes a Failure. For
            // example, text without a bar makes indexOf return -1, and substring(0, -1) then
            // throws.
            String raw = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8);
            int separator = raw.indexOf('|');
            // Splits at the first bar. Instant text contains no bar, so everything after it is the
            // UUID.
            return Map.entry(Instant.parse(raw.substring(0, separator)),
                    UUID.fromString(raw.substring(separator + 1)));
        } catch (RuntimeException ex) {
            // Callers see one Failure code for every malformed cursor, whether the base64, the
            // instant or the UUID is at fault.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "cursor is not valid");
        }
    }

    /**
     * Sorts ascending by createdAt, then by the id's string form, then reverses. The result is
     * newest first, with the larger id text first among equal times. Postgres list sorts by
     * created_at DESC, id::text DESC for the same order.
     */
    Comparator<Command> NEWEST = Comparator.comparing(Command::createdAt)
            .thenComparing(Command::id, Comparator.comparing(UUID::toString)).reversed();

    /**
     * Every public method is synchronized on the instance, so no call's read and write steps
     * interleave with another's. Records are immutable, so the commands a method returns are
     * snapshots.
     */
    final class Memory implements CommandStore {
        /**
         * Keyed by command id. Listings re-sort with NEWEST, while sending() returns commands in
         * the map's insertion order.
         */
        private final Map<UUID, Command> commands = new LinkedHashMap<>();

        @Override public synchronized void insert(Command command) {
            // putIfAbsent adds and detects a duplicate in one step. On a clash the stored command
            // stays and the call throws.
            if (commands.putIfAbsent(command.id(), command) != null) throw new IllegalStateException("Duplicate command " + command.id());
        }

        @Override public synchronized void insertAll(List<Command> all) {
            for (Command command : all) {
                // Every id is checked before the first put, so a clash with a stored command
                // leaves the map unchanged.
                if (commands.containsKey(command.id())) throw new IllegalStateException("Duplicate command " + command.id());
            }
            for (Command command : all) commands.put(command.id(), command);
        }

        /**
         * Synchronized here so the whole batch runs as one step against other callers. The nested
         * update calls re-enter the same lock.
         */
        @Override public synchronized boolean[] updateAll(List<Command> next, State expected) {
            boolean[] out = new boolean[next.size()];
            for (int n = 0; n < next.size(); n++) out[n] = update(next.get(n), expected);
            return out;
        }

        @Override public synchronized int pruneSome(Instant olderThan, int keep, int batch) {
            // Ranks every command, live ones included, so keep counts positions among all
            // commands. n is a command's index in newest-first order.
            List<Command> newest = commands.values().stream().sorted(NEWEST).toList();
            List<UUID> gone = new ArrayList<>();
            // Walks from the oldest end, so a batch removes the oldest eligible commands first.
            // Example: five ended commands, keep 3, batch 1, cutoff before all of them. Index 4
            // qualifies (4 >= 3) and is removed, the call returns 1, and the next call takes index
            // 3.
            for (int n = newest.size() - 1; n >= 0 && gone.size() < batch; n--) {
                Command command = newest.get(n);
                // A command is removed only when it has ended and is either beyond the keep-th
                // position or created before olderThan.
                if (command.state().ended() && (n >= keep || command.createdAt().isBefore(olderThan))) gone.add(command.id());
            }
            gone.forEach(commands::remove);
            return gone.size();
        }

        @Override public synchronized boolean update(Command command, State expected) {
            Command current = commands.get(command.id());
            // An unknown id or a state other than expected yields false and changes nothing. This
            // fence stops two callers from both moving a command out of the same state.
            if (current == null || current.state() != expected) return false;
            // A transition keeps the stored delivery ledger.
            commands.put(command.id(), command.notified(current.notifications()));
            return true;
        }

        /**
         * Oldest first, because NEWEST reversed sorts by ascending createdAt and id text. limit
         * caps the result after sorting.
         */
        @Override public synchronized List<Command> notifying(int limit) {
            return commands.values().stream()
                    .filter(c -> c.state() == State.PENDING_APPROVAL && c.notifyPlan() != null)
                    .sorted(NEWEST.reversed()).limit(limit).toList();
        }

        /**
         * Same rule as needsOutcomeNotice, ordered by completedAt and then id text. completedAt is
         * never null here, because needsOutcomeNotice rejects a null completion time.
         */
        @Override public synchronized List<Command> outcomeNotices(Instant since, int limit) {
            return commands.values().stream()
                    .filter(c -> CommandStore.needsOutcomeNotice(c, since))
                    .sorted(Comparator.comparing(Command::completedAt).thenComparing(c -> c.id().toString()))
                    .limit(limit).toList();
        }

        /**
         * Any entry still marked SENDING selects the command, whatever its state.
         */
        @Override public synchronized List<Command> sending() {
            return commands.values().stream()
                    .filter(c -> c.notifications().stream().anyMatch(n -> SENDING.equals(n.outcome())))
                    .toList();
        }

        /**
         * A null guard replaces the ledger in any state, while a non-null guard must equal the
         * current state. Only the ledger changes.
         */
        @Override public synchronized boolean notifications(UUID id, List<Notification> next, State guard) {
            Command current = commands.get(id);
            if (current == null || (guard != null && current.state() != guard)) return false;
            commands.put(id, current.notified(next));
            return true;
        }

        @Override public synchronized Optional<Command> get(UUID id) {
            return Optional.ofNullable(commands.get(id));
        }

        @Override public synchronized Page list(Query query) {
            // Each filter applies only when its query component is set. The path prefix goes
            // through Query.under, so null paths match only when no prefix is given.
            Predicate<Command> match = c ->
                    (query.state() == null || query.state() == c.state())
                            && (query.source() == null || query.source() == c.source())
                            && (query.signal() == null || query.signal().equals(c.signal()))
                            && (query.requestedBy() == null || query.requestedBy().equals(c.requestedBy()))
                            && (query.agentRunId() == null || query.agentRunId().equals(c.agentRunId()))
                            && (query.origin() == null || query.origin().equals(c.origin()))
                            && (query.providerId() == null || query.providerId().equals(c.providerId()))
                            && query.under(c.path());
            // The whole filtered set must be sorted before paging, because the cursor is a
            // position in this order.
            List<Command> sorted = commands.values().stream().filter(match).sorted(NEWEST).toList();
            int from = 0;
            if (query.cursor() != null) {
                // Skips commands at or before the cursor in newest-first order. The first command
                // after it starts the page, so a cursor whose command was pruned still resumes
                // correctly.
                Map.Entry<Instant, UUID> at = position(query.cursor());
                while (from < sorted.size() && !after(sorted.get(from), at)) from++;
            }
            // subList is a view of sorted, and the stream copy detaches it from that list.
            List<Command> page = sorted.subList(from, Math.min(sorted.size(), from + query.limit())).stream().toList();
            // Example: 25 matches, limit 10, no cursor. The page holds indices 0 to 9, more is
            // true and the cursor marks index 9. With limit 0 the page is empty and no cursor is
            // returned.
            boolean more = from + query.limit() < sorted.size();
            return new Page(page, more && !page.isEmpty() ? cursor(page.getLast()) : null);
        }

        private static boolean after(Command command, Map.Entry<Instant, UUID> at) {
            // True when command lies later in newest-first order than the cursor position: created
            // earlier, or created at the same time with a smaller id text. Example: at equal
            // times, an id starting "a" lies after a cursor id starting "b".
            int order = command.createdAt().compareTo(at.getKey());
            if (order != 0) return order < 0;
            return command.id().toString().compareTo(at.getValue().toString()) < 0;
        }

        @Override public synchronized List<Command> interrupt(Instant at, String code, String message) {
            List<Command> ended = new ArrayList<>();
            // Iterates a copy, so replacing entries in the map cannot disturb the loop.
            for (Command command : List.copyOf(commands.values())) {
                if (command.state() != State.DISPATCHING) continue;
                // Every DISPATCHING command ends INDETERMINATE with the given code and message.
                // completedAt is set to at and quality is cleared.
                Command next = command.completed(State.INDETERMINATE, code, message, null, at);
                commands.put(command.id(), next);
                ended.add(next);
            }
            return ended;
        }

        @Override public synchronized List<Command> expire(Instant now) {
            List<Command> ended = new ArrayList<>();
            for (Command command : List.copyOf(commands.values())) {
                // Only pending commands whose expiry is at or before now end. An expiresAt equal
                // to now counts as expired, as with the Postgres expires_at <= ?.
                if (command.state() != State.PENDING_APPROVAL || command.expiresAt().isAfter(now)) continue;
                // The code, message and completion time match the Postgres expire statement.
                Command next = command.completed(State.EXPIRED, "EXPIRED", "Not approved in time", null, now);
                commands.put(command.id(), next);
                ended.add(next);
            }
            return ended;
        }

        @Override public synchronized void prune(Instant olderThan, int keep) {
            // Ranks against a sorted copy, so removing from the map does not disturb the loop.
            // Unlike pruneSome, there is no batch limit.
            List<Command> newest = commands.values().stream().sorted(NEWEST).toList();
            for (int n = 0; n < newest.size(); n++) {
                Command command = newest.get(n);
                // Ranks are taken before any removal, so removing a command does not shift later
                // indices. Live commands keep their rank and count toward keep.
                if (command.state().ended() && (n >= keep || command.createdAt().isBefore(olderThan)))
                    commands.remove(command.id());
            }
        }
    }

    /**
     * Stores each command as one ih_command row and reaches the database only through run, which
     * creates the schema on first use.
     */
    final class Postgres implements CommandStore {
        /**
         * Executed in list order on first use. Every statement is IF NOT EXISTS, so repeats leave
         * an existing table as it is, and the ALTERs give a table made by the first statement the
         * remaining columns.
         */
        static final List<String> SCHEMA = List.of(
                """
                CREATE TABLE IF NOT EXISTS ih_command (
                  id uuid PRIMARY KEY, batch_id uuid NOT NULL, kind text NOT NULL,
                  source text NOT NULL, requested_by uuid NOT NULL, agent_run_id uuid,
                  signal_id uuid NOT NULL, provider_id uuid, path text, value text NOT NULL,
                  value_time timestamptz, reason text, policy_id uuid, state text NOT NULL,
                  code text, message text, quality text, created_at timestamptz NOT NULL,
                  expires_at timestamptz NOT NULL, decided_by uuid, decided_at timestamptz,
                  decision_reason text, dispatched_at timestamptz, completed_at timestamptz)""",
                "CREATE INDEX IF NOT EXISTS ih_command_created ON ih_command(created_at, id)",
                "CREATE INDEX IF NOT EXISTS ih_command_state ON ih_command(state, expires_at)",
                "CREATE INDEX IF NOT EXISTS ih_command_requester ON ih_command(requested_by, created_at)",
                "CREATE INDEX IF NOT EXISTS ih_command_run ON ih_command(agent_run_id)",
                "ALTER TABLE ih_command ADD COLUMN IF NOT EXISTS origin text, "
                        + "ADD COLUMN IF NOT EXISTS approver_roles text, "
                        + "ADD COLUMN IF NOT EXISTS reconciled_by uuid, "
                        + "ADD COLUMN IF NOT EXISTS reconciled_at timestamptz, "
                        + "ADD COLUMN IF NOT EXISTS reconcile_reason text, "
                        + "ADD COLUMN IF NOT EXISTS observed_value text, "
                        + "ADD COLUMN IF NOT EXISTS observed_quality text, "
                        + "ADD COLUMN IF NOT EXISTS observed_time timestamptz",
                // The escalation plan and the delivery ledger are stored as JSON text.
                "ALTER TABLE ih_command ADD COLUMN IF NOT EXISTS notify text, "
                        + "ADD COLUMN IF NOT EXISTS notifications text",
                "ALTER TABLE ih_command ADD COLUMN IF NOT EXISTS previous text");

        /**
         * Column order that {@code bind} and {@code decode} follow by index.
         */
        static final String COLUMNS = "id,batch_id,kind,source,requested_by,agent_run_id,signal_id,"
                + "provider_id,path,value,value_time,reason,policy_id,state,code,message,quality,"
                + "created_at,expires_at,decided_by,decided_at,decision_reason,dispatched_at,completed_at,"
                + "origin,approver_roles,reconciled_by,reconciled_at,reconcile_reason,"
                + "observed_value,observed_quality,observed_time,notify,notifications,previous";

        /**
         * Supplies the connection for every call.
         */
        private final DataSource source;
        /**
         * Becomes true once the schema statements succeed. If they throw, it stays false and the
         * next call tries them again.
         */
        private final AtomicBoolean ensured = new AtomicBoolean();

        public Postgres(DataSource source) { this.source = Objects.requireNonNull(source); }

        /**
         * Runs the schema batch before the first piece of work, then the work itself. Both calls
         * pass the same two false flags to PostgresResourceStore.run.
         */
        private <T> T run(PostgresResourceStore.Work<T> work) {
            if (!ensured.get()) {
                PostgresResourceStore.run(source, c -> {
                    try (Statement s = c.createStatement()) {
                        // Statements run one by one in SCHEMA order, because the later ALTERs need
                        // the table from the first.
                        for (String statement : SCHEMA) s.execute(statement);
                    }
                    return null;
                }, false, false);
                ensured.set(true);
            }
            return PostgresResourceStore.run(source, work, false, false);
        }

        /**
         * A repeated id violates the primary key, so executeUpdate fails instead of overwriting
         * the stored row.
         */
        @Override public void insert(Command command) {
            run(c -> {
                try (PreparedStatement s = c.prepareStatement(INSERT)) {
                    bind(s, command);
                    s.executeUpdate();
                }
                return null;
            });
        }

        @Override public void insertAll(List<Command> commands) {
            // An empty list returns without opening a connection or creating the schema.
            if (commands.isEmpty()) return;
            run(c -> {
                try (PreparedStatement s = c.prepareStatement(INSERT)) {
                    // All commands go into one batch on one prepared statement and are sent
                    // together by executeBatch.
                    for (Command command : commands) { bind(s, command); s.addBatch(); }
                    s.executeBatch();
                }
                return null;
            });
        }

        /**
         * Thirty-five placeholders, one per name in COLUMNS. Adding a column means changing
         * COLUMNS, this list, bind and decode together.
         */
        private static final String INSERT = "INSERT INTO ih_command(" + COLUMNS + ") "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        /**
         * Parameter n is the n-th name in COLUMNS. Nullable UUID columns pass Types.OTHER so a
         * null still carries a declared type, while id, batch, requester and signal are non-null
         * by the Command constructor.
         */
        private static void bind(PreparedStatement s, Command c) throws SQLException {
            s.setObject(1, c.id()); s.setObject(2, c.batchId()); s.setString(3, c.kind().name());
            s.setString(4, c.source().name()); s.setObject(5, c.requestedBy());
            s.setObject(6, c.agentRunId(), Types.OTHER); s.setObject(7, c.signal());
            s.setObject(8, c.providerId(), Types.OTHER); s.setString(9, c.path()); s.setString(10, c.value());
            // timestamp() passes null through, so unset times become SQL NULL. createdAt and
            // expiresAt use Timestamp.from directly because the constructor requires them.
            s.setTimestamp(11, timestamp(c.timestamp())); s.setString(12, c.reason()); s.setObject(13, c.policyId(), Types.OTHER);
            s.setString(14, c.state().name()); s.setString(15, c.code()); s.setString(16, c.message());
            s.setString(17, c.quality()); s.setTimestamp(18, Timestamp.from(c.createdAt()));
            s.setTimestamp(19, Timestamp.from(c.expiresAt())); s.setObject(20, c.decidedBy(), Types.OTHER);
            s.setTimestamp(21, timestamp(c.decidedAt())); s.setString(22, c.decisionReason());
            s.setTimestamp(23, timestamp(c.dispatchedAt())); s.setTimestamp(24, timestamp(c.completedAt()));
            // Roles are stored as sorted, comma-joined UUID text, or NULL when there are none.
            s.setString(25, c.origin()); s.setString(26, roles(c.approverRoles()));
            // Parameters 27 to 32 hold the reconciliation and its observation. The plan, ledger
            // and previous value follow at 33 to 35.
            bindReconciliation(s, 27, c.reconciliation());
            // CommandNotices turns the plan and the ledger into JSON text for their two text
            // columns.
            s.setString(33, CommandNotices.json(c.notifyPlan()));
            s.setString(34, CommandNotices.json(c.notifications()));
            s.setString(35, c.previous());
        }

        /**
         * Fills six consecutive parameters starting at at: reconciler, time, reason, observed
         * value, observed quality and observed time. A null reconciliation nulls all six, and a
         * null observation nulls the last three.
         */
        private static void bindReconciliation(PreparedStatement s, int at, Reconciliation r)
                throws SQLException {
            Observed observed = r == null ? null : r.observed();
            s.setObject(at, r == null ? null : r.by(), Types.OTHER);
            s.setTimestamp(at + 1, r == null ? null : Timestamp.from(r.at()));
            s.setString(at + 2, r == null ? null : r.reason());
            s.setString(at + 3, observed == null ? null : observed.value());
            s.setString(at + 4, observed == null ? null : observed.quality());
            s.setTimestamp(at + 5, observed == null ? null : timestamp(observed.time()));
        }

        /**
         * Sorting makes the text independent of the set's iteration order, so the same roles
         * always produce the same column value.
         */
        static String roles(Set<UUID> roles) {
            return roles == null || roles.isEmpty() ? null
                    : String.join(",", roles.stream().map(UUID::toString).sorted().toList());
        }

        /**
         * Reverse of the writer. Blank or NULL gives an empty set, each comma part is stripped and
         * parsed, and a malformed id makes UUID.fromString throw IllegalArgumentException.
         */
        static Set<UUID> roles(String text) {
            if (text == null || text.isBlank()) return Set.of();
            Set<UUID> roles = new LinkedHashSet<>();
            for (String part : text.split(",")) roles.add(UUID.fromString(part.strip()));
            return Set.copyOf(roles);
        }

        /**
         * Writes only the state, decision, dispatch, completion and reconciliation columns, so
         * origin, roles, plan, ledger and previous stay as stored. The WHERE clause on id and
         * expected state is the fence, and true means exactly one row changed.
         */
        @Override public boolean update(Command next, State expected) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement("UPDATE ih_command SET state=?, code=?, "
                        + "message=?, quality=?, decided_by=?, decided_at=?, decision_reason=?, dispatched_at=?, "
                        + "completed_at=?, reconciled_by=?, reconciled_at=?, reconcile_reason=?, observed_value=?, "
                        + "observed_quality=?, observed_time=? WHERE id=? AND state=?")) {
                    // Parameters 1 to 15 follow the SET list, with 10 to 15 from
                    // bindReconciliation. The id goes at 16 and the expected state at 17.
                    s.setString(1, next.state().name()); s.setString(2, next.code()); s.setString(3, next.message());
                    s.setString(4, next.quality()); s.setObject(5, next.decidedBy(), Types.OTHER);
                    s.setTimestamp(6, timestamp(next.decidedAt())); s.setString(7, next.decisionReason());
                    s.setTimestamp(8, timestamp(next.dispatchedAt())); s.setTimestamp(9, timestamp(next.completedAt()));
                    bindReconciliation(s, 10, next.reconciliation());
                    s.setObject(16, next.id()); s.setString(17, expected.name());
                    return s.executeUpdate() == 1;
                }
            });
        }

        @Override public boolean[] updateAll(List<Command> next, State expected) {
            // An empty input returns an empty array without touching the database.
            if (next.isEmpty()) return new boolean[0];
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement("UPDATE ih_command SET state=?, code=?, "
                        + "message=?, quality=?, decided_by=?, decided_at=?, decision_reason=?, dispatched_at=?, "
                        + "completed_at=?, reconciled_by=?, reconciled_at=?, reconcile_reason=?, observed_value=?, "
                        + "observed_quality=?, observed_time=? WHERE id=? AND state=?")) {
                    // Binds each command the same way as update, one batch entry per command, so
                    // the count array lines up with the input.
                    for (Command command : next) {
                        s.setString(1, command.state().name()); s.setString(2, command.code());
                        s.setString(3, command.message()); s.setString(4, command.quality());
                        s.setObject(5, command.decidedBy(), Types.OTHER); s.setTimestamp(6, timestamp(command.decidedAt()));
                        s.setString(7, command.decisionReason()); s.setTimestamp(8, timestamp(command.dispatchedAt()));
                        s.setTimestamp(9, timestamp(command.completedAt()));
                        bindReconciliation(s, 10, command.reconciliation());
                        s.setObject(16, command.id()); s.setString(17, expected.name());
                        s.addBatch();
                    }
                    int[] counts = s.executeBatch();
                    boolean[] out = new boolean[next.size()];
                    // A count of 1 means that command's fence held. 0 means the row was missing or
                    // no longer in expected.
                    for (int n = 0; n < out.length; n++) out[n] = counts[n] == 1;
                    return out;
                }
            });
        }

        /**
         * Returns empty when no row has the id.
         */
        @Override public Optional<Command> get(UUID id) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement("SELECT " + COLUMNS
                        + " FROM ih_command WHERE id=?")) {
                    s.setObject(1, id);
                    try (ResultSet r = s.executeQuery()) {
                        return r.next() ? Optional.of(decode(r)) : Optional.empty();
                    }
                }
            });
        }

        /**
         * Pushes the filters, cursor and limit into one query. Each optional filter is written as
         * "? IS NULL OR column = ?", so its value is bound twice.
         */
        @Override public Page list(Query query) {
            // The cursor compares created_at and the id text, the same order the in-memory store uses.
            Map.Entry<Instant, UUID> at = query.cursor() == null ? null : position(query.cursor());
            List<Command> rows = run(c -> {
                try (PreparedStatement s = c.prepareStatement("SELECT " + COLUMNS + " FROM ih_command "
                        + "WHERE (?::text IS NULL OR state=?::text) AND (?::text IS NULL OR source=?::text) "
                        + "AND (?::uuid IS NULL OR signal_id=?::uuid) "
                        + "AND (?::uuid IS NULL OR requested_by=?::uuid) "
                        + "AND (?::uuid IS NULL OR agent_run_id=?::uuid) "
                        + "AND (?::text IS NULL OR origin=?::text) "
                        + "AND (?::uuid IS NULL OR provider_id=?::uuid) "
                        + "AND (?::text IS NULL OR path=?::text OR left(path, length(?::text) + 1) = ?::text || '/') "
                        + "AND (?::timestamptz IS NULL OR (created_at, id::text) < (?::timestamptz, ?::text)) "
                        + "ORDER BY created_at DESC, id::text DESC LIMIT ?")) {
                    // A null state or source binds NULL to both of its slots, which turns that
                    // filter off.
                    s.setString(1, name(query.state())); s.setString(2, name(query.state()));
                    s.setString(3, name(query.source())); s.setString(4, name(query.source()));
                    s.setObject(5, query.signal(), Types.OTHER); s.setObject(6, query.signal(), Types.OTHER);
                    s.setObject(7, query.requestedBy(), Types.OTHER); s.setObject(8, query.requestedBy(), Types.OTHER);
                    s.setObject(9, query.agentRunId(), Types.OTHER); s.setObject(10, query.agentRunId(), Types.OTHER);
                    s.setString(11, query.origin()); s.setString(12, query.origin());
                    s.setObject(13, query.providerId(), Types.OTHER);
                    s.setObject(14, query.providerId(), Types.OTHER);
                    // The path prefix matches whole segments without LIKE, so '_' and '%' in names are literal.
                    for (int n = 15; n <= 18; n++) s.setString(n, query.pathPrefix());
                    // The cursor time fills both timestamp slots and its id text fills the last
                    // one. The row comparison (created_at, id::text) < (time, text) keeps only
                    // rows after the cursor in newest-first order.
                    s.setTimestamp(19, at == null ? null : Timestamp.from(at.getKey()));
                    s.setTimestamp(20, at == null ? null : Timestamp.from(at.getKey()));
                    s.setString(21, at == null ? null : at.getValue().toString());
                    // One extra row reveals whether another page exists without counting. For
                    // example, limit 20 asks for 21 rows.
                    s.setInt(22, query.limit() + 1);
                    return decodeAll(s);
                }
            });
            // With 21 rows for a limit of 20, more is true, the page is the first 20 and the
            // cursor marks the twentieth. With 20 or fewer rows there is no next cursor.
            boolean more = rows.size() > query.limit();
            List<Command> page = more ? rows.subList(0, query.limit()) : rows;
            return new Page(page, more ? cursor(page.getLast()) : null);
        }

        /**
         * One UPDATE ends every DISPATCHING row as INDETERMINATE. RETURNING hands back the updated
         * rows, which are decoded like a SELECT result.
         */
        @Override public List<Command> interrupt(Instant at, String code, String message) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement("UPDATE ih_command SET state='INDETERMINATE', "
                        + "code=?, message=?, completed_at=? WHERE state='DISPATCHING' RETURNING " + COLUMNS)) {
                    s.setString(1, code); s.setString(2, message); s.setTimestamp(3, Timestamp.from(at));
                    return decodeAll(s);
                }
            });
        }

        /**
         * Expires and returns pending rows in one statement. now fills both completed_at and the
         * expiry bound, so an expires_at equal to now counts as expired.
         */
        @Override public List<Command> expire(Instant now) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement("UPDATE ih_command SET state='EXPIRED', "
                        + "code='EXPIRED', message='Not approved in time', completed_at=? "
                        + "WHERE state='PENDING_APPROVAL' AND expires_at <= ? RETURNING " + COLUMNS)) {
                    s.setTimestamp(1, Timestamp.from(now)); s.setTimestamp(2, Timestamp.from(now));
                    return decodeAll(s);
                }
            });
        }

        /**
         * Deletes ended rows that are older than olderThan or outside the keep newest rows. Live
         * rows are never deleted, yet they still occupy places in the keep subquery.
         */
        @Override public void prune(Instant olderThan, int keep) {
            run(c -> {
                try (PreparedStatement s = c.prepareStatement("DELETE FROM ih_command "
                        + "WHERE state NOT IN ('PENDING_APPROVAL', 'DISPATCHING') "
                        + "AND (created_at < ? OR id NOT IN "
                        + "(SELECT id FROM ih_command ORDER BY created_at DESC, id LIMIT ?))")) {
                    // keep binds the subquery's LIMIT, so keep 0 leaves the id set empty and every
                    // ended row qualifies.
                    s.setTimestamp(1, Timestamp.from(olderThan)); s.setInt(2, keep); s.executeUpdate();
                }
                return null;
            });
        }

        /**
         * Deletes at most batch rows, oldest first by created_at and id, and returns how many were
         * removed, so a caller can repeat until 0.
         */
        @Override public int pruneSome(Instant olderThan, int keep, int batch) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement("DELETE FROM ih_command WHERE id IN "
                        + "(SELECT id FROM ih_command WHERE state NOT IN ('PENDING_APPROVAL', 'DISPATCHING') "
                        + "AND (created_at < ? OR created_at < "
                        + "(SELECT created_at FROM ih_command ORDER BY created_at DESC, id DESC OFFSET ? LIMIT 1)) "
                        + "ORDER BY created_at, id LIMIT ?)")) {
                    // A row qualifies when it has ended and was created either before olderThan or
                    // strictly before the keep-th newest row. When fewer than keep rows exist, the
                    // subquery yields NULL and only the age test applies.
                    s.setTimestamp(1, Timestamp.from(olderThan));
                    // The creation time of the keep-th newest row bounds what is kept.
                    s.setInt(2, Math.max(0, keep - 1));
                    // Example: keep 100000 gives OFFSET 99999, the 100000th newest row. Math.max
                    // keeps the offset at 0 for keep 0, since Postgres rejects a negative OFFSET,
                    // and batch caps the inner LIMIT.
                    s.setInt(3, batch);
                    return s.executeUpdate();
                }
            });
        }

        /**
         * Pending rows with a stored plan, oldest first, at most limit of them.
         */
        @Override public List<Command> notifying(int limit) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement("SELECT " + COLUMNS + " FROM ih_command "
                        + "WHERE state='PENDING_APPROVAL' AND notify IS NOT NULL "
                        + "ORDER BY created_at, id LIMIT ?")) {
                    s.setInt(1, limit);
                    return decodeAll(s);
                }
            });
        }

        /**
         * Text matching on the plan and ledger JSON narrows the candidates. The state list equals
         * NOTICE_STATES.
         */
        @Override public List<Command> outcomeNotices(Instant since, int limit) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement("SELECT " + COLUMNS + " FROM ih_command "
                        + "WHERE state IN ('INDETERMINATE','EXPIRED','FAILED','REJECTED') "
                        + "AND completed_at >= ? AND notify LIKE '%\"outcomes\":{%' "
                        + "AND strpos(notify, '\"' || state || '\"') > 0 "
                        + "AND (notifications IS NULL OR notifications NOT LIKE '%\"stage\":0,%') "
                        + "ORDER BY completed_at, id LIMIT ?")) {
                    // since bounds completed_at from below, as in needsOutcomeNotice.
                    s.setTimestamp(1, Timestamp.from(since)); s.setInt(2, limit);
                    // SQL narrows the rows; needsOutcomeNotice makes the final decision.
                    return decodeAll(s).stream().filter(cmd -> needsOutcomeNotice(cmd, since)).toList();
                }
            });
        }

        /**
         * Selects rows whose ledger text contains an outcome of SENDING. SENDING is a fixed
         * constant, so the pattern is the same on every call.
         */
        @Override public List<Command> sending() {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement("SELECT " + COLUMNS + " FROM ih_command "
                        + "WHERE notifications LIKE '%\"outcome\":\"" + SENDING + "\"%'")) {
                    return decodeAll(s);
                }
            });
        }

        /**
         * A null guard makes both guard slots NULL, so the update applies in any state. True means
         * exactly one row was rewritten.
         */
        @Override public boolean notifications(UUID id, List<Notification> next, State guard) {
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement("UPDATE ih_command SET notifications=? "
                        + "WHERE id=? AND (?::text IS NULL OR state=?::text)")) {
                    s.setString(1, CommandNotices.json(next)); s.setObject(2, id);
                    s.setString(3, name(guard)); s.setString(4, name(guard));
                    return s.executeUpdate() == 1;
                }
            });
        }

        /**
         * Returns an immutable list and closes the result set even when decode throws.
         */
        private static List<Command> decodeAll(PreparedStatement s) throws SQLException {
            List<Command> out = new ArrayList<>();
            try (ResultSet r = s.executeQuery()) { while (r.next()) out.add(decode(r)); }
            return List.copyOf(out);
        }

        /**
         * name, timestamp and instant pass null through, so optional values map to and from SQL
         * NULL.
         */
        private static String name(Enum<?> value) { return value == null ? null : value.name(); }

        private static Timestamp timestamp(Instant value) { return value == null ? null : Timestamp.from(value); }

        private static Instant instant(Timestamp value) { return value == null ? null : value.toInstant(); }

        /**
         * Reads columns by position in COLUMNS order. created_at and expires_at are NOT NULL in
         * the schema, so they convert without a null check, and an unknown kind, source or state
         * text makes valueOf throw.
         */
        private static Command decode(ResultSet r) throws SQLException {
            return new Command(r.getObject(1, UUID.class), r.getObject(2, UUID.class), Kind.valueOf(r.getString(3)),
                    Source.valueOf(r.getString(4)), r.getObject(5, UUID.class), r.getObject(6, UUID.class),
                    r.getObject(7, UUID.class), r.getObject(8, UUID.class), r.getString(9), r.getString(10),
                    instant(r.getTimestamp(11)), r.getString(12), r.getObject(13, UUID.class),
                    State.valueOf(r.getString(14)), r.getString(15), r.getString(16), r.getString(17),
                    r.getTimestamp(18).toInstant(), r.getTimestamp(19).toInstant(), r.getObject(20, UUID.class),
                    instant(r.getTimestamp(21)), r.getString(22), instant(r.getTimestamp(23)),
                    instant(r.getTimestamp(24)), r.getString(25), roles(r.getString(26)),
                    reconciliation(r), CommandNotices.plan(r.getString(33)),
                    CommandNotices.notifications(r.getString(34)), r.getString(35));
        }

        /**
         * A row counts as reconciled only when reconciled_by is set. An observation is rebuilt
         * only when observed_value is set, matching how bindReconciliation wrote them.
         */
        private static Reconciliation reconciliation(ResultSet r) throws SQLException {
            UUID by = r.getObject(27, UUID.class);
            if (by == null) return null;
            String value = r.getString(30);
            Observed observed = value == null ? null : new Observed(value, r.getString(31),
                    instant(r.getTimestamp(32)));
            // reconciled_at is read without a null check; bindReconciliation always writes it
            // together with reconciled_by.
            return new Reconciliation(by, r.getTimestamp(28).toInstant(), r.getString(29), observed);
        }
    }
}
