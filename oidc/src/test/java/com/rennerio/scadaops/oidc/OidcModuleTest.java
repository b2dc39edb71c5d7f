/*
 * Tests OpenID Connect sign-in against a stub issuer that runs as a separate Java process on a
 * free port. The issuer knows client gateway with secret s3cret and user alice. One flow is used
 * throughout: begin gives a challenge, signIn plays the browser against the issuer, and
 * completeSession gets the redirect query together with the challenge's transient state. The tests
 * cover the full flow with key rotation and logout, the reachability check, and rules on
 * signatures, expiry, nonce and client secret.
 */
package com.rennerio.scadaops.oidc;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.IdentityProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** OpenID Connect sign-in through the registered kind, against the stand-in issuer of stubs/oidc-provider. */
class OidcModuleTest {
    /**
     * One issuer process serves every test of the class; it is started once and destroyed after
     * all tests.
     */
    static Process issuer;
    static String url;
    static final UUID SECRET = UUID.randomUUID();
    static final HttpClient BROWSER = HttpClient.newHttpClient();
    /**
     * JUnit makes a new test instance per method by default, so each test gets its own Host with a
     * freshly registered type.
     */
    final Host host = new Host();

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Port 0 makes the system pick a free port; the socket is closed again so the issuer can
        // bind it.
        try (var free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the stub's source file with this JDK's launcher; the arguments are the port, client
        // id, client secret and a user with password and groups.
        issuer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/oidc-provider/OidcIssuer.java",
                String.valueOf(port), "gateway", "s3cret", "alice:alice-pw:operators,eng").redirectErrorStream(true).start();
        // Blocks until the issuer prints its first line; with stderr merged, a startup error
        // arrives here instead and fails the assertion.
        assertTrue(new BufferedReader(new InputStreamReader(issuer.getInputStream())).readLine().endsWith("ready"));
        url = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() {
        issuer.destroy();
    }

    IdentityProvider provider() {
        // clientSecretId names SECRET, which the profile's map resolves to "s3cret", the client
        // secret the issuer was started with.
        return host.provider("{\"issuer\":\"" + url + "\",\"clientId\":\"gateway\",\"clientSecretId\":\"" + SECRET
                + "\",\"useUserInfo\":true}", true, Map.of(SECRET, "s3cret"));
    }

    /** The browser's part: the issuer's sign-in with alice's password, and the query it redirects back with. */
    static Map<String, String> signIn(IdentityProvider.Challenge challenge) throws Exception {
        // Credentials are appended with "&", so the challenge redirect must already carry a query;
        // the default HttpClient does not follow redirects, so the 302 itself comes back.
        var answer = BROWSER.send(HttpRequest.newBuilder(URI.create(challenge.redirect() + "&username=alice&password=alice-pw"))
                .build(), HttpResponse.BodyHandlers.discarding());
        assertEquals(302, answer.statusCode());
        Map<String, String> query = new LinkedHashMap<>();
        // Each pair is split at its first "=" and only the value is URL-decoded, e.g.
        // "state=state-1" gives state → state-1.
        for (String pair : URI.create(answer.headers().firstValue("Location").orElseThrow()).getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    IdentityProvider.SignedIn complete(IdentityProvider provider, String state) throws Exception {
        // The challenge's transientState must come back with the callback; completeSession gets it
        // alongside the query.
        var challenge = provider.begin(Host.invocation(), state);
        var query = signIn(challenge);
        // The issuer must echo the state given to begin unchanged.
        assertEquals(state, query.get("state"));
        return provider.completeSession(Host.invocation(), new IdentityProvider.Callback(query, challenge.transientState()));
    }

    @Test
    void codeFlowWithPkceUserInfoAndLogout() throws Exception {
        assertEquals(OidcProviderType.KIND, host.type.descriptor().kind());
        IdentityProvider provider = provider();
        var signedIn = complete(provider, "state-1");
        var assertion = signedIn.assertion();
        assertEquals("alice", assertion.username());
        assertEquals("alice@example.test", assertion.email());
        assertEquals(Set.of("operators", "eng"), assertion.groups());
        // The issuer rotates its key: the next sign-in verifies after one forced key-set refresh.
        BROWSER.send(HttpRequest.newBuilder(URI.create(url + "/rotate")).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.discarding());
        // The same provider signs in again after the rotation; the comment above says this works
        // after a single forced refresh of the key set.
        assertEquals("alice", complete(provider, "state-2").assertion().username());

        // Logout uses the session that sign-in returned; the issuer is expected to send the
        // browser to the logout path beside the callback URL, carrying the state "bye".
        var logout = provider.beginLogout(Host.invocation(), signedIn.providerSession(), "bye");
        assertTrue(logout.redirect().toString().startsWith(url + "/logout?id_token_hint="));
        var back = BROWSER.send(HttpRequest.newBuilder(logout.redirect()).build(), HttpResponse.BodyHandlers.discarding());
        assertEquals("http://127.0.0.1:8088/api/v1/auth/providers/x/logout?state=bye",
                back.headers().firstValue("Location").orElseThrow());
    }

    @Test
    void providerTest() {
        // Against the running issuer the check passes; port 1 on loopback has no issuer, and the
        // failure is UNAVAILABLE rather than a configuration error.
        provider().check(Host.invocation());
        var unreachable = assertThrows(Failure.class, () -> host.provider(
                "{\"issuer\":\"http://127.0.0.1:1\",\"clientId\":\"gateway\"}", true, Map.of()).check(Host.invocation()));
        assertEquals(Failure.Code.UNAVAILABLE, unreachable.code());
    }

    @Test
    void tokenRules() throws Exception {
        // Signature: the issuer's token verifies with its published key, a token with altered claims does not.
        String token = (String) ((Map<?, ?>) Json.parse(complete(provider(), "s").providerSession())).get("idToken");
        // The key set is read from the issuer's /jwks directly, and its first key checks the token
        // taken from a real session.
        var http = new Http(Http.defaultClient());
        var key = new Jwks(http, Clock.systemUTC()).keys(URI.create(url + "/jwks"), Duration.ofSeconds(5)).get(0);
        assertTrue(Jwt.parse(token).verify(key.publicKey()));
        String[] parts = token.split("\\.");
        // Only the payload changes, from "eng" to "admins", and it is re-encoded without padding;
        // header and signature stay the same, so verification must fail.
        String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)
                        .replace("\"eng\"", "\"admins\"").getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
        assertFalse(Jwt.parse(forged).verify(key.publicKey()));

        // Expiry: an hour later the same kind of token has expired.
        var later = new OidcProviderType(Http.defaultClient(), Clock.offset(Clock.systemUTC(), Duration.ofHours(1)))
                .create("{\"issuer\":\"" + url + "\",\"clientId\":\"gateway\",\"clientSecretId\":\"" + SECRET + "\"}",
                        host.profile(true, Map.of(SECRET, "s3cret")));
        // This type's clock runs an hour ahead, so a token the issuer has just issued is already
        // past its expiry and sign-in is refused with PERMISSION_DENIED.
        var expired = assertThrows(Failure.class, () -> complete(later, "s"));
        assertEquals(Failure.Code.PERMISSION_DENIED, expired.code());
        assertTrue(expired.getMessage().contains("expired"));

        // A callback carrying another attempt's nonce is refused.
        IdentityProvider provider = provider();
        var challenge = provider.begin(Host.invocation(), "s");
        var query = signIn(challenge);
        // The regex swaps the nonce value in the transient state's JSON text for "x", so it no
        // longer matches the nonce in the id token.
        var replayed = assertThrows(Failure.class, () -> provider.completeSession(Host.invocation(),
                new IdentityProvider.Callback(query, challenge.transientState().replaceAll("\"nonce\":\"[^\"]+\"", "\"nonce\":\"x\""))));
        assertTrue(replayed.getMessage().contains("nonce"));

        // A wrong client secret is the operator's mistake, not a refused person.
        var client = assertThrows(Failure.class, () -> complete(host.provider("{\"issuer\":\"" + url
                + "\",\"clientId\":\"gateway\",\"clientSecretId\":\"" + SECRET + "\"}", true, Map.of(SECRET, "guess")), "s"));
        // The secret map gives "guess" instead of "s3cret", so the issuer refuses the client, and
        // this is reported as INVALID_CONFIGURATION.
        assertEquals(Failure.Code.INVALID_CONFIGURATION, client.code());
    }
}
