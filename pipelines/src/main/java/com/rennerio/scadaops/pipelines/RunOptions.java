/*
 * Carries the settings a caller supplies before a run and the pieces the run leaves behind: the
 * compiled graph, the Run itself and its Result. timedOut needs both result and run to be filled,
 * so it returns false until the run has returned.
 */
package com.rennerio.scadaops.pipelines;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The options a run is started with, and what it left behind. */
final class RunOptions
{
	static final int MAX_ANSWERS = 1000;
	/** A deadline for this run; null keeps the root's. */
	Instant deadline;
	/** The caller's answers, if any. */
	List<Object> answers;
	UUID startedBy;
	/** The surface that made the call. */
	String via;
	final List<String> triggerErrors = new ArrayList<>();
	/** Notices a trigger raised. */
	final List<String> triggerNotes = new ArrayList<>();
	GraphCompiler.Compiled compiled;
	/** Filled when the run returns. */
	GraphRunner.Result result;
	Run run;
	boolean queueFull;
	/**
	 * The root budget, with its deadline brought forward to this run's
	 * deadline when that is earlier.
	 */
	Run.Root bound(final Run.Root root)
	{
		// A new Root is made only when the deadline tightens the limit. For example, a root
		// deadline of T+10s and an options deadline of T+3s give a fresh Root ending at T+3s, and
		// that Root also starts with its own zero counters and an empty secret set.
		return deadline != null && deadline.isBefore(root.deadline)
			? new Run.Root(root.maxEvents, deadline, root.maxCallDepth) : root;
	}

	/** Whether the run stopped and its deadline has passed. */
	boolean timedOut()
	{
		return result != null && result.stopped() != null && run != null
			&& run.now().isAfter(run.deadline);
	}

}
