/*
 * Produces the AWS Signature Version 4 Authorization header for one request. sign() lowercases and
 * sorts the headers and builds the canonical request from method, path, query, headers and payload
 * hash. It hashes that into the string to sign, together with the timestamp and credential scope,
 * and signs the result with a key derived from the secret through a chain of HMACs. Callers supply
 * an already escaped path, which encode(text, true) can produce, and a payload hash from sha256()
 * or UNSIGNED_PAYLOAD.
 */
package com.rennerio.scadaops.ai;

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
 * AWS Signature Version 4 request signing.
 */
final class SigV4 {

    private SigV4() {
    }

    static final String ALGORITHM = "AWS4-HMAC-SHA256";

    /** The payload hash value for a body that is left unsigned. */
    static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";

    /**
     * Both formatters are fixed to UTC and Locale.ROOT, so their output does not depend on the
     * JVM's default zone or locale.
     */
    static final DateTimeFormatter AMZ_DATE =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT).withZone(ZoneOffset.UTC);

    static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT).withZone(ZoneOffset.UTC);

    /**
     * A request before signing.
     *
     * @param path the escaped request path, segments already percent-encoded, '/' literal;
     *     an empty path signs as "/"
     * @param query inputs to the canonical query string, escaping applied here; a null value
     *     signs as an empty value
     * @param headers inputs to the canonical headers
     * @param payloadHash the hex SHA-256 of the body, or {@link #UNSIGNED_PAYLOAD}
     */
    record Request(String method, String path, Map<String, String> query,
            Map<String, String> headers, String payloadHash) {
    }

    /**
     * The Authorization header value, the signature, and the strings it was computed from.
     * {@code toString} shows nothing from the inside.
     */
    record Signed(String authorization, String canonicalRequest, String stringToSign,
                String signature) {

        @Override
        public String toString() {
            return "Signed[...]";
        }
    }

    /**
     * Signs {@code request}.
     *
     * @param time when signing, which the timestamp and the credential scope are both taken from
     */
    static Signed sign(Request request, String accessKeyId, String secretAccessKey,
                       String region, String service, Instant time) {
        TreeMap<String, String> headers = new TreeMap<>();
        // Names are lowercased before insertion, so names that differ only in case collapse to one
        // entry and only one value survives; the TreeMap then gives the sorted order that the
        // canonical headers and the signed-header list both need.
        request.headers().forEach((name, value) -> headers.put(name.toLowerCase(Locale.ROOT), trim(value)));
        String signedHeaders = String.join(";", headers.keySet());
        String canonical = canonicalRequest(request, headers, signedHeaders);

        // The same instant feeds the scope, the timestamp line and the signing key, so all three
        // name the same UTC day.
        String scope = DATE.format(time) + "/" + region + "/" + service + "/aws4_request";
        String toSign = ALGORITHM + "\n"
                + AMZ_DATE.format(time) + "\n"
                + scope + "\n"
                + hex(canonical);

        byte[] key = signingKey(secretAccessKey, DATE.format(time), region, service);
        String signature = HexFormat.of().formatHex(hmac(key, toSign));
        String authorization = ALGORITHM
                + " Credential=" + accessKeyId + "/" + scope
                + ", SignedHeaders=" + signedHeaders
                + ", Signature=" + signature;
        return new Signed(authorization, canonical, toSign, signature);
    }

    private static String canonicalRequest(
            Request request, TreeMap<String, String> headers, String signedHeaders) {
        StringBuilder out = new StringBuilder();
        out.append(request.method()).append('\n');
        // An empty path is signed as "/", and any other path is used exactly as given, with no
        // escaping here.
        out.append(request.path().isEmpty() ? "/" : request.path()).append('\n');
        out.append(canonicalQuery(request.query())).append('\n');
        // Each header ends with a newline, and one more follows the block, leaving the blank line
        // that separates the headers from the signed-header list.
        headers.forEach((name, value) -> out.append(name).append(':').append(value).append('\n'));
        out.append('\n');
        out.append(signedHeaders).append('\n');
        out.append(request.payloadHash());
        return out.toString();
    }

    /** Encoded name=value pairs sorted by encoded name, joined by '&'. */
    static String canonicalQuery(Map<String, String> query) {
        TreeMap<String, String> encoded = new TreeMap<>();
        // A null value becomes an empty one, so {"b": "1", "a": null} gives "a=&b=1"; slashes are
        // escaped here too.
        query.forEach((name, value) -> encoded.put(encode(name, false), encode(value == null ? "" : value, false)));
        List<String> pairs = new ArrayList<>();
        encoded.forEach((name, value) -> pairs.add(name + "=" + value));
        return String.join("&", pairs);
    }

    /** The chain of date, region, service, and the request terminator. */
    static byte[] signingKey(String secret, String date, String region, String service) {
        // Each HMAC's output keys the next, starting from the secret prefixed with "AWS4";
        // changing the order or any part gives a different key.
        byte[] key = hmac(("AWS4" + secret).getBytes(StandardCharsets.UTF_8), date);
        key = hmac(key, region);
        key = hmac(key, service);
        return hmac(key, "aws4_request");
    }

    private static String hex(String text) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // SHA-256 and HmacSHA256 are required of every Java platform, so this checked
            // exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The hex SHA-256 of {@code bytes}, for a caller building the payloadHash field. */
    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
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

    /** Strips leading and trailing whitespace and collapses interior runs of spaces to one. */
    private static String trim(String value) {
        // Only space characters are collapsed, so tabs inside the value stay; for example, "  a
        // b " becomes "a b".
        return value.strip().replaceAll(" +", " ");
    }

    private static final String HEX = "0123456789ABCDEF";

    /** RFC 3986 escaping as SigV4 requires it; {@code '/'} stays literal only when asked to. */
    static String encode(String text, boolean keepSlash) {
        StringBuilder out = new StringBuilder();
        // Escaping works on UTF-8 bytes, so a non-ASCII character becomes one escape per byte,
        // each in uppercase hex: a space becomes %20, and '/' becomes %2F without keepSlash.
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (unreserved(c) || (keepSlash && c == '/')) {
                out.append((char) c);
            } else {
                // c >> 4 and c & 0xf pick the high and low hex digits, and the 0xff mask above
                // keeps bytes over 127 positive so the index stays in range.
                out.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xf));
            }
        }
        return out.toString();
    }

    /**
     * Letters, digits and - . _ ~ are the RFC 3986 unreserved characters and are never escaped.
     */
    private static boolean unreserved(int c) {
        if (c >= 'A' && c <= 'Z') {
            return true;
        }
        if (c >= 'a' && c <= 'z') {
            return true;
        }
        if (c >= '0' && c <= '9') {
            return true;
        }
        return c == '-' || c == '.' || c == '_' || c == '~';
    }
}
