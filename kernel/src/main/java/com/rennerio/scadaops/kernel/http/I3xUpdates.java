/*
 * Turns an I3X update body into one plan per item, submits every accepted command together, and
 * answers with one outcome per item in request order. The update method drives the flow. First,
 * updates checks the body's shape and size. Then plan resolves each elementId in the view, splits
 * a signal or composite value into member tags, checks writability for value writes and converts
 * each member into a Commands.Request; a refused item keeps its Problem and holds no requests.
 * Next, submit flattens all requests and maps each one to the command it became. Finally, answer
 * looks each plan's requests up in that map to pick success, a 202 pending answer or the first
 * failing command's status.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CommandStore;
import com.rennerio.scadaops.kernel.Commands;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/** The update operations. They are plans before they are writes: every item is
 *  checked and turned into commands before any command is submitted. */
final class I3xUpdates
{
    /**
     * Supplies the command service, the settings and the signal descriptions that the operations
     * below consult.
     */
    private final I3xServer.Host host;

    I3xUpdates(I3xServer.Host host)
    {
        this.host = host;
    }

    /** One item: the commands it became, or the problem that refused it before
     *  anything was sent. */
    private record Plan(String elementId, I3xWire.Problem problem, List<Commands.Request> requests)
    {
    }

    /** Parses, plans, submits the accepted items in chunks, then answers in request
     *  order. */
    ObjectNode update(I3xServer.Request request, I3xAddressSpace.View view, JsonNode body,
        CommandStore.Kind kind)
    {
        // A null command service means the server takes no writes, so the whole request fails with
        // 501 before the body is examined.
        var commands = host.commands();
        if (commands == null) {
            throw new I3xWire.Problem(501, "Updates are not offered by this server");
        }
        // A malformed body throws here, refusing the whole request rather than a single item.
        var updates = updates(body);

        // Every update gets exactly one plan, accepted or refused, so answer can walk them in
        // request order.
        var plans = new ArrayList<Plan>();
        for (var update: updates) {
            plans.add(plan(request, view, update, kind));
        }

        // Nothing is submitted until every item is planned, so the checks on all items finish
        // before any command leaves.
        var results = submit(commands, request.invocation(), plans);

        // A refused item or one waiting for approval both go through fail, so either one makes the
        // bulk's overall success false.
        var bulk = new I3xWire.Bulk("elementId");
        for (var plan: plans) {
            answer(bulk, plan, results);
        }
        return bulk.json();
    }

    private List<JsonNode> updates(JsonNode body)
    {
        // A missing or non-object body refuses the whole request with 400.
        if (body == null || !body.isObject()) {
            throw I3xWire.badRequest("A JSON object body required");
        }
        var list = body.path("updates");
        if (!list.isArray() || list.isEmpty()) {
            throw I3xWire.badRequest("updates must be a non-empty array");
        }
        // The limit counts items, not the commands they expand into. With a maxResults of 100, 100
        // updates pass and 101 are refused, even if one item names many members.
        var max = host.settings().maxResults();
        if (list.size() > max) {
            throw I3xWire.badRequest("updates holds more than " + max + " items");
        }
        var out = new ArrayList<JsonNode>();
        list.forEach(out::add);
        return out;
    }

    /** Everything about one item that can be refused before a command exists.  */
    private Plan plan(I3xServer.Request request, I3xAddressSpace.View view,
        JsonNode update, CommandStore.Kind kind)
    {
        // A missing or non-string elementId gives null; that item is refused under an empty id
        // because there is no string to echo back.
        var id = update.path("elementId").isTextual()
            ? update.path("elementId").textValue() : null;
        if (id == null) {
            return refused("", I3xWire.badRequest("elementId must be a string"));
        }
        // Any Problem from lookup through request building refuses only this item; the other items
        // go on being planned.
        try {
            var node = view.find(id);
            if (node == null) {
                throw I3xWire.notFound("Element not found: " + id);
            }

            // The check uses has, so an explicit JSON null value passes here and is decided later
            // by typed's nullable rule.
            var vqt = update.path("value");
            if (!vqt.isObject() || !vqt.has("value")) {
                throw I3xWire.badRequest("value must be a VQT object with a value");
            }

            var members = members(node, vqt.get("value"));
            // Only value writes are checked against the descriptors here; history writes skip this
            // check.
            if (kind == CommandStore.Kind.VALUE) {
                writable(request.invocation(), members.keySet());
            }
            // The current-value reader is handed on unevaluated, so a signal read happens only for
            // members whose type is composite.
            return new Plan(id, null, requests(members, vqt, kind, current(request)));
        } catch (I3xWire.Problem problem) {
            return refused(id, problem);
        }
    }

    private static Plan refused(String id, I3xWire.Problem problem)
    {
        return new Plan(id, problem, List.of());
    }

    /** The value the addressed element takes, split into the members it writes.
     *  A composite has no value of its own. */
    private static Map<I3xAddressSpace.Node, JsonNode> members(I3xAddressSpace.Node node, JsonNode value)
    {
        // An element with a signal is written as a single member, whatever the JSON shape of the
        // value.
        if (node.signal() != null) {
            return Map.of(node, value);
        }
        // An element with neither a signal nor a composite nature is refused with 400.
        if (!node.composite()) {
            throw I3xWire.badRequest(node.elementId + " has no value that can be written");
        }
        if (value == null || !value.isObject()) {
            throw I3xWire.badRequest("The value of " + node.elementId + " must be an object of members");
        }

        // Keys each tag by its path relative to the composite, so the nested JSON {"a":{"b":1}}
        // reaches the tag at "a/b".
        var tags = new HashMap<String, I3xAddressSpace.Node>();
        for (var tag: node.tags()) {
            tags.put(tag.relativePath(node), tag);
        }
        // Insertion order follows the JSON fields, and it becomes the order of this item's
        // commands.
        var out = new LinkedHashMap<I3xAddressSpace.Node, JsonNode>();
        leaves(value, "", tags, out);
        // An empty object, or one holding only empty nested objects, names no member and is
        // refused.
        if (out.isEmpty()) {
            throw I3xWire.badRequest("The value names no member of " + node.elementId);
        }
        return out;
    }

    private static void leaves(JsonNode value, String prefix,
        Map<String, I3xAddressSpace.Node> tags, Map<I3xAddressSpace.Node, JsonNode> out)
    {
        for (var field: value.properties()) {
            // Top-level fields carry no leading separator; deeper fields join their parents with
            // "/".
            var path = prefix.isEmpty() ? field.getKey() : prefix + "/" + field.getKey();
            var tag = tags.get(path);
            // A matching tag takes the whole JSON value at that path, even an object, so the code
            // never descends beneath a tag.
            if (tag != null) {
                out.put(tag, field.getValue());
            } else if (field.getValue().isObject()) {
                leaves(field.getValue(), path, tags, out);
            } else {
                throw I3xWire.badRequest("Unknown member: " + path);
            }
        }
    }

    /** Every member must be permitted before any member is written: a composite is
     *  one element to the caller, never something a write lands in part of. */
    private void writable(Invocation invocation, Set<I3xAddressSpace.Node> tags)
    {
        // Gathers every member's signal so that all of them are described in one call.
        var signals = new ArrayList<UUID>();
        for (var tag: tags) {
            signals.add(tag.signal());
        }
        // The first read-only descriptor refuses the whole item with 403 naming its path, so no
        // member of it is written.
        for (var descriptor: host.describe(invocation, signals)) {
            if (!descriptor.writable()) {
                throw new I3xWire.Problem(403, descriptor.path() + " is read-only");
            }
        }
    }

    /** A current value is read only when an untyped value cannot name it: an array
     *  or a struct has no single type identifier. One point is read, and only for a
     *  composite value. */
    private static Function<I3xAddressSpace.Node, JsonNode> current(I3xServer.Request request)
    {
        return tag -> {
            // Members with no data type, or a type that is not composite, get null, and typed then
            // builds their value from the sent JSON alone.
            if (tag.dataType == null || !PlainValues.composite(tag.dataType)) {
                return null;
            }
            // Reads just this one signal through the request's reader; an empty result gives null
            // and no current value.
            var read = request.reader().read(List.of(tag.signal()));
            if (read.isEmpty()) {
                return null;
            }
            var typed = WireJson.object();
            // A read with no type is labelled "MISSING".
            typed.put("type", read.getFirst().path("type").asText("MISSING"));
            typed.set("value", read.getFirst().path("value"));
            return typed;
        };
    }

    /** The commands the members turn into. A history write carries the item's
     *  timestamp and quality, and takes a null value when the quality is not good. */
    private static List<Commands.Request> requests(Map<I3xAddressSpace.Node, JsonNode> members,
        JsonNode vqt, CommandStore.Kind kind, Function<I3xAddressSpace.Node, JsonNode> current)
    {
        // A history item's timestamp and quality are parsed once and shared by all of its members.
        // For value writes they stay null and are never parsed, so a value write ignores a bad
        // timestamp.
        var sampled = kind == CommandStore.Kind.HISTORY ? timestamp(vqt) : null;
        var quality = kind == CommandStore.Kind.HISTORY ? quality(vqt) : null;
        var out = new ArrayList<Commands.Request>();
        for (var member: members.entrySet()) {
            var tag = member.getKey();
            // A value write never accepts a null value.
            if (kind == CommandStore.Kind.VALUE) {
                out.add(Commands.Request.value(tag.signal(),
                    typed(tag, member.getValue(), false, current)));
            } else {
                // A null value is allowed only when the quality is not GOOD. A history item with
                // quality "Bad" and a null value becomes a NULL typed value, while the same item
                // with "Good" is refused.
                out.add(Commands.Request.history(tag.signal(),
                    typed(tag, member.getValue(), quality != Quality.Severity.GOOD, current),
                    sampled, quality));
            }
        }
        return out;
    }

    private static Instant timestamp(JsonNode vqt)
    {
        var text = vqt.path("timestamp");
        if (!text.isTextual()) {
            throw I3xWire.badRequest("A history update needs value.timestamp");
        }
        try {
            // The text needs an offset, such as Z or +01:00, because a local time without one
            // fails to parse and gives 400.
            return OffsetDateTime.parse(text.textValue()).toInstant();
        } catch (DateTimeParseException ex) {
            throw I3xWire.badRequest("value.timestamp must be an RFC 3339 timestamp");
        }
    }

    static Quality.Severity quality(JsonNode vqt)
    {
        var text = vqt.path("quality");
        // An absent or JSON null quality counts as GOOD.
        if (text.isMissingNode() || text.isNull()) {
            return Quality.Severity.GOOD;
        }
        // Matching is exact and case-sensitive; a non-string such as a number falls through to its
        // text and is refused by the default case.
        return switch (text.asText()) {
            case "Good", "GoodNoData" -> Quality.Severity.GOOD;
            case "Uncertain" -> Quality.Severity.UNCERTAIN;
            case "Bad" -> Quality.Severity.BAD;
            default -> throw I3xWire.badRequest("value.quality must be Good, Uncertain or Bad");
        };
    }

    /** A bare value becomes a typed one from the type the model gave the member.
     *  Arrays and structs are built with the help of the current value; untyped
     *  members cannot be written. */
    static TypedValue typed(I3xAddressSpace.Node tag, JsonNode value, boolean nullable)
    {
        // Uses no current value, so composite kinds are built from the sent value alone.
        return typed(tag, value, nullable, node -> null);
    }

    static TypedValue typed(I3xAddressSpace.Node tag, JsonNode value, boolean nullable,
        Function<I3xAddressSpace.Node, JsonNode> current)
    {
        var kind = tag.dataType;
        // Null is checked before the type, so a nullable null is accepted even for a member
        // without a usable type.
        if (value == null || value.isNull()) {
            if (nullable) {
                return new TypedValue(TypedValue.Kind.NULL, null);
            }
            throw I3xWire.badRequest("The value of " + tag.path + " must not be null");
        }
        // A member typed NULL or MISSING, or with no type, can never take a value.
        if (kind == null || kind == TypedValue.Kind.NULL || kind == TypedValue.Kind.MISSING) {
            throw I3xWire.badRequest("Values of " + tag.path + " cannot be written through I3X");
        }
        // Array and struct kinds are built by PlainValues with help from the current value; a
        // Failure is turned into a 400 for this item.
        if (PlainValues.composite(kind)) {
            try {
                return PlainValues.of(kind, value, current.apply(tag));
            } catch (Failure ex) {
                throw I3xWire.badRequest("The value of " + tag.path + ": " + ex.getMessage());
            }
        }
        // A scalar is wrapped as {"type": kind, "value": value} and parsed, so any value the
        // parser rejects for that kind becomes a 400 naming the kind.
        var typed = WireJson.object();
        typed.put("type", kind.name());
        typed.set("value", value);
        try {
            return WireJson.parseTyped(typed);
        } catch (Failure | IllegalArgumentException ex) {
            throw I3xWire.badRequest("The value of " + tag.path + " is not a " + kind);
        }
    }

    /** Commands are submitted in chunks of 256, each request mapped to the command
     *  it became. */
    private static Map<Commands.Request, CommandStore.Command> submit(Commands commands,
        Invocation invocation, List<Plan> plans)
    {
        // With 600 requests, the loop submits slices [0,256), [256,512) and [512,600) in that
        // order.
        int chunk = 256;

        var all = new ArrayList<Commands.Request>();
        for (var plan: plans) {
            all.addAll(plan.requests());
        }

        // Keyed by identity, so each request object finds its own command even when two requests
        // compare equal.
        var out = new IdentityHashMap<Commands.Request, CommandStore.Command>();
        for (int from = 0; from < all.size(); from += chunk) {
            var slice = all.subList(from, Math.min(all.size(), from + chunk));
            // The returned list is read by position, so entry n must belong to the slice's request
            // n.
            var submitted = commands.submit(invocation, CommandStore.Source.I3X,
                slice, null, null);
            for (int n = 0; n < slice.size(); n++) {
                out.put(slice.get(n), submitted.get(n).command());
            }
        }
        return out;
    }

    private static void answer(I3xWire.Bulk bulk, Plan plan,
        Map<Commands.Request, CommandStore.Command> results)
    {
        // A refused item reports its own Problem and has no commands to look up.
        if (plan.problem() != null) {
            bulk.fail(plan.elementId(), plan.problem());
            return;
        }

        var pending = new ArrayList<String>();
        // CONFIRMED and ACCEPTED count as done. The first command in any state other than
        // PENDING_APPROVAL ends the item with that command's failure, even if earlier commands are
        // still pending.
        for (var request: plan.requests()) {
            var command = results.get(request);
            switch (command.state()) {
                case CONFIRMED, ACCEPTED -> {}
                case PENDING_APPROVAL -> pending.add(command.id().toString());
                default -> {
                    bulk.fail(plan.elementId(), status(command), detail(command));
                    return;
                }
            }
        }

        // Pending command ids are joined into the message of a 202 answer, which still goes
        // through fail.
        if (pending.isEmpty()) {
            bulk.ok(plan.elementId(), null);
        } else {
            bulk.fail(plan.elementId(), 202, "Waiting for approval: command "
                + String.join(", ", pending));
        }
    }

    /** A command's outcome as the wire's status. */
    static int status(CommandStore.Command command)
    {
        // INDETERMINATE maps to 504 and FAILED to 502; any other state is mapped from the
        // command's code.
        return switch (command.state()) {
            case INDETERMINATE -> 504;
            case FAILED -> 502;
            default -> refusedStatus(command.code());
        };
    }

    private static int refusedStatus(String code)
    {
        // A missing code, or one not listed below, answers 400.
        if (code == null) {
            return 400;
        }
        return switch (code) {
            case "PERMISSION_DENIED", "READ_ONLY", "POLICY_DENIED",
                 "REQUESTER_DISABLED", "DENIED" -> 403;
            case "NOT_FOUND" -> 404;
            case "CONFLICT" -> 409;
            case "UNAVAILABLE", "FENCED" -> 503;
            default -> 400;
        };
    }

    private static String detail(CommandStore.Command command)
    {
        // With no message, state FAILED and no code, the text is "FAILED (command FAILED)"; with
        // message "x" and code "CONFLICT" it is "x (command FAILED, CONFLICT)".
        var message = command.message() == null ? command.state().name() : command.message();
        return message + " (command " + command.state()
            + (command.code() == null ? "" : ", " + command.code()) + ")";
    }

}
