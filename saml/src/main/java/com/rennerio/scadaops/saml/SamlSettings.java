/*
 * The parsed settings of a SAML profile, as the SamlProviderType schema describes them. The
 * provider's metadata XML, when given, fills in its entity id, sign-on URL, signing certificates
 * and logout URL; fields given on their own win over it. Every problem is one INVALID_CONFIGURATION
 * failure.
 */
package com.rennerio.scadaops.saml;

import com.rennerio.scadaops.sdk.Failure;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Element;

/** One SAML profile's settings. */
record SamlSettings(String idpEntityId, URI ssoUrl, List<X509Certificate> idpCertificates, String spEntityId,
        String nameIdFormat, String usernameAttribute, String displayNameAttribute, String emailAttribute,
        String groupsAttribute, int clockSkewSeconds, boolean wantAssertionsSigned, String spCertificatePem,
        X509Certificate spCertificate, UUID spPrivateKeySecretId, boolean signRequests, boolean wantAssertionsEncrypted,
        URI sloUrl, boolean singleLogout) {

    /**
     * MD is the namespace of the metadata elements, and location() takes an endpoint only when its
     * binding is REDIRECT.
     */
    static final String MD = "urn:oasis:names:tc:SAML:2.0:metadata";
    static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";

    /**
     * development lets ssoUrl and sloUrl use http instead of https.
     */
    static SamlSettings parse(String json, boolean development) {
        try {
            // Null or blank settings are read as {}, so defaults apply and each required check
            // reports its field.
            Json.Obj o = Json.Obj.parse("settings", json == null || json.isBlank() ? "{}" : json);
            String metadataXml = o.string("idpMetadataXml", null, 1024 * 1024);
            String entityId = null;
            String sso = null;
            String slo = null;
            List<X509Certificate> certificates = new ArrayList<>();
            if (metadataXml != null) {
                Element idp = null;
                Element root = Xml.parse(metadataXml.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
                // The root may be an EntitiesDescriptor holding several EntityDescriptors or a
                // single EntityDescriptor; the first entity with an IDPSSODescriptor is used,
                // along with its entityID.
                List<Element> entities = "EntitiesDescriptor".equals(root.getLocalName())
                        ? Xml.children(root, MD, "EntityDescriptor") : List.of(root);
                for (Element entity : entities) {
                    idp = Xml.child(entity, MD, "IDPSSODescriptor");
                    if (idp != null) {
                        entityId = Xml.attribute(entity, "entityID");
                        break;
                    }
                }
                if (idp == null) {
                    throw o.bad("idpMetadataXml", "holds no identity provider (IDPSSODescriptor)");
                }
                // When no endpoint has the Redirect binding this gives null, so ssoUrl must then
                // be set on its own or the check below fails.
                sso = location(idp, "SingleSignOnService");
                slo = location(idp, "SingleLogoutService");
                for (Element key : Xml.children(idp, MD, "KeyDescriptor")) {
                    String use = Xml.attribute(key, "use");
                    Element data = Xml.child(Xml.child(key, SamlProvider.DS, "KeyInfo"), SamlProvider.DS, "X509Data");
                    for (Element cert : Xml.children(data, SamlProvider.DS, "X509Certificate")) {
                        // Keys marked for signing, and keys with no use attribute, are collected;
                        // an "encryption" key is skipped.
                        if (use == null || use.equals("signing")) {
                            // One X509Certificate element is decoded from base64 and may yield
                            // more than one certificate, all of which are added.
                            certificates.addAll(certificates(Xml.base64(Xml.text(cert))));
                        }
                    }
                }
            }
            // Each value from the metadata is passed as the default, so a field given explicitly
            // overrides it.
            entityId = o.string("idpEntityId", entityId, 1024);
            sso = o.string("ssoUrl", sso, 2048);
            String pem = o.string("idpCertificatePem", null, 64 * 1024);
            if (pem != null) {
                // An explicit PEM replaces every certificate taken from the metadata rather than
                // adding to them.
                certificates = certificates(pem.getBytes(StandardCharsets.US_ASCII));
            }
            if (entityId == null || entityId.isBlank()) throw o.bad("idpEntityId", "is required (or idpMetadataXml)");
            if (sso == null) throw o.bad("ssoUrl", "is required (or idpMetadataXml)");
            if (certificates.isEmpty()) throw o.bad("idpCertificatePem", "is required (or idpMetadataXml)");
            String spEntityId = o.string("spEntityId", null, 1024);
            String nameIdFormat = o.string("nameIdFormat", null, 256);
            String username = o.string("usernameAttribute", null, 256);
            String displayName = o.string("displayNameAttribute", null, 256);
            String email = o.string("emailAttribute", null, 256);
            String groups = o.string("groupsAttribute", "groups", 256);
            // Defaults to 60 seconds, bounded to 0..300.
            int skew = (int) o.integer("clockSkewSeconds", 60, 0, 300);
            boolean wantSigned = o.bool("wantAssertionsSigned", true);
            String spPem = o.string("spCertificatePem", null, 64 * 1024);
            X509Certificate spCertificate = null;
            if (spPem != null) {
                List<X509Certificate> own = certificates(spPem.getBytes(StandardCharsets.US_ASCII));
                // Zero certificates, or two or more, are refused.
                if (own.size() != 1) throw o.bad("spCertificatePem", "must hold one certificate");
                spCertificate = own.getFirst();
            }
            UUID key = o.uuid("spPrivateKeySecretId");
            // Without an explicit value, signing follows the key: it is on with a key and off
            // without one; an explicit true without a key is refused next.
            boolean signRequests = o.bool("signRequests", key != null);
            if (signRequests && key == null) throw o.bad("signRequests", "needs spPrivateKeySecretId");
            boolean wantEncrypted = o.bool("wantAssertionsEncrypted", false);
            // Encryption needs both the certificate and the key, and each is checked on its own.
            if (wantEncrypted && (key == null || spCertificate == null)) {
                throw o.bad("wantAssertionsEncrypted", "needs spCertificatePem and spPrivateKeySecretId");
            }
            slo = o.string("sloUrl", slo, 2048);
            // Single logout defaults to on exactly when a logout URL came from the metadata or
            // from sloUrl.
            boolean singleLogout = o.bool("singleLogout", slo != null);
            if (singleLogout && slo == null) throw o.bad("singleLogout", "needs sloUrl (or idpMetadataXml)");
            // done() comes after every key has been read, so unknown keys are refused.
            o.done();
            // URLs are checked last; sloUrl is checked only when present.
            return new SamlSettings(entityId, url("ssoUrl", sso, development), List.copyOf(certificates), spEntityId,
                    nameIdFormat, username, displayName, email, groups, skew, wantSigned, spPem, spCertificate, key,
                    signRequests, wantEncrypted, slo == null ? null : url("sloUrl", slo, development), singleLogout);
        } catch (IllegalArgumentException | Failure failure) {
            String message = failure.getMessage();
            // The prefix is added once, so a message that already starts with "SAML: " is not
            // prefixed twice.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, message.startsWith("SAML: ") ? message : "SAML: " + message);
        }
    }

    private static String location(Element idp, String service) {
        for (Element e : Xml.children(idp, MD, service)) {
            if (REDIRECT.equals(Xml.attribute(e, "Binding"))) {
                return Xml.attribute(e, "Location");
            }
        }
        return null;
    }

    private static URI url(String field, String value, boolean development) {
        try {
            URI uri = new URI(value);
            // The URL needs a host and https, or http on a development profile; an http URL with a
            // host fails outside development.
            if (uri.getHost() != null && ("https".equals(uri.getScheme())
                    || (development && "http".equals(uri.getScheme())))) {
                return uri;
            }
        } catch (URISyntaxException bad) {
            // reported below
        }
        // A syntax error and a wrong scheme or missing host end in the same message.
        throw new IllegalArgumentException("settings." + field + " must be an https URL (http on a development profile)");
    }

    private static List<X509Certificate> certificates(byte[] encoded) {
        try {
            List<X509Certificate> out = new ArrayList<>();
            // generateCertificates reads every certificate in the bytes, whether PEM or DER.
            for (var c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(encoded))) {
                out.add((X509Certificate) c);
            }
            return out;
        } catch (CertificateException bad) {
            // This is turned into IllegalArgumentException so that parse wraps it as
            // INVALID_CONFIGURATION.
            throw new IllegalArgumentException("a certificate cannot be read: " + bad.getMessage());
        }
    }
}
