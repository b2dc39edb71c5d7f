/*
 * Turns a JSON request body into an immutable client-connection record, rejecting anything that
 * breaks its rules. parse reads every field through one Json.Obj, checks it, and calls done()
 * before building the record. endpoint() parses the endpoint as a URI and checks its scheme, host,
 * user info and fragment. SCHEMA_JSON states the same limits and defaults. toString prints only
 * the name, scheme and host.
 */
package com.rennerio.scadaops.mcp;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

/** How the gateway reaches an MCP server. */
record ClientSettings(String name, URI endpoint, Auth auth, UUID tokenSecretId, int timeoutMs,
                      boolean exposeTools, boolean enabled) {

    enum Auth { NONE, BEARER }

    /**
     * The shape of a client connection. The token never appears here: only its secret id is
     * referenced.
     */
    static final String SCHEMA_JSON = """
            {"$schema":"https://json-schema.org/draft/2020-12/schema",
             "$id":"https://product.example/schemas/mcp/client-1.json",
             "title":"MCP client connection","type":"object","additionalProperties":false,
             "required":["name","endpoint"],
             "properties":{
              "name":{"type":"string","minLength":1,"maxLength":128},
              "endpoint":{"type":"string","pattern":"^https?://","maxLength":2048,
                "description":"The server's MCP endpoint, for example https://host/mcp (Streamable HTTP) or https://host/sse (HTTP+SSE)"},
              "auth":{"enum":["NONE","BEARER"],"default":"NONE"},
              "tokenSecretId":{"type":["string","null"],"format":"secret-id",
                "description":"The bearer token (auth BEARER)"},
              "timeoutMs":{"type":"integer","minimum":1000,"maximum":300000,"default":30000},
              "exposeTools":{"type":"boolean","default":false,
                "description":"Offer the approved tools through the gateway's MCP server as connection_<name>_<tool>"},
              "enabled":{"type":"boolean","default":true}}}
            """;

    /**
     * Every failure comes from o.bad with the field's name, so the first broken field ends
     * parsing. The auth and token checks run both ways: BEARER without tokenSecretId is rejected,
     * and so is NONE with one. A returned record therefore always pairs BEARER with a token id and
     * NONE with none.
     */
    static ClientSettings parse(String body) {
        var o = Json.Obj.parse("client", body);
        var name = o.required("name", 128);
        if (name.chars().anyMatch(Character::isISOControl)) {
            throw o.bad("name", "has control text");
        }
        var endpoint = endpoint(o, o.required("endpoint", 2048));
        var auth = o.enumeration("auth", Auth.class, Auth.NONE);
        var token = o.uuid("tokenSecretId");
        if (auth == Auth.BEARER && token == null) {
            throw o.bad("tokenSecretId", "is required for BEARER");
        }
        if (auth == Auth.NONE && token != null) {
            throw o.bad("tokenSecretId", "needs auth BEARER");
        }
        // The bounds given here are the schema's 1000 to 300000, so the narrowing cast keeps the
        // value; 30000 is the value given for an absent field.
        int timeout = (int) o.integer("timeoutMs", 30_000L, 1_000L, 300_000L);
        var expose = o.bool("exposeTools", false);
        var enabled = o.bool("enabled", true);
        // Called only after every known field has been read.
        o.done();
        return new ClientSettings(name, endpoint, auth, token, timeout, expose, enabled);
    }

    private static URI endpoint(Json.Obj o, String text) {
        final URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException e) {
            throw o.bad("endpoint", "is not a URL");
        }
        var scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw o.bad("endpoint", "must be an http or https URL");
        }
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            throw o.bad("endpoint", "needs a host");
        }
        if (uri.getRawUserInfo() != null) {
            // Credentials belong in the secret store, not in the URL.
            throw o.bad("endpoint", "must not carry credentials");
        }
        if (uri.getRawFragment() != null) {
            throw o.bad("endpoint", "must not have a fragment");
        }
        return uri;
    }

    @Override
    public String toString() {
        return "ClientSettings[" + name + ", " + endpoint.getScheme() + "://" + endpoint.getHost() + "]";
    }
}
