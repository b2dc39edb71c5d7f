/*
 * Holds a notification pipeline as blocks linked by id, built either from saved JSON or from a
 * plain list of escalation stages. parse reads the blocks array and builds each block by its type
 * with the NotificationConfig field readers. It then picks the start block and runs checkLinks and
 * checkCycles, in that order, on the finished graph. Once built, the graph is read-only: blocks
 * keep their creation order, and byId indexes them by id in that same order. The query methods
 * walk the blocks to collect the rosters, profiles, pipelines and scripts they name, and every
 * rejection is thrown as Json.invalid with a message naming the block.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.alarms.NotificationConfig.Channel;
import com.rennerio.scadaops.alarms.NotificationConfig.Stage;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import static com.rennerio.scadaops.alarms.NotificationConfig.bool;
import static com.rennerio.scadaops.alarms.NotificationConfig.fields;
import static com.rennerio.scadaops.alarms.NotificationConfig.integer;
import static com.rennerio.scadaops.alarms.NotificationConfig.list;
import static com.rennerio.scadaops.alarms.NotificationConfig.object;
import static com.rennerio.scadaops.alarms.NotificationConfig.text;
import static com.rennerio.scadaops.alarms.NotificationConfig.uuid;

/** A notification pipeline as a graph of blocks: Notify, Delay, Split, Switch, conditional Branch,
 * Set, Jump to another pipeline, and Script.
 *
 * <p>An unknown block type, a dangling link or a loop without a Delay is rejected when the graph
 * is parsed. */
final class PipelineGraph {

    /**
     * Upper bound passed to the list reader for the blocks array in parse.
     */
    static final int MAX_BLOCKS   = 64;
    /**
     * Maximum length of a SPLIT block's next list; split also requires at least two entries.
     */
    static final int MAX_BRANCHES = 8;
    /**
     * Maximum number of cases read for a SWITCH block.
     */
    static final int MAX_CASES    = 32;

    /**
     * Checked in block() after the id has been read with a 64-character limit, which the pattern's
     * own bound matches.
     */
    static final Pattern BLOCK_ID    = Pattern.compile("[A-Za-z0-9_.-]{1,64}");
    /**
     * The property name of a SET block: a letter or underscore, then up to 63 letters, digits or
     * underscores.
     */
    static final Pattern IDENTIFIER  = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,63}");
    /**
     * Like IDENTIFIER, but dots are allowed after the first character and the name may run to 128
     * characters, the same limit script() reads with.
     */
    static final Pattern FUNCTION    = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]{0,127}");

    /** The dropout flags of a pipeline; DEFAULT applies when the graph names none. */
    record Dropout(boolean acknowledged, boolean cleared, boolean shelved) {

        /**
         * Used whole when the graph has no dropout object, and flag by flag as the fallback for
         * each key a dropout object leaves out.
         */
        static final Dropout DEFAULT = new Dropout(true, false, true);
    }

    /** A block of the graph. Blocks refer to their successors by id. */
    sealed interface Block permits Notify, Delay, Split, Switch, Branch, SetProperty, Jump, Script {

        /**
         * Unique within a graph: parse rejects duplicates, and ofStages generates distinct ids.
         */
        String id();

        /** Where this block goes next. Empty ends the pipeline. */
        List<String> successors();
    }

    /** Delivers the alarm to a roster. */
    record Notify(String id, UUID rosterId, UUID profileId, String next,
                  Map<Channel, UUID> profiles) implements Block {

        /**
         * A null or empty map becomes Map.of(), so byPreference is false in both cases; any other
         * map is copied into an unmodifiable one.
         */
        Notify {
            profiles = profiles == null || profiles.isEmpty() ? Map.of() : Map.copyOf(profiles);
        }

        /** A block without profiles per channel. */
        Notify(String id, UUID rosterId, UUID profileId, String next) {
            // Used by ofStages, whose blocks carry neither a profile nor profiles per channel.
            this(id, rosterId, profileId, next, Map.of());
        }

        @Override
        public List<String> successors() {
            return optional(next);
        }

        /** Whether this block names profiles per channel rather than one profile. */
        boolean byPreference() { return !profiles.isEmpty(); }
    }

    /** Waits the given number of seconds before continuing. */
    record Delay(String id, int seconds, String next) implements Block {

        @Override
        public List<String> successors() {
            return optional(next);
        }
    }

    /** Continues on every listed block. */
    record Split(String id, List<String> next) implements Block {

        @Override
        public List<String> successors() {
            // Returned as stored; split builds it with List.copyOf, so it cannot be changed
            // through this view.
            return next;
        }
    }

    /** One case of a switch: the value matched and the block it continues in. */
    record Case(TypedValue value, String next) {}

    /** Routes on the value of an expression. */
    record Switch(String id, GraphExpression expression, List<Case> cases,
                  String otherwise) implements Block {

        @Override
        public List<String> successors() {
            // Lists the cases in their saved order, then otherwise when present; a block reached
            // by several cases appears once per case.
            List<String> out = new ArrayList<>();
            for (Case c : cases) out.add(c.next());
            out.addAll(optional(otherwise));
            return out;
        }
    }

    /** Continues in then or otherwise depending on an expression. */
    record Branch(String id, GraphExpression expression, String then,
                  String otherwise) implements Block {

        @Override
        public List<String> successors() {
            // Either target may be absent, and a branch with neither ends the pipeline.
            List<String> out = new ArrayList<>(optional(then));
            out.addAll(optional(otherwise));
            return out;
        }
    }

    /** Sets a property from an expression. */
    record SetProperty(String id, String property, GraphExpression expression,
                       String next) implements Block {

        @Override
        public List<String> successors() {
            return optional(next);
        }
    }

    /** Continues in another pipeline. */
    record Jump(String id, UUID pipelineId) implements Block {

        @Override
        public List<String> successors() {
            // The target is another pipeline rather than a block of this graph, so checkLinks has
            // nothing to check; checkCycles handles a jump to the pipeline being checked through
            // edges().
            return List.of();
        }
    }

    /** Calls a function of a script. */
    record Script(String id, UUID scriptId, String function, String next) implements Block {

        @Override
        public List<String> successors() {
            return optional(next);
        }
    }

    private final List<Block> blocks;
    private final Map<String, Block> byId;
    private final String start;
    private final Dropout dropout;

    private PipelineGraph(List<Block> blocks, String start, Dropout dropout) {
        // blocks keeps the list order, and the LinkedHashMap gives byId the same order, which
        // position() relies on.
        this.blocks = List.copyOf(blocks);
        Map<String, Block> index = new LinkedHashMap<>();
        for (Block block : blocks) index.put(block.id(), block);
        this.byId = Collections.unmodifiableMap(index);
        this.start = start;
        this.dropout = dropout;
    }

    List<Block> blocks() { return blocks; }
    String start() { return start; }
    Dropout dropout() { return dropout; }

    Block block(String id) {
        // A null id, such as an absent next, returns null without reaching the map.
        return id == null ? null : byId.get(id);
    }

    /** A block's position in creation order, 1-based. Zero when the id is unknown. */
    int position(String id) {
        // Counts through byId in insertion order: for blocks a, b, c, position("c") is 3 and
        // position("x") is 0.
        int i = 1;
        for (String key : byId.keySet()) {
            if (key.equals(id)) return i;
            i++;
        }
        return 0;
    }

    /** Everything this graph points at by id. */
    Set<UUID> references() {
        // Collects the roster, the single profile when present, every per-channel profile, jump
        // targets and scripts into one set, so an id named twice appears once.
        Set<UUID> refs = new HashSet<>();
        for (Block block : blocks)
            switch (block) {
                case Notify n -> { refs.add(n.rosterId()); if (n.profileId() != null) refs.add(n.profileId()); refs.addAll(n.profiles().values()); }
                case Jump j -> refs.add(j.pipelineId());
                case Script s -> refs.add(s.scriptId());
                default -> {}
            }
        return Set.copyOf(refs);
    }

    Set<UUID> rosters() {
        Set<UUID> ids = new HashSet<>();
        for (Block block : blocks)
            if (block instanceof Notify n) ids.add(n.rosterId());
        return ids;
    }

    /** Whether some block omits a profile entirely, so a default profile is needed to run it. */
    boolean needsDefaultProfile() {
        // A Notify with no profileId and no per-channel profiles relies on a default profile, and
        // every Notify built by ofStages is such a block.
        for (Block block : blocks)
            if (block instanceof Notify n && n.profileId() == null && !n.byPreference()) return true;
        return false;
    }

    Set<UUID> profiles() {
        Set<UUID> ids = new HashSet<>();
        for (Block block : blocks)
            if (block instanceof Notify n && n.profileId() != null) ids.add(n.profileId());
        return ids;
    }

    /** Every profile a block names for a channel. */
    List<Map.Entry<Channel, UUID>> preferenceProfiles() {
        // A list, not a set: the same channel and profile pair named by two blocks appears twice.
        List<Map.Entry<Channel, UUID>> out = new ArrayList<>();
        for (Block block : blocks)
            if (block instanceof Notify n) out.addAll(n.profiles().entrySet());
        return out;
    }

    Set<UUID> jumps() {
        Set<UUID> ids = new HashSet<>();
        for (Block block : blocks)
            if (block instanceof Jump j) ids.add(j.pipelineId());
        return ids;
    }

    Set<UUID> scripts() {
        Set<UUID> ids = new HashSet<>();
        for (Block block : blocks)
            if (block instanceof Script scripted) ids.add(scripted.scriptId());
        return ids;
    }

    private static List<String> optional(String next) {
        return next == null ? List.of() : List.of(next);
    }

    /** Builds a graph from a list of stages: each stage's Notify, preceded by a Delay where its wait grows. */
    static PipelineGraph ofStages(List<Stage> stages) {
        List<Block> blocks = new ArrayList<>();
        // The previous stage's delay. Stage delays count from the start, so each Delay block waits
        // only the difference.
        int previous = 0;
        for (int i = 0; i < stages.size(); i++) {
            Stage stage = stages.get(i);
            String notify = "stage" + (i + 1);
            // Points at the next stage's entry block, which is that stage's Delay when it has one,
            // so the links match the blocks built below.
            String next = i + 1 < stages.size() ? entry(stages, i + 1) : null;
            // Example: delays 0, 300, 300, 600 give stage1, then wait2 (300 s), stage2, stage3,
            // then wait4 (300 s) and stage4; a zero or negative difference adds no Delay.
            int wait = stage.delaySeconds() - previous;
            if (wait > 0) blocks.add(new Delay("wait" + (i + 1), wait, notify));
            blocks.add(new Notify(notify, stage.rosterId(), null, next));
            previous = stage.delaySeconds();
        }
        // The first block is wait1 when the first stage has a positive delay, otherwise stage1; an
        // empty stage list leaves no first block, and getFirst throws.
        return new PipelineGraph(blocks, blocks.getFirst().id(), Dropout.DEFAULT);
    }

    private static String entry(List<Stage> stages, int i) {
        // Uses the same difference as the wait computed in ofStages, so the id named here is the
        // one that loop creates for stage i.
        int wait = stages.get(i).delaySeconds() - stages.get(i - 1).delaySeconds();
        return wait > 0 ? "wait" + (i + 1) : "stage" + (i + 1);
    }

    /** Interprets and validates a saved graph. */
    static PipelineGraph parse(Map<String, Object> json, Condition.Compiler compiler) {
        List<?> items = list(json, "blocks", true, MAX_BLOCKS);
        // The list reader allows an empty array, so emptiness is checked here.
        if (items.isEmpty()) throw Json.invalid("A pipeline needs at least one block");
        List<Block> blocks = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (Object item : items) {
            Block block = block(object(item, "block"), compiler);
            // Set.add returns false for an id already seen.
            if (!ids.add(block.id())) throw Json.invalid("Duplicate block id " + block.id());
            blocks.add(block);
        }
        String start = text(json, "start", false, 64);
        // Without a start field, the graph begins at the first listed block.
        if (start == null) start = blocks.getFirst().id();
        if (!ids.contains(start)) throw Json.invalid("The start block " + start + " does not exist");
        PipelineGraph graph = new PipelineGraph(blocks, start, dropout(json));
        // checkLinks must run first, because the cycle walk looks up each successor by id and
        // would fail on a block that does not exist.
        graph.checkLinks();
        // No pipeline id is known here, so no Jump counts as a loop; checkCycles is not private
        // and can be run again with the pipeline's own id.
        graph.checkCycles(null);
        return graph;
    }

    private static Dropout dropout(Map<String, Object> json) {
        Object raw = json.get("dropout");
        // An absent dropout object keeps DEFAULT; a present one is read key by key against it.
        if (raw == null) return Dropout.DEFAULT;
        Map<String, Object> d = object(raw, "dropout");
        fields(d, "dropout", "acknowledged", "cleared", "shelved");
        return new Dropout(
            bool(d, "acknowledged", Dropout.DEFAULT.acknowledged()),
            bool(d, "cleared", Dropout.DEFAULT.cleared()),
            bool(d, "shelved", Dropout.DEFAULT.shelved()));
    }

    private static Block block(Map<String, Object> b, Condition.Compiler compiler) {
        String id = text(b, "id", true, 64);
        // Successor links are compared against these ids as plain strings, so every block id is
        // held to BLOCK_ID here.
        if (!BLOCK_ID.matcher(id).matches())
            throw Json.invalid("Block ids are 1 to 64 letters, digits, '_', '.' or '-'");
        String type = text(b, "type", true, 16);
        // Label used in the messages of the blocks that compile an expression.
        String what = "block " + id;
        // The saved type names differ from the record names: CONDITION builds a Branch and SET
        // builds a SetProperty.
        return switch (type) {
            case "NOTIFY" -> notify(b, id);
            case "DELAY" -> delay(b, id);
            case "SPLIT" -> split(b, id);
            case "SWITCH" -> switchBlock(b, id, compiler, what);
            case "CONDITION" -> branch(b, id, compiler, what);
            case "SET" -> set(b, id, compiler, what);
            case "JUMP" -> jump(b, id);
            case "SCRIPT" -> script(b, id);
            default -> throw Json.invalid("Unknown block type " + type + " of block " + id);
        };
    }

    private static Notify notify(Map<String, Object> b, String id) {
        // Lists the keys a NOTIFY block may carry.
        fields(b, "NOTIFY block", "id", "type", "rosterId", "profileId", "next", "profiles");
        UUID profileId = uuid(b, "profileId", false);
        Map<Channel, UUID> profiles = preferenceProfiles(b, id);
        // A block names one profile for every channel or one profile per channel, never both; with
        // neither, it needs a default profile.
        if (profileId != null && !profiles.isEmpty())
            throw Json.invalid("Block " + id + " names either a profileId or profiles per channel");
        return new Notify(id, uuid(b, "rosterId", true), profileId,
            next(b, "next", false), profiles);
    }

    /** Each channel may name its profile. */
    private static Map<Channel, UUID> preferenceProfiles(Map<String, Object> b, String id) {
        Object raw = b.get("profiles");
        if (raw == null) return Map.of();
        Map<String, Object> map = object(raw, "profiles map");
        Map<Channel, UUID> out = new EnumMap<>(Channel.class);
        // Each key is turned into a Channel by NotificationConfig.preferredChannel, and each value
        // must be a UUID.
        for (String key : map.keySet())
            out.put(NotificationConfig.preferredChannel(key),
                uuid(map, key, true));
        // An explicit profiles object with no entries is rejected, while an absent one means no
        // per-channel profiles.
        if (out.isEmpty())
            throw Json.invalid("Block " + id + " names at least one profile in profiles");
        return out;
    }

    private static Delay delay(Map<String, Object> b, String id) {
        fields(b, "DELAY block", "id", "type", "seconds", "next");
        // The seconds field must be given; the bounds of 1 and 604800 allow waits of up to one
        // week.
        if (b.get("seconds") == null)
            throw Json.invalid("Field seconds required in block " + id);
        int seconds = integer(b, "seconds", 0, 1, 604800);
        return new Delay(id, seconds, next(b, "next", true));
    }

    private static Split split(Map<String, Object> b, String id) {
        fields(b, "SPLIT block", "id", "type", "next");
        List<?> raw = list(b, "next", true, MAX_BRANCHES);
        // The reader caps the list at MAX_BRANCHES, and fewer than two targets is rejected here.
        if (raw.size() < 2) throw Json.invalid("A SPLIT block continues on 2 to 8 blocks");
        List<String> next = new ArrayList<>();
        for (Object item : raw) {
            // Entries that are not strings are rejected; whether they name real blocks is left to
            // checkLinks.
            if (item instanceof String s) next.add(s);
            else throw Json.invalid("SPLIT next holds block ids");
        }
        return new Split(id, List.copyOf(next));
    }

    private static Switch switchBlock(Map<String, Object> b, String id,
                                      Condition.Compiler compiler, String what) {
        fields(b, "SWITCH block", "id", "type", "expression", "cases", "otherwise");
        GraphExpression expression = expression(b, compiler, what);
        List<Case> cases = new ArrayList<>();
        for (Object item : list(b, "cases", true, MAX_CASES)) {
            Map<String, Object> c = object(item, "case");
            fields(c, "case", "value", "next");
            // Each case must have a next, and caseValue turns its value into a typed literal.
            cases.add(new Case(caseValue(c.get("value"), id), next(c, "next", true)));
        }
        if (cases.isEmpty()) throw Json.invalid("A SWITCH block needs at least one case");
        return new Switch(id, expression, List.copyOf(cases), next(b, "otherwise", false));
    }

    /** A case value is compared by equality, so it is a typed literal: a number, a text or a boolean. */
    private static TypedValue caseValue(Object raw, String id) {
        // Only a BigDecimal, String or Boolean is accepted; null and every other type, including
        // other number classes, are rejected.
        return switch (raw) {
            case BigDecimal number -> new TypedValue(TypedValue.Kind.DECIMAL, number, precision(number), scale(number));
            case String text -> new TypedValue(TypedValue.Kind.STRING, text);
            case Boolean flag -> new TypedValue(TypedValue.Kind.BOOLEAN, flag);
            case null, default -> throw Json.invalid(
                "A case value of block " + id + " is a number, text or boolean");
        };
    }

    private static int precision(BigDecimal number) {
        // Precision covers at least the digits after the point, and a negative scale counts as 0:
        // 0.05 has precision 1 and scale 2, giving precision 2, while 1E+3 has scale -3, giving
        // precision 1 and scale 0.
        return Math.max(1, Math.max(number.precision(), Math.max(0, number.scale())));
    }

    private static int scale(BigDecimal number) {
        return Math.max(0, number.scale());
    }

    private static Branch branch(Map<String, Object> b, String id,
                                 Condition.Compiler compiler, String what) {
        // The saved keys then and else fill the Branch's then and otherwise.
        fields(b, "CONDITION block", "id", "type", "expression", "then", "else");
        return new Branch(id, expression(b, compiler, what),
            next(b, "then", false), next(b, "else", false));
    }

    private static SetProperty set(Map<String, Object> b, String id,
                                   Condition.Compiler compiler, String what) {
        fields(b, "SET block", "id", "type", "property", "expression", "next");
        String property = text(b, "property", true, 64);
        if (!IDENTIFIER.matcher(property).matches())
            throw Json.invalid("The property of block " + id + " must be an identifier");
        return new SetProperty(id, property,
            expression(b, compiler, what), next(b, "next", false));
    }

    private static Jump jump(Map<String, Object> b, String id) {
        fields(b, "JUMP block", "id", "type", "pipelineId");
        return new Jump(id, uuid(b, "pipelineId", true));
    }

    private static Script script(Map<String, Object> b, String id) {
        fields(b, "SCRIPT block", "id", "type", "scriptId", "function", "next");
        String function = text(b, "function", true, 128);
        // A dotted name such as mod.func passes; a name that starts with a digit or holds any
        // other character is rejected.
        if (!FUNCTION.matcher(function).matches())
            throw Json.invalid("The function of block " + id + " must be a function name");
        return new Script(id, uuid(b, "scriptId", true), function,
            next(b, "next", false));
    }

    private static GraphExpression expression(Map<String, Object> b,
                                              Condition.Compiler compiler, String what) {
        String text = text(b, "expression", true, 4096);
        // A present but blank expression is rejected before compiling.
        if (text.isBlank()) throw Json.invalid("The expression of " + what + " is required");
        return GraphExpression.compile(text, compiler, what);
    }

    private static String next(Map<String, Object> b, String key, boolean required) {
        // Successor ids are read as text of at most 64 characters and are not matched against
        // BLOCK_ID; checkLinks later rejects any that name no block.
        return text(b, key, required, 64);
    }

    /** Every edge leads to an existing block. */
    private void checkLinks() {
        // Covers every successor of every block, including blocks no path reaches.
        for (Block block : blocks)
            for (String next : block.successors())
                if (!byId.containsKey(next))
                    throw Json.invalid(
                        "Block " + block.id() + " continues in " + next + ", which does not exist");
    }

    /** Any walk that returns to itself without passing a Delay runs away. */
    void checkCycles(UUID self) {
        // A block is marked 1 while it is on the current walk and 2 once all its successors are
        // done. The map is shared across starts, so each block is walked at most once.
        Map<String, Integer> marks = new HashMap<>();
        for (Block block : blocks) {
            // A walk never starts at or enters a Delay, so any loop it finds passes no Delay.
            if (block instanceof Delay) continue;
            String cycle = visit(block.id(), self, marks);
            if (cycle != null)
                throw Json.invalid("The blocks loop through " + cycle + " without passing a DELAY");
        }
    }

    private String visit(String id, UUID self, Map<String, Integer> marks) {
        Integer mark = marks.get(id);
        // Reaching a block still marked 1 closes a loop and returns that block's id; a block
        // marked 2 has already been cleared.
        if (mark != null) return mark == 1 ? id : null;
        marks.put(id, 1);
        for (String next : edges(byId.get(id), self)) {
            // Example: with A to B to A, the walk from A returns A; with A to B to a Delay to A,
            // the edge into the Delay is skipped and nothing is found.
            if (byId.get(next) instanceof Delay) continue;
            String cycle = visit(next, self, marks);
            if (cycle != null) return cycle;
        }
        marks.put(id, 2);
        return null;
    }

    /** A jump to the pipeline being edited starts over, and so is a loop. */
    private List<String> edges(Block block, UUID self) {
        // A Jump whose target equals self continues at start, so a pipeline that jumps back to
        // itself without a Delay is a loop; when self is null this never matches.
        if (block instanceof Jump jump && jump.pipelineId().equals(self)) return List.of(start);
        return block.successors();
    }
}
