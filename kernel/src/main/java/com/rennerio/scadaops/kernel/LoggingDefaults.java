/*
 * Decides how the process's java.util.logging is configured at startup. apply leaves logging alone
 * when either standard configuration property is set. Otherwise it loads the installation's
 * packaging/logging.properties into the LogManager or, if that file is absent, the bundled
 * resource. fileRequested decides whether to write files: first from a system property, then from
 * an environment variable, then from the gateway configuration. enableFile then adds a rotating
 * FileHandler to the root logger under home/logs, sized from properties the manager already holds,
 * so calling it after apply lets the loaded defaults set the limits.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Configures the logging of a process that has no configuration file of its own.
 *
 * <p>An administrator may supply one. When not, the packaged defaults are applied, and file
 * logging with size-based rotation can be turned on.
 */
final class LoggingDefaults {

    /** System property naming the JDK logging configuration file. */
    static final String CONFIG_FILE = "java.util.logging.config.file";

    /** System property naming a class that reads the configuration itself. */
    static final String CONFIG_CLASS = "java.util.logging.config.class";

    /** Packaged defaults, on the classpath. */
    static final String RESOURCE = "/com/rennerio/scadaops/kernel/logging.properties";

    /** System property that turns file logging on or off. */
    static final String FILE_PROPERTY = "scadaops.logFile";

    /** The same, as an environment variable. */
    static final String FILE_ENV = "SCADAOPS_LOG_FILE";

    /** Maximum size of one log file before rotation, and how many of them are kept. */
    static final int FILE_LIMIT = 10 * 1024 * 1024;

    /**
     * With FILE_LIMIT, at most 10 files of 10 485 760 bytes each are kept.
     */
    static final int FILE_COUNT = 10;

    private LoggingDefaults() {
    }

    /**
     * Applies the packaged defaults unless an administrator's configuration is in effect.
     *
     * @return where the defaults were read from, or empty when nothing was done
     * @throws IOException when the defaults cannot be read
     */
    static Optional<String> apply() throws IOException {
        // The installation's copy is preferred; without an installation root the bundled resource
        // is used.
        Optional<java.nio.file.Path> packaged;
        try {
            // Any exception, including one from currentRoot, leaves packaged empty so the bundled
            // resource is used.
            packaged = Optional.of(DistributionIntegrity.currentRoot()
                    .resolve("packaging/logging.properties"));
        } catch (Exception ex) {
            packaged = Optional.empty();
        }
        return apply(System.getProperty(CONFIG_FILE), System.getProperty(CONFIG_CLASS), packaged,
                LogManager.getLogManager());
    }

    /** Applies the installation's file, or else the bundled resource, to the given manager. */
    static Optional<String> apply(String configFile, String configClass,
                                  Optional<java.nio.file.Path> packaged, LogManager manager)
            throws IOException {
        // An administrator's configuration is never replaced.
        if (configFile != null && !configFile.isBlank()) {
            // The JDK reads an administrator's file itself; loading defaults here would replace
            // it.
            return Optional.empty();
        }
        if (configClass != null && !configClass.isBlank()) {
            return Optional.empty();
        }
        // A packaged path that exists but is not a regular file falls through to the bundled
        // resource.
        if (packaged.isPresent() && Files.isRegularFile(packaged.get())) {
            try (InputStream in = Files.newInputStream(packaged.get())) {
                // readConfiguration resets the manager and rereads its properties from the stream.
                manager.readConfiguration(in);
            }
            return Optional.of(packaged.get().toString());
        }
        try (InputStream in = LoggingDefaults.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                // A missing resource also returns empty, the same as when an administrator's
                // configuration is in force.
                return Optional.empty();
            }
            manager.readConfiguration(in);
        }
        return Optional.of("classpath:" + RESOURCE);
    }

    /** Whether the gateway writes its own log files. */
    static boolean fileRequested(String property, Map<String, String> environment) {
        // Decided without a gateway configuration.
        return fileRequested(property, environment, WireJson.object());
    }

    static boolean fileRequested(String property, Map<String, String> environment,
            JsonNode gateway) {
        if (property != null) {
            // A property that is set, even to an empty string, decides alone; parseBoolean accepts
            // only "true" in any case, so "1" or "yes" turns file logging off.
            return Boolean.parseBoolean(property.trim());
        }
        String value = environment.get(FILE_ENV);
        if (value != null) {
            // The environment variable also accepts "1"; any other value, such as "yes", means
            // off.
            return value.equals("1") || value.equalsIgnoreCase("true");
        }
        // Otherwise logging.file in the gateway configuration decides.
        JsonNode file = GatewayJson.section(gateway, "logging").path("file");
        // An absent or null entry means off; any value other than a boolean, such as the string
        // "true", throws.
        if (file.isMissingNode() || file.isNull()) {
            return false;
        }
        if (!file.isBoolean()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "logging.file must be true or false");
        }
        return file.booleanValue();
    }

    /**
     * Starts writing files under {@code logs} in the home directory, when asked to.
     *
     * <p>Rotation size and count come from the configuration already in effect, with defaults.
     */
    static Optional<Handler> enableFile(java.nio.file.Path home, String property,
                                        Map<String, String> environment, LogManager manager)
            throws IOException {
        if (!fileRequested(property, environment, GatewayJson.read(home))) {
            return Optional.empty();
        }
        java.nio.file.Path logs = home.resolve("logs");
        if (!Files.isDirectory(logs)) {
            InstallationFiles.directory(logs);
        }
        // Missing, non-numeric, zero or negative values fall back to the defaults.
        int limit = positive(manager.getProperty("java.util.logging.FileHandler.limit"), FILE_LIMIT);
        int count = positive(manager.getProperty("java.util.logging.FileHandler.count"), FILE_COUNT);
        // A '%' in the directory is escaped so FileHandler does not read it as a pattern.
        FileHandler handler = new FileHandler(logs.toString().replace("%", "%%")
                + "/scadaops.%g.log", limit, count, true);
        if (manager.getProperty("java.util.logging.FileHandler.formatter") == null) {
            // FileHandler's own default is XMLFormatter, so plain text is set when the
            // configuration names no formatter.
            handler.setFormatter(new SimpleFormatter());
        }
        // On the root logger, every logger's records reach the file; the handler is returned so
        // the caller holds it.
        Logger.getLogger("").addHandler(handler);
        return Optional.of(handler);
    }

    private static int positive(String value, int fallback) {
        try {
            // Example: "0" or "-5" gives the fallback, as does "ten".
            int parsed = value == null ? fallback : Integer.parseInt(value.trim());
            return parsed > 0 ? parsed : fallback;
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }
}
