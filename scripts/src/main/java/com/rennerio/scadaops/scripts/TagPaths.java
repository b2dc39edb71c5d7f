/*
 * Parses tag references written as "[provider]path" and turns the selector into the id of a live
 * provider. parse only splits the text. provider then resolves the selector against the live
 * provider map, trying the Ignition aliases and the project default first when an Ignition value
 * is given, then a canonical UUID, then the "name" field of each provider's JSON body. label maps
 * the other way, from an id to a display text, and resolution errors surface as a NOT_FOUND or
 * INVALID_CONFIGURATION Failure.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Tag references as scripts write them: an optional [provider] selector followed by a path.
 */
final class TagPaths {

    /**
     * Selector meaning a path relative to a tag event script's tag; provider cannot resolve it and
     * rejects it.
     */
    static final String RELATIVE = ".";
    /**
     * Selector for the project's default provider, honoured only when an Ignition value is given.
     */
    static final String DEFAULT = "~";

    private TagPaths() {}

    record Parsed(String provider, String path) {}

    /**
     * Provider aliases and the project's default provider, used to resolve Ignition-style selectors.
     */
    record Ignition(String projectName, Map<String, UUID> aliases, UUID defaultProvider) {
        Ignition {
            // A null alias map is treated as empty; Map.copyOf also rejects null keys and values.
            aliases = aliases == null ? Map.of() : Map.copyOf(aliases);
        }

        /**
         * Holds no aliases and no default, so ignitionProvider always returns null with it; unlike
         * passing null, "~" still falls back to the single provider and names match ignoring case.
         */
        static final Ignition NONE = new Ignition(null, Map.of(), null);

        /** Exact match first, then a case-insensitive one. */
        UUID alias(String name) {
            UUID exact = aliases.get(name);
            if (exact != null) {
                return exact;
            }
            // Map.copyOf has no defined iteration order, so when two aliases differ only in case,
            // which one matches is unspecified.
            for (Map.Entry<String, UUID> e : aliases.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }

        String aliasOf(UUID providerId) {
            // When one provider has several aliases, which one is returned is likewise
            // unspecified.
            for (Map.Entry<String, UUID> e : aliases.entrySet()) {
                if (e.getValue().equals(providerId)) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    /** Splits "[provider]path" and strips a leading slash from the path. An unclosed [ throws. */
    static Parsed parse(String raw) {
        // Null reads as empty. Text after ] is not stripped and only one leading slash is removed:
        // "[a]/x" gives ("a", "x"), "[a] /x" gives ("a", " /x"), "//x" gives "/x", and "[]x" gives
        // provider "", which provider treats as no selector.
        String text = raw == null ? "" : raw.strip();
        String provider = null;
        if (text.startsWith("[")) {
            // The first ] closes the selector, so a provider name cannot contain ].
            int end = text.indexOf(']');
            if (end < 0) {
                throw new IllegalArgumentException("has an unclosed [provider]");
            }
            provider = text.substring(1, end).strip();
            text = text.substring(end + 1);
        }
        if (text.startsWith("/")) {
            text = text.substring(1);
        }
        return new Parsed(provider, text);
    }

    /**
     * Picks the provider for an operation: an Ignition alias or default when configured, then a
     * provider id, then an exact provider name (case-insensitive as well when Ignition resolution is
     * in play). Without a selector the single live provider is used.
     */
    static UUID provider(String text, Map<UUID, SignalProvider.Provider> providers, Ignition ignition) {
        if (ignition != null) {
            UUID resolved = ignitionProvider(text, providers, ignition);
            if (resolved != null) {
                return resolved;
            }
            // "~" without a configured default falls back to the single live provider.
            if (DEFAULT.equals(text)) {
                text = null;
            }
        }
        // With no selector there must be exactly one live provider.
        if (text == null || text.isEmpty()) {
            return single(providers);
        }
        if (RELATIVE.equals(text)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "[" + RELATIVE + "] paths are relative to a tag event script's tag");
        }
        // A well-formed id that is not live falls through to the name checks instead of failing
        // here.
        UUID id = parseUuid(text);
        if (id != null && providers.containsKey(id)) {
            return id;
        }
        // An exact name match across all providers comes first; the case-insensitive pass runs
        // only when an Ignition is given, so without one "plant" does not match a provider named
        // "Plant".
        for (var e : providers.entrySet()) {
            if (text.equals(providerName(e.getValue()))) {
                return e.getKey();
            }
        }
        if (ignition != null) {
            for (var e : providers.entrySet()) {
                if (text.equalsIgnoreCase(providerName(e.getValue()))) {
                    return e.getKey();
                }
            }
        }
        throw new Failure(Failure.Code.NOT_FOUND, "No live tag provider named '" + text + "'");
    }

    /** Resolves an Ignition alias or "~" to a live provider, null when the form is not in play. */
    private static UUID ignitionProvider(String text, Map<UUID, SignalProvider.Provider> providers, Ignition ignition) {
        // Null, empty and "~" all ask for the project default; when no default is set this returns
        // null and provider falls back to the single live provider.
        boolean byDefault = text == null || text.isEmpty() || DEFAULT.equals(text);
        UUID wanted = byDefault ? ignition.defaultProvider() : ignition.alias(text);
        if (wanted == null) {
            return null; // not an alias: the generic forms decide
        }
        // An alias or default that points at a provider that is not live is an error, not a
        // fallthrough to the other forms.
        if (!providers.containsKey(wanted)) {
            throw new Failure(Failure.Code.NOT_FOUND, byDefault
                    ? "The project's default tag provider is not live"
                    : "The tag provider alias '" + text + "' names a provider that is not live");
        }
        return wanted;
    }

    private static UUID single(Map<UUID, SignalProvider.Provider> providers) {
        if (providers.size() == 1) {
            return providers.keySet().iterator().next();
        }
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, providers.isEmpty()
                ? "No tag provider is live"
                : "Several tag providers are live; address signals as [provider]path");
    }

    /** A label for a provider: alias first, provider name second, the id last. */
    static String label(UUID providerId, Map<UUID, SignalProvider.Provider> providers, Ignition ignition) {
        // The id's string form is the last resort, so a non-null providerId always yields a label,
        // even when it is not in providers.
        String alias = ignition == null ? null : ignition.aliasOf(providerId);
        if (alias != null) {
            return alias;
        }
        SignalProvider.Provider provider = providers.get(providerId);
        String name = provider == null ? null : providerName(provider);
        return name != null ? name : providerId.toString();
    }

    static String providerName(SignalProvider.Provider provider) {
        // Tolerate a body that is missing or not parseable: this runs over every live provider.
        try {
            Object body = Json.parse(provider.bodyJson());
            // Only a JSON object whose "name" member is a string counts; any other shape gives
            // null.
            return body instanceof Map<?, ?> m && m.get("name") instanceof String s ? s : null;
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    static UUID parseUuid(String text) {
        // Only the canonical spelling, ignoring case: shortened forms that UUID.fromString accepts are rejected.
        try {
            UUID id = UUID.fromString(text);
            // For example, "1-2-3-4-5" parses but prints back as
            // "00000001-0002-0003-0004-000000000005", so it is rejected, while canonical text in
            // upper case is accepted.
            return id.toString().equals(text.toLowerCase(Locale.ROOT)) ? id : null;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }
}
