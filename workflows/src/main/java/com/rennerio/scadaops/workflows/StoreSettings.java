/*
 * Resolves the instance store's configuration from system properties, falling back to environment
 * variables, and setting() treats blank values as unset. fromSystem() takes the JDBC URL and
 * credentials from the workflow settings or, when no workflow URL is set, all of them from the
 * history settings. It then picks FILE or DATABASE and fixes the data directory. open() then opens
 * either the database or the file instances.db inside that directory.
 */
package com.rennerio.scadaops.workflows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Where the instances are stored: a SQL database or a file under the module's
 * data directory.
 *
 * <p>Database selection:
 * <ol>
 *   <li>{@code scadaops.workflows.jdbcUrl} / {@code SCADAOPS_WORKFLOWS_JDBC_URL}
 *       — credentials from {@code user}/{@code password} or the matching
 *       passwordFile settings.</li>
 *   <li>When neither is set, the history store's database settings are reused
 *       (the same history.* settings).</li>
 *   <li>No database configured, or a data directory handed in: file storage.</li>
 * </ol>
 *
 * <p>{@code SCADAOPS_WORKFLOWS_STORE} = {@code FILE} / {@code DATABASE} forces
 * the choice.
 */
record StoreSettings(Kind kind, String jdbcUrl, String user, String password,
        String schema, Path dataDirectory) {

    private static final System.Logger LOG = System.getLogger(StoreSettings.class.getName());

    enum Kind {
        FILE, DATABASE
    }

    static StoreSettings fromSystem(Path configuredData) {
        String url = setting("scadaops.workflows.jdbcUrl", "SCADAOPS_WORKFLOWS_JDBC_URL");
        String user = setting("scadaops.workflows.user", "SCADAOPS_WORKFLOWS_USER");
        String password = setting("scadaops.workflows.password", "SCADAOPS_WORKFLOWS_PASSWORD");
        String file = setting("scadaops.workflows.passwordFile",
                "SCADAOPS_WORKFLOWS_PASSWORD_FILE");
        // All four values are replaced together, so a workflow user or password set without a
        // workflow URL is not used.
        if (url == null) {
            // Fall back to the history store's database settings.
            url = setting("scadaops.history.jdbcUrl", "SCADAOPS_HISTORY_JDBC_URL");
            user = setting("scadaops.history.user", "SCADAOPS_HISTORY_USER");
            password = setting("scadaops.history.password", "SCADAOPS_HISTORY_PASSWORD");
            file = setting("scadaops.history.passwordFile",
                    "SCADAOPS_HISTORY_PASSWORD_FILE");
        }
        // A password file takes precedence over a password setting, and strip() removes a trailing
        // newline. If the file cannot be read, the error is logged and the plain password setting,
        // possibly null, is kept.
        if (file != null) {
            try {
                password = Files.readString(Path.of(file)).strip();
            } catch (IOException failure) {
                LOG.log(System.Logger.Level.ERROR,
                        "Cannot read the workflow store password file", failure);
            }
        }
        // The schema comes only from the workflow settings, never from the history settings.
        String schema = setting("scadaops.workflows.schema", "SCADAOPS_WORKFLOWS_SCHEMA");
        String chosen = setting("scadaops.workflows.store", "SCADAOPS_WORKFLOWS_STORE");
        Kind kind;
        if (chosen != null) {
            // Matching ignores case and surrounding spaces, so " file " gives FILE. Any other
            // value makes Kind.valueOf throw IllegalArgumentException.
            kind = Kind.valueOf(chosen.strip().toUpperCase(Locale.ROOT));
        } else if (configuredData != null) {
            kind = Kind.FILE;   // the engine was handed a directory: that is what it serves
        } else {
            // With no forced choice and no directory handed in, a configured URL selects DATABASE.
            kind = url != null && !url.isBlank() ? Kind.DATABASE : Kind.FILE;
        }
        return new StoreSettings(kind, url, user, password, schema,
                dataDirectory(configuredData));
    }

    InstanceStore open() {
        if (kind == Kind.DATABASE) {
            return InstanceStore.openDatabase(jdbcUrl, user, password, schema);
        }
        return InstanceStore.open(dataDirectory.resolve("instances.db"));
    }

    /**
     * Tries, in order: the directory handed in, the dataDir setting, the scadaops.home system
     * property plus "workflows", and finally a "scadaops-workflows" folder in the JVM's temp
     * directory, with a warning.
     */
    private static Path dataDirectory(Path configured) {
        if (configured != null) {
            return configured;
        }
        String dir = setting("scadaops.workflows.dataDir", "SCADAOPS_WORKFLOWS_DATA_DIR");
        if (dir != null && !dir.isBlank()) {
            return Path.of(dir);
        }
        if (System.getProperty("scadaops.home") != null) {
            return Path.of(System.getProperty("scadaops.home"), "workflows");
        }
        Path temp = Path.of(System.getProperty("java.io.tmpdir"), "scadaops-workflows");
        LOG.log(System.Logger.Level.WARNING,
                "No workflow data directory configured; using " + temp);
        return temp;
    }

    /**
     * A non-blank system property wins, and otherwise the environment variable is used. For
     * example, a property of "" and a variable of "x" give "x", while both blank give null.
     */
    private static String setting(String property, String variable) {
        String value = System.getProperty(property);
        if (value == null || value.isBlank()) {
            value = System.getenv(variable);
        }
        return value != null && !value.isBlank() ? value : null;
    }
}
