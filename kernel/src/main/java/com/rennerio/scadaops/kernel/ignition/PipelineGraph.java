/*
 * Converts one alarm pipeline, given as JSON, into an output pipeline body, or into null with the
 * reasons recorded in the shared Notes. translate builds a one-use graph and then runs body, which
 * goes in a fixed order: index gives every block a sanitized unique id, block translates each
 * block and resolves its links through byInputId, acyclic checks the links, and start and dropout
 * complete the body. Every failure goes through refuse or error, which set the failed flag that
 * translate checks at the end. The instance fields gather, across blocks, the pipeline profile,
 * the generated script handlers, the function names and the jump targets.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * An Ignition alarm pipeline as a SCADAOps pipeline: block ids are made safe
 * and unique, links resolve to those ids, expressions pass through
 * {@link IgnitionExpressions} in VIEW mode, notifications refer to existing
 * rosters and profiles by id, and inline scripts become generated functions
 * in a generated project script library.
 */
final class PipelineGraph {

    /**
     * Also bounds the recursion depth of cycle, which can descend at most one level per block.
     */
    static final int MAX_BLOCKS = 64;
    static final int MIN_SPLIT = 2;
    static final int MAX_SPLIT = 8;
    /**
     * 604800 seconds, one week; delay accepts whole ranges from 1 up to this.
     */
    static final long MAX_DELAY_SECONDS = 7L * 24 * 3600;

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    /**
     * Finds any use of state[...] in an inline script, which delays lose between calls.
     */
    private static final Pattern STATE = Pattern.compile("\\bstate\\s*\\[");

    /** Ignition event properties that survive into SCADAOps, mapped by name. */
    private static final Map<String, String> PROPERTIES = Map.of(
            "eventValue", "value",
            "eventTime", "eventTime",
            "eventState", "transition",
            "ackUser", "ackUser",
            "displayPath", "displayPath",
            "source", "source",
            "priority", "priority",
            "name", "name");

    /**
     * index is the position in the input list and drives fall-through linking; inputId is the id
     * as written, or a generated one, and is the key links use; id is the sanitized unique output
     * id.
     */
    private record Block(int index, String inputId, String id, String type, JsonNode node) {}

    private final String pipelineName;
    private final UUID pipelineId;
    private final PipelineInput.Names names;
    private final PipelineInput.Context scripts;
    /**
     * Output ids of other pipelines by name, read only by jump.
     */
    private final Map<String, UUID> pipelines;
    private final Notes notes;

    private final List<Block> blocks = new ArrayList<>();
    private final Map<String, Block> byInputId = new HashMap<>();
    private final List<ViewTranslator.Handler> handlers = new ArrayList<>();
    private final Set<String> functions = new HashSet<>();
    private final Set<UUID> jumps = new LinkedHashSet<>();
    /**
     * The pipeline-level profile, taken from the pipeline's own profile field or else from the
     * first notification block that resolves one.
     */
    private UUID profile;
    /**
     * Set by refuse, error and failed expression translation, so one bad block fails the whole
     * pipeline even when later steps run.
     */
    private boolean failed;
    private boolean usesLibraries;
    /** The pipeline's start field, read by collectLinks for a jump to this pipeline. */
    private JsonNode startNode;

    /** What a pipeline contributes: its body, generated scripts, jumps, and
     * whether it uses scripts at all. */
    record Result(ObjectNode body, List<ViewTranslator.Handler> handlers, Set<UUID> jumps, boolean scripts) {}

    private PipelineGraph(final String pipelineName, final UUID pipelineId, final PipelineInput.Names names,
            final PipelineInput.Context scripts, final Map<String, UUID> pipelines, final Notes notes) {
        this.pipelineName = pipelineName;
        this.pipelineId = pipelineId;
        this.names = names;
        this.scripts = scripts;
        this.pipelines = pipelines;
        this.notes = notes;
    }

    static Result translate(final JsonNode pipeline, final String name, final UUID id, final PipelineInput.Names names,
            final PipelineInput.Context scripts, final Map<String, UUID> pipelines, final Notes notes) {
        final PipelineGraph graph = new PipelineGraph(name, id, names, scripts, pipelines, notes);
        final ObjectNode body = graph.body(pipeline);
        // A body can come back with failed set, for example when the pipeline-level profile lookup
        // fails but the blocks still translate, so all three checks are needed.
        if (body == null || graph.failed || notes.refused()) {
            return null;
        }
        // Scripts count as used when an inline block generated a handler or a block called a
        // function from an existing library.
        final boolean usesScripts = !graph.handlers.isEmpty() || graph.usesLibraries;
        // Immutable copies are returned, so the caller cannot change this graph's lists.
        return new Result(body, List.copyOf(graph.handlers), Set.copyOf(graph.jumps), usesScripts);
    }

    private ObjectNode body(final JsonNode pipeline) {
        final JsonNode input = pipeline.path("blocks");
        startNode = pipeline.path("start");
        // The size is checked before index, so an oversized list is rejected before any ids are
        // assigned.
        if (input.size() > MAX_BLOCKS) {
            return refuse("blocks", "at most " + MAX_BLOCKS + " blocks in a pipeline");
        }
        if (!index(input)) {
            return null;
        }
        // The pipeline-level profile is looked up before any block, so notification blocks that
        // name no profile fall back to it, and it becomes the body's profileId.
        final String fallback = pipeline.path("profile").asText(null);
        if (fallback != null) {
            profile = profile(fallback);
        }
        final ArrayNode out = WireJson.array();
        // Blocks are translated in list order, and the first failure stops the pipeline; every
        // link has been resolved by the time acyclic reads them again.
        for (final Block block : blocks) {
            final ObjectNode translated = block(block, fallback);
            if (translated == null) {
                return null;
            }
            out.add(translated);
        }
        if (!acyclic()) {
            return null;
        }
        final ObjectNode body = WireJson.object();
        body.put("name", pipelineName);
        body.put("enabled", pipeline.path("enabled").asBoolean(true));
        if (profile != null) {
            body.put("profileId", profile.toString());
        }
        // Fixed values: the lowest priority and assigned-only delivery, whatever the input says.
        body.put("minPriority", "DIAGNOSTIC");
        body.put("assignedOnly", true);
        body.set("blocks", out);
        final String start = start(pipeline.path("start"));
        if (start == null) {
            return null;
        }
        body.put("start", start);
        final ObjectNode dropout = dropout(pipeline.path("dropoutConditions"));
        if (dropout != null) {
            body.set("dropout", dropout);
        }
        return body;
    }

    /** Assigns every block its SCADAOps id and rejects duplicate ids. */
    private boolean index(final JsonNode input) {
        final Set<String> taken = new HashSet<>();
        for (int n = 0; n < input.size(); n++) {
            final JsonNode node = input.get(n);
            // Ids are stripped here and in link, so " a " and "a" name the same block.
            String inputId = node.path("id").asText("").strip();
            if (inputId.isEmpty()) {
                // Ids are numbered from 1, so an unnamed third block becomes block3.
                inputId = "block" + (n + 1);
            }
            // Duplicates are checked on input ids; clashes that only arise after sanitizing are
            // renamed by unique instead.
            if (byInputId.containsKey(inputId)) {
                refuse("blocks", "the block id " + inputId + " repeats");
                return false;
            }
            final String type = PipelineInput.type(node);
            final Block block = new Block(n, inputId, unique(safe(inputId), taken), type, node);
            blocks.add(block);
            byInputId.put(inputId, block);
        }
        return true;
    }

    private static String safe(final String inputId) {
        // Each character other than letters, digits, underscore and hyphen becomes an underscore;
        // the result is cut to 60 characters.
        final String id = inputId.replaceAll("[^A-Za-z0-9_-]", "_");
        return id.length() > 60 ? id.substring(0, 60) : id;
    }

    private static String unique(final String id, final Set<String> taken) {
        String unique = id;
        int n = 2;
        // taken.add fails while the name is in use: if "a.b" and "a b" both sanitize to "a_b", the
        // second becomes "a_b_2", and a third becomes "a_b_3".
        while (!taken.add(unique)) {
            unique = id + "_" + n;
            n++;
        }
        return unique;
    }

    /** The id of the block an Ignition id names here, or a refusal when none. */
    private String link(final Block from, final JsonNode target) {
        // Links match on the input id, not on the sanitized output id.
        final String inputId = target.asText("").strip();
        final Block block = byInputId.get(inputId);
        if (block == null) {
            refuse("blocks", "the block " + from.inputId() + " links to " + quoted(inputId) + ", no block");
            return null;
        }
        return block.id();
    }

    /** Links a simple block to its declared next, or to the next block in the
     * list, in reading order. */
    private boolean next(final Block block, final ObjectNode out) {
        final JsonNode next = block.node().get("next");
        // An explicit next wins; otherwise the block falls through to the one after it in the
        // list, and the last block gets no next field, which delay rejects.
        if (next != null && !next.isNull()) {
            final String id = link(block, next);
            if (id == null) {
                return false;
            }
            out.put("next", id);
            return true;
        }
        if (block.index() + 1 < blocks.size()) {
            out.put("next", blocks.get(block.index() + 1).id());
        }
        return true;
    }

    private String start(final JsonNode start) {
        if (start.isMissingNode() || start.isNull()) {
            // With no start field the pipeline starts at the first block in the list.
            if (blocks.isEmpty()) {
                refuse("start", "the pipeline has no blocks to start at");
                return null;
            }
            return blocks.getFirst().id();
        }
        final Block block = byInputId.get(start.asText("").strip());
        if (block == null) {
            refuse("start", "no block has the id " + quoted(start.asText("")));
            return null;
        }
        return block.id();
    }

    private ObjectNode block(final Block block, final String fallback) {
        final ObjectNode out = WireJson.object();
        out.put("id", block.id());
        // The type comes from PipelineInput.type; every case fills out in place and returns false
        // after recording its own refusal or error.
        return switch (block.type()) {
            case "NOTIFICATION" -> notify(block, fallback, out) ? out : null;
            case "DELAY" -> delay(block, out) ? out : null;
            case "SPLITTER" -> split(block, out) ? out : null;
            case "SWITCH" -> switchBlock(block, out) ? out : null;
            case "EXPRESSION" -> condition(block, out) ? out : null;
            case "SET_PROPERTY", "SETPROPERTY" -> set(block, out) ? out : null;
            case "JUMP" -> jump(block, out) ? out : null;
            case "SCRIPT" -> script(block, out) ? out : null;
            default -> {
                refuse("blocks", "the block type " + quoted(block.node().path("type").asText()) + " is unknown");
                yield null;
            }
        };
    }

    private boolean notify(final Block block, final String fallback, final ObjectNode out) {
        out.put("type", "NOTIFY");
        // A block's own profile field overrides the pipeline-level fallback.
        final String profileName = block.node().path("profile").asText(fallback);
        final UUID blockProfile = profileName == null ? null : profile(profileName);
        if (blockProfile == null) {
            // When a name was given but not found, profile has already recorded the error, so only
            // a missing name is reported here.
            if (profileName == null) {
                error("profile", "the notification block " + block.inputId() + " names no profile");
            }
            return false;
        }
        // The first resolved profile becomes the pipeline's; a block writes its own profileId only
        // when it differs from the pipeline's.
        if (profile == null) {
            profile = blockProfile;
        }
        if (!profile.equals(blockProfile)) {
            out.put("profileId", blockProfile.toString());
        }
        final String roster = block.node().path("roster").asText("");
        // Rosters must already exist in the target; a missing one fails the block and is not
        // created.
        final UUID rosterId = names.rosters().get(roster);
        if (rosterId == null) {
            error("roster", "no roster named \"" + roster + "\" in the target: create it first");
            return false;
        }
        out.put("rosterId", rosterId.toString());
        return next(block, out);
    }

    private UUID profile(final String name) {
        final UUID id = names.profiles().get(name);
        if (id == null) {
            error("profile", "no notification profile named \"" + name + "\" in the target: create it first");
        }
        return id;
    }

    private boolean delay(final Block block, final ObjectNode out) {
        out.put("type", "DELAY");
        final Double seconds = Props.number(block.node().path("seconds"));
        // The range check runs on the raw number, so 0.5 is refused and 1.4 passes and is rounded
        // down to 1.
        if (seconds == null || seconds < 1 || seconds > MAX_DELAY_SECONDS) {
            refuse("blocks", "the delay block " + block.inputId() + " needs 1 to " + MAX_DELAY_SECONDS + " seconds");
            return false;
        }
        // Math.round rounds half up, so 2.5 seconds becomes 3.
        out.put("seconds", Math.round(seconds));
        if (!next(block, out)) {
            return false;
        }
        // A delay with no explicit next that falls through from the last block has nowhere to wait
        // for, so it is refused.
        if (!out.has("next")) {
            refuse("blocks", "the delay block " + block.inputId() + " is last: a delay needs a next block");
            return false;
        }
        return true;
    }

    private boolean split(final Block block, final ObjectNode out) {
        out.put("type", "SPLIT");
        // A next field, whatever its kind, takes precedence over outputs; a scalar next then fails
        // the array check.
        final JsonNode targets = block.node().has("next") ? block.node().path("next") : block.node().path("outputs");
        if (!targets.isArray() || targets.size() < MIN_SPLIT || targets.size() > MAX_SPLIT) {
            refuse("blocks", "the splitter " + block.inputId() + " needs next: " + MIN_SPLIT + " to " + MAX_SPLIT + " block ids");
            return false;
        }
        final ArrayNode next = out.putArray("next");
        // Targets keep their order; any unknown id fails the whole splitter.
        for (final JsonNode target : targets) {
            final String id = link(block, target);
            if (id == null) {
                return false;
            }
            next.add(id);
        }
        return true;
    }

    private boolean switchBlock(final Block block, final ObjectNode out) {
        out.put("type", "SWITCH");
        final String expression = expression(block, "expression");
        if (expression == null) {
            return false;
        }
        out.put("expression", expression);
        final JsonNode cases = block.node().path("cases");
        if (!cases.isArray() || cases.isEmpty()) {
            refuse("blocks", "the switch " + block.inputId() + " needs cases: [{value, next}]");
            return false;
        }
        final ArrayNode translated = out.putArray("cases");
        for (final JsonNode one : cases) {
            if (!switchCase(block, one, translated)) {
                return false;
            }
        }
        final JsonNode otherwise = block.node().get("otherwise");
        if (otherwise != null && !otherwise.isNull()) {
            final String id = link(block, otherwise);
            if (id == null) {
                return false;
            }
            out.put("otherwise", id);
        }
        return true;
    }

    private boolean switchCase(final Block block, final JsonNode one, final ArrayNode out) {
        final JsonNode value = one.path("value");
        // Only scalar values are accepted, and they are copied with their JSON type, so the number
        // 3 and the string "3" stay distinct.
        if (!value.isValueNode() || value.isNull()) {
            refuse("blocks", "a case of the switch " + block.inputId() + " needs a value");
            return false;
        }
        final String id = link(block, one.path("next"));
        if (id == null) {
            return false;
        }
        final ObjectNode translated = out.addObject();
        translated.set("value", value);
        translated.put("next", id);
        return true;
    }

    private boolean condition(final Block block, final ObjectNode out) {
        out.put("type", "CONDITION");
        final String expression = expression(block, "expression");
        if (expression == null) {
            return false;
        }
        out.put("expression", expression);
        final JsonNode outputs = block.node().path("outputs");
        // Explicit then and else take priority over outputs.true and outputs.false; either branch
        // may be absent.
        final JsonNode then = first(block.node().get("then"), outputs.get("true"));
        final JsonNode otherwise = first(block.node().get("else"), outputs.get("false"));
        // The else branch is linked only when the then branch succeeded.
        return branch(block, then, "then", out) && branch(block, otherwise, "else", out);
    }

    private static JsonNode first(final JsonNode preferred, final JsonNode fallback) {
        return preferred != null && !preferred.isNull() ? preferred : fallback;
    }

    private boolean branch(final Block block, final JsonNode target, final String field, final ObjectNode out) {
        // An absent branch is allowed and leaves its field out of the block.
        if (target == null || target.isNull()) {
            return true;
        }
        final String id = link(block, target);
        if (id == null) {
            return false;
        }
        out.put(field, id);
        return true;
    }

    private boolean set(final Block block, final ObjectNode out) {
        out.put("type", "SET");
        final String property = block.node().path("property").asText("");
        if (!IDENTIFIER.matcher(property).matches()) {
            refuse("blocks", "the set property block " + block.inputId() + " needs a property name");
            return false;
        }
        // value takes precedence over expression; the chosen name also appears in the note
        // location.
        final String expression = expression(block, block.node().has("value") ? "value" : "expression");
        if (expression == null) {
            return false;
        }
        out.put("property", property);
        out.put("expression", expression);
        return next(block, out);
    }

    private boolean jump(final Block block, final ObjectNode out) {
        out.put("type", "JUMP");
        final String target = block.node().path("pipeline").asText("");
        // A jump that names its own pipeline uses its own id, so a pipeline can restart itself
        // without being listed in pipelines.
        final UUID id = target.equals(pipelineName) ? pipelineId : pipelines.get(target);
        if (id == null) {
            error("blocks", "the jump " + block.inputId() + " names no pipeline " + quoted(target));
            return false;
        }
        // Only jumps to other pipelines are reported in Result; a jump to itself is checked as a
        // link to the start block by collectLinks.
        if (!id.equals(pipelineId)) {
            jumps.add(id);
        }
        out.put("pipelineId", id.toString());
        return true;
    }

    private boolean script(final Block block, final ObjectNode out) {
        out.put("type", "SCRIPT");
        final JsonNode node = block.node();
        // A library field selects an existing library function and ignores any inline script.
        if (node.hasNonNull("library")) {
            return libraryFunction(block, out);
        }
        final String text = node.path("script").asText("");
        if (text.isBlank()) {
            refuse("blocks", "the script block " + block.inputId() + " needs script, or library and function");
            return false;
        }
        // Inline scripts live in one generated library per pipeline; without one there is nowhere
        // to put them.
        final UUID library = scripts.generated(pipelineName);
        if (library == null) {
            refuse("blocks", "script blocks need a project to hold their functions");
            return false;
        }
        // A block id such as notify-ops becomes block_notify_ops; a later id notify_ops would
        // clash and becomes block_notify_ops_2.
        final String function = function("block_" + block.id());
        final String where = "blocks." + block.inputId() + ".script";
        final String fixed = IgnitionScripts.fixed(text, notes, where);
        // Use of state is noted as dropped and the block is still translated.
        if (STATE.matcher(fixed).find()) {
            notes.drop(where, "uses state, which SCADAOps script blocks do not keep between calls");
        }
        // The handler holds the generated def, which the script block then calls by name from the
        // generated library.
        handlers.add(new ViewTranslator.Handler(function, source(function, fixed)));
        out.put("scriptId", library.toString());
        out.put("function", function);
        return next(block, out);
    }

    /** `library` names an already-imported project library. */
    private boolean libraryFunction(final Block block, final ObjectNode out) {
        final String name = block.node().path("library").asText("");
        final String function = block.node().path("function").asText("");
        final UUID library = scripts.library(name);
        if (library == null) {
            error("blocks", "the script block " + block.inputId() + " names no imported library " + quoted(name));
            return false;
        }
        if (!IDENTIFIER.matcher(function).matches()) {
            refuse("blocks", "the script block " + block.inputId() + " needs a function name");
            return false;
        }
        // Marks script use even though no handler is generated.
        usesLibraries = true;
        out.put("scriptId", library.toString());
        out.put("function", function);
        return next(block, out);
    }

    /** A generated function name not yet used by another script block. */
    private String function(final String base) {
        // Hyphens, which block ids may contain, are not valid in function names, so they become
        // underscores.
        final String name = base.replaceAll("[^A-Za-z0-9_]", "_");
        String unique = name;
        int n = 2;
        while (!functions.add(unique)) {
            unique = name + "_" + n;
            n++;
        }
        return unique;
    }

    /** A generated function that takes the alarm event. */
    private static String source(final String function, final String body) {
        // For function f and body "return 1" this gives "def f(event):\n    return 1\n"; a blank
        // body becomes pass, so the def is still valid.
        final String indented = body.isBlank() ? "    pass" : JythonFixer.indent(body.stripTrailing(), "    ");
        return "def " + function + "(event):\n" + indented + "\n";
    }

    private String expression(final Block block, final String field) {
        final String source = block.node().path(field).asText("");
        final String where = "blocks." + block.inputId() + "." + field;
        if (source.isBlank()) {
            refuse(where, "is required");
            return null;
        }
        // Notes go to a scratch list first, so the same lines become refusals when translation
        // fails and info when it succeeds.
        final Notes scratch = new Notes();
        final String translated = IgnitionExpressions.translate(where, source, IgnitionExpressions.Mode.VIEW,
                Set.of(), this::reference, scratch);
        if (translated == null) {
            for (final String line : scratch.lines()) {
                notes.refuse(line);
            }
            failed = true;
            return null;
        }
        for (final String line : scratch.lines()) {
            notes.info(line);
        }
        return translated;
    }

    /** Maps Ignition alarm event properties to SCADAOps ones; other plain
     * identifiers pass through unchanged. */
    private IgnitionExpressions.Ref reference(final String path, final Notes scratch) {
        final String mapped = PROPERTIES.get(path);
        // These hints are added on every reference to the property, before the mapping is
        // returned.
        if (path.equals("priority")) {
            scratch.info("{priority} is the priority name in SCADAOps; {priorityLevel} is 0 to 4");
        }
        if (path.equals("eventState")) {
            scratch.info("{eventState} became {transition}: ACTIVE, CLEAR or ACK");
        }
        // Mapped names win: eventValue becomes value and eventState becomes transition; an
        // unmapped identifier such as myFlag passes unchanged.
        if (mapped != null) {
            return IgnitionExpressions.Ref.of(mapped);
        }
        if (IDENTIFIER.matcher(path).matches()) {
            return IgnitionExpressions.Ref.of(path);
        }
        // Anything that is not a plain identifier, such as a path with slashes or dots, is
        // refused.
        return IgnitionExpressions.Ref.refused("pipeline expressions read the alarm event's properties only");
    }

    /** A loop is allowed only through a delay block; any other loop is refused here. */
    private boolean acyclic() {
        final Map<String, List<String>> edges = edges();
        // Depth-first search with three states: no entry is unvisited, 1 is on the current path, 2
        // is finished.
        final Map<String, Integer> state = new HashMap<>();
        // The state map is shared across roots, so each block is searched at most once.
        for (final Block block : blocks) {
            if (cycle(block.id(), edges, state)) {
                refuse("blocks", "a loop without a delay block: SCADAOps refuses it");
                return false;
            }
        }
        return true;
    }

    private boolean cycle(final String id, final Map<String, List<String>> edges, final Map<String, Integer> state) {
        final Integer seen = state.get(id);
        if (seen != null) {
            // Reaching a block still on the path (1) closes a loop; a finished block (2) cannot
            // lead back into the current path.
            return seen == 1;
        }
        state.put(id, 1);
        // Delays have no entry in edges, so the search stops at them; this is how a loop through a
        // delay passes.
        for (final String next : edges.getOrDefault(id, List.of())) {
            if (cycle(next, edges, state)) {
                return true;
            }
        }
        // Marked finished only after all its successors, so a later root that reaches it is not
        // searched again.
        state.put(id, 2);
        return false;
    }

    /** Delays carry no edges, so a loop through one is not counted. */
    private Map<String, List<String>> edges() {
        final Map<String, List<String>> out = new LinkedHashMap<>();
        for (final Block block : blocks) {
            // A delay's own next is left out, so a loop through a delay is not counted.
            if (block.type().equals("DELAY")) {
                continue;
            }
            final List<String> targets = new ArrayList<>();
            collectLinks(block, targets);
            out.put(block.id(), targets);
        }
        return out;
    }

    private void collectLinks(final Block block, final List<String> targets) {
        final JsonNode node = block.node();
        // Jumps add an edge only for a jump to this pipeline, back to the start block, so a
        // self-jump with no delay on the way is refused as a loop.
        if (block.type().equals("JUMP")) {
            if (node.path("pipeline").asText("").equals(pipelineName)) {
                final Block start = byInputId.get(startNode.asText("").strip());
                targets.add(start != null ? start.id() : blocks.getFirst().id());
            }
            return;
        }
        // Branching blocks take all their links from explicit fields; other blocks follow the same
        // next-or-fall-through rule as next.
        if (List.of("SPLITTER", "SWITCH", "EXPRESSION").contains(block.type())) {
            for (final JsonNode link : explicitLinks(node)) {
                add(link, targets);
            }
            return;
        }
        final JsonNode next = node.get("next");
        if (next != null && !next.isNull()) {
            add(next, targets);
        } else if (block.index() + 1 < blocks.size()) {
            targets.add(blocks.get(block.index() + 1).id());
        }
    }

    private static List<JsonNode> explicitLinks(final JsonNode node) {
        final List<JsonNode> out = new ArrayList<>();
        // forEach yields nothing for a scalar, and for an object it yields its values, so outputs
        // given as {true, false} adds both targets.
        node.path("next").forEach(out::add);
        node.path("outputs").forEach(out::add);
        for (final JsonNode one : node.path("cases")) {
            out.add(one.path("next"));
        }
        for (final String field : List.of("otherwise", "then", "else")) {
            if (node.hasNonNull(field)) {
                out.add(node.get(field));
            }
        }
        return out;
    }

    private void add(final JsonNode link, final List<String> targets) {
        final Block block = byInputId.get(link.asText("").strip());
        // Unknown ids are skipped here; block translation has already refused them before acyclic
        // runs.
        if (block != null) {
            targets.add(block.id());
        }
    }

    /** The dropout flags read from the condition list, or null when there is no list. */
    static ObjectNode dropout(final JsonNode conditions) {
        // With no condition list the body gets no dropout field at all.
        if (!conditions.isArray()) {
            return null;
        }
        final ObjectNode out = WireJson.object();
        // Matching is case-insensitive and by substring: "Acknowledged" sets acknowledged and
        // "Shelved" sets shelved.
        out.put("acknowledged", mentions(conditions, "ACK"));
        out.put("cleared", mentions(conditions, "CLEAR"));
        out.put("shelved", mentions(conditions, "SHELV"));
        return out;
    }

    private static boolean mentions(final JsonNode conditions, final String word) {
        for (final JsonNode condition : conditions) {
            if (condition.asText("").toUpperCase(Locale.ROOT).contains(word)) {
                return true;
            }
        }
        return false;
    }

    private static String quoted(final String text) {
        return "\"" + text + "\"";
    }

    /**
     * Returns an ObjectNode null, so body can return the call directly.
     */
    private ObjectNode refuse(final String property, final String why) {
        notes.refuse(property, why);
        failed = true;
        return null;
    }

    /**
     * Records the reason as an error instead of a refusal; it sets failed just as refuse does.
     */
    private void error(final String property, final String why) {
        notes.error(property, why);
        failed = true;
    }
}
