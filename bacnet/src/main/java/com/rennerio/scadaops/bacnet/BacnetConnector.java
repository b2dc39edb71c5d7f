/*
 * Presents a BACnet device as a browsable tree and checks property addresses for the shared driver
 * framework. The DriverConnector base turns settings JSON into BacnetSettings through parse and
 * builds a BacnetConnection through create. It then calls rootNodes, children and check against
 * that connection. children routes on the parent node id string: the literal discover and objects
 * folders, or the discover:<low>-<high> and object:<type>:<instance> patterns. Each branch fetches
 * live data from the connection and cuts it to a single page. Object ids built by objects are
 * parsed again through OBJECT_NODE, so the two formats must be changed together.
 */
package com.rennerio.scadaops.bacnet;

import com.rennerio.scadaops.driver.DriverConnector;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BACnet/IP connector.
 *
 * <p>Browsable node tree:
 * <ul>
 * <li>{@code discover} — Who-Is sweep over the network, optionally limited to
 *     an instance range by {@code discover:<low>-<high>}; each answering
 *     device appears as {@code device:<instance>@<ip>:<port>} (routed devices
 *     append {@code /<network>/<mac-hex>}), carrying its address and vendor in
 *     the description,</li>
 * <li>{@code objects} — the target device's object list,</li>
 * <li>{@code object:<type>:<instance>} — that object's properties as
 *     variables.</li>
 * </ul>
 *
 * <p>Every variable node carries the canonical address of the property.
 */
public final class BacnetConnector extends DriverConnector<BacnetSettings, BacnetConnection> {

    /**
     * These two ids are returned as root nodes by rootNodes and compared literally in children, so
     * renaming one in only one place breaks browsing.
     */
    static final String DISCOVER = "discover";
    static final String OBJECTS = "objects";

    /**
     * The regex only limits each bound to seven digits so that Long.parseLong cannot fail. The
     * range check in children rejects values above the instance maximum or a reversed range.
     */
    private static final Pattern DISCOVER_RANGE = Pattern.compile(
            "^discover:([0-9]{1,7})-([0-9]{1,7})$");
    /**
     * Must accept every id that objects builds: a lower-case type name, then an instance of up to
     * seven digits, which always fits an int. Property node ids carry a /<property> suffix, so
     * they never match and fall through to NOT_FOUND.
     */
    private static final Pattern OBJECT_NODE = Pattern.compile(
            "^object:([a-z0-9-]+):([0-9]{1,7})$");
    /**
     * A continuation is the decimal offset of the next node in a listing; nine digits always fit
     * an int.
     */
    private static final Pattern CONTINUATION = Pattern.compile("^[0-9]{1,9}$");

    /**
     * Production instances use the system UTC clock; the package-private constructor below lets a
     * different clock be supplied.
     */
    public BacnetConnector() {
        this(Clock.systemUTC());
    }

    BacnetConnector(Clock clock) {
        super(clock);
    }

    protected NamespacedId typeId() {
        return BacnetModule.CONNECTION_TYPE;
    }

    protected String label() {
        return "BACnet";
    }

    @Override
    protected BacnetSettings parse(String bodyJson) {
        return BacnetSettings.parse(bodyJson);
    }

    @Override
    protected BacnetConnection create(UUID resourceId, Digest revision, BacnetSettings settings) {
        return new BacnetConnection(resourceId, revision, settings);
    }

    /**
     * These are the value kinds the framework may use for addresses on this connection type.
     */
    protected Set<TypedValue.Kind> types() {
        return Set.of(TypedValue.Kind.BOOLEAN, TypedValue.Kind.INT8, TypedValue.Kind.UINT8,
                TypedValue.Kind.INT16, TypedValue.Kind.UINT16,
                TypedValue.Kind.INT32, TypedValue.Kind.UINT32,
                TypedValue.Kind.INT64, TypedValue.Kind.UINT64,
                TypedValue.Kind.FLOAT32, TypedValue.Kind.FLOAT64, TypedValue.Kind.STRING);
    }

    @Override
    protected List<ConnectorProvider.Node> rootNodes(final BacnetConnection connection) {
        // The target device instance from settings is used here only for the folder label. The
        // properties method addresses every property to this same instance.
        final int device = connection.settings().deviceInstance();
        return List.of(
                new ConnectorProvider.Node(DISCOVER, "Devices on the network",
                        ConnectorProvider.NodeKind.FOLDER, null, true, false,
                        "Devices answering Who-Is; discover:<low>-<high> limits the instance range"),
                new ConnectorProvider.Node(OBJECTS, "Objects of device " + device,
                        ConnectorProvider.NodeKind.FOLDER, null, true, false,
                        "The object list of the target device"));
    }

    @Override
    protected ConnectorProvider.NodePage children(final BacnetConnection connection,
                                                  final String parentNodeId,
                                                  final String continuation,
                                                  final int limit) {
        // A continuation is the offset of the next node, as page hands it back; anything else is
        // unknown.
        if (continuation != null && !CONTINUATION.matcher(continuation).matches()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Unknown continuation");
        }
        final int offset = continuation == null ? 0 : Integer.parseInt(continuation);
        if (DISCOVER.equals(parentNodeId)) {
            return page(devices(connection, null, null), offset, limit);
        }
        // For example, discover:100-4000 sweeps instances 100 to 4000, while discover:4000-100 or
        // an upper bound of 4194304 fails with INVALID_CONFIGURATION.
        final Matcher range = DISCOVER_RANGE.matcher(parentNodeId);
        if (range.matches()) {
            long low = Long.parseLong(range.group(1));
            long high = Long.parseLong(range.group(2));
            // 4194303 is the largest BACnet object instance number
            if (low > high || high > 4194303L) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Bad instance range");
            }
            return page(devices(connection, low, high), offset, limit);
        }
        if (OBJECTS.equals(parentNodeId)) {
            return page(objects(connection), offset, limit);
        }
        final Matcher object = OBJECT_NODE.matcher(parentNodeId);
        if (object.matches()) {
            // BacnetObjects.type maps the type name back to its number, the reverse of the
            // typeName call in objects.
            final BacnetValue.ObjectId id = new BacnetValue.ObjectId(
                    BacnetObjects.type(object.group(1)), Integer.parseInt(object.group(2)));
            return page(properties(connection, id), offset, limit);
        }
        // Any other id ends up here, including device: nodes and property nodes.
        throw new Failure(Failure.Code.NOT_FOUND, "Unknown node");
    }

    private static ConnectorProvider.NodePage page(final List<ConnectorProvider.Node> nodes,
                                                   final int offset, final int limit) {
        // For example, 30 objects with limit 10 yield the first 10 and a continuation of 10.
        final int from = Math.min(offset, nodes.size());
        final int to = (int) Math.min((long) from + limit, nodes.size());
        return new ConnectorProvider.NodePage(nodes.subList(from, to),
                to < nodes.size() ? Integer.toString(to) : null);
    }

    /**
     * Null bounds mean an unbounded Who-Is sweep; children passes both bounds or neither.
     */
    private static List<ConnectorProvider.Node> devices(final BacnetConnection connection,
                                                        final Long low, final Long high) {
        final List<ConnectorProvider.Node> nodes = new ArrayList<>();
        for (final BacnetServices.IAm iAm : connection.discover(low, high)) {
            final BacnetFrames.Route route = iAm.route();
            // The IP literal and port of the responding device, or for a forwarded frame the
            // originator that the BBMD reported.
            final String where = route.address().getAddress().getHostAddress()
                    + ":" + route.address().getPort();
            // For example, device 1234 at <host>:47808 behind network 5 with MAC {0x0A} becomes
            // device:1234@<host>:47808/5/0a.
            String id = "device:" + iAm.device().instance() + "@" + where;
            if (route.routed()) {
                id += "/" + route.network() + "/" + BacnetFrames.hex(route.mac());
            }
            // Route.toString adds the network and MAC only for routed devices, so the description
            // matches the id suffix.
            final String description = route + ", vendor " + iAm.vendorId()
                    + ", max APDU " + iAm.maxApdu();
            nodes.add(new ConnectorProvider.Node(id, "Device " + iAm.device().instance(),
                    ConnectorProvider.NodeKind.OBJECT, null, false, false, description));
        }
        return nodes;
    }

    private static List<ConnectorProvider.Node> objects(final BacnetConnection connection) {
        final List<ConnectorProvider.Node> nodes = new ArrayList<>();
        for (final Map.Entry<BacnetValue.ObjectId, String> entry
                : connection.objects().entrySet()) {
            final BacnetValue.ObjectId id = entry.getKey();
            // A null name falls back to the object id alone; a name of AHU-1 gives AHU-1 (<id>).
            final String name = entry.getValue() == null
                    ? id.toString() : entry.getValue() + " (" + id + ")";
            // The id is built from typeName and the instance so that OBJECT_NODE and
            // BacnetObjects.type in children can rebuild the same ObjectId.
            final String nodeId = "object:" + BacnetObjects.typeName(id.type())
                    + ":" + id.instance();
            nodes.add(new ConnectorProvider.Node(nodeId, name,
                    ConnectorProvider.NodeKind.OBJECT, null, true, false, id.toString()));
        }
        return nodes;
    }

    /** The property set surfaced for an object, per type. */
    static List<ConnectorProvider.Node> properties(final BacnetConnection connection,
                                                   final BacnetValue.ObjectId object) {
        // All properties are addressed to the configured device, whatever device the browsed
        // object id came from.
        final int device = connection.settings().deviceInstance();
        final List<ConnectorProvider.Node> nodes = new ArrayList<>();
        for (final int property : propertiesOf(object.type())) {
            final BacnetAddress addr = new BacnetAddress(device, object, property, null, null);
            // For example, instance 3 gives object:<type>:3/<property name>; these ids are leaves,
            // and children rejects them.
            final String nodeId = "object:" + BacnetObjects.typeName(object.type())
                    + ":" + object.instance() + "/" + BacnetObjects.propertyName(property);
            // out-of-service is always writable; present-value only where commandable or not a point
            final boolean writable = property == 81 || property == 85
                    && (BacnetObjects.isCommandable(object.type())
                    || !BacnetObjects.isPoint(object.type()));
            // The variable's address is the BacnetAddress canonical form and kind, the same form
            // check returns, so browsed and typed-in addresses agree.
            nodes.add(new ConnectorProvider.Node(nodeId,
                    BacnetObjects.propertyName(property),
                    ConnectorProvider.NodeKind.VARIABLE,
                    new ConnectorProvider.Address(addr.canonical(), PLACEHOLDER, addr.kind()),
                    false, writable, null));
        }
        return nodes;
    }

    /**
     * Device objects (type 8) get only the four identity properties and return early. Other types
     * get the five common properties plus extras by class. A type that is both analog and
     * commandable gets eight: 85, 111, 103, 81, 77, 117, 87, 104.
     */
    private static List<Integer> propertiesOf(final int type) {
        final List<Integer> out = new ArrayList<>();
        if (type == 8) { // device
            out.add(77);  // object-name
            out.add(121); // vendor-name
            out.add(70);  // model-name
            out.add(44);  // firmware-revision
            return out;
        }
        out.add(85);  // present-value
        out.add(111); // status-flags
        out.add(103); // reliability
        out.add(81);  // out-of-service
        out.add(77);  // object-name
        if (BacnetObjects.isAnalog(type)) {
            out.add(117); // units
        }
        if (BacnetObjects.isMultiState(type)) {
            out.add(74); // number-of-states
        }
        if (BacnetObjects.isCommandable(type)) {
            out.add(87);  // priority-array
            out.add(104); // relinquish-default
        }
        return out;
    }

    @Override
    protected ConnectorProvider.AddressCheck check(final String input,
                                                   final BacnetConnection connection) {
        // The configured device instance is passed next to the user input. Any failure from
        // BacnetAddress.parse propagates to the caller unchanged.
        final BacnetAddress addr = BacnetAddress.parse(input,
                connection.settings().deviceInstance());
        // The canonical form is handed back so the caller can store a normalised address instead
        // of the raw input.
        return new ConnectorProvider.AddressCheck(input,
                new ConnectorProvider.Address(addr.canonical(), PLACEHOLDER, addr.kind()),
                null, null);
    }
}
