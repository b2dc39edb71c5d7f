/*
 * Stand-in for an OpenID Connect provider (the identity provider of OIDC sign-in), on loopback:
 * discovery, a JWKS with the RSA key it makes at start (POST /rotate makes a new one), an authorize
 * endpoint with a sign-in form that redirects back with code and state, a token endpoint that checks
 * the code, redirect_uri, the PKCE S256 verifier and the client (Basic, or none for a public client)
 * and answers an RS256 ID token, UserInfo with the access token, and end_session.
 *
 *   java stubs/oidc-provider/OidcIssuer.java PORT CLIENT_ID CLIENT_SECRET|- USER:PASSWORD[:GROUP,GROUP]...
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OidcIssuer {
    record User(String name, String password, String groups) {}
    record Grant(String user, String clientId, String redirect, String challenge, String nonce, Instant expires) {}

    static final SecureRandom RANDOM = new SecureRandom();
    static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    static final Map<String, User> USERS = new LinkedHashMap<>();
    static final Map<String, Grant> CODES = new ConcurrentHashMap<>();
    static final Map<String, String> ACCESS = new ConcurrentHashMap<>();
    static volatile KeyPair key;
    static volatile String kid;
    static String issuer, clientId, clientSecret;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        clientId = args[1];
        clientSecret = args[2].equals("-") ? null : args[2];
        for (int i = 3; i < args.length; i++) {
            String[] p = args[i].split(":", 3);
            USERS.put(p[0], new User(p[0], p[1], p.length > 2 ? p[2] : ""));
        }
        issuer = "http://127.0.0.1:" + port;
        rotate();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OidcIssuer::handle);
        server.start();
        System.out.println("OIDC issuer " + issuer + " ready");
    }

    static void rotate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        kid = UUID.randomUUID().toString();
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            if (x.getRequestMethod().equals("POST")) q.putAll(form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            switch (path) {
                case "/.well-known/openid-configuration" -> json(x, 200, "{\"issuer\":\"" + issuer + "\",\"authorization_endpoint\":\""
                        + issuer + "/authorize\",\"token_endpoint\":\"" + issuer + "/token\",\"userinfo_endpoint\":\"" + issuer
                        + "/userinfo\",\"jwks_uri\":\"" + issuer + "/jwks\",\"end_session_endpoint\":\"" + issuer + "/logout\","
                        + "\"response_types_supported\":[\"code\"],\"code_challenge_methods_supported\":[\"S256\"],"
                        + "\"id_token_signing_alg_values_supported\":[\"RS256\"],\"subject_types_supported\":[\"public\"]}");
                case "/jwks" -> {
                    RSAPublicKey pub = (RSAPublicKey) key.getPublic();
                    json(x, 200, "{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"alg\":\"RS256\",\"kid\":\"" + kid + "\",\"n\":\""
                            + B64.encodeToString(unsigned(pub.getModulus())) + "\",\"e\":\""
                            + B64.encodeToString(unsigned(pub.getPublicExponent())) + "\"}]}");
                }
                case "/rotate" -> {
                    rotate();
                    json(x, 200, "{\"kid\":\"" + kid + "\"}");
                }
                case "/authorize" -> authorize(x, q);
                case "/token" -> token(x, q);
                case "/userinfo" -> {
                    String auth = x.getRequestHeaders().getFirst("Authorization");
                    String user = auth != null && auth.startsWith("Bearer ") ? ACCESS.get(auth.substring(7)) : null;
                    if (user == null) json(x, 401, "{\"error\":\"invalid_token\"}");
                    else json(x, 200, claims(USERS.get(user)));
                }
                case "/logout" -> {
                    String back = q.get("post_logout_redirect_uri");
                    if (back == null) html(x, "<p>Signed out.</p>");
                    else redirect(x, back + (q.containsKey("state") ? "?state=" + enc(q.get("state")) : ""));
                }
                default -> json(x, 404, "{\"error\":\"not_found\"}");
            }
        } catch (Exception e) {
            json(x, 500, "{\"error\":\"server_error\"}");
        }
    }

    static void authorize(HttpExchange x, Map<String, String> q) throws IOException {
        if (!"code".equals(q.get("response_type")) || !clientId.equals(q.get("client_id")) || q.get("redirect_uri") == null
                || !"S256".equals(q.get("code_challenge_method")) || q.get("code_challenge") == null) {
            json(x, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        User user = USERS.get(q.getOrDefault("username", ""));
        if (user == null || !user.password().equals(q.get("password"))) {
            StringBuilder page = new StringBuilder("<form method=post action=/authorize>");
            for (var e : q.entrySet()) {
                if (!e.getKey().equals("username") && !e.getKey().equals("password")) page.append("<input type=hidden name=\"")
                        .append(e.getKey()).append("\" value=\"").append(e.getValue().replace("\"", "&quot;")).append("\">");
            }
            html(x, page.append("User <input name=username> Password <input type=password name=password>")
                    .append("<button>Sign in</button></form>").toString());
            return;
        }
        String code = B64.encodeToString(bytes(24));
        CODES.put(code, new Grant(user.name(), q.get("client_id"), q.get("redirect_uri"), q.get("code_challenge"),
                q.get("nonce"), Instant.now().plusSeconds(60)));
        String back = q.get("redirect_uri");
        redirect(x, back + (back.contains("?") ? "&" : "?") + "code=" + enc(code)
                + (q.containsKey("state") ? "&state=" + enc(q.get("state")) : ""));
    }

    static void token(HttpExchange x, Map<String, String> q) throws Exception {
        String client = q.get("client_id"), secret = null;
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] p = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            client = URLDecoder.decode(p[0], StandardCharsets.UTF_8);
            secret = p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : null;
        }
        if (!clientId.equals(client) || (clientSecret != null && !clientSecret.equals(secret))) {
            json(x, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        Grant grant = CODES.remove(q.getOrDefault("code", ""));
        String verifier = q.getOrDefault("code_verifier", "");
        if (!"authorization_code".equals(q.get("grant_type")) || grant == null || grant.expires().isBefore(Instant.now())
                || !grant.clientId().equals(client) || !grant.redirect().equals(q.get("redirect_uri"))
                || !B64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)))
                        .equals(grant.challenge())) {
            json(x, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        User user = USERS.get(grant.user());
        long now = Instant.now().getEpochSecond();
        String claims = claims(user);
        claims = "{\"iss\":\"" + issuer + "\",\"aud\":\"" + client + "\",\"exp\":" + (now + 300) + ",\"iat\":" + now
                + (grant.nonce() == null ? "" : ",\"nonce\":\"" + grant.nonce() + "\"") + "," + claims.substring(1);
        String header = B64.encodeToString(("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"" + kid + "\"}").getBytes(StandardCharsets.UTF_8));
        String body = B64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update((header + "." + body).getBytes(StandardCharsets.US_ASCII));
        String access = B64.encodeToString(bytes(24));
        ACCESS.put(access, user.name());
        json(x, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\",\"expires_in\":300,\"id_token\":\""
                + header + "." + body + "." + B64.encodeToString(signer.sign()) + "\"}");
    }

    static String claims(User user) {
        return "{\"sub\":\"" + UUID.nameUUIDFromBytes(user.name().getBytes(StandardCharsets.UTF_8)) + "\",\"preferred_username\":\""
                + user.name() + "\",\"name\":\"" + user.name() + "\",\"email\":\"" + user.name() + "@example.test\",\"groups\":["
                + (user.groups().isEmpty() ? "" : "\"" + String.join("\",\"", user.groups().split(",")) + "\"") + "]}";
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] unsigned(BigInteger i) {
        byte[] b = i.toByteArray();
        return b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }

    static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static void redirect(HttpExchange x, String location) throws IOException {
        x.getResponseHeaders().set("Location", location);
        x.sendResponseHeaders(302, -1);
        x.close();
    }

    static void html(HttpExchange x, String body) throws IOException {
        send(x, 200, "text/html; charset=utf-8", body);
    }

    static void json(HttpExchange x, int status, String body) throws IOException {
        send(x, status, "application/json", body);
    }

    static void send(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Cache-Control", "no-store");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }
}
