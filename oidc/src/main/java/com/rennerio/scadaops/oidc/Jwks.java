/*
 * The issuers' signing keys (JWKS), kept per key-set URL for an hour. RSA keys (n, e) and EC keys
 * (crv, x, y) become JDK public keys; keys meant for encryption and keys of other types are skipped.
 */
package com.rennerio.scadaops.oidc;

import com.rennerio.scadaops.sdk.Failure;

import java.math.BigInteger;
import java.net.URI;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A key-set cache. */
final class Jwks {

  /** One signing key; alg and kid may be null. */
  record Key(String kty, String kid, String alg, PublicKey publicKey) {}

  private record Cached(List<Key> keys, Instant expires) {}

  static final Duration TTL = Duration.ofHours(1);

  private final Http http;
  private final Clock clock;
  private final Map<URI, Cached> cache = new ConcurrentHashMap<>();

  Jwks(Http http, Clock clock) {
    this.http = http;
    this.clock = clock;
  }

  List<Key> keys(URI uri, Duration timeout) {
    Cached cached = cache.get(uri);
    if (cached != null && clock.instant().isBefore(cached.expires())) {
      return cached.keys();
    }
    return refresh(uri, timeout);
  }

  /** The one forced refetch after a signature that no cached key verifies. */
  List<Key> refetched(URI uri, Duration timeout) {
    return refresh(uri, timeout);
  }

  List<Key> refresh(URI uri, Duration timeout) {
    Http.Answer answer = http.get(uri, timeout, null);
    if (answer.status() != 200) {
      throw new Failure(Failure.Code.UNAVAILABLE, "The issuer's key set answered HTTP " + answer.status());
    }
    List<Key> keys = new ArrayList<>();
    if (answer.object().get("keys") instanceof List<?> list) {
      for (Object item : list) {
        if (item instanceof Map<?, ?> jwk && !"enc".equals(jwk.get("use"))) {
          Key key = key(jwk);
          if (key != null) {
            keys.add(key);
          }
        }
      }
    }
    keys = List.copyOf(keys);
    cache.put(uri, new Cached(keys, clock.instant().plus(TTL)));
    return keys;
  }

  private static Key key(Map<?, ?> jwk) {
    try {
      String kty = (String) jwk.get("kty");
      PublicKey key;
      if ("RSA".equals(kty)) {
        key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(number(jwk, "n"), number(jwk, "e")));
      } else if ("EC".equals(kty)) {
        String curve = switch (String.valueOf(jwk.get("crv"))) {
          case "P-256" -> "secp256r1";
          case "P-384" -> "secp384r1";
          case "P-521" -> "secp521r1";
          default -> null;
        };
        if (curve == null) {
          return null;
        }
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec(curve));
        key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
            new ECPoint(number(jwk, "x"), number(jwk, "y")), parameters.getParameterSpec(ECParameterSpec.class)));
      } else {
        return null;
      }
      return new Key(kty, jwk.get("kid") instanceof String kid ? kid : null,
          jwk.get("alg") instanceof String alg ? alg : null, key);
    } catch (GeneralSecurityException | RuntimeException unusable) {
      // A key that cannot be read is skipped; the others still verify.
      return null;
    }
  }

  private static BigInteger number(Map<?, ?> jwk, String field) {
    return new BigInteger(1, Base64.getUrlDecoder().decode((String) jwk.get(field)));
  }
}
