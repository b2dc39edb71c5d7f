/*
 * Builds the wire source object for one Ignition tag from its properties. The valueSource choice
 * selects a memory, OPC device, expression, reference, derived or query source. Each branch reads
 * properties through the TagContext and records drops, info, errors or refusals on the shared
 * Notes. A branch returns null when the tag cannot be imported. An instance lives for one map call
 * only. Connections resolve through the request's connection map or through type parameters, which
 * are added to the context's connectionParameters.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Maps the value source of an Ignition tag to its wire form. */
final class SourceMapper {

    /**
     * A tag path that names an OPC device ahead of an item path: {@code [Plc1]Latest Errors}.
     */
    private static final Pattern DEVICE = Pattern.compile("^(?:ns=\\d+;s=)?\\[([^\\]]+)](.+)$");

    /**
     * A device addressed through a parameter a type declares: {@code {Device}} ahead of the
     * item.
     */
    private static final Pattern DEVICE_PARAMETER = Pattern.compile("^(?:ns=\\d+;s=)?\\{(\\w+)}(.+)$");

    /** A source naming only a connection parameter, with no device and no item. */
    private static final Pattern PARAMETER_ONLY = Pattern.compile("^\\{(\\w+)}$");

    private final Props props;
    private final IgnitionDataTypes.DataType type;
    private final TagContext context;
    private final Notes notes;

    private SourceMapper(Props props, IgnitionDataTypes.DataType type, TagContext context,
                         Notes notes) {
        this.props = props;
        this.type = type;
        this.context = context;
        this.notes = notes;
    }

    static ObjectNode map(Props props, IgnitionDataTypes.DataType type, TagContext context,
                          Notes notes) {
        return new SourceMapper(props, type, context, notes).map();
    }

    private ObjectNode map() {
        // A tag with no valueSource is treated as a memory tag.
        String mode = props.choice("valueSource");
        if (mode == null) {
            mode = "memory";
        }
        return switch (mode) {
            case "memory" -> memory();
            case "opc" -> opc();
            case "expr" -> expression();
            case "reference" -> reference();
            case "derived" -> derived();
            case "db" -> query();
            // An unknown mode is refused, and the null result tells the caller there is no source.
            default -> {
                notes.refuse("valueSource", "the value source " + mode + " is not supported");
                yield null;
            }
        };
    }

    private ObjectNode source(String kind) {
        ObjectNode source = WireJson.object();
        source.put("kind", kind);
        return source;
    }

    private ObjectNode memory() {
        ObjectNode source = source("MEMORY");
        // A bound initial value is never evaluated; it becomes the null value, with a drop note.
        if (Props.binding(props.get("value"))) {
            notes.drop("value", "a bound initial value cannot be imported; the initial value is null");
            source.set("initial", IgnitionDataTypes.nullValue());
        } else {
            ObjectNode value = IgnitionDataTypes.value(type, props.get("value"));
            // A value that does not convert to the tag's type is not refused; the tag is imported
            // with a null initial value and a drop note.
            if (value == null) {
                notes.drop("value",
                        "the value does not convert to " + describe(type) + "; it is null");
                value = IgnitionDataTypes.nullValue();
            }
            source.set("initial", value);
        }
        // Every memory source is written as persistent, whatever the input says.
        source.put("persistent", true);
        return source;
    }

    private static String describe(IgnitionDataTypes.DataType type) {
        // For example, an array whose element type is INT32 is described as "ARRAY of INT32".
        return type.elementType() == null ? type.dataType() : "ARRAY of " + type.elementType();
    }

    private ObjectNode opc() {
        String server = context.text(props, "opcServer", notes, true);
        String item = context.text(props, "opcItemPath", notes, true);
        // A missing server is not refused here, because a device in the item path can still supply
        // the connection; the item path itself is required.
        if (item == null || item.isBlank()) {
            notes.refuse("opcItemPath", "an OPC tag needs an item path");
            return null;
        }
        Connection connection = connection(server, item);
        if (connection == null) {
            notes.refuse("opcServer", "neither the OPC server " + server
                    + " nor the device in the item path is mapped to a connection");
            return null;
        }
        // The limit applies to the address after any device prefix is removed, so [Plc1] followed
        // by a 1024-character item still passes.
        if (connection.address().length() > 1024) {
            notes.refuse("opcItemPath", "the item path is longer than 1024 characters");
            return null;
        }
        ObjectNode source = source("DEVICE");
        source.put("connectionId", connection.id());
        source.put("address", connection.address());
        return source;
    }

    /**
     * Where a leaf reads. {@code id} is the connection id in the wire document, a UUID for a
     * mapped connection or a {@code {Parameter}} for one a type declares; {@code address} is
     * the item address on it.
     */
    private record Connection(String id, String address) {
    }

    private Connection connection(String server, String item) {
        // Resolution order: a device named in the item path, then a mapped server, then a server
        // that is a type parameter.
        Connection device = device(item);
        if (device != null) {
            return device;
        }
        UUID mapped = server == null ? null : context.request.connections().get(server);
        if (mapped != null) {
            return new Connection(mapped.toString(), item);
        }
        // The server itself is a parameter of the type, the item carrying no device.
        Matcher parameter = server == null ? null : PARAMETER_ONLY.matcher(server);
        // Outside a type, a {Param} server does not resolve, and the tag is refused by the caller.
        if (parameter != null && parameter.matches() && context.inType()) {
            return parameterConnection(parameter.group(1), item);
        }
        return null;
    }

    /** A device named in the item path itself. */
    private Connection device(String item) {
        // A bracketed device first.
        Matcher literal = DEVICE.matcher(item);
        if (literal.matches()) {
            String device = literal.group(1);
            // The bracket may itself name a parameter of the type.
            Matcher parameter = PARAMETER_ONLY.matcher(device);
            // Inside a type, [{Device}]Speed gives the connection {Device} with the address Speed.
            if (parameter.matches() && context.inType()) {
                return parameterConnection(parameter.group(1), literal.group(2));
            }
            // A bracketed device that is not mapped does not fail here; it falls through to the
            // device-parameter form below.
            UUID mapped = context.request.connections().get(device);
            if (mapped != null) {
                notes.info("device " + device + ": the address is the item path after [" + device + "]");
                return new Connection(mapped.toString(), literal.group(2));
            }
        }
        // Then a device given by a device parameter ahead of the item.
        Matcher bracketed = DEVICE_PARAMETER.matcher(item);
        // {Dev}Item is taken only when the context reports Dev as a device parameter; otherwise
        // the item has no device.
        if (bracketed.matches() && context.deviceParameter(bracketed.group(1))) {
            return parameterConnection(bracketed.group(1), bracketed.group(2));
        }
        return null;
    }

    /** A parameter-named connection: the address is the item path behind it, verbatim. */
    private Connection parameterConnection(String parameter, String address) {
        // This is a side effect on the shared context: each parameter used as a connection is
        // recorded there.
        context.connectionParameters.add(parameter);
        return new Connection("{" + parameter + "}", address);
    }

    private ObjectNode expression() {
        String scripting = context.text(props, "expression", notes, true);
        // With no expression text there is nothing to translate, so the tag is refused.
        if (scripting == null) {
            notes.refuse("expression", "an expression tag needs an expression");
            return null;
        }
        String expression = IgnitionExpressions.translate("expression", scripting,
                IgnitionExpressions.Mode.TAG, context.parameterNames(),
                context.references(), notes);
        // A null translation means IgnitionExpressions has already recorded the problem on notes.
        if (expression == null) {
            return null;
        }
        ObjectNode source = source("EXPRESSION");
        source.put("expression", expression);
        source.put("execution", execution());
        return source;
    }

    private String execution() {
        String mode = props.choice("executionMode");
        // An absent mode or eventdriven gives EVENT_DRIVEN; fixedrate and taggrouprate both give
        // FIXED_RATE.
        if (mode == null || mode.equals("eventdriven")) {
            return "EVENT_DRIVEN";
        }
        // A fixed rate given on the tag is dropped with a note, because the result runs at the tag
        // group's rate.
        if (mode.equals("fixedrate") && props.has("executionRate")) {
            notes.drop("executionRate", "a fixed rate runs at the tag group's rate");
        }
        if (mode.equals("fixedrate") || mode.equals("taggrouprate")) {
            return "FIXED_RATE";
        }
        // An unknown execution mode is not refused; it is noted as dropped and falls back to event
        // driven.
        notes.drop("executionMode", "the execution mode " + mode + " is not known; event driven");
        return "EVENT_DRIVEN";
    }

    private ObjectNode reference() {
        ObjectNode source = source("REFERENCE");
        // A reference succeeds with either a targetId for a resolved tag or a targetPath for a
        // relative path inside a type.
        return link(source, "targetId", "targetPath") ? source : null;
    }

    /** A derived tag reads from another and derives in both directions. */
    private ObjectNode derived() {
        ObjectNode source = source("DERIVED");
        if (!link(source, "sourceId", "sourcePath")) {
            return null;
        }
        String read = derivedExpression("deriveExpressionGetter", IgnitionExpressions.Mode.DERIVED_READ);
        if (read == null) {
            // Refuse unless the translation already did.
            if (!notes.refused()) {
                notes.refuse("deriveExpressionGetter", "a read expression is needed");
            }
            return null;
        }
        source.put("read", read);
        // A setter is optional, but one that fails to translate makes the whole derived source
        // null.
        if (props.has("deriveExpressionSetter")) {
            String write = derivedExpression("deriveExpressionSetter", IgnitionExpressions.Mode.DERIVED_WRITE);
            if (write == null) {
                return null;
            }
            source.put("write", write);
        }
        return source;
    }

    private String derivedExpression(String path, IgnitionExpressions.Mode mode) {
        String scripting = context.text(props, path, notes, true);
        if (scripting == null) {
            return null;
        }
        return IgnitionExpressions.translate(path, scripting, mode,
                context.parameterNames(), context.references(), notes);
    }

    /**
     * Point at the tag the path names, inside the import or already in the target.
     *
     * <p>A path that resolves nowhere is an error; a path carrying a template is refused.
     */
    private boolean link(ObjectNode source, String idName, String pathName) {
        // Reference and derived tags both read sourceTagPath; idName and pathName only choose the
        // keys written to the source.
        String path = context.text(props, "sourceTagPath", notes, false);
        if (path == null || path.isBlank()) {
            if (!notes.refused()) {
                notes.refuse("sourceTagPath", "a source tag path is needed");
            }
            return false;
        }
        // Any brace refuses the path; for example, {Base}/Speed is rejected before parsing.
        if (path.indexOf('{') >= 0) {
            notes.refuse("sourceTagPath", "a source path with a template cannot be imported");
            return false;
        }
        IgnitionPaths.TagPath full = IgnitionPaths.parse(path);
        String blocked = TagContext.pathProblem(full);
        if (blocked != null) {
            notes.refuse("sourceTagPath", path + ": " + blocked);
            return false;
        }
        // Inside a type, a folder-relative path stays a relative path.
        if (context.inType() && full.anchor() == IgnitionPaths.Anchor.FOLDER) {
            // Inside a type, a folder-anchored path is written under pathName as a relative path
            // and is not resolved now.
            source.put(pathName, IgnitionPaths.relative(full));
            return true;
        }
        // Any other path is resolved against the import and the target provider, relative to the
        // current folder.
        PathResolver.Resolved resolved = context.resolver.signal(full, context.folder());
        if (resolved == null) {
            // Unlike a refusal, a path that resolves nowhere is recorded as an error.
            notes.error("sourceTagPath", path + " resolves neither within the import nor in the target provider");
            return false;
        }
        source.put(idName, resolved.signal().toString());
        return true;
    }

    private ObjectNode query() {
        String sql = context.text(props, "query", notes, false);
        String datasource = context.text(props, "datasource", notes, false);
        String queryType = props.choice("queryType");
        // An absent queryType, select and autodetect are accepted; any other type is refused.
        if (queryType != null && !queryType.equals("select") && !queryType.equals("autodetect")) {
            notes.refuse("queryType", "only SELECT queries can become query tags");
            return null;
        }
        // Missing SQL finds no match and is refused with the same message as SQL that matches no
        // query.
        IgnitionTarget.Query match = sql == null ? null : namedQuery(sql, datasource);
        if (match == null) {
            notes.refuse("query", "no gateway named query has this SQL"
                    + (datasource == null ? "" : " on " + datasource));
            return null;
        }
        notes.info("query: runs the named query " + match.name());
        ObjectNode source = source("QUERY");
        source.put("queryId", match.id().toString());
        return source;
    }

    private IgnitionTarget.Query namedQuery(String sql, String datasource) {
        String wanted = normalize(sql);
        // The first candidate in the target's order whose normalized SQL matches wins.
        for (IgnitionTarget.Query candidate : context.target.queries()) {
            if (!normalize(candidate.sql()).equals(wanted)) {
                continue;
            }
            // With no datasource on the tag, any datasource matches. Otherwise the match ignores
            // case, and a null candidate datasource is compared as the text "null".
            if (datasource != null && !datasource.equalsIgnoreCase(String.valueOf(candidate.datasource()))) {
                continue;
            }
            return candidate;
        }
        return null;
    }

    private static String normalize(String sql) {
        // For example, "SELECT *\n FROM t ;" trims and collapses to "SELECT * FROM t ;" and
        // lowercases to "select * from t ;". Removing the one trailing semicolon and trimming then
        // gives "select * from t".
        String trimmed = sql.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        return trimmed.endsWith(";") ? trimmed.substring(0, trimmed.length() - 1).trim() : trimmed;
    }
}
