/*
 * Turns a provider's node hierarchy into a flat list of tag points in two phases. walk does the
 * breadth-first browse, collecting variable nodes along with the display-name path of their
 * enclosing folders. types then reads the collected addresses in batches and derives an element
 * type and a supported flag for each. typesOf reuses the second phase for addresses known in
 * advance. All provider access goes through Device, and a continuation still open when the walk
 * stops early is handed back through Device.release.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bounded breadth-first walk of a device's node tree into tag points with
 * browse paths and primed element types. The walk is bounded by point count,
 * depth and a deadline, and visits each node id once.
 */
public final class ConnectorTree {
    /**
     * Upper bound for the max argument to walk.
     */
    public static final int MAX_POINTS = 5_000;
    /**
     * Page size requested from each browse call, and the most addresses typesOf accepts.
     */
    static final int PAGE = 1_000;
    /**
     * Most addresses sent in one read call while priming types.
     */
    static final int READ_BATCH = 250;

    /** Provider I/O the walk needs. */
    public interface Device {
        ConnectorProvider.NodePage browse(String nodeId, String continuation, int limit);

        void release(String continuation);

        List<ConnectorProvider.ReadResult> read(List<ConnectorProvider.Address> addresses);
    }

    /**
     * path holds the display names of enclosing folders, not the tag itself. elementType stays
     * null unless a read returned an array with a typed element.
     */
    public record Point(
            ConnectorProvider.Node node,
            List<String> path,
            String elementType,
            boolean supported) {
    }

    /**
     * truncated is true exactly when stopped holds a reason: time, max or depth.
     */
    public record Result(List<Point> points, int folders, boolean truncated, String stopped) {
    }

    /**
     * A folder waiting to be browsed, with the path and depth its child tags will inherit.
     */
    private record Pending(String nodeId, List<String> path, int depth) {
    }

    /**
     * Walk beneath {@code rootNodeId} until {@code max} tags were found,
     * {@code deadlineNanos} passed or the queue is exhausted. The returned
     * points are primed with the element type read off each tag.
     */
    public static Result walk(Device device, String rootNodeId, int max, int maxDepth, long deadlineNanos) {
        if (max < 1 || max > MAX_POINTS) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "max must be 1 to " + MAX_POINTS);
        }
        if (maxDepth < 1 || maxDepth > 32) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "depth must be 1 to 32");
        }
        List<ConnectorProvider.Node> found = new ArrayList<>();
        List<List<String>> paths = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Deque<Pending> queue = new ArrayDeque<>();
        // The root starts at depth 0 with an empty path, so tags directly under it get empty
        // paths.
        queue.add(new Pending(rootNodeId, List.of(), 0));
        int folders = 0;
        String stopped = null;
        // Label lets a stop inside the page loop leave both loops at once.
        folders:
        while (!queue.isEmpty()) {
            Pending at = queue.poll();
            String continuation = null;
            do {
                // The deadline is checked before each page request, so one slow browse can overrun
                // it. Any open continuation is released before leaving.
                if (System.nanoTime() > deadlineNanos) {
                    stopped = "time";
                    if (continuation != null) {
                        device.release(continuation);
                    }
                    break folders;
                }
                ConnectorProvider.NodePage page = device.browse(at.nodeId(), continuation, PAGE);
                continuation = page.continuation();
                for (ConnectorProvider.Node node : page.nodes()) {
                    if (!seen.add(node.nodeId())) {
                        // Nodes already seen are skipped, so cycles end here.
                        continue;
                    }
                    // A variable counts only with an address. The max check fires on the first tag
                    // beyond max, so exactly max are kept; for example, max 2 with three tags
                    // stops on the third with reason max.
                    if (node.kind() == ConnectorProvider.NodeKind.VARIABLE && node.address() != null) {
                        if (found.size() >= max) {
                            stopped = "max";
                            if (continuation != null) {
                                device.release(continuation);
                            }
                            break folders;
                        }
                        found.add(node);
                        paths.add(at.path());
                    } else if (node.hasChildren()
                            && (node.kind() == ConnectorProvider.NodeKind.FOLDER
                                    || node.kind() == ConnectorProvider.NodeKind.OBJECT)) {
                        // Folders whose children would reach maxDepth are not queued. With
                        // maxDepth 2, direct child folders of the root (depth 1) are browsed but
                        // their subfolders are not. A depth reason never overwrites an earlier
                        // one, but a later time or max stop does.
                        if (at.depth() + 1 >= maxDepth) {
                            stopped = stopped == null ? "depth" : stopped;
                            continue;
                        }
                        // Counts only folders actually queued, not those cut off by depth.
                        folders++;
                        List<String> path = new ArrayList<>(at.path());
                        path.add(node.displayName());
                        queue.add(new Pending(node.nodeId(), List.copyOf(path), at.depth() + 1));
                    }
                    // Any other node is skipped.
                }
            } while (continuation != null);
        }
        // Typing runs after the walk even on a time stop, so its reads can happen past the
        // deadline.
        return new Result(types(device, found, paths), folders, stopped != null, stopped);
    }

    /**
     * Prime element types for already-known tags, in input order. A failed
     * read leaves its batch unprimed instead of failing the whole call.
     */
    public static List<Point> typesOf(Device device, List<ConnectorProvider.Address> addresses) {
        // Between 1 and PAGE addresses are accepted; otherwise nothing is read.
        if (addresses.isEmpty() || addresses.size() > PAGE) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "addresses must hold 1 to " + PAGE + " items");
        }
        List<ConnectorProvider.Node> nodes = new ArrayList<>();
        List<List<String>> paths = new ArrayList<>();
        for (ConnectorProvider.Address address : addresses) {
            // Synthetic variable nodes use the address id as both node id and display name, with
            // empty paths.
            nodes.add(new ConnectorProvider.Node(address.id(), address.id(),
                    ConnectorProvider.NodeKind.VARIABLE, address, false, false, null));
            paths.add(List.of());
        }
        return types(device, nodes, paths);
    }

    static List<Point> types(
            Device device, List<ConnectorProvider.Node> nodes, List<List<String>> paths) {
        List<Point> out = new ArrayList<>(nodes.size());
        for (int start = 0; start < nodes.size(); start += READ_BATCH) {
            List<ConnectorProvider.Node> batch =
                    nodes.subList(start, Math.min(nodes.size(), start + READ_BATCH));
            List<ConnectorProvider.ReadResult> results;
            // A Failure from one batch leaves results null, so every point in that batch gets no
            // element type and stays supported. Other exceptions propagate.
            try {
                results = device.read(batch.stream().map(ConnectorProvider.Node::address).toList());
            } catch (Failure readFailure) {
                results = null;
            }
            for (int i = 0; i < batch.size(); i++) {
                ConnectorProvider.Node node = batch.get(i);
                // Results are matched by position; if the provider returns fewer results than
                // requested, the trailing nodes stay unprimed.
                ConnectorProvider.ReadResult result =
                        results != null && i < results.size() ? results.get(i) : null;
                boolean supported = true;
                String element = null;
                if (result != null && result.sample() != null) {
                    Sample sample = result.sample();
                    // A BAD_TYPE_MISMATCH quality marks the point unsupported, whatever the value
                    // holds.
                    if (sample.quality() != null
                            && "BAD_TYPE_MISMATCH".equals(sample.quality().code())) {
                        supported = false;
                    }
                    // The element type is the kind name of the first array item whose type is
                    // neither NULL nor MISSING; an array with no such item leaves it null.
                    if (sample.value().type() == TypedValue.Kind.ARRAY
                            && sample.value().data() instanceof List<?> list) {
                        for (Object item : list) {
                            if (item instanceof TypedValue value
                                    && value.type() != TypedValue.Kind.NULL
                                    && value.type() != TypedValue.Kind.MISSING) {
                                element = value.type().name();
                                break;
                            }
                        }
                    }
                }
                // start + i gives the node's overall index, keeping its path aligned with the node
                // across batches.
                out.add(new Point(node, paths.get(start + i), element, supported));
            }
        }
        return out;
    }

    private ConnectorTree() {
    }
}
