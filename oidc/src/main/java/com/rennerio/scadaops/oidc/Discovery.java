/*
 * The issuers' discovery documents (/.well-known/openid-configuration), kept per issuer for an hour.
 * A document must name the configured issuer and its endpoints must be https, or http on a
 * development profile.
 */
package com.rennerio.scadaops.oidc;

import com.rennerio.scadaops.sdk.Failure;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A cache of discovery documents, per issuer. */
final class Discovery {

  /** The endpoints of one issuer; userinfo and endSession may be null. */
  record Endpoints(URI authorization, URI token, URI userinfo, URI jwks, URI endSession) {}

  private record Cached(Endpoints endpoints, Instant expires) {}

  static final Duration TTL = Duration.ofHours(1);

  private final Http http;
  private final Clock clock;
  /**
   * Keyed by the issuer as given plus the development flag, so an http endpoint accepted on a
   * development profile is never served from cache to a non-development caller.
   */
  private final Map<String, Cached> cache = new ConcurrentHashMap<>();

  Discovery(Http http, Clock clock) {
    this.http = http;
    this.clock = clock;
  }

  /** The issuer without a trailing slash. */
  static String strip(String issuer) {
    // Removes only one trailing slash.
    return issuer.endsWith("/") ? issuer.substring(0, issuer.length() - 1) : issuer;
  }

  Endpoints endpoints(String issuer, boolean development, Duration timeout) {
    Cached cached = cache.get(issuer + " " + development);
    // Expiry is exclusive: at exactly the expiry instant the document is fetched again.
    if (cached != null && clock.instant().isBefore(cached.expires())) {
      return cached.endpoints();
    }
    return refresh(issuer, development, timeout);
  }

  /**
   * Always fetches and overwrites the entry; any failure throws before the put, leaving the
   * previous entry as it was.
   */
  Endpoints refresh(String issuer, boolean development, Duration timeout) {
    Http.Answer answer = http.get(URI.create(strip(issuer) + "/.well-known/openid-configuration"), timeout, null);
    if (answer.status() != 200) {
      throw new Failure(Failure.Code.UNAVAILABLE, "The issuer's discovery document answered HTTP " + answer.status());
    }
    Map<?, ?> document = answer.object();
    // Compared after stripping one trailing slash from each side, so issuers differing only in
    // that slash match.
    if (!(document.get("issuer") instanceof String named) || !strip(named).equals(strip(issuer))) {
      throw new Failure(Failure.Code.INVALID_CONFIGURATION,
          "OpenID Connect: the discovery document names another issuer");
    }
    // Authorization, token and jwks endpoints are required; one missing or unusable endpoint fails
    // the whole document, and nothing is cached.
    Endpoints endpoints = new Endpoints(
        uri(document, "authorization_endpoint", true, development),
        uri(document, "token_endpoint", true, development),
        uri(document, "userinfo_endpoint", false, development),
        uri(document, "jwks_uri", true, development),
        uri(document, "end_session_endpoint", false, development));
    cache.put(issuer + " " + development, new Cached(endpoints, clock.instant().plus(TTL)));
    return endpoints;
  }

  private static URI uri(Map<?, ?> document, String field, boolean required, boolean development) {
    Object value = document.get(field);
    // An absent optional endpoint yields null, but a present one that is unusable still fails.
    if (value == null && !required) {
      return null;
    }
    try {
      URI uri = new URI((String) value);
      // A URI without a host, such as a relative path, is refused; plain http passes only on a
      // development profile.
      if (uri.getHost() != null
          && ("https".equals(uri.getScheme()) || (development && "http".equals(uri.getScheme())))) {
        return uri;
      }
    } catch (java.net.URISyntaxException | ClassCastException | NullPointerException bad) {
      // reported below
    }
    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
        "OpenID Connect: the discovery document's " + field + " is not a usable https URL");
  }
}
