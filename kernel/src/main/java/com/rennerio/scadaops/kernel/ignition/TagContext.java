/*
 * Holds the scope one tag or UDT member is translated in and answers the questions the mappers ask
 * about it: reading text and number properties that may carry bindings, checking {Name}
 * placeholders against the declared parameters, and resolving tag paths found in expressions. The
 * two factories fix the mode once. tag() sets an owner folder and leaves parameters null, while
 * type() sets parameters and leaves the folder null. inType() reads that null to choose every
 * later branch. Problems are reported through Notes rather than exceptions, so callers get null or
 * a refused Ref and carry on.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// The scope a tag or UDT member is translated in: the request, the target namespace and either
/// the folder of a standalone tag or the parameters of a UDT definition.
final class TagContext {
    /**
     * Compared against the lower-cased provider, so [System] and [CLIENT] are refused as well.
     */
    private static final Set<String> OTHER_PROVIDERS = Set.of("system", "client");
    /**
     * Captures the text between one pair of braces with no brace inside; in "{Area}/{Motor}_Speed"
     * it finds Area, then Motor.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\{([^{}]+)}");

    final IgnitionImportRequest request;
    final IgnitionTarget.Namespace target;
    final PathResolver resolver;
    /// Null when the member lives in a UDT type definition.
    final List<String> ownerFolder;
    /// Null when the member is not in a UDT type definition.
    final Set<String> parameters;
    private final Map<String, String> defaults;
    /**
     * Starts empty, stays mutable and keeps insertion order; nothing in this class adds to it.
     */
    final Set<String> connectionParameters = new LinkedHashSet<>();

    private TagContext(IgnitionImportRequest request,
                       IgnitionTarget.Namespace target,
                       PathResolver resolver,
                       List<String> ownerFolder,
                       Set<String> parameters,
                       Map<String, String> defaults) {
        this.request = request;
        this.target = target;
        this.resolver = resolver;
        this.ownerFolder = ownerFolder;
        this.parameters = parameters;
        this.defaults = defaults;
    }

    static TagContext tag(IgnitionImportRequest request,
                          IgnitionTarget.Namespace target,
                          PathResolver resolver,
                          List<String> folder) {
        // The folder is copied, so later changes to the caller's list do not move this tag; a null
        // parameter set marks the standalone mode and defaults stay empty.
        return new TagContext(request, target, resolver, List.copyOf(folder), null, Map.of());
    }

    static TagContext type(IgnitionImportRequest request,
                           IgnitionTarget.Namespace target,
                           PathResolver resolver,
                           Map<String, String> defaults) {
        // InstanceName is built in and always available as a parameter
        var names = new LinkedHashSet<>(defaults.keySet());
        names.add("InstanceName");
        // Map.copyOf rejects null keys and values, so every default must be present; InstanceName
        // is among the names but not in defaults unless the caller supplied it.
        return new TagContext(request, target, resolver, null, names, Map.copyOf(defaults));
    }

    boolean inType() {
        return parameters != null;
    }

    /// The names a template may reference. {InstanceName} is built in.
    Set<String> parameterNames() {
        return parameters == null ? Set.of() : parameters;
    }

    /// Whether the default value of the named parameter is wrapped in square brackets.
    boolean deviceParameter(String name) {
        String value = defaults.get(name);
        // A default of "[PLC1]" counts and "PLC1" does not; a standalone tag has no defaults, so
        // this is always false there.
        return value != null && value.startsWith("[") && value.endsWith("]");
    }

    /// Reads a text property that may be bound. A binding is only kept inside a type definition,
    /// when its bindType is parameter and [templated] allows a template; every placeholder in it
    /// must then be a parameter of the type.
    String text(Props props, String field, Notes notes, boolean templated) {
        JsonNode value = props.get(field);
        // An absent property is neither read nor noted.
        if (value.isMissingNode()) {
            return null;
        }
        if (!Props.binding(value)) {
            // An unbound object or array is not text and gives null without a note.
            return value.isValueNode() ? value.asText() : null;
        }
        String template = template(value);
        // This drops a binding outside a type, a non-parameter binding, one without binding text,
        // and any binding on a property the caller marks as not templated; bindingWhy picks the
        // matching reason.
        if (template == null || !templated) {
            notes.drop(field, bindingWhy(value, templated));
            return null;
        }
        // Every {Name} in the template must be a parameter of the type
        String unknown = unknownParameter(template);
        // With parameters Device and InstanceName, "{Device}/Status" is kept while
        // "{Device}/{Area}" is dropped naming Area.
        if (unknown != null) {
            notes.drop(field, "the binding names {" + unknown + "}, which is not a parameter of the type");
            return null;
        }
        return template;
    }

    /// Reads a number property. A bound number is always dropped.
    Double number(Props props, String field, Notes notes) {
        JsonNode value = props.get(field);
        if (Props.binding(value)) {
            // Passing false gives the "does not take a parameter" reason when a parameter binding
            // appears inside a type.
            notes.drop(field, bindingWhy(value, false));
            return null;
        }
        return Props.number(value);
    }

    /// The text of a parameter binding inside a type definition, or null.
    String template(JsonNode binding) {
        if (!inType()) {
            // Outside a type there are no parameters to bind
            return null;
        }
        // A missing bindType reads as empty and so never matches; the comparison ignores case.
        if (!binding.path("bindType").asText("").equalsIgnoreCase("parameter")) {
            return null;
        }
        // Null when the binding has no text.
        return binding.path("binding").asText(null);
    }

    private String bindingWhy(JsonNode binding, boolean templated) {
        // The checks follow the order in which text() decides, so the message names the first rule
        // that failed.
        String kind = binding.path("bindType").asText("unknown");
        if (!inType()) {
            return "a " + kind + " binding outside a UDT definition cannot be imported";
        }
        if (!kind.equalsIgnoreCase("parameter")) {
            return "a " + kind + " binding cannot be imported; only parameter bindings can";
        }
        return templated
                ? "the parameter binding is empty"
                : "SCADAOps does not take a parameter on this property";
    }

    /// The first {Name} not declared by this type, or null.
    String unknownParameter(String template) {
        Matcher matcher = PARAMETER.matcher(template);
        while (matcher.find()) {
            // The name is checked trimmed but returned as written, spaces included.
            if (!parameterNames().contains(matcher.group(1).trim())) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /// Why a tag path cannot be taken, or null.
    static String pathProblem(IgnitionPaths.TagPath path) {
        if (path == null) {
            return "it is not a tag path";
        }
        // The checks run null, then provider, then property, so the first problem found is the one
        // reported.
        if (OTHER_PROVIDERS.contains(path.provider().toLowerCase(Locale.ROOT))) {
            return "the [" + path.provider() + "] provider is not imported";
        }
        if (path.property() != null) {
            return "it reads the tag property " + path.property();
        }
        return null;
    }

    /// The reference resolver for expressions in this context.
    IgnitionExpressions.References references() {
        // The returned resolver calls back into this context, so this context's mode and resolver
        // decide every path.
        return this::reference;
    }

    /// Resolves one tag path in an expression against the target namespace.
    private IgnitionExpressions.Ref reference(String path, Notes notes) {
        // Any brace marks the path as templated, whether or not it forms a full placeholder.
        boolean templated = path.indexOf('{') >= 0;
        // A templated path is only taken inside a type, and only with declared parameters
        if (templated && (!inType() || unknownParameter(path) != null)) {
            return IgnitionExpressions.Ref.refused("a path with a template is only taken inside a UDT definition");
        }
        IgnitionPaths.TagPath parsed = IgnitionPaths.parse(path);
        String problem = pathProblem(parsed);
        if (problem != null) {
            return IgnitionExpressions.Ref.refused(problem);
        }
        // Folder-anchored paths keep their relative form; all others are turned into an absolute
        // reference through the resolver.
        if (parsed.anchor() == IgnitionPaths.Anchor.FOLDER) {
            return relative(parsed, templated, notes, path);
        }
        String absolute = resolver.absoluteReference(parsed);
        if (absolute == null) {
            return IgnitionExpressions.Ref.refused("it climbs above the provider root");
        }
        // A missing tag is only noted; templated paths are not checked
        if (!templated && !resolver.exists(parsed, List.of())) {
            notes.info("{" + path + "} resolves neither in the import nor in the target provider yet");
        }
        // The reference is returned even when the existence check failed, so an expression may
        // name a tag that does not exist yet.
        return IgnitionExpressions.Ref.of(absolute);
    }

    private IgnitionExpressions.Ref relative(IgnitionPaths.TagPath parsed, boolean templated, Notes notes, String path) {
        // Inside a type there is no owner folder to check the path against
        if (!inType() && !templated && !resolver.exists(parsed, ownerFolder)) {
            notes.info("{" + path + "} resolves neither in the import nor in the target provider yet");
        }
        // The relative form is returned whether or not the check ran.
        return IgnitionExpressions.Ref.of(IgnitionPaths.relative(parsed));
    }

    /// The folder relative paths of this tag resolve in; empty for a UDT member.
    List<String> folder() {
        // A standalone tag gets its copied, unmodifiable folder; a UDT member gets a new empty
        // list on each call.
        return ownerFolder == null ? new ArrayList<>() : ownerFolder;
    }

}
