/*
 * Implements Store over the S3 REST API: list, get, put and delete each choose a method, key and
 * query, hand them to send, then turn the response into an ObjectStoreService value or a Failure.
 * send builds the path, hashes the payload, signs with SigV4, reads the secret on every call and
 * passes the request to Http.send. The addressing style is fixed once in the constructor. Error
 * bodies are read as S3 XML by failure and mapped to Failure codes, status first.
 */
package com.rennerio.scadaops.objects;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.objects.ObjectStoreService;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An S3(-compatible) store: SigV4-signed REST, parsed by hand.
 *
 * <p>
 * {@link #send} is the only place a request is signed or sent.
 */
final class S3Store implements Store {

    /**
     * Service name in the SigV4 credential scope, giving scopes that end in /s3/aws4_request.
     */
    static final String SERVICE = "s3";

    private final S3Settings settings;
    private final Secret secret;
    private final HttpClient client;
    private final Clock clock;
    private final Endpoint endpoint;

    S3Store(S3Settings settings, Secret secret, HttpClient client, Clock clock) {
        this.settings = settings;
        this.secret = secret;
        this.client = client;
        this.clock = clock;
        // Path style keeps the configured host; otherwise the bucket is prefixed to it, so bucket
        // logs on host h is requested at host logs.h.
        this.endpoint = settings.pathStyle() ? settings.endpoint()
                : settings.endpoint().withHost(
                        settings.bucket() + "." + settings.endpoint().host());
    }

    /** The full path of one object (or of the bucket, when key is null). */
    String path(String key) {
        // Example: bucket logs and key a/b give /logs/ plus Keys.encode of the key in path style
        // and / plus the same encoding otherwise; a null key gives /logs or /.
        String bucketPath = settings.pathStyle() ? "/" + settings.bucket() : "";
        return key == null ? (bucketPath.isEmpty() ? "/" : bucketPath)
                : bucketPath + "/" + Keys.encode(key, true);
    }

    @Override
    public ObjectStoreService.ObjectPage list(String prefix, String cursor, int limit, Duration timeout) {
        TreeMap<String, String> query = new TreeMap<>();
        query.put("list-type", "2");
        query.put("max-keys", Integer.toString(limit));
        // An empty prefix is left out instead of being sent as an empty prefix parameter.
        if (!prefix.isEmpty())
            query.put("prefix", prefix);
        if (cursor != null)
            query.put("continuation-token", cursor);

        // A listing is always read with a fixed limit of 16 MiB passed to Http.send.
        Http.Response response = send("GET", null, query, Map.of(), new byte[0],
                16L * 1024 * 1024, timeout);
        if (!response.ok())
            throw failure(response, null);

        Xml.Node root = parse(response);
        List<ObjectStoreService.ObjectInfo> objects = new ArrayList<>();
        // Contents without a Key are skipped; a missing or unparseable Size, LastModified or ETag
        // falls back to 0, null or null.
        for (Xml.Node item : root.all("Contents")) {
            String key = item.text("Key");
            if (key == null)
                continue;
            objects.add(new ObjectStoreService.ObjectInfo(key, size(item.text("Size")),
                    iso(item.text("LastModified")), etag(item.text("ETag"))));
        }
        boolean truncated = "true".equalsIgnoreCase(root.text("IsTruncated"));
        // The token is kept only when IsTruncated is true in any letter case, and an empty token
        // counts as none, so a null cursor marks the last page.
        String next = truncated ? root.text("NextContinuationToken") : null;
        return new ObjectStoreService.ObjectPage(objects, next == null || next.isEmpty()
                ? null : next);
    }

    @Override
    public ObjectStoreService.StoredObject get(String key, long maxBytes, Duration timeout) {
        Http.Response response = send("GET", key, Map.of(), Map.of(), new byte[0],
                maxBytes, timeout);
        if (!response.ok())
            throw failure(response, key);
        // The ETag is handed on unquoted, and Last-Modified is parsed as an HTTP date, null when
        // absent or malformed.
        return new ObjectStoreService.StoredObject(key, response.body(),
                response.header("Content-Type"),
                etag(response.header("ETag")),
                rfc1123(response.header("Last-Modified")));
    }

    @Override
    public ObjectStoreService.PutResult put(String key, byte[] bytes, String contentType,
                         boolean ifNoneMatch, Duration timeout) {
        Map<String, String> headers = new LinkedHashMap<>();
        // The content type is among the signed headers, because send signs every entry of the
        // extra map.
        headers.put("content-type", contentType);
        if (ifNoneMatch)
            headers.put("if-none-match", "*");

        Http.Response response = send("PUT", key, Map.of(), headers, bytes, 0,
                timeout);
        if (!response.ok())
            throw failure(response, key);
        return new ObjectStoreService.PutResult(key, etag(response.header("ETag")));
    }

    @Override
    public void delete(String key, Duration timeout) {
        Http.Response response = send("DELETE", key, Map.of(), Map.of(), new byte[0],
                0, timeout);
        // A missing object counts as deleted.
        if (!response.ok() && response.status() != 404)
            throw failure(response, key);
    }

    /** Sign and send one request. The host header is the endpoint's own. */
    private Http.Response send(String method, String key,
                               Map<String, String> query,
                               Map<String, String> extra, byte[] body,
                               long maxBytes, Duration timeout) {
        String path = path(key);
        // The same hash goes into the x-amz-content-sha256 header and into the canonical request,
        // and the two must agree.
        String payloadHash = settings.unsignedPayload()
                ? SigV4.UNSIGNED_PAYLOAD : SigV4.sha256(body);
        // The clock is read once, so x-amz-date and the date in the credential scope come from the
        // same instant.
        Instant now = clock.instant();

        // A sorted copy of extra, so the caller's map is never changed by the headers added below.
        TreeMap<String, String> headers = new TreeMap<>(extra);
        // Host is signed as the endpoint's authority, which in virtual-host style already includes
        // the bucket.
        headers.put("host", endpoint.authority());
        headers.put("x-amz-content-sha256", payloadHash);
        headers.put("x-amz-date", SigV4.AMZ_DATE.format(now));

        SigV4.Signed signed = SigV4.sign(
                new SigV4.Request(method, path, query, headers, payloadHash),
                settings.accessKeyId(), secret.read(),
                settings.region(), SERVICE, now);

        // Send the headers that were signed; the client sets host itself.
        HttpRequest.Builder request = HttpRequest.newBuilder(
                        endpoint.uri(path, SigV4.canonicalQuery(query)))
                .timeout(timeout);
        headers.forEach((name, value) -> {
            if (!name.equals("host"))
                request.header(name, value);
        });
        request.header("Authorization", signed.authorization());
        // A PUT always carries its byte array, even an empty one, so a zero-byte object is still
        // uploaded with a body; other empty requests send none.
        request.method(method, body.length == 0 && !method.equals("PUT")
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(body));
        return Http.send(client, request.build(), maxBytes, "S3");
    }

    /**
     * Read the body as XML; a body that is not XML becomes an UNAVAILABLE
     * failure instead of a raw parser exception.
     */
    private static Xml.Node parse(Http.Response response) {
        try {
            return Xml.parse(response.body());
        } catch (IllegalArgumentException e) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "S3 answered " + e.getMessage());
        }
    }

    /**
     * Turn a failed response into an exception, carrying the S3 Error code.
     * The Message is bounded before it goes into the detail.
     */
    static Failure failure(Http.Response response, String key) {
        String code = null;
        String message = null;
        // An empty body skips parsing, and a body that is not XML leaves code and message null, so
        // the detail falls back to the status.
        if (response.body().length > 0) {
            try {
                Xml.Node error = Xml.parse(response.body());
                code = error.text("Code");
                message = error.text("Message");
            } catch (IllegalArgumentException ignored) {
                // Not XML; the status below says enough.
            }
        }
        int status = response.status();
        // Example: status 403, Code AccessDenied and key a give S3 403 AccessDenied: then the
        // Message cut to 300 characters, then (a).
        String detail = "S3 " + status + (code == null ? "" : " " + code);
        if (message != null && !message.isEmpty())
            detail = detail + ": " + bounded(message);
        return new Failure(code(status, code),
                key == null ? detail : detail + " (" + key + ")");
    }

    private static Failure.Code code(int status, String code) {
        // Status checks come first, so a 404 is NOT_FOUND whatever its Code, while a 503 whose
        // Code is RequestTimeout becomes TIMEOUT rather than UNAVAILABLE.
        if (status == 404)
            return Failure.Code.NOT_FOUND;
        if (status == 412 || status == 409)
            return Failure.Code.CONFLICT;
        if (status == 401 || status == 403)
            return Failure.Code.PERMISSION_DENIED;
        if (status == 408 || "RequestTimeout".equals(code))
            return Failure.Code.TIMEOUT;
        if (status == 429 || status >= 500)
            return Failure.Code.UNAVAILABLE;
        // Every other status, such as a 400 without the RequestTimeout code, is reported as a
        // configuration problem.
        return Failure.Code.INVALID_CONFIGURATION;
    }

    static String bounded(String text) {
        // Keeps the first 300 characters; shorter text is returned unchanged.
        return text.length() > 300 ? text.substring(0, 300) : text;
    }

    /** S3 quotes its ETags. The checksum is handed on unquoted. */
    static String etag(String value) {
        if (value == null || value.isBlank())
            return null;
        String v = value.strip();
        // Example: a value of abc wrapped in double quotes becomes abc; a lone quote has length 1
        // and is returned as it is.
        return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")
                ? v.substring(1, v.length() - 1) : v;
    }

    private static long size(String text) {
        try {
            // Missing, unparseable and negative sizes all become 0, so one bad entry does not fail
            // the listing.
            return text == null ? 0 : Math.max(0, Long.parseLong(text));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** S3 lists LastModified as ISO 8601; object headers use the HTTP date. */
    private static Instant iso(String text) {
        try {
            // A missing or unparseable timestamp gives null instead of failing the listing.
            return text == null ? null : Instant.parse(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static Instant rfc1123(String text) {
        try {
            // The same fallback for the RFC 1123 dates of the Last-Modified header: missing or
            // malformed gives null.
            return text == null ? null : ZonedDateTime.parse(text,
                    DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
