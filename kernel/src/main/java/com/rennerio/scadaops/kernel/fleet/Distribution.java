/*
 * Joins the publish targets with stored label and inventory-link metadata and the gateway
 * inventory into fleet targets, keeps desired revisions (project, version, label selector), and
 * turns them into a per-target plan. plan calls targets and assignments, groups the revisions that
 * match each target by project, and then marks a conflict, skips a version that is already
 * running, or validates through the promotion planner. apply takes a per-target lock, checks
 * again, publishes the checked plan and saves a receipt. appliedVersion reads those receipts back,
 * so what counts as live comes only from receipts written here. health and the json methods render
 * inventory entries, rows and receipts for the wire.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.EnvironmentPromotion;
import com.rennerio.scadaops.kernel.ProjectPublisher;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The fleet distribution domain: targets joined from the publish targets and their labels, desired revisions and
 * target receipts.
 *
 * <p>This class decides states and records failures as receipts. It does not move data: validation is
 * {@link EnvironmentPromotion#plan} and activation is {@link EnvironmentPromotion#publish}.
 */
public final class Distribution implements FleetDistribution {

	private static final System.Logger LOG = System.getLogger(Distribution.class.getName());
	/**
	 * Upper bound on the length of receipt reasons and audit reasons; clip cuts anything longer to
	 * its first 1000 characters.
	 */
	private static final int MAX_REASON = 1000;

	/** Receipt states that name the version the target runs. */
	private static final Set<TargetState> RUNNING = Set.of(TargetState.APPLIED, TargetState.HEALTHY,
			TargetState.UNHEALTHY, TargetState.ROLLED_BACK);

	/** The publish targets. */
	public interface Targets {
		List<ProjectPublisher.Target> list();
	}

	/** The project inventory. */
	public interface Projects {
		/** A project, or empty when it is not found. */
		Optional<Project> project(Invocation invocation, UUID projectId);
	}

	/** Only the slice of a project the fleet needs. */
	public record Project(String name, List<Integer> versions) {
		/**
		 * List.copyOf takes a copy, so later changes to the caller's list do not reach the record;
		 * a null list or a null element throws here.
		 */
		public Project {
			versions = List.copyOf(versions);
		}
	}

	/** The audit seam. */
	public interface Recorder {
		/**
		 * The outcome passed here is "succeeded", "denied" or "failed", and details always carry
		 * resourceId and reason.
		 */
		void record(Invocation invocation, String action, String outcome, Map<String, String> details);
	}

	/**
	 * Holds target metadata, desired revisions and receipts; every decision here reads it fresh
	 * rather than caching.
	 */
	private final FleetStore store;
	private final Targets targets;
	private final Projects projects;
	private final EnvironmentPromotion promotion;
	/**
	 * Called again on every target build and every health lookup, so two calls in one request may
	 * see different inventory snapshots.
	 */
	private final Supplier<JsonNode> inventory;
	private final Recorder recorder;
	private final Clock clock;
	/**
	 * Used by apply so that checking and publishing for one target run inside one lock keyed by
	 * the target id.
	 */
	private final TargetLocks locks;

	public Distribution(FleetStore store, Targets targets, Projects projects, EnvironmentPromotion promotion,
			Supplier<JsonNode> inventory, Recorder recorder, Clock clock) {
		// Builds a new TargetLocks for this instance; use the other constructor to share one lock
		// set between instances.
		this(store, targets, projects, promotion, inventory, recorder, clock, new TargetLocks());
	}

	public Distribution(FleetStore store, Targets targets, Projects projects, EnvironmentPromotion promotion,
			Supplier<JsonNode> inventory, Recorder recorder, Clock clock, TargetLocks locks) {
		this.locks = Objects.requireNonNull(locks);
		this.store = Objects.requireNonNull(store);
		this.targets = Objects.requireNonNull(targets);
		this.projects = Objects.requireNonNull(projects);
		this.promotion = Objects.requireNonNull(promotion);
		this.inventory = Objects.requireNonNull(inventory);
		this.recorder = Objects.requireNonNull(recorder);
		this.clock = Objects.requireNonNull(clock);
	}

	// --- targets ---------------------------------------------------------------------------------------------------

	@Override
	public List<FleetTarget> targets() {
		// The metadata map and the inventory's gateways array are read once for the whole list; a
		// missing gateways field iterates as empty, so no name match is found.
		var meta = store.targetMeta();
		JsonNode entries = inventory.get().path("gateways");
		var out = new ArrayList<FleetTarget>();
		for (var target : targets.list()) {
			out.add(fleetTarget(target, meta.get(target.id()), entries));
		}
		// Sorted by name ignoring case, so the plan and the wire output list targets in a stable
		// order.
		out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
		return out;
	}

	@Override
	public Optional<FleetTarget> target(UUID id) {
		// Rebuilds the whole target list on each call and scans it, so an id that the publish
		// targets no longer list is not found even if metadata for it remains.
		for (var target : targets()) {
			if (target.id().equals(id)) {
				return Optional.of(target);
			}
		}
		return Optional.empty();
	}

	private FleetTarget require(UUID id) {
		// Unknown ids become a NOT_FOUND failure, which stops the caller before any store write.
		return target(id).orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Fleet target not found"));
	}

	/** An explicit inventory id is binding. Only without one does the conservative name match run. */
	private static FleetTarget fleetTarget(ProjectPublisher.Target target, FleetStore.TargetMeta meta,
			JsonNode entries) {
		// A target with no stored metadata has no labels and no pinned link, so only selectors
		// that its empty labels satisfy can reach it.
		Map<String, String> labels = meta == null ? Map.of() : meta.labels();
		String pinned = meta == null ? null : meta.inventoryId();
		// A pinned id is used even when no inventory entry carries it; health then reports that
		// the linked gateway is not in the inventory.
		String inventoryId = pinned != null ? pinned : matchByName(target.name(), entries);
		return new FleetTarget(target.id(), target.name(), target.environment(), labels, inventoryId);
	}

	/**
	 * Exactly one fleet entry, by name or link name. Two plausible matches link nothing rather than guess.
	 */
	private static String matchByName(String name, JsonNode entries) {
		String found = null;
		for (JsonNode entry : entries) {
			// A case-insensitive match on either name or linkName counts; for example a target
			// named "north" matches an entry whose linkName is "North".
			boolean same = name.equalsIgnoreCase(entry.path("name").asText(""))
					|| name.equalsIgnoreCase(entry.path("linkName").asText(""));
			if (!same) {
				continue;
			}
			if (found != null) {
				// A second match makes the result null, so two entries both named like the target
				// leave it unlinked.
				return null;
			}
			found = entryId(entry);
		}
		return found;
	}

	private static String entryId(JsonNode entry) {
		// The link id is preferred over the gateway id; asText(null) yields null for a missing
		// field, which falls through to the gateway id.
		String link = entry.path("linkId").asText(null);
		return link != null ? link : entry.path("gatewayId").asText(null);
	}

	public boolean inventoryPinned(UUID targetId) {
		var meta = store.targetMeta().get(targetId);
		// True only for an explicitly stored id, not for one found by name matching.
		return meta != null && meta.inventoryId() != null;
	}

	/**
	 * Replaces the target's labels and, when {@code setInventory} is set, its inventory link; a blank id clears it.
	 */
	public FleetTarget setLabels(Invocation invocation, UUID targetId, Map<String, String> labels,
			boolean setInventory, String inventoryId) {
		// Fails before validation or any write when the target is unknown.
		require(targetId);
		Map<String, String> valid = FleetLabels.validate(labels, "Label");
		var existing = store.targetMeta().get(targetId);
		// The current link is kept unless setInventory is set, so a label-only update never drops
		// a pinned id.
		String linked = existing == null ? null : existing.inventoryId();
		if (setInventory) {
			// A blank or null id clears the pin, and the next target build falls back to name
			// matching; other ids are trimmed.
			linked = blankToNull(inventoryId);
		}
		// The 64-character limit also applies to a kept link, not only to a newly supplied one.
		if (linked != null && linked.length() > 64) {
			throw new Failure(Failure.Code.INVALID_CONFIGURATION, "inventoryId is too long");
		}
		// Labels are replaced as a whole, not merged with the old ones.
		store.saveTargetMeta(new FleetStore.TargetMeta(targetId, valid, linked));
		var details = new LinkedHashMap<String, String>();
		details.put("resourceId", targetId.toString());
		details.put("reason", clip("labels " + FleetLabels.text(valid)));
		recorder.record(invocation, "labels", "succeeded", details);
		// Reads the target back, so the result shows the new labels and, after a cleared pin, the
		// name-matched link.
		return require(targetId);
	}

	// --- desired revisions -----------------------------------------------------------------------------------------

	public List<FleetStore.Assignment> assignments() {
		var all = new ArrayList<>(store.assignments());
		// Oldest first by updatedAt; plan relies on this order, so the first of several matching
		// revisions is the oldest.
		all.sort((a, b) -> a.updatedAt().compareTo(b.updatedAt()));
		return all;
	}

	/** Which targets a desired revision reaches, evaluated against current labels. */
	public List<UUID> matching(FleetStore.Assignment assignment, List<FleetTarget> all) {
		var ids = new ArrayList<UUID>();
		for (var target : all) {
			if (assignment.matches(target.labels())) {
				ids.add(target.id());
			}
		}
		return ids;
	}

	/**
	 * Declare fleet intent. The project must exist and carry the version. A revision with the same project and
	 * selector is replaced.
	 */
	public FleetStore.Assignment setDesired(Invocation invocation, UUID projectId, String version,
			Map<String, String> selector) {
		// The selector is validated first, then the version, then the project, so a bad selector
		// fails without a project lookup.
		Map<String, String> valid = FleetLabels.validate(selector, "Selector");
		// Normalised to an integer, so "v3" and " 3 " both give 3 and are stored as "3".
		int number = version(version);
		Project project = projects.project(invocation, projectId)
				.orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Project not found"));
		if (!project.versions().contains(number)) {
			throw new Failure(Failure.Code.INVALID_CONFIGURATION,
					"Project " + project.name() + " has no release " + number);
		}
		// A revision with the same project and an equal selector map keeps its id, so a new
		// version replaces it rather than adding a second one.
		var existing = sameSelector(projectId, valid);
		UUID id = existing == null ? UUID.randomUUID() : existing.id();
		var assignment = new FleetStore.Assignment(id, projectId, String.valueOf(number), valid, clock.instant());
		// Runs before the save, so a refused revision leaves the store unchanged.
		refuseConflicts(assignment);
		store.saveAssignment(assignment);

		var details = new LinkedHashMap<String, String>();
		details.put("resourceId", projectId.toString());
		details.put("reason", clip("version " + number + " for " + FleetLabels.text(valid) + " (" + id + ")"));
		recorder.record(invocation, "desired", "succeeded", details);
		return assignment;
	}

	private FleetStore.Assignment sameSelector(UUID projectId, Map<String, String> selector) {
		for (var assignment : store.assignments()) {
			if (assignment.projectId().equals(projectId) && assignment.selector().equals(selector)) {
				return assignment;
			}
		}
		return null;
	}

	/**
	 * Refuses a second desired revision of the same project that matches a current target the candidate also
	 * matches. A revision that matches no target is not counted as overlap.
	 */
	private void refuseConflicts(FleetStore.Assignment candidate) {
		// Checks current targets only; a candidate that matches no target passes however many
		// other revisions exist.
		var all = targets();
		var conflicting = new ArrayList<String>();
		for (var target : all) {
			if (!candidate.matches(target.labels())) {
				continue;
			}
			for (var other : store.assignments()) {
				// The candidate's own stored copy is skipped, so replacing a revision never
				// conflicts with itself.
				if (other.id().equals(candidate.id())
						|| !other.projectId().equals(candidate.projectId())
						|| !other.matches(target.labels())) {
					continue;
				}
				// Example: selectors {site=a} and {role=pump} of one project conflict on a target
				// labelled site=a and role=pump, and that target's name is reported.
				conflicting.add(target.name());
			}
		}
		if (conflicting.isEmpty()) {
			return;
		}
		throw new Failure(Failure.Code.CONFLICT,
				"Another desired revision of this project already matches these targets: "
						+ String.join(", ", conflicting.stream().distinct().toList()));
	}

	public void removeDesired(Invocation invocation, UUID id) {
		// Nothing is audited when the id is unknown; only a removal that happened is recorded.
		if (!store.removeAssignment(id)) {
			throw new Failure(Failure.Code.NOT_FOUND, "Desired revision not found");
		}
		var details = new LinkedHashMap<String, String>();
		details.put("resourceId", id.toString());
		details.put("reason", "desired revision removed");
		recorder.record(invocation, "desired", "succeeded", details);
	}

	/**
	 * The version a target must carry: a positive integer, with or without a leading {@code v}.
	 */
	private static int version(String version) {
		// Null becomes empty text, which fails to parse and is rejected below.
		String text = version == null ? "" : version.trim();
		if (text.startsWith("v") || text.startsWith("V")) {
			// Only one leading v is stripped, so "vv3" is rejected.
			text = text.substring(1);
		}
		try {
			int number = Integer.parseInt(text);
			// Zero and negative numbers are rejected, for example "v0" or "-2".
			if (number > 0) {
				return number;
			}
		} catch (NumberFormatException ignored) {
			// rejected below
		}
		throw new Failure(Failure.Code.INVALID_CONFIGURATION, "version must be a released version number");
	}

	// --- plan ------------------------------------------------------------------------------------------------------

	/** One target's place in the fleet, with everything needed to act on it. */
	public record Row(FleetTarget target, DesiredRevision desired, String appliedVersion, TargetReceipt receipt) {
	}

	/**
	 * Build the plan: one row per target and matched project, or a skipped row for a target nothing matches.
	 *
	 * <p>Revisions are matched against current labels every time, so a target labelled after a declaration still
	 * receives it.
	 */
	public List<Row> plan(Invocation invocation) {
		// Targets and revisions are read once for the whole plan, so every row is judged against
		// the same snapshot.
		var all = targets();
		var assignments = assignments();
		var rows = new ArrayList<Row>();
		for (var target : all) {
			// Insertion order follows the oldest-first revisions, so rows for one target appear in
			// the order their projects were first declared.
			var byProject = new LinkedHashMap<UUID, List<FleetStore.Assignment>>();
			for (var assignment : assignments) {
				if (assignment.matches(target.labels())) {
					byProject.computeIfAbsent(assignment.projectId(), k -> new ArrayList<>()).add(assignment);
				}
			}
			if (byProject.isEmpty()) {
				// A target with no matching revision still gets a row, so the plan has at least
				// one row per target.
				rows.add(nothingDesired(target));
				continue;
			}
			for (var entry : byProject.entrySet()) {
				// Rows that reach validation save a receipt and write an audit record, so building
				// a plan has side effects.
				rows.add(row(invocation, target, entry.getKey(), entry.getValue()));
			}
		}
		return rows;
	}

	private Row nothingDesired(FleetTarget target) {
		// Not saved, and a new id is drawn each time the plan is built.
		var receipt = new TargetReceipt(UUID.randomUUID(), target.id(), null, null, null, TargetState.SKIPPED,
				"No desired revision is assigned to this target", null, null, clock.instant());
		return new Row(target, null, null, receipt);
	}

	private Row row(Invocation invocation, FleetTarget target, UUID projectId,
			List<FleetStore.Assignment> matched) {
		// With several matches the oldest revision is shown as desired, but the row is blocked
		// below.
		DesiredRevision desired = matched.getFirst().desired();
		String applied = appliedVersion(target.id(), projectId).orElse(null);
		// Blocked conflict receipts are not saved, so they never affect appliedVersion.
		if (matched.size() > 1) {
			var reason = "Conflicting desired revisions of this project match the target: "
					+ String.join("; ", matched.stream()
							.map(a -> "version " + a.version() + " for " + FleetLabels.text(a.selector()))
							.toList());
			return new Row(target, desired, applied, unrecorded(target, desired, applied, reason));
		}
		// Plain string comparison works because both sides normally hold the normalised number,
		// for example "3" and "3".
		if (desired.version().equals(applied)) {
			// A run would activate what is already live: no promotion, no publication.
			var receipt = new TargetReceipt(UUID.randomUUID(), target.id(), projectId, desired.version(), applied,
					TargetState.SKIPPED, "Already at version " + applied, null, null, clock.instant());
			return new Row(target, desired, applied, receipt);
		}
		return new Row(target, desired, applied, validate(invocation, target, desired));
	}

	/**
	 * A blocked receipt for a target that conflicting revisions match. It is not persisted.
	 */
	private TargetReceipt unrecorded(FleetTarget target, DesiredRevision desired, String applied, String reason) {
		return new TargetReceipt(UUID.randomUUID(), target.id(), desired.projectId(), desired.version(), applied,
				TargetState.BLOCKED, clip(reason), null, null, clock.instant());
	}

	// --- validate and apply ----------------------------------------------------------------------------------------

	@Override
	public TargetReceipt validate(Invocation invocation, FleetTarget target, DesiredRevision desired) {
		// The version running before this check is recorded as the receipt's previous version.
		String previous = appliedVersion(target.id(), desired.projectId()).orElse(null);
		var checked = check(invocation, target, desired);
		// A refusal or a planner failure both become BLOCKED; only an allowed plan becomes
		// VALIDATED.
		TargetState state = checked.allowed() ? TargetState.VALIDATED : TargetState.BLOCKED;
		String reason = checked.allowed() ? "Validated on the target" : checked.reason();
		return keep(invocation, "validate", target, desired, previous, state, reason, checked, null);
	}

	@Override
	public TargetReceipt apply(Invocation invocation, FleetTarget target, DesiredRevision desired, UUID rolloutId) {
		// Everything inside runs under the lock keyed by the target id, so the check and the
		// publish are not interleaved with another apply call that uses the same lock set.
		return locks.run(target.id(), target.name(), "apply",
				() -> applyLocked(invocation, target, desired, rolloutId));
	}

	private TargetReceipt applyLocked(Invocation invocation, FleetTarget target, DesiredRevision desired,
			UUID rolloutId) {
		String previous = appliedVersion(target.id(), desired.projectId()).orElse(null);
		var checked = check(invocation, target, desired);
		// A blocked apply still saves a receipt and carries the rollout id, so the rollout can see
		// why this target stopped.
		if (checked.allowed() == false) {
			return keep(invocation, "apply", target, desired, previous, TargetState.BLOCKED, checked.reason(), checked,
					rolloutId);
		}
		String comment = "Fleet distribution of release " + desired.version();
		try {
			// Publishes the plan that was just checked, not a newly built one, so what goes out is
			// what passed validation.
			var result = promotion.publish(invocation, checked.plan(), comment, null);
			// The import can commit while activation fails. A commit alone is not a placement.
			boolean activated = result.applied() && result.releaseError() == null;
			TargetState state = activated ? TargetState.APPLIED : TargetState.FAILED;
			String reason = activated ? "Activated release " + desired.version() : failure(result);
			return keep(invocation, "apply", target, desired, previous, state, reason, checked, rolloutId);
		} catch (Failure ex) {
			LOG.log(System.Logger.Level.WARNING, "Fleet apply to " + target.name() + " failed", ex);
			return keep(invocation, "apply", target, desired, previous, TargetState.FAILED,
					"The target did not apply the release: " + ex.getMessage(), checked, rolloutId);
		}
	}

	private static String failure(ProjectPublisher.Result result) {
		// The release error wins over the remote error, and the generic text is used only when
		// neither is present.
		if (result.releaseError() != null) {
			return result.releaseError();
		}
		String error = result.remote().path("error").asText(null);
		if (error != null) {
			return "The target refused the import: " + error;
		}
		return "The target did not commit the import";
	}

	/** A validation outcome. {@code plan} is carried so {@code apply} publishes exactly what was validated. */
	private record Checked(boolean allowed, String reason, String digest, EnvironmentPromotion.Plan plan) {
	}

	/** Build and evaluate the plan; this reads the target's verdict. */
	private Checked check(Invocation invocation, FleetTarget target, DesiredRevision desired) {
		int number;
		try {
			// Parsed again because a DesiredRevision passed to validate or apply may not hold a
			// normalised number; a bad version blocks instead of throwing.
			number = version(desired.version());
		} catch (Failure ex) {
			return new Checked(false, ex.getMessage(), null, null);
		}
		try {
			var plan = promotion.plan(invocation, desired.projectId(), target.id(), number);
			if (plan.allowed()) {
				return new Checked(true, null, plan.digest(), plan);
			}
			// A refused plan keeps its digest, so the receipt names exactly the plan that was
			// refused.
			return new Checked(false, refusals(plan.json()), plan.digest(), plan);
		} catch (Failure ex) {
			LOG.log(System.Logger.Level.INFO, "Fleet target " + target.name() + " not validated", ex);
			// A planner failure is logged at INFO and has no digest, because no plan exists to
			// name.
			return new Checked(false, ex.getMessage(), null, null);
		}
	}

	/** The plan's own reasons, passed through rather than reworded. */
	private static String refusals(ObjectNode plan) {
		var parts = new ArrayList<String>();
		// Example: two refusals with codes A and B give "A: first message; B: second message"; no
		// refusals give an empty reason.
		for (JsonNode refusal : plan.path("refusals")) {
			parts.add(refusal.path("code").asText() + ": " + refusal.path("message").asText());
		}
		return String.join("; ", parts);
	}

	private TargetReceipt keep(Invocation invocation, String action, FleetTarget target, DesiredRevision desired,
			String previous, TargetState state, String reason, Checked checked, UUID rolloutId) {
		// Every validate and apply outcome is saved and then audited in that order, so an audit
		// record always refers to a saved receipt id.
		var receipt = new TargetReceipt(UUID.randomUUID(), target.id(), desired.projectId(), desired.version(),
				previous, state, clip(reason), checked.digest(), rolloutId, clock.instant());
		store.saveReceipt(receipt);
		audit(invocation, action, receipt);
		return receipt;
	}

	private void audit(Invocation invocation, String action, TargetReceipt receipt) {
		var details = new LinkedHashMap<String, String>();
		details.put("resourceId", receipt.targetId().toString());
		details.put("state", receipt.state().name());
		if (receipt.planDigest() != null) {
			details.put("planDigest", receipt.planDigest());
		}
		String context = "project " + receipt.projectId() + " release " + receipt.version()
				+ (receipt.rolloutId() == null ? "" : " rollout " + receipt.rolloutId()) + ": ";
		details.put("reason", clip(context + receipt.reason()));
		recorder.record(invocation, action, outcome(receipt.state()), details);
	}

	private static String outcome(TargetState state) {
		// VALIDATED, APPLIED and HEALTHY count as success and BLOCKED as denied; every other
		// state, FAILED included, is reported as failed.
		return switch (state) {
			case VALIDATED, APPLIED, HEALTHY -> "succeeded";
			case BLOCKED -> "denied";
			default -> "failed";
		};
	}

	// --- evidence --------------------------------------------------------------------------------------------------

	/**
	 * The version named by the newest receipt of the project in a running state, among the target's last 100
	 * receipts.
	 */
	@Override
	public Optional<String> appliedVersion(UUID targetId, UUID projectId) {
		// The first match wins, so this gives the newest only if the store lists receipts newest
		// first; for example FAILED 4 followed by APPLIED 3 gives "3". A running receipt beyond
		// the last 100 is not seen, and the result is then empty.
		for (var receipt : store.receipts(targetId, 100)) {
			if (projectId.equals(receipt.projectId()) && RUNNING.contains(receipt.state())) {
				return Optional.ofNullable(receipt.version());
			}
		}
		return Optional.empty();
	}

	@Override
	public List<TargetReceipt> receipts(UUID targetId) {
		// Capped at the same 100 receipts that appliedVersion reads.
		return store.receipts(targetId, 100);
	}

	// --- health ----------------------------------------------------------------------------------------------------

	@Override
	public FleetDistribution.Health health(FleetTarget target) {
		// Looks the link up again in the current inventory rather than reusing the one used when
		// the target was built.
		JsonNode entry = entry(target.inventoryId());
		if (entry == null) {
			// With no entry the target is UNREACHABLE and never ready; the summary tells a missing
			// link apart from a link that matches nothing.
			return new FleetDistribution.Health(FleetInventory.Freshness.UNREACHABLE, false, null, target.inventoryId() == null
					? "No fleet report is linked to this target"
					: "The linked gateway is not in the fleet inventory");
		}
		// Missing freshness falls back to UNREACHABLE; text that is not a Freshness constant makes
		// valueOf throw.
		var freshness = FleetInventory.Freshness.valueOf(entry.path("freshness").asText("UNREACHABLE"));
		var reportedAt = instant(entry.path("reportedAt").asText(null));
		String status = entry.path("health").path("status").asText("UNKNOWN");
		boolean live = freshness == FleetInventory.Freshness.LIVE;
		// Ready needs both LIVE freshness and status OK or WARNING; a LIVE entry with any other
		// status is not ready.
		boolean ready = live && (status.equals("OK") || status.equals("WARNING"));
		return new FleetDistribution.Health(freshness, ready, reportedAt, summary(entry, live, status));
	}

	private JsonNode entry(String inventoryId) {
		if (inventoryId == null) {
			return null;
		}
		// Accepts either the gateway id or the link id, so a pin stored as either form finds the
		// entry.
		for (JsonNode entry : inventory.get().path("gateways")) {
			if (inventoryId.equals(entry.path("gatewayId").asText(null))
					|| inventoryId.equals(entry.path("linkId").asText(null))) {
				return entry;
			}
		}
		return null;
	}

	private static String summary(JsonNode entry, boolean live, String status) {
		// A null or absent lastSeen wins over freshness, so such an entry never reports as live in
		// the summary.
		if (entry.path("lastSeen").isNull() || entry.path("lastSeen").isMissingNode()) {
			return "No report has arrived";
		}
		if (live) {
			return "Live: " + status;
		}
		// A missing ageMs counts as 0 and reads "0 s ago".
		long ageMs = entry.path("ageMs").asLong(0);
		return "Last reported " + status + " " + age(ageMs) + " ago";
	}

	private static String age(long ms) {
		// Shows only the largest whole unit, truncated: 90,000,000 ms is 25 h and reads "1 d",
		// 5,400,000 ms reads "1 h", 59,999 ms reads "59 s".
		Duration d = Duration.ofMillis(ms);
		if (d.toDays() > 0) {
			return d.toDays() + " d";
		}
		if (d.toHours() > 0) {
			return d.toHours() + " h";
		}
		if (d.toMinutes() > 0) {
			return d.toMinutes() + " min";
		}
		return d.toSeconds() + " s";
	}

	// --- wire ------------------------------------------------------------------------------------------------------

	public ObjectNode json(FleetTarget target) {
		ObjectNode node = WireJson.object();
		node.put("id", target.id().toString());
		node.put("name", target.name());
		node.put("environment", target.environment());
		node.set("labels", FleetCodec.labels(target.labels()));
		// A null inventory id is written as JSON null, since Jackson's put stores null for a null
		// string.
		node.put("inventoryId", target.inventoryId());
		// Reads the store again and calls health, which reads the inventory again, so each target
		// rendered costs fresh lookups.
		node.put("inventoryPinned", inventoryPinned(target.id()));
		node.set("health", json(health(target)));
		return node;
	}

	public static ObjectNode json(FleetDistribution.Health health) {
		ObjectNode node = WireJson.object();
		node.put("freshness", health.freshness().name());
		node.put("ready", health.ready());
		// An unparsable or missing report time is written as JSON null.
		node.put("reportedAt", health.reportedAt() == null ? null : health.reportedAt().toString());
		node.put("summary", health.summary());
		return node;
	}

	public ObjectNode json(FleetStore.Assignment assignment, String projectName, List<UUID> ids) {
		ObjectNode node = WireJson.object();
		node.put("id", assignment.id().toString());
		node.put("projectId", assignment.projectId().toString());
		node.put("projectName", projectName);
		node.put("version", assignment.version());
		node.set("selector", FleetCodec.labels(assignment.selector()));
		// The ids are written as given, usually the result of matching against current labels.
		ArrayNode list = node.putArray("targetIds");
		for (UUID id : ids) {
			list.add(id.toString());
		}
		node.put("updatedAt", assignment.updatedAt().toString());
		return node;
	}

	public ObjectNode json(Row row) {
		ObjectNode node = WireJson.object();
		node.set("target", json(row.target()));
		// Only the skipped row for a target with no matching revision has no desired revision, and
		// it is written as an explicit null.
		if (row.desired() == null) {
			node.putNull("desired");
		} else {
			node.putObject("desired")
					.put("projectId", row.desired().projectId().toString())
					.put("version", row.desired().version());
		}
		node.put("appliedVersion", row.appliedVersion());
		node.set("receipt", receiptJson(row.receipt()));
		return node;
	}

	/** Receipts with a project go through the codec; those without one are written here with explicit nulls. */
	public static ObjectNode receiptJson(TargetReceipt receipt) {
		// A receipt with no project comes only from nothingDesired, and it is written here with
		// explicit nulls.
		if (receipt.projectId() != null) {
			return FleetCodec.json(receipt);
		}
		ObjectNode node = WireJson.object();
		node.put("id", receipt.id().toString());
		node.put("targetId", receipt.targetId().toString());
		node.putNull("projectId");
		node.putNull("version");
		node.putNull("previousVersion");
		node.put("state", receipt.state().name());
		node.put("reason", receipt.reason());
		node.putNull("planDigest");
		node.putNull("rolloutId");
		node.put("at", receipt.at().toString());
		return node;
	}

	private static String clip(String text) {
		// A null reason becomes empty text, so receipts and audit details never hold null there.
		if (text == null) {
			return "";
		}
		// Example: a 1500-character reason keeps its first 1000 characters.
		return text.length() > MAX_REASON ? text.substring(0, MAX_REASON) : text;
	}

	private static String blankToNull(String text) {
		// "  abc " becomes "abc", while null or whitespace-only text becomes null.
		return text == null || text.isBlank() ? null : text.trim();
	}

	private static Instant instant(String text) {
		if (text == null) {
			return null;
		}
		try {
			// An unparsable timestamp gives null rather than an exception, so health still renders
			// for an entry with a bad reportedAt.
			return Instant.parse(text);
		} catch (RuntimeException ex) {
			return null;
		}
	}
}
