/*
 * Parses a connection's settings from JSON into this record, applying defaults, enforcing length
 * and range limits, and checking that the credential fields match the chosen auth mode. The
 * endpoint is checked to be a plain http or https URL and is rebuilt with lowercase scheme and no
 * trailing slashes. SCHEMA_JSON describes the same fields, limits and defaults that parse()
 * applies.
 */
package com.rennerio.scadaops.i3x;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

/** An {@code I3xConnection}'s recorded settings. The endpoint is the server's versioned base URL,
        without trailing slashes. */
record I3xSettings(String name, URI endpoint, I3xSettings.Auth auth, UUID tokenSecretId, String username,
                   UUID passwordSecretId, int timeoutMs, int pollIntervalMs, boolean useStreaming,
                   boolean enabled) {
    enum Auth { NONE, BEARER, BASIC }

    /**
     * The limits and defaults here match those enforced in parse().
     */
    static final String SCHEMA_JSON = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema",
             "$id":"https://vendor.example/schemas/i3x/connection-1.json",
             "title":"I3X connection","type":"object","additionalProperties":false,
             "required":["name","endpoint"],
             "properties":{
              "name":{"type":"string","minLength":1,"maxLength":128},
              "endpoint":{"type":"string","pattern":"^https?://","maxLength":2048,
                "description":"The server's versioned base URL, for example https://host/i3x/v1"},
              "auth":{"enum":["NONE","BEARER","BASIC"],"default":"NONE"},
              "tokenSecretId":{"type":["string","null"],"format":"secret-id",
                "description":"The bearer token (auth BEARER)"},
              "username":{"type":["string","null"],"maxLength":256,
                "description":"The user name (auth BASIC)"},
              "passwordSecretId":{"type":["string","null"],"format":"secret-id",
                "description":"The password (auth BASIC)"},
              "timeoutMs":{"type":"integer","minimum":1000,"maximum":300000,"default":10000},
              "pollIntervalMs":{"type":"integer","minimum":100,"maximum":3600000,"default":1000,
                "description":"Sync polling interval when the server offers no streaming or useStreaming is false"},
              "useStreaming":{"type":"boolean","default":true,
                "description":"Use SSE streaming when the server declares capabilities.subscribe.stream"},
              "enabled":{"type":"boolean","default":true}}}
            """;

    static I3xSettings parse(String body) {
        Json.Obj o = Json.Obj.parse("connection", body);
        String name = o.required("name", 128);
        // Control characters in the name are rejected.
        if (name.chars().anyMatch(Character::isISOControl)) {
            throw o.bad("name", "has control text");
        }
        URI endpoint = endpoint(o, o.required("endpoint", 2048));
        Auth auth = o.enumeration("auth", Auth.class, Auth.NONE);
        UUID token = o.uuid("tokenSecretId");
        String username = o.string("username", null, 256);
        UUID password = o.uuid("passwordSecretId");
        // Checked only after every credential field has been read, so the combination is judged as
        // a whole.
        checkAuth(o, auth, token, username, password);
        // The allowed range fits an int, so the cast loses nothing.
        int timeout = (int) o.integer("timeoutMs", 10_000, 1000, 300_000);
        int poll = (int) o.integer("pollIntervalMs", 1000, 100, 3_600_000);
        boolean streaming = o.bool("useStreaming", true);
        boolean enabled = o.bool("enabled", true);
        o.done();
        return new I3xSettings(name, endpoint, auth, token, username, password, timeout, poll, streaming, enabled);
    }

    private static void checkAuth(Json.Obj o, Auth auth, UUID token, String username, UUID password) {
        // BEARER needs a token and no user name or password; BASIC needs a non-empty user name and
        // a password and no token; NONE allows none of them, so NONE with a user name fails on
        // "username".
        if (auth == Auth.BEARER && token == null) {
            throw o.bad("tokenSecretId", "is required for BEARER");
        }
        if (auth != Auth.BEARER && token != null) {
            throw o.bad("tokenSecretId", "needs auth BEARER");
        }
        if (auth == Auth.BASIC && (username == null || username.isEmpty())) {
            throw o.bad("username", "is required for BASIC");
        }
        if (auth == Auth.BASIC && password == null) {
            throw o.bad("passwordSecretId", "is required for BASIC");
        }
        if (auth != Auth.BASIC && (username != null || password != null)) {
            // With both a user name and a password given, the user name is the field named.
            throw o.bad(username != null ? "username" : "passwordSecretId", "needs auth BASIC");
        }
        // ':' separates user name and password in Basic credentials.
        if (username != null && (username.indexOf(':') >= 0 || hasControl(username))) {
            throw o.bad("username", "must not contain ':' or control characters");
        }
    }

    private static boolean hasControl(String text) {
        return text.chars().anyMatch(Character::isISOControl);
    }

    private static URI endpoint(Json.Obj o, String text) {
        URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException e) {
            throw o.bad("endpoint", "is not a URL");
        }
        // A missing scheme becomes empty and fails the check below; "HTTPS" is lowercased and
        // passes.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw o.bad("endpoint", "must be an http or https URL");
        }
        // getHost() is null when the authority is not a host name, so such a URL is rejected too.
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            throw o.bad("endpoint", "needs a host");
        }
        if (uri.getRawUserInfo() != null) {
            throw o.bad("endpoint", "must not carry credentials");
        }
        if (uri.getRawQuery() != null) {
            throw o.bad("endpoint", "must not have a query");
        }
        if (uri.getRawFragment() != null) {
            throw o.bad("endpoint", "must not have a fragment");
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        // Strips every trailing slash, so a path "/i3x/v1//" becomes "/i3x/v1" and a root "/"
        // becomes empty.
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // Rebuilt from the raw authority and raw path, so a port and any percent-encoding are kept
        // as given.
        return URI.create(scheme + "://" + uri.getRawAuthority() + path);
    }

    @Override
    public String toString() {
        // Never the token, the password, or the full URL.
        return "I3xSettings[" + name + ", " + endpoint.getScheme() + "://" + endpoint.getHost() + "]";
    }
}
