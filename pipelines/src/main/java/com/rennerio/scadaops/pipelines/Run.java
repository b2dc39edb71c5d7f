/*
 * Holds the mutable state of one pipeline invocation: its identity and metadata, its deadline, and
 * what its stages queued, suppressed, noted or diagnosed, plus traces of the pipelines it called.
 * A top-level run builds its own Root, with no event limit and a deadline of clock now plus the
 * maximum duration. A called run is built with its caller as parent and shares the caller's Root,
 * so the child-trace counter and the secret set are counted once across the whole call tree. Notes
 * and diagnostics pass through scrub against the root's secrets, so only secrets that collect has
 * already gathered are removed from them.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.net.http.HttpClient;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The state of one run, shared by every stage's invocation. */
final class Run
{
	/**
	 * The run budget, shared by the whole tree a run called: its limits, its
	 * counters, the graphs compiled for dry runs, and the secrets collected
	 * for scrubbing.
	 */
	static final class Root
	{
		/**
		 * The convenience constructor sets Integer.MAX_VALUE here, so a top-level run built
		 * through it has no practical event ceiling.
		 */
		final int maxEvents;
		final Instant deadline;
		final int maxCallDepth;
		/**
		 * Lives on the shared Root, so every run in a call tree counts against the same figure.
		 */
		long events;
		/**
		 * Raised only by child(); once it reaches MAX_CHILD_TRACES, no run sharing this Root
		 * records another child trace.
		 */
		int childTraces;
		final Map<UUID, GraphCompiler.Compiled> dryRunGraphs = new HashMap<>();
		/**
		 * Insertion-ordered and free of duplicates; collect adds to it and scrub reads it, for
		 * every run in the tree.
		 */
		final Set<String> secrets = new LinkedHashSet<>();
		final Map<UUID, Redaction> redactions = new HashMap<>();

		Root(int maxEvents, Instant deadline, int maxCallDepth)
		{
			this.maxEvents = maxEvents;
			this.deadline = deadline;
			this.maxCallDepth = maxCallDepth;
		}
	}

	/** Calls another pipeline on behalf of a run. */
	interface Calls
	{
		Called call(Run caller, String stageId, UUID servicePipelineId, Object input, long timeoutMs);
	}

	/** A call's outcome: the invocation id and every value the called pipeline returned. */
	record Called(UUID invocationId, List<Object> values)
	{
	}

	/**
	 * Tree-wide cap on recorded child traces, checked against root.childTraces before each one is
	 * added.
	 */
	static final int MAX_CHILD_TRACES = 200;
	final Env env;
	final UUID invocationId;
	final UUID pipelineId;
	final Instant time;
	final boolean dryRun;
	final boolean runScripts;
	/**
	 * Either the constructor's override or the root's deadline, so a called run can stop before
	 * the tree as a whole does.
	 */
	final Instant deadline;
	final Root root;
	/**
	 * 0 for a run without a parent, otherwise one more than the parent's depth.
	 */
	final int depth;
	final UUID parentInvocationId;
	final Calls calls;
	/**
	 * Fixed and unmodifiable after construction; eventMeta lays per-event details over a copy and
	 * never changes this map.
	 */
	private final Map<String, Object> meta;
	private Map<String, Object> eventMeta;
	final List<Queued> queued = new ArrayList<>();
	final Map<String, List<Object>> suppressed = new LinkedHashMap<>();
	final Map<String, String> notes = new LinkedHashMap<>();
	final List<Finding> diagnostics = new ArrayList<>();
	final Map<String, List<PipelineService.ChildTrace>> children = new LinkedHashMap<>();
	/** Non-null makes this a called run: what the pipeline returned. */
	final List<Object> returns;
	/** The caller's answers; null when there are none. */
	List<Object> answers;
	/** Redaction of this run's events; its secrets are collected into the root. */
	Redaction redaction = Redaction.NONE;
	/** The actor who started this run; may be null. */
	UUID startedBy;
	/**
	 * Cached result of heldTo(); heldLooked tells "not read yet" apart from "read, and null".
	 */
	private Set<String> heldTo;
	private boolean heldLooked;
	/**
	 * The destination field receives the queuing stage's id, because queue() passes stageId in
	 * that position.
	 */
	record Queued(String destination, String target, String payload)
	{}

	record Finding(String stageId, String message)
	{
		// What logs and the API carry: "stageId: message".
		@Override
		public String toString()
		{
			return stageId + ": " + message;
		}
	}

	record Env(Services services, Clock clock, HttpClient http, Path outputDirectory,
			String defaultJdbcUrl, String defaultUser, String defaultPassword)
	{
	}

	/**
	 * Top-level constructor: no parent, no Calls, and a maxCallDepth of 0. For example, a clock
	 * reading of T with maxDurationMillis 5000 gives a deadline of T plus 5 s.
	 */
	Run(final Env env, final UUID pipelineId, final String pipelineName, final UUID invocationId,
			final String triggerId, final Instant time, final boolean dryRun, final boolean runScripts,
			final long maxDurationMillis)
	{
		this(env, pipelineId, pipelineName, invocationId, triggerId, time, dryRun, runScripts,
			new Root(Integer.MAX_VALUE, env.clock().instant().plusMillis(maxDurationMillis), 0), null, null, null);
	}

	Run(final Env env, final UUID pipelineId, final String pipelineName, final UUID invocationId,
			final String triggerId, final Instant time, final boolean dryRun, final boolean runScripts,
			final Root root, final Instant deadlineOverride, final Calls calls, final Run parent)
	{
		this.env = env;
		this.pipelineId = pipelineId;
		this.invocationId = invocationId;
		this.time = time;
		this.dryRun = dryRun;
		this.runScripts = runScripts;
		this.root = root;
		// A null override falls back to the shared root deadline.
		deadline = deadlineOverride == null ? root.deadline : deadlineOverride;
		this.calls = calls;
		depth = parent == null ? 0 : parent.depth + 1;
		parentInvocationId = parent == null ? null : parent.invocationId;
		// Only a called run collects returns.
		returns = parent == null ? null : new ArrayList<>();
		// Keys are inserted in a fixed order (pipeline, pipelineId, invocationId, time, trigger),
		// and meta() returns them in that order. A null triggerId is stored as a null value.
		final Map<String, Object> m = new LinkedHashMap<>();
		m.put("pipeline", pipelineName);
		m.put("pipelineId", pipelineId.toString());
		m.put("invocationId", invocationId.toString());
		m.put("time", time.toString());
		m.put("trigger", triggerId);
		meta = Collections.unmodifiableMap(m);
	}

	/**
	 * The roles of the person who started this run, read once; null when no
	 * person started it or their roles are unknown. A failed read refuses the
	 * run and is tried again on the next look.
	 */
	Set<String> heldTo()
	{
		// The flag is set before the read and cleared only when the read fails. A read that
		// succeeds, even with a null answer, is therefore never repeated, while a failed one is
		// retried on the next call. When startedBy is null, the services are not asked at all.
		if (!heldLooked)
		{
			heldLooked = true;
			try
			{
				heldTo = startedBy == null ? null : env.services().roles(startedBy).orElse(null);
			}
			catch (final Failure unread)
			{
				heldLooked = false;
				throw new StageFailure("refused: the roles of the person who started this could not be read just now, so it was not run; try again, or ask an administrator");
			}
		}
		return heldTo;
	}

	Map<String, Object> meta()
	{
		// While event details are set, every caller of meta(), including the script stages, sees
		// the merged map.
		return eventMeta != null ? eventMeta : meta;
	}

	/** Adds the current event's details to the metadata; null or empty clears them. */
	void eventMeta(final Map<String, Object> extra)
	{
		if (extra == null || extra.isEmpty())
		{
			eventMeta = null;
			return;
		}
		// The copy starts from the base map and extra is put over it, so an extra key such as
		// "trigger" replaces the base value of that name.
		final Map<String, Object> m = new LinkedHashMap<>(meta);
		m.putAll(extra);
		eventMeta = Collections.unmodifiableMap(m);
	}

	Instant now()
	{
		return env.clock().instant();
	}

	Services services()
	{
		return env.services();
	}

	boolean called()
	{
		return returns != null;
	}

	/** Calls another pipeline; refused where this run has no way to call. */
	Called call(final String stageId, final UUID pipelineId, final Object input, final long timeoutMs)
	{
		if (calls == null)
		{
			// Runs built with the top-level constructor always land here, because that constructor
			// passes null for calls.
			throw new StageFailure("pipelines cannot be called here");
		}
		return calls.call(this, stageId, pipelineId, input, timeoutMs);
	}

	void queue(final String stageId, final String target, final String payload)
	{
		queued.add(new Queued(stageId, target, payload));
	}

	void suppressed(final String stageId, final Object description)
	{
		// Descriptions are grouped per stage, with stages in first-seen order and descriptions in
		// arrival order.
		suppressed.computeIfAbsent(stageId, k -> new ArrayList<>()).add(description);
	}

	void note(final String stageId, final String text)
	{
		// Only the first note per stage is kept; later notes for the same stage are dropped.
		notes.putIfAbsent(stageId, scrub(text));
	}

	void diagnostic(final String stageId, final String text)
	{
		// At most 60 diagnostics per run; anything past that is dropped without notice.
		if (diagnostics.size() < 60)
		{
			diagnostics.add(new Finding(stageId, scrub(text)));
		}
	}

	void collect(final Object event)
	{
		// The default Redaction.NONE is expected to report empty, so a run with no redaction skips
		// collection entirely.
		if (redaction.empty())
		{
			return; // the common case: nothing is secret
		}
		redaction.collect(event, root.secrets);
	}

	String scrub(final String text)
	{
		return Redaction.scrub(text, root.secrets);
	}

	void child(final String stageId, final UUID childPipeline, final UUID childInvocation,
			final List<PipelineService.StageTrace> trace)
	{
		final List<PipelineService.ChildTrace> list = children.computeIfAbsent(stageId, k -> new ArrayList<>());
		// Each stage keeps at most 5 child traces, and the tree keeps at most MAX_CHILD_TRACES.
		// The test runs before the increment, so the counter never passes the cap. computeIfAbsent
		// has already created the entry, so a stage refused at the tree cap can still appear with
		// an empty list.
		if (list.size() >= 5 || root.childTraces >= MAX_CHILD_TRACES)
		{
			return;
		}
		root.childTraces++;
		list.add(new PipelineService.ChildTrace(childPipeline, childInvocation, trace));
	}
}
