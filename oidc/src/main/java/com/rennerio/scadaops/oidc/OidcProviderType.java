/*
 * Registers OpenID Connect as an identity provider kind. descriptor publishes the name,
 * description and JSON settings schema, and create parses one profile's settings and builds an
 * OidcProvider for it. The single Http, Discovery and Jwks built in the constructor are handed to
 * every provider this instance creates, so any state they hold is shared across profiles.
 */
package com.rennerio.scadaops.oidc;

import com.rennerio.scadaops.sdk.IdentityProvider;
import com.rennerio.scadaops.sdk.IdentityProviderType;

import java.net.http.HttpClient;
import java.time.Clock;

/**
 * OpenID Connect: code grant with mandatory PKCE, ID-token verification (signature against the
 * issuer's published keys, issuer, audience, expiry, nonce), optional UserInfo enrichment, and a
 * configurable groups claim.
 *
 * <p>The issuer's discovery document and key set are fetched by this module (see {@link
 * Discovery} and {@link Jwks}).
 */
public final class OidcProviderType implements IdentityProviderType {

  public static final String KIND = "com.rennerio.scadaops/oidc";

  /**
   * Only issuer and clientId are required, and additionalProperties false rejects unknown keys.
   * The declared 0–300 range for clockSkewSeconds bounds the skew that verifyClaims adds to each
   * time check.
   */
  private static final Descriptor DESCRIPTOR =
      new Descriptor(
          KIND,
          "OpenID Connect",
          "Sign in at an OpenID Connect provider (authorization code flow with PKCE); groups from "
              + "a claim map to roles",
          """
          {"$schema":"https://json-schema.org/draft/2020-12/schema","type":"object","additionalProperties":false,\
          "required":["issuer","clientId"],\
          "properties":{\
          "issuer":{"type":"string","format":"uri","title":"Issuer URL","description":"The provider's issuer, as in its discovery document (https)"},\
          "clientId":{"type":"string","minLength":1,"maxLength":256,"title":"Client ID"},\
          "clientSecretId":{"type":"string","format":"uuid","title":"Client secret","description":"A secret holding the client secret; leave empty for a public client (PKCE only)","x-secret":true},\
          "scopes":{"type":"array","items":{"type":"string"},"default":["openid","profile","email"],"title":"Scopes"},\
          "usernameClaim":{"type":"string","default":"preferred_username","title":"Username claim"},\
          "displayNameClaim":{"type":"string","default":"name","title":"Display name claim"},\
          "emailClaim":{"type":"string","default":"email","title":"E-mail claim"},\
          "groupsClaim":{"type":"string","default":"groups","title":"Groups claim","description":"The claim whose values are mapped to roles"},\
          "useUserInfo":{"type":"boolean","default":false,"title":"Call UserInfo","description":"Also read claims from the UserInfo endpoint (for providers that keep groups out of the ID token)"},\
          "clockSkewSeconds":{"type":"integer","minimum":0,"maximum":300,"default":60,"title":"Clock skew (s)"},\
          "extraAuthorizationParameters":{"type":"object","additionalProperties":{"type":"string"},"title":"Extra authorization parameters","description":"Added to the authorization request (prompt, domain_hint, ...)"},\
          "singleLogout":{"type":"boolean","default":true,"title":"Sign out at the provider","description":"When a person signs out, also end their session at the issuer (its end_session_endpoint), if it offers one"}\
          }}""");

  private final Discovery discovery;
  private final Jwks jwks;
  private final Http http;
  private final java.time.Clock clock;

  /**
   * Uses Http.defaultClient and the UTC system clock; the package-private constructor accepts
   * another client and clock instead.
   */
  public OidcProviderType() {
    this(Http.defaultClient(), java.time.Clock.systemUTC());
  }

  OidcProviderType(HttpClient client, java.time.Clock clock) {
    this.http = new Http(client);
    this.clock = clock;
    // Discovery and Jwks share the providers' Http and clock, so their fetches use the same client
    // and their timing uses the same clock as claim validation.
    this.discovery = new Discovery(http, clock);
    this.jwks = new Jwks(http, clock);
  }

  @Override
  public Descriptor descriptor() {
    return DESCRIPTOR;
  }

  @Override
  public IdentityProvider create(String settingsJson, Host host) {
    // The host's development flag reaches both settings parsing and, through each provider, every
    // Discovery lookup.
    OidcSettings settings = OidcSettings.parse(settingsJson, host.development());
    return new OidcProvider(settings, host, http, discovery, jwks, clock);
  }
}
