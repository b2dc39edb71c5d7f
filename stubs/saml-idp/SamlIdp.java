/*
 * Stand-in for a SAML 2.0 identity provider (the IdP of SAML sign-in), on loopback. It makes an RSA
 * key and certificate at start (with the JDK's keytool) and serves: /metadata (IDPSSODescriptor,
 * signing certificate, SSO and SLO on HTTP-Redirect); /sso, which takes SAMLRequest and RelayState
 * (SigAlg and Signature checked against the SP certificate when one is given), shows a sign-in form
 * and posts back a Response whose Assertion is signed (RSA-SHA256, exclusive c14n) and, with an SP
 * certificate, encrypted to it (AES-256-GCM, RSA-OAEP); /slo for logout requests and answers of the
 * SP; and /initiate-logout?username=U, which starts an IdP-initiated logout at the SP.
 *
 *   java stubs/saml-idp/SamlIdp.java PORT SP_ENTITY_ID ACS_URL SP_CERT_PEM_FILE|- USER:PASSWORD[:GROUP,GROUP]...
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Acts as a SAML identity provider for one SP over the HTTP-Redirect binding, keeping users,
 * sessions and keys only in memory for the life of the process. Unlike a deployed IdP, it makes a
 * new key pair on every start, takes the SP's logout URL from the ACS URL instead of SP metadata,
 * and accepts unsigned requests when no SP certificate is given.
 */
public class SamlIdp {
    static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion", SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
    static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
    static final SecureRandom RANDOM = new SecureRandom();
    record User(String password, List<String> groups) {}
    static final Map<String, User> USERS = new LinkedHashMap<>();
    /** Session index to user. */
    static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    static String base, spEntityId, acs, spLogout;
    static X509Certificate certificate, spCertificate;
    static PrivateKey key;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        base = "http://127.0.0.1:" + port;
        spEntityId = args[1];
        acs = args[2];
        // The SP logout endpoint is derived here, not read from SP metadata. An ACS URL ending in
        // /callback has that segment swapped, so a path /saml/callback gives /saml/logout; any
        // other ACS URL is used as is.
        spLogout = acs.endsWith("/callback") ? acs.substring(0, acs.length() - 8) + "logout" : acs;
        if (!args[3].equals("-")) {
            try (var in = new FileInputStream(args[3])) {
                spCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
        }
        for (int i = 4; i < args.length; i++) {
            String[] p = args[i].split(":", 3);
            USERS.put(p[0], new User(p[1], p.length > 2 ? List.of(p[2].split(",")) : List.of()));
        }
        Path store = Files.createTempDirectory("saml-idp").resolve("idp.p12");
        // A new RSA key and self-signed certificate valid for 30 days are made at each start, and
        // the keystore file is then deleted. The signing certificate in /metadata therefore
        // changes on every run, unlike an IdP with a lasting key, so an SP must reload metadata
        // after each restart.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "idp", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=SAML IdP stand-in", "-validity", "30", "-keystore", store.toString(),
                "-storepass", "changeit").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(store.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        key = (PrivateKey) ks.getKey("idp", "changeit".toCharArray());
        certificate = (X509Certificate) ks.getCertificate("idp");
        Files.delete(store);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SamlIdp::handle);
        server.start();
        System.out.println("SAML IdP " + base + "/metadata ready");
    }

    static void handle(HttpExchange x) {
        try {
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            if (x.getRequestMethod().equals("POST")) q.putAll(form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            switch (x.getRequestURI().getPath()) {
                case "/metadata" -> send(x, 200, "application/samlmetadata+xml", metadata());
                case "/sso" -> sso(x, q);
                case "/slo" -> slo(x, q);
                case "/initiate-logout" -> {
                    // Only the first session found for that user is ended, and its index is
                    // dropped before the SP has answered the logout request.
                    String index = SESSIONS.entrySet().stream().filter(e -> e.getValue().equals(q.get("username")))
                            .map(Map.Entry::getKey).findFirst().orElse(null);
                    if (index == null) {
                        send(x, 404, "text/plain", "no session");
                        return;
                    }
                    SESSIONS.remove(index);
                    String request = "<samlp:LogoutRequest xmlns:samlp=\"" + SAMLP + "\" xmlns:saml=\"" + SAML + "\" ID=\"" + id()
                            + "\" Version=\"2.0\" IssueInstant=\"" + now(0) + "\" Destination=\"" + spLogout + "\"><saml:Issuer>"
                            + base + "/metadata</saml:Issuer><saml:NameID>" + q.get("username") + "</saml:NameID><samlp:SessionIndex>"
                            + index + "</samlp:SessionIndex></samlp:LogoutRequest>";
                    redirect(x, spLogout + "?" + signedQuery("SAMLRequest", request, "idp-" + id()));
                }
                default -> send(x, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            try {
                send(x, 400, "text/plain", "refused: " + e.getMessage());
            } catch (Exception ignored) {
                x.close();
            }
        }
    }

    static String metadata() throws Exception {
        String der = Base64.getEncoder().encodeToString(certificate.getEncoded());
        return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\""
                + " entityID=\"" + base + "/metadata\"><md:IDPSSODescriptor protocolSupportEnumeration=\"" + SAMLP + "\">"
                + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + der
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "<md:SingleLogoutService Binding=\"" + REDIRECT + "\" Location=\"" + base + "/slo\"/>"
                + "<md:SingleSignOnService Binding=\"" + REDIRECT + "\" Location=\"" + base + "/sso\"/>"
                + "</md:IDPSSODescriptor></md:EntityDescriptor>";
    }

    static void sso(HttpExchange x, Map<String, String> q) throws Exception {
        Element request = received(q, "SAMLRequest");
        // Only the element name, the Issuer and, when present, AssertionConsumerServiceURL are
        // checked. Destination, IssueInstant and reuse of a request ID are not checked, as a real
        // IdP would do.
        if (!request.getLocalName().equals("AuthnRequest") || !spEntityId.equals(text(request, "Issuer"))
                || (request.hasAttribute("AssertionConsumerServiceURL") && !acs.equals(request.getAttribute("AssertionConsumerServiceURL")))) {
            throw new IllegalArgumentException("not an AuthnRequest of the configured SP");
        }
        String name = q.getOrDefault("username", "");
        User user = USERS.get(name);
        if (user == null || !user.password().equals(q.get("password"))) {
            StringBuilder page = new StringBuilder("<form method=post action=/sso>");
            for (var e : q.entrySet()) {
                if (!e.getKey().equals("username") && !e.getKey().equals("password")) page.append("<input type=hidden name=\"")
                        .append(e.getKey()).append("\" value=\"").append(e.getValue().replace("\"", "&quot;")).append("\">");
            }
            send(x, 200, "text/html", page.append("User <input name=username> Password <input type=password name=password>")
                    .append("<button>Sign in</button></form>").toString());
            return;
        }
        String index = id(), assertionId = id(), inResponseTo = request.getAttribute("ID");
        StringBuilder attributes = new StringBuilder("<saml:AttributeStatement>")
                .append(attribute("email", List.of(name + "@example.test"))).append(attribute("displayName", List.of(name)));
        if (!user.groups().isEmpty()) attributes.append(attribute("groups", user.groups()));
        String response = "<samlp:Response xmlns:samlp=\"" + SAMLP + "\" ID=\"" + id() + "\" Version=\"2.0\" IssueInstant=\"" + now(0)
                + "\" Destination=\"" + acs + "\" InResponseTo=\"" + inResponseTo + "\"><saml:Issuer xmlns:saml=\"" + SAML + "\">" + base
                + "/metadata</saml:Issuer><samlp:Status><samlp:StatusCode Value=\"" + SUCCESS + "\"/></samlp:Status>"
                + "<saml:Assertion xmlns:saml=\"" + SAML + "\" ID=\"" + assertionId + "\" Version=\"2.0\" IssueInstant=\"" + now(0)
                + "\"><saml:Issuer>" + base + "/metadata</saml:Issuer><saml:Subject><saml:NameID Format=\""
                + "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">" + name + "</saml:NameID><saml:SubjectConfirmation Method=\""
                + "urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData NotOnOrAfter=\"" + now(300) + "\" Recipient=\""
                + acs + "\" InResponseTo=\"" + inResponseTo + "\"/></saml:SubjectConfirmation></saml:Subject><saml:Conditions NotBefore=\""
                + now(-60) + "\" NotOnOrAfter=\"" + now(300) + "\"><saml:AudienceRestriction><saml:Audience>" + spEntityId
                + "</saml:Audience></saml:AudienceRestriction></saml:Conditions><saml:AuthnStatement AuthnInstant=\"" + now(0)
                + "\" SessionIndex=\"" + index + "\"><saml:AuthnContext><saml:AuthnContextClassRef>"
                + "urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
                + attributes + "</saml:AttributeStatement></saml:Assertion></samlp:Response>";
        Document doc = parse(response.getBytes(StandardCharsets.UTF_8));
        Element assertion = (Element) doc.getElementsByTagNameNS(SAML, "Assertion").item(0);
        sign(assertion);
        if (spCertificate != null) encrypt(assertion);
        SESSIONS.put(index, name);
        String relay = q.get("RelayState");
        send(x, 200, "text/html", "<html><body onload=\"document.forms[0].submit()\"><form method=post action=\"" + acs + "\">"
                + "<input type=hidden name=SAMLResponse value=\"" + Base64.getEncoder().encodeToString(serialize(doc.getDocumentElement()))
                + "\">" + (relay == null ? "" : "<input type=hidden name=RelayState value=\"" + relay.replace("\"", "&quot;") + "\">")
                + "<noscript><button>Continue</button></noscript></form></body></html>");
    }

    static void slo(HttpExchange x, Map<String, String> q) throws Exception {
        if (q.containsKey("SAMLResponse")) {
            Element answer = received(q, "SAMLResponse");
            // An SP's LogoutResponse is only shown as text with its status code. It is not matched
            // to a request that was sent, and the browser is not sent on anywhere, unlike a real
            // IdP.
            send(x, 200, "text/plain", "logout answered: " + ((Element) answer.getElementsByTagNameNS(SAMLP, "StatusCode").item(0))
                    .getAttribute("Value"));
            return;
        }
        Element request = received(q, "SAMLRequest");
        if (!request.getLocalName().equals("LogoutRequest") || !spEntityId.equals(text(request, "Issuer"))) {
            throw new IllegalArgumentException("not a LogoutRequest of the configured SP");
        }
        var indexes = request.getElementsByTagNameNS(SAMLP, "SessionIndex");
        // Sessions are ended only by the SessionIndex values in the request. The NameID is not
        // used, so a LogoutRequest without a SessionIndex ends no session.
        for (int i = 0; i < indexes.getLength(); i++) SESSIONS.remove(indexes.item(i).getTextContent().trim());
        String answer = "<samlp:LogoutResponse xmlns:samlp=\"" + SAMLP + "\" xmlns:saml=\"" + SAML + "\" ID=\"" + id()
                + "\" Version=\"2.0\" IssueInstant=\"" + now(0) + "\" Destination=\"" + spLogout + "\" InResponseTo=\""
                + request.getAttribute("ID") + "\"><saml:Issuer>" + base + "/metadata</saml:Issuer><samlp:Status><samlp:StatusCode Value=\""
                + SUCCESS + "\"/></samlp:Status></samlp:LogoutResponse>";
        redirect(x, spLogout + "?" + signedQuery("SAMLResponse", answer, q.get("RelayState")));
    }

    /** A redirect-binding message: inflated, parsed, and its SigAlg/Signature checked when the SP has a certificate. */
    static Element received(Map<String, String> q, String parameter) throws Exception {
        Inflater inflater = new Inflater(true);
        inflater.setInput(Base64.getDecoder().decode(q.get(parameter)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (n == 0 && inflater.needsInput()) break;
            out.write(buffer, 0, n);
        }
        if (spCertificate != null) {
            if (!RSA_SHA256.equals(q.get("SigAlg")) || q.get("Signature") == null) throw new IllegalArgumentException("unsigned request");
            String signed = parameter + "=" + enc(q.get(parameter)) + (q.containsKey("RelayState") ? "&RelayState=" + enc(q.get("RelayState")) : "")
                    + "&SigAlg=" + enc(q.get("SigAlg"));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(spCertificate.getPublicKey());
            verifier.update(signed.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(q.get("Signature")))) throw new IllegalArgumentException("bad signature");
        }
        return parse(out.toByteArray()).getDocumentElement();
    }

    static String signedQuery(String parameter, String xml, String relay) throws Exception {
        Deflater deflater = new Deflater(Deflater.DEFLATED, true);
        deflater.setInput(xml.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] buffer = new byte[8192];
        int n = deflater.deflate(buffer);
        String query = parameter + "=" + enc(Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(buffer, n)))
                + (relay == null ? "" : "&RelayState=" + enc(relay)) + "&SigAlg=" + enc(RSA_SHA256);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(query.getBytes(StandardCharsets.UTF_8));
        return query + "&Signature=" + enc(Base64.getEncoder().encodeToString(signer.sign()));
    }

    static void sign(Element assertion) throws Exception {
        assertion.setIdAttributeNS(null, "ID", true);
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        var c14n = f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null);
        var reference = f.newReference("#" + assertion.getAttribute("ID"), f.newDigestMethod(DigestMethod.SHA256, null),
                List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        var info = f.newSignedInfo(c14n, f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
        var keyInfo = f.getKeyInfoFactory().newKeyInfo(List.of(f.getKeyInfoFactory().newX509Data(List.of(certificate))));
        Element issuer = (Element) assertion.getElementsByTagNameNS(SAML, "Issuer").item(0);
        DOMSignContext context = new DOMSignContext(key, assertion, issuer.getNextSibling());
        context.setDefaultNamespacePrefix("ds");
        f.newXMLSignature(info, keyInfo).sign(context);
    }

    /** Replaces the assertion with an EncryptedAssertion: AES-256-GCM content, the key wrapped with RSA-OAEP to the SP. */
    static void encrypt(Element assertion) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey content = generator.generateKey();
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, content, new GCMParameterSpec(128, iv));
        byte[] sealed = aes.doFinal(serialize(assertion));
        byte[] data = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(sealed, 0, data, iv.length, sealed.length);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, spCertificate.getPublicKey());
        String xenc = "http://www.w3.org/2001/04/xmlenc#";
        String encrypted = "<saml:EncryptedAssertion xmlns:saml=\"" + SAML + "\" xmlns:xenc=\"" + xenc
                + "\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><xenc:EncryptedData Type=\"" + xenc + "Element\">"
                + "<xenc:EncryptionMethod Algorithm=\"http://www.w3.org/2009/xmlenc11#aes256-gcm\"/><ds:KeyInfo><xenc:EncryptedKey>"
                + "<xenc:EncryptionMethod Algorithm=\"" + xenc + "rsa-oaep-mgf1p\"/><xenc:CipherData><xenc:CipherValue>"
                + Base64.getEncoder().encodeToString(rsa.doFinal(content.getEncoded())) + "</xenc:CipherValue></xenc:CipherData>"
                + "</xenc:EncryptedKey></ds:KeyInfo><xenc:CipherData><xenc:CipherValue>" + Base64.getEncoder().encodeToString(data)
                + "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedData></saml:EncryptedAssertion>";
        var node = assertion.getOwnerDocument().importNode(parse(encrypted.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), true);
        assertion.getParentNode().replaceChild(node, assertion);
    }

    static String attribute(String name, List<String> values) {
        StringBuilder out = new StringBuilder("<saml:Attribute Name=\"" + name + "\">");
        for (String v : values) out.append("<saml:AttributeValue>").append(v).append("</saml:AttributeValue>");
        return out.append("</saml:Attribute>").toString();
    }

    static String text(Element element, String local) {
        var list = element.getElementsByTagNameNS(SAML, local);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static byte[] serialize(Element element) throws Exception {
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(out));
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    static String id() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return "_" + HexFormat.of().formatHex(b);
    }

    static String now(long plusSeconds) {
        return Instant.now().plusSeconds(plusSeconds).truncatedTo(ChronoUnit.SECONDS).toString();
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

    static void redirect(HttpExchange x, String location) throws Exception {
        x.getResponseHeaders().set("Location", location);
        x.sendResponseHeaders(302, -1);
        x.close();
    }

    static void send(HttpExchange x, int status, String type, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }
}
