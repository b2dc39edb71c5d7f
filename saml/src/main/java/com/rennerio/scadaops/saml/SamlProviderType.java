/*
 * Describes the SAML 2.0 identity provider kind to the gateway and builds a SamlProvider for each
 * configured profile. descriptor returns the kind id, a title, a description and a JSON Schema for
 * the profile settings. create parses a profile's settings JSON with the host's development flag
 * and hands the result, the host, the clock and one shared Replay to a new SamlProvider. Because
 * the Replay belongs to the type instance, every provider created from it, across profiles and
 * repeated creations, checks against the same replay state.
 */
package com.rennerio.scadaops.saml;

import com.rennerio.scadaops.sdk.IdentityProvider;
import com.rennerio.scadaops.sdk.IdentityProviderType;

import java.time.Clock;

/** The SAML 2.0 identity provider kind; the providers it creates share one replay guard. */
public final class SamlProviderType implements IdentityProviderType {

    /**
     * The kind value that SamlModule compares against each watched profile's kind field.
     */
    public static final String KIND = "com.rennerio.scadaops/saml";

    /**
     * Every schema line ends in a backslash, which a Java text block treats as a line
     * continuation, so the schema is a single line of JSON. additionalProperties false declares no
     * setting names beyond those listed, clockSkewSeconds is bounded to 0 through 300 with 60 as
     * default, and wantAssertionsSigned defaults to true.
     */
    private static final Descriptor DESCRIPTOR = new Descriptor(
            KIND,
            "SAML 2.0",
            "Sign in at a SAML 2.0 identity provider (HTTP-Redirect request, HTTP-POST signed response);"
                    + " groups from an attribute map to roles",
            """
            {"$schema":"https://json-schema.org/draft/2020-12/schema","type":"object","additionalProperties":false,\
            "properties":{\
            "idpMetadataXml":{"type":"string","title":"Identity provider metadata (XML)",\
            "description":"The provider's SAML metadata; supplies the entity id, sign-on URL and signing certificates unless given below","x-multiline":true},\
            "idpEntityId":{"type":"string","maxLength":1024,"title":"Identity provider entity ID"},\
            "ssoUrl":{"type":"string","format":"uri","title":"Single sign-on URL","description":"The provider's HTTP-Redirect sign-on endpoint (https)"},\
            "idpCertificatePem":{"type":"string","title":"Signing certificate(s) (PEM)",\
            "description":"The certificate(s) the provider signs with; several for rotation","x-multiline":true},\
            "spEntityId":{"type":"string","maxLength":1024,"title":"This gateway's entity ID",\
            "description":"Default: the profile's callback URL (the assertion consumer service)"},\
            "nameIdFormat":{"type":"string","title":"Requested NameID format",\
            "description":"For example urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress; empty asks for none"},\
            "usernameAttribute":{"type":"string","title":"Username attribute","description":"The attribute that becomes the username; empty uses the NameID"},\
            "displayNameAttribute":{"type":"string","title":"Display name attribute"},\
            "emailAttribute":{"type":"string","title":"E-mail attribute"},\
            "groupsAttribute":{"type":"string","default":"groups","title":"Groups attribute","description":"The attribute whose values are mapped to roles"},\
            "clockSkewSeconds":{"type":"integer","minimum":0,"maximum":300,"default":60,"title":"Clock skew (s)"},\
            "wantAssertionsSigned":{"type":"boolean","default":true,"title":"Require a signed assertion",\
            "description":"Off accepts a signed response whose assertion is unsigned"},\
            "spCertificatePem":{"type":"string","title":"This gateway's certificate (PEM)",\
            "description":"Published in the metadata for request signatures and assertion encryption; RSA for encryption","x-multiline":true},\
            "spPrivateKeySecretId":{"type":"string","title":"This gateway's private key","x-secret":true,\
            "description":"A secret holding the certificate's PKCS#8 PEM private key"},\
            "signRequests":{"type":"boolean","title":"Sign authentication requests","description":"Default: on when a key is configured"},\
            "wantAssertionsEncrypted":{"type":"boolean","default":false,"title":"Require encrypted assertions",\
            "description":"Refuse an assertion the provider did not encrypt to this gateway's certificate"},\
            "sloUrl":{"type":"string","format":"uri","title":"Single logout URL",\
            "description":"The provider's HTTP-Redirect logout endpoint; default from the metadata"},\
            "singleLogout":{"type":"boolean","title":"Single logout",\
            "description":"Sign out at the provider too, and accept its logout requests; default: on when a logout URL is known"}}}""");

    /**
     * Passed to every provider this type creates; the default constructor uses the system UTC
     * clock, while the package-private one accepts any Clock, such as a fixed one.
     */
    private final Clock clock;
    /**
     * Created once per type instance, not per provider, which is what lets all providers share one
     * guard.
     */
    private final SamlProvider.Replay replay = new SamlProvider.Replay();

    public SamlProviderType() {
        this(Clock.systemUTC());
    }

    SamlProviderType(Clock clock) {
        this.clock = clock;
    }

    @Override
    public Descriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public IdentityProvider create(String settingsJson, Host host) {
        // The development flag comes from the host here, while SamlModule takes it from the
        // profile when it builds metadata.
        SamlSettings settings = SamlSettings.parse(settingsJson, host.development());
        // Each call builds a new provider; only the clock and replay guard are shared between
        // calls.
        return new SamlProvider(settings, host, clock, replay);
    }
}
