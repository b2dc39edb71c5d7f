/*
 * Works out which environment label this gateway has. It tries the stored system setting first,
 * then a process default, and otherwise reports it as unset. Every name goes through
 * normalizeOrNull, which strips it, upper-cases it and checks it against PATTERN. set stores a
 * name after normalize has thrown on an invalid one. current rereads the setting on every call, so
 * a change made by set shows up at once.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * The environment this gateway runs in: one label per gateway.
 *
 * <p>Kept as the system setting {@code environment}; when that is absent or unusable, a default
 * from the process is used.
 */
public final class Environments {

    /** The {@code SystemSettings} key the environment is stored under. */
    public static final String SETTING = "environment";

    /** The three names in general use; any other name of the same shape is accepted too. */
    public static final List<String> KNOWN = List.of("DEVELOPMENT", "TEST", "PRODUCTION");

    /**
     * Allows 1 to 32 characters, the first being a letter.
     */
    private static final String PATTERN = "[A-Z][A-Z0-9_]{0,31}";

    private final SystemSettings settings;
    /**
     * Called with the key "environment"; constructors other than of() can supply any lookup, for
     * example a fixed value.
     */
    private final Function<String, String> defaults;

    /**
     * The environment this gateway is running in, and where that answer came from.
     *
     * @param name the environment, or null when none is known
     * @param source {@code setting}, {@code default} or {@code unset}
     */
    public record Current(String name, String source) {

        /** The name, when there is one. */
        public Optional<String> value() {
            return Optional.ofNullable(name);
        }
    }

    public Environments(SystemSettings settings, Function<String, String> defaults) {
        this.settings = Objects.requireNonNull(settings);
        this.defaults = Objects.requireNonNull(defaults);
    }

    /** Reads the process defaults ({@code scadaops.environment} over {@code SCADAOPS_ENVIRONMENT}). */
    public static Environments of(SystemSettings settings) {
        return new Environments(settings, Environments::systemDefault);
    }

    private static String systemDefault(String unused) {
        var configured = System.getProperty("scadaops.environment");
        // The system property wins over the environment variable; an empty property is still
        // returned, so the variable is not read, and current() then treats the blank as unset.
        if (configured == null) configured = System.getenv("SCADAOPS_ENVIRONMENT");
        return configured;
    }

    /**
     * The current environment: the stored setting when it holds a usable name, then the default,
     * else unset.
     */
    public Current current() {
        // storedName returns null for an unusable value, so a bad setting falls through to the
        // default rather than failing.
        var stored = settings.get(SETTING).map(Environments::storedName).orElse(null);
        if (stored != null) return new Current(stored, "setting");
        var fallback = defaults.apply("environment");
        // A default of " production " becomes "PRODUCTION"; one that fails the pattern, such as
        // "dev-1", leaves the environment unset without an error.
        var name = fallback == null || fallback.isBlank() ? null : normalizeOrNull(fallback);
        return name == null ? new Current(null, "unset") : new Current(name, "default");
    }

    /** Stores the environment as an object {@code {"name": ...}} in the system setting. */
    public Current set(String name) {
        // normalize throws before anything is written, so an invalid name leaves the stored
        // setting unchanged.
        var normalized = normalize(name);
        var body = WireJson.object().put("name", normalized);
        settings.put(SETTING, body.toString());
        return new Current(normalized, "setting");
    }

    /**
     * Accepts the three known names and any name in the same shape: upper case, at most 32
     * characters of letters, digits and {@code _}, starting with a letter.
     */
    public static String normalize(String name) {
        var normalized = normalizeOrNull(name);
        if (normalized == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "An environment is DEVELOPMENT, TEST, PRODUCTION or a name of "
                    + "letters, digits and _ (up to 32, starting with a letter)");
        }
        return normalized;
    }

    static String normalizeOrNull(String name) {
        if (name == null) return null;
        // Locale.ROOT keeps upper-casing independent of the default locale, such as Turkish dotted
        // i.
        var normalized = name.strip().toUpperCase(Locale.ROOT);
        return normalized.matches(PATTERN) ? normalized : null;
    }

    /** This name's position within {@link #KNOWN}, or -1. */
    public static int rank(String name) {
        // DEVELOPMENT is 0, TEST 1 and PRODUCTION 2; any other accepted name gives -1.
        return KNOWN.indexOf(name);
    }

    /** The current name, its source and the known names as JSON. */
    public ObjectNode toJson() {
        var current = current();
        var node = WireJson.object();
        // When unset, "name" is written as an explicit JSON null rather than left out.
        if (current.name() == null) node.putNull("name");
        else node.put("name", current.name());
        node.put("source", current.source());
        var known = node.putArray("known");
        KNOWN.forEach(known::add);
        return node;
    }

    private static String storedName(String json) {
        try {
            var node = WireJson.MAPPER.readTree(json);
            // An unusable stored name counts as no setting.
            return normalizeOrNull(node.path("name").asText(null));
        } catch (IOException ex) {
            // Malformed JSON is logged and treated as no setting, so current() moves on to the
            // default.
            System.getLogger(Environments.class.getName())
                    .log(System.Logger.Level.WARNING, "Stored environment setting ignored", ex);
            return null;
        }
    }
}
