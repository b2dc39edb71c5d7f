/*
 * Keeps a durable record of agent work: runs, the ordered steps of each run, and the proposals
 * that work produced, behind one interface with an in-memory and a PostgreSQL implementation.
 * Records are immutable, so a caller changes one by building a copy with counted, ended or decided
 * and passing it to updateRun or updateProposal. insertRun must come before appendStep and
 * updateRun for the same id, because both implementations drop or reject work for a run they do
 * not hold. The two listing methods share null-means-any filters with newest-first ordering. prune
 * and interrupt act on every stored run at once.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.sql.DataSource;

/**
 * Durable record of agent work: one {@link Run run} per agent instruction, the ordered
 * {@link Step steps} of that run (model turns and tool calls, with arguments, results and the
 * model's thought), and the {@link Proposal proposals} the work produced together with their
 * decision.
 *
 * <p>Postgres for production ({@link Postgres}), in memory for tests ({@link Memory}).
 */
public interface AgentStore {

    /** The agent that performed a run. */
    enum Agent { PIPELINE, MODELING }

    /** A run's lifecycle: {@code RUNNING} until the work ends. */
    enum RunState {
        /** Work is in progress. Not terminal. */
        RUNNING,
        /** The agent ended with a saved proposal. */
        PROPOSED,
        /** The agent ended without a proposal. */
        FINISHED,
        /** The run failed. */
        FAILED,
        /** The run was cancelled. */
        CANCELLED;

        /** Whether this state ends the run. {@code RUNNING} is the single non-terminal state. */
        public boolean ended() { return this != RUNNING; }
    }

    /** What a step was. */
    enum StepKind {
        /** One model turn. */
        MODEL,
        /** One tool the agent called. */
        TOOL,
        /** The proposal the agent ended with. */
        PROPOSAL
    }

    /**
     * How a step ended. {@code INDETERMINATE} means the caller could not see the outcome; its
     * work may have taken effect.
     */
    enum Outcome { OK, ERROR, REFUSED, INDETERMINATE }

    /** What the agent proposed. */
    enum ProposalKind { PIPELINE, MODEL }

    /** Where a proposal came from. */
    enum Source { AGENT, MCP }

    /** The proposal's decision. */
    enum ProposalState {
        /** Stored; not yet decided. */
        PENDING,
        /** Applied and accepted. The outcome is in {@link Proposal#result()}. */
        APPLIED,
        /** Rejected; never applied. */
        REJECTED,
        /** Applied and refused. */
        FAILED,
        /** Applied without a visible answer; the work may have happened. */
        INDETERMINATE
    }

    /** One agent instruction and its outcome summary. */
    record Run(
            UUID id,
            Agent agent,
            /** The instructing user. */
            UUID user,
            String prompt,
            /** The context the agent was given. */
            String context,
            RunState state,
            /** Stable code describing how the run ended, if any. */
            String code,
            /** Human text describing how the run ended, if any. */
            String message,
            /** Steps recorded, so the run remains countable without reading the trace. */
            int steps,
            /** Tokens counted for the run. */
            long tokens,
            Instant startedAt,
            /** When the run reached a terminal state; null while it runs. */
            Instant endedAt,
            /** The proposal this run saved, if any. */
            UUID proposalId
    ) {
        /**
         * Only identity, agent, user, prompt, context, state and start time are required; code,
         * message, endedAt and proposalId may be null, and steps and tokens are not range-checked.
         */
        public Run {
            Objects.requireNonNull(id);
            Objects.requireNonNull(agent);
            Objects.requireNonNull(user);
            Objects.requireNonNull(prompt);
            Objects.requireNonNull(context);
            Objects.requireNonNull(state);
            Objects.requireNonNull(startedAt);
        }

        /**
         * Returns a copy with the step and token counts replaced, leaving the state and ending
         * fields untouched, so it can be used on a run that is still going.
         */
        public Run counted(int steps, long tokens) {
            return new Run(id, agent, user, prompt, context, state, code, message, steps, tokens,
                    startedAt, endedAt, proposalId);
        }

        /**
         * Returns a copy with state, code, message, end time and proposal id all replaced
         * together; passing null for proposalId clears it, and the counts carried by this record
         * are kept.
         */
        public Run ended(RunState state, String code, String message, Instant at, UUID proposalId) {
            return new Run(id, agent, user, prompt, context, state, code, message, steps, tokens,
                    startedAt, at, proposalId);
        }

        /** Identity only. {@link #equals} compares the whole record. */
        @Override public String toString() { return "Run[" + id + ", " + agent + ", " + state + "]"; }
    }

    /** One recorded step of a run. */
    record Step(
            int index,
            StepKind kind,
            Instant startedAt,
            long durationMs,
            Outcome outcome,
            /** The tool's name, if any. */
            String tool,
            /** The tool's arguments, if any. */
            String arguments,
            /** A tool's result, a model's text, or a failure's message. */
            String result,
            /** The model's reasoning, if any. */
            String thought,
            /** Tokens attributed to this step; null when not reported. */
            Long inputTokens,
            Long outputTokens
    ) {
        /**
         * Only kind, start time and outcome are required; the text fields and both token counts
         * may be null, and encode omits those that are.
         */
        public Step {
            Objects.requireNonNull(kind);
            Objects.requireNonNull(startedAt);
            Objects.requireNonNull(outcome);
        }

        /**
         * Leaves out arguments, result and thought, which can be long.
         */
        @Override public String toString() { return "Step[" + index + ", " + kind + ", " + outcome + "]"; }
    }

    /** One proposal with its decision. */
    record Proposal(
            UUID id,
            ProposalKind kind,
            Source source,
            /** The run that produced it, if there was one. */
            UUID runId,
            /** The saving user. */
            UUID createdBy,
            Instant createdAt,
            ProposalState state,
            /** The stated intent. Never null, may be empty. */
            String summary,
            /** The proposed definition, stored verbatim. */
            String payload,
            /** Validation findings. */
            String validation,
            /** The outcome of an applied proposal; null otherwise. */
            String result
    ) {
        /**
         * A null summary is stored as the empty string, which is what makes the summary column's
         * NOT NULL constraint hold for any caller; runId and result stay nullable.
         */
        public Proposal {
            Objects.requireNonNull(id);
            Objects.requireNonNull(kind);
            Objects.requireNonNull(source);
            Objects.requireNonNull(createdBy);
            Objects.requireNonNull(createdAt);
            Objects.requireNonNull(state);
            Objects.requireNonNull(payload);
            Objects.requireNonNull(validation);
            if (summary == null) { summary = ""; }
        }

        /**
         * Returns a copy that replaces only state, validation and result, matching the three
         * columns updateProposal writes; validation must still be non-null.
         */
        public Proposal decided(ProposalState state, String validation, String result) {
            return new Proposal(id, kind, source, runId, createdBy, createdAt, state, summary,
                    payload, validation, result);
        }

        /** Identity only; the payload is not echoed. {@link #equals} compares the whole record. */
        @Override public String toString() { return "Proposal[" + id + ", " + kind + ", " + state + "]"; }
    }

    /** A run listing filter. Null criteria match everything; {@code limit} bounds the result. */
    record RunQuery(UUID user, Agent agent, RunState state, int limit) {}

    /** A proposal listing filter. Null criteria match everything; {@code limit} bounds the result. */
    record ProposalQuery(UUID user, ProposalKind kind, ProposalState state, int limit) {}

    /**
     * Stores a new run; the in-memory store also starts its trace as an empty list, and a second
     * insert with the same id replaces the run and empties that trace.
     */
    void insertRun(Run run);

    /** Rewrites the run's mutable fields; unknown runs are ignored. */
    void updateRun(Run run);

    /** Appends a step to the run's trace. */
    void appendStep(UUID runId, Step step);

    /**
     * Empty when no run has the id.
     */
    Optional<Run> run(UUID id);

    /** The run's trace, in recording order. Empty when unknown. */
    List<Step> steps(UUID runId);

    /** Runs, most recent first. */
    List<Run> runs(RunQuery query);

    /**
     * Marks every run still {@code RUNNING} as {@code FAILED} with the given code and message.
     * Returns the runs that were interrupted.
     */
    List<Run> interrupt(Instant at, String code, String message);

    /**
     * Drops ended runs beyond the newest {@code keep} or started before {@code before}.
     * Running runs are never pruned.
     */
    void prune(Instant before, int keep);

    /** Stores a new proposal. */
    void insertProposal(Proposal proposal);

    /** Rewrites the decision: state, validation, result. */
    void updateProposal(Proposal proposal);

    /**
     * Empty when no proposal has the id.
     */
    Optional<Proposal> proposal(UUID id);

    /** Proposals, most recent first. */
    List<Proposal> proposals(ProposalQuery query);

    /** A store that records nothing durably. */
    static AgentStore memory() { return new Memory(); }

    /** In-memory store for tests and non-persistent development. */
    final class Memory implements AgentStore {
        /**
         * Runs by id. The linked map keeps insertion order, which decides the order of runs that
         * started at the same instant after the stable sort in runs and prune.
         */
        private final Map<UUID, Run> runs = new LinkedHashMap<>();
        /**
         * One trace per run id, created by insertRun and removed with the run by prune; appendStep
         * drops steps for ids missing here.
         */
        private final Map<UUID, List<Step>> steps = new LinkedHashMap<>();
        /**
         * Proposals by id. prune never touches this map, so a proposal outlives its run.
         */
        private final Map<UUID, Proposal> proposals = new LinkedHashMap<>();

        /**
         * Every method is synchronized on the store, so the three maps always change together and
         * are read consistently.
         */
        @Override public synchronized void insertRun(Run run) {
            runs.put(run.id(), run);
            steps.put(run.id(), new ArrayList<>());
        }

        /**
         * Replaces the whole record, not just the mutable fields; only ids already present are
         * written.
         */
        @Override public synchronized void updateRun(Run run) {
            if (runs.containsKey(run.id())) { runs.put(run.id(), run); }
        }

        /**
         * A step for an unknown or pruned run is dropped silently. The step is added in call order
         * whatever its index, and steps returns that order.
         */
        @Override public synchronized void appendStep(UUID runId, Step step) {
            var list = steps.get(runId);
            if (list != null) { list.add(step); }
        }

        @Override public synchronized Optional<Run> run(UUID id) { return Optional.ofNullable(runs.get(id)); }

        /**
         * Returns a snapshot, so later appends do not show through to the caller and the caller
         * cannot change the stored trace.
         */
        @Override public synchronized List<Step> steps(UUID runId) {
            return List.copyOf(steps.getOrDefault(runId, List.of()));
        }

        /**
         * Null criteria match everything. Example: a query with user U, agent null and state
         * RUNNING returns U's running runs of either agent, newest first. A limit of zero yields
         * an empty list.
         */
        @Override public synchronized List<Run> runs(RunQuery query) {
            Predicate<Run> match = r -> (query.user() == null || query.user().equals(r.user()))
                    && (query.agent() == null || query.agent() == r.agent())
                    && (query.state() == null || query.state() == r.state());
            return runs.values().stream().filter(match)
                    .sorted(Comparator.comparing(Run::startedAt).reversed())
                    .limit(query.limit()).toList();
        }

        /**
         * Every RUNNING run becomes FAILED with the given code, message and end time. The copy
         * keeps the run's proposalId. The result lists the updated copies in insertion order.
         */
        @Override public synchronized List<Run> interrupt(Instant at, String code, String message) {
            var ended = new ArrayList<Run>();
            // Iterates a snapshot of the values so each run can be put back into the map inside
            // the loop.
            for (var run : List.copyOf(runs.values())) {
                if (run.state() != RunState.RUNNING) { continue; }
                var next = run.ended(RunState.FAILED, code, message, at, run.proposalId());
                runs.put(run.id(), next);
                ended.add(next);
            }
            return ended;
        }

        /**
         * Ranks all runs newest first, running ones included, so running runs use up places among
         * the kept ones even though they are never removed.
         */
        @Override public synchronized void prune(Instant before, int keep) {
            var newest = runs.values().stream().sorted(Comparator.comparing(Run::startedAt).reversed()).toList();
            for (int n = 0; n < newest.size(); n++) {
                var run = newest.get(n);
                if (!run.state().ended()) { continue; }
                // Example with keep 2 and runs A (running), B, C (ended) from newest to oldest: A
                // is skipped, B at rank 1 stays unless it started before the cutoff, and C at rank
                // 2 is removed along with its trace.
                if (n >= keep || run.startedAt().isBefore(before)) {
                    runs.remove(run.id());
                    steps.remove(run.id());
                }
            }
        }

        /**
         * Replaces any proposal already stored under the same id.
         */
        @Override public synchronized void insertProposal(Proposal proposal) { proposals.put(proposal.id(), proposal); }

        /**
         * Unknown ids are ignored, as in updateRun.
         */
        @Override public synchronized void updateProposal(Proposal proposal) {
            if (proposals.containsKey(proposal.id())) { proposals.put(proposal.id(), proposal); }
        }

        @Override public synchronized Optional<Proposal> proposal(UUID id) { return Optional.ofNullable(proposals.get(id)); }

        /**
         * The user criterion matches the saving user, createdBy; ordering is by creation time,
         * newest first.
         */
        @Override public synchronized List<Proposal> proposals(ProposalQuery query) {
            Predicate<Proposal> match = p -> (query.user() == null || query.user().equals(p.createdBy()))
                    && (query.kind() == null || query.kind() == p.kind())
                    && (query.state() == null || query.state() == p.state());
            return proposals.values().stream().filter(match)
                    .sorted(Comparator.comparing(Proposal::createdAt).reversed())
                    .limit(query.limit()).toList();
        }
    }

    /** PostgreSQL store over three tables: runs, their steps, and proposals. */
    final class Postgres implements AgentStore {

        /**
         * Statements run in list order through ensure: the run table precedes the step table that
         * references it, and each table precedes its indexes. IF NOT EXISTS lets the list run
         * against a database that already has the schema. Steps are kept as one JSON text body per
         * run and index, and deleting a run removes its steps by cascade. The user indexes pair
         * the filter column with the ordering time.
         */
        static final List<String> SCHEMA = List.of(
                "CREATE TABLE IF NOT EXISTS ih_agent_run (id uuid PRIMARY KEY, agent text NOT NULL, "
                        + "user_id uuid NOT NULL, prompt text NOT NULL, context text NOT NULL, "
                        + "state text NOT NULL, code text, message text, steps integer NOT NULL, "
                        + "tokens bigint NOT NULL, started_at timestamptz NOT NULL, ended_at timestamptz, "
                        + "proposal_id uuid)",
                "CREATE INDEX IF NOT EXISTS ih_agent_run_user ON ih_agent_run(user_id, started_at)",
                "CREATE INDEX IF NOT EXISTS ih_agent_run_started ON ih_agent_run(started_at)",
                "CREATE TABLE IF NOT EXISTS ih_agent_step (run_id uuid NOT NULL REFERENCES ih_agent_run(id) "
                        + "ON DELETE CASCADE, idx integer NOT NULL, body text NOT NULL, "
                        + "PRIMARY KEY (run_id, idx))",
                "CREATE TABLE IF NOT EXISTS ih_agent_proposal (id uuid PRIMARY KEY, kind text NOT NULL, "
                        + "source text NOT NULL, run_id uuid, created_by uuid NOT NULL, "
                        + "created_at timestamptz NOT NULL, state text NOT NULL, summary text NOT NULL, "
                        + "payload text NOT NULL, validation text NOT NULL, result text)",
                "CREATE INDEX IF NOT EXISTS ih_agent_proposal_user ON ih_agent_proposal(created_by, created_at)");

        /**
         * Column order here fixes the positions that bindRun binds and that decodeRun reads back;
         * change all three together.
         */
        private static final String RUN_COLUMNS =
                "id,agent,user_id,prompt,context,state,code,message,steps,tokens,started_at,ended_at,proposal_id";
        /**
         * Same position contract for insertProposal and decodeProposal.
         */
        private static final String PROPOSAL_COLUMNS =
                "id,kind,source,run_id,created_by,created_at,state,summary,payload,validation,result";
        /**
         * One shared mapper builds and parses the JSON bodies of steps.
         */
        private static final ObjectMapper JSON = new ObjectMapper();

        /**
         * Every operation takes its connection from this source through PostgresResourceStore.run.
         */
        private final DataSource source;
        /**
         * Records that the schema statements have run for this instance, so later operations skip
         * them.
         */
        private final AtomicBoolean ensured = new AtomicBoolean();

        /**
         * Only checks for null; the database is first touched, and the schema created, on the
         * first operation.
         */
        public Postgres(DataSource source) { this.source = Objects.requireNonNull(source); }

        /**
         * Every public method routes its work through here, which first runs ensure if the flag is
         * still clear.
         */
        private <T> T run(PostgresResourceStore.Work<T> work) {
            if (!ensured.get()) {
                // Creates the schema on first use.
                PostgresResourceStore.run(source, Postgres::ensure, false, false);
                // Set only after the ensure call returns, so if that call throws the flag stays
                // clear and the next operation tries the schema again.
                ensured.set(true);
            }
            return PostgresResourceStore.run(source, work, false, false);
        }

        /**
         * Runs the whole SCHEMA list on one statement object; returning null satisfies the Work
         * return type.
         */
        private static Void ensure(Connection c) throws SQLException {
            try (var s = c.createStatement()) {
                for (String ddl : SCHEMA) { s.execute(ddl); }
            }
            return null;
        }

        /**
         * A second insert with an existing id violates the primary key on id.
         */
        @Override public void insertRun(Run r) {
            run(c -> {
                try (var s = c.prepareStatement(
                        "INSERT INTO ih_agent_run(" + RUN_COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                    bindRun(s, r);
                    s.executeUpdate();
                }
                return null;
            });
        }

        /**
         * Binds all thirteen columns in RUN_COLUMNS order. The nullable proposal id is bound with
         * Types.OTHER so the driver is given a type even when the value is null.
         */
        private static void bindRun(PreparedStatement s, Run r) throws SQLException {
            s.setObject(1, r.id());
            s.setString(2, r.agent().name());
            s.setObject(3, r.user());
            s.setString(4, r.prompt());
            s.setString(5, r.context());
            s.setString(6, r.state().name());
            s.setString(7, r.code());
            s.setString(8, r.message());
            s.setInt(9, r.steps());
            s.setLong(10, r.tokens());
            s.setTimestamp(11, Timestamp.from(r.startedAt()));
            s.setTimestamp(12, timestamp(r.endedAt()));
            s.setObject(13, r.proposalId(), java.sql.Types.OTHER);
        }

        /**
         * Writes only the fields a run can change after insert; agent, user, prompt, context and
         * start time stay as first inserted. An unknown id matches no row, so nothing happens.
         */
        @Override public void updateRun(Run r) {
            run(c -> {
                try (var s = c.prepareStatement(
                        "UPDATE ih_agent_run SET state=?, code=?, message=?, steps=?, tokens=?, "
                                + "ended_at=?, proposal_id=? WHERE id=?")) {
                    s.setString(1, r.state().name());
                    s.setString(2, r.code());
                    s.setString(3, r.message());
                    s.setInt(4, r.steps());
                    s.setLong(5, r.tokens());
                    s.setTimestamp(6, timestamp(r.endedAt()));
                    s.setObject(7, r.proposalId(), java.sql.Types.OTHER);
                    s.setObject(8, r.id());
                    s.executeUpdate();
                }
                return null;
            });
        }

        /**
         * The step is encoded to JSON before a connection is taken. The foreign key on run_id
         * means the database rejects a step for a run that is not stored; ON CONFLICT covers only
         * a repeated run and index.
         */
        @Override public void appendStep(UUID runId, Step step) {
            var body = encode(step);
            run(c -> {
                // A step already stored under the same index is kept as it is.
                try (var s = c.prepareStatement(
                        "INSERT INTO ih_agent_step(run_id,idx,body) VALUES (?,?,?) ON CONFLICT DO NOTHING")) {
                    s.setObject(1, runId);
                    s.setInt(2, step.index());
                    s.setString(3, body);
                    s.executeUpdate();
                }
                return null;
            });
        }

        /**
         * Column positions in decodeRun follow the SELECT list built from RUN_COLUMNS.
         */
        @Override public Optional<Run> run(UUID id) {
            return run(c -> {
                try (var s = c.prepareStatement("SELECT " + RUN_COLUMNS + " FROM ih_agent_run WHERE id=?")) {
                    s.setObject(1, id);
                    try (var r = s.executeQuery()) { return r.next() ? Optional.of(decodeRun(r)) : Optional.empty(); }
                }
            });
        }

        /**
         * Returns steps in index order, read from the body JSON, not in the order they were
         * appended.
         */
        @Override public List<Step> steps(UUID runId) {
            return run(c -> {
                try (var s = c.prepareStatement("SELECT body FROM ih_agent_step WHERE run_id=? ORDER BY idx")) {
                    s.setObject(1, runId);
                    var out = new ArrayList<Step>();
                    try (var r = s.executeQuery()) { while (r.next()) { out.add(decodeStep(r.getString(1))); } }
                    return List.copyOf(out);
                }
            });
        }

        /**
         * Each criterion is bound twice, once for the IS NULL test and once for the comparison.
         * The casts give the parameters a type even when they are null. Ties on started_at are
         * broken by id, so paging by limit is repeatable.
         */
        @Override public List<Run> runs(RunQuery query) {
            return run(c -> {
                try (var s = c.prepareStatement(
                        "SELECT " + RUN_COLUMNS + " FROM ih_agent_run "
                                + "WHERE (?::uuid IS NULL OR user_id=?::uuid) AND (?::text IS NULL OR agent=?::text) "
                                + "AND (?::text IS NULL OR state=?::text) "
                                + "ORDER BY started_at DESC, id LIMIT ?")) {
                    s.setObject(1, query.user(), java.sql.Types.OTHER);
                    s.setObject(2, query.user(), java.sql.Types.OTHER);
                    s.setString(3, name(query.agent()));
                    s.setString(4, name(query.agent()));
                    s.setString(5, name(query.state()));
                    s.setString(6, name(query.state()));
                    s.setInt(7, query.limit());
                    var out = new ArrayList<Run>();
                    try (var r = s.executeQuery()) { while (r.next()) { out.add(decodeRun(r)); } }
                    return List.copyOf(out);
                }
            });
        }

        /**
         * A single UPDATE with RETURNING both ends every running run and hands back the new rows.
         * Steps, tokens and proposal_id are left as stored. The order of the returned runs is not
         * set by the query.
         */
        @Override public List<Run> interrupt(Instant at, String code, String message) {
            return run(c -> {
                try (var s = c.prepareStatement(
                        "UPDATE ih_agent_run SET state='FAILED', code=?, message=?, ended_at=? "
                                + "WHERE state='RUNNING' RETURNING " + RUN_COLUMNS)) {
                    s.setString(1, code);
                    s.setString(2, message);
                    s.setTimestamp(3, Timestamp.from(at));
                    var out = new ArrayList<Run>();
                    try (var r = s.executeQuery()) { while (r.next()) { out.add(decodeRun(r)); } }
                    return List.copyOf(out);
                }
            });
        }

        /**
         * An ended run goes if it started before the cutoff or is not among the newest keep runs
         * of all states. Example: keep 0 gives LIMIT 0, so every ended run is deleted. Proposals
         * keep a run_id that no constraint ties to the run table.
         */
        @Override public void prune(Instant before, int keep) {
            run(c -> {
                // Steps cascade with their run; proposals are not deleted.
                try (var s = c.prepareStatement(
                        "DELETE FROM ih_agent_run WHERE state <> 'RUNNING' AND "
                                + "(started_at < ? OR id NOT IN (SELECT id FROM ih_agent_run "
                                + "ORDER BY started_at DESC, id LIMIT ?))")) {
                    s.setTimestamp(1, Timestamp.from(before));
                    s.setInt(2, keep);
                    s.executeUpdate();
                }
                return null;
            });
        }

        /**
         * Binds all eleven columns in PROPOSAL_COLUMNS order; runId and result may be null, and
         * runId is typed as OTHER for that case.
         */
        @Override public void insertProposal(Proposal p) {
            run(c -> {
                try (var s = c.prepareStatement(
                        "INSERT INTO ih_agent_proposal(" + PROPOSAL_COLUMNS
                                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
                    s.setObject(1, p.id());
                    s.setString(2, p.kind().name());
                    s.setString(3, p.source().name());
                    s.setObject(4, p.runId(), java.sql.Types.OTHER);
                    s.setObject(5, p.createdBy());
                    s.setTimestamp(6, Timestamp.from(p.createdAt()));
                    s.setString(7, p.state().name());
                    s.setString(8, p.summary());
                    s.setString(9, p.payload());
                    s.setString(10, p.validation());
                    s.setString(11, p.result());
                    s.executeUpdate();
                }
                return null;
            });
        }

        /**
         * Writes only the decision columns, the same three that Proposal.decided replaces.
         */
        @Override public void updateProposal(Proposal p) {
            run(c -> {
                try (var s = c.prepareStatement(
                        "UPDATE ih_agent_proposal SET state=?, validation=?, result=? WHERE id=?")) {
                    s.setString(1, p.state().name());
                    s.setString(2, p.validation());
                    s.setString(3, p.result());
                    s.setObject(4, p.id());
                    s.executeUpdate();
                }
                return null;
            });
        }

        /**
         * Column positions in decodeProposal follow PROPOSAL_COLUMNS.
         */
        @Override public Optional<Proposal> proposal(UUID id) {
            return run(c -> {
                try (var s = c.prepareStatement(
                        "SELECT " + PROPOSAL_COLUMNS + " FROM ih_agent_proposal WHERE id=?")) {
                    s.setObject(1, id);
                    try (var r = s.executeQuery()) {
                        return r.next() ? Optional.of(decodeProposal(r)) : Optional.empty();
                    }
                }
            });
        }

        /**
         * Same double-bound null filters as runs; the user criterion is matched against
         * created_by, and ties on created_at are broken by id.
         */
        @Override public List<Proposal> proposals(ProposalQuery query) {
            return run(c -> {
                try (var s = c.prepareStatement(
                        "SELECT " + PROPOSAL_COLUMNS + " FROM ih_agent_proposal "
                                + "WHERE (?::uuid IS NULL OR created_by=?::uuid) AND (?::text IS NULL OR kind=?::text) "
                                + "AND (?::text IS NULL OR state=?::text) "
                                + "ORDER BY created_at DESC, id LIMIT ?")) {
                    s.setObject(1, query.user(), java.sql.Types.OTHER);
                    s.setObject(2, query.user(), java.sql.Types.OTHER);
                    s.setString(3, name(query.kind()));
                    s.setString(4, name(query.kind()));
                    s.setString(5, name(query.state()));
                    s.setString(6, name(query.state()));
                    s.setInt(7, query.limit());
                    var out = new ArrayList<Proposal>();
                    try (var r = s.executeQuery()) { while (r.next()) { out.add(decodeProposal(r)); } }
                    return List.copyOf(out);
                }
            });
        }

        /**
         * Maps a missing criterion to SQL null so the query's IS NULL test matches every row.
         */
        private static String name(Enum<?> e) { return e == null ? null : e.name(); }
        /**
         * Keeps a missing end time null instead of failing in Timestamp.from.
         */
        private static Timestamp timestamp(Instant i) { return i == null ? null : Timestamp.from(i); }
        private static Instant instant(Timestamp t) { return t == null ? null : t.toInstant(); }

        /**
         * Reads by position in RUN_COLUMNS order. An unrecognised stored name makes valueOf throw.
         * started_at is NOT NULL in the schema and is converted directly, while ended_at may be
         * null.
         */
        private static Run decodeRun(ResultSet r) throws SQLException {
            return new Run(r.getObject(1, UUID.class), Agent.valueOf(r.getString(2)),
                    r.getObject(3, UUID.class), r.getString(4), r.getString(5),
                    RunState.valueOf(r.getString(6)), r.getString(7), r.getString(8), r.getInt(9),
                    r.getLong(10), r.getTimestamp(11).toInstant(), instant(r.getTimestamp(12)),
                    r.getObject(13, UUID.class));
        }

        /**
         * Reads by position in PROPOSAL_COLUMNS order. summary, payload and validation are NOT
         * NULL columns, so they satisfy the record's checks.
         */
        private static Proposal decodeProposal(ResultSet r) throws SQLException {
            return new Proposal(r.getObject(1, UUID.class), ProposalKind.valueOf(r.getString(2)),
                    Source.valueOf(r.getString(3)), r.getObject(4, UUID.class),
                    r.getObject(5, UUID.class), r.getTimestamp(6).toInstant(),
                    ProposalState.valueOf(r.getString(7)), r.getString(8), r.getString(9),
                    r.getString(10), r.getString(11));
        }

        /**
         * Null text fields and null token counts are left out instead of written as JSON null.
         * Example: a step with tool null and inputTokens 12 encodes without a tool field and with
         * inputTokens 12, and decodeStep restores tool as null and inputTokens as 12. startedAt is
         * written in ISO-8601 form by Instant.toString.
         */
        static String encode(Step s) {
            var n = JSON.createObjectNode();
            n.put("index", s.index());
            n.put("kind", s.kind().name());
            n.put("startedAt", s.startedAt().toString());
            n.put("durationMs", s.durationMs());
            n.put("outcome", s.outcome().name());
            putText(n, "tool", s.tool());
            putText(n, "arguments", s.arguments());
            putText(n, "result", s.result());
            putText(n, "thought", s.thought());
            if (s.inputTokens() != null) { n.put("inputTokens", s.inputTokens()); }
            if (s.outputTokens() != null) { n.put("outputTokens", s.outputTokens()); }
            return n.toString();
        }

        /**
         * Omitting the field is what lets decodeStep tell null from a stored string.
         */
        private static void putText(ObjectNode n, String field, String value) {
            if (value != null) { n.put(field, value); }
        }

        /**
         * Missing fields come back through path as missing nodes, so asText(null) yields null for
         * absent text. A missing or unknown kind or outcome, or an unparsable time, throws; any
         * such failure is rethrown as SQLException with the cause attached.
         */
        static Step decodeStep(String body) throws SQLException {
            try {
                var n = JSON.readTree(body);
                // Token counts are read only when present, which keeps a count that was never
                // reported null instead of zero.
                return new Step(n.path("index").asInt(), StepKind.valueOf(n.path("kind").asText()),
                        Instant.parse(n.path("startedAt").asText()), n.path("durationMs").asLong(),
                        Outcome.valueOf(n.path("outcome").asText()),
                        n.path("tool").asText(null), n.path("arguments").asText(null),
                        n.path("result").asText(null), n.path("thought").asText(null),
                        n.has("inputTokens") ? n.get("inputTokens").asLong() : null,
                        n.has("outputTokens") ? n.get("outputTokens").asLong() : null);
            } catch (Exception ex) {
                // Raised inside steps' work, so one unreadable body fails the whole trace read.
                throw new SQLException("Stored agent step is not valid", ex);
            }
        }
    }

    /** Retention period in days. */
    int RETENTION_DAYS = 30;

    /** Absolute run cap for retention. */
    int KEEP_RUNS = 500;
}
