/*
 * Turns a profile's JSON settings text into an immutable OidcSettings, failing on the first bad
 * field. parse reads the JSON into a map and rejects unknown keys first. It then checks each field
 * through the small helpers text, claim, bool, scopes and issuer, filling in defaults for missing
 * optional fields. Every rejection is a Failure built by invalid. SCHEMA describes the same fields
 * for a settings form.
 */
package com.rennerio.scadaops.oidc;

import com.rennerio.scadaops.sdk.Failure;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Non-secret provider settings, parsed and validated from the profile's JSON.
 * The client secret is only referenced by its secret id.
 */
record OidcSettings(String issuer, String clientId, UUID clientSecretId, List<String> scopes, String usernameClaim, String displayNameClaim, String emailClaim, String groupsClaim, boolean useUserInfo, int clockSkewSeconds, Map<String, String> extraAuthorizationParameters, boolean singleLogout) {

    /**
     * The full set of accepted top-level keys; parse rejects any other key before it reads a
     * single value, so a new field must be added here as well as in parse.
     */
    static final Set<String> FIELDS = Set.of("issuer", "clientId", "clientSecretId", "scopes", "usernameClaim", "displayNameClaim", "emailClaim", "groupsClaim", "useUserInfo", "singleLogout", "clockSkewSeconds", "extraAuthorizationParameters");

    /**
     * Returned as is when scopes is absent; it already contains openid, so it needs no insertion.
     */
    static final List<String> DEFAULT_SCOPES = List.of("openid", "profile", "email");

    static final int MAX_SKEW = 300;

    /**
     * Copies both collections so later changes to the caller's list or map cannot reach the
     * record; the map copy keeps insertion order.
     */
    OidcSettings {
        scopes = List.copyOf(scopes);
        extraAuthorizationParameters = Collections.unmodifiableMap(new LinkedHashMap<>(extraAuthorizationParameters));
    }

    /**
     * Claim names are 1 to 128 characters, limited to letters, digits and the listed punctuation.
     */
    private static final Pattern CLAIM = Pattern.compile("[A-Za-z0-9_.:/-]{1,128}");

    private static final Pattern SCOPE = Pattern.compile("[\\x21\\x23-\\x5B\\x5D-\\x7E]{1,128}");

    /**
     * Extra parameter names are letters, digits and underscore only, at most 64 characters.
     */
    private static final Pattern PARAMETER = Pattern.compile("[A-Za-z0-9_]{1,64}");

    /**
     * Authorization parameters that extraAuthorizationParameters may not set.
     */
    private static final Set<String> RESERVED_PARAMETERS = Set.of("response_type", "client_id", "redirect_uri", "scope", "state", "nonce", "code_challenge", "code_challenge_method", "response_mode");

    /**
     * The development flag only relaxes the issuer scheme check; every other rule is the same
     * either way.
     */
    static OidcSettings parse(String json, boolean development) {
        Object parsed;
        try {
            // Null or blank input is read as an empty object, so it passes the key check and then
            // fails with "issuer is required".
            parsed = Json.parse(json == null || json.isBlank() ? "{}" : json);
        } catch (RuntimeException ex) {
            throw invalid("settings must be JSON: " + ex.getMessage());
        }
        if (!(parsed instanceof Map<?, ?> map)) {
            throw invalid("settings must be an object");
        }
        // Keys are compared by their string form, and a single stray key fails the whole profile
        // even if every known field is valid.
        for (Object key : map.keySet()) {
            if (!FIELDS.contains(String.valueOf(key))) {
                throw invalid("unknown setting " + key);
            }
        }

        var issuer = issuer(text(map, "issuer", true, 512), development);
        var clientId = text(map, "clientId", true, 256);
        UUID clientSecretId = null;
        // The secret id is optional; when it is absent clientSecretId stays null, and when present
        // it must parse as a UUID.
        var secretText = text(map, "clientSecretId", false, 64);
        if (secretText != null) {
            try {
                clientSecretId = UUID.fromString(secretText);
            } catch (IllegalArgumentException ex) {
                throw invalid("clientSecretId must be a secret id");
            }
        }

        var scopes = scopes(map.get("scopes"));
        var usernameClaim = claim(map, "usernameClaim", "preferred_username");
        var displayNameClaim = claim(map, "displayNameClaim", "name");
        var emailClaim = claim(map, "emailClaim", "email");
        var groupsClaim = claim(map, "groupsClaim", "groups");
        var useUserInfo = bool(map, "useUserInfo", false);

        // Default skew is 60 seconds. A JSON number is accepted only as a BigDecimal with no
        // positive scale, so 120 gives 120, while 1.5 and 120.0 are rejected because their scale
        // is 1.
        int skew = 60;
        var skewValue = map.get("clockSkewSeconds");
        if (skewValue != null) {
            if (!(skewValue instanceof BigDecimal value) || value.scale() > 0 || value.intValue() < 0 || value.intValue() > MAX_SKEW) {
                throw invalid("clockSkewSeconds must be 0 to " + MAX_SKEW);
            }
            skew = value.intValue();
        }

        var extra = new LinkedHashMap<String, String>();
        var extraValue = map.get("extraAuthorizationParameters");
        if (extraValue != null) {
            if (!(extraValue instanceof Map<?, ?> extraMap)) {
                throw invalid("extraAuthorizationParameters must be an object of strings");
            }
            // At most 16 entries; the check runs before any name or value is examined.
            if (extraMap.size() > 16) {
                throw invalid("extraAuthorizationParameters: at most 16");
            }
            for (var entry : extraMap.entrySet()) {
                var name = String.valueOf(entry.getKey());
                // A name fails if it is malformed or one of the reserved names, so these fields
                // cannot override parameters that the authorization request sets itself.
                if (!PARAMETER.matcher(name).matches() || RESERVED_PARAMETERS.contains(name)) {
                    throw invalid("extraAuthorizationParameters: " + name + " is not allowed");
                }
                // Values must be non-empty strings of at most 256 characters. Numbers or booleans
                // are rejected, not converted.
                if (!(entry.getValue() instanceof String value) || value.isEmpty() || value.length() > 256) {
                    throw invalid("extraAuthorizationParameters: " + name + " must be a short string");
                }
                extra.put(name, value);
            }
        }
        // Single logout defaults to on, unlike useUserInfo, which defaults to off.
        var singleLogout = bool(map, "singleLogout", true);
        return new OidcSettings(issuer, clientId, clientSecretId, scopes, usernameClaim, displayNameClaim, emailClaim, groupsClaim, useUserInfo, skew, extra, singleLogout);
    }

    /**
     * The issuer is kept without a trailing slash.
     */
    private static String issuer(String value, boolean development) {
        URI uri;
        try {
            uri = new URI(value);
        } catch (URISyntaxException ex) {
            throw invalid("issuer must be a URL");
        }
        // The URI must have a scheme and a host and carry no query or fragment; a relative path or
        // an opaque URI fails here.
        if (!uri.isAbsolute() || uri.getHost() == null || uri.getQuery() != null || uri.getFragment() != null) {
            throw invalid("issuer must be an absolute URL without query or fragment");
        }
        // https is always allowed, and http only when development is true; every other scheme
        // fails.
        if (!"https".equals(uri.getScheme()) && !(development && "http".equals(uri.getScheme()))) {
            throw invalid("issuer must use https (http needs the profile's development flag)");
        }
        // Only one trailing slash is removed, so a value ending in two slashes keeps one of them.
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * Duplicates are dropped while the first-seen order is kept, and openid is put first if it is
     * missing. For example, ["email","profile","email"] becomes ["openid","email","profile"].
     */
    private static List<String> scopes(Object value) {
        if (value == null) {
            return DEFAULT_SCOPES;
        }
        if (!(value instanceof List<?> list)) {
            throw invalid("scopes must be an array of strings");
        }
        // The size limit counts raw items, so duplicates count toward the 32.
        if (list.size() > 32) {
            throw invalid("scopes: at most 32");
        }
        var scopes = new ArrayList<String>();
        for (var item : list) {
            // A single non-string item or a token outside the SCOPE pattern rejects the whole
            // list.
            if (!(item instanceof String scope) || !SCOPE.matcher(scope).matches()) {
                throw invalid("scopes: each scope is a token without spaces");
            }
            if (!scopes.contains(scope)) {
                scopes.add(scope);
            }
        }
        if (!scopes.contains("openid")) {
            scopes.add(0, "openid");
        }
        return scopes;
    }

    /**
     * An absent claim falls back to its default; a present one is stripped by text, then must
     * match CLAIM.
     */
    private static String claim(Map<?, ?> map, String field, String fallback) {
        var value = text(map, field, false, 128);
        if (value == null) {
            return fallback;
        }
        if (!CLAIM.matcher(value).matches()) {
            throw invalid(field + " must be a claim name");
        }
        return value;
    }

    /**
     * Missing keys and JSON null are treated the same, both returning null or failing if required.
     * Strings are stripped before the length check, so "  abc  " yields "abc", and a value of only
     * spaces fails as empty.
     */
    private static String text(Map<?, ?> map, String field, boolean required, int max) {
        var value = map.get(field);
        if (value == null) {
            if (required) {
                throw invalid(field + " is required");
            }
            return null;
        }
        if (!(value instanceof String text)) {
            throw invalid(field + " must be a string");
        }
        var stripped = text.strip();
        if (stripped.isEmpty() || stripped.length() > max) {
            throw invalid(field + " must be 1 to " + max + " characters");
        }
        return stripped;
    }

    /**
     * A missing or null value gives the fallback; a string such as "true" is rejected, not parsed.
     */
    private static boolean bool(Map<?, ?> map, String field, boolean fallback) {
        var value = map.get(field);
        if (value == null) {
            return fallback;
        }
        if (!(value instanceof Boolean flag)) {
            throw invalid(field + " must be a boolean");
        }
        return flag;
    }

    /**
     * Returns the Failure rather than throwing it, so callers write throw invalid(...); every
     * message gets the same "OpenID Connect: " prefix.
     */
    static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, "OpenID Connect: " + message);
    }

    /**
     * Describes the same fields, defaults and limits as parse for a settings form, but parse alone
     * enforces them. Patterns, the 16-entry and 32-scope limits, and the reserved names appear
     * only in the code.
     */
    static final String SCHEMA = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema","type":"object","additionalProperties":false,"required":["issuer","clientId"],"properties":{"issuer":{"type":"string","format":"uri","title":"Issuer URL","description":"The provider's issuer, as in its discovery document (https)"},"clientId":{"type":"string","minLength":1,"maxLength":256,"title":"Client ID"},"clientSecretId":{"type":"string","format":"uuid","title":"Client secret","description":"A secret holding the client secret; leave empty for a public client (PKCE only)","x-secret":true},"scopes":{"type":"array","items":{"type":"string"},"default":["openid","profile","email"],"title":"Scopes"},"usernameClaim":{"type":"string","default":"preferred_username","title":"Username claim"},"displayNameClaim":{"type":"string","default":"name","title":"Display name claim"},"emailClaim":{"type":"string","default":"email","title":"E-mail claim"},"groupsClaim":{"type":"string","default":"groups","title":"Groups claim","description":"The claim whose values are mapped to roles"},"useUserInfo":{"type":"boolean","default":false,"title":"Call UserInfo","description":"Also read claims from the UserInfo endpoint (for providers that keep groups out of the ID token)"},"clockSkewSeconds":{"type":"integer","minimum":0,"maximum":300,"default":60,"title":"Clock skew (s)"},"extraAuthorizationParameters":{"type":"object","additionalProperties":{"type":"string"},"title":"Extra authorization parameters","description":"Added to the authorization request (prompt, domain_hint, ...)"},"singleLogout":{"type":"boolean","default":true,"title":"Sign out at the provider","description":"When a person signs out, also end their session at the issuer (its end_session_endpoint), if it offers one"}}}""";
}
