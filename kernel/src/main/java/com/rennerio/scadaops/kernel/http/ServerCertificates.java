/*
 * Turns a request body holding a PEM server certificate into the certificate node the API reports.
 * describe checks the body's shape, role and certificate field, then passes the PEM to fields.
 * fields strips the armour, decodes Base64 to DER, parses it as X.509 and hashes the same DER
 * bytes through digest. Every failure along the way comes back as null rather than as an
 * exception.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;

/** Reads a server certificate sent to the API into the fields the API reports about it. */
final class ServerCertificates {

    private ServerCertificates() {}

    /** The certificate described for the API, marked trusted and carrying its label, or {@code null} when
     * the body is not an object, names a role other than SERVER, has no certificate, or the certificate
     * does not parse. */
    static ObjectNode describe(JsonNode body) {
        if (body == null || !body.isObject()) return null;
        // A missing or JSON-null role counts as SERVER, so only an explicit other role is
        // rejected.
        String role = body.path("role").asText("SERVER");
        if (!role.equals("SERVER")) return null;
        String pem = body.path("certificate").asText(null);
        if (pem == null) return null;
        Map<String, String> fields = fields(pem);
        if (fields == null) return null;
        ObjectNode node = ApiRoutes.certificate(fields);
        node.put("trusted", true);
        if (body.hasNonNull("label")) node.put("label", body.path("label").asText());
        return node;
    }

    /** {@code null} when the PEM is not a readable certificate. */
    static Map<String, String> fields(String pem) {
        try {
            // Dropping the BEGIN/END lines and all whitespace, line breaks included, leaves only
            // the Base64 payload that the basic decoder accepts.
            var body = pem.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s+", "");
            byte[] der = java.util.Base64.getDecoder().decode(body);
            var certificate = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory
                    .getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der));
            Map<String, String> fields = new LinkedHashMap<>();
            // Both digests cover the decoded DER bytes, so re-wrapping the PEM text leaves them
            // unchanged.
            fields.put("thumbprint", digest("SHA-1", der));
            fields.put("sha256", digest("SHA-256", der));
            fields.put("subject", certificate.getSubjectX500Principal().getName());
            fields.put("issuer", certificate.getIssuerX500Principal().getName());
            fields.put("notBefore", certificate.getNotBefore().toInstant().toString());
            fields.put("notAfter", certificate.getNotAfter().toInstant().toString());
            return fields;
        } catch (Exception unreadable) {
            return null;
        }
    }

    private static String digest(String algorithm, byte[] der) throws Exception {
        // Digests come out as uppercase hex with no separators; for example, the bytes 0xAB 0x01
        // become AB01.
        return java.util.HexFormat.of().withUpperCase()
                .formatHex(java.security.MessageDigest.getInstance(algorithm).digest(der));
    }
}
