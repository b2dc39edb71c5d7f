/*
 * Exposes S7 connections to the connector framework. It parses settings, creates one S7Connection
 * per resource and lists the value kinds S7 addresses support. It answers browse and address-check
 * calls without talking to the device, and browsing always returns the same four area folders,
 * whose descriptions show the address syntax.
 */
package com.rennerio.scadaops.s7;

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
 * The S7 connector. There is no live node discovery — browsing shows area folders that describe the address
 * grammar.
 */
public final class S7Connector
        extends DriverConnector<S7Settings, S7Connection> {
    /**
     * The same list is returned for every connection; each folder id is an area prefix, and its
     * description gives sample addresses.
     */
    private static final List<ConnectorProvider.Node> AREAS = List.of(
            folder("DB", "Data blocks", "DB<n>,<type><byte>. Examples: DB1,INT10 DB1,X0.3 DB1,REAL20"),
            folder("I", "Inputs", "I,<type><byte>. Examples: I,X0.0 I,B2 I,W4"),
            folder("Q", "Outputs", "Q,<type><byte>. Examples: Q,X0.0 Q,B2"),
            folder("M", "Flags (merkers)", "M,<type><byte>. Examples: M,W10 M,X0.1 M,REAL20"));

    public S7Connector() {
        // The public constructor uses the UTC system clock; the package-private one accepts any
        // clock.
        this(Clock.systemUTC());
    }

    S7Connector(Clock clock) {
        super(clock);
    }

    private static ConnectorProvider.Node folder(String id, String name, String description) {
        return new ConnectorProvider.Node(id, name, ConnectorProvider.NodeKind.FOLDER, null, false, false, description);
    }

    protected NamespacedId typeId() {
        return S7Module.CONNECTION_TYPE;
    }

    protected String label() {
        return "S7";
    }

    @Override
    protected S7Settings parse(String bodyJson) {
        return S7Settings.parse(bodyJson);
    }

    @Override
    protected S7Connection create(UUID resourceId, Digest revision,
            S7Settings settings) {
        return new S7Connection(resourceId, revision, settings);
    }

    /**
     * Kinds the connector declares; on reads, S7Connection.decode converts each raw value to the
     * kind the address requests.
     */
    protected Set<TypedValue.Kind> types() {
        return Set.of(TypedValue.Kind.BOOLEAN,
                TypedValue.Kind.INT8, TypedValue.Kind.UINT8,
                TypedValue.Kind.INT16, TypedValue.Kind.UINT16,
                TypedValue.Kind.INT32, TypedValue.Kind.UINT32,
                TypedValue.Kind.INT64, TypedValue.Kind.UINT64,
                TypedValue.Kind.FLOAT32, TypedValue.Kind.FLOAT64,
                TypedValue.Kind.STRING);
    }

    @Override
    protected List<ConnectorProvider.Node> rootNodes(S7Connection connection) {
        return AREAS;
    }

    @Override
    protected ConnectorProvider.AddressCheck check(String input, S7Connection connection) {
        // Only parses the input, so the connection is not consulted. A parse error leaves as the
        // exception thrown by S7Address.parse; otherwise the reply carries the canonical address
        // and its kind.
        var a = S7Address.parse(input);
        return new ConnectorProvider.AddressCheck(input,
                new ConnectorProvider.Address(a.canonical(), PLACEHOLDER, a.kind()), null, null);
    }
}
