/*
 * Declares the Omron FINS connector to the shared DriverConnector. It names the connection type it
 * serves, parses settings text and creates connections. It also lists the value kinds it accepts
 * and the area folders shown at the browse root. An address is checked by parsing it with
 * OmronAddress; the answer holds the canonical spelling and the kind of its type, so "dm100" comes
 * back as "D100". Browsing never contacts the device: every connection gets the same fixed folder
 * list.
 */
package com.rennerio.scadaops.omron;

import com.rennerio.scadaops.driver.DriverConnector;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Clock;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Omron FINS connector: word memory moved by FINS memory-area commands, with unit identity from the
 * CPU Unit Data Read service and typed writes.
 *
 * <p>Addressing follows the FINS area names:
 *
 * <ul>
 *   <li>CIO area — {@code CIO10}, {@code CIO10.5}</li>
 *   <li>Work and Holding areas — {@code W20}, {@code H5:REAL}</li>
 *   <li>Auxiliary area — {@code A0} (A0..A447 are read-only)</li>
 *   <li>Data memory — {@code D100}, {@code D100.5}, {@code D20:STRING(10)}</li>
 *   <li>Extended memory — {@code E0_100} to {@code EC_n} for banks 0..C</li>
 * </ul>
 *
 * <p>Scalars take a {@code :TYPE} suffix (default INT, or BOOL with a {@code .bit}). The connection side
 * is the shared {@link DriverConnector}; this class declares the areas, the address check and the
 * supported value types.
 */
public final class OmronConnector extends DriverConnector<OmronSettings, OmronConnection> {

    /**
     * Built once and unmodifiable, so rootNodes can return the same instance to every caller.
     */
    private static final List<ConnectorProvider.Node> AREAS = List.of(
            folder("CIO", "Core I/O",
                   "CIO<word>[.<bit>]. Examples: CIO10 CIO10.0"),
            folder("W", "Work area",
                   "W<word>[.<bit>]. Examples: W20 W20.3"),
            folder("H", "Holding area",
                   "H<word>[.<bit>]. Examples: H5 H5:REAL"),
            folder("A", "Auxiliary area",
                   "A<word>[.<bit>]. A0..A447 are read-only"),
            folder("D", "Data memory",
                   "D<word>[.<bit>][:<type>]. Examples: D100 D100.5 D2:REAL"),
            folder("E", "Extended data memory",
                   "E<bank>_<word>. Examples: E0_100 E1_0:DINT"));

    /** Creates the connector with the system UTC clock. */
    public OmronConnector() {
        this(Clock.systemUTC());
    }

    OmronConnector(Clock clock) {
        super(clock);
    }

    private static ConnectorProvider.Node folder(String id, String name, String help) {
        // Every area node is a folder with the same null and two false flags; only id, name and
        // help differ.
        return new ConnectorProvider.Node(id, name, ConnectorProvider.NodeKind.FOLDER,
                                          null, false, false, help);
    }

    protected NamespacedId typeId() {
        return OmronModule.CONNECTION_TYPE;
    }

    protected String label() {
        return "Omron";
    }

    @Override
    protected OmronSettings parse(String body) {
        return OmronSettings.parse(body);
    }

    @Override
    protected OmronConnection create(UUID resourceId, Digest revisionDigest, OmronSettings settings) {
        return new OmronConnection(resourceId, revisionDigest, settings);
    }

    protected Set<TypedValue.Kind> types() {
        // Set.of builds a new unmodifiable set on each call.
        return Set.of(TypedValue.Kind.BOOLEAN, TypedValue.Kind.INT16, TypedValue.Kind.UINT16,
                      TypedValue.Kind.INT32, TypedValue.Kind.UINT32, TypedValue.Kind.INT64,
                      TypedValue.Kind.UINT64, TypedValue.Kind.FLOAT32, TypedValue.Kind.FLOAT64,
                      TypedValue.Kind.STRING);
    }

    @Override
    protected List<ConnectorProvider.Node> rootNodes(OmronConnection connection) {
        return AREAS;
    }

    @Override
    protected ConnectorProvider.AddressCheck check(String id, OmronConnection connection) {
        // Malformed text makes parse throw IllegalArgumentException, so no check result is built
        // for it; aliases and lower-case spellings come back canonical.
        OmronAddress address = OmronAddress.parse(id);
        return new ConnectorProvider.AddressCheck(id,
                new ConnectorProvider.Address(address.canonical(), PLACEHOLDER, address.type().kind()),
                null, null);
    }
}
