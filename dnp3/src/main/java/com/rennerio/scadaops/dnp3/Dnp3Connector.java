/*
 * Plugs the DNP3 driver into the generic connector framework: it parses settings, creates one
 * Dnp3Connection per resource, offers a fixed browse tree of point-type folders and checks
 * typed-in addresses. Address parsing and canonical forms come from Dnp3Address, and the connector
 * keeps no state of its own beyond the clock passed to its base class.
 */
package com.rennerio.scadaops.dnp3;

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
 * The DNP3 master connector: one outstation per connection, reading the points on integrity
 * and event poll schedules, taking the unsolicited stream, and operating binary and analog
 * outputs with select-before-operate or direct operate.
 */
public final class Dnp3Connector extends DriverConnector<Dnp3Settings, Dnp3Connection> {

    /**
     * One list shared by every connection; the folders have no children and only describe each
     * type's address syntax.
     */
    private static final List<ConnectorProvider.Node> TYPES = List.of(
            folder("bi", "Binary inputs", "bi:<index>[@class]. Examples: bi:0 bi:12@1"),
            folder("dbi", "Double-bit inputs", "dbi:<index>. Example: dbi:0"),
            folder("bo", "Binary outputs",
                    "bo:<index>[/sbo|/direct][/pulse=<ms>]. Examples: bo:0 bo:3/sbo bo:1/pulse=500"),
            folder("c", "Counters", "c:<index>. Example: c:2"),
            folder("fc", "Frozen counters", "fc:<index>. Example: fc:2"),
            folder("ai", "Analog inputs", "ai:<index>[@class]. Examples: ai:0 ai:5@2"),
            folder("ao", "Analog outputs", "ao:<index>[/sbo|/direct]. Examples: ao:0 ao:1/sbo"));

    /** A connector reading the system clock. */
    public Dnp3Connector() {
        // Uses the UTC system clock, while the package-private constructor accepts another clock.
        this(Clock.systemUTC());
    }

    /**
     * A connector on an injected clock.
     *
     * @param clock the time source
     */
    Dnp3Connector(Clock clock) {
        super(clock);
    }

    private static ConnectorProvider.Node folder(String id, String name, String description) {
        return new ConnectorProvider.Node(id, name, ConnectorProvider.NodeKind.FOLDER,
                null, false, false, description);
    }

    protected NamespacedId typeId() {
        return Dnp3Module.CONNECTION_TYPE;
    }

    protected String label() {
        return "DNP3";
    }

    @Override
    protected Dnp3Settings parse(String bodyJson) {
        return Dnp3Settings.parse(bodyJson);
    }

    @Override
    protected Dnp3Connection create(UUID resourceId, Digest revision, Dnp3Settings settings) {
        return new Dnp3Connection(resourceId, revision, settings);
    }

    protected Set<TypedValue.Kind> types() {
        // These are the kinds an address may declare; on a write, controlObjects maps an analog
        // output's declared kind to a command width.
        return Set.of(TypedValue.Kind.BOOLEAN, TypedValue.Kind.INT8, TypedValue.Kind.UINT8,
                TypedValue.Kind.INT16, TypedValue.Kind.UINT16, TypedValue.Kind.INT32, TypedValue.Kind.UINT32,
                TypedValue.Kind.INT64, TypedValue.Kind.UINT64, TypedValue.Kind.FLOAT32, TypedValue.Kind.FLOAT64,
                TypedValue.Kind.STRING);
    }

    @Override
    protected List<ConnectorProvider.Node> rootNodes(Dnp3Connection connection) {
        // The same list is returned for every connection, and nothing is read from the outstation
        // to build it.
        return TYPES;
    }

    @Override
    protected ConnectorProvider.AddressCheck check(String input, Dnp3Connection connection) {
        // Invalid input throws IllegalArgumentException out of check; valid input comes back in
        // canonical form with the type's value kind, so 'AI:05@2' becomes 'ai:5@2' as FLOAT64.
        Dnp3Address address = Dnp3Address.parse(input);
        return new ConnectorProvider.AddressCheck(input,
                new ConnectorProvider.Address(address.canonical(), PLACEHOLDER, address.kind()),
                null, null);
    }
}
