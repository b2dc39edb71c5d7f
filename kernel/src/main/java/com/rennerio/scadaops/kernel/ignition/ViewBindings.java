/*
 * Translates the bindings (propConfig) and event handlers of Perspective components. A binding on
 * a carried prop becomes one entry of the component's "bindings": a tag binding names its signal,
 * a property binding a view parameter or another component's prop, an expression binding a
 * translated expression over view parameters, and a query binding an imported named query with
 * its parameter expressions. Script event handlers become functions of the view's generated
 * handler library; navigation to an imported view is kept. Everything else is dropped and noted.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Bindings and event handlers of one view's components. */
final class ViewBindings {

    private final String viewPath;
    private final ViewTranslator.Context context;
    private final Notes notes;
    private final Set<String> params;
    /**
     * Accumulates across every events call for this view, so one instance must serve exactly one
     * view's handler library.
     */
    private final List<ViewTranslator.Handler> handlers = new ArrayList<>();
    /**
     * Function names already handed out. The function method uses it to suffix duplicates, so
     * names stay unique across all components of the view.
     */
    private final Set<String> functions = new HashSet<>();
    /**
     * Stays null until root is called. Before that, any absolute "/..." reference in component
     * resolves to nothing.
     */
    private ViewTranslator.Node root;

    ViewBindings(String viewPath, ViewTranslator.Context context, Notes notes, Set<String> params) {
        this.viewPath = viewPath;
        this.context = context;
        this.notes = notes;
        // Set.copyOf takes a copy, so later changes to the caller's set do not affect lookups
        // here. This set is the only source of valid view parameter names for property bindings
        // and expressions.
        this.params = Set.copyOf(params);
    }

    /** The indexed component tree, for bindings that name other components. */
    void root(ViewTranslator.Node root) {
        // Must run before bindings is called, or property bindings that name components by
        // absolute path are dropped.
        this.root = root;
    }

    List<ViewTranslator.Handler> handlers() {
        return List.copyOf(handlers);
    }

    ViewTranslator.Context context() {
        return context;
    }

    // ----- bindings -----------------------------------------------------------------------------

    void bindings(ViewTranslator.Node node, ObjectNode out) {
        // Collected separately so the "bindings" key is only written when at least one binding
        // survives translation.
        ObjectNode bindings = WireJson.object();
        for (Map.Entry<String, JsonNode> entry : node.json.path("propConfig").properties()) {
            JsonNode binding = entry.getValue().path("binding");
            // propConfig entries without a binding object carry other settings and are skipped
            // without a note.
            if (!binding.isObject()) continue;
            String where = node.path + ".propConfig." + entry.getKey();
            // Null when the component has no kind, the key is not under "props.", or the kind maps
            // no migrated name for that prop.
            String prop = prop(node, entry.getKey());
            if (prop == null) {
                notes.drop(where, "only bindings of migrated props are carried");
                continue;
            }
            // Transforms are noted but do not block the binding; the untransformed value is bound
            // instead.
            if (binding.path("transforms").size() > 0) {
                notes.drop(where + ".transforms", "transforms are not migrated; the bound value is used as it is");
            }
            ObjectNode translated = binding(node, where, binding);
            // A null result means binding has already recorded why it was dropped.
            if (translated != null) bindings.set(prop, translated);
        }
        if (!bindings.isEmpty()) out.set("bindings", bindings);
    }

    /** The migrated name of a "props.name" key, or null. */
    private static String prop(ViewTranslator.Node node, String key) {
        if (node.kind == null || !key.startsWith("props.")) return null;
        // Only the top-level prop name counts: "props.style.color" gives "style", and
        // "props.items[0].text" gives "items".
        String name = key.substring("props.".length()).split("[.\\[]", 2)[0];
        return node.kind.props().get(name);
    }

    private ObjectNode binding(ViewTranslator.Node node, String where, JsonNode binding) {
        JsonNode config = binding.path("config");
        ObjectNode out = WireJson.object();
        // A missing type reads as "" and lands in the default branch. That branch drops the
        // binding with an empty type name in the note.
        switch (binding.path("type").asText("")) {
            case "tag" -> {
                // An absent mode counts as direct, so only an explicit non-direct mode is dropped.
                if (!config.path("mode").asText("direct").equals("direct")) {
                    notes.drop(where, "only direct tag bindings are migrated");
                    return null;
                }
                String path = config.path("tagPath").asText("");
                IgnitionPaths.TagPath parsed = IgnitionPaths.parse(path);
                // An unparseable path and a parsed path with no signal are reported the same way,
                // as a missing tag.
                UUID signal = parsed == null ? null : context.tags().signal(parsed);
                if (signal == null) {
                    notes.missing("tag", path);
                    notes.drop(where, "the tag " + path + " resolves to no signal");
                    return null;
                }
                // The "bidirectional" flag becomes the write permission and is false when absent.
                out.put("type", "signal").put("signalId", signal.toString())
                    .put("write", config.path("bidirectional").asBoolean(false));
            }
            case "property" -> {
                // property builds and returns its own object and notes its own drops, so out is
                // not used here.
                return property(node, where, config.path("path").asText(""));
            }
            case "expr" -> {
                String expression = expression(where, config.path("expression").asText(""));
                if (expression == null) return null;
                out.put("type", "expression").put("expression", expression);
            }
            case "query" -> {
                String path = config.path("queryPath").asText("");
                ViewTranslator.ImportedQuery query = context.query(path);
                if (query == null) {
                    notes.missing("query", path);
                    notes.drop(where, "the named query " + path + " is not imported");
                    return null;
                }
                out.put("type", "query").put("queryId", query.id().toString());
                ObjectNode values = out.putObject("params");
                for (Map.Entry<String, JsonNode> param : config.path("parameters").properties()) {
                    // An undeclared parameter is dropped alone, and the binding keeps its other
                    // parameters.
                    if (!query.params().contains(param.getKey())) {
                        notes.drop(where + ".parameters." + param.getKey(), "the query declares no such parameter");
                        continue;
                    }
                    String value = expression(where + ".parameters." + param.getKey(), param.getValue().asText(""));
                    // One untranslatable parameter discards the whole query binding. The only
                    // notes are those expression filed under the parameter's location.
                    if (value == null) return null;
                    values.put(param.getKey(), value);
                }
            }
            default -> {
                notes.drop(where, "a " + binding.path("type").asText("") + " binding has no SCADAOps equivalent");
                return null;
            }
        }
        return out;
    }

    /** A property binding: a view parameter, or a prop of this or another component. */
    private ObjectNode property(ViewTranslator.Node node, String where, String path) {
        if (path.startsWith("view.params.")) {
            // "view.params.speed" gives "speed". A nested path such as "view.params.a.b" must
            // match a declared name "a.b" verbatim.
            String param = path.substring("view.params.".length());
            if (!params.contains(param)) {
                notes.drop(where, "the view declares no parameter " + param);
                return null;
            }
            return WireJson.object().put("type", "param").put("param", param);
        }
        // Splits at the last ".props.": "../Label.props.text" gives the reference "../Label" and
        // the key "props.text". The key then goes through the same prop rule as the component's
        // own keys.
        int props = path.lastIndexOf(".props.");
        ViewTranslator.Node target = props < 0 ? null : component(node, path.substring(0, props));
        String prop = target == null ? null : prop(target, path.substring(props + 1));
        if (prop == null) {
            notes.drop(where, "the property " + path + " is not a migrated prop of a component in this view");
            return null;
        }
        return WireJson.object().put("type", "component").put("componentId", target.id).put("prop", prop);
    }

    /** The component a Perspective component reference names from {@code node}, or null. */
    private ViewTranslator.Node component(ViewTranslator.Node node, String reference) {
        if (reference.equals("this")) return node;
        if (reference.equals("parent")) return node.parent;
        ViewTranslator.Node at;
        String[] steps;
        // An absolute reference must start with the root component's own name. For
        // "/root/Panel/Label", "root" is checked against root.name, then Panel and Label are
        // walked from the root.
        if (reference.startsWith("/")) {
            steps = reference.substring(1).split("/");
            if (root == null || !steps[0].equals(root.name)) return null;
            at = root;
            steps = java.util.Arrays.copyOfRange(steps, 1, steps.length);
        } else {
            at = node;
            steps = reference.split("/");
        }
        // ".." climbs to the parent, while "." and empty steps stay put. Any other step looks up a
        // child by name, so "../Button" from Label means the parent's child Button. A null at any
        // point ends the walk with null.
        for (String step : steps) {
            if (at == null) return null;
            if (step.equals("..")) at = at.parent;
            else if (!step.equals(".") && !step.isEmpty()) at = at.child(step);
        }
        return at;
    }

    /** An expression over view parameters in SCADAOps syntax, or null after a drop. */
    private String expression(String where, String source) {
        // Messages go to a scratch list first, so each one can be filed as a drop or as
        // information depending on whether translation succeeded.
        Notes scratch = new Notes();
        String translated = IgnitionExpressions.translate(where, source, IgnitionExpressions.Mode.VIEW, params,
            (path, ignored) -> path.startsWith("view.params.") && params.contains(path.substring(12))
                ? IgnitionExpressions.Ref.of("params." + path.substring(12))
                : IgnitionExpressions.Ref.refused("only view parameters can be referenced"), scratch);
        for (String line : scratch.lines()) {
            // On failure, each message becomes a drop at this location; on success, the messages
            // are kept as plain information.
            if (translated == null) notes.drop(where, line);
            else notes.info(line);
        }
        return translated;
    }

    // ----- events -------------------------------------------------------------------------------

    void events(ViewTranslator.Node node, ObjectNode out) {
        ObjectNode events = WireJson.object();
        // Events are nested as group, then event name. Only the event name is used as the output
        // key.
        for (Map.Entry<String, JsonNode> group : node.json.path("events").properties()) {
            for (Map.Entry<String, JsonNode> event : group.getValue().properties()) {
                String where = node.path + ".events." + group.getKey() + "." + event.getKey();
                List<JsonNode> list = new ArrayList<>();
                // A single handler object and an array of handlers are both accepted, and both are
                // treated as a list.
                if (event.getValue().isArray()) event.getValue().forEach(list::add);
                else list.add(event.getValue());
                ArrayNode actions = WireJson.array();
                for (JsonNode handler : list) {
                    ObjectNode action = action(node, event.getKey(), where, handler);
                    if (action != null) actions.add(action);
                }
                // An event is written only if at least one of its handlers translated into an
                // action.
                if (!actions.isEmpty()) events.set(event.getKey(), actions);
            }
        }
        if (!events.isEmpty()) out.set("events", events);
    }

    private ObjectNode action(ViewTranslator.Node node, String event, String where, JsonNode handler) {
        JsonNode config = handler.path("config");
        switch (handler.path("type").asText("")) {
            case "script" -> {
                String script = config.path("script").asText("");
                if (script.isBlank()) {
                    notes.drop(where, "an empty script");
                    return null;
                }
                // The base is the component id joined to the event name, so handlers for the same
                // event on one component get numbered suffixes.
                String function = function(node.id + "_" + event);
                String fixed = IgnitionScripts.fixed(script, notes, where);
                // The adjusted script body is indented four spaces under a def that takes self and
                // event. The result is added to the handler list that handlers later returns.
                handlers.add(new ViewTranslator.Handler(function,
                    "def " + function + "(self, event):\n" + JythonFixer.indent(fixed.stripTrailing(), "    ") + "\n"));
                return WireJson.object().put("type", "script")
                    .put("scriptId", context.handlerLibrary(viewPath).toString()).put("function", function);
            }
            case "nav" -> {
                String view = config.path("view").asText(null);
                // asText(null) yields null for an absent view, so a missing target and an
                // unimported target are both dropped.
                UUID id = view == null ? null : context.viewId(view);
                if (id == null) {
                    notes.drop(where, "only navigation to an imported view is migrated");
                    return null;
                }
                return WireJson.object().put("type", "navigate").put("viewId", id.toString());
            }
            default -> {
                notes.drop(where, "a " + handler.path("type").asText("") + " action has no SCADAOps equivalent");
                return null;
            }
        }
    }

    /** A function name for the handler library, unique within the view. */
    private String function(String base) {
        // Any character outside letters, digits and underscore becomes "_": the id "Btn-1" with
        // "onClick" gives "Btn_1_onClick".
        String name = base.replaceAll("[^A-Za-z0-9_]", "_");
        // The base always contains "_", so it is never empty. A name starting with a digit or
        // underscore gets a prefix, so "1x_onClick" becomes "on_1x_onClick".
        if (!Character.isLetter(name.charAt(0))) name = "on_" + name;
        String unique = name;
        // add returns false for a taken name, so a second "Btn_1_onClick" becomes
        // "Btn_1_onClick_2", then "_3", and so on.
        for (int n = 2; !functions.add(unique); n++) unique = name + "_" + n;
        return unique;
    }
}
