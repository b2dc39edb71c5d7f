/*
 * Turns a JSON sign-in profile body into an immutable IdentityProviderConfig and answers which
 * roles a sign-in receives. parse checks the body field by field with the text, bool and roles
 * helpers, canonicalizes the provider settings and hands the result to the compact constructor,
 * which copies every collection. The nested Type exposes the profile as a resource type: its
 * validate runs parse, finds the kind in IdentityProviderRegistry and builds the provider once so
 * the kind can check its own settings. rolesFor and rolesNamed combine defaultRoles with the group
 * mappings.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.IdentityProvider;
import com.rennerio.scadaops.sdk.IdentityProviderType;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceType;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * One configured way to sign in: name, kind, label, enabled, provider settings, callback,
 * group-to-role mappings, user creation policy and a timeout.
 */

public record IdentityProviderConfig(UUID id,
                                     String name,
                                     String kind,
                                     String label,
                                     boolean enabled,
                                     String settingsJson,
                                     String callbackUrl,
                                     Map<String, Set<UUID>> roleMappings,
                                     Set<UUID> defaultRoles,
                                     boolean createUsers,
                                     boolean linkExistingByUsername,
                                     boolean development,
                                     int timeoutMs) {

    public static final NamespacedId TYPE =
            new NamespacedId("com.rennerio.scadaops.identity/provider");

    public static final int MAX_NAME = 128;
    public static final int MAX_MAPPINGS = 256;
    public static final int MAX_SETTINGS = 64 * 1024;
    public static final int DEFAULT_TIMEOUT_MS = 10_000;

    /**
     * Every top-level key parse accepts; any other key fails the whole body.
     */
    private static final Set<String> FIELDS = Set.of("name", "kind", "label", "enabled",
            "settings", "callbackUrl", "roleMappings", "defaultRoles", "createUsers",
            "linkExistingByUsername", "development", "timeoutMs");

    public IdentityProviderConfig {
        Objects.requireNonNull(id);
        Objects.requireNonNull(name);
        Objects.requireNonNull(kind);
        Objects.requireNonNull(settingsJson);
        // A missing label falls back to the name. roleMappings and defaultRoles must be non-null;
        // the map keeps its insertion order while each role set and the map itself become
        // unmodifiable.
        label = label == null ? name : label;
        var mappings = new LinkedHashMap<String, Set<UUID>>();
        for (var entry : roleMappings.entrySet()) {
            mappings.put(entry.getKey(), Set.copyOf(entry.getValue()));
        }
        roleMappings = Collections.unmodifiableMap(mappings);
        defaultRoles = Set.copyOf(defaultRoles);
    }

    /** Parses and validates a sign-in profile body. */
    public static IdentityProviderConfig parse(UUID id, String bodyJson) {
        JsonNode body;
        try {
            // Any parse failure, including a body that is not a JSON object, is reported as one
            // configuration error.
            body = CanonicalJson.object(bodyJson);
        } catch (RuntimeException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Sign-in profile must be an object");
        }
        // Unknown keys are rejected before any value is read, so a misspelled optional field fails
        // instead of silently taking its default.
        for (var field : body.properties()) {
            if (!FIELDS.contains(field.getKey())) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "Unknown field " + field.getKey());
            }
        }
        var name = text(body, "name", MAX_NAME, true);
        var kind = text(body, "kind", 128, true);
        // The kind must match IdentityProviderType.KIND_PATTERN; the registry later looks the kind
        // up by this exact string.
        if (!IdentityProviderType.KIND_PATTERN.matcher(kind).matches()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "kind must be <publisher>/<name>");
        }
        var label = text(body, "label", 64, false);
        var enabled = bool(body, "enabled", true);
        // Missing or null settings become an empty object; any non-object value, such as an array,
        // fails.
        var settings = body.path("settings");
        if (settings.isMissingNode() || settings.isNull()) {
            settings = CanonicalJson.object("{}");
        }
        if (!settings.isObject()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "settings must be an object");
        }
        // Settings are stored in canonical form, and the 64 KiB limit (65536 chars) is measured on
        // that form, not on the submitted text.
        var settingsJson = CanonicalJson.canonicalObject(settings.toString());
        if (settingsJson.length() > MAX_SETTINGS) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "settings are at most 64 KiB");
        }
        var callback = text(body, "callbackUrl", 2048, false);
        if (callback != null) {
            validateCallback(callback);
        }
        var mappings = new LinkedHashMap<String, Set<UUID>>();
        var mappingsNode = body.path("roleMappings");
        if (!mappingsNode.isMissingNode() && !mappingsNode.isNull()) {
            if (!mappingsNode.isObject()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "roleMappings must map group names to roles");
            }
            for (var mapping : mappingsNode.properties()) {
                // Group names are kept as given, not stripped, so lookups in rolesFor match them
                // exactly, case included.
                if (mapping.getKey().isBlank() || mapping.getKey().length() > 256) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "roleMappings: group names are 1 to 256 chars");
                }
                mappings.put(mapping.getKey(), roles(mapping.getValue(),
                        "roleMappings." + mapping.getKey()));
            }
            // The count is checked after every entry has been parsed, so a bad entry is reported
            // before an oversized map.
            if (mappings.size() > MAX_MAPPINGS) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "roleMappings: at most " + MAX_MAPPINGS);
            }
        }
        // Missing or null defaultRoles mean no roles for every sign-in; otherwise the value goes
        // through the same roles check as a mapping.
        var defaults = body.path("defaultRoles").isMissingNode()
                || body.path("defaultRoles").isNull()
                ? Set.<UUID>of() : roles(body.path("defaultRoles"), "defaultRoles");
        var timeout = DEFAULT_TIMEOUT_MS;
        var timeoutNode = body.path("timeoutMs");
        if (!timeoutNode.isMissingNode() && !timeoutNode.isNull()) {
            // Only values that fit an int and lie in 1000 to 60000 ms are taken; absent or null
            // keeps the 10 s default.
            if (!timeoutNode.canConvertToInt() || timeoutNode.asInt() < 1000
                    || timeoutNode.asInt() > 60_000) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "timeoutMs must be 1000 to 60000");
            }
            timeout = timeoutNode.asInt();
        }
        // Unset flags default to createUsers true and linkExistingByUsername and development
        // false, as enabled defaults to true above.
        return new IdentityProviderConfig(id, name, kind, label, enabled, settingsJson, callback,
                mappings, defaults, bool(body, "createUsers", true),
                bool(body, "linkExistingByUsername", false), bool(body, "development", false),
                timeout);
    }

    private static void validateCallback(String callback) {
        URI uri;
        try {
            uri = new URI(callback);
        } catch (URISyntaxException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "callbackUrl must be a URL");
        }
        // The URI must be absolute with a host, use the http or https scheme and carry no query or
        // fragment; a relative path or a URI with a query string fails.
        if (!uri.isAbsolute() || uri.getHost() == null
                || (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme()))
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "callbackUrl must be an absolute http(s) URL without query or fragment");
        }
    }

    /**
     * Missing or null gives null or, when required, fails; a non-string fails; the stripped value
     * must be 1 to max chars, so whitespace-only text counts as empty.
     */
    private static String text(JsonNode body, String field, int max, boolean required) {
        var node = body.path(field);
        if (node.isMissingNode() || node.isNull()) {
            if (required) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, field + " is required");
            }
            return null;
        }
        if (!node.isTextual()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, field + " must be a string");
        }
        var value = node.textValue().strip();
        if (value.isEmpty() || value.length() > max) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    field + " must be 1 to " + max + " characters");
        }
        return value;
    }

    /**
     * Only a JSON boolean is accepted; a string such as "true" fails rather than being converted.
     */
    private static boolean bool(JsonNode body, String field, boolean fallback) {
        var node = body.path(field);
        if (node.isMissingNode() || node.isNull()) {
            return fallback;
        }
        if (!node.isBoolean()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, field + " must be a boolean");
        }
        return node.booleanValue();
    }

    /**
     * Reads a JSON array of role UUID strings; duplicates collapse before the 32-role limit is
     * counted, and the returned set does not keep the listed order.
     */
    private static Set<UUID> roles(JsonNode node, String field) {
        if (!node.isArray()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, field + " must list roles");
        }
        var roles = new LinkedHashSet<UUID>();
        for (var element : node) {
            try {
                // An element that does not parse as a UUID ends the whole parse with a
                // configuration error naming the field.
                roles.add(UUID.fromString(element.asText("")));
            } catch (IllegalArgumentException ex) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        field + ": " + element.asText("") + " is no role id");
            }
        }
        if (roles.size() > 32) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, field + ": at most 32 roles");
        }
        return Set.copyOf(roles);
    }

    /** Roles any sign-in through this provider may grant: defaults plus every mapped target. */
    public Set<UUID> rolesNamed() {
        // Union of defaults and every mapped role set: defaults {A} with ops→{B} and admins→{A, C}
        // gives {A, B, C}.
        var out = new LinkedHashSet<>(defaultRoles);
        for (var mapped : roleMappings.values()) {
            out.addAll(mapped);
        }
        return out;
    }

    /** Roles a sign-in with these group claims receives: defaults plus mapped matches. */
    public Set<UUID> rolesFor(Set<String> groups) {
        var roles = new LinkedHashSet<UUID>();
        roles.addAll(defaultRoles);
        // Group claims without a mapping add nothing: with defaults {A}, ops→{B} and admins→{C},
        // groups {ops, guests} give {A, B}.
        for (var group : groups) {
            var mapped = roleMappings.get(group);
            if (mapped != null) {
                roles.addAll(mapped);
            }
        }
        return Set.copyOf(roles);
    }

    /** The group names the mapping watches, sorted. */
    public List<String> mappedGroups() {
        // A TreeSet sorts the names in natural String order before the immutable copy.
        return List.copyOf(new TreeSet<>(roleMappings.keySet()));
    }

    Duration timeout() {
        return Duration.ofMillis(timeoutMs);
    }

    /** The resource type: validation returns the secrets the configured provider declares. */
    public static final class Type implements ResourceType {

        /**
         * JSON Schema for the profile body, published through schemaJson; parse does its own
         * checks and does not read this schema, so a field change needs both edited.
         */
        static final String SCHEMA = """
                {"$schema":"https://json-schema.org/draft/2020-12/schema","type":"object",\
                "additionalProperties":false,"required":["name","kind"],"properties":\
                {"name":{"type":"string","minLength":1,"maxLength":128},\
                "kind":{"type":"string","pattern":"^[a-z][a-z0-9.-]{0,63}/[a-z][A-Za-z0-9_-]{0,63}$"},\
                "label":{"type":"string","minLength":1,"maxLength":64},\
                "enabled":{"type":"boolean"},"settings":{"type":"object"},\
                "callbackUrl":{"type":"string","format":"uri"},\
                "roleMappings":{"type":"object","maxProperties":256,"additionalProperties":\
                {"type":"array","maxItems":32,"items":{"type":"string","format":"uuid"}}},\
                "defaultRoles":{"type":"array","maxItems":32,"items":\
                {"type":"string","format":"uuid"}},\
                "createUsers":{"type":"boolean"},"linkExistingByUsername":{"type":"boolean"},\
                "development":{"type":"boolean"},"timeoutMs":\
                {"type":"integer","minimum":1000,"maximum":60000}}}""";

        /**
         * Hash of the schema's UTF-8 bytes, so any edit to SCHEMA changes the digest reported by
         * schemaDigest.
         */
        private static final Digest DIGEST =
                CanonicalJson.sha256(SCHEMA.getBytes(StandardCharsets.UTF_8));

        private final IdentityProviderRegistry registry;

        public Type(IdentityProviderRegistry registry) {
            this.registry = Objects.requireNonNull(registry);
        }

        @Override
        public NamespacedId typeId() {
            return TYPE;
        }

        @Override
        public int schemaVersion() {
            return 1;
        }

        @Override
        public Digest schemaDigest() {
            return DIGEST;
        }

        @Override
        public Set<UUID> validate(String canonicalBodyJson) {
            // The id is random because only the body's content is checked here; parse failures
            // propagate as configuration errors.
            var config = IdentityProviderConfig.parse(UUID.randomUUID(), canonicalBodyJson);
            var providerType = registry.type(config.kind());
            if (providerType == null) {
                // Until the owning module registers the kind, the settings cannot be validated.
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "The sign-in kind " + config.kind() + " is not registered on this gateway");
            }
            // Instantiating runs the kind's own settings validation.
            var provider = providerType.create(config.settingsJson(),
                    ExternalLogins.validationHost(config));
            // A kind whose create returns null is treated as a rejected configuration; otherwise
            // the secrets the built provider declares are returned as an immutable set.
            if (provider == null) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The kind gave no provider");
            }
            return Set.copyOf(provider.secrets());
        }

        @Override
        public Activation activation() {
            return Activation.LIVE;
        }

        @Override
        public String schemaJson() {
            return SCHEMA;
        }
    }
}
