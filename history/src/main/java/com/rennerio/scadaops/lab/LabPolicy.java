/*
 * Limits database settings when the Lab profile flag is on: callers may not supply their own
 * connection fields, and a connection may use only the URL and user the host configured. Both
 * checks return at once when the flag is off.
 */
package com.rennerio.scadaops.lab;

import com.rennerio.scadaops.sdk.Failure;

import java.util.Map;
import java.util.Set;

/** Restrictions that apply when the Lab profile is enabled. */
public final class LabPolicy {
    private LabPolicy() { }

    public static boolean enabled() {
        // A system property overrides the environment variable; with neither set,
        // parseBoolean(null) yields false and the profile stays off.
        return Boolean.parseBoolean(System.getProperty(
                "scadaops.lab.profile", System.getenv("SCADAOPS_LAB_PROFILE")));
    }

    /** Rejects caller-supplied storage settings; the Lab uses host-managed ones. */
    public static void requireHostStorage(Map<String, Object> fields) {
        if (!enabled()) return;
        for (String key : Set.of("jdbcUrl", "user", "passwordSecretId", "sslMode")) {
            // A key mapped to null counts as unset, so only non-null values are refused.
            if (fields.get(key) != null) {
                throw new Failure(Failure.Code.PERMISSION_DENIED,
                        "The Lab uses host-managed history and alarm database settings");
            }
        }
    }

    /**
     * Permits only the configured, well-formed demonstration datasource URL
     * and database user.
     */
    public static void requireDemoDatabase(String url, String user) {
        if (!enabled()) return;
        String allowedUrl = System.getProperty("scadaops.lab.jdbcUrl",
                System.getenv("SCADAOPS_LAB_JDBC_URL"));
        String allowedUser = System.getProperty("scadaops.lab.dbUser",
                System.getenv("SCADAOPS_LAB_DB_USER"));
        // Fails closed: an unset or malformed allowed URL or user rejects every request, and
        // otherwise url and user must match exactly, case included.
        if (allowedUrl == null
                || !allowedUrl.matches(
                        "jdbc:postgresql://[A-Za-z0-9.-]+(?::[0-9]{1,5})?/[A-Za-z0-9_]+")
                || allowedUser == null
                || !allowedUser.matches("[A-Za-z_][A-Za-z0-9_]{0,62}")
                || !allowedUrl.equals(url) || !allowedUser.equals(user)) {
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "The Lab permits only its demonstration datasource and user");
        }
    }
}
