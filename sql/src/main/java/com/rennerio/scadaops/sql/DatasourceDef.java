/*
 * Turns a datasource record in JSON into an immutable DatasourceDef, rejecting any bad field with
 * an INVALID_CONFIGURATION Failure. The JDBC URL decides the driver and may not carry a password,
 * which is named by passwordSecretId instead. digest is the SHA-256 of a schema text, shared by
 * every definition of the module.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;

/** A datasource: where and how to connect, with its pool limits. */
record DatasourceDef(
        String name,
        boolean enabled,
        String jdbcUrl,
        String user,
        UUID passwordSecretId,
        int maxPoolSize,
        long connectTimeoutMs,
        String validationQuery,
        boolean readOnly) {

    /** The databases a datasource may name, by their JDBC URL prefix. */
    enum Driver {
        POSTGRESQL("jdbc:postgresql:"), SQLITE("jdbc:sqlite:"), SQLSERVER("jdbc:sqlserver:");

        final String prefix;

        Driver(String prefix) {
            this.prefix = prefix;
        }
    }

    /** The driver the URL names; parse has refused every other URL. */
    Driver driver() {
        for (Driver driver : Driver.values()) {
            if (jdbcUrl.startsWith(driver.prefix)) return driver;
        }
        throw new IllegalStateException("Unsupported JDBC URL");
    }

    static DatasourceDef parse(String json) {
        try {
            Json.Obj b = Json.Obj.parse("datasource", json);
            String name = b.required("name", 128);
            boolean enabled = b.bool("enabled", true);
            String url = b.required("jdbcUrl", 2048);
            boolean known = false;
            for (Driver driver : Driver.values()) known |= url.startsWith(driver.prefix);
            if (!known) throw b.bad("jdbcUrl", "must start with jdbc:postgresql:, jdbc:sqlite: or jdbc:sqlserver:");
            if (url.toLowerCase(Locale.ROOT).contains("password=")) {
                throw b.bad("jdbcUrl", "may not carry a password; use passwordSecretId");
            }
            String user = b.string("user", null, 256);
            UUID secret = b.uuid("passwordSecretId");
            int pool = (int) b.integer("maxPoolSize", 4, 1, 32);
            long timeout = b.integer("connectTimeoutMs", 5_000, 250, 60_000);
            String validation = b.string("validationQuery", null, 1024);
            boolean readOnly = b.bool("readOnly", false);
            b.string("description", null, 4096);
            b.done();
            return new DatasourceDef(name, enabled, url, user, secret, pool, timeout,
                    validation == null || validation.isBlank() ? null : validation, readOnly);
        } catch (IllegalArgumentException invalid) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, invalid.getMessage());
        }
    }

    /** The digest of the datasource schema. */
    static Digest schemaDigest() {
        return digest(new SqlModule.DatasourceType().schemaJson());
    }

    /** The SHA-256 of a schema text, as lowercase hex. */
    static Digest digest(String schema) {
        try {
            return new Digest(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(schema.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // mandatory on every Java platform
        }
    }
}
