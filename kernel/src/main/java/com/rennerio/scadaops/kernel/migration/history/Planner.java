/*
 * Builds a transfer plan in three steps. Source tags are grouped by normalized, case-folded path
 * within the request's provider and time window. The selected paths become plan tags, resolved
 * through the resolver and checked against the target. Row counts per partition and per tag are
 * then added, and the plan is sealed with its digest. Planning never writes. Unresolved or missing
 * tags become values in the plan, and the only errors it throws are the selection bound and
 * whatever the schema throws.
 */
package com.rennerio.scadaops.kernel.migration.history;

import com.rennerio.scadaops.sdk.Failure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Turns a request into a plan. Resolution goes through the resolver the caller built;
 * refusals and existing history go through the target's history facility, row counts
 * through the source schema.
 *
 * <p>The source folds onto the target by normalized, case-folded path.</p>
 */
final class Planner {
	private static final System.Logger LOG = System.getLogger(Planner.class.getName());

	private Planner() {
	}

	/** Source identities sharing a normalized path. */
	private record Group(String path, List<HistorianSchema.SourceTag> identities) {
	}

	static TransferPlan plan(TransferRequest request, HistorianSchema schema,
			SignalResolver resolver, TargetHistory target) {
		// The request's instants are turned into epoch milliseconds, and every schema query and
		// overlap test below uses them.
		long from = request.from().toEpochMilli();
		long to = request.to().toEpochMilli();

		Map<String, Group> groups = groups(schema.tags(), request, from, to);
		List<TransferPlan.Tag> tags = new ArrayList<>();
		for (Selected selected : select(groups, request)) {
			tags.add(selected.group == null
					? missing(selected.path)
					: resolve(selected.group, request, resolver, target));
		}

		Map<Long, Integer> dataTypes = dataTypes(groups);
		// The schema is given the types of every grouped identity, including identities whose path
		// was not selected.
		schema.dataTypes(dataTypes);

		Set<Long> drivers = new LinkedHashSet<>();
		for (Group group : groups.values()) {
			for (HistorianSchema.SourceTag identity : group.identities()) {
				drivers.add(identity.driver());
			}
		}
		// Partitions are looked up for the drivers of every group in the window, so a partition
		// may count zero transferred rows.
		List<HistorianSchema.Partition> partitions = schema.partitions(drivers, from, to);

		return counted(request, schema, tags, partitions, from, to);
	}

	/** Data types by source id, over every identity of every group. */
	static Map<Long, Integer> dataTypes(Map<String, Group> groups) {
		Map<Long, Integer> out = new HashMap<>();
		for (Group group : groups.values()) {
			for (HistorianSchema.SourceTag identity : group.identities()) {
				// If several identities share a source id, the last one wins.
				out.put(identity.id(), identity.dataType());
			}
		}
		return out;
	}

	/** provider (optional) + time window, grouped by normalized path (case-folded). */
	private static Map<String, Group> groups(List<HistorianSchema.SourceTag> identities, TransferRequest request,
			long from, long to) {
		Map<String, Group> out = new LinkedHashMap<>();
		for (HistorianSchema.SourceTag identity : identities) {
			// A null source provider keeps every provider. Otherwise the provider must match,
			// ignoring case.
			if (request.sourceProvider() != null
					&& !request.sourceProvider().equalsIgnoreCase(identity.provider())) {
				continue;
			}
			if (!identity.overlaps(from, to)) {
				continue;
			}
			String path = TagPathResolver.normalize(identity.path());
			// Identities whose paths differ only in case share a group. The group keeps the
			// normalized spelling of the first identity seen.
			out.computeIfAbsent(key(path), k -> new Group(path, new ArrayList<>()))
					.identities().add(identity);
		}
		return out;
	}

	private record Selected(String path, Group group) {
	}

	/** The selected source paths: every group under the prefix (case-folded, path order), or
	 * the explicit list in request order (duplicates folded, misses kept - they surface as
	 * NOT_IN_SOURCE tags). Selections over 1000 paths are refused. */
	private static List<Selected> select(Map<String, Group> groups, TransferRequest request) {
		List<Selected> out = new ArrayList<>();
		if (request.prefix() != null) {
			String prefix = key(TagPathResolver.normalize(request.prefix()));
			for (Map.Entry<String, Group> entry : groups.entrySet()) {
				// This is a plain string prefix on the folded key, so a prefix such as "a/b" also
				// selects "a/bc".
				if (entry.getKey().startsWith(prefix)) {
					out.add(new Selected(entry.getValue().path(), entry.getValue()));
				}
			}
			// The sort is case-sensitive String order on the group's kept spelling, so the order
			// is stable for the digest.
			out.sort(Comparator.comparing(Selected::path));
		} else {
			java.util.Set<String> seen = new java.util.LinkedHashSet<>();
			for (String path : request.paths()) {
				String normalized = TagPathResolver.normalize(path);
				if (seen.add(key(normalized))) {
					// A path absent from the groups gets a null group, and `plan` turns that into
					// a NOT_IN_SOURCE tag.
					out.add(new Selected(normalized, groups.get(key(normalized))));
				}
			}
		}
		// A bound that cannot be honoured refuses; it does not silently truncate.
		if (out.size() > 1000) {
			throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "The prefix selects more than 1000 source paths");
		}
		return out;
	}

	/** A selected path nothing under the source holds: a value in the plan, not a
	 * resolver miss (the path was never resolvable). */
	private static TransferPlan.Tag missing(String path) {
		// A data type of -1 and no source ids mark that the path has no identity in the source.
		return new TransferPlan.Tag(path, List.of(), -1,
				null, null, null, "NOT_IN_SOURCE", 0, 0);
	}

	private static TransferPlan.Tag resolve(Group group, TransferRequest request,
			SignalResolver resolver, TargetHistory target) {
		List<Long> ids = new ArrayList<>();
		for (HistorianSchema.SourceTag identity : group.identities()) {
			ids.add(identity.id());
		}
		// Ids are sorted ascending so the tag's id list does not depend on source order. For
		// example, identities 12 and 7 give [7, 12], and the type comes from id 12.
		ids.sort(Long::compare);
		// Declared type from the highest-id identity.
		int dataType = group.identities().stream()
				.max(Comparator.comparingLong(HistorianSchema.SourceTag::id))
				.orElseThrow().dataType();
		SignalResolver.Resolution resolution = resolver.resolve(group.path());
		if (!resolution.resolved()) {
			return new TransferPlan.Tag(group.path(), ids, dataType,
					null, null, null, resolution.unresolved(), 0, 0);
		}
		// A target refusing the signal leaves the tag unresolved with the refusal as its reason.
		String refused = target.refusal(resolution.signal());
		if (refused != null) {
			return new TransferPlan.Tag(group.path(), ids, dataType,
					null, null, null, refused, 0, 0);
		}
		long existing;
		try {
			// The count of existing target points in the request window is recorded, and the
			// plan's collision status can draw on it.
			existing = target.window(resolution.signal(), request.from(), request.to()).count();
		} catch (Failure failure) {
			LOG.log(System.Logger.Level.WARNING, "The history of a planned signal could not be read", failure);
			// A permission failure leaves the tag unresolved as READ_ROLES. Any other failure
			// leaves it as NO_HISTORY_STORE, so the plan still completes.
			String reason = failure.code() == Failure.Code.PERMISSION_DENIED ? "READ_ROLES" : "NO_HISTORY_STORE";
			return new TransferPlan.Tag(group.path(), ids, dataType,
					null, null, null, reason, 0, 0);
		}
		return new TransferPlan.Tag(group.path(), ids, dataType,
				resolution.signal(), resolution.targetPath(), resolution.kind().name(), null, existing, 0);
	}

	/** Row counts: per partition from the transferred tags' source ids only, per tag over
	 * all of its source ids; then the final plan with its digest. */
	private static TransferPlan counted(TransferRequest request, HistorianSchema schema,
			List<TransferPlan.Tag> tags, List<HistorianSchema.Partition> partitions, long from, long to) {
		List<Long> ids = new ArrayList<>();
		for (TransferPlan.Tag tag : tags) {
			ids.addAll(tag.sourceIds());
		}
		// This draft, with no partitions and an empty digest, is only used to ask which tags
		// `transferred()` selects.
		TransferPlan draft = new TransferPlan(request, tags, List.of(), Map.of(), "");
		java.util.Set<Long> transferred = new java.util.LinkedHashSet<>();
		for (TransferPlan.Tag tag : draft.transferred()) {
			transferred.addAll(tag.sourceIds());
		}

		Map<Long, Long> perId = new HashMap<>();
		List<TransferPlan.PartitionPlan> planned = new ArrayList<>();
		for (HistorianSchema.Partition partition : partitions) {
			// Counts are fetched for all planned ids, unresolved ones included. Only ids of
			// transferred tags add to the partition's row total, while per-id totals add up across
			// all partitions.
			Map<Long, Long> counts = schema.counts(partition, ids, from, to);
			counts.forEach((id, n) -> perId.merge(id, n, Long::sum));
			long rows = 0;
			for (Map.Entry<Long, Long> entry : counts.entrySet()) {
				if (transferred.contains(entry.getKey())) {
					rows += entry.getValue();
				}
			}
			planned.add(new TransferPlan.PartitionPlan(partition.table(), partition.driver(),
					partition.start(), partition.end(), rows));
		}

		List<TransferPlan.Tag> withRows = new ArrayList<>();
		for (TransferPlan.Tag tag : tags) {
			long rows = 0;
			for (long id : tag.sourceIds()) {
				rows += perId.getOrDefault(id, 0L);
			}
			// A tag's rows sum its ids over every partition. An id with no counted rows adds 0.
			withRows.add(tag.withRows(rows));
		}
		// Types re-read per source id from the schema.
		Map<Long, Integer> types = new HashMap<>();
		for (long id : ids) {
			types.put(id, schema.dataType(id));
		}
		// The per-id types come from `schema.dataType`, but the digest covers only the request,
		// the counted tags and the partitions.
		return new TransferPlan(request, withRows, planned, types,
				TransferPlan.digest(request, withRows, planned));
	}

	private static String key(String path) {
		// Only lower-cases, using the root locale. Callers normalize the path first.
		return path.toLowerCase(java.util.Locale.ROOT);
	}
}
