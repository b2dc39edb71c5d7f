/*
 * The parsed body of an alarm-journal resource (JOURNAL_SCHEMA in AlarmsModule), with the
 * schema name a journal gets in its database and the SHA-256 digest used for schema digests.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.rennerio.scadaops.alarms.NotificationConfig.fields;
import static com.rennerio.scadaops.alarms.NotificationConfig.integer;
import static com.rennerio.scadaops.alarms.NotificationConfig.text;
import static com.rennerio.scadaops.alarms.NotificationConfig.uuid;

/** One alarm journal's database, pool and retention settings. */
record JournalConfig(String name, String jdbcUrl, String user, UUID passwordSecretId, String sslMode,
                     int poolSize, Backend backend, int retentionDays, int compressAfterDays) {

    /** The PostgreSQL sslmode values a journal may name. */
    static final Set<String> SSL_MODES = Set.of("disable", "allow", "prefer", "require", "verify-ca", "verify-full");

    /** AUTO uses TimescaleDB when the extension can be had, else a plain table. */
    enum Backend { AUTO, TIMESCALE, PLAIN }

    /** Parses a journal body; an unknown field or a value out of bounds is INVALID_CONFIGURATION. */
    static JournalConfig parse(String body) {
        Map<String, Object> json = Json.object(body);
        fields(json, "alarm journal", "name", "retentionDays", "compressAfterDays", "backend", "jdbcUrl",
                "user", "passwordSecretId", "sslMode", "poolSize");
        String name = text(json, "name", true, 256);
        if (name.isBlank()) throw Json.invalid("Alarm journal name required");
        String url = text(json, "jdbcUrl", false, 2048);
        if (url != null && !url.startsWith("jdbc:postgresql://"))
            throw Json.invalid("Alarm journal jdbcUrl must be a PostgreSQL URL");
        String sslMode = text(json, "sslMode", false, 16);
        if (sslMode != null && !SSL_MODES.contains(sslMode)) throw Json.invalid("Unsupported sslMode");
        String backend = text(json, "backend", false, 16);
        Backend mode;
        try {
            mode = backend == null ? Backend.AUTO : Backend.valueOf(backend);
        } catch (IllegalArgumentException failure) {
            throw Json.invalid("backend must be AUTO, TIMESCALE or PLAIN");
        }
        return new JournalConfig(name, url, text(json, "user", false, 256), uuid(json, "passwordSecretId", false),
                sslMode, integer(json, "poolSize", 2, 1, 16), mode,
                integer(json, "retentionDays", 365, 1, 36500), integer(json, "compressAfterDays", 30, 1, 36500));
    }

    /** The database schema of one journal: a safe lowercase identifier. */
    static String schemaFor(UUID journalId) {
        return "ih_alarm_" + journalId.toString().replace("-", "");
    }

    static Digest sha256(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return new Digest(HexFormat.of().formatHex(hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
