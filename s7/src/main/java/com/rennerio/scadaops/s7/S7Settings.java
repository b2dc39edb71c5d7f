/*
 * Holds one S7 connection's validated settings, bound from the body that the schema in S7Module
 * describes. parse reads the body through BodyReader, limited to FIELDS, and fills the schema's
 * defaults; the compact constructor range-checks every field, so a record built directly keeps to
 * the same bounds. The TSAP helpers give the calling and called TSAPs of the ISO connection, and
 * sameTransport tells whether a change needs a new connection.
 */
package com.rennerio.scadaops.s7;

import com.rennerio.scadaops.driver.BodyReader;

import java.time.Duration;
import java.util.Objects;
import java.util.Set;

/**
 * Validated settings of a Siemens S7 connection resource.
 *
 * @param remoteTsap the called TSAP, or null to derive {@code 0x03xx} from rack and slot
 */
public record S7Settings(String name, boolean enabled, String host, int port, int rack, int slot,
        int localTsap, Integer remoteTsap, int pduSize, int maxGap,
        Duration requestTimeout, Duration connectTimeout) {

    /** SHA-256 of the schema text that S7Module.ConnectionType publishes. */
    public static final String SCHEMA_DIGEST = BodyReader.sha256(new S7Module.ConnectionType().schemaJson());

    /** Keys the schema lists; any other key is refused. */
    private static final Set<String> FIELDS = Set.of("name", "enabled", "host", "port", "rack", "slot",
            "localTsap", "remoteTsap", "pduSize", "maxGap", "requestTimeoutMs", "connectTimeoutMs");

    /** Parses and validates a settings body. */
    public static S7Settings parse(String bodyJson) {
        BodyReader body = BodyReader.of(bodyJson, FIELDS);
        String host = body.string("host");
        if (host == null) {
            throw new IllegalArgumentException("host is required");
        }
        Integer localTsap = body.optionalInteger("localTsap");
        return new S7Settings(
                body.string("name"),
                body.bool("enabled", true),
                host,
                body.integer("port", 102),
                body.integer("rack", 0),
                body.integer("slot", 1),
                localTsap == null ? 0x0100 : localTsap,
                body.optionalInteger("remoteTsap"),
                body.integer("pduSize", 480),
                body.integer("maxGap", 8),
                Duration.ofMillis(body.integer("requestTimeoutMs", 1000)),
                Duration.ofMillis(body.integer("connectTimeoutMs", 5000)));
    }

    public S7Settings {
        Objects.requireNonNull(requestTimeout);
        Objects.requireNonNull(connectTimeout);
        BodyReader.name(name);
        BodyReader.host(host);
        BodyReader.range("port", port, 1, 65535);
        BodyReader.range("rack", rack, 0, 7);
        BodyReader.range("slot", slot, 0, 31);
        BodyReader.range("localTsap", localTsap, 0, 65535);
        if (remoteTsap != null) {
            BodyReader.range("remoteTsap", remoteTsap, 0, 65535);
        }
        BodyReader.range("pduSize", pduSize, 240, 960);
        BodyReader.range("maxGap", maxGap, 0, 240);
        BodyReader.range("requestTimeoutMs", (int) requestTimeout.toMillis(), 100, 60000);
        BodyReader.range("connectTimeoutMs", (int) connectTimeout.toMillis(), 100, 60000);
    }

    /** The calling (local) TSAP. */
    public int callingTsap() {
        return localTsap;
    }

    /** The called (remote) TSAP: the configured one, else 0x03 and the rack and slot byte. */
    public int calledTsap() {
        return remoteTsap != null ? remoteTsap : 0x0300 | (rack << 5) | slot;
    }

    /** Whether {@code other} reaches the CPU over the same connection parameters. */
    public boolean sameTransport(S7Settings other) {
        return other != null
                && enabled == other.enabled
                && host.equals(other.host)
                && port == other.port
                && callingTsap() == other.callingTsap()
                && calledTsap() == other.calledTsap()
                && pduSize == other.pduSize
                && requestTimeout.equals(other.requestTimeout)
                && connectTimeout.equals(other.connectTimeout);
    }
}
