/*
 * Turns one Perspective view.json into the body of a SCADAOps view plus the event-handler
 * functions to be placed in generated script libraries. translate checks for a root component,
 * then run builds the envelope: the params, notes for dropped view-level settings, and an index of
 * the whole component tree as Node objects. Only after the component count passes does it
 * translate the tree top-down. A parent computes a Frame once, and each child's layout is read
 * against it. The ids set and the count are shared state across one view's walk, so a
 * ViewTranslator is built fresh for each view and used once.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

// Builds a SCADAOps view body from Ignition's view.json: the component tree is re-keyed, coordinate
// positions become layout boxes, bindings and event handlers are handed to ViewBindings, and every
// construct without an equivalent is dropped and noted. Refuses a view with no root component or with
// more components than an artifact takes.
final class ViewTranslator {

    /** Resolves what the rest of the import carries. */
    interface Context {
        /** The imported view a path names, or null when none is being imported. */
        UUID viewId(String path);

        /** The imported query a path names, with its declared parameters, or null. */
        ImportedQuery query(String path);

        /** The project's tags. */
        ProjectTags tags();

        /** The generated library that carries an event handler's function. */
        UUID handlerLibrary(String path);
    }

    /** An imported query with the names of its declared parameters. */
    record ImportedQuery(UUID id, Set<String> params) {
    }

    /** One event-handler function to carry into a generated script library. */
    record Handler(String function, String source) {
    }

    /**
     * On a refusal body is null and handlers is empty, so a caller tells success from refusal by a
     * null body.
     */
    record Result(ObjectNode body, List<Handler> handlers) {
    }

    // A source component with its tree links, its migrated id, and the slash path that names it in a note.
    static final class Node {
        final JsonNode json;
        final String id;
        final String name;
        final Node parent;
        final List<Node> children = new ArrayList<>();
        final PerspectiveComponents.Kind kind;
        /**
         * The slash path of names from the root, such as root/Panel/Label. Two siblings may share
         * a name, so a path is not unique.
         */
        final String path;

        Node(JsonNode json, String id, String name, Node parent, PerspectiveComponents.Kind kind) {
            this.json = json;
            this.id = id;
            this.name = name;
            this.parent = parent;
            this.kind = kind;
            this.path = parent == null ? name : parent.path + "/" + name;
        }

        /**
         * Linear scan that returns the first child with the name, so with duplicate sibling names
         * the later ones are never found here.
         */
        Node child(String name) {
            for (Node child : children) {
                if (child.name.equals(name)) {
                    return child;
                }
            }
            return null;
        }
    }

    // The frame a component's position reads against: a coordinate container establishes it for its
    // children, any other parent leaves it empty.
    private record Frame(boolean coordinate, boolean percent, double width, double height) {

        /**
         * NONE is the frame for the root and for every child of a non-coordinate container:
         * layout() writes no layout box under it.
         */
        static final Frame NONE = new Frame(false, false, 0, 0);
    }

    // A coordinate-mode view with no declared size renders 800x600 by default.
    static final double DEFAULT_WIDTH = 800;

    static final double DEFAULT_HEIGHT = 600;

    // The largest layout figure written; anything beyond it is clamped.
    private static final double MAX_LAYOUT = 100000;

    // The most components an artifact takes; a view with more is refused.
    private static final int MAX_COMPONENTS = 2000;

    /**
     * Every component id handed out in this view so far; id() adds to it, and that is what makes
     * ids unique across the whole tree, not just among siblings.
     */
    private final Set<String> ids = new HashSet<>();

    private final ViewBindings bindings;

    private final String viewPath;

    private final JsonNode view;

    private final Notes notes;

    /**
     * Components indexed so far, including ones past the limit. run() compares it with
     * MAX_COMPONENTS after index() returns.
     */
    private int count;

    private ViewTranslator(String viewPath, JsonNode view, Context context, Notes notes) {
        this.viewPath = viewPath;
        this.view = view;
        this.notes = notes;
        // Declared params are read here, before any component is visited, so the binding handler
        // already knows them when it reaches nested components.
        this.bindings = new ViewBindings(viewPath, context, notes, declaredParams(view));
    }

    static Result translate(String viewPath, String name, JsonNode view, UUID projectId, Context context,
            Notes notes) {
        // A non-object document or a missing or non-object root is refused before any other note
        // is written.
        if (!view.isObject() || !view.path("root").isObject()) {
            notes.refuse("view.json has no root component");
            return new Result(null, List.of());
        }
        return new ViewTranslator(viewPath, view, context, notes).run(name, projectId);
    }

    private Result run(String name, UUID projectId) {
        var body = WireJson.object();
        body.put("projectId", projectId.toString());
        body.put("name", name);
        // Params and view-level settings are processed before the tree is indexed, so their notes
        // are already recorded even when the view is then refused for its size.
        var params = params();
        if (!params.isEmpty()) {
            body.set("params", params);
        }
        viewLevel();
        var root = index(view.path("root"), null);
        if (count > MAX_COMPONENTS) {
            notes.refuse("the view has more than " + MAX_COMPONENTS + " components");
            return new Result(null, List.of());
        }
        // The whole indexed tree is handed to the bindings before any component is translated, and
        // the bindings and events calls inside component() come after this.
        bindings.root(root);
        body.set("root", component(root, Frame.NONE));
        return new Result(body, bindings.handlers());
    }

    // The names a view declares as params, so a binding deep in the tree whose target is one of its own
    // parameters is not mistaken for a tag.
    private static Set<String> declaredParams(JsonNode view) {
        var names = new HashSet<String>();
        view.path("params")
                .fieldNames()
                .forEachRemaining(names::add);
        return names;
    }

    // ----- the view envelope --------------------------------------------------------------------

    private ArrayNode params() {
        var out = WireJson.array();
        for (var param : view.path("params")
                .properties()) {
            var name = param.getKey();
            // An identifier of at most 64 characters: a letter or underscore, then letters, digits
            // or underscores. A name such as "2nd" or "my-param" is dropped and noted.
            if (!name.matches("[A-Za-z_][A-Za-z0-9_]{0,63}")) {
                notes.drop("params." + name, "a parameter name must be an identifier");
                continue;
            }
            var p = out.addObject();
            p.put("name", name);
            p.put("type", paramType(param.getValue()));
            // A JSON null default writes no default at all, while any other value, including an
            // object or array, is copied as it is.
            if (!param.getValue()
                    .isNull()) {
                p.set("default", param.getValue());
            }
            var direction = view.path("propConfig")
                    .path("params." + name)
                    .path("paramDirection")
                    .asText("input");
            // An output parameter is still written above as an input; only a note records the
            // change of direction.
            if (direction.equals("output")) {
                notes.drop("params." + name, "an output parameter is migrated as an input");
            }
        }
        return out;
    }

    private static String paramType(JsonNode value) {
        // For example a default of 5 gives NUMBER, true gives BOOLEAN, and "abc", null or an
        // object all give STRING.
        if (value.isNumber()) {
            return "NUMBER";
        }
        if (value.isBoolean()) {
            return "BOOLEAN";
        }
        // The default's JSON type decides; anything that is not a number or a boolean is a string.
        return "STRING";
    }

    private void viewLevel() {
        // View-level custom properties, bindings and props other than defaultSize are not carried.
        if (view.path("custom")
                .size() > 0) {
            notes.drop("custom", "custom view properties are not migrated");
        }
        for (var entry : view.path("propConfig")
                .properties()) {
            // A params.* entry without a binding only carries paramDirection, which params() has
            // already read, so it is skipped rather than noted as a dropped binding.
            if (entry.getKey()
                    .startsWith("params.") && !entry.getValue()
                            .has("binding")) {
                continue;
            }
            notes.drop("propConfig." + entry.getKey(), "view-level bindings are not migrated");
        }
        for (var entry : view.path("props")
                .properties()) {
            if (!entry.getKey()
                    .equals("defaultSize")) {
                notes.drop("props." + entry.getKey(), "not migrated");
            }
        }
    }

    // ----- the tree -----------------------------------------------------------------------------

    private Node index(JsonNode json, Node parent) {
        // The count goes up before the limit check below, so a node is always counted even when
        // its children are not walked.
        count++;
        // A component's name is its meta.name, falling back to "root" for the root and to its type
        // otherwise; the root's id is always derived from "root".
        var name = json.path("meta")
                .path("name")
                .asText(parent == null ? "root" : "");
        // A name given but blank falls back to the type, or to "component" when there is no type.
        if (name.isBlank()) {
            name = json.path("type")
                    .asText("component");
        }
        // The root takes "root" first, so a later component named "root" gets "root_2" from id().
        var node = new Node(json, id(parent == null ? "root" : name), name, parent,
                PerspectiveComponents.of(json.path("type")
                        .asText(null)));
        if (parent != null) {
            parent.children.add(node);
        }
        // A tree past the count is not walked further; run() refuses it.
        if (count <= MAX_COMPONENTS) {
            for (var child : json.path("children")) {
                if (child.isObject()) {
                    index(child, node);
                }
            }
        }
        return node;
    }

    // A migrated component id: the name mapped to the allowed characters and length; a collision with any
    // id already used in the view gets a numeric suffix.
    private String id(String name) {
        // For example "Label 1" becomes "Label_1", and a second "Label 1" becomes "Label_1_2". The
        // 56-character cut leaves room for such a suffix.
        var base = name.replaceAll("[^A-Za-z0-9_-]", "_");
        if (base.length() > 56) {
            base = base.substring(0, 56);
        }
        if (base.isEmpty()) {
            base = "c";
        }
        var id = base;
        // Set.add returns false when the id is taken, so the suffix climbs from 2 until an unused
        // id is found.
        for (var n = 2; !ids.add(id); n++) {
            id = base + "_" + n;
        }
        return id;
    }

    // ----- one component ------------------------------------------------------------------------

    private ObjectNode component(Node node, Frame frame) {
        var type = node.json.path("type")
                .asText("");
        // A type PerspectiveComponents cannot map gives a null kind. The placeholder never calls
        // children(), so its whole subtree is left out.
        if (node.kind == null) {
            return placeholder(node, type, frame);
        }
        var out = WireJson.object();
        out.put("id", node.id);
        out.put("type", node.kind.type());
        putName(node, out);
        if (node.kind.note() != null) {
            notes.drop(node.path, node.kind.note());
        }
        meta(node);
        layout(node, frame, out);
        // Generic props are copied first and special() then adds type-specific entries into the
        // same object, so a special entry written under the same key replaces a copied one.
        var props = props(node, out);
        special(node, props);
        if (!props.isEmpty()) {
            out.set("props", props);
        }
        // Bindings and events run after props are built, on the output object.
        bindings.bindings(node, out);
        bindings.events(node, out);
        children(node, out);
        return out;
    }

    // meta.name is the designer's own name for the component; kept so the build is readable when it is
    // not blank and at most 128 characters long.
    private void putName(Node node, ObjectNode out) {
        if (!node.name.isBlank() && node.name.length() <= 128) {
            out.put("name", node.name);
        }
    }

    // An unmappable type does not stop the walk: it becomes a label naming the type, and its children are
    // not migrated with it, which is noted.
    private ObjectNode placeholder(Node node, String type, Frame frame) {
        var out = WireJson.object();
        out.put("id", node.id);
        out.put("type", "display.label");
        putName(node, out);
        out.putObject("props")
                .put("text", "Not migrated: " + type)
                .put("size", "xs");
        layout(node, frame, out);
        // A placeholder smaller than the minimum box keeps its place but is grown so its text can be read.
        var placed = out.path("layout");
        // For example a 50 by 10 box becomes 200 by 24, and a 300 by 10 box becomes 300 by 24. x
        // and y are left unchanged.
        if (placed.isObject() && (placed.path("w")
                .asDouble() < PLACEHOLDER_W || placed.path("h")
                        .asDouble() < PLACEHOLDER_H)) {
            var grown = (ObjectNode) placed;
            grown.put("w", Math.max(placed.path("w")
                    .asDouble(),
                    PLACEHOLDER_W));
            grown.put("h", Math.max(placed.path("h")
                    .asDouble(),
                    PLACEHOLDER_H));
            notes.info(node.path + ": its placeholder is made larger than the component was, to be read");
        }
        notes.drop(node.path, "the component type " + type + " has no SCADAOps equivalent");
        if (!node.children.isEmpty()) {
            notes.drop(node.path, node.children.size() + " child components are not migrated with it");
        }
        return out;
    }

    // The smallest placeholder box.
    static final double PLACEHOLDER_W = 200;

    static final double PLACEHOLDER_H = 24;

    // A component hidden through meta.visible is still rendered, and its custom properties are dropped;
    // both are noted.
    private void meta(Node node) {
        var visible = node.json.path("meta")
                .path("visible");
        // Only a literal boolean false counts as hidden; a missing value or a bound value passes
        // without a note.
        if (visible.isBoolean() && !visible.booleanValue()) {
            notes.drop(node.path + ".meta.visible", "hidden components are shown");
        }
        if (node.json.path("custom")
                .size() > 0) {
            notes.drop(node.path + ".custom", "custom component properties are not migrated");
        }
    }

    private void children(Node node, ObjectNode out) {
        if (node.children.isEmpty()) {
            return;
        }
        // Reached only for a mapped kind, since placeholders never call this, so node.kind is not
        // null here.
        if (!node.kind.container()) {
            notes.drop(node.path, "the children of a non-container are not migrated");
            return;
        }
        // The frame is computed once per parent and shared by all its children.
        var frame = frame(node);
        var children = out.putArray("children");
        for (var child : node.children) {
            children.add(component(child, frame));
        }
    }

    // Only a coordinate container establishes a frame for its children, sized by the view for the root and
    // by its own position otherwise; any other container gives its children no frame.
    private Frame frame(Node node) {
        if (!node.kind.type()
                .equals("container.coordinate")) {
            return Frame.NONE;
        }
        // A mode other than "percent", or none, means fixed pixel positions.
        var percent = node.json.path("props")
                .path("mode")
                .asText("fixed")
                .equals("percent");
        // A nested coordinate container uses its own raw position width and height. They are not
        // scaled by the parent's frame.
        var width = node.parent == null ? viewSize("width", DEFAULT_WIDTH) : size(node, "width");
        var height = node.parent == null ? viewSize("height", DEFAULT_HEIGHT) : size(node, "height");
        return new Frame(true, percent, width, height);
    }

    // The view's defaultSize, clamped to the layout bound, or the fallback when it is missing or below 1.
    private double viewSize(String key, double fallback) {
        var value = Props.number(view.path("props")
                .path("defaultSize")
                .path(key));
        // For example a defaultSize width of 0 or a missing one gives 800, and 250000 gives
        // 100000.
        return value == null || value < 1 || value.isNaN() ? fallback : Math.min(value, MAX_LAYOUT);
    }

    private static double size(Node node, String key) {
        var value = Props.number(node.json.path("position")
                .path(key));
        // A missing figure or one below 1 falls back to DEFAULT_HEIGHT for the height and to
        // DEFAULT_WIDTH otherwise.
        return value == null || value < 1 ? (key.equals("height") ? DEFAULT_HEIGHT : DEFAULT_WIDTH) : value;
    }

    private void layout(Node node, Frame frame, ObjectNode out) {
        var position = node.json.path("position");
        if (!frame.coordinate()) {
            // The root is never in a coordinate frame, so it never gets a layout box. It is also
            // excluded from the flex note because its position carries no flex meaning.
            if (position.size() > 0 && node.parent != null) {
                notes.info(node.path + ": flex position (basis, grow, shrink) is not migrated");
            }
            return;
        }
        var layout = out.putObject("layout");
        // In a percent frame figures are fractions of the frame. For example x 0.25 in an 800-wide
        // frame gives 200. In a fixed frame the scale is 1.
        layout.put("x", coordinate(position, "x", 0, frame.percent() ? frame.width() : 1));
        layout.put("y", coordinate(position, "y", 0, frame.percent() ? frame.height() : 1));
        // A missing width takes 120 and a missing height 40, unscaled. The width and height are
        // then kept at least 1 even if a figure was 0 or negative.
        layout.put("w", Math.max(1, coordinate(position, "width", 120, frame.percent() ? frame.width() : 1)));
        layout.put("h", Math.max(1, coordinate(position, "height", 40, frame.percent() ? frame.height() : 1)));
        if (frame.percent()) {
            notes.info(node.path + ": percent positions are placed in pixels on the view's default size");
        }
    }

    // A scaled position figure clamped to the layout bound and rounded to two decimals; a missing figure
    // takes the fallback unscaled.
    private static double coordinate(JsonNode position, String key, double fallback, double scale) {
        var value = Props.number(position.path(key));
        // A fallback is not multiplied by scale, so a missing percent width stays 120 pixels
        // instead of 120 times the frame width.
        var pixels = value == null ? fallback : value * scale;
        // For example 123.456 gives 12345.6, which rounds to 12346, giving 123.46. A negative
        // figure becomes 0.
        return Math.round(Math.max(0, Math.min(MAX_LAYOUT, pixels)) * 100) / 100.0;
    }

    // ----- props --------------------------------------------------------------------------------

    private ObjectNode props(Node node, ObjectNode out) {
        var props = WireJson.object();
        for (var entry : node.json.path("props")
                .properties()) {
            var name = entry.getKey();
            var mapped = node.kind.props()
                    .get(name);
            // style is checked before the mapping, so even a kind that maps a prop named style
            // never has it copied as a prop.
            if (name.equals("style")) {
                style(node, entry.getValue(), out);
                continue;
            }
            if (mapped != null) {
                // The value is copied unchanged under the mapped name; only the key is translated.
                props.set(mapped, entry.getValue());
                continue;
            }
            // Props that special() handles are skipped without a note here, since special()
            // decides their fate.
            if (!special(node.kind.type(), name)) {
                notes.drop(node.path + ".props." + name, "not migrated");
            }
        }
        return props;
    }

    // Props handled by special() below, so the generic loop passes them; anything else unmapped is
    // dropped there.
    private static boolean special(String type, String name) {
        // Keyed by the migrated type, not the source type, so every source type that maps to the
        // same kind shares these exceptions.
        return switch (type) {
            case "container.coordinate" -> name.equals("mode");
            case "view.embed" -> name.equals("path") || name.equals("params");
            case "data.repeater" -> name.equals("path");
            default -> false;
        };
    }

    // Scalar style entries are copied as they are; classes and nested styles are dropped and noted.
    private void style(Node node, JsonNode style, ObjectNode out) {
        if (!style.isObject()) {
            return;
        }
        var copy = WireJson.object();
        for (var entry : style.properties()) {
            // Strings, numbers, booleans and null are copied. Objects and arrays, such as classes
            // lists or nested selectors, are dropped one key at a time.
            if (entry.getValue()
                    .isValueNode()) {
                copy.set(entry.getKey(), entry.getValue());
                continue;
            }
            notes.drop(node.path + ".props.style." + entry.getKey(), "style classes and nested styles are not migrated");
        }
        // An empty or all-dropped style writes no style key at all.
        if (!copy.isEmpty()) {
            out.set("style", copy);
        }
    }

    /**
     * Dispatches on the migrated type; kinds not listed take no extra handling.
     */
    private void special(Node node, ObjectNode props) {
        var json = node.json.path("props");
        switch (node.kind.type()) {
        case "container.coordinate" -> coordinateProps(node, props);
        case "container.flex" -> flexDirection(node, props);
        case "view.embed" -> embed(node, json, props, "viewId");
        case "data.repeater" -> embed(node, json, props, "templateViewId");
        default -> {
        }
        }
    }

    // The root coordinate container carries the view's size as its width and height.
    private void coordinateProps(Node node, ObjectNode props) {
        // A nested coordinate container gets its size from its layout box, so only the root
        // carries width and height props.
        if (node.parent != null) {
            return;
        }
        props.put("width", viewSize("width", DEFAULT_WIDTH));
        props.put("height", viewSize("height", DEFAULT_HEIGHT));
    }

    // Only row and column are written; a reversed direction keeps its axis and the reversal is noted.
    private void flexDirection(Node node, ObjectNode props) {
        var direction = node.json.path("props")
                .path("direction")
                .asText(null);
        var type = node.json.path("type")
                .asText("");
        if (direction == null) {
            // A plain ia.container.flex without a direction writes none and leaves the default to
            // the target. Other source types that map to container.flex are given column.
            if (!type.equals("ia.container.flex")) {
                // A source type other than ia.container.flex without a direction is laid out as a column.
                props.put("direction", "column");
            }
            return;
        }
        // Any value not starting with "row" becomes column. For example "row-reverse" becomes row
        // and "column-reverse" becomes column, each with a note. A plain "row" or "column" has no
        // note.
        var base = direction.startsWith("row") ? "row" : "column";
        props.put("direction", base);
        if (!base.equals(direction)) {
            notes.drop(node.path + ".props.direction", direction + " is laid out as " + base);
        }
    }

    // The source path is mapped to the id of the view imported at it, written under the given key; an
    // embedded view also keeps its params.
    private void embed(Node node, JsonNode json, ObjectNode props, String key) {
        var path = json.path("path")
                .asText(null);
        // With no path nothing is written and nothing is noted.
        if (path == null) {
            return;
        }
        // The id comes from the import context, so an embed can only point at a view imported in
        // the same run.
        var id = bindings.context()
                .viewId(path);
        if (id == null) {
            notes.drop(node.path + ".props.path", "the view " + path + " is not imported");
            return;
        }
        props.put(key, id.toString());
        var params = json.path("params");
        // A repeater writes templateViewId and its params are not carried. A view.embed keeps a
        // non-empty params object unchanged.
        if (key.equals("viewId") && params.isObject() && !params.isEmpty()) {
            props.set("params", params);
        }
    }

    // ----- scripts ------------------------------------------------------------------------------

    // A dotted library name from the prefix and the view path's segments, each made an identifier, with at
    // most eight segments.
    static String libraryName(String prefix, String viewPath) {
        var segments = new ArrayList<String>();
        segments.add(prefix);
        for (var segment : viewPath.split("/")) {
            var id = segment.replaceAll("[^A-Za-z0-9_]", "_");
            // A segment that is empty or starts with a digit gets a leading underscore. For
            // example prefix "views" with path "Main/1st Floor" gives views.Main._1st_Floor.
            if (id.isEmpty() || Character.isDigit(id.charAt(0))) {
                id = "_" + id;
            }
            segments.add(id);
        }
        // The remainder folds to one segment rather than truncating, so two deep views stay distinct.
        if (segments.size() > 8) {
            var head = new ArrayList<>(segments.subList(0, 7));
            head.add(String.join("_", segments.subList(7, segments.size())));
            segments = head;
        }
        return String.join(".", segments);
    }

    // The migrated tree indexed by component id.
    static Map<String, JsonNode> byId(JsonNode root) {
        // A LinkedHashMap keeps depth-first pre-order, root first, so iteration follows the tree.
        // Ids are unique within a view because they come from id().
        var out = new LinkedHashMap<String, JsonNode>();
        collect(root, out);
        return out;
    }

    private static void collect(JsonNode component, Map<String, JsonNode> out) {
        out.put(component.path("id")
                .asText(),
                component);
        // A component without children yields an empty iteration from path(), so recursion stops
        // at the leaves.
        for (var child : component.path("children")) {
            collect(child, out);
        }
    }

    String viewPath() {
        return viewPath;
    }
}
