/*
 * Builds the Azure Storage SharedKey Authorization header. stringToSign lays out the method,
 * eleven standard headers in fixed order, the x-ms- headers and the canonicalized resource, one
 * per line; signature takes the HMAC-SHA256 of that text with the decoded account key.
 * authorization chains the two, and nothing here keeps state or sends a request.
 */
package com.rennerio.scadaops.objects;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Azure Storage "SharedKey" signature.
 *
 * <p>
 * The string to sign and the signature for a given key, as pure functions.
 */
final class SharedKey {

    private SharedKey() {
    }

    /** The standard headers, in the order the string to sign takes them. */
    private static final List<String> STANDARD = List.of(
            "content-encoding", "content-language", "content-length",
            "content-md5", "content-type", "date", "if-modified-since",
            "if-match", "if-none-match", "if-unmodified-since", "range");

    /** One REST request, as far as signing cares. */
    record Request(String method,
                   String path,
                   Map<String, String> query,
                   Map<String, String> headers) {
    }

    /** The string to sign. */
    static String stringToSign(Request request, String accountName) {
        // Names are lower-cased into a sorted map so lookups and the x-ms- order ignore the
        // caller's case; two names that differ only in case keep a single value.
        Map<String, String> headers = new TreeMap<>();
        request.headers().forEach((name, value) ->
                headers.put(name.toLowerCase(Locale.ROOT), value));

        StringBuilder out = new StringBuilder(request.method()).append('\n');
        for (String name : STANDARD) {
            // Every standard header always takes a line, empty when absent, so the number of lines
            // never changes.
            String value = headers.getOrDefault(name, "");
            // A zero Content-Length signs as empty.
            if (name.equals("content-length") && value.equals("0"))
                value = "";
            out.append(value).append('\n');
        }
        // x-ms- headers follow in name order as name:value, with the value stripped of surrounding
        // whitespace.
        for (Map.Entry<String, String> header : headers.entrySet())
            if (header.getKey().startsWith("x-ms-"))
                out.append(header.getKey()).append(':')
                        .append(header.getValue().strip()).append('\n');

        out.append(canonicalizedResource(accountName, request.path(),
                request.query()));
        return out.toString();
    }

    /**
     * The canonicalized resource: the account, the path, then every query
     * parameter sorted by name, values sorted and comma-joined.
     *
     * <p>The path is taken as given and not encoded again.
     */
    static String canonicalizedResource(String accountName, String path,
                                        Map<String, String> query) {
        StringBuilder out = new StringBuilder("/").append(accountName);
        // An empty path is signed as / after the account name.
        out.append(path.isEmpty() ? "/" : path);

        TreeMap<String, List<String>> params = new TreeMap<>();
        // Names are lower-cased and values split on commas, keeping empty pieces; names that clash
        // after lower-casing share one list.
        query.forEach((name, value) -> params
                .computeIfAbsent(name.toLowerCase(Locale.ROOT),
                        n -> new ArrayList<>())
                .addAll(List.of(value.split(",", -1))));
        // Example: account acct, path /c/b and query restype=container, comp=list give /acct/c/b,
        // then comp:list, then restype:container, each on a new line.
        params.forEach((name, values) -> {
            List<String> sorted = new ArrayList<>(values);
            sorted.sort(null);
            out.append('\n').append(name).append(':')
                    .append(String.join(",", sorted));
        });
        return out.toString();
    }

    /** The signature: Base64 of HMAC-SHA256 with the Base64-decoded key. */
    static String signature(String stringToSign, String base64Key) {
        byte[] key;
        try {
            // Surrounding whitespace is stripped before decoding, and a decode error is rethrown
            // with a message that leaves the key out.
            key = Base64.getDecoder().decode(base64Key.strip());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("the account key is not Base64");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] digest = mac.doFinal(
                    stringToSign.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (GeneralSecurityException e) {
            // Wraps the checked exception as an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /** The Authorization header value for one request. */
    static String authorization(Request request, String accountName,
                                String base64Key) {
        String signature = signature(stringToSign(request, accountName),
                base64Key);
        // Example: account acct gives SharedKey acct: followed by the Base64 signature.
        return "SharedKey " + accountName + ":" + signature;
    }
}
