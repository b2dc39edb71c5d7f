/*
 * Turns an agent's proposed edit, either one pipeline body or an ordered batch of tag model
 * creates and updates, into a stored proposal, and later decides that proposal. check normalises
 * the wire JSON into a payload plus a validation report and resolves each update's base revision
 * against the current head. create stores the result as PENDING even when it is invalid. apply and
 * reject re-read the stored proposal while holding a per-id guard in applying. A COMMIT re-runs
 * the conflict and validation checks, writes the changes one by one, and records APPLIED, FAILED
 * or INDETERMINATE, with every step going through the Backend and being audited.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.AgentStore;
import com.rennerio.scadaops.kernel.FeatureBackend;
import com.rennerio.scadaops.kernel.ResourceAdministration;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.time.Clock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The agent/MCP side of proposals: the wire checker, MCP proposals, and the
 * review flow. The services it needs arrive through the {@link Backend}. */
final class AgentProposals {
	private static final System.Logger LOG = System.getLogger(AgentProposals.class.getName());

	/** Required for MCP use and for seeing and deciding one's own proposals. */
	static final NamespacedId USE = new NamespacedId("com.rennerio.scadaops/agents.use");

	/** May see and reject every user's proposals. */
	static final NamespacedId ADMIN = new NamespacedId("com.rennerio.scadaops/agents.admin");

	/** Audit action of a new proposal. */
	static final NamespacedId PROPOSE = new NamespacedId(
			"com.rennerio.scadaops/agents.propose");

	/** Audit action of an applied proposal. */
	static final NamespacedId APPLY = new NamespacedId("com.rennerio.scadaops/agents.apply");

	/** Audit action of a rejected proposal. */
	static final NamespacedId REJECT = new NamespacedId(
			"com.rennerio.scadaops/agents.reject");

	/** The only model resources a proposal may carry. */
	static final NamespacedId TAG_TYPE = new NamespacedId("com.rennerio.scadaops.tags/type");
	static final NamespacedId TAG_INSTANCE = new NamespacedId("com.rennerio.scadaops.tags/instance");
	static final NamespacedId TAG_FOLDER = new NamespacedId("com.rennerio.scadaops.tags/folder");
	/**
	 * modelType matches these by their exact value string, and the sorted list also appears in the
	 * error for an unknown type.
	 */
	static final Set<NamespacedId> MODEL_TYPES = Set.of(TAG_TYPE, TAG_INSTANCE, TAG_FOLDER);
	/**
	 * Bounds a model proposal's changes array: zero entries or 201 entries fail with a single
	 * error on changes, and nothing is parsed.
	 */
	static final int MAX_CHANGES = 200;
	/**
	 * Length cap on the stripped summary; longer text is cut, never rejected.
	 */
	static final int MAX_SUMMARY = 1_000;
	/**
	 * Upper bound for list; any limit outside 1 to 500 is refused.
	 */
	static final int MAX_LIST = 500;

	/**
	 * Failure codes after which commitOne marks a change FAILED with indeterminate false. Any
	 * other Failure code, or any other runtime exception, makes the outcome INDETERMINATE.
	 */
	private static final Set<Failure.Code> DEFINITE = Set.of(Failure.Code.INVALID_CONFIGURATION,
			Failure.Code.CONFLICT, Failure.Code.PERMISSION_DENIED, Failure.Code.NOT_FOUND,
			Failure.Code.UNSUPPORTED, Failure.Code.CAPACITY_EXHAUSTED);

	/** The services this class uses. */
	interface Backend {
		/**
		 * Source of both the created timestamps and the decided timestamps.
		 */
		Clock clock();

		/**
		 * Every read, insert and update of a proposal goes through this store.
		 */
		AgentStore store();

		/** Requires a permission; throws a PERMISSION_DENIED failure without it. */
		void authorize(Invocation invocation, NamespacedId permission);

		/** Validates a pipeline body. */
		PipelineService.Validation validatePipeline(Invocation invocation, UUID resourceId, String bodyJson);

		/** Validates write requests. */
		List<ResourceAdministration.ValidationOutcome> validate(Invocation invocation,
				List<ResourceAdministration.WriteRequest> requests);

		/**
		 * Current revision of a resource, empty when it does not exist. It is used both to resolve
		 * bases at check time and to detect conflicts before a commit.
		 */
		Optional<ResourceRevision> head(Invocation invocation, UUID resourceId);

		/** ONE change as ONE committed write. */
		ResourceRevision commit(Invocation invocation, ResourceAdministration.WriteRequest request);

		/**
		 * Receives the ordered attribute map built by audit; audit catches and logs its runtime
		 * failures.
		 */
		void audit(Invocation invocation, NamespacedId action, String outcome, Map<String, String> details);
	}

	/** The outcome of checking a wire proposal. */
	record Checked(boolean valid, ObjectNode payload, ObjectNode validation, String summary) {}

	/** One normalised change. */
	private record Change(String op, UUID id, NamespacedId type, Digest base, JsonNode body) {}

	private final Backend backend;
	/** Ids of proposals being decided right now, so two decisions on one
	 * proposal don't overlap. */
	private final Set<UUID> applying = ConcurrentHashMap.newKeySet();

	AgentProposals(Backend backend) {
		this.backend = backend;
	}

	Backend backend() {
		return backend;
	}

	// --- checking ----------------------------------------------------------

	Checked check(Invocation invocation, AgentStore.ProposalKind kind, JsonNode proposal,
			Map<UUID, Digest> observed) {
		// Collects field errors in order, with dotted paths and [n] indexes such as
		// changes[2].body.name.
		var errors = new Errors();
		// The summary is read before the shape check. A null or non-object proposal therefore
		// yields an empty summary rather than an exception.
		var summary = summary(proposal);
		if (proposal == null || !proposal.isObject()) {
			errors.add("", "the proposal must be an object");
			// An invalid result still carries an empty payload object, so create can store it.
			return new Checked(false, WireJson.object(), errors.validation(), summary);
		}
		return kind == AgentStore.ProposalKind.PIPELINE
				? checkPipeline(invocation, proposal, observed, errors, summary)
				: checkModel(invocation, proposal, observed, errors, summary);
	}

	private static String summary(JsonNode proposal) {
		var node = proposal == null ? null : proposal.get("summary");
		// A missing or non-text summary becomes empty, and surrounding whitespace is stripped
		// before the length cap.
		var text = node != null && node.isTextual() ? node.textValue().strip() : "";
		return text.length() > MAX_SUMMARY ? text.substring(0, MAX_SUMMARY) : text;
	}

	// Pipeline proposal -----------------------------------------------------

	private Checked checkPipeline(Invocation invocation, JsonNode proposal, Map<UUID, Digest> observed,
			Errors errors, String summary) {
		var payload = WireJson.object();
		// An absent or null pipelineId means a new pipeline. A malformed one records an error and
		// also yields null.
		var id = uuid(proposal, "pipelineId", errors);
		var body = proposal.path("body");
		Digest base = null;
		// Only an update has a base. base records its errors under id and baseRevision with no
		// prefix.
		if (id != null)
			base = base(invocation, id, FeatureBackend.PIPELINE, proposal, observed, errors, "");
		putId(payload, "pipelineId", id);
		// The payload echoes the resolved base, so a stored proposal pins the revision it was
		// checked against even when the caller gave none.
		payload.put("baseRevision", base == null ? null : base.hex());
		// Without an object body nothing further can be validated, so this returns at once with
		// body set to JSON null.
		if (!body.isObject()) {
			errors.add("body", "must be a complete graph pipeline object");
			payload.putNull("body");
			return new Checked(false, payload, errors.validation(), summary);
		}
		payload.set("body", body);
		// Id or base errors stop the check before either backend validator runs.
		if (!errors.isEmpty())
			return new Checked(false, payload, errors.validation(), summary);
		// The pipeline diagnostics first.
		var diagnostics = backend.validatePipeline(invocation, id, body.toString());
		for (var diagnostic : diagnostics.diagnostics())
			if (diagnostic.severity() == PipelineService.Severity.ERROR)
				errors.add(path(diagnostic), diagnostic.message());
		// Then, when the structure is sound, the validation of the write that
		// would be committed.
		if (diagnostics.valid() && errors.isEmpty()) {
			// A create has no id, so write validation runs against a fresh random id that is never
			// written into the payload.
			var subject = id != null ? id : UUID.randomUUID();
			var request = new ResourceAdministration.WriteRequest(subject, FeatureBackend.PIPELINE,
					null, base, body.toString());
			// Write errors are nested under body; a write error at path nodes becomes body.nodes.
			for (var outcome : backend.validate(invocation, List.of(request)))
				for (var error : outcome.errors())
					errors.add("body" + suffix(error.path()), error.message());
		}
		var validation = errors.validation();
		// The full diagnostic list, warnings included, is attached to the returned report, while
		// Errors keeps only ERROR diagnostics as field errors.
		validation.set("diagnostics", PipelineWire.diagnostics(diagnostics.diagnostics()));
		return new Checked(errors.isEmpty(), payload, validation, summary);
	}

	private static String path(PipelineService.Diagnostic diagnostic) {
		// Picks the most specific location: a stage wins over a trigger, and a trigger wins over
		// an edge. For example, stage s1 with field config gives stages.s1.config, and an edge
		// from a on port out to b with no field gives edges.a.out->b.
		var base = diagnostic.stageId() != null ? "stages." + diagnostic.stageId()
				: diagnostic.triggerId() != null ? "triggers." + diagnostic.triggerId()
				: diagnostic.edge() != null ? "edges." + diagnostic.edge().from() + "."
						+ diagnostic.edge().port() + "->" + diagnostic.edge().to()
				: "body";
		return diagnostic.field() == null ? base : base + "." + diagnostic.field();
	}

	private static String suffix(String path) {
		// Joins a nested error path onto its parent: null or empty adds nothing, and config adds
		// .config.
		return path == null || path.isEmpty() ? "" : "." + path;
	}

	// Model proposal --------------------------------------------------------

	private Checked checkModel(Invocation invocation, JsonNode proposal, Map<UUID, Digest> observed,
			Errors errors, String summary) {
		var payload = WireJson.object();
		var stored = payload.putArray("changes");
		var changes = proposal.path("changes");
		// A non-array fails here with a single error and an empty changes array in the payload, as
		// does a count outside 1 to MAX_CHANGES.
		if (!changes.isArray() || changes.isEmpty() || changes.size() > MAX_CHANGES) {
			errors.add("changes", "must hold 1 to " + MAX_CHANGES + " changes");
			return new Checked(false, payload, errors.validation(), summary);
		}
		var parsed = new ArrayList<Change>();
		var seen = new HashSet<UUID>();
		// Becomes true at the first instance, after which any type or folder is an ordering error.
		// With the sequence type, instance, folder, changes[2] is flagged.
		var instanceSeen = false;
		for (var n = 0; n < changes.size(); n++) {
			var at = "changes[" + n + "]";
			var change = change(invocation, changes.get(n), at, observed, errors);
			// A change that could not be parsed is left out of both parsed and stored, and its
			// errors are already recorded.
			if (change == null)
				continue;
			// Each resource may be named by one change only.
			if (!seen.add(change.id()))
				errors.add(at + ".id", "is named by an earlier change");
			// Types and folders must precede instances.
			if (change.type().equals(TAG_INSTANCE))
				instanceSeen = true;
			else if (instanceSeen)
				errors.add(at, "types and folders must come before instances (dependency order)");
			// Duplicate or misordered changes are still kept and echoed in the payload; only the
			// error list marks them.
			parsed.add(change);
			stored.add(changeJson(change));
		}
		// The backend validator runs only when every change parsed cleanly, so outcome index n
		// lines up with changes[n].
		if (errors.isEmpty())
			validateChanges(invocation, parsed, errors);
		return new Checked(errors.isEmpty(), payload, errors.validation(), summary);
	}

	private Change change(Invocation invocation, JsonNode node, String at, Map<UUID, Digest> observed,
			Errors errors) {
		if (!node.isObject()) {
			errors.add(at, "must be an object");
			return null;
		}
		// op is case-sensitive: only the exact strings CREATE and UPDATE pass.
		var op = node.path("op").asText("");
		if (!op.equals("CREATE") && !op.equals("UPDATE")) {
			errors.add(at + ".op", "must be CREATE or UPDATE");
			return null;
		}
		var type = modelType(node.path("type").asText(""));
		if (type == null) {
			errors.add(at + ".type", "must be one of " + MODEL_TYPES.stream().sorted().toList());
			return null;
		}
		// uuid has already recorded a malformed id, so only a missing or null id gets the required
		// error here.
		var id = uuid(node, "id", errors, at);
		if (id == null) {
			if (!node.hasNonNull("id"))
				errors.add(at + ".id", "is required");
			return null;
		}
		if (!node.path("body").isObject()) {
			errors.add(at + ".body", "must be an object");
			return null;
		}
		Digest base = null;
		if (op.equals("CREATE")) {
			// A create must name an id that does not exist at check time, and moved repeats this
			// test before any commit.
			if (backend.head(invocation, id).isPresent())
				errors.add(at + ".id", "already exists");
		} else
			base = base(invocation, id, type, node, observed, errors, at);
		return new Change(op, id, type, base, node.get("body"));
	}

	private static NamespacedId modelType(String value) {
		// Returns null for any unknown string, including the empty default used when type is
		// missing.
		for (var type : MODEL_TYPES)
			if (type.value().equals(value))
				return type;
		return null;
	}

	/** The base revision of an update: the given one, else the observed one,
	 * else the current head. It must match the current head. */
	private Digest base(Invocation invocation, UUID id, NamespacedId type, JsonNode node,
			Map<UUID, Digest> observed, Errors errors, String at) {
		var prefix = at.isEmpty() ? "" : at + ".";
		// One head lookup serves the existence check, the type check and the revision comparison.
		var head = backend.head(invocation, id).orElse(null);
		if (head == null) {
			errors.add(prefix + "id", "names no resource");
			return null;
		}
		// A resource of another type is rejected with its actual type named, for example when an
		// update declared as a folder names an instance.
		if (!head.content().typeId().equals(type)) {
			errors.add(prefix + "id", "names a " + head.content().typeId().value());
			return null;
		}
		var given = digest(node, "baseRevision", errors, prefix);
		// Precedence is the given baseRevision, then the caller's observed revision, then the head
		// itself. When neither is given the head is used, so the comparison below always passes.
		// An observed revision older than the head yields the changed-since-read error.
		var base = given != null ? given : observed.getOrDefault(id, head.revision());
		if (!base.equals(head.revision()))
			errors.add(prefix + "baseRevision", "the resource changed since it was read");
		// The base is returned even after a mismatch, so the payload shows which revision was
		// assumed.
		return base;
	}

	private void validateChanges(Invocation invocation, List<Change> changes, Errors errors) {
		var requests = new ArrayList<ResourceAdministration.WriteRequest>();
		for (var change : changes)
			requests.add(request(change));
		// The whole batch is validated in one call, and the outcomes are read by position against
		// the requests.
		var outcomes = backend.validate(invocation, requests);
		for (var n = 0; n < outcomes.size(); n++)
			for (var error : outcomes.get(n).errors())
				errors.add("changes[" + n + "].body" + suffix(error.path()), error.message());
	}

	private static ResourceAdministration.WriteRequest request(Change change) {
		// Builds the same write request for validation and for commit, with the body serialised
		// back to JSON text.
		return new ResourceAdministration.WriteRequest(change.id(), change.type(), null,
				change.base(), change.body().toString());
	}

	private static ObjectNode changeJson(Change change) {
		var node = WireJson.object();
		node.put("op", change.op());
		node.put("type", change.type().value());
		node.put("id", change.id().toString());
		node.put("baseRevision", change.base() == null ? null : change.base().hex());
		node.set("body", change.body());
		return node;
	}

	/** Collects the checker's field errors. */
	private static final class Errors {
		/**
		 * Entries are appended in the order the checks run, so the first entry is the earliest
		 * failure, which preflight puts in its exception message.
		 */
		private final ArrayNode list = WireJson.array();

		void add(String path, String message) {
			list.addObject().put("path", path).put("message", message);
		}

		boolean isEmpty() {
			return list.isEmpty();
		}

		ObjectNode validation() {
			var node = WireJson.object();
			node.put("valid", list.isEmpty());
			// A deep copy: additions to the returned node, such as the pipeline diagnostics, stay
			// out of the collector. Errors added later do not show up in a report already
			// returned.
			node.set("errors", list.deepCopy());
			return node;
		}
	}

	private static UUID uuid(JsonNode node, String field, Errors errors) {
		return uuid(node, field, errors, "");
	}

	private static UUID uuid(JsonNode node, String field, Errors errors, String at) {
		var value = node.get(field);
		// An absent or JSON null value returns null without an error, and the caller decides
		// whether absence is an error.
		if (value == null || value.isNull())
			return null;
		var path = at.isEmpty() ? field : at + "." + field;
		// Numbers and other non-text values fail the same way as unparsable text.
		if (!value.isTextual()) {
			errors.add(path, "must be a resource id");
			return null;
		}
		try {
			return UUID.fromString(value.textValue());
		} catch (IllegalArgumentException rejected) {
			errors.add(path, "must be a resource id");
			return null;
		}
	}

	private static Digest digest(JsonNode node, String field, Errors errors, String prefix) {
		var value = node.get(field);
		if (value == null || value.isNull())
			return null;
		try {
			// asText turns any node into text, so even a numeric value reaches Digest. The
			// constructor rejects a malformed value by throwing a Failure, which is caught here.
			return new Digest(value.asText());
		} catch (Failure rejected) {
			errors.add(prefix + field, "must be a revision (64 hex digits)");
			return null;
		}
	}

	private static void putId(ObjectNode node, String field, UUID id) {
		// Writes an explicit JSON null rather than omitting the field, so the key is always
		// present.
		if (id == null)
			node.putNull(field);
		else
			node.put(field, id.toString());
	}

	// --- MCP surface -------------------------------------------------------

	AgentStore.Proposal create(Invocation invocation, AgentStore.ProposalKind kind,
			AgentStore.Source source, UUID runId, Checked checked) {
		var now = backend.clock().instant();
		// A proposal always starts PENDING with no result, even when checked.valid is false. The
		// payload and validation are stored as JSON text.
		var proposal = new AgentStore.Proposal(UUID.randomUUID(), kind, source, runId,
				invocation.actorId(), now, AgentStore.ProposalState.PENDING, checked.summary(),
				checked.payload().toString(), checked.validation().toString(), null);
		// Inserted before the audit, so an audit failure cannot lose the proposal.
		backend.store().insertProposal(proposal);
		audit(invocation, PROPOSE, "succeeded", proposal, kind + " proposal from " + source
				+ " valid=" + checked.valid() + changes(proposal));
		return proposal;
	}

	/** The MCP tool path: one call INSERTS the proposal and applies nothing. */
	AgentStore.Proposal proposeFromMcp(Invocation invocation, AgentStore.ProposalKind kind,
			JsonNode arguments) {
		// Proposing needs USE, so an admin without USE is denied here.
		backend.authorize(invocation, USE);
		// The MCP path passes no observed revisions, so each update's base is either the given one
		// or the current head.
		var checked = check(invocation, kind, arguments, Map.of());
		return create(invocation, kind, AgentStore.Source.MCP, null, checked);
	}

	AgentStore.Proposal get(Invocation invocation, UUID id) {
		// Existence is checked before visibility, so a missing id yields NOT_FOUND before any
		// PERMISSION_DENIED.
		var proposal = backend.store().proposal(id)
				.orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Proposal not found"));
		if (!visible(invocation, proposal))
			throw new Failure(Failure.Code.PERMISSION_DENIED, "Not your proposal");
		return proposal;
	}

	List<AgentStore.Proposal> list(Invocation invocation, AgentStore.ProposalState state,
			AgentStore.ProposalKind kind, int limit) {
		// An admin lists every user's proposals, while anyone else needs USE and sees only their
		// own.
		var admin = holds(invocation, ADMIN);
		if (!admin)
			backend.authorize(invocation, USE);
		// The limit is checked after permissions, so an unauthorised caller gets PERMISSION_DENIED
		// even with a bad limit.
		if (limit < 1 || limit > MAX_LIST)
			throw new Failure(Failure.Code.INVALID_CONFIGURATION,
					"limit must be 1 to " + MAX_LIST);
		var owner = admin ? null : invocation.actorId();
		return backend.store().proposals(new AgentStore.ProposalQuery(owner, kind, state, limit));
	}

	private boolean visible(Invocation invocation, AgentStore.Proposal proposal) {
		// Admins see every proposal without needing USE.
		if (holds(invocation, ADMIN))
			return true;
		// A missing USE throws here rather than returning false; only an ownership mismatch
		// returns false.
		backend.authorize(invocation, USE);
		return proposal.createdBy().equals(invocation.actorId());
	}

	/** Probes a permission: only a permission denial reads as false, any other
	 * failure propagates. */
	boolean holds(Invocation invocation, NamespacedId permission) {
		try {
			backend.authorize(invocation, permission);
			return true;
		} catch (Failure denied) {
			// Any other failure code propagates rather than reading as a denial.
			if (denied.code() == Failure.Code.PERMISSION_DENIED)
				return false;
			throw denied;
		}
	}

	// --- review ------------------------------------------------------------

	AgentStore.Proposal reject(Invocation invocation, UUID id) {
		get(invocation, id);
		// get above has already checked visibility, so an admin or the owner may reject. If the id
		// is already claimed, a concurrent reject or apply of the same id fails at once with
		// CONFLICT instead of waiting.
		if (!applying.add(id))
			throw new Failure(Failure.Code.CONFLICT, "The proposal is being applied");
		try {
			// Re-read under the guard, so a proposal decided between get and this point is refused
			// as no longer PENDING.
			var proposal = pending(id);
			var result = decision(invocation, "REJECT");
			// The validation stays as recorded at the last check; only the state and the result
			// change.
			var decided = proposal.decided(AgentStore.ProposalState.REJECTED,
					proposal.validation(), result.toString());
			backend.store().updateProposal(decided);
			audit(invocation, REJECT, "succeeded", decided, "rejected" + changes(decided));
			return decided;
		} finally {
			// Released in finally, so a failure in pending, the store or the audit never leaves
			// the id blocked.
			applying.remove(id);
		}
	}

	AgentStore.Proposal apply(Invocation invocation, UUID id, String mode) {
		// USE is required even of an admin, and unlike reject, only the creator may apply.
		backend.authorize(invocation, USE);
		var before = get(invocation, id);
		if (!before.createdBy().equals(invocation.actorId()))
			throw new Failure(Failure.Code.PERMISSION_DENIED, "Only the proposal's owner applies it");
		// A null mode means COMMIT. Any string other than COMMIT or EDITOR is refused before the
		// guard is taken.
		var chosen = mode == null ? "COMMIT" : mode;
		if (!chosen.equals("COMMIT") && !chosen.equals("EDITOR"))
			throw new Failure(Failure.Code.INVALID_CONFIGURATION, "mode must be COMMIT or EDITOR");
		if (!applying.add(id))
			throw new Failure(Failure.Code.CONFLICT, "The proposal is being applied");
		try {
			var proposal = pending(id);
			return chosen.equals("EDITOR") ? applyInEditor(invocation, proposal)
					: commit(invocation, proposal);
		} finally {
			applying.remove(id);
		}
	}

	private AgentStore.Proposal pending(UUID id) {
		// Reads the stored proposal rather than the caller's copy. Any state other than PENDING,
		// including INDETERMINATE, is a CONFLICT.
		var proposal = backend.store().proposal(id)
				.orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Proposal not found"));
		if (proposal.state() != AgentStore.ProposalState.PENDING)
			throw new Failure(Failure.Code.CONFLICT, "The proposal is " + proposal.state());
		return proposal;
	}

	/** No commit: only the decision is recorded and the proposal becomes
	 * APPLIED. */
	private AgentStore.Proposal applyInEditor(Invocation invocation, AgentStore.Proposal proposal) {
		// Model proposals are refused in this mode.
		if (proposal.kind() != AgentStore.ProposalKind.PIPELINE)
			throw new Failure(Failure.Code.INVALID_CONFIGURATION,
					"Only a pipeline proposal is applied in the editor");
		var result = decision(invocation, "EDITOR");
		// An empty applied array and a null failure keep the result in the same shape as a commit,
		// which json reads.
		result.putArray("applied");
		result.putNull("failure");
		var decided = proposal.decided(AgentStore.ProposalState.APPLIED, proposal.validation(),
				result.toString());
		backend.store().updateProposal(decided);
		audit(invocation, APPLY, "succeeded", decided, "applied in the editor");
		return decided;
	}

	private AgentStore.Proposal commit(Invocation invocation, AgentStore.Proposal proposal) {
		// Committing also needs the resource edit permission, which is checked before the payload
		// is parsed.
		backend.authorize(invocation, ResourceAdministration.EDIT);
		// The changes are rebuilt from the stored payload, not from a fresh check; a pipeline
		// payload becomes a single change.
		var changes = changes(proposal, WireJson.parse(proposal.payload()));
		// Throws before anything is written, leaving the proposal PENDING.
		preflight(invocation, proposal, changes);
		var result = decision(invocation, "COMMIT");
		var applied = result.putArray("applied");
		// Set here and replaced by failure only when a change is not applied.
		result.putNull("failure");
		var state = AgentStore.ProposalState.APPLIED;
		// Changes are written one at a time in stored order, and the loop stops at the first that
		// is not applied, leaving earlier commits in place. With three changes and a NOT_FOUND on
		// the second, the state is FAILED, applied holds one entry, and the audit reads applied 1
		// of 3 changes.
		for (var change : changes) {
			state = commitOne(invocation, change, applied, result);
			if (state != AgentStore.ProposalState.APPLIED)
				break;
		}
		// The validation is kept, and the result records the mode, the decider, the time, the
		// applied writes and any failure.
		var decided = proposal.decided(state, proposal.validation(), result.toString());
		backend.store().updateProposal(decided);
		var outcome = state == AgentStore.ProposalState.APPLIED ? "succeeded"
				: state == AgentStore.ProposalState.INDETERMINATE ? "indeterminate" : "failed";
		audit(invocation, APPLY, outcome, decided,
				"applied " + applied.size() + " of " + changes.size() + " changes");
		return decided;
	}

	/** Re-checks conflicts and validity at decision time, before any change
	 * reaches the store. */
	private void preflight(Invocation invocation, AgentStore.Proposal proposal,
			List<Change> changes) {
		// All conflicts are checked before any validation, and the first conflict aborts with
		// CONFLICT.
		for (var change : changes) {
			var head = backend.head(invocation, change.id()).orElse(null);
			var conflict = moved(change, head);
			if (conflict != null) {
				audit(invocation, APPLY, "failed", proposal, "conflict: " + conflict);
				throw new Failure(Failure.Code.CONFLICT, conflict);
			}
		}
		var requests = new ArrayList<ResourceAdministration.WriteRequest>();
		for (var change : changes)
			requests.add(request(change));
		// A pipeline runs the pipeline diagnostics first and then write validation of its single
		// change; a model batch goes straight to write validation.
		var outcomes = proposal.kind() == AgentStore.ProposalKind.PIPELINE
				? pipelineOutcomes(invocation, changes.getFirst(), requests)
				: backend.validate(invocation, requests);
		var errors = new Errors();
		for (var n = 0; n < outcomes.size(); n++)
			for (var error : outcomes.get(n).errors())
				errors.add((proposal.kind() == AgentStore.ProposalKind.PIPELINE
						? "body" : "changes[" + n + "].body") + suffix(error.path()),
						error.message());
		if (errors.isEmpty())
			return;
		// Record the current findings; the proposal keeps its state.
		var now = proposal.decided(proposal.state(), errors.validation().toString(),
				proposal.result());
		backend.store().updateProposal(now);
		audit(invocation, APPLY, "failed", proposal, "the proposal is no longer valid");
		// The message carries only the first error; the full list is in the stored validation.
		throw new Failure(Failure.Code.INVALID_CONFIGURATION,
				"The proposal is not valid: " + errors.list.get(0).path("message").asText());
	}

	private List<ResourceAdministration.ValidationOutcome> pipelineOutcomes(Invocation invocation,
			Change change, List<ResourceAdministration.WriteRequest> requests) {
		var diagnostics = backend.validatePipeline(invocation,
				change.op().equals("UPDATE") ? change.id() : null, change.body().toString());
		var errors = new ArrayList<ResourceAdministration.ValidationError>();
		for (var diagnostic : diagnostics.diagnostics())
			if (diagnostic.severity() == PipelineService.Severity.ERROR)
				errors.add(new ResourceAdministration.ValidationError(path(diagnostic),
						diagnostic.message()));
		// Diagnostic errors come back as one invalid outcome, so preflight labels them all under
		// body and write validation is skipped.
		if (!errors.isEmpty())
			return List.of(new ResourceAdministration.ValidationOutcome(false, errors));
		return backend.validate(invocation, requests);
	}

	private static String moved(Change change, ResourceRevision head) {
		// A create conflicts when the id now exists. An update conflicts when the resource is gone
		// or its head has moved past the base; a null base skips the revision comparison.
		if (change.op().equals("CREATE"))
			return head == null ? null : "Resource " + change.id() + " already exists";
		if (head == null)
			return "Resource " + change.id() + " no longer exists";
		return change.base() != null && !change.base().equals(head.revision())
				? "The base revision of " + change.id() + " moved" : null;
	}

	private AgentStore.ProposalState commitOne(Invocation invocation, Change change,
			ArrayNode applied, ObjectNode result) {
		try {
			// Each change is its own committed write, and nothing here undoes earlier ones.
			var revision = backend.commit(invocation, request(change));
			applied.addObject().put("op", change.op()).put("resourceId", change.id().toString())
					.put("typeId", change.type().value())
					.put("revision", revision.revision().hex());
			return AgentStore.ProposalState.APPLIED;
		} catch (Failure rejected) {
			// A definite code gives FAILED with indeterminate false. Any other Failure code gives
			// INDETERMINATE with indeterminate true.
			var definite = DEFINITE.contains(rejected.code());
			failure(result, change, rejected.code().name(), message(rejected), !definite);
			return definite ? AgentStore.ProposalState.FAILED
					: AgentStore.ProposalState.INDETERMINATE;
		} catch (RuntimeException error) {
			// An unexpected error leaves the commit's outcome unknown.
			LOG.log(System.Logger.Level.ERROR, "Proposal change " + change.id() + " not committed", error);
			// The code field holds the literal INDETERMINATE here, not a Failure code name.
			failure(result, change, "INDETERMINATE", "The commit's outcome is unknown", true);
			return AgentStore.ProposalState.INDETERMINATE;
		}
	}

	private static void failure(ObjectNode result, Change change, String code, String message,
			boolean indeterminate) {
		// Replaces the null failure set in commit. Only one failure is ever recorded, because the
		// loop stops after it.
		var node = result.putObject("failure");
		node.put("op", change.op());
		node.put("resourceId", change.id().toString());
		node.put("typeId", change.type().value());
		node.put("code", code);
		node.put("message", message);
		node.put("indeterminate", indeterminate);
	}

	/** The failure's message, or its code name, cut to 512 characters. */
	private static String message(Failure failure) {
		// A failure without a message falls back to its code name, and a 600 character message
		// keeps only its first 512.
		var message = failure.getMessage() == null ? failure.code().name() : failure.getMessage();
		return message.length() > 512 ? message.substring(0, 512) : message;
	}

	/** Rebuilds the changes from the stored payload. */
	private static List<Change> changes(AgentStore.Proposal proposal, JsonNode payload) {
		var changes = new ArrayList<Change>();
		if (proposal.kind() == AgentStore.ProposalKind.PIPELINE) {
			// asText(null) yields null both for a missing field and for a stored JSON null. A
			// payload saved with pipelineId null therefore rebuilds as a CREATE.
			var idNode = payload.path("pipelineId").asText(null);
			var baseNode = payload.path("baseRevision").asText(null);
			var body = payload.path("body");
			if (!body.isObject())
				throw new Failure(Failure.Code.INVALID_CONFIGURATION,
						"The proposal has no pipeline body");
			// A create gets a new random id on each rebuild. commit builds the list once, so
			// preflight and the commit share that id.
			changes.add(new Change(idNode == null ? "CREATE" : "UPDATE",
					idNode == null ? UUID.randomUUID() : UUID.fromString(idNode),
					FeatureBackend.PIPELINE, baseNode == null ? null : new Digest(baseNode), body));
			return changes;
		}
		// A missing changes field iterates as empty, and the check below turns that into an error.
		for (var node : payload.path("changes")) {
			var baseNode = node.path("baseRevision").asText(null);
			changes.add(new Change(node.path("op").asText(),
					UUID.fromString(node.path("id").asText()),
					modelType(node.path("type").asText()),
					baseNode == null ? null : new Digest(baseNode), node.path("body")));
		}
		// An unknown type string maps to null in modelType and fails the whole proposal, as does
		// an empty list.
		if (changes.isEmpty() || changes.stream().anyMatch(c -> c.type() == null))
			throw new Failure(Failure.Code.INVALID_CONFIGURATION,
					"The proposal has no valid changes");
		return changes;
	}

	private ObjectNode decision(Invocation invocation, String mode) {
		// The common start of every decision result; commit and the editor path add applied and
		// failure, while reject adds neither.
		var node = WireJson.object();
		node.put("mode", mode);
		node.put("decidedBy", invocation.actorId().toString());
		node.put("decidedAt", backend.clock().instant().toString());
		return node;
	}

	private static String changes(AgentStore.Proposal proposal) {
		// Pipeline proposals get no count suffix, while a model proposal with three changes adds
		// ", 3 changes".
		if (proposal.kind() == AgentStore.ProposalKind.PIPELINE)
			return "";
		try {
			return ", " + WireJson.parse(proposal.payload()).path("changes").size() + " changes";
		} catch (Failure unreadable) {
			return "";
		}
	}

	private void audit(Invocation invocation, NamespacedId action, String outcome,
			AgentStore.Proposal proposal, String reason) {
		// Insertion order is kept, so the attributes reach the audit as resourceId, state, reason.
		var attributes = new LinkedHashMap<String, String>();
		attributes.put("resourceId", proposal.id().toString());
		// The state is that of the proposal passed in, so a preflight failure records the
		// unchanged PENDING state.
		attributes.put("state", proposal.state().name());
		attributes.put("reason", proposal.kind() + " proposal: " + reason);
		try {
			backend.audit(invocation, action, outcome, attributes);
		} catch (RuntimeException failed) {
			// An audit failure is logged and does not undo the decision.
			LOG.log(System.Logger.Level.ERROR, "Agent proposal event not audited", failed);
		}
	}

	/**
	 * Rebuilds one wire object from the stored JSON text. An undecided proposal, whose result is
	 * null, reads as mode, decidedBy and decidedAt null, applied empty and failure null.
	 */
	static ObjectNode json(AgentStore.Proposal proposal) {
		var node = WireJson.object();
		node.put("id", proposal.id().toString());
		node.put("kind", proposal.kind().name());
		node.put("source", proposal.source().name());
		putId(node, "runId", proposal.runId());
		node.put("createdBy", proposal.createdBy().toString());
		node.put("createdAt", proposal.createdAt().toString());
		node.put("state", proposal.state().name());
		node.put("summary", proposal.summary());
		node.set("payload", WireJson.parse(proposal.payload()));
		node.set("validation", WireJson.parse(proposal.validation()));
		var result = proposal.result() == null ? null : WireJson.parse(proposal.result());
		node.put("mode", result == null ? null : result.path("mode").asText(null));
		var applied = result == null ? null : result.get("applied");
		// A result without an applied array, as from a reject, reads as an empty list.
		node.set("applied", applied != null && applied.isArray() ? applied : WireJson.array());
		var failure = result == null ? null : result.get("failure");
		// A reject result has no failure key, so it also reads as null.
		if (failure == null)
			node.putNull("failure");
		else
			node.set("failure", failure);
		node.put("decidedBy", result == null ? null : result.path("decidedBy").asText(null));
		node.put("decidedAt", result == null ? null : result.path("decidedAt").asText(null));
		return node;
	}
}
