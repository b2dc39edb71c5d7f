/*
 * Runs the OpenID Connect sign-in for one configured profile. begin builds the authorization URL
 * with a fresh PKCE verifier and nonce and returns both as transient state; completeSession parses
 * that state back, exchanges the code at the token endpoint, and checks the ID token's signature
 * and then its claims. Endpoints come from Discovery and keys from Jwks, both looked up by the
 * configured issuer on every call. The claims, optionally merged with UserInfo, are cut down to a
 * bounded Assertion, and the ID token may be kept as the provider session that beginLogout later
 * sends as id_token_hint.
 */
package com.rennerio.scadaops.oidc;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.IdentityProvider;
import com.rennerio.scadaops.sdk.IdentityProviderType;
import com.rennerio.scadaops.sdk.Invocation;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The OpenID Connect handshake: discovery, the code grant with PKCE, and the ID token. */
final class OidcProvider implements IdentityProvider {
  /**
   * Shared by every provider instance and used for both the PKCE verifier and the nonce.
   */
  private static final SecureRandom RANDOM = new SecureRandom();
  /** Protocol and delivery claims that mean nothing to an operator; they are not shown. */
  private static final Set<String> HIDDEN_CLAIMS =
      Set.of(
          "nonce",
          "at_hash",
          "c_hash",
          "exp",
          "iat",
          "nbf",
          "auth_time",
          "jti",
          "aud",
          "azp",
          "iss",
          "sid");

  private final OidcSettings settings;
  private final IdentityProviderType.Host host;
  private final Http http;
  private final Discovery discovery;
  private final Jwks jwks;
  private final Clock clock;

  OidcProvider(
      OidcSettings settings,
      IdentityProviderType.Host host,
      Http http,
      Discovery discovery,
      Jwks jwks,
      Clock clock) {
    this.settings = settings;
    this.host = host;
    this.http = http;
    this.discovery = discovery;
    this.jwks = jwks;
    this.clock = clock;
  }

  @Override
  public Set<UUID> secrets() {
    // Only the secret's id is reported; a null id means the profile has no client secret and
    // relies on PKCE alone.
    return settings.clientSecretId() == null ? Set.of() : Set.of(settings.clientSecretId());
  }

  @Override
  public Challenge begin(Invocation invocation, String state) {
    Discovery.Endpoints endpoints = endpoints();
    String verifier = random(64); // 86 chars of PKCE verifier, within the allowed 43-128
    // 32 random bytes become 43 base64url characters.
    String nonce = random(32);
    Map<String, String> query = new LinkedHashMap<>();
    query.put("response_type", "code");
    query.put("client_id", settings.clientId());
    query.put("redirect_uri", host.callbackUrl());
    query.put("scope", String.join(" ", settings.scopes()));
    query.put("state", state);
    query.put("nonce", nonce);
    query.put("code_challenge", s256(verifier));
    query.put("code_challenge_method", "S256");
    // Extra parameters go in last, so a map put replaces any standard parameter of the same name;
    // for example, a configured "scope" overrides the joined scopes.
    query.putAll(settings.extraAuthorizationParameters());
    StringBuilder url = new StringBuilder(endpoints.authorization().toString());
    // An authorization endpoint that already carries a query gets the parameters appended with '&'
    // instead of a second '?'.
    url.append(endpoints.authorization().getRawQuery() == null ? '?' : '&');
    boolean first = true;
    for (Map.Entry<String, String> e : query.entrySet()) {
      if (!first) {
        url.append('&');
      }
      first = false;
      url.append(Http.encode(e.getKey())).append('=').append(Http.encode(e.getValue()));
    }
    // Only the S256 hash of the verifier travels in the URL; the verifier itself returns as JSON
    // state, which completeSession needs to finish the exchange.
    Map<String, Object> transientState = new LinkedHashMap<>();
    transientState.put("verifier", verifier);
    transientState.put("nonce", nonce);
    return new Challenge(URI.create(url.toString()), Json.render(transientState));
  }

  @Override
  public Assertion complete(Invocation invocation, Callback callback) {
    // Same handshake as completeSession, with the provider session dropped.
    return completeSession(invocation, callback).assertion();
  }

  @Override
  public SignedIn completeSession(Invocation invocation, Callback callback) {
    String error = callback.param("error");
    if (error != null) {
      // The error value is reduced by sanitize to at most 64 characters of letters, digits, '_',
      // '.' and '-' before it reaches the message.
      throw Jwt.refused("The provider refused the sign-in: " + sanitize(error));
    }
    String code = callback.param("code");
    // A missing code, a blank code and a code over 4096 characters are all refused the same way.
    if (code == null || code.isBlank() || code.length() > 4_096) {
      throw Jwt.refused("The provider sent no authorization code");
    }
    Map<?, ?> remembered;
    try {
      // State that is not a JSON object fails the cast, which is a RuntimeException, and is
      // refused just like unparseable JSON.
      remembered = (Map<?, ?>) Json.parse(callback.transientState());
    } catch (RuntimeException ex) {
      throw Jwt.refused("The sign-in attempt is not usable");
    }
    String verifier = String.valueOf(remembered.get("verifier"));
    String nonce = String.valueOf(remembered.get("nonce"));

    Discovery.Endpoints endpoints = endpoints();
    // exchange throws on every non-200 answer, so tokens is always the body of a successful
    // response.
    Map<?, ?> tokens = exchange(endpoints, code, verifier);
    Object idToken = tokens.get("id_token");
    if (!(idToken instanceof String tokenText)) {
      throw Jwt.refused("The provider sent no ID token");
    }
    Jwt jwt = Jwt.parse(tokenText);
    // The signature is checked before any claim is read, so the claim checks only ever see
    // issuer-signed values.
    verifySignature(jwt, endpoints);
    verifyClaims(jwt, nonce);

    Map<String, Object> claims = new LinkedHashMap<>();
    // Keys are turned into strings so that later lookups by claim name work whatever key type the
    // parser produced.
    for (Map.Entry<?, ?> e : jwt.claims().entrySet()) {
      claims.put(String.valueOf(e.getKey()), e.getValue());
    }
    if (settings.useUserInfo() && endpoints.userinfo() != null) {
      // UserInfo runs only when it is enabled and advertised; check reports the
      // enabled-but-not-advertised case as a configuration error instead.
      merge(claims, userInfo(endpoints, tokens.get("access_token"), jwt.string("sub")));
    }
    // The ID token is what the issuer needs back to end this session.
    String providerSession = null;
    if (settings.singleLogout()) {
      Map<String, Object> session = new LinkedHashMap<>();
      session.put("idToken", tokenText);
      String json = Json.render(session);
      // A rendered session over 8192 characters is dropped, and beginLogout then returns null for
      // that sign-in.
      if (json.length() <= 8_192) {
        providerSession = json;
      }
    }
    return new SignedIn(assertion(claims), providerSession);
  }

  /**
   * The OpenID Connect logout: the end_session_endpoint, the ID token as id_token_hint, and the
   * URL the issuer returns the person to. Null when the profile does not do SLO, when there is no
   * provider session, when the host registered no return URL, when the issuer describes no
   * endpoint, or when the provider session cannot be read.
   */
  @Override
  public Challenge beginLogout(Invocation invocation, String providerSession, String state) {
    if (!settings.singleLogout() || providerSession == null || host.logoutUrl() == null) {
      return null;
    }
    Discovery.Endpoints endpoints = endpoints();
    if (endpoints.endSession() == null) {
      return null;
    }
    String idToken = null;
    try {
      // A session that parses but holds no string idToken still produces a logout, just without
      // id_token_hint.
      if (Json.parse(providerSession) instanceof Map<?, ?> session
          && session.get("idToken") instanceof String token) {
        idToken = token;
      }
    } catch (RuntimeException unreadable) {
      return null; // SLO is best-effort
    }
    Map<String, String> query = new LinkedHashMap<>();
    if (idToken != null) {
      query.put("id_token_hint", idToken);
    }
    query.put("client_id", settings.clientId());
    query.put("post_logout_redirect_uri", host.logoutUrl());
    query.put("state", state);
    StringBuilder url = new StringBuilder(endpoints.endSession().toString());
    url.append(endpoints.endSession().getRawQuery() == null ? '?' : '&');
    boolean first = true;
    for (Map.Entry<String, String> e : query.entrySet()) {
      if (!first) url.append('&');
      first = false;
      url.append(Http.encode(e.getKey())).append('=').append(Http.encode(e.getValue()));
    }
    // Logout needs nothing carried back, so the transient state is empty.
    return new Challenge(URI.create(url.toString()), "");
  }

  @Override
  public void check(Invocation invocation) {
    // The handshake's real ends: the issuer answers, publishes keys, and the secret exists.
    Discovery.Endpoints endpoints = discovery.refresh(settings.issuer(), host.development(), host.timeout());
    List<Jwks.Key> keys = jwks.refresh(endpoints.jwks(), host.timeout());
    if (keys.isEmpty()) {
      throw new Failure(Failure.Code.UNAVAILABLE, "The issuer's key set holds no usable signing key");
    }
    if (settings.clientSecretId() != null) {
      // The secret is fetched only to prove that it resolves; its value is discarded.
      host.secret(settings.clientSecretId());
    }
    if (settings.useUserInfo() && endpoints.userinfo() == null) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION,
          "The profile asks for UserInfo, which the issuer does not offer");
    }
  }

  // --- the handshake ----------------------------------------------------------------------

  private Discovery.Endpoints endpoints() {
    // Every step looks the endpoints up again through Discovery, passing the host's development
    // flag and timeout.
    return discovery.endpoints(settings.issuer(), host.development(), host.timeout());
  }

  private Map<?, ?> exchange(Discovery.Endpoints endpoints, String code, String verifier) {
    Map<String, String> form = new LinkedHashMap<>();
    form.put("grant_type", "authorization_code");
    form.put("code", code);
    form.put("redirect_uri", host.callbackUrl());
    form.put("client_id", settings.clientId());
    form.put("code_verifier", verifier);
    String basic = null;
    // Id and secret are each form-encoded before being joined with ':' so that a ':' inside either
    // cannot move the split; without a secret, basic stays null and only client_id and the
    // verifier identify the client.
    if (settings.clientSecretId() != null) {
      String secret = host.secret(settings.clientSecretId());
      basic =
          Base64.getEncoder()
              .encodeToString(
                  (Http.encode(settings.clientId()) + ":" + Http.encode(secret))
                      .getBytes(StandardCharsets.UTF_8));
    }
    Http.Answer answer = http.postForm(endpoints.token(), host.timeout(), form, basic);
    if (answer.status() == 200) {
      return answer.object();
    }
    String oauthError =
        answer.json() instanceof Map<?, ?> map && map.get("error") instanceof String s
            ? sanitize(s)
            : null;
    // A 5xx, or any non-200 whose body is not a JSON object with a string "error", counts as
    // unavailable; for example, a 400 with {"error":"invalid_grant"} reaches the switch and
    // refuses the sign-in, while a 400 with an HTML body becomes UNAVAILABLE.
    if (answer.status() >= 500 || oauthError == null) {
      throw new Failure(Failure.Code.UNAVAILABLE, "The token endpoint answered HTTP " + answer.status());
    }
    // A 4xx naming a protocol error is refusing this sign-in, except when the error says the
    // client itself is misconfigured — that is the operator's mistake, retrying will not help.
    switch (oauthError) {
      case "invalid_client", "unauthorized_client", "invalid_scope", "unsupported_grant_type" ->
          throw new Failure(
              Failure.Code.INVALID_CONFIGURATION, "The token endpoint refused the client: " + oauthError);
      default -> throw Jwt.refused("The token endpoint refused the code: " + oauthError);
    }
  }

  private void verifySignature(Jwt jwt, Discovery.Endpoints endpoints) {
    String alg = jwt.alg();
    // The header's alg must be in Jwt.ALGORITHMS before any key is considered, so the token cannot
    // pick an algorithm outside that set.
    if (alg == null || !Jwt.ALGORITHMS.contains(alg)) {
      throw Jwt.refused("The ID token uses an algorithm the gateway does not accept");
    }
    // Keys come from Jwks first; a fresh fetch happens only if none of them verifies.
    List<Jwks.Key> keys = jwks.keys(endpoints.jwks(), host.timeout());
    if (!verifies(jwt, keys)) {
      // One forced refresh: the issuer may have just rotated, and a stale cache must not lock
      // anyone out.
      keys = jwks.refetched(endpoints.jwks(), host.timeout());
      if (!verifies(jwt, keys)) {
        throw Jwt.refused("The ID token signature does not verify");
      }
    }
  }

  private static boolean verifies(Jwt jwt, List<Jwks.Key> keys) {
    String kid = jwt.kid();
    // Several keys may match one token, so every candidate is presented to the signature check
    // in turn — but at most 10 of them.
    List<Jwks.Key> candidates = new ArrayList<>();
    for (Jwks.Key key : keys) {
      // A key must match the token's key type. A kid mismatch excludes it only when both sides
      // name a kid, and a key's alg excludes it only when the key states one.
      if (!key.kty().equals(jwt.keyType())) {
        continue;
      }
      if (kid != null && key.kid() != null && !kid.equals(key.kid())) {
        continue;
      }
      if (key.alg() != null && !key.alg().equals(jwt.alg())) {
        continue;
      }
      candidates.add(key);
    }
    int tried = 0;
    for (Jwks.Key key : candidates) {
      // The cap counts verification attempts, so with 30 matching keys only the first 10 in
      // key-set order are ever tried.
      if (tried++ >= 10) {
        break;
      }
      if (jwt.verify(key.publicKey())) {
        return true;
      }
    }
    return false;
  }

  private void verifyClaims(Jwt jwt, String nonce) {
    String issuer = jwt.string("iss");
    // The token's iss goes through Discovery.strip and must then equal the configured issuer
    // exactly.
    if (issuer == null || !Discovery.strip(issuer).equals(settings.issuer())) {
      throw Jwt.refused("The ID token was issued by another issuer");
    }
    List<String> audience = jwt.audience();
    if (!audience.contains(settings.clientId())) {
      throw Jwt.refused("The ID token is for another client");
    }
    String azp = jwt.string("azp");
    // A single-audience token may omit azp; with several audiences azp must be present, and the
    // next check requires it to equal the client id.
    if (audience.size() > 1 && azp == null) {
      throw Jwt.refused("The ID token names several audiences without an authorized party");
    }
    if (azp != null && !azp.equals(settings.clientId())) {
      throw Jwt.refused("The ID token was authorized for another party");
    }
    long now = clock.instant().getEpochSecond();
    long skew = settings.clockSkewSeconds();
    Long exp = jwt.seconds("exp");
    // The skew widens each window. With skew 60 and now 1000, exp 940 fails because 940+60 <=
    // 1000, exp 941 passes, and an iat up to 1060 is still accepted.
    if (exp == null || exp + skew <= now) {
      throw Jwt.refused("The ID token has expired");
    }
    Long iat = jwt.seconds("iat");
    if (iat == null || iat - skew > now) {
      throw Jwt.refused("The ID token is from the future");
    }
    Long nbf = jwt.seconds("nbf");
    if (nbf != null && nbf - skew > now) {
      throw Jwt.refused("The ID token is not yet valid");
    }
    String tokenNonce = jwt.string("nonce");
    // MessageDigest.isEqual compares in constant time; a token without a nonce fails outright.
    if (tokenNonce == null
        || !MessageDigest.isEqual(
            tokenNonce.getBytes(StandardCharsets.UTF_8), nonce.getBytes(StandardCharsets.UTF_8))) {
      throw Jwt.refused("The ID token does not answer this sign-in (nonce)");
    }
    String sub = jwt.string("sub");
    if (sub == null || sub.isBlank()) {
      throw Jwt.refused("The ID token names no subject");
    }
  }

  private Map<?, ?> userInfo(Discovery.Endpoints endpoints, Object accessToken, String sub) {
    // UserInfo needs the access token from the token response; without one the whole sign-in fails
    // as UNAVAILABLE instead of falling back to ID-token claims.
    if (!(accessToken instanceof String bearer) || bearer.isBlank()) {
      throw new Failure(Failure.Code.UNAVAILABLE, "The provider sent no access token for UserInfo");
    }
    Http.Answer answer = http.get(endpoints.userinfo(), host.timeout(), bearer);
    if (answer.status() != 200) {
      throw new Failure(Failure.Code.UNAVAILABLE, "UserInfo answered HTTP " + answer.status());
    }
    Map<?, ?> info = answer.object();
    // A UserInfo response describing someone else is the one forgery this step can defend.
    if (!(info.get("sub") instanceof String infoSub) || !infoSub.equals(sub)) {
      throw Jwt.refused("UserInfo describes another subject than the ID token");
    }
    return info;
  }

  private void merge(Map<String, Object> claims, Map<?, ?> info) {
    for (Map.Entry<?, ?> e : info.entrySet()) {
      String name = String.valueOf(e.getKey());
      // ID-token claims win for every name except the groups claim, whose values are unioned with
      // the token's first and duplicates dropped; for example, ["a","b"] and "b,c" give [a, b, c].
      if (name.equals(settings.groupsClaim())) {
        // A groups claim may live in either place; the union is what is mapped to roles.
        Set<String> groups = new LinkedHashSet<>(groups(claims.get(name)));
        groups.addAll(groups(e.getValue()));
        claims.put(name, new ArrayList<>(groups));
      } else {
        claims.putIfAbsent(name, e.getValue());
      }
    }
  }

  private Assertion assertion(Map<String, Object> claims) {
    String sub = text(claims.get("sub")); // non-null: the claim check above required it
    // The username falls back from the username claim to the e-mail claim, then to sub.
    String username = text(claims.get(settings.usernameClaim()));
    if (username == null) {
      username = text(claims.get(settings.emailClaim()));
    }
    if (username == null) {
      username = sub;
    }
    String display = text(claims.get(settings.displayNameClaim()));
    String email = text(claims.get(settings.emailClaim()));
    Set<String> groups = new LinkedHashSet<>(groups(claims.get(settings.groupsClaim())));
    Map<String, String> shown = new LinkedHashMap<>();
    for (Map.Entry<String, Object> e : claims.entrySet()) {
      // At most 64 claims are shown. Hidden claims and the groups claim are skipped without
      // counting, names over 128 characters and values text cannot render are dropped, and values
      // are cut to 1024 characters.
      if (shown.size() >= 64) {
        break;
      }
      if (HIDDEN_CLAIMS.contains(e.getKey()) || e.getKey().equals(settings.groupsClaim())) {
        continue;
      }
      String value = text(e.getValue());
      if (value != null && e.getKey().length() <= 128) {
        shown.put(e.getKey(), value.length() > 1_024 ? value.substring(0, 1_024) : value);
      }
    }
    List<String> bounded = new ArrayList<>(groups);
    // Groups are capped at 256, keeping first-seen order.
    if (bounded.size() > 256) {
      bounded = bounded.subList(0, 256);
    }
    // Text fields are capped at 256 characters, and e-mail at 320.
    return new Assertion(
        sub,
        truncate(username, 256),
        display == null ? null : truncate(display, 256),
        email == null ? null : truncate(email, 320),
        new LinkedHashSet<>(bounded),
        shown);
  }

  /**
   * A groups claim is a JSON array or a single string split at whitespace and commas; anything
   * else is read as no groups.
   */
  static List<String> groups(Object value) {
    List<String> out = new ArrayList<>();
    if (value instanceof List<?> list) {
      for (Object item : list) {
        String name = text(item);
        if (name != null && !name.isBlank() && name.length() <= 256) {
          out.add(name);
        }
      }
    } else if (value instanceof String s) {
      // "admins, ops  eng" yields [admins, ops, eng]; a leading separator produces an empty first
      // part, which isBlank drops.
      for (String part : s.split("[\\s,]+")) {
        if (!part.isBlank() && part.length() <= 256) {
          out.add(part);
        }
      }
    }
    return out;
  }

  /**
   * Only strings, numbers parsed as BigDecimal and booleans render. toPlainString shows 1E+3 as
   * "1000", and blank strings, objects, arrays and null give null.
   */
  private static String text(Object value) {
    if (value instanceof String s) {
      return s.isBlank() ? null : s;
    }
    if (value instanceof BigDecimal d) {
      return d.toPlainString();
    }
    if (value instanceof Boolean b) {
      return b.toString();
    }
    return null;
  }

  private static String truncate(String value, int max) {
    return value.length() > max ? value.substring(0, max) : value;
  }

  private static String sanitize(String error) {
    // "invalid grant!" becomes "invalidgrant"; a value with nothing left becomes "error".
    String clean = error.replaceAll("[^A-Za-z0-9_.-]", "");
    return clean.isEmpty() ? "error" : clean.length() > 64 ? clean.substring(0, 64) : clean;
  }

  private static String random(int bytes) {
    byte[] buffer = new byte[bytes];
    RANDOM.nextBytes(buffer);
    // Base64url without padding keeps the value URL-safe: 64 bytes give 86 characters and 32 bytes
    // give 43.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer);
  }

  /** The PKCE S256 challenge of a verifier (RFC 7636). */
  static String s256(String verifier) {
    try {
      // The verifier is base64url output, so encoding it as US-ASCII loses nothing.
      byte[] digest =
          MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex); // SHA-256 exists in every Java runtime
    }
  }
}
