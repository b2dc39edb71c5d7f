/*
 * Builds an object graph of the served catalog providers by walking their child lists
 * breadth-first, and caches the result until a provider revision changes or the TTL expires.
 * snapshot is the entry point: it lists the root providers, fingerprints their revisions, and then
 * either returns the cached Snapshot or calls walk. The other helpers feed walk. child assigns
 * elementIds, add rejects duplicates, and children and all fetch pages. Callers wrap a Snapshot in
 * a View to restrict it to a provider set, and without derives a pruned copy that keeps parent
 * links consistent.
 */
package com.rennerio.scadaops.kernel.http;

import com.rennerio.scadaops.kernel.I3xSettings;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.NamespaceNode;
import com.rennerio.scadaops.sdk.models.NamespacePage;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provider-scoped I3X object graph over provider-scoped catalog browse.
 *
 * <p>Provider roots come from the root catalog and remain separated by
 * namespace providerId. Browse order follows catalog child order. Members of an
 * instance get elementIds qualified by the instance's elementId. Signal nodes
 * are kept as their own elements and are not flattened into containers.
 */
final class I3xAddressSpace {
  private static final System.Logger LOG = System.getLogger(I3xAddressSpace.class.getName());
  /**
   * This cap applies twice. It bounds the number of nodes in a walked graph, and it stops page
   * accumulation in all.
   */
  static final int MAX_NODES = 100_000;
  /**
   * A cached snapshot built at time t is reused for a call at time now only while now is before t
   * + 30s and the fingerprint still matches.
   */
  static final Duration TTL = Duration.ofSeconds(30);

  @FunctionalInterface
  interface Catalog {
    /**
     * A null provider with an empty path lists the root catalog. A null cursor requests the first
     * page.
     */
    NamespacePage browse(Invocation caller, UUID provider, String path, String cursor, int size);
  }

  static final class Node {
    final String elementId;
    final String name;
    final String path;
    final NamespaceNode.Kind kind;
    final UUID providerId;
    final UUID nodeId;
    final UUID typeId;
    final TypedValue.Kind dataType;
    final Node parent;
    /**
     * Holds the nearest enclosing INSTANCE node for members of an instance. It is null for
     * instances themselves and for nodes outside any instance.
     */
    final Node instance;
    final List<Node> children = new ArrayList<>();

    Node(NamespaceNode source, Node parent, Node instance, String elementId) {
      this.elementId = elementId;
      this.name = source.name();
      this.path = source.path();
      this.kind = source.kind();
      this.providerId = source.providerId();
      this.nodeId = source.id();
      this.typeId = source.typeId();
      this.dataType = source.dataType();
      this.parent = parent;
      this.instance = instance;
    }

    /**
     * The copy starts with an empty children list. without fills it as each copied child is
     * created.
     */
    private Node(Node original, Node parent, Node instance) {
      this.elementId = original.elementId;
      this.name = original.name;
      this.path = original.path;
      this.kind = original.kind;
      this.providerId = original.providerId;
      this.nodeId = original.nodeId;
      this.typeId = original.typeId;
      this.dataType = original.dataType;
      this.parent = parent;
      this.instance = instance;
    }

    boolean member() { return instance != null; }
    boolean composite() { return kind == NamespaceNode.Kind.INSTANCE || member(); }
    boolean isComposition() { return composite() && !children.isEmpty(); }
    UUID signal() { return kind == NamespaceNode.Kind.SIGNAL ? nodeId : null; }
    String relativePath(Node ancestor) {
      // Cuts the ancestor's path plus one separator character, so this node's path must extend the
      // ancestor's path. Any other argument throws or returns a wrong suffix.
      return ancestor == this ? "" : path.substring(ancestor.path.length() + 1);
    }
    String parentRelation() { return member() ? "ComponentOf" : "HasParent"; }
    String childRelation() { return composite() ? "HasComponent" : "HasChildren"; }

    /**
     * Depth-first preorder that includes this node itself. Children are pushed in reverse so they
     * pop in list order, which keeps catalog order.
     */
    List<Node> tags() {
      List<Node> out = new ArrayList<>();
      Deque<Node> stack = new ArrayDeque<>();
      stack.push(this);
      while (!stack.isEmpty()) {
        Node node = stack.pop();
        if (node.signal() != null) out.add(node);
        for (int n = node.children.size() - 1; n >= 0; n--) stack.push(node.children.get(n));
      }
      return out;
    }
  }

  /** Graph built for one catalog fingerprint at one point in time. */
  record Snapshot(Map<String, Node> nodes, List<Node> order, boolean truncated,
                  String fingerprint, Instant at) {
  }

  static final class View {
    final Snapshot snapshot;
    final Set<UUID> providers;

    View(Snapshot snapshot, Set<UUID> providers) {
      this.snapshot = snapshot;
      this.providers = providers;
    }

    Node find(String elementId) {
      Node node = elementId == null ? null : snapshot.nodes().get(elementId);
      // Returns null for a null or unknown id, and also for a node whose provider lies outside
      // this view.
      return node != null && providers.contains(node.providerId) ? node : null;
    }

    List<Node> objects() {
      List<Node> out = new ArrayList<>();
      for (Node node : snapshot.order()) if (providers.contains(node.providerId)) out.add(node);
      return out;
    }

    List<Node> roots() {
      List<Node> out = new ArrayList<>();
      for (Node node : snapshot.order()) {
        if (node.parent == null && providers.contains(node.providerId)) out.add(node);
      }
      return out;
    }
  }

  /**
   * Holds one latest snapshot shared by all callers. It is overwritten with a plain set, so when
   * builds run concurrently the last one to finish wins.
   */
  private final AtomicReference<Snapshot> cache = new AtomicReference<>();

  /** Copies the snapshot without the given signals; descendants of removed nodes are dropped too. */
  static Snapshot without(Snapshot snapshot, Set<UUID> signals) {
    Map<Node, Node> copies = new IdentityHashMap<>();
    Map<String, Node> nodes = new LinkedHashMap<>();
    List<Node> order = new ArrayList<>();
    // The order list is breadth-first, so a parent is always copied before its children. A node
    // whose parent was dropped finds no copy and is skipped, which prunes whole subtrees.
    for (Node node : snapshot.order()) {
      if (node.signal() != null && signals.contains(node.signal())) continue;
      Node parent = node.parent == null ? null : copies.get(node.parent);
      if (node.parent != null && parent == null) continue;
      Node instance = node.instance == null ? null : copies.get(node.instance);
      Node copy = new Node(node, parent, instance);
      copies.put(node, copy);
      if (parent != null) parent.children.add(copy);
      nodes.put(copy.elementId, copy);
      order.add(copy);
    }
    return new Snapshot(Collections.unmodifiableMap(nodes), List.copyOf(order),
        snapshot.truncated(), snapshot.fingerprint(), snapshot.at());
  }

  /**
   * The root listing and one page per provider are fetched on every call, even on a cache hit.
   * Only the full walk is skipped.
   */
  Snapshot snapshot(Invocation invocation, I3xSettings settings, Catalog catalog, Instant now) {
    List<NamespaceNode> providers = providers(invocation, settings, catalog);
    String fingerprint = fingerprint(invocation, providers, catalog);
    Snapshot cached = cache.get();
    if (cached != null && cached.fingerprint().equals(fingerprint)
        && now.isBefore(cached.at().plus(TTL))) {
      return cached;
    }
    Snapshot built = walk(invocation, providers, catalog, fingerprint, now);
    cache.set(built);
    return built;
  }

  private static List<NamespaceNode> providers(Invocation invocation, I3xSettings settings,
                                               Catalog catalog) {
    List<NamespaceNode> out = new ArrayList<>();
    // Lists the root catalog with a null provider and an empty path, and keeps only PROVIDER nodes
    // that the settings serve.
    for (NamespaceNode node : all(invocation, catalog, null, "")) {
      if (node.kind() == NamespaceNode.Kind.PROVIDER && settings.serves(node.providerId())) {
        out.add(node);
      }
    }
    return out;
  }

  /** Per-provider revision probe used for cache invalidation. */
  private static String fingerprint(Invocation invocation, List<NamespaceNode> providers,
                                    Catalog catalog) {
    StringBuilder text = new StringBuilder();
    for (NamespaceNode provider : providers) {
      // Only the first page is read here, because just namespaceRevision is used. The id and name
      // are included so that a renamed or added provider also changes the fingerprint.
      NamespacePage page = catalog.browse(invocation, provider.providerId(), "", null, 500);
      text.append(provider.providerId()).append(':').append(provider.name())
          .append(':').append(page.namespaceRevision()).append(';');
    }
    return text.toString();
  }

  private static Snapshot walk(Invocation invocation, List<NamespaceNode> providers,
                               Catalog catalog, String fingerprint, Instant now) {
    Map<String, Node> nodes = new LinkedHashMap<>();
    List<Node> order = new ArrayList<>();
    Deque<Node> queue = new ArrayDeque<>();
    boolean truncated = false;
    for (NamespaceNode provider : providers) {
      // A root's elementId is its provider UUID text. A duplicate provider id is neither added nor
      // walked.
      Node root = new Node(provider, null, null, provider.providerId().toString());
      if (add(nodes, order, root)) queue.add(root);
    }
    while (!queue.isEmpty()) {
      Node parent = queue.poll();
      for (NamespaceNode child : children(invocation, catalog, parent)) {
        // The cap is checked before each child. The break ends only this parent's loop. Later
        // queued parents are still browsed, but each stops at its first child.
        if (nodes.size() >= MAX_NODES) {
          truncated = true;
          break;
        }
        Node node = child(parent, child);
        // A child whose elementId is already taken is dropped, and its subtree is never queued.
        if (!add(nodes, order, node)) continue;
        parent.children.add(node);
        // Only children that report hasChildren are browsed further, so a leaf costs no extra
        // catalog call.
        if (child.hasChildren()) queue.add(node);
      }
    }
    return new Snapshot(Collections.unmodifiableMap(nodes), List.copyOf(order),
        truncated, fingerprint, now);
  }

  private static boolean add(Map<String, Node> nodes, List<Node> order, Node node) {
    if (nodes.putIfAbsent(node.elementId, node) != null) {
      LOG.log(System.Logger.Level.DEBUG,
          "I3X elementId collision skipped: " + node.elementId);
      return false;
    }
    order.add(node);
    return true;
  }

  private static Node child(Node parent, NamespaceNode child) {
    // A member inherits its parent's instance, and a direct child of an INSTANCE node uses that
    // parent. Otherwise the node is standalone and keyed by its catalog id.
    Node instance = parent.member() ? parent.instance
        : parent.kind == NamespaceNode.Kind.INSTANCE ? parent : null;
    if (instance == null) return new Node(child, parent, null, child.id().toString());
    // Example: an instance with elementId X whose path is P, and a child whose path is P, one
    // separator character, then m. The child gets elementId X.m, and deeper members keep the full
    // path below P.
    String memberPath = child.path().substring(instance.path.length() + 1);
    return new Node(child, parent, instance, instance.elementId + "." + memberPath);
  }

  private static List<NamespaceNode> children(Invocation invocation, Catalog catalog, Node node) {
    try {
      return all(invocation, catalog, node.providerId, node.path);
    } catch (Failure failure) {
      // NOT_FOUND and CONFLICT make a node look childless. Any other failure escapes, aborting the
      // whole walk and leaving the cache unchanged.
      if (failure.code() == Failure.Code.NOT_FOUND || failure.code() == Failure.Code.CONFLICT) {
        return List.of();
      }
      throw failure;
    }
  }

  private static List<NamespaceNode> all(Invocation invocation, Catalog catalog, UUID provider,
                                         String path) {
    List<NamespaceNode> out = new ArrayList<>();
    String cursor = null;
    do {
      NamespacePage page = catalog.browse(invocation, provider, path, cursor, 500);
      out.addAll(page.nodes());
      cursor = page.nextCursor();
    } while (cursor != null && out.size() < MAX_NODES);
    return out;
  }
}
