/*
 * Builds and serves an immutable view of one provider's namespace tree. A Builder collects folder,
 * instance and signal entries by path and resolves collisions by kind. build then derives the
 * nodes, marks which ones have children and groups them under their parent path, sorted by name.
 * When a rebuild yields the same nodes and signals as before, the previous index is returned, so
 * its revision and any paging cursors bound to it stay valid. Static helpers cover subtree ranges,
 * text and glob filters, and revision-bound paging cursors.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.NamespaceNode;
import com.rennerio.scadaops.sdk.models.NamespacePage;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * An immutable snapshot of the namespace: the nodes by path, the sorted children of every parent and
 * the signal for every signal path, stamped with a revision that changes whenever the content does.
 */
final class NamespaceIndex {

    private final UUID providerId;
    private final UUID revision;
    private final NavigableMap<String, NamespaceNode> nodes;
    /**
     * Keyed by parent path, with "" holding the top-level nodes and always present; each list is
     * immutable and sorted by leaf name.
     */
    private final Map<String, List<NamespaceNode>> children;
    /**
     * Only signal paths have entries here, under the same path as their node.
     */
    private final Map<String, SignalProvider.Signal> signals;

    private NamespaceIndex(UUID providerId, UUID revision, NavigableMap<String, NamespaceNode> nodes,
                           Map<String, List<NamespaceNode>> children, Map<String, SignalProvider.Signal> signals) {
        this.providerId = providerId;
        this.revision = revision;
        this.nodes = nodes;
        this.children = children;
        this.signals = signals;
    }

    static NamespaceIndex empty(UUID providerId) {
        // A builder with nothing added and no previous index yields no nodes, an empty root
        // children list and a fresh random revision.
        return new Builder(providerId).build(null);
    }

    UUID providerId() {
        return providerId;
    }

    UUID revision() {
        return revision;
    }

    int size() {
        return nodes.size();
    }

    NavigableMap<String, NamespaceNode> nodes() {
        return nodes;
    }

    NamespaceNode node(String path) {
        return nodes.get(path);
    }

    /** Whether the path has any child node. */
    boolean hasChildren(String path) {
        List<NamespaceNode> list = children.get(path);
        return list != null && !list.isEmpty();
    }

    /**
     * The sorted direct children of a path, an empty list for a node without children, or
     * {@code null} when the path is unknown.
     */
    List<NamespaceNode> children(String path) {
        List<NamespaceNode> list = children.get(path);
        if (list != null) {
            return list;
        }
        // Tells a known node without children (empty list) apart from an unknown path (null), so
        // callers can report a missing path separately.
        return nodes.containsKey(path) ? List.of() : null;
    }

    /**
     * The projection source's contract shape: node paths plus the signal a leaf resolves to.
     */
    Map<String, List<SignalProvider.Node>> folderTree() {
        Map<String, List<SignalProvider.Node>> tree = new HashMap<>();
        for (Map.Entry<String, List<NamespaceNode>> entry : children.entrySet()) {
            List<SignalProvider.Node> list = new ArrayList<>(entry.getValue().size());
            for (NamespaceNode node : entry.getValue()) {
                // Only SIGNAL nodes look up a signal; folders and instances have none, so both are
                // reported as FOLDER kind.
                SignalProvider.Signal signal = node.kind() == NamespaceNode.Kind.SIGNAL
                        ? signals.get(node.path()) : null;
                list.add(new SignalProvider.Node(node.path(), node.name(),
                        signal == null ? SignalProvider.NodeKind.FOLDER : SignalProvider.NodeKind.SIGNAL, signal,
                        node.hasChildren()));
            }
            tree.put(entry.getKey(), List.copyOf(list));
        }
        return Map.copyOf(tree);
    }

    /**
     * Collects one build's paths before any {@link NamespaceNode} is materialized, then derives the
     * nodes and sorted children once.
     */
    static final class Builder {
        private final UUID providerId;
        /** What a path holds before it becomes a node. */
        private record Proto(NamespaceNode.Kind kind, UUID id, TypedValue.Kind dataType, UUID typeId, String typeName) {}

        private final TreeMap<String, Proto> protos = new TreeMap<>();
        private final Map<String, SignalProvider.Signal> signals = new HashMap<>();

        Builder(UUID providerId) {
            this.providerId = providerId;
        }

        /** Adds a folder unless the path is already taken. */
        void folder(String path, UUID id) {
            // putIfAbsent leaves an existing instance or signal in place, and also keeps a folder
            // added earlier with a different id.
            protos.putIfAbsent(path, new Proto(NamespaceNode.Kind.FOLDER, id, null, null, null));
        }

        /** Adds an instance unless something other than a folder holds the path. */
        void instance(String path, UUID id, UUID typeId, String typeName) {
            Proto existing = protos.get(path);
            // Together with putIfAbsent in folder, this lets an instance win over a folder in
            // either call order, while an existing instance or signal is kept, so the first
            // instance at a path wins.
            if (existing == null || existing.kind() == NamespaceNode.Kind.FOLDER) {
                protos.put(path, new Proto(NamespaceNode.Kind.INSTANCE, id, null, typeId, typeName));
            }
        }

        /** A signal replaces whatever else holds the same path. */
        void signal(SignalProvider.Signal signal) {
            // A signal takes precedence over every other kind, and a later signal at the same path
            // replaces an earlier one in both maps.
            protos.put(signal.path(), new Proto(NamespaceNode.Kind.SIGNAL, signal.id().signalId(),
                    signal.type(), null, null));
            signals.put(signal.path(), signal);
        }

        boolean contains(String path) {
            return protos.containsKey(path);
        }

        /**
         * The previous index when the build produced identical nodes and signals, otherwise a new
         * index with a fresh revision.
         */
        NamespaceIndex build(NamespaceIndex previous) {
            // Parents are collected first so each node's hasChildren flag can be set as the node
            // is created; for example, "a/b/c" adds "a/b", and a top-level path adds "".
            Set<String> parents = new HashSet<>();
            for (String path : protos.keySet()) {
                parents.add(parent(path));
            }
            TreeMap<String, NamespaceNode> nodes = new TreeMap<>();
            Map<String, List<NamespaceNode>> children = new HashMap<>();
            // The root list is seeded so that children("") returns a list even when the namespace
            // is empty.
            children.put("", new ArrayList<>());
            // protos is a TreeMap, so nodes are visited in path order and each children list
            // receives them in that order before sorting.
            for (Map.Entry<String, Proto> entry : protos.entrySet()) {
                String path = entry.getKey();
                Proto p = entry.getValue();
                NamespaceNode node = new NamespaceNode(path, leaf(path), p.kind(), providerId, p.id(),
                        p.dataType(), p.typeId(), p.typeName(), parents.contains(path));
                nodes.put(path, node);
                children.computeIfAbsent(parent(path), k -> new ArrayList<>()).add(node);
            }
            // The comparison happens before sorting, so an unchanged rebuild skips the sort and
            // keeps the old revision; any difference in a node field or a signal produces a new
            // random revision.
            if (previous != null && previous.nodes.equals(nodes) && previous.signals.equals(signals)) {
                return previous;
            }
            Map<String, List<NamespaceNode>> sorted = new HashMap<>();
            for (Map.Entry<String, List<NamespaceNode>> entry : children.entrySet()) {
                List<NamespaceNode> list = new ArrayList<>(entry.getValue());
                // Sibling names are unique because their paths are unique, so ordering by name
                // gives a total order.
                list.sort(Comparator.comparing(NamespaceNode::name));
                sorted.put(entry.getKey(), List.copyOf(list));
            }
            return new NamespaceIndex(providerId, UUID.randomUUID(), Collections.unmodifiableNavigableMap(nodes),
                    Map.copyOf(sorted), Map.copyOf(signals));
        }
    }

    /** Parent path, {@code ""} for a top-level node. */
    static String parent(String path) {
        int slash = path.lastIndexOf('/');
        // Example: "a/b/c" gives parent "a/b" and leaf "c"; "a" gives parent "" and leaf "a",
        // because lastIndexOf returns -1.
        return slash < 0 ? "" : path.substring(0, slash);
    }

    static String leaf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A caller's path normalized, {@code ""} for none. */
    static String normalize(String path) {
        // A null path means the root; otherwise whitespace and outer slashes are removed, so "/a/"
        // and "a" address the same node.
        return path == null ? "" : Names.normalize(path);
    }

    /** Every node below a path, the path itself excluded; every node for {@code ""}. */
    Iterable<NamespaceNode> under(String prefix) {
        if (prefix.isEmpty()) {
            return nodes.values();
        }
        // '0' is the code point right after '/', so the subrange is exactly the descendants.
        return nodes.subMap(prefix + "/", true, prefix + "0", false).values();
    }

    /**
     * One page of the items. The cursor is bound to the revision and the query scope it was minted
     * for, so it never resumes against a changed tree or another query.
     */
    static NamespacePage page(List<NamespaceNode> items, String cursor, int limit, UUID revision, String scope) {
        // An offset equal to the size yields an empty page with no next cursor; only a larger
        // offset is rejected.
        int offset = offset(cursor, revision, scope);
        if (offset > items.size()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Cursor outside the result");
        }
        // Example: with 120 items and a limit of 50, offset 0 returns items 0 to 49 with a cursor
        // for 50. Offset 100 returns items 100 to 119 and a null cursor, because end equals the
        // size.
        int end = Math.min(items.size(), offset + limit);
        return new NamespacePage(items.subList(offset, end),
                end < items.size() ? cursor(revision, scope, end) : null, revision);
    }

    static String cursor(UUID revision, String scope, int offset) {
        // The cursor is the revision, a colon, the scope string's hash in hex, a colon, and the
        // decimal offset; a different scope or a new revision changes the prefix.
        return revision + ":" + Integer.toHexString(scope.hashCode()) + ":" + offset;
    }

    static int offset(String cursor, UUID revision, String scope) {
        if (cursor == null) {
            return 0;
        }
        String prefix = revision + ":" + Integer.toHexString(scope.hashCode()) + ":";
        // A cursor that is too long or has a foreign prefix is treated as stale and reported as a
        // conflict, whereas a matching prefix with a bad offset is reported as malformed.
        if (cursor.length() > Names.MAX_LENGTH || !cursor.startsWith(prefix)) {
            throw new Failure(Failure.Code.CONFLICT, "Namespace changed; restart from the first page");
        }
        try {
            // parseInt accepts a leading sign, so a negative value is routed into the
            // malformed-cursor path by throwing here.
            int offset = Integer.parseInt(cursor.substring(prefix.length()));
            if (offset < 0) {
                throw new NumberFormatException();
            }
            return offset;
        } catch (NumberFormatException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Malformed cursor");
        }
    }

    /**
     * Text filtering: a query with {@code *} is a path glob, anything else a case-insensitive
     * substring of the leaf name or full path. A blank query matches everything.
     */
    static Predicate<NamespaceNode> text(String text) {
        if (text == null || text.isBlank()) {
            return node -> true;
        }
        String query = text.strip();
        // A glob is normalized like a path and matched against the whole path, while plain text
        // may match anywhere in the name or the path.
        if (query.indexOf('*') >= 0) {
            Pattern glob = glob(Names.normalize(query));
            return node -> glob.matcher(node.path()).matches();
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        String lower = query.toLowerCase(Locale.ROOT);
        return node -> node.name().toLowerCase(Locale.ROOT).contains(lower)
                || node.path().toLowerCase(Locale.ROOT).contains(lower);
    }

    /**
     * Glob to case-insensitive regex with path-aware semantics: {@code *} stays within one segment,
     * {@code **} crosses segments, and the {@code **} plus slash pair also matches zero segments.
     */
    static Pattern glob(String glob) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*') {
                if (i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
                    i++;
                    if (i + 1 < glob.length() && glob.charAt(i + 1) == '/') {
                        i++;
                        regex.append("(?:.*/)?");
                    } else {
                        regex.append(".*");
                    }
                } else {
                    regex.append("[^/]*");
                }
            } else {
                // Every other character is quoted on its own, so regex metacharacters such as "."
                // or "?" match literally.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // UNICODE_CASE makes the case-insensitive match fold non-ASCII letters as well.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
}
