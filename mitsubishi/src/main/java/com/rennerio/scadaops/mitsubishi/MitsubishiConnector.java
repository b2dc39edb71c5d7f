/*
 * Adapts the generic DriverConnector to MC protocol connections. It turns a settings body into
 * MitsubishiSettings and builds one MitsubishiConnection for each resource id and revision. It
 * also declares which value kinds tags may have and answers browse and address-check requests.
 * Browsing is static, and address checks depend only on McAddress parsing of the input text.
 */
package com.rennerio.scadaops.mitsubishi;

import com.rennerio.scadaops.driver.DriverConnector;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.time.Clock;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Connection type {@code com.rennerio.scadaops.mitsubishi/connection}. */
public final class MitsubishiConnector
        extends DriverConnector<MitsubishiSettings, MitsubishiConnection> {

    /** Device folders shown at the browse root. */
    private static final List<ConnectorProvider.Node> DEVICES = List.of(
            folder("X", "Inputs (X)", "Hexadecimal numbers. Examples: X0 X1F"),
            folder("Y", "Outputs (Y)", "Hexadecimal numbers. Examples: Y0 Y10"),
            folder("M", "Internal relays (M)", "Examples: M10 M0:INT"),
            folder("L", "Latch relays (L)", "Examples: L0"),
            folder("B", "Link relays (B)", "Hexadecimal numbers. Examples: B0 B1A"),
            folder("SM", "Special relays (SM)", "Examples: SM400"),
            folder("D", "Data registers (D)",
                    "Examples: D100 D100.3 D2:REAL D20:STRING(10)"),
            folder("W", "Link registers (W)", "Hexadecimal numbers. Examples: W10 W1A:DINT"),
            folder("R", "File registers (R)", "Examples: R0"),
            folder("ZR", "File registers (ZR)", "Examples: ZR100"),
            folder("SD", "Special registers (SD)", "Examples: SD0"),
            folder("TN", "Timer current values (TN)", "Examples: TN0 (T0 is accepted)"),
            folder("CN", "Counter current values (CN)", "Examples: CN0 (C0 is accepted)"));

    /** Production constructor using the system UTC clock. */
    public MitsubishiConnector() {
        this(Clock.systemUTC());
    }

    /**
     * Package-private so code in this package can supply its own clock; the public constructor
     * always passes the system UTC clock.
     */
    MitsubishiConnector(Clock clock) {
        super(clock);
    }

    private static ConnectorProvider.Node folder(
            String id, String name, String description) {
        // Every root entry is a FOLDER node whose id is the device prefix, such as "D", with the
        // address argument left null and both flags false.
        return new ConnectorProvider.Node(id, name,
                ConnectorProvider.NodeKind.FOLDER, null, false, false, description);
    }

    protected NamespacedId typeId() {
        return MitsubishiModule.CONNECTION_TYPE;
    }

    protected String label() {
        return "Mitsubishi";
    }

    @Override
    protected MitsubishiSettings parse(String bodyJson) {
        return MitsubishiSettings.parse(bodyJson);
    }

    @Override
    protected MitsubishiConnection create(
            UUID resourceId, Digest revision, MitsubishiSettings settings) {
        return new MitsubishiConnection(resourceId, revision, settings);
    }

    /**
     * Tags may use booleans, signed and unsigned 16-, 32- and 64-bit integers, 32- and 64-bit
     * floats and strings; no 8-bit kinds are offered.
     */
    protected Set<TypedValue.Kind> types() {
        return Set.of(TypedValue.Kind.BOOLEAN, TypedValue.Kind.INT16, TypedValue.Kind.UINT16,
                TypedValue.Kind.INT32, TypedValue.Kind.UINT32, TypedValue.Kind.INT64, TypedValue.Kind.UINT64,
                TypedValue.Kind.FLOAT32, TypedValue.Kind.FLOAT64, TypedValue.Kind.STRING);
    }

    @Override
    protected List<ConnectorProvider.Node> rootNodes(MitsubishiConnection connection) {
        // The same unmodifiable List.of instance is returned on every call, whatever the
        // connection, so callers cannot alter the shared folder list.
        return DEVICES;
    }

    @Override
    protected ConnectorProvider.AddressCheck check(
            String input, MitsubishiConnection connection) {
        // Nothing here catches exceptions, so whatever McAddress.parse throws for bad input
        // propagates unchanged to the caller.
        McAddress address = McAddress.parse(input);
        // The check echoes the raw input but reports the canonical text from McAddress, the
        // PLACEHOLDER constant and the kind of the parsed type; both trailing arguments are null.
        return new ConnectorProvider.AddressCheck(input,
                new ConnectorProvider.Address(
                        address.canonical(), PLACEHOLDER, address.type().kind()),
                null, null);
    }
}
