/*
 * Holds one DNP3 connection's validated settings together with the JSON schema of its body. parse
 * reads the body through BodyReader, limited to FIELDS, and fills the schema's defaults; the compact
 * constructor range-checks every field, so a record built directly keeps to the same bounds. A poll
 * period of zero turns that poll off. sameTransport tells whether a change needs a new link.
 */
package com.rennerio.scadaops.dnp3;

import com.rennerio.scadaops.driver.BodyReader;

import java.time.Duration;
import java.util.Objects;
import java.util.Set;

/**
 * Validated settings of a DNP3 master connection to one outstation over TCP.
 *
 * @param integrityPoll period of the class 0123 poll; zero is off
 * @param eventPoll period of the class 123 poll; zero is off
 * @param retries extra attempts of a request whose reply timed out
 * @param selectBeforeOperate the control mode of outputs whose address names none
 * @param timeSync whether the outstation's NEED_TIME is answered with the time
 * @param unsolicited whether unsolicited reporting is enabled at start-up
 */
public record Dnp3Settings(String name, boolean enabled, String host, int port, int masterAddress,
        int outstationAddress, Duration integrityPoll, Duration eventPoll, Duration responseTimeout,
        int retries, boolean selectBeforeOperate, boolean timeSync, boolean unsolicited,
        Duration connectTimeout) {

    /** Canonical JSON schema; its digest is the registered schema digest. */
    public static final String SCHEMA_JSON = """
            {
              "$schema": "https://json-schema.org/draft/2020-12/schema",
              "title": "DNP3 outstation connection",
              "type": "object",
              "additionalProperties": false,
              "required": ["host"],
              "properties": {
                "name": {"type": ["string", "null"], "maxLength": 256},
                "enabled": {"type": "boolean", "default": true},
                "host": {"type": "string", "minLength": 1, "maxLength": 253, "pattern": "^[A-Za-z0-9._:-]+$", "description": "Hostname, IPv4 or IPv6 address of the outstation"},
                "port": {"type": "integer", "minimum": 1, "maximum": 65535, "default": 20000},
                "masterAddress": {"type": "integer", "minimum": 0, "maximum": 65519, "default": 1},
                "outstationAddress": {"type": "integer", "minimum": 0, "maximum": 65519, "default": 10},
                "integrityPollMs": {"type": "integer", "minimum": 0, "maximum": 86400000, "default": 60000, "description": "Class 0123 poll period; 0 is off"},
                "eventPollMs": {"type": "integer", "minimum": 0, "maximum": 86400000, "default": 5000, "description": "Class 123 poll period; 0 is off"},
                "responseTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 60000, "default": 2000},
                "retries": {"type": "integer", "minimum": 0, "maximum": 5, "default": 1},
                "selectBeforeOperate": {"type": "boolean", "default": true, "description": "Control mode of outputs whose address names neither sbo nor direct"},
                "timeSync": {"type": "boolean", "default": true, "description": "Write the time when the outstation asks for it"},
                "unsolicited": {"type": "boolean", "default": true, "description": "Enable unsolicited reporting of classes 1-3 at start-up"},
                "connectTimeoutMs": {"type": "integer", "minimum": 100, "maximum": 60000, "default": 5000}
              }
            }
            """;

    /** Registered schema digest. */
    public static final String SCHEMA_DIGEST = BodyReader.sha256(SCHEMA_JSON);

    /** Keys BodyReader accepts; the schema's properties. */
    private static final Set<String> FIELDS = Set.of("name", "enabled", "host", "port", "masterAddress",
            "outstationAddress", "integrityPollMs", "eventPollMs", "responseTimeoutMs", "retries",
            "selectBeforeOperate", "timeSync", "unsolicited", "connectTimeoutMs");

    /** Parses and validates a settings body. */
    public static Dnp3Settings parse(String bodyJson) {
        BodyReader body = BodyReader.of(bodyJson, FIELDS);
        String host = body.string("host");
        if (host == null) {
            throw new IllegalArgumentException("host is required");
        }
        return new Dnp3Settings(
                body.string("name"),
                body.bool("enabled", true),
                host,
                body.integer("port", 20000),
                body.integer("masterAddress", 1),
                body.integer("outstationAddress", 10),
                Duration.ofMillis(body.integer("integrityPollMs", 60000)),
                Duration.ofMillis(body.integer("eventPollMs", 5000)),
                Duration.ofMillis(body.integer("responseTimeoutMs", 2000)),
                body.integer("retries", 1),
                body.bool("selectBeforeOperate", true),
                body.bool("timeSync", true),
                body.bool("unsolicited", true),
                Duration.ofMillis(body.integer("connectTimeoutMs", 5000)));
    }

    public Dnp3Settings {
        Objects.requireNonNull(integrityPoll);
        Objects.requireNonNull(eventPoll);
        Objects.requireNonNull(responseTimeout);
        Objects.requireNonNull(connectTimeout);
        BodyReader.name(name);
        BodyReader.host(host);
        BodyReader.range("port", port, 1, 65535);
        BodyReader.range("masterAddress", masterAddress, 0, 65519);
        BodyReader.range("outstationAddress", outstationAddress, 0, 65519);
        BodyReader.range("integrityPollMs", (int) integrityPoll.toMillis(), 0, 86400000);
        BodyReader.range("eventPollMs", (int) eventPoll.toMillis(), 0, 86400000);
        BodyReader.range("responseTimeoutMs", (int) responseTimeout.toMillis(), 100, 60000);
        BodyReader.range("retries", retries, 0, 5);
        BodyReader.range("connectTimeoutMs", (int) connectTimeout.toMillis(), 100, 60000);
    }

    /** Whether {@code other} keeps the link: same outstation, addresses and start-up. */
    public boolean sameTransport(Dnp3Settings other) {
        return other != null
                && enabled == other.enabled
                && host.equals(other.host)
                && port == other.port
                && masterAddress == other.masterAddress
                && outstationAddress == other.outstationAddress
                && unsolicited == other.unsolicited
                && connectTimeout.equals(other.connectTimeout);
    }
}
