/*
 * Adapts the shared driver connector to Logix controllers: it supplies the connection type,
 * settings parsing, connection creation and the value kinds it can type, then turns symbol lists
 * and structure templates into browse nodes. A root browse lists controller-scoped tags plus one
 * folder per program, a program folder lists that program's tags, and any other node id is parsed
 * as an address whose template is read to list one level of members. Paging is done here by
 * fetching the whole listing of a parent and slicing it by offset. Every controller call is a
 * future bounded by one 30-second timeout, and address checks turn failures into check results
 * rather than exceptions.
 */
package com.rennerio.scadaops.logix;

import com.rennerio.scadaops.driver.DriverConnector;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Allen-Bradley Logix discovery: browse the controller-scoped symbols, descend into structures,
 * and type addresses against the controller.
 */
public final class LogixConnector
        extends DriverConnector<LogixSettings, LogixConnection> {

    /** How long symbol lists, template reads and address checks may take. */
    private static final Duration BROWSE_TIMEOUT = Duration.ofSeconds(30);

    // Program-scoped tags are named "Program:<name>.<tag>".
    private static final String PROGRAM_PREFIX = "Program:";

    /**
     * Uses the UTC system clock; the package-private constructor below lets a caller supply
     * another clock.
     */
    public LogixConnector() {
        this(Clock.systemUTC());
    }

    LogixConnector(Clock clock) {
        super(clock);
    }

    protected NamespacedId typeId() {
        return LogixModule.CONNECTION_TYPE;
    }

    protected String label() {
        return "Logix";
    }

    @Override
    protected LogixSettings parse(String bodyJson) {
        return LogixSettings.parse(bodyJson);
    }

    @Override
    protected LogixConnection create(UUID resourceId, Digest revision, LogixSettings settings) {
        return new LogixConnection(resourceId, revision, settings);
    }

    /**
     * Value kinds this connector may report for an address: boolean, every signed and unsigned
     * integer width, both float widths, strings and arrays.
     */
    protected Set<TypedValue.Kind> types() {
        return Set.of(TypedValue.Kind.BOOLEAN, TypedValue.Kind.INT8, TypedValue.Kind.UINT8, TypedValue.Kind.INT16,
                TypedValue.Kind.UINT16, TypedValue.Kind.INT32, TypedValue.Kind.UINT32, TypedValue.Kind.INT64,
                TypedValue.Kind.UINT64, TypedValue.Kind.FLOAT32, TypedValue.Kind.FLOAT64, TypedValue.Kind.STRING,
                TypedValue.Kind.ARRAY);
    }

    @Override
    protected List<ConnectorProvider.Node> rootNodes(LogixConnection connection) {
        // The root is the unscoped symbol list, so a null program selects the controller-scoped
        // tags and the program folders.
        return nodes(connection, null);
    }

    /**
     * Fetches the full listing of the parent once and pages it here. The continuation is
     * {@code "<parent>|<offset>"}, with an empty parent for the root.
     */
    @Override
    public ConnectorProvider.NodePage browseNodes(
            Invocation invocation,
            UUID session,
            String parentNodeId,
            String continuation,
            int limit) {
        // Without a continuation the page starts at offset 0 of the requested parent; with one,
        // the parent and offset come from the cursor and parentNodeId is ignored. Splitting at the
        // last bar keeps a parent id that itself holds a bar intact, e.g. "Program:Main|50" gives
        // parent "Program:Main" and offset 50, and "|20" gives the root and offset 20.
        String parent = parentNodeId;
        int offset = 0;
        if (continuation != null) {
            int bar = continuation.lastIndexOf('|');
            if (bar < 0) {
                throw new Failure(Failure.Code.NOT_FOUND, "Unknown or expired continuation");
            }
            parent = bar == 0 ? null : continuation.substring(0, bar);
            try {
                offset = Integer.parseInt(continuation.substring(bar + 1));
            } catch (NumberFormatException e) {
                throw new Failure(Failure.Code.NOT_FOUND, "Unknown or expired continuation");
            }
        }
        // The base browse is asked for at most 10,000 nodes and no cursor of its own; every page
        // request repeats this fetch, so each slice is taken from a fresh listing.
        ConnectorProvider.NodePage all = super.browseNodes(invocation, session, parent, null, 10_000);
        List<ConnectorProvider.Node> nodes = all.nodes();
        // An offset equal to the size is allowed and yields an empty page; only a cursor past the
        // end is rejected.
        if (offset > nodes.size()) {
            throw new Failure(Failure.Code.NOT_FOUND, "Continuation out of range");
        }
        // Example: 120 nodes, offset 50, limit 50 gives end 100 and the next cursor
        // "<parent>|100"; the following page ends at 120 and returns no cursor.
        int end = Math.min(nodes.size(), offset + limit);
        // The cursor carries an offset into the listing, not the node ids it returned.
        String next = end < nodes.size() ? (parent == null ? "" : parent) + "|" + end : null;
        return new ConnectorProvider.NodePage(nodes.subList(offset, end), next);
    }

    @Override
    protected ConnectorProvider.NodePage children(LogixConnection connection, String parentNodeId, String continuation, int limit) {
        // The root is served by rootNodes, so a null parent here is reported as an unknown node.
        if (parentNodeId == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown node");
        }
        // The prefix test ignores case. "Program:Main" has no dot and lists the tags of program
        // Main, while "Program:Main.Motor" is expanded as a structure.
        boolean program = parentNodeId.regionMatches(true, 0, PROGRAM_PREFIX, 0, PROGRAM_PREFIX.length());
        // A bare "Program:Name" lists that program's tags; anything else is a structure to expand.
        List<ConnectorProvider.Node> nodes = program && parentNodeId.indexOf('.') < 0
                ? nodes(connection, parentNodeId.substring(PROGRAM_PREFIX.length()))
                : members(connection, parentNodeId);
        // Only the first limit nodes are returned and no continuation is produced; paging across
        // calls is handled by browseNodes.
        return new ConnectorProvider.NodePage(nodes.subList(0, Math.min(limit, nodes.size())), null);
    }

    /**
     * Waits up to BROWSE_TIMEOUT and maps each way the future can end to a Failure: timeout to
     * TIMEOUT, interruption to CANCELED with the interrupt flag restored, a Failure cause rethrown
     * as is, and any other cause to UNAVAILABLE naming what failed.
     */
    private static <T> T await(CompletableFuture<T> future, String what) {
        try {
            return future.get(BROWSE_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new Failure(Failure.Code.TIMEOUT, what + " timed out");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "Interrupted");
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Failure f) {
                throw f;
            }
            throw new Failure(Failure.Code.UNAVAILABLE, what + " failed");
        }
    }

    /** Top-level symbols when {@code program} is null, the named program's tags otherwise. */
    private List<ConnectorProvider.Node> nodes(LogixConnection connection, String program) {
        List<Cip.Symbol> symbols = await(connection.symbols(program), "Symbol list");
        // The programTags setting only decides whether program folders appear at the root; program
        // entries are skipped either way, so they never appear as plain tags.
        boolean programs = connection.settings().programTags();
        List<ConnectorProvider.Node> out = new ArrayList<>();
        for (Cip.Symbol symbol : symbols) {
            String name = symbol.name();
            if (program == null && name.regionMatches(true, 0, PROGRAM_PREFIX, 0, PROGRAM_PREFIX.length())) {
                if (programs) {
                    out.add(new ConnectorProvider.Node(name, name, ConnectorProvider.NodeKind.FOLDER, null,
                            true, false, "Program-scoped tags"));
                }
                continue;
            }
            // System-typed symbols and any remaining name containing a colon are dropped, so no
            // other prefixed scope is listed.
            if (LogixType.system(symbol.type()) || name.indexOf(':') >= 0) {
                continue;
            }
            // Program tags get ids in the "Program:<name>.<tag>" form so children and address
            // checks can resolve them again; tag Speed in program Main becomes
            // "Program:Main.Speed".
            String id = program == null ? name : PROGRAM_PREFIX + program + "." + name;
            out.add(symbolNode(id, name, symbol.type()));
        }
        return out;
    }

    /**
     * One tag, projected from its symbol type: BOOL arrays address their first bit, structures become
     * expandable objects, everything else a variable of its atomic type.
     */
    private static ConnectorProvider.Node symbolNode(String id, String name, int symbolType) {
        // A null atomic type means the symbol type names a structure rather than an atomic value.
        LogixType type = LogixType.ofSymbolType(symbolType);
        int dims = LogixType.dimensions(symbolType);
        // BOOL arrays are tested first so their default address is element 0 as a single bit.
        if (LogixType.boolArray(symbolType)) {
            return new ConnectorProvider.Node(id, name, ConnectorProvider.NodeKind.VARIABLE,
                    new ConnectorProvider.Address(id + "[0]", PLACEHOLDER, TypedValue.Kind.BOOLEAN), false, true,
                    "BOOL array; address a bit as " + id + "[i] or a range as " + id + "[i]{n}");
        }
        // The low 12 bits of the symbol type are shown as the template number in three hex digits;
        // for an array structure the member hint points at id[i].
        if (type == null) {
            return new ConnectorProvider.Node(id, name, ConnectorProvider.NodeKind.OBJECT, null, true, false,
                    String.format(Locale.ROOT, "Structure (template 0x%03X)%s; address its members as %s.<member>",
                            symbolType & 0xFFF, dims > 0 ? " array" : "", dims > 0 ? id + "[i]" : id));
        }
        // Arrays describe how to address an element or a range.
        String description = dims == 0 ? type.name()
                : type.name() + " array; address an element as " + id + "[i]"
                        + (dims > 1 ? " etc." : " or a range as " + id + "[i]{n}");
        // Atomic tags are addable leaves addressed by their id and typed by the LogixType's kind;
        // multi-dimensional arrays omit the range hint that one-dimensional arrays get.
        return new ConnectorProvider.Node(id, name, ConnectorProvider.NodeKind.VARIABLE,
                new ConnectorProvider.Address(id, PLACEHOLDER, type.kind()), false, true, description);
    }

    /** One level of a structure: reads its template and lists the visible members. */
    private List<ConnectorProvider.Node> members(LogixConnection connection, String parentNodeId) {
        LogixAddress parent;
        try {
            // Parent ids that are not valid addresses are reported as unknown nodes rather than
            // parse errors.
            parent = LogixAddress.parse(parentNodeId);
        } catch (IllegalArgumentException e) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown node");
        }
        if (parent.bit() >= 0 || parent.slice()) {
            // A bit or a range has no members.
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown node");
        }
        // The template read yields the structure's template, its array dimensions and the nested
        // templates looked up by template id.
        LogixConnection.Structure structure = await(connection.structure(parent), "Template read");
        // Member ids hang off the canonical id; an array parent lists the members of its first element.
        String prefix = parent.canonical();
        if (structure.dimensions() > 0) {
            // Example: a two-dimensional array Tank gives the prefix "Tank[0,0]", so member Level
            // becomes "Tank[0,0].Level".
            prefix += "[" + "0,".repeat(structure.dimensions() - 1) + "0]";
        }
        List<ConnectorProvider.Node> out = new ArrayList<>();
        for (LogixTemplate.Member member : structure.template().visible()) {
            // Only visible members are listed; the nested template is looked up by the member's
            // template id and used only when the member is itself a structure.
            out.add(memberNode(prefix + "." + member.name(), member, structure.nested().get(member.templateId())));
        }
        return out;
    }

    private static ConnectorProvider.Node memberNode(String id, LogixTemplate.Member member, LogixTemplate nested) {
        // Nested structures stay expandable objects; their layout is described, not expanded.
        String description = LogixTemplate.describe(member, member.structure() ? nested : null);
        if (member.structure()) {
            return new ConnectorProvider.Node(id, member.name(), ConnectorProvider.NodeKind.OBJECT, null, true, false, description);
        }
        LogixType type = member.elementType();
        if (type == null) {
            // Members without an atomic type are shown but cannot be added.
            return new ConnectorProvider.Node(id, member.name(), ConnectorProvider.NodeKind.OBJECT, null, false, false, description);
        }
        // BOOL array members default to their element 0 bit, like top-level BOOL arrays; other
        // arrays keep the bare id as their address.
        boolean bitArray = member.array() && type == LogixType.BOOL;
        String address = bitArray ? id + "[0]" : id;
        if (member.array()) {
            description += "; address an element as " + id + "[i]";
        }
        return new ConnectorProvider.Node(id, member.name(), ConnectorProvider.NodeKind.VARIABLE,
                new ConnectorProvider.Address(address, PLACEHOLDER, type.kind()), false, true, description);
    }

    @Override
    protected ConnectorProvider.AddressCheck check(String input, LogixConnection connection) {
        // Parse errors here propagate to the caller, unlike in members, where they become
        // NOT_FOUND.
        LogixAddress address = LogixAddress.parse(input);
        return verify(connection, input, address);
    }

    /**
     * Unlike await, this turns every outcome into an AddressCheck, so one bad address yields a
     * result instead of an exception. A Failure cause keeps its own code and message; any other
     * cause becomes UNAVAILABLE with "Read failed".
     */
    private ConnectorProvider.AddressCheck verify(LogixConnection connection, String text, LogixAddress address) {
        LogixConnection.Check check;
        try {
            check = connection.check(address).get(BROWSE_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            Failure f = e.getCause() instanceof Failure failure ? failure : null;
            return new ConnectorProvider.AddressCheck(text, null, f == null ? Failure.Code.UNAVAILABLE : f.code(),
                    f == null ? "Read failed" : f.getMessage());
        } catch (TimeoutException e) {
            return new ConnectorProvider.AddressCheck(text, null, Failure.Code.TIMEOUT, "Controller did not answer");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ConnectorProvider.AddressCheck(text, null, Failure.Code.CANCELED, "Interrupted");
        }
        // The address is still accepted in canonical form, with FLOAT64 as its kind and no error
        // code, only a message.
        if (check == null) {
            // Controller unreachable: keep the address, leave the type unverified.
            return new ConnectorProvider.AddressCheck(text, new ConnectorProvider.Address(address.canonical(),
                    PLACEHOLDER, TypedValue.Kind.FLOAT64), null, "Type not verified: the controller is unreachable");
        }
        // A controller-side error rejects the address with the code and message the check reports.
        if (check.error() != null) {
            return new ConnectorProvider.AddressCheck(text, null, check.error(), check.message());
        }
        // On success the canonical address is returned with the kind the controller reported, so
        // different spellings of one tag resolve to the same address.
        return new ConnectorProvider.AddressCheck(text,
                new ConnectorProvider.Address(address.canonical(), PLACEHOLDER, check.kind()), null, null);
    }
}
