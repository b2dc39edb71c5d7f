/*
 * Serves browsing and address checks for one I3X connection. browse pages through a freshly built,
 * sorted child list for either the root set or a parent address. validate looks up each input's
 * object in batches and checks its member against the type schema. A whole object's children are
 * its schema members plus objects linked by a child relationship; a member address's children are
 * only its nested schema members. Each entry point first calls requireEnabled on the shared
 * connection, lookup failures become Failure codes classed by backend status, and per-input
 * problems in validate are reported rather than thrown.
 */
package com.rennerio.scadaops.i3x;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Object-tree browsing and address validation for one I3X connection.
 */
final class I3xBrowser {
    private static final UUID PLACEHOLDER = new UUID(0, 0); // the all-zero placeholder namespace

    // Matched case-insensitively, so a server emitting display-case relationship names is
    // not silently treated as having no children.
    private static final Set<String> CHILD_RELATIONSHIPS = Set.of("haschildren", "hascomponent");

    /**
     * Longest canonical id addObject will list; an id over I3xAddress.MAX_LENGTH but within this
     * limit is still listed, though only as a browsable object.
     */
    private static final int MAX_NODE_ID = 4000;

    /**
     * Shared connection that supplies configuration, type schemas and address parsing; this class
     * keeps no state of its own.
     */
    private final I3xConnection connection;

    I3xBrowser(I3xConnection connection) {
        this.connection = connection;
    }

    /**
     * Each page rebuilds and sorts the whole child list and then slices it, so the continuation
     * holds only an offset and the parent id. Example: 25 root nodes, limit 10, no continuation
     * gives nodes 0 to 10 and next "i3x:10:". A later call with "i3x:20:" returns 5 nodes and a
     * null next.
     */
    ConnectorProvider.NodePage browse(Instant deadline, String parentNodeId, String continuation, int limit) {
        var config = connection.requireEnabled();
        String parent = parentNodeId;
        int offset = 0;
        if (continuation != null) {
            // Bound the backend-formatted token before parsing: an untrusted or malformed
            // integer must yield a clean NOT_FOUND, not a NumberFormatException (INTERNAL).
            var parts = continuation.split(":", 3);
            // Split limit 3 lets the parent id itself contain ':'. At most nine digits keeps
            // parseInt inside the int range.
            if (parts.length != 3 || !parts[0].equals("i3x") || !parts[1].matches("[0-9]{1,9}")) {
                throw new Failure(Failure.Code.NOT_FOUND, "Unknown or expired continuation");
            }
            offset = Integer.parseInt(parts[1]);
            parent = parts[2].isEmpty() ? null : parts[2]; // null = the root set
        }
        List<ConnectorProvider.Node> all = parent == null
                ? roots(config, deadline)
                : children(config, deadline, parent);
        // An offset past the end gives an empty page with no continuation rather than an error.
        var start = Math.min(offset, all.size());
        var end = Math.min(all.size(), start + limit);
        var next = end < all.size() ? "i3x:" + end + ":" + (parent == null ? "" : parent) : null;
        return new ConnectorProvider.NodePage(all.subList(start, end), next);
    }

    /**
     * Items in the root listing that are not maps are skipped.
     */
    private List<ConnectorProvider.Node> roots(I3xConnection.Config config, Instant deadline) {
        var out = new ArrayList<ConnectorProvider.Node>();
        for (var item : config.client().rootObjects(deadline)) {
            if (item instanceof Map<?, ?> object) addObject(config, deadline, object, out);
        }
        out.sort(BY_NAME);
        return out;
    }

    private List<ConnectorProvider.Node> children(I3xConnection.Config config, Instant deadline, String parentNodeId) {
        // A parent id that does not parse is reported as NOT_FOUND, the same as an object the
        // server lacks.
        var parent = I3xConnection.parseOrNull(parentNodeId);
        if (parent == null) throw new Failure(Failure.Code.NOT_FOUND, "Unknown node");
        // The parent object's type schema supplies its members.
        var object = object(config, deadline, parent.elementId());
        var schema = connection.schema(config, deadline, string(object, "typeElementId"));
        // For a member address the schema is walked down its tokens; a null result yields no
        // members.
        var at = parent.hasMember() ? I3xSchemas.at(schema, parent.tokens()) : schema;
        var members = members(parent, at);
        // A member address lists only its schema members; a whole object also lists related objects.
        if (parent.hasMember()) return members;
        var related = related(config, deadline, parent.elementId());
        return withoutDuplicates(members, related);
    }

    /** A structural (named) child wins over a member of the same display name. */
    private static List<ConnectorProvider.Node> withoutDuplicates(
            List<ConnectorProvider.Node> members, List<ConnectorProvider.Node> related) {
        // Only related nodes' names are compared, so two members sharing a name both stay. Members
        // come first in schema order, followed by related nodes in name order.
        var names = new HashSet<String>();
        for (var r : related) names.add(r.displayName());
        var out = new ArrayList<ConnectorProvider.Node>();
        for (var m : members) if (!names.contains(m.displayName())) out.add(m);
        out.addAll(related);
        return out;
    }

    /** Property-derived children. */
    private List<ConnectorProvider.Node> members(I3xAddress parent, Map<?, ?> schema) {
        var out = new ArrayList<ConnectorProvider.Node>();
        // An absent or scalar schema has no properties to list.
        if (schema == null || I3xValues.scalar(schema)) return out;
        for (var entry : I3xSchemas.properties(schema).entrySet()) {
            var address = parent.child(entry.getKey());
            var node = memberNode(address, entry.getKey(), entry.getValue());
            if (node != null) out.add(node);
        }
        return out; // schema property order
    }

    private static ConnectorProvider.Node memberNode(I3xAddress address, String name, Map<?, ?> schema) {
        var id = address.canonical();
        // A node whose canonical id exceeds the address limit is omitted rather than truncated.
        if (id.length() > I3xAddress.MAX_LENGTH) return null; // refuse, never mangle
        var description = description(schema);
        // Object-typed members are browsable and have no target; every other type becomes a
        // variable whose value kind comes from its schema.
        if ("object".equals(I3xValues.type(schema))) {
            return new ConnectorProvider.Node(id, label(name), ConnectorProvider.NodeKind.OBJECT,
                    null, true, false, description);
        }
        // The target carries the placeholder namespace; the child's own schema decides its kind.
        var target = new ConnectorProvider.Address(id, PLACEHOLDER, I3xValues.kind(schema));
        return new ConnectorProvider.Node(id, label(name), ConnectorProvider.NodeKind.VARIABLE,
                target, false, false, description);
    }

    /** The structural related-object branch. */
    private List<ConnectorProvider.Node> related(I3xConnection.Config config, Instant deadline, String elementId) {
        var out = new ArrayList<ConnectorProvider.Node>();
        var seen = new LinkedHashSet<String>();
        // Only edges with a child relationship and a target other than the parent itself are
        // listed; seen drops an object repeated across edges or results.
        for (var bulk : config.client().related(deadline, List.of(elementId), null)) {
            // One failed result fails the whole listing, classed by its status through notFound.
            if (!bulk.success()) throw notFound(bulk, elementId);
            if (!(bulk.result() instanceof List<?> edges)) continue;
            for (var edge : edges) {
                if (!(edge instanceof Map<?, ?> e)) continue;
                if (!(e.get("sourceRelationship") instanceof String relationship)
                        || !CHILD_RELATIONSHIPS.contains(relationship.toLowerCase(Locale.ROOT))) continue;
                if (!(e.get("object") instanceof Map<?, ?> object)
                        || !(object.get("elementId") instanceof String id)
                        || id.equals(elementId)) continue;
                if (seen.add(id)) addObject(config, deadline, object, out);
            }
        }
        out.sort(BY_NAME);
        return out;
    }

    /**
     * Adds one object as a node: an object with a scalar type schema is a variable; any other
     * object is browsable. Element ids are escaped into the canonical address form, so unusual
     * names are kept as distinct, byte-stable addresses rather than dropped.
     */
    private void addObject(I3xConnection.Config config, Instant deadline, Map<?, ?> object, List<ConnectorProvider.Node> out) {
        var elementId = string(object, "elementId");
        final I3xAddress address;
        try {
            // The empty pointer makes this a whole-object address; of() rejects an id that is null
            // or empty, has white space at either end, or contains control characters.
            address = I3xAddress.of(elementId, "");
        } catch (IllegalArgumentException e) {
            return; // skip an invalid element id rather than failing the listing
        }
        var id = address.canonical();
        if (id.length() > MAX_NODE_ID) return; // refuse, never mangle
        var name = string(object, "displayName");
        var type = string(object, "typeElementId");
        // Only a Boolean true counts; a missing or string value is false.
        var composition = Boolean.TRUE.equals(object.get("isComposition"));
        var schema = connection.schema(config, deadline, type);
        var description = type == null
                ? null : I3xValues.clip("Type " + type, 1024);
        // A scalar-typed object becomes a variable only when its id also fits
        // I3xAddress.MAX_LENGTH; otherwise, or when there is no schema, it is listed as a
        // browsable object.
        if (schema != null && I3xValues.scalar(schema) && id.length() <= I3xAddress.MAX_LENGTH) {
            var target = new ConnectorProvider.Address(id, PLACEHOLDER, I3xValues.kind(schema));
            out.add(new ConnectorProvider.Node(id, label(name, elementId), ConnectorProvider.NodeKind.VARIABLE,
                    target, composition, false, description));
        } else {
            out.add(new ConnectorProvider.Node(id, label(name, elementId), ConnectorProvider.NodeKind.OBJECT,
                    null, true, false, description));
        }
    }

    /**
     * Sorts case-insensitively by display name, with nodeId breaking ties, so the order stays
     * stable between calls, and so do the page offsets that depend on it.
     */
    private static final Comparator<ConnectorProvider.Node> BY_NAME = Comparator
            .comparing((ConnectorProvider.Node n) -> n.displayName().toLowerCase(Locale.ROOT))
            .thenComparing(ConnectorProvider.Node::nodeId);

    /** Checks each input's syntax, that its object exists, and that its member is known to the type. */
    List<ConnectorProvider.AddressCheck> validate(Instant deadline, List<String> inputs) {
        var config = connection.requireEnabled();
        var parsed = new HashMap<String, I3xAddress>();
        var ids = new LinkedHashSet<String>();
        for (var input : inputs) {
            // An input that fails to parse gets no entry, so check later receives a null address
            // and reports a syntax error.
            var address = input == null ? null : I3xConnection.parseOrNull(input);
            if (address != null) {
                parsed.put(input, address);
                ids.add(address.elementId());
            }
        }
        // The LinkedHashSet keeps first-seen order and sends each elementId only once.
        var objects = objects(config, deadline, List.copyOf(ids));
        var out = new ArrayList<ConnectorProvider.AddressCheck>();
        for (var input : inputs) {
            out.add(check(config, deadline, input, parsed.get(input), objects));
        }
        return out;
    }

    /** Looks the objects up in batches of 500, keyed by the returned id or else the requested one. */
    private Map<String, I3xClient.Bulk> objects(I3xConnection.Config config, Instant deadline, List<String> ids) {
        var out = new LinkedHashMap<String, I3xClient.Bulk>();
        // Example: 1,200 ids make three calls, of 500, 500 and 200.
        for (var start = 0; start < ids.size(); start += 500) {
            var chunk = ids.subList(start, Math.min(ids.size(), start + 500));
            var results = config.client().listObjects(deadline, chunk);
            // Results are matched to requests by position, and results past the chunk's size are
            // dropped. A result carrying an id different from the one requested is stored under
            // the returned id, so a later lookup by the requested id misses it.
            for (int i = 0; i < results.size() && i < chunk.size(); i++) {
                out.put(results.get(i).id() != null ? results.get(i).id() : chunk.get(i), results.get(i));
            }
        }
        return out;
    }

    private ConnectorProvider.AddressCheck check(
            I3xConnection.Config config, Instant deadline, String input, I3xAddress address,
            Map<String, I3xClient.Bulk> objects) {
        // A report is bounded: the echoed input is truncated.
        var text = input == null ? ""
                : input.length() > 4096
                        ? input.substring(0, 4096) : input;
        if (address == null) return invalid(text, syntaxError(input));
        var bulk = objects.get(address.elementId());
        if (bulk == null || !bulk.success() || !(bulk.result() instanceof Map<?, ?> object)) {
            // A missing result, or status 404 or 0, means the object does not exist; any other
            // failure is reported as UNAVAILABLE.
            var code = bulk == null || bulk.status() == 404 || bulk.status() == 0
                    ? Failure.Code.NOT_FOUND : Failure.Code.UNAVAILABLE;
            return new ConnectorProvider.AddressCheck(text, null, code,
                    "No I3X object " + clip(address.elementId()));
        }
        var schema = connection.schema(config, deadline, string(object, "typeElementId"));
        var extended = Boolean.TRUE.equals(object.get("isExtended"));
        // Example: pointer "/temp" on a type declaring only "pressure" gives null and an invalid
        // report, unless the object is extended.
        var kind = kind(address, schema, extended);
        if (kind == null) {
            return invalid(text, "The object's type has no member " + clip(address.pointer()));
        }
        return new ConnectorProvider.AddressCheck(text,
                new ConnectorProvider.Address(address.canonical(), PLACEHOLDER, kind), null, null);
    }

    /** null = invalid: a member missing from a declared, non-extended type. */
    private static TypedValue.Kind kind(I3xAddress address, Map<?, ?> schema, boolean extended) {
        // A whole-object address takes the type's kind, or STRING when there is no schema.
        if (!address.hasMember()) return schema == null ? TypedValue.Kind.STRING : I3xValues.kind(schema);
        var member = I3xSchemas.at(schema, address.tokens());
        if (member != null) return I3xValues.kind(member);
        var declared = schema != null && !I3xSchemas.properties(schema).isEmpty();
        // An unknown member is accepted as STRING when the schema declares no properties or the
        // object is extended.
        return declared && !extended ? null : TypedValue.Kind.STRING;
    }

    private static String syntaxError(String input) {
        // Parses again only to recover the parser's message; a null input yields "Address
        // required". When the parse succeeds here, only the generic message is available.
        try {
            I3xAddress.parse(input);
            return "Invalid I3X address";
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    private static ConnectorProvider.AddressCheck invalid(String text, String diagnostic) {
        return new ConnectorProvider.AddressCheck(text, null, Failure.Code.INVALID_CONFIGURATION, diagnostic);
    }

    /** The object this address names, or a failure classed by the backend's status. */
    private static Map<?, ?> object(I3xConnection.Config config, Instant deadline, String elementId) {
        var results = config.client().listObjects(deadline, List.of(elementId));
        // An empty result list is treated as an unknown node.
        if (results.isEmpty()) throw new Failure(Failure.Code.NOT_FOUND, "Unknown node");
        var bulk = results.get(0);
        if (bulk.success() && bulk.result() instanceof Map<?, ?> object) return object;
        throw notFound(bulk, elementId);
    }

    private static Failure notFound(I3xClient.Bulk bulk, String elementId) {
        // Status 404 or 0 means not found; any other status is classed by I3xClient.failure.
        if (bulk.status() != 404 && bulk.status() != 0) return I3xClient.failure(bulk.status(), Map.of());
        return new Failure(Failure.Code.NOT_FOUND, "No I3X object " + clip(elementId));
    }

    private static String string(Map<?, ?> map, String key) {
        return map.get(key) instanceof String s ? s : null;
    }

    /** The display name, or the fallback when the name is missing or blank. */
    private static String label(String name, String fallback) {
        // A null or blank display name falls back to the elementId.
        return label(name == null || name.isBlank() ? fallback : name);
    }

    private static String label(String name) {
        var text = I3xValues.clip(name, 1024);
        // A label that clips to empty text is shown as "?".
        return text.isEmpty() ? "?" : text;
    }

    private static String description(Map<?, ?> schema) {
        // A non-blank description wins. Otherwise the JSON type is used, for example "JSON
        // number", or nothing when the type is unknown.
        Object d = schema.get("description");
        if (d instanceof String s && !s.isBlank()) {
            return I3xValues.clip(s, 1024);
        }
        var t = I3xValues.type(schema);
        return t == null ? null : "JSON " + t;
    }

    private static String clip(String text) {
        // Identifiers echoed in diagnostics are cut to 200 characters.
        return I3xValues.clip(text, 200);
    }
}
