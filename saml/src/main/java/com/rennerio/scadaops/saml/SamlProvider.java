/*
 * The SAML 2.0 service-provider engine of one profile. begin sends an AuthnRequest on the
 * HTTP-Redirect binding (deflated, Base64, RelayState = state, signed when signRequests is set) and
 * keeps its ID as transient state. completeSession takes the SAMLResponse posted back, parses it
 * safely, checks the XML signature of the Response and/or the Assertion against the provider's
 * certificates, decrypts an EncryptedAssertion with the gateway's key, and checks Destination,
 * InResponseTo, Issuer, Audience, the time window with skew, the bearer SubjectConfirmation and
 * replay before mapping NameID and attributes to an Assertion. The provider session is NameID and
 * SessionIndex, which single logout (either side, HTTP-Redirect) names again.
 */
package com.rennerio.scadaops.saml;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.IdentityProvider;
import com.rennerio.scadaops.sdk.IdentityProviderType;
import com.rennerio.scadaops.sdk.Invocation;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Clock;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;

/** The SP engine: AuthnRequest out, signed (and maybe encrypted) Response in, logout both ways. */
final class SamlProvider implements IdentityProvider {

    /**
     * These namespace and URN values are compared with equals against element namespaces and
     * attribute values, so they must match the messages character for character.
     */
    static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    static final String POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
    static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
    static final String BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
    /** Redirect-binding signature algorithms (SigAlg) and their JCA names. */
    static final Map<String, String> SIG_ALGS = Map.of(
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "SHA256withRSA",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "SHA384withRSA",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "SHA512withRSA",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", "SHA256withECDSA");
    /**
     * One shared generator feeds newId for every request and response ID this class builds.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The largest inflated message accepted. */
    private static final int MAX_MESSAGE = 1 << 20;

    /** Assertion ids already used, until their validity ends; shared by all providers of the type. */
    static final class Replay {
        /**
         * Keys are the IdP entity ID and the assertion ID joined by a space, and values are the
         * instants after which an entry may be dropped; the concurrent map lets sign-ins on
         * several threads check at once.
         */
        private final Map<String, Instant> seen = new ConcurrentHashMap<>();

        /** Whether this is the first use of the id; it is remembered until {@code until}. */
        boolean first(String id, Instant until, Instant now) {
            // Pruning starts only after more than 10,000 entries are held, and then it removes
            // only entries that expired before now, so unexpired ids stay however large the map
            // grows.
            if (seen.size() > 10_000) {
                seen.values().removeIf(expiry -> expiry.isBefore(now));
            }
            // putIfAbsent is atomic, so when two callbacks bring the same id at once exactly one
            // gets null and true; a repeat within the window finds the stored instant and gets
            // false.
            return seen.putIfAbsent(id, until) == null;
        }
    }

    /**
     * The profile's configuration, read on every call; nothing here copies or caches it.
     */
    private final SamlSettings settings;
    /**
     * The host supplies the callback and logout URLs that messages must be addressed to, and the
     * private key secret.
     */
    private final IdentityProviderType.Host host;
    /**
     * Every time check and IssueInstant uses this clock, so an injected fixed clock makes the
     * window checks reproducible.
     */
    private final Clock clock;
    /**
     * Passed in rather than created here, so one instance can span every provider of the type as
     * its doc states.
     */
    private final Replay replay;

    /**
     * The arguments are stored without checks; a null is only noticed when a method first uses it.
     */
    SamlProvider(SamlSettings settings, IdentityProviderType.Host host, Clock clock, Replay replay) {
        this.settings = settings;
        this.host = host;
        this.clock = clock;
        this.replay = replay;
    }

    /** Returned, then thrown: a refused sign-in or logout. */
    static Failure refused(String message) {
        // Callers throw the returned Failure; the fixed PERMISSION_DENIED code marks every refusal
        // the same way, whatever step failed.
        return new Failure(Failure.Code.PERMISSION_DENIED, "SAML: " + message);
    }

    /** A value from a message, safe to put in a log line. */
    static String sanitize(String value) {
        // Null becomes "(none)"; otherwise every character outside letters, digits and _ . : / # -
        // is removed before the 128-character cap, so "a b<c>" becomes "abc".
        if (value == null) {
            return "(none)";
        }
        String clean = value.replaceAll("[^A-Za-z0-9_.:/#-]", "");
        return clean.length() > 128 ? clean.substring(0, 128) : clean;
    }

    @Override
    public Set<UUID> secrets() {
        // The profile names at most one secret, the private key, so the set is empty or holds one
        // id.
        return settings.spPrivateKeySecretId() == null ? Set.of() : Set.of(settings.spPrivateKeySecretId());
    }

    private String spEntityId() {
        // When no entity ID is set the callback URL stands in; metadata uses the same fallback, so
        // the Issuer sent, the Audience expected and the published entityID agree.
        return settings.spEntityId() != null ? settings.spEntityId() : host.callbackUrl();
    }

    // ---- sign-in ----------------------------------------------------------------------------

    @Override
    public Challenge begin(Invocation invocation, String state) {
        // The fresh ID goes into the transient state as {"id": ...}; remembered reads it back in
        // completeSession to match InResponseTo.
        String id = newId();
        String request = "<samlp:AuthnRequest xmlns:samlp=\"" + SAMLP + "\" xmlns:saml=\"" + SAML + "\" ID=\"" + id
                + "\" Version=\"2.0\" IssueInstant=\"" + instant(clock.instant()) + "\" Destination=\""
                + escape(settings.ssoUrl().toString()) + "\" ProtocolBinding=\"" + POST
                + "\" AssertionConsumerServiceURL=\"" + escape(host.callbackUrl()) + "\"><saml:Issuer>"
                + escape(spEntityId()) + "</saml:Issuer>"
                + (settings.nameIdFormat() == null ? "" : "<samlp:NameIDPolicy Format=\""
                        + escape(settings.nameIdFormat()) + "\" AllowCreate=\"true\"/>")
                + "</samlp:AuthnRequest>";
        // The challenge carries the redirect URI with the caller's state as RelayState, plus the
        // transient state that must come back with the callback.
        return new Challenge(redirect(settings.ssoUrl(), "SAMLRequest", request, state, settings.signRequests()),
                Json.render(Map.of("id", id)));
    }

    @Override
    public Assertion complete(Invocation invocation, Callback callback) {
        // Sign-in without single logout: the provider session is dropped and only the mapped
        // identity is kept.
        return completeSession(invocation, callback).assertion();
    }

    @Override
    public SignedIn completeSession(Invocation invocation, Callback callback) {
        String encoded = callback.param("SAMLResponse");
        if (encoded == null || encoded.isBlank()) {
            throw refused("The provider sent no SAMLResponse");
        }
        // Read before the response is parsed; a missing or unreadable transient state refuses the
        // callback outright.
        String requestId = remembered(callback.transientState());
        // The HTTP-POST binding carries plain Base64 XML, so nothing is inflated here, unlike the
        // redirect messages read by message().
        Element response = Xml.parse(Xml.base64(encoded)).getDocumentElement();
        if (!is(response, SAMLP, "Response")) {
            throw refused("The answer is not a SAML Response");
        }
        String destination = Xml.attribute(response, "Destination");
        // Destination is optional, but when present it must equal the callback URL exactly; a
        // trailing slash or other host is refused.
        if (destination != null && !destination.equals(host.callbackUrl())) {
            throw refused("The response is addressed to another destination");
        }
        // requestId is never null here, so an absent InResponseTo compares as unequal and is
        // refused; unsolicited responses are not accepted.
        if (!requestId.equals(Xml.attribute(response, "InResponseTo"))) {
            throw refused("The response does not answer this sign-in");
        }
        // On the Response the Issuer may be absent, but if present it must name the configured
        // IdP.
        issuer(response, false);
        status(response);
        // verify returns false only when there is no signature; a signature that fails throws, so
        // an unsigned Response is allowed here and a badly signed one is not.
        boolean responseSigned = verify(response);

        List<Element> plain = Xml.children(response, SAML, "Assertion");
        List<Element> encrypted = Xml.children(response, SAML, "EncryptedAssertion");
        // Zero assertions, or a plain and an encrypted one together, are refused, so exactly one
        // element is examined below.
        if (plain.size() + encrypted.size() != 1) {
            throw refused("The response must carry exactly one assertion");
        }
        Element assertion;
        if (encrypted.isEmpty()) {
            if (settings.wantAssertionsEncrypted()) {
                throw refused("The assertion is not encrypted");
            }
            assertion = plain.getFirst();
        } else {
            // privateKey throws INVALID_CONFIGURATION when the profile has no key, so an encrypted
            // assertion cannot be read without one.
            assertion = XmlDecryption.decryptAssertion(encrypted.getFirst(), privateKey());
        }
        // verify resolves each signature's reference by ID, so one ID on both elements would make
        // the reference ambiguous; the case is refused before any signature on the assertion is
        // checked.
        if (Xml.attribute(assertion, "ID") != null && Xml.attribute(assertion, "ID").equals(Xml.attribute(response, "ID"))) {
            throw refused("The response and the assertion share one ID");
        }
        boolean assertionSigned = verify(assertion);
        // An unsigned assertion passes only under a signed Response with wantAssertionsSigned off;
        // for example, signed Response, unsigned assertion and the flag off are accepted, while
        // the flag on is refused.
        if (!assertionSigned && (settings.wantAssertionsSigned() || !responseSigned)) {
            throw refused(responseSigned ? "The assertion is not signed" : "Neither the response nor the assertion is signed");
        }
        return signedIn(assertion, requestId);
    }

    /**
     * Runs after the signatures are checked, so every value read here comes from a verified or
     * decrypted element.
     */
    private SignedIn signedIn(Element assertion, String requestId) {
        Instant now = clock.instant();
        long skew = settings.clockSkewSeconds();
        // Unlike the Response, the assertion must carry an Issuer, and it must name the configured
        // IdP.
        issuer(assertion, true);
        Element subject = Xml.child(assertion, SAML, "Subject");
        Element nameId = Xml.child(subject, SAML, "NameID");
        // An empty NameID text is refused just like a missing one.
        if (nameId == null || Xml.text(nameId).isEmpty()) {
            throw refused("The assertion names no subject (NameID)");
        }
        Instant confirmedUntil = null;
        // Each confirmation is tested on its own, and a later one that qualifies replaces an
        // earlier one's instant, so confirmedUntil holds the last qualifying NotOnOrAfter.
        for (Element confirmation : Xml.children(subject, SAML, "SubjectConfirmation")) {
            Element data = Xml.child(confirmation, SAML, "SubjectConfirmationData");
            Instant until = time(Xml.attribute(data, "NotOnOrAfter"));
            String recipient = Xml.attribute(data, "Recipient");
            String inResponseTo = Xml.attribute(data, "InResponseTo");
            // The skew extends the deadline: with NotOnOrAfter at 10:00:00 and a 60 second skew,
            // 10:00:59 is accepted and 10:01:00 is not; the Recipient must equal the callback URL,
            // and a present InResponseTo must name this request.
            if (BEARER.equals(Xml.attribute(confirmation, "Method")) && until != null
                    && now.isBefore(until.plusSeconds(skew)) && host.callbackUrl().equals(recipient)
                    && (inResponseTo == null || inResponseTo.equals(requestId))) {
                confirmedUntil = until;
            }
        }
        if (confirmedUntil == null) {
            throw refused("The assertion has no valid bearer confirmation for this gateway");
        }
        Element conditions = Xml.child(assertion, SAML, "Conditions");
        Instant notBefore = time(Xml.attribute(conditions, "NotBefore"));
        Instant notOnOrAfter = time(Xml.attribute(conditions, "NotOnOrAfter"));
        // Both Conditions bounds are optional; with NotBefore 10:00:00 and a 30 second skew, a
        // clock at 09:59:40 becomes 10:00:10 and is not refused.
        if (notBefore != null && now.plusSeconds(skew).isBefore(notBefore)) {
            throw refused("The assertion is not yet valid");
        }
        if (notOnOrAfter != null && !now.isBefore(notOnOrAfter.plusSeconds(skew))) {
            throw refused("The assertion has expired");
        }
        // At least one Audience in any AudienceRestriction must equal the SP entity ID; no
        // restriction at all leaves this false and refuses the assertion.
        boolean audience = false;
        for (Element restriction : Xml.children(conditions, SAML, "AudienceRestriction")) {
            for (Element a : Xml.children(restriction, SAML, "Audience")) {
                audience |= Xml.text(a).equals(spEntityId());
            }
        }
        if (!audience) {
            throw refused("The assertion is meant for another service provider (Audience)");
        }
        String id = Xml.attribute(assertion, "ID");
        // The entry lives until the later of the Conditions end and the confirmation end, plus
        // skew, so it outlasts every moment at which the time checks above could still pass.
        Instant until = (notOnOrAfter != null && notOnOrAfter.isAfter(confirmedUntil) ? notOnOrAfter : confirmedUntil)
                .plusSeconds(skew);
        // The IdP entity ID prefixes the key so equal assertion IDs from different IdPs do not
        // collide; an assertion without an ID is refused as if replayed.
        if (id == null || !replay.first(settings.idpEntityId() + " " + id, until, now)) {
            throw refused("The assertion was used before");
        }

        // Each attribute is stored under its Name and again under its FriendlyName, sharing one
        // value list; merge keeps the first entry, so a later attribute with a name already seen
        // is ignored.
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        for (Element statement : Xml.children(assertion, SAML, "AttributeStatement")) {
            for (Element attribute : Xml.children(statement, SAML, "Attribute")) {
                List<String> values = Xml.children(attribute, SAML, "AttributeValue").stream().map(Xml::text).toList();
                for (String name : new String[] {Xml.attribute(attribute, "Name"), Xml.attribute(attribute, "FriendlyName")}) {
                    if (name != null) {
                        attributes.merge(name, values, (a, b) -> a);
                    }
                }
            }
        }
        String name = Xml.text(nameId);
        // Without a configured or non-blank username attribute the NameID becomes the username.
        String username = first(attributes, settings.usernameAttribute());
        Set<String> groups = new LinkedHashSet<>();
        // Blank and overlong values are dropped; the set removes duplicates in document order, and
        // the count limit applies to distinct groups kept so far.
        for (String group : attributes.getOrDefault(settings.groupsAttribute(), List.of())) {
            if (!group.isBlank() && group.length() <= MAX_GROUP_LENGTH && groups.size() < MAX_GROUPS) {
                groups.add(group);
            }
        }
        Element authn = Xml.child(assertion, SAML, "AuthnStatement");
        String sessionIndex = Xml.attribute(authn, "SessionIndex");
        // nameId is put first and counts toward MAX_CLAIMS; each further claim is an attribute's
        // first value, excluding the groups attribute, empty lists and blank or over-128-character
        // names, cut to 1024 characters.
        Map<String, String> claims = new LinkedHashMap<>();
        claims.put("nameId", cut(name, 1024));
        for (Map.Entry<String, List<String>> e : attributes.entrySet()) {
            if (claims.size() < MAX_CLAIMS && !e.getKey().equals(settings.groupsAttribute()) && !e.getValue().isEmpty()
                    && e.getKey().length() <= 128 && !e.getKey().isBlank()) {
                claims.put(e.getKey(), cut(e.getValue().getFirst(), 1024));
            }
        }
        String display = first(attributes, settings.displayNameAttribute());
        String email = first(attributes, settings.emailAttribute());
        // The subject is cut to 512, username and display name to 256, and email to 320
        // characters.
        var result = new Assertion(cut(name, 512), cut(username != null ? username : name, 256),
                display == null ? null : cut(display, 256), email == null ? null : cut(email, 320), groups, claims);
        // This JSON is the provider session that beginLogout and the receiveLogout predicate read
        // back; the format and sessionIndex entries may hold null.
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("nameId", name);
        session.put("format", Xml.attribute(nameId, "Format"));
        session.put("sessionIndex", sessionIndex);
        String providerSession = Json.render(session);
        // When the JSON exceeds MAX_PROVIDER_SESSION no session is kept, so beginLogout later gets
        // null and returns no challenge.
        return new SignedIn(result, providerSession.length() <= MAX_PROVIDER_SESSION ? providerSession : null);
    }

    // ---- logout -----------------------------------------------------------------------------

    @Override
    public Challenge beginLogout(Invocation invocation, String providerSession, String state) {
        // A null challenge means no IdP round trip; the same happens below for unreadable JSON, a
        // non-map value (its ClassCastException is a RuntimeException) or a non-string nameId.
        if (!settings.singleLogout() || providerSession == null || settings.sloUrl() == null) {
            return null;
        }
        Map<?, ?> session;
        try {
            session = (Map<?, ?>) Json.parse(providerSession);
        } catch (RuntimeException unreadable) {
            return null;
        }
        if (!(session.get("nameId") instanceof String nameId)) {
            return null;
        }
        String id = newId();
        // Format and SessionIndex are added only when stored as strings, so a session saved with
        // null values yields a request without them.
        String format = session.get("format") instanceof String f ? " Format=\"" + escape(f) + "\"" : "";
        String request = "<samlp:LogoutRequest xmlns:samlp=\"" + SAMLP + "\" xmlns:saml=\"" + SAML + "\" ID=\"" + id
                + "\" Version=\"2.0\" IssueInstant=\"" + instant(clock.instant()) + "\" Destination=\""
                + escape(settings.sloUrl().toString()) + "\"><saml:Issuer>" + escape(spEntityId())
                + "</saml:Issuer><saml:NameID" + format + ">" + escape(nameId) + "</saml:NameID>"
                + (session.get("sessionIndex") instanceof String index
                        ? "<samlp:SessionIndex>" + escape(index) + "</samlp:SessionIndex>" : "")
                + "</samlp:LogoutRequest>";
        // The new ID goes into the transient state, which completeLogout matches against
        // InResponseTo.
        return new Challenge(redirect(settings.sloUrl(), "SAMLRequest", request, state, settings.signRequests()),
                Json.render(Map.of("id", id)));
    }

    @Override
    public void completeLogout(Invocation invocation, Callback callback) {
        // message() accepts either binding and insists on a signature of one kind before the
        // checks below run.
        Element response = message(callback, "SAMLResponse");
        if (!is(response, SAMLP, "LogoutResponse")) {
            throw refused("The answer is not a LogoutResponse");
        }
        // remembered throws when the transient state is unusable, so a LogoutResponse with no
        // matching stored ID is refused.
        if (!remembered(callback.transientState()).equals(Xml.attribute(response, "InResponseTo"))) {
            throw refused("The logout answer does not answer this logout");
        }
        // The issuer is required on logout messages, unlike on a sign-in Response.
        issuer(response, true);
        status(response);
    }

    @Override
    public ProviderLogout receiveLogout(Invocation invocation, Callback callback) {
        // Checked first, so with single logout off no inbound message is parsed at all.
        if (!settings.singleLogout()) {
            throw new Failure(Failure.Code.UNSUPPORTED, "SAML: single logout is off for this profile");
        }
        Element request = message(callback, "SAMLRequest");
        if (!is(request, SAMLP, "LogoutRequest")) {
            throw refused("The request is not a LogoutRequest");
        }
        issuer(request, true);
        String destination = Xml.attribute(request, "Destination");
        // The Destination, when present, must equal the host's logout URL, not the sign-in
        // callback.
        if (destination != null && !destination.equals(host.logoutUrl())) {
            throw refused("The logout request is addressed to another destination");
        }
        // NotOnOrAfter is optional; when present the same skew rule as for assertions applies.
        Instant notOnOrAfter = time(Xml.attribute(request, "NotOnOrAfter"));
        if (notOnOrAfter != null && !clock.instant().isBefore(notOnOrAfter.plusSeconds(settings.clockSkewSeconds()))) {
            throw refused("The logout request has expired");
        }
        Element nameId = Xml.child(request, SAML, "NameID");
        if (nameId == null) {
            throw refused("The logout request names no subject");
        }
        // The NameID text may be empty here; only a missing element is refused.
        String name = Xml.text(nameId);
        Set<String> indexes = new LinkedHashSet<>();
        Xml.children(request, SAMLP, "SessionIndex").forEach(e -> indexes.add(Xml.text(e)));
        // The caller applies this to stored provider sessions: a session ends when its nameId
        // matches and, if the request lists SessionIndex values, its sessionIndex is among them;
        // no index ends every session of that NameID, and unreadable JSON matches nothing.
        java.util.function.Predicate<String> ends = providerSession -> {
            try {
                return Json.parse(providerSession) instanceof Map<?, ?> session && name.equals(session.get("nameId"))
                        && (indexes.isEmpty() || indexes.contains(session.get("sessionIndex")));
            } catch (RuntimeException unreadable) {
                return false;
            }
        };
        URI respond = null;
        // Without an SLO URL no answer is sent and the logout still takes effect through the
        // predicate.
        if (settings.sloUrl() != null) {
            String answer = "<samlp:LogoutResponse xmlns:samlp=\"" + SAMLP + "\" xmlns:saml=\"" + SAML + "\" ID=\""
                    + newId() + "\" Version=\"2.0\" IssueInstant=\"" + instant(clock.instant()) + "\" Destination=\""
                    + escape(settings.sloUrl().toString()) + "\" InResponseTo=\"" + escape(Xml.attribute(request, "ID"))
                    + "\"><saml:Issuer>" + escape(spEntityId()) + "</saml:Issuer><samlp:Status><samlp:StatusCode Value=\""
                    + SUCCESS + "\"/></samlp:Status></samlp:LogoutResponse>";
            // The IdP's RelayState is returned unchanged with the Success response, signed when
            // the profile signs its requests.
            respond = redirect(settings.sloUrl(), "SAMLResponse", answer, callback.param("RelayState"),
                    settings.signRequests());
        }
        return new ProviderLogout(ends, respond);
    }

    // ---- the provider test and metadata -----------------------------------------------------

    @Override
    public void check(Invocation invocation) {
        // Passes when at least one IdP certificate is inside its validity period by the injected
        // clock; an empty list fails.
        Date now = Date.from(clock.instant());
        boolean current = false;
        for (X509Certificate certificate : settings.idpCertificates()) {
            current |= valid(certificate, now);
        }
        if (!current) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "SAML: no certificate of the identity provider is valid now");
        }
        if (settings.spCertificate() != null && !valid(settings.spCertificate(), now)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "SAML: this gateway's certificate is not valid now");
        }
        if (settings.spPrivateKeySecretId() != null) {
            // Loading the key surfaces a missing secret or a bad PEM now instead of at the first
            // signed request or encrypted assertion.
            privateKey();
        }
    }

    /**
     * Only the two period exceptions give false; checkValidity throws nothing else here.
     */
    private static boolean valid(X509Certificate certificate, Date now) {
        try {
            certificate.checkValidity(now);
            return true;
        } catch (CertificateExpiredException | CertificateNotYetValidException outside) {
            return false;
        }
    }

    /** The SP EntityDescriptor: ACS on HTTP-POST at the callback, SLO at the logout URL, the keys. */
    static String metadata(SamlSettings settings, String callbackUrl) {
        // The same fallback as spEntityId, taken as a parameter because this method is static.
        String entityId = settings.spEntityId() != null ? settings.spEntityId() : callbackUrl;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<md:EntityDescriptor xmlns:md=\"")
                .append(SamlSettings.MD).append("\" xmlns:ds=\"").append(DS).append("\" entityID=\"").append(escape(entityId))
                .append("\">\n  <md:SPSSODescriptor AuthnRequestsSigned=\"").append(settings.signRequests())
                .append("\" WantAssertionsSigned=\"").append(settings.wantAssertionsSigned())
                .append("\" protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">\n");
        // One certificate is published twice, for signing and for encryption, so the IdP encrypts
        // to the key that decrypts assertions.
        if (settings.spCertificate() != null) {
            try {
                String der = Base64.getEncoder().encodeToString(settings.spCertificate().getEncoded());
                for (String use : new String[] {"signing", "encryption"}) {
                    xml.append("    <md:KeyDescriptor use=\"").append(use).append("\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>")
                            .append(der).append("</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>\n");
                }
            } catch (java.security.cert.CertificateEncodingException unreadable) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "SAML: this gateway's certificate cannot be encoded");
            }
        }
        // The logout location swaps the trailing "callback" for "logout", so .../x/callback
        // becomes .../x/logout; any other callback path publishes no SingleLogoutService.
        if (callbackUrl.endsWith("/callback")) {
            xml.append("    <md:SingleLogoutService Binding=\"").append(SamlSettings.REDIRECT).append("\" Location=\"")
                    .append(escape(callbackUrl.substring(0, callbackUrl.length() - "callback".length()) + "logout"))
                    .append("\"/>\n");
        }
        if (settings.nameIdFormat() != null) {
            xml.append("    <md:NameIDFormat>").append(escape(settings.nameIdFormat())).append("</md:NameIDFormat>\n");
        }
        // The callback URL is the only and default assertion consumer, bound to HTTP-POST as
        // begin's ProtocolBinding requests.
        return xml.append("    <md:AssertionConsumerService Binding=\"").append(POST).append("\" Location=\"")
                .append(escape(callbackUrl)).append("\" index=\"0\" isDefault=\"true\"/>\n  </md:SPSSODescriptor>\n")
                .append("</md:EntityDescriptor>\n").toString();
    }

    // ---- checks -----------------------------------------------------------------------------

    /** Checks the element's enveloped signature, if it has one; false when it carries none. */
    private boolean verify(Element signed) {
        // Only a direct Signature child counts, so a signature elsewhere in the document does not
        // sign this element.
        Element signature = Xml.child(signed, DS, "Signature");
        if (signature == null) {
            return false;
        }
        String id = Xml.attribute(signed, "ID");
        if (id == null || id.isEmpty()) {
            throw refused("A signed element has no ID");
        }
        // Registers ID as an ID attribute so the "#id" reference resolves to this element during
        // validation.
        signed.setIdAttributeNS(null, "ID", true);
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        try {
            for (X509Certificate certificate : settings.idpCertificates()) {
                DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
                // Enables the JDK's secure validation mode, which refuses weak algorithms and
                // limits reference and transform counts.
                context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
                XMLSignature xml = factory.unmarshalXMLSignature(context);
                List<?> references = xml.getSignedInfo().getReferences();
                // The signature must cover exactly the element it sits in, not another one elsewhere.
                if (references.size() != 1 || !("#" + id).equals(((Reference) references.getFirst()).getURI())) {
                    throw refused("The signature does not cover the signed element");
                }
                // A false result tries the next certificate, so rolling to a new IdP key works
                // while the old one is listed; a signature that fails with every certificate, or
                // an empty list, reaches the refusal at the end.
                if (xml.validate(context)) {
                    return true;
                }
            }
        } catch (MarshalException | XMLSignatureException | ClassCastException unreadable) {
            // A malformed signature refuses at once rather than trying the next certificate; the
            // reference refusal above is a Failure and passes through this catch.
            throw refused("The signature cannot be checked");
        }
        throw refused("The signature does not verify with the provider's certificates");
    }

    private void issuer(Element element, boolean required) {
        Element issuer = Xml.child(element, SAML, "Issuer");
        // An absent Issuer refuses only when required; a present one must equal the IdP entity ID
        // exactly, with no trimming.
        if (issuer == null ? required : !Xml.text(issuer).equals(settings.idpEntityId())) {
            throw refused("The message is not from the configured identity provider");
        }
    }

    private static void status(Element response) {
        // On failure the second-level StatusCode, when present, is reported instead of the top one
        // because it is more specific; both are sanitized before logging.
        Element code = Xml.child(Xml.child(response, SAMLP, "Status"), SAMLP, "StatusCode");
        String value = Xml.attribute(code, "Value");
        if (!SUCCESS.equals(value)) {
            String detail = Xml.attribute(Xml.child(code, SAMLP, "StatusCode"), "Value");
            throw refused("The provider answered " + sanitize(detail != null ? detail : value));
        }
    }

    /** A logout message of either binding; a redirect must carry a valid SigAlg/Signature, a POST an XML signature. */
    private Element message(Callback callback, String parameter) {
        String encoded = callback.param(parameter);
        if (encoded == null || encoded.isBlank()) {
            throw refused("The provider sent no " + parameter);
        }
        byte[] bytes = Xml.base64(encoded);
        // Base64 of a POST message decodes to XML starting with '<', whitespace or a UTF-8 byte
        // order mark (first byte 0xEF); anything else is taken as the redirect binding's raw
        // DEFLATE.
        boolean plain = bytes.length > 0 && (bytes[0] == '<' || bytes[0] == ' ' || bytes[0] == '\n' || bytes[0] == (byte) 0xEF);
        Element element = Xml.parse(plain ? bytes : inflate(bytes)).getDocumentElement();
        // A Signature parameter selects the query-string signature; without it the XML must carry
        // a signature, so an unsigned message of either binding is refused.
        if (callback.param("Signature") != null) {
            verifyQuery(callback, parameter);
        } else if (!verify(element)) {
            throw refused("The " + parameter + " is not signed");
        }
        return element;
    }

    /**
     * The signed octets are rebuilt from the decoded parameters in the binding's fixed order,
     * message, RelayState when present, then SigAlg, each URL-encoded again.
     */
    private void verifyQuery(Callback callback, String parameter) {
        String sigAlg = callback.param("SigAlg");
        // Only the algorithms in SIG_ALGS are accepted; an absent or other SigAlg is refused
        // before any key is tried.
        String algorithm = sigAlg == null ? null : SIG_ALGS.get(sigAlg);
        if (algorithm == null) {
            throw refused("The signature algorithm is not accepted: " + sanitize(sigAlg));
        }
        String relay = callback.param("RelayState");
        byte[] signed = (parameter + "=" + encode(callback.param(parameter))
                + (relay == null ? "" : "&RelayState=" + encode(relay)) + "&SigAlg=" + encode(sigAlg))
                .getBytes(StandardCharsets.UTF_8);
        byte[] signature = Xml.base64(callback.param("Signature"));
        for (X509Certificate certificate : settings.idpCertificates()) {
            try {
                Signature verifier = Signature.getInstance(algorithm);
                verifier.initVerify(certificate.getPublicKey());
                verifier.update(signed);
                // A false result or a GeneralSecurityException moves on to the next certificate;
                // only when none verifies is the message refused.
                if (verifier.verify(signature)) {
                    return;
                }
            } catch (GeneralSecurityException wrongKey) {
                // the next certificate may fit
            }
        }
        throw refused("The signature does not verify with the provider's certificates");
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The HTTP-Redirect binding: deflated, Base64, URL-encoded, and signed when asked. */
    private URI redirect(URI endpoint, String parameter, String xml, String relayState, boolean sign) {
        // nowrap true gives raw DEFLATE without a zlib header, as the redirect binding requires;
        // end() frees the native memory.
        Deflater deflater = new Deflater(Deflater.DEFLATED, true);
        deflater.setInput(xml.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        StringBuilder query = new StringBuilder(parameter).append('=')
                .append(encode(Base64.getEncoder().encodeToString(out.toByteArray())));
        if (relayState != null) {
            query.append("&RelayState=").append(encode(relayState));
        }
        // The signature covers the query as built so far, message, RelayState, then SigAlg, and is
        // appended last; an EC key signs with ECDSA-SHA256 and any other key with RSA-SHA256.
        if (sign) {
            PrivateKey key = privateKey();
            boolean ec = key.getAlgorithm().equals("EC");
            String sigAlg = "http://www.w3.org/2001/04/xmldsig-more#" + (ec ? "ecdsa-sha256" : "rsa-sha256");
            query.append("&SigAlg=").append(encode(sigAlg));
            try {
                Signature signer = Signature.getInstance(SIG_ALGS.get(sigAlg));
                signer.initSign(key);
                signer.update(query.toString().getBytes(StandardCharsets.UTF_8));
                query.append("&Signature=").append(encode(Base64.getEncoder().encodeToString(signer.sign())));
            } catch (GeneralSecurityException failure) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "SAML: the request cannot be signed with this key");
            }
        }
        String base = endpoint.toString();
        // An endpoint that already has a query gets '&', so .../sso?tenant=1 becomes
        // .../sso?tenant=1&SAMLRequest=....
        return URI.create(base + (endpoint.getRawQuery() == null ? '?' : '&') + query);
    }

    private static byte[] inflate(byte[] deflated) {
        // Raw DEFLATE, matching redirect; the size cap below bounds decompression of a small
        // hostile input.
        Inflater inflater = new Inflater(true);
        inflater.setInput(deflated);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // No output while more input is needed means the stream is truncated; the loop
                // stops and the bytes so far go to the parser, which refuses incomplete XML.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
                // Checked after each block, so output is refused once it passes 1 << 20 =
                // 1,048,576 bytes.
                if (out.size() > MAX_MESSAGE) {
                    throw refused("The message is too large");
                }
            }
        } catch (DataFormatException bad) {
            throw refused("The message is not deflated");
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    /** The gateway's private key, a PKCS#8 PEM held as a secret. */
    private PrivateKey privateKey() {
        // The secret is read and parsed on every call; nothing is cached, so a rotated secret
        // takes effect at once.
        if (settings.spPrivateKeySecretId() == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "SAML: the profile has no private key (spPrivateKeySecretId)");
        }
        String pem = host.secret(settings.spPrivateKeySecretId());
        byte[] der;
        try {
            // Removing every -----BEGIN ...----- and -----END ...----- line leaves the Base64
            // body; the MIME decoder skips the line breaks inside it.
            der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "").strip());
        } catch (IllegalArgumentException notPem) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "SAML: the private key secret is not a PKCS#8 PEM");
        }
        // PKCS#8 does not say the key type up front here, so RSA is tried and then EC; the first
        // factory that accepts the bytes wins.
        for (String algorithm : new String[] {"RSA", "EC"}) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
            } catch (GeneralSecurityException other) {
                // try the next algorithm
            }
        }
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "SAML: the private key secret is not a PKCS#8 RSA or EC key");
    }

    /** The request id kept as transient state. */
    private static String remembered(String transientState) {
        try {
            // Only a JSON object whose "id" is a string yields an ID; {"id":"_ab12"} gives
            // "_ab12", while a missing or numeric id refuses.
            if (Json.parse(transientState) instanceof Map<?, ?> state && state.get("id") instanceof String id) {
                return id;
            }
        } catch (RuntimeException unreadable) {
            // refused below
        }
        throw refused("The sign-in attempt is not usable");
    }

    private static boolean is(Element element, String ns, String local) {
        // Matches by namespace URI and local name, so any prefix the IdP chose is accepted.
        return ns.equals(element.getNamespaceURI()) && local.equals(element.getLocalName());
    }

    private static Instant time(String text) {
        // Null means the attribute was absent, and callers treat that as no bound; a text without
        // a UTC offset fails to parse and refuses the message.
        if (text == null) {
            return null;
        }
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException bad) {
            throw refused("A time in the message cannot be read");
        }
    }

    private static String first(Map<String, List<String>> attributes, String name) {
        // Gives null for an unset attribute name, a missing attribute, no values or a blank first
        // value, so callers can fall back.
        List<String> values = name == null ? null : attributes.get(name);
        return values == null || values.isEmpty() || values.getFirst().isBlank() ? null : values.getFirst();
    }

    private static String cut(String value, int max) {
        // Counts UTF-16 chars, so a cut may fall between the two halves of a surrogate pair.
        return value.length() > max ? value.substring(0, max) : value;
    }

    private static String newId() {
        // 20 random bytes give 40 hex digits; the leading underscore makes the ID a valid xs:ID,
        // which may not start with a digit.
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        return "_" + HexFormat.of().formatHex(bytes);
    }

    private static String instant(Instant instant) {
        // Whole seconds with a Z suffix, the UTC form SAML's dateTime values use.
        return instant.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String encode(String value) {
        // Form encoding turns spaces into '+'; verifyQuery re-encodes the same way when it
        // rebuilds a redirect signature.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static String escape(String text) {
        // & is replaced first so the entities added after it are not escaped twice; apostrophes
        // stay, since every attribute built here uses double quotes.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
