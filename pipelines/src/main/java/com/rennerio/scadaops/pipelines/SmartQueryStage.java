/*
 * A stage that evaluates a SmartQuery spec against the run's services for every event, then emits
 * either the whole result or one item per matched node. Settings are parsed and checked in the
 * constructor, and outputs lists the noData port only when handleNoData is on. A Failure from the
 * query becomes a StageFailure whose message comes from ReadStages.failure, with the original kept
 * as the cause.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;

import java.util.List;
import java.util.Map;

/**
 * Runs a smart query and delivers its result.
 *
 * <p>With a target the result is placed on a copy of the event; without one
 * it replaces the event. emit=EACH sends one event per matched node, with the
 * node's query in the metadata. When nothing matched, the event goes to the
 * noData output if it is enabled, and is dropped otherwise.
 */
final class SmartQueryStage extends Stage
{
	static final String NO_DATA = "noData";
	final SmartQuery.Spec spec;
	final String target;
	final boolean each;
	final boolean handleNoData;

	SmartQueryStage(final Graph.StageNode node, final Cfg c)
	{
		super(node.id(), node.kind());
		spec = SmartQuery.Spec.parse(c, true);
		target = c.path("target", false);
		each = c.choice("emit", "VALUE", "VALUE", "EACH").equals("EACH");
		handleNoData = c.bool("handleNoData", false);
		// EACH is refused for a hierarchy spec, so per-node emission applies only to list results.
		if (each && spec.hierarchy())
		{
			throw c.bad("emit", "EACH applies to as LIST");
		}
		c.done();
	}

	@Override
	List<String> outputs()
	{
		// Declares noData only when enabled; otherwise an empty result just drops the event.
		return handleNoData ? List.of("out", NO_DATA) : List.of("out");
	}

	@Override
	void accept(final Run run, final String from, final Object event, final Stage.Out out)
	{
		final List<SmartQuery.Node> nodes;

		try
		{
			nodes = SmartQuery.outputs(spec, SmartQuery.run(run.services(), spec,
				spec.selects(SmartQuery.Field.VALUE), false).nodes());
		}
		catch (final Failure failure)
		{
			throw new StageFailure(ReadStages.failure(failure), failure);
		}

		if (nodes.isEmpty())
		{
			if (handleNoData)
			{
				out.emit(NO_DATA, event);
			}
			return;
		}

		if (!each)
		{
			out.emit("out", deliver(event, SmartQuery.result(spec, nodes)));
			return;
		}

		for (final SmartQuery.Node node : nodes)
		{
			// Each per-node event also carries that node's query in its metadata under "query".
			out.emit("out", deliver(event, SmartQuery.item(spec, node)), Map.of("query", node.query()));
		}
	}

	private Object deliver(final Object event, final Object result)
	{
		// Same placement rule as the script stages: with no target, the result replaces the event.
		return target == null ? result : Paths.set(Paths.copy(event), target, result);
	}
}
