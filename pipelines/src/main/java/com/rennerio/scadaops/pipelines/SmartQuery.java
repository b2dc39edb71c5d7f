/*
 * Turns a query configuration into a list or tree of matched namespace nodes with optional values.
 * Spec.parse validates and compiles the configuration once. run then chains match (one Scan per
 * provider walks catalog pages and filters paths with the recursive matcher), the optional
 * open-only filter, metadata lookup, value reads, and the two JSONata filters. outputs, item and
 * result shape what survives into the emitted value, and preview runs the same chain for the
 * editor without values. One Deadline per run is checked between every batch call, so a slow
 * catalog or provider ends the whole query rather than one step.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.NamespaceNode;
import com.rennerio.scadaops.sdk.models.NamespacePage;
import com.rennerio.scadaops.sdk.models.NamespaceQuery;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Resolves a {@code from} pattern against the model catalog and
 * provider namespaces, builds the evaluation inputs and shapes the
 * output. The laws of {@code from} in short:
 * <ul>
 * <li>a segment is a literal, {@code *} (one full segment),
 *     or {@code *} as a glob inside one segment
 *     ({@code HS*}, {@code LS2S_*}, {@code *1}, {@code P*_B*});</li>
 * <li>{@code **} is an own segment and matches any number of
 *     any segments, including zero;</li>
 * <li>a condition {@code [<expr>]} may appear ONCE, at the end,
 *     and is evaluated against each matched node (path, name,
 *     kind, model, value, metadata); a condition over
 *     {@code value} has the values read BEFORE evaluation, so a
 *     non-matching node never appears in the output.</li>
 * </ul>
 * Without a provider id the scan covers every provider, the
 * provider name prepended as the outermost segment, which the
 * first segment must match (or be {@code **}). Members of an
 * instance already seen stand behind it.
 *
 * What the query emits is {@code select}: {@code value} (the
 * default) unwraps a node to its value and drops folders;
 * a list naming {@code path}, {@code name}, {@code model}
 * or {@code metadata} as well shapes every item as an object,
 * with the requested fields under {@code _<field>} beside
 * {@code value}. {@code as} chooses the LIST (default) or the
 * HIERARCHY result: the items nested by their path segments.
 */
final class SmartQuery {
    /**
     * Counts matched nodes across all providers of one walk, because every Scan appends to the
     * same output list; reaching it either stops the walk or fails the query, depending on the
     * truncate flag.
     */
    static final int MAX_NODES = 10_000;
    /**
     * Counts nodes returned by catalog search pages within one provider's Scan; the counter starts
     * at zero for each provider, and the prefix node fetched through nodeAt is not counted.
     */
    static final int MAX_SCANNED = 500_000;

    private static final int PAGE = 500;
    private static final int MAX_DEPTH = 200;

    private SmartQuery() {}

    /**
     * The declaration order has no effect on output: items follow the order in which the select
     * list names the fields, with duplicates removed.
     */
    enum Field { VALUE, PATH, NAME, MODEL, METADATA; }

    /** One pattern segment; {@code glob} is set when a {@code *} stands inside the segment. */
    private record Segment(String text, Pattern glob) {
        /**
         * A segment is exactly one of deep, star, glob or literal; of keeps glob null for * and **
         * so that these tests stay exclusive.
         */
        boolean deep() { return text.equals("**"); }

        boolean star() { return text.equals("*"); }

        boolean literal() { return glob == null && !deep() && !star(); }

        /**
         * A literal compares by exact, case-sensitive equality; a glob must match the whole
         * segment name, not a substring of it.
         */
        boolean matches(String name) {
            if (star()) return true;
            return glob != null ? glob.matcher(name).matches() : text.equals(name);
        }

        static Segment of(String text) {
            // Texts without any * become literals, so only mixed segments such as HS* pay for a
            // compiled regex.
            if (text.equals("*") || text.equals("**") || !text.contains("*")) return new Segment(text, null);
            StringBuilder regex = new StringBuilder();
            // With limit -1 the empty parts at either end are kept, which lets a leading or
            // trailing * become .*; for P*_B* the parts are P, _B and an empty string, giving
            // P.*_B.* in quoted form, which matches P1_B2 but not XP1_B2.
            for (String part : text.split("\\*", -1)) {
                // Pattern.quote never returns an empty string, so every part after the first is
                // preceded by .*, even when the first part was empty, as in *1.
                if (!regex.isEmpty()) regex.append(".*");
                regex.append(Pattern.quote(part));
            }
            return new Segment(text, Pattern.compile(regex.toString()));
        }
    }

    /**
     * Immutable, fully validated form of one query; usesValue is computed here so that run knows
     * before any filtering whether values must be read first.
     */
    record Spec(
            String provider,
            String from,
            List<Segment> pattern,
            JsonataRuntime.Compiled condition,
            JsonataRuntime.Compiled where,
            boolean usesValue,
            List<Field> select,
            boolean hierarchy,
            String delimiter,
            long timeoutMs) {

        static Spec parse(Cfg c, boolean shaped) {
            String provider = c.string("providerId", null, 256);
            // A blank providerId counts as absent, which switches the walk to every provider with
            // the provider name as the first path segment.
            if (provider != null && provider.isBlank()) provider = null;

            String delimiter = c.string("pathDelimiter", ".", 8);
            if (delimiter.isEmpty()) throw c.bad("pathDelimiter", "must not be empty");
            // These characters are reserved by the pattern syntax; a delimiter holding them could
            // not be split from globs or from the condition.
            if (delimiter.contains("*") || delimiter.contains("[") || delimiter.contains("]")) {
                throw c.bad("pathDelimiter", "cannot contain *, [ or ]");
            }

            // The whole from text is capped at 1024 characters before splitting, and the
            // surrounding whitespace is dropped so that the ends-with-] check sees the real end.
            String from = c.required("from", 1024).strip();
            String patternText = from;
            String conditionText = null;
            // Everything from the first [ on is the condition, so a [ cannot appear in a segment;
            // for Site.*.Pump[kind='SIGNAL'] the pattern is Site.*.Pump and the condition is
            // kind='SIGNAL'.
            int bracket = bracket(from);
            if (bracket >= 0) {
                if (!from.endsWith("]")) throw c.bad("from", "a condition [...] must end the pattern");
                patternText = from.substring(0, bracket).strip();
                conditionText = from.substring(bracket + 1, from.length() - 1).strip();
                if (conditionText.isEmpty()) throw c.bad("from", "has an empty condition []");
            }
            List<Segment> pattern = pattern(c, patternText, delimiter);
            // The from condition and the where predicate are compiled separately
            // and filter the matched nodes one after the other.
            JsonataRuntime.Compiled condition = conditionText == null ? null : predicate(c, "from", conditionText);

            String whereText = c.string("where", null, 4096);
            JsonataRuntime.Compiled where = null;
            if (whereText != null && !whereText.isBlank()) where = predicate(c, "where", whereText);
            // Only a whole-word value counts: value > 3 and metadata.value set the flag, myvalue
            // does not; when it is set, values are read for every matched node before either
            // filter runs.
            boolean usesValue = mentionsValue(conditionText) || where != null && mentionsValue(whereText);

            List<Field> select = List.of(Field.VALUE);
            boolean hierarchy = false;
            // Unshaped callers always get the bare value in a LIST; select and as are then never
            // read from the configuration.
            if (shaped) {
                select = select(c);
                hierarchy = c.choice("as", "LIST", "LIST", "HIERARCHY").equals("HIERARCHY");
            }
            // The timeout is bounded to 100 ms through 60 s, so the nanosecond conversion in
            // Deadline cannot overflow.
            long timeoutMs = c.integer("timeoutMs", 2000L, 100L, 60_000L);
            return new Spec(provider, from, pattern, condition, where, usesValue, select, hierarchy, delimiter, timeoutMs);
        }

        private static List<Segment> pattern(Cfg c, String text, String delimiter) {
            if (text.isEmpty()) throw c.bad("from", "is required");
            List<Segment> out = new ArrayList<>();
            // The split uses limit -1, so a trailing or doubled delimiter produces an empty
            // segment and is rejected; A..B and A. both fail.
            for (String part : text.split(Pattern.quote(delimiter), -1)) {
                String segment = part.strip();
                if (segment.isEmpty()) throw c.bad("from", "has an empty segment");
                // Fragments such as A** or **B are rejected here rather than being compiled as
                // globs.
                if (segment.contains("**") && !segment.equals("**")) {
                    throw c.bad("from", "uses ** other than as a whole segment");
                }
                out.add(Segment.of(segment));
            }
            // Each ** adds a branch point to the recursive matcher; capping segments at 32 and **
            // at 4 keeps its backtracking bounded.
            if (out.size() > 32) throw c.bad("from", "has more than 32 segments");
            if (out.stream().filter(Segment::deep).count() > 4) {
                throw c.bad("from", "uses ** more than 4 times");
            }
            return List.copyOf(out);
        }

        private static List<Field> select(Cfg c) {
            // An empty select falls back to value alone, so an item is never an empty object.
            List<String> names = c.strings("select", 5, 16);
            if (names.isEmpty()) return List.of(Field.VALUE);
            List<Field> out = new ArrayList<>();
            for (String name : names) {
                Field field;
                try {
                    // Names match without regard to case through the root locale, so Path and PATH
                    // both give Field.PATH, and a repeated name keeps its first position.
                    field = Field.valueOf(name.toUpperCase(java.util.Locale.ROOT));
                } catch (IllegalArgumentException unknown) {
                    throw c.bad("select", "must list value, path, name, model or metadata");
                }
                if (!out.contains(field)) out.add(field);
            }
            return List.copyOf(out);
        }

        boolean selects(Field field) { return select.contains(field); }
    }

    /** Index of the leftmost condition bracket of a from, or -1. */
    static int bracket(String from) {
        // Brackets are not counted or nested; the first [ decides, and the caller then requires
        // the text to end with ].
        for (int i = 0; i < from.length(); i++) {
            if (from.charAt(i) == '[') return i;
        }
        return -1;
    }

    private static boolean mentionsValue(String condition) {
        // The regex is compiled on every call, which is at most twice per parse.
        return condition != null && Pattern.compile("\\bvalue\\b").matcher(condition).find();
    }

    /** Compiles a condition as JSONata, evaluated against each node's input. */
    private static JsonataRuntime.Compiled predicate(Cfg c, String key, String expression) {
        // Both the from condition and the where text pass through here, so *[value > 3] and value
        // > 3 compile to the same predicate.
        String source = expression.strip();
        // A condition wrapped as *[pred] is unwrapped to pred.
        if (source.startsWith("*[") && source.endsWith("]")) source = source.substring(2, source.length() - 1).strip();
        // Catches a bare *[] left empty once unwrapped; the caller has already rejected blank
        // input.
        if (source.isEmpty()) throw c.bad(key, "has an empty condition");
        try {
            return JsonataRuntime.compile(source);
        } catch (JsonataRuntime.SyntaxError e) {
            // The JSONata syntax message is kept, behind the configuration key, so the editor can
            // show where the expression failed.
            throw c.bad(key, "is not a valid condition: " + e.getMessage());
        }
    }

    /** A matched node: the namespace node plus the inputs a
        * JSONata predicate can read (path, name, kind, model,
        * value, metadata). */
    static final class Node {
        /**
         * The catalog node is kept for its id, kind and providerId; path is the delimiter-joined
         * form used in output, not the catalog's slash path.
         */
        final NamespaceNode node;
        final String path;
        final String name;
        final String model;
        /**
         * Stays an empty map until metadata runs, so input and item never see null metadata.
         */
        Map<String, String> metadata = Map.of();
        /** The read value: a scalar for plain signals; for instances a
            * nested map of member values. */
        Object value;
        /**
         * Set once values has begun this node, so a second values call in the same run does not
         * read it again.
         */
        boolean read;
        /**
         * Set by open; reads then skip restricted members of this node when it is an instance.
         */
        boolean openOnly;

        Node(NamespaceNode node, String path) {
            this.node = node;
            this.path = path;
            this.name = node.name();
            // A node without a type name gets the empty string, so a predicate such as model = ''
            // matches untyped nodes.
            this.model = node.typeName() == null ? "" : node.typeName();
        }

        String kind() { return node.kind().name(); }

        boolean folder() { return node.kind() == NamespaceNode.Kind.FOLDER; }

        Map<String, Object> input() {
            // A fresh map per call, with metadata copied, so a predicate always sees the node's
            // current value and metadata and never shares the node's own map.
            Map<String, Object> in = new LinkedHashMap<>();
            in.put("path", path);
            in.put("name", name);
            in.put("kind", kind());
            in.put("model", model);
            in.put("value", value);
            in.put("metadata", new LinkedHashMap<>(metadata));
            return in;
        }

        /** The node's path, name and model. */
        Map<String, Object> query() {
            Map<String, Object> q = new LinkedHashMap<>();
            q.put("path", path);
            q.put("name", name);
            q.put("model", model);
            return q;
        }
    }

    /**
     * truncated is true only when a walk stopped at MAX_NODES with truncation allowed.
     */
    record Matched(List<Node> nodes, boolean truncated) {}

    /** The evaluation deadline of one query. */
    record Deadline(long at, long timeoutMs) {
        static Deadline of(long timeoutMs) {
            // Fixed at creation, so every step of one run shares a single budget instead of each
            // getting timeoutMs of its own.
            return new Deadline(System.nanoTime() + timeoutMs * 1_000_000L, timeoutMs);
        }

        /**
         * Never below 1 ms, so the predicate evaluator always gets a positive budget even once the
         * deadline has passed.
         */
        long leftMs() { return Math.max(1, (at - System.nanoTime()) / 1_000_000L); }

        /**
         * Throws StageFailure once the budget is spent; callers run it before each batched catalog
         * or provider call, not inside the pure loops.
         */
        void check() { if (System.nanoTime() > at) throw new StageFailure("the query timed out after " + timeoutMs + " ms"); }
    }

    /** Matches the pattern, reads metadata and applies the conditions;
        * values are read when a condition needs them or when asked for. */
    static Matched run(Services services, Spec spec, boolean withValues, boolean truncate) {
        return run(services, spec, withValues, truncate, false);
    }

    /** Same; with {@code openOnly}, signals carrying read roles are
        * dropped and restricted instance members are not read. */
    static Matched run(Services services, Spec spec, boolean withValues, boolean truncate, boolean openOnly) {
        // The order matters: the open-only filter runs before metadata, so restricted signals
        // never have metadata fetched, and values precede the filters only when a condition reads
        // them.
        Deadline deadline = Deadline.of(spec.timeoutMs());
        Matched matched = match(services, spec, truncate, deadline);
        // Without openOnly the matched list itself flows on, so filtering and reading act on the
        // list the walk built.
        List<Node> nodes = openOnly ? open(services, matched.nodes(), deadline) : matched.nodes();
        metadata(services, nodes, deadline);
        if (spec.usesValue()) values(services, nodes, deadline);
        // The from condition filters first, then the where predicate.
        nodes = filter(spec, spec.condition(), nodes, deadline);
        nodes = filter(spec, spec.where(), nodes, deadline);
        // When usesValue is set every node was read before filtering, so this second read would
        // find nothing unread.
        if (withValues && !spec.usesValue()) {
            // Items carrying selected value fields: only the nodes
            // that survived the filter are read.
            values(services, nodes, deadline);
        }
        return new Matched(nodes, matched.truncated());
    }

    /** Drops the signals whose descriptor carries read roles and marks
        * the remaining nodes open-only. */
    static List<Node> open(Services services, List<Node> nodes, Deadline deadline) {
        // Only SIGNAL nodes are described; instances and folders are always kept, and the
        // restriction inside an instance is applied per member later, in reads.
        var catalog = services.catalog().orElseThrow(() -> new StageFailure("no model catalog is running"));
        Set<java.util.UUID> restricted = new java.util.HashSet<>();
        List<java.util.UUID> signals = new ArrayList<>();
        for (Node n : nodes) if (n.node.kind() == NamespaceNode.Kind.SIGNAL) signals.add(n.node.id());
        // Signal ids go to describe in batches of at most 1000, with a deadline check before each
        // batch.
        for (int start = 0; start < signals.size(); start += 1000) {
            deadline.check();
            for (var d : catalog.describe(services.invocation(), List.copyOf(signals.subList(start, Math.min(signals.size(), start + 1000))))) {
                if (restricted(d)) restricted.add(d.signalId());
            }
        }
        List<Node> out = new ArrayList<>();
        for (Node n : nodes) {
            if (restricted.contains(n.node.id())) continue;
            // Marking happens on the shared Node objects, so the flag also affects any later
            // values call on them.
            n.openOnly = true;
            out.add(n);
        }
        return out;
    }

    static boolean restricted(com.rennerio.scadaops.sdk.models.SignalDescriptor descriptor) {
        // A descriptor without security, or with an empty read-role list, counts as open.
        return descriptor.security() != null && !descriptor.security().readRoles().isEmpty();
    }

    static List<Node> filter(Spec spec, JsonataRuntime.Compiled predicate, List<Node> nodes, Deadline deadline) {
        // Returns the same list when there is nothing to filter, which spares the inputs from
        // being built.
        if (predicate == null || nodes.isEmpty()) return nodes;
        List<Object> inputs = new ArrayList<>(nodes.size());
        for (Node n : nodes) inputs.add(n.input());
        // keep is parallel to inputs, so index i decides nodes.get(i) and the walk order is
        // preserved.
        boolean[] keep = JsonataRuntime.test(predicate, inputs, deadline.leftMs(), MAX_DEPTH);
        List<Node> out = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) if (keep[i]) out.add(nodes.get(i));
        return out;
    }

    /** Walks the pattern against provider namespaces and the model
        * catalog. */
    static Matched match(Services services, Spec spec, boolean truncate, Deadline deadline) {
        // The catalog is required before any provider is looked at, so a query with no catalog
        // fails even when no provider would match.
        var catalog = services.catalog().orElseThrow(() -> new StageFailure("no model catalog is running"));
        List<Node> out = new ArrayList<>();
        boolean truncated = false;
        for (var provider : providers(services, spec).entrySet()) {
            // True when no provider id was given; then the provider name is the first path segment
            // and must pass matchesProvider.
            boolean named = spec.provider() == null;
            List<Segment> pattern = spec.pattern();
            if (named && !matchesProvider(pattern, provider.getValue())) continue;
            // A fresh Scan per provider resets the instance set and the scan counter, but out is
            // shared, so MAX_NODES counts across providers.
            var scan = new Scan(spec, provider.getKey(), named ? provider.getValue() : null);
            truncated = scan.run(catalog, services, out, truncate, deadline);
            // Once truncated, later providers are not walked at all.
            if (truncated) break;
        }
        return new Matched(out, truncated);
    }

    /** Whether the first pattern segment can match the provider name
        * segment. */
    private static boolean matchesProvider(List<Segment> pattern, String name) {
        Segment first = pattern.getFirst();
        // A leading ** lets every provider through, even one whose name is null; any other first
        // segment needs a name it matches.
        return first.deep() || name != null && first.matches(name);
    }

    /** The named provider, or every live provider in id order, so the
        * walk order is stable across runs. */
    static Map<java.util.UUID, String> providers(Services services, Spec spec) {
        // Insertion order is the walk order, which LinkedHashMap keeps for match.
        Map<java.util.UUID, String> out = new LinkedHashMap<>();
        if (spec.provider() != null) {
            var id = Tags.provider(services, spec.provider());
            out.put(id, Tags.providerName(services, id));
            return out;
        }
        List<Map.Entry<java.util.UUID, SignalProvider.Provider>> live = new ArrayList<>(services.providers().entrySet());
        // Sorting by UUID key gives the same provider order on every run.
        live.sort(Map.Entry.comparingByKey());
        for (var e : live) out.put(e.getKey(), Tags.providerName(services, e.getKey()));
        return out;
    }

    /**
     * Holds the state of one provider's walk: the instance paths seen so far and the number of
     * nodes scanned.
     */
    private static final class Scan {
        final Spec spec;
        final java.util.UUID providerId;
        /** The segment the provider adds in front, null when the
            * query named the provider itself. */
        final String providerName;
        /**
         * Slash paths of every INSTANCE node considered, whether or not it matched the pattern.
         */
        final Set<String> instances = new java.util.HashSet<>();
        int scanned;

        Scan(Spec spec, java.util.UUID providerId, String providerName) {
            this.spec = spec;
            this.providerId = providerId;
            this.providerName = providerName;
        }

        /** Collects the matching nodes of one provider; a leading literal
            * prefix of the pattern narrows the search to its subtree. Returns
            * true when the walk stopped at the node limit. */
        boolean run(ModelCatalog catalog, Services services, List<Node> out, boolean truncate, Deadline deadline) {
            // The prefix narrows the walk only when it is non-empty; otherwise the whole provider
            // namespace is searched.
            String prefix = literalPrefix();
            if (!prefix.isEmpty()) {
                // The prefix node itself is considered first.
                NamespaceNode at = nodeAt(catalog, services, providerId, prefix);
                // A missing prefix node means nothing under it can match, so this provider adds no
                // nodes.
                if (at == null) return false;
                if (consider(at, out, truncate)) return true;
                // Nothing lies below a signal.
                if (at.kind() == NamespaceNode.Kind.SIGNAL) return false;
            }
            // A null cursor asks for the first page; the loop ends when a page returns no next
            // cursor.
            String cursor = null;
            do {
                deadline.check();
                NamespacePage page = catalog.search(
                        services.invocation(),
                        new NamespaceQuery(
                                providerId,
                                null,
                                prefix.isEmpty() ? null : prefix,
                                EnumSet.of(NamespaceNode.Kind.FOLDER, NamespaceNode.Kind.INSTANCE, NamespaceNode.Kind.SIGNAL),
                                null,
                                cursor,
                                PAGE));
                for (NamespaceNode node : page.nodes()) {
                    // The limit is checked before each node is considered, so the failure fires on
                    // node 500,001 of this provider.
                    if (++scanned > MAX_SCANNED) {
                        throw new StageFailure("the query scans more than " + MAX_SCANNED + " nodes; narrow the from pattern");
                    }
                    // true here means out is full and truncation is allowed, so the walk stops at
                    // once without reading further pages.
                    if (consider(node, out, truncate)) return true;
                }
                cursor = page.nextCursor();
            } while (cursor != null);
            return false;
        }

        private boolean consider(NamespaceNode node, List<Node> out, boolean truncate) {
            // Members of an instance already seen stand behind it.
            if (member(node.path())) return false;
            // Recorded before the pattern test, so the members of an instance are hidden even when
            // the instance itself does not match.
            if (node.kind() == NamespaceNode.Kind.INSTANCE) instances.add(node.path());
            List<String> segments = segments(node.path());
            // Matching runs on the provider-prefixed segments, so with no provider id the first
            // pattern segment tests the provider name.
            if (!matches(spec.pattern(), 0, segments, 0)) return false;
            // The limit is checked only for a matching node: when 10,000 nodes are already held,
            // the next match either stops the walk or fails.
            if (out.size() >= MAX_NODES) {
                if (truncate) return true;
                throw new StageFailure("the query matches more than " + MAX_NODES + " nodes; narrow the from pattern");
            }
            out.add(new Node(node, String.join(spec.delimiter(), segments)));
            return false;
        }

        /**
         * Tests every proper ancestor, nearest first: for A/B/C it checks A/B, then A; the path
         * itself is never tested.
         */
        private boolean member(String path) {
            // Ancestors are found by cutting at the last slash; slash > 0 stops before an empty
            // prefix is produced.
            for (int slash = path.lastIndexOf('/'); slash > 0; slash = path.lastIndexOf('/')) {
                path = path.substring(0, slash);
                if (instances.contains(path)) return true;
            }
            return false;
        }

        /**
         * For provider P and catalog path Area1/Pump3 this gives [P, Area1, Pump3]; an empty path
         * gives just [P], or no segments at all without a provider name.
         */
        private List<String> segments(String path) {
            List<String> out = new ArrayList<>();
            if (providerName != null) out.add(providerName);
            if (!path.isEmpty()) out.addAll(List.of(path.split("/")));
            return out;
        }

        /** The leading literal path segments joined by '/'; empty when
            * the provider segment is not a literal. */
        private String literalPrefix() {
            // Pattern segments are literal names, while catalog paths use /, so the prefix is
            // rebuilt with slashes.
            List<Segment> pattern = spec.pattern();
            int start = providerName != null ? 1 : 0;
            // A non-literal first segment with the provider name in front means every path of the
            // provider may match, so no prefix applies.
            if (providerName != null && !pattern.getFirst().literal()) return "";
            List<String> parts = new ArrayList<>();
            // For Site.Area.*.Temp with the provider named Site the prefix is Area; with a
            // providerId given it is Site/Area. The provider segment itself was already checked by
            // matchesProvider.
            for (int i = start; i < pattern.size() && pattern.get(i).literal(); i++) {
                parts.add(pattern.get(i).text());
            }
            return String.join("/", parts);
        }
    }

    /** Matches the segments from {@code j} on against the pattern from
        * {@code i} on. {@code **} consumes any number of segments
        * including zero. */
    static boolean matches(List<Segment> pattern, int i, List<String> segments, int j) {
        // With the pattern spent, the match succeeds only when no segments remain.
        if (i == pattern.size()) return j == segments.size();
        Segment p = pattern.get(i);
        if (p.deep()) {
            // Tries ** as empty first, then lets it swallow one more segment: [A, **, C] matches
            // [A, C] by the first branch and [A, X, Y, C] after two steps of the second.
            return matches(pattern, i + 1, segments, j)
                    || j < segments.size() && matches(pattern, i, segments, j + 1);
        }
        // A trailing bare * matches zero or one remaining segment.
        if (p.star() && i == pattern.size() - 1) {
            // So [A, *] matches [A] and [A, B] but not [A, B, C]; a * anywhere else consumes
            // exactly one segment.
            return j == segments.size() || j + 1 == segments.size();
        }
        // Literals and globs need a segment to test, so running out of segments fails them.
        if (j == segments.size()) return false;
        return p.matches(segments.get(j)) && matches(pattern, i + 1, segments, j + 1);
    }

    /** Matches a delimited path against a delimited pattern with the
        * matcher the query runs. */
    static boolean matches(String pattern, String path, String delimiter) {
        List<Segment> segments = new ArrayList<>();
        // Parts are neither stripped nor checked here, so each delimited part, empty ones
        // included, becomes a segment as written.
        for (String part : pattern.split(Pattern.quote(delimiter), -1)) segments.add(Segment.of(part));
        // An empty path has no segments, so only patterns made of ** or a lone trailing * can
        // match it.
        List<String> names = path.isEmpty() ? List.of() : List.of(path.split(Pattern.quote(delimiter)));
        return matches(segments, 0, names, 0);
    }

    /** Finds the node at a '/' path by browsing its parent, or null
        * when there is none. */
    static NamespaceNode nodeAt(ModelCatalog catalog, Services services, java.util.UUID providerId, String path) {
        // For Area/Pump3 the parent is Area and the name Pump3; for Area the parent is the empty
        // path and the name Area.
        int slash = path.lastIndexOf('/');
        String parent = slash < 0 ? "" : path.substring(0, slash);
        String name = path.substring(slash + 1);
        String cursor = null;
        do {
            NamespacePage page;
            try {
                page = catalog.browse(services.invocation(), providerId, parent, cursor, PAGE);
            } catch (Failure failure) {
                // A missing parent surfaces as NOT_FOUND and means no node; any other catalog
                // failure ends the query.
                if (failure.code() == Failure.Code.NOT_FOUND) return null;
                throw failure;
            }
            for (NamespaceNode node : page.nodes()) {
                // The first child with this exact name wins; later pages are not fetched once it
                // is found.
                if (node.name().equals(name)) return node;
            }
            cursor = page.nextCursor();
        } while (cursor != null);
        return null;
    }

    static void metadata(Services services, List<Node> nodes, Deadline deadline) {
        if (nodes.isEmpty()) return;
        var catalog = services.catalog().orElseThrow(() -> new StageFailure("no model catalog is running"));
        // Ids go to the catalog in batches of at most 1000; subList views write into the same Node
        // objects.
        for (int start = 0; start < nodes.size(); start += 1000) {
            deadline.check();
            List<Node> chunk = nodes.subList(start, Math.min(nodes.size(), start + 1000));
            List<java.util.UUID> ids = new ArrayList<>();
            for (Node n : chunk) ids.add(n.node.id());
            var found = catalog.metadata(services.invocation(), ids);
            // Nodes the catalog returns nothing for get an empty map, so a metadata condition
            // never sees null.
            for (Node n : chunk) n.metadata = found.getOrDefault(n.node.id(), Map.of());
        }
    }

    /** One point read behind a node: a plain signal reads itself
        * ({@code member} null); an instance contributes one read per
        * member, named with its path relative to the instance. */
    record Read(Node node, String member, SignalProvider.SignalId id) {}

    /**
     * Builds the reads in node order; FOLDER and other kinds add none, and each instance costs one
     * catalog lookup, checked against the deadline first.
     */
    static List<Read> reads(Services services, List<Node> nodes, Deadline deadline) {
        var catalog = services.catalog().orElseThrow(() -> new StageFailure("no model catalog is running"));
        List<Read> out = new ArrayList<>();
        for (Node n : nodes) switch (n.node.kind()) {
            // A signal's id pairs the node's provider with the node id, so read groups it under
            // the provider being walked.
            case SIGNAL -> out.add(new Read(n, null, new SignalProvider.SignalId(n.node.providerId(), n.node.id())));
            case INSTANCE -> {
                deadline.check();
                var instance = catalog.instance(services.invocation(), n.node.id()).orElse(null);
                // An instance that does not resolve contributes no reads.
                if (instance == null) continue;
                String base = n.node.path();
                for (var member : instance.members()) {
                    // Members for which memberName yields null are skipped and add no read.
                    String name = ModelSource.memberName(member, base);
                    if (name == null) continue;
                    // Open-only nodes skip restricted members.
                    if (n.openOnly && restricted(member)) continue;
                    // The member keeps its own providerId, which may differ from the instance's,
                    // and read groups by that id.
                    out.add(new Read(n, name, new SignalProvider.SignalId(member.providerId(), member.signalId())));
                }
            }
            default -> {}
        }
        return out;
    }

    /** Reads the values of every node not yet read, one session per
        * provider; {@link Node#value} becomes a scalar for signals and
        * a nested member map for instances. */
    static void values(Services services, List<Node> nodes, Deadline deadline) {
        // Only nodes not read before are taken, so a repeated call is a no-op on the same list.
        List<Node> unread = new ArrayList<>();
        for (Node n : nodes) if (!n.read) unread.add(n);
        if (unread.isEmpty()) return;
        for (Node n : unread) {
            // The read flag is set before any I/O, so a node whose read fails or times out is not
            // retried in the same run.
            n.read = true;
            // An instance starts as an empty map, so one with no readable members still shows {}
            // rather than null; a signal stays null until a value arrives.
            n.value = n.node.kind() == NamespaceNode.Kind.INSTANCE ? new LinkedHashMap<String, Object>() : null;
        }
        List<Read> reads = reads(services, unread, deadline);
        Map<SignalProvider.SignalId, Object> values = read(services, reads, deadline);
        // values.get yields null for ids with no result, such as those of a provider that is not
        // running, so the node or member then holds null.
        for (Read r : reads) apply(r.node(), r.member(), values.get(r.id()));
    }

    /** Assigns one read: a signal replaces the value, an instance
        * files the member into its structured value. */
    static void apply(Node node, String member, Object value) {
        if (member == null) {
            node.value = value;
            return;
        }
        // Guards an instance value that is not yet a map before a member is filed into it.
        if (!(node.value instanceof Map)) node.value = new LinkedHashMap<String, Object>();
        setMember(node.value, member, value);
    }

    /** Writes a leaf into the nested map under its slash-separated
        * member path. */
    @SuppressWarnings("unchecked")
    static void setMember(Object instance, String member, Object value) {
        Map<String, Object> current = (Map<String, Object>) instance;
        // A member Motor/Speed with value 3 becomes {Motor: {Speed: 3}}; members that share a
        // prefix share one nested map.
        String[] parts = member.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            // An intermediate entry that is missing or not a map is replaced by a fresh map, so a
            // deeper member always finds a map to write into.
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                current.put(parts[i], next);
            }
            current = (Map<String, Object>) next;
        }
        current.put(parts[parts.length - 1], value);
    }

    /** Reads the reads per provider in chunks, returning the values
        * keyed by their read identity. */
    static Map<SignalProvider.SignalId, Object> read(
            Services services, List<Read> reads, Deadline deadline) {
        // Groups by provider in first-seen order, so sessions open in the order of the reads.
        Map<java.util.UUID, List<SignalProvider.SignalId>> byProvider = new LinkedHashMap<>();
        for (Read r : reads) {
            byProvider.computeIfAbsent(r.id().providerId(), k -> new ArrayList<>()).add(r.id());
        }
        Map<SignalProvider.SignalId, Object> out = new LinkedHashMap<>();
        if (byProvider.isEmpty()) return out;
        SignalProvider signals = Tags.signals(services);
        for (var e : byProvider.entrySet()) {
            var definition = services.providers().get(e.getKey());
            // Reads of a provider absent from services.providers() get no session and no entry in
            // out.
            if (definition == null) continue;
            // Distinct identities only.
            List<SignalProvider.SignalId> ids = new ArrayList<>(new java.util.LinkedHashSet<>(e.getValue()));
            java.util.UUID session = signals.open(services.invocation(), definition);
            try {
                // Each batch holds at most 256 ids, with a deadline check before each one.
                for (int start = 0; start < ids.size(); start += 256) {
                    deadline.check();
                    List<SignalProvider.SignalId> chunk = ids.subList(start, Math.min(ids.size(), start + 256));
                    for (var r : signals.read(services.invocation(), session, chunk)) {
                        out.put(r.id(), value(r));
                    }
                }
            } finally {
                // The session is closed in finally, so a timeout or failed batch still releases
                // it.
                signals.close(session);
            }
        }
        return out;
    }

    static Object value(SignalProvider.ReadResult r) {
        // A result without a sample yields null, the same as a value never read.
        return r.sample() == null ? null : Record.json(r.sample().value());
    }

    /** Match preview for the editor: one bounded walk, the node
        * identities with metadata, no values, and the truncation flag
        * instead of a failure. */
    static com.rennerio.scadaops.sdk.pipelines.PipelineService.QueryResult preview(
            Services services, String queryJson) {
        Spec spec;
        try {
            // Json.parse failures fall to the IllegalArgumentException branch below; a parsed
            // value that is not an object fails before any field is read.
            Object parsed = Json.parse(queryJson);
            if (!(parsed instanceof Map)) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "query must be an object");
            }
            // Validation uses the shaped parse, so select and as are checked here exactly as for a
            // running query.
            Cfg c = Cfg.of("", parsed, "query");
            spec = Spec.parse(c, true);
            // Unknown keys stay a diagnostic; the start fields and the
            // operational tuning are accepted and ignored here.
            c.raw("target");
            c.raw("emit");
            c.raw("handleNoData");
            c.raw("pollIntervalMs");
            c.done();
        } catch (Cfg.Invalid invalid) {
            // Field errors are reported with a query. prefix, so a bad from gives a message
            // starting query.from.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "query." + invalid.field + " " + invalid.getMessage());
        } catch (IllegalArgumentException invalid) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "query is not valid JSON: " + invalid.getMessage());
        }
        Matched matched;
        try {
            // Metadata yes, values no.
            matched = run(services, spec, false, true);
        } catch (StageFailure failure) {
            // Scan and timeout failures are surfaced as configuration errors, since a narrower
            // from pattern is what avoids them.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, failure.getMessage());
        }
        List<com.rennerio.scadaops.sdk.pipelines.PipelineService.QueryNode> nodes = new ArrayList<>();
        for (Node n : matched.nodes()) {
            // Listing stops at 1000 even though the walk may have matched up to MAX_NODES.
            if (nodes.size() == 1000) break;
            nodes.add(new com.rennerio.scadaops.sdk.pipelines.PipelineService.QueryNode(
                    n.path, n.name, n.kind(), n.model, n.metadata));
        }
        // At most 1000 nodes are listed; the result is truncated when the
        // walk stopped early or more nodes matched than are listed.
        int count = matched.nodes().size();
        // The count reports every node that survived the filters, not just the listed ones.
        return new com.rennerio.scadaops.sdk.pipelines.PipelineService.QueryResult(nodes, count, matched.truncated() || count > nodes.size());
    }

    /** The nodes the query emits: with value selected, folders are
        * dropped since they carry no value; otherwise every node. */
    static List<Node> outputs(Spec spec, List<Node> nodes) {
        // Folders are dropped only when value is selected; a select naming only path, for
        // instance, keeps folders.
        if (!spec.selects(Field.VALUE)) return nodes;
        List<Node> out = new ArrayList<>();
        for (Node n : nodes) if (!n.folder()) out.add(n);
        return out;
    }

    /** One emitted item: the bare value with value-only selection,
        * otherwise the value members beside the selected
        * {@code _<field>} entries. The value is deep-copied. */
    static Object item(Spec spec, Node node) {
        // Compares the whole select list, so [value] alone returns the copied value bare, possibly
        // null for a node that was not read.
        if (spec.select().equals(List.of(Field.VALUE))) return Paths.copy(node.value);
        Map<String, Object> out = new LinkedHashMap<>();
        if (spec.selects(Field.VALUE)) {
            Object value = Paths.copy(node.value);
            // A map value, as an instance has, spreads its members into the item; a scalar goes
            // under value. A signal reading 4.2 with select [value, path] becomes {value: 4.2,
            // _path: P.A.T}.
            if (value instanceof Map<?, ?> map) map.forEach((k, v) -> out.put(k.toString(), v));
            else out.put("value", value);
        }
        if (spec.selects(Field.PATH)) out.put("_path", node.path);
        if (spec.selects(Field.NAME)) out.put("_name", node.name);
        if (spec.selects(Field.MODEL)) out.put("_model", node.model);
        // Metadata is copied, so the item does not share the node's map.
        if (spec.selects(Field.METADATA)) out.put("_metadata", new LinkedHashMap<>(node.metadata));
        return out;
    }

    /** The emitted value: LIST keeps the items in walk order,
        * HIERARCHY nests them by their path segments. */
    static Object result(Spec spec, List<Node> nodes) {
        if (!spec.hierarchy()) {
            List<Object> list = new ArrayList<>();
            // One item per node in walk order: providers by id, then catalog order within each.
            for (Node n : nodes) list.add(item(spec, n));
            return list;
        }
        Map<String, Object> root = new LinkedHashMap<>();
        // Paths are split with the quoted delimiter, so a delimiter such as . is taken literally;
        // the provider segment, when present, is the outer key.
        for (Node n : nodes) place(root, n.path.split(Pattern.quote(spec.delimiter())), item(spec, n));
        return root;
    }

    /** Nests one item by its path segments; two object items on one
        * path merge their fields, the first one's fields winning. */
    @SuppressWarnings("unchecked")
    private static void place(Map<String, Object> root, String[] segments, Object item) {
        Map<String, Object> current = root;
        // Intermediate entries that are missing or not maps are replaced by maps, so with
        // value-only select P.A = 1 followed by P.A.B = 2 yields {P: {A: {B: 2}}}.
        for (int i = 0; i < segments.length - 1; i++) {
            Object next = current.get(segments[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                current.put(segments[i], next);
            }
            current = (Map<String, Object>) next;
        }
        String leaf = segments[segments.length - 1];
        Object existing = current.get(leaf);
        // Two map items on one path merge with putIfAbsent, so the first item's fields win; in
        // every other case the later item replaces the entry.
        if (existing instanceof Map<?, ?> map && item instanceof Map<?, ?> add) {
            Map<String, Object> merged = (Map<String, Object>) map;
            add.forEach((k, v) -> merged.putIfAbsent(k.toString(), v));
        } else {
            current.put(leaf, item);
        }
    }
}
