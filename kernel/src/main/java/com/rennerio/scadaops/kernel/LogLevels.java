/*
 * Lets the gateway read and change java.util.logging levels while it runs. list reports every
 * logger the LogManager currently knows, sorted by name. set checks a name and a level, applies
 * them with Logger.setLevel, and keeps a strong reference in HELD while a level is set, removing
 * it when the level is cleared. Both report through describe, which walks up the parents to the
 * first logger with its own level to find the level in force.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The gateway's runtime logging controls.
 *
 * <p>Levels are set per logger and held only for as long as the gateway runs.
 *
 * <p>Read through {@link java.util.logging.LogManager} rather than loggers kept here. The stored
 * reference only keeps a logger that was changed from being collected.
 */
public final class LogLevels {

    /** Accepted, least to most severe, then none. */
    public static final List<String> LEVELS =
            List.of("FINEST", "FINER", "FINE", "CONFIG", "INFO", "WARNING", "SEVERE", "OFF");

    /**
     * A logger's own setting and the level it ends up writing at.
     *
     * @param name      the logger
     * @param level     its own level, or {@code null} when it inherits
     * @param effective the level in force, which is what decides
     */
    public record LoggerLevel(String name, String level, String effective) {
    }

    /** Keeps changed loggers from being collected and thereby losing their level. */
    private static final Map<String, Logger> HELD = new ConcurrentHashMap<>();

    private LogLevels() {
    }

    /** Every registered logger, sorted by name. */
    public static List<LoggerLevel> list() {
        // Only loggers already registered with the log manager are listed.
        List<LoggerLevel> result = new ArrayList<>();
        // A snapshot of names; a logger can be collected between listing and lookup, and getLogger
        // then returns null.
        List<String> names = Collections.list(java.util.logging.LogManager.getLogManager()
                .getLoggerNames());
        Collections.sort(names);
        for (String name : names) {
            Logger logger = java.util.logging.LogManager.getLogManager().getLogger(name);
            if (logger != null) {
                result.add(describe(logger));
            }
        }
        return result;
    }

    /**
     * Sets or clears a logger's own level.
     *
     * @param name  the logger; {@code ""} is the root
     * @param level one of {@link #LEVELS}, or {@code null} to inherit again
     * @return the logger as it now stands, with the level that applies
     * @throws Failure when the name or the level is not accepted
     */
    public static LoggerLevel set(String name, String level) {
        // The pattern admits the empty name, which is the root, and at most MAX_NAME characters of
        // letters, digits, '_', '.', '$' and '-'.
        if (name == null || name.length() > MAX_NAME || !name.matches("[A-Za-z0-9_.$-]*")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid logger name");
        }
        // Names must match exactly, so "info" is refused.
        if (level != null && !LEVELS.contains(level)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Unknown level");
        }
        // The root must keep a level of its own.
        if (name.isEmpty() && level == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The root logger needs a level");
        }
        Logger logger = Logger.getLogger(name);
        // Level.parse sees only names already in LEVELS, so it cannot fail here.
        logger.setLevel(level == null ? null : Level.parse(level));
        // Hold it so it is not collected, which would drop its level.
        if (level == null) {
            // Clearing releases the reference; a logger that inherits has nothing to lose if it is
            // collected.
            HELD.remove(name);
        } else {
            HELD.put(name, logger);
        }
        return describe(logger);
    }

    private static LoggerLevel describe(Logger logger) {
        Level own = logger.getLevel();
        Logger current = logger;
        // Example: "a.b" with no level of its own under "a" at FINE reports own null and effective
        // FINE.
        while (current != null && current.getLevel() == null) {
            current = current.getParent();
        }
        // With no ancestor holding a level, INFO is reported.
        String effective = current == null ? Level.INFO.getName() : current.getLevel().getName();
        return new LoggerLevel(logger.getName(), own == null ? null : own.getName(), effective);
    }

    /** Longest logger name accepted. */
    static final int MAX_NAME = 256;
}
