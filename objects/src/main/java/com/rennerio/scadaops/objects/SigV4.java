/*
 * Computes AWS Signature Version 4 for S3 requests. sign lower-cases and trims the headers, builds
 * the canonical request, hashes it into the string to sign under a day/region/service scope,
 * derives the signing key by an HMAC chain and returns the Authorization header with every
 * intermediate. canonicalQuery is package-visible so S3Store sends exactly the query text it
 * signs. Both date formatters are fixed to UTC, so the signed time never depends on the host's
 * zone.
 */
package com.rennerio.scadaops.objects;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS Signature Version 4, for the S3 REST API.
 *
 * <p>
 * Everything here is a pure function of its inputs: the canonical request, the
 * string to sign and the signature.
 */
final class SigV4 {

    private SigV4() {
    }

    static final String ALGORITHM = "AWS4-HMAC-SHA256";

    /** The payload hash that makes S3 take the body as it comes. */
    static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";

    /**
     * Full UTC timestamp, used for x-amz-date and in the string to sign.
     */
    static final DateTimeFormatter AMZ_DATE = DateTimeFormatter
            .ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT)
            .withZone(ZoneOffset.UTC);
    /**
     * Day-only UTC form, used in the scope and the signing key.
     */
    static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("yyyyMMdd", Locale.ROOT).withZone(ZoneOffset.UTC);

    /** One REST request, as far as signing cares. */
    record Request(String method,
                   String path,
                   Map<String, String> query,
                   Map<String, String> headers,
                   String payloadHash) {
    }

    /** The signed parts, kept so each step can be checked. */
    record Signed(String authorization, String canonicalRequest,
                  String stringToSign, String signature) {
        @Override
        public String toString() {
            // Keeps the signature out of logs and exception messages.
            return "Signed[...]";
        }
    }

    /**
     * Sign one request. The request's headers are the ones to be sent; they
     * are signed lower-cased, trimmed and sorted by name.
     */
    static Signed sign(Request request, String accessKeyId, String secretAccessKey,
                       String region, String service, Instant time) {
        // The TreeMap sorts by lower-cased name, the order that both the header lines and
        // SignedHeaders need; names differing only in case collapse to one.
        TreeMap<String, String> headers = new TreeMap<>();
        request.headers().forEach((name, value) ->
                headers.put(name.toLowerCase(Locale.ROOT), trim(value)));
        // Example: host, x-amz-content-sha256 and x-amz-date give
        // host;x-amz-content-sha256;x-amz-date.
        String signedHeaders = String.join(";", headers.keySet());

        String canonical = canonicalRequest(request, headers, signedHeaders);
        // Example: region eu-west-1 and service s3 give the day, then /eu-west-1/s3/aws4_request.
        String scope = DATE.format(time) + "/" + region + "/"
                + service + "/aws4_request";
        // Four lines: algorithm, timestamp, scope and the hex SHA-256 of the canonical request,
        // with no trailing newline.
        String toSign = ALGORITHM + "\n"
                + AMZ_DATE.format(time) + "\n"
                + scope + "\n"
                + hex(canonical);

        // The day here and the day in scope both come from the same time, so key and scope always
        // agree.
        byte[] key = signingKey(secretAccessKey, DATE.format(time), region, service);
        String signature = HexFormat.of().formatHex(hmac(key, toSign));

        String authorization = ALGORITHM
                + " Credential=" + accessKeyId + "/" + scope
                + ", SignedHeaders=" + signedHeaders
                + ", Signature=" + signature;
        return new Signed(authorization, canonical, toSign, signature);
    }

    /** SigV4 step 1: the canonical request. Pure. */
    private static String canonicalRequest(Request request,
                                           TreeMap<String, String> headers,
                                           String signedHeaders) {
        StringBuilder out = new StringBuilder();
        out.append(request.method()).append('\n');
        // An empty path signs as /; the path is used as given, already encoded by the caller.
        out.append(request.path().isEmpty() ? "/" : request.path()).append('\n');
        out.append(canonicalQuery(request.query())).append('\n');
        // Each header line ends in a newline and one more is added below, leaving the blank line
        // before SignedHeaders.
        headers.forEach((name, value) ->
                out.append(name).append(':').append(value).append('\n'));
        out.append('\n');
        out.append(signedHeaders).append('\n');
        out.append(request.payloadHash());
        return out.toString();
    }

    /** Encode and sort the query: both parts must match on the two ends. */
    static String canonicalQuery(Map<String, String> query) {
        TreeMap<String, String> encoded = new TreeMap<>();
        // Null values become empty, giving name= in the output; pairs are sorted by encoded name,
        // so list-type comes before max-keys.
        query.forEach((name, value) -> encoded.put(
                Keys.encode(name, false),
                Keys.encode(value == null ? "" : value, false)));
        List<String> pairs = new ArrayList<>();
        encoded.forEach((name, value) -> pairs.add(name + "=" + value));
        return String.join("&", pairs);
    }

    /** SigV4 step 3's key: the chain of the date, the region and the service. */
    static byte[] signingKey(String secret, String date, String region, String service) {
        // The chain keys the day with AWS4 plus the secret, then the region, the service and
        // aws4_request in turn; any other order gives a different key.
        byte[] key = hmac(("AWS4" + secret).getBytes(StandardCharsets.UTF_8), date);
        key = hmac(key, region);
        key = hmac(key, service);
        return hmac(key, "aws4_request");
    }

    /** The SHA-256 of the bytes, as lower-case hex. */
    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);   // SHA-256 is mandatory
        }
    }

    private static String hex(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A header value as SigV4 signs it: trimmed, inner runs of spaces folded. */
    private static String trim(String value) {
        // Only spaces are folded: a, three spaces and b become a, one space and b; tabs stay as
        // they are.
        return value.strip().replaceAll(" +", " ");
    }
}
