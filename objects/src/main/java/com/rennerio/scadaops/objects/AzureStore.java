/*
 * Sends list, get, put and delete calls to one Azure Blob container over HTTP and turns the
 * replies into the object-store service's types. Each public operation passes its method, blob
 * name, query and extra headers to send. send adds the date and version headers, then
 * authenticates by appending the SAS token to the query or by signing a Shared Key Authorization
 * header, and hands the exchange to Http.send under a byte cap. Non-2xx replies go through
 * failure, which maps the status to a Failure code. The settings, secret, client and clock are
 * fixed at construction and shared by every call.
 */
package com.rennerio.scadaops.objects;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.objects.ObjectStoreService;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Azure Blob Storage through the Blob REST API: Shared Key, or a SAS token on the URL;
 * version 2021-08-06; the container and blob addressed by path under the endpoint.
 */
final class AzureStore implements Store {

    /**
     * Sent as x-ms-version on every request.
     */
    static final String VERSION = "2021-08-06";

    private final AzureSettings settings;
    private final Secret secret;
    private final HttpClient client;
    private final Clock clock;

    AzureStore(AzureSettings settings, Secret secret, HttpClient client, Clock clock) {
        this.settings = settings;
        this.secret = secret;
        this.client = client;
        this.clock = clock;
    }

    /** The path of a blob (or, without one, the container), encoded. */
    String path(String blob) {
        var container = "/" + settings.container();
        // A null blob addresses the container itself, which list needs. Otherwise the key is
        // percent-encoded with its slashes kept, so "a b/c" becomes /container/a%20b/c.
        return blob == null ? container : container + "/" + Keys.encode(blob, true);
    }

    @Override
    public ObjectStoreService.ObjectPage list(String prefix, String cursor, int limit, Duration timeout) {
        // A sorted map, so that SigV4.canonicalQuery and the Shared Key request both receive the
        // parameters in name order.
        var query = new TreeMap<String, String>();
        query.put("restype", "container");
        query.put("comp", "list");
        query.put("maxresults", Integer.toString(limit));
        if (!prefix.isEmpty()) {
            query.put("prefix", prefix);
        }
        if (cursor != null) {
            query.put("marker", cursor);
        }
        // A listing reply is capped at 16 MiB; anything larger fails in Http.send as
        // CAPACITY_EXHAUSTED.
        var response = send("GET", null, query, Map.of(), new byte[0], 16 * 1024 * 1024, timeout);
        if (!response.ok()) {
            throw failure(response, null);
        }
        Xml.Node root;
        try {
            root = Xml.parse(response.body());
        } catch (IllegalArgumentException e) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Azure answered " + e.getMessage());
        }
        var objects = new ArrayList<ObjectStoreService.ObjectInfo>();
        var blobs = root.child("Blobs");
        if (blobs != null) {
            for (var blob : blobs.all("Blob")) {
                var name = blob.text("Name");
                // Entries without a Name are skipped. When Properties is missing, the size stays 0
                // and the etag and modification time stay null.
                if (name == null) {
                    continue;
                }
                var properties = blob.child("Properties");
                long size = 0;
                String etag = null;
                Instant modified = null;
                if (properties != null) {
                    size = size(properties.text("Content-Length"));
                    etag = S3Store.etag(properties.text("Etag"));
                    modified = S3Store.rfc1123(properties.text("Last-Modified"));
                }
                objects.add(new ObjectStoreService.ObjectInfo(name, size, modified, etag));
            }
        }
        var next = root.text("NextMarker");
        // An absent or empty NextMarker ends the listing with a null cursor. Otherwise it becomes
        // the marker passed on the next call.
        return new ObjectStoreService.ObjectPage(objects, next == null || next.isEmpty() ? null : next);
    }

    @Override
    public ObjectStoreService.StoredObject get(String key, long maxBytes, Duration timeout) {
        // maxBytes bounds the blob body. A larger blob fails as CAPACITY_EXHAUSTED and is never
        // truncated.
        var response = send("GET", key, Map.of(), Map.of(), new byte[0], maxBytes, timeout);
        if (!response.ok()) {
            throw failure(response, key);
        }
        return new ObjectStoreService.StoredObject(key, response.body(),
                                                   response.header("Content-Type"),
                                                   S3Store.etag(response.header("ETag")),
                                                   S3Store.rfc1123(response.header("Last-Modified")));
    }

    @Override
    public ObjectStoreService.PutResult put(String key, byte[] bytes, String contentType,
                                            boolean ifNoneMatch, Duration timeout) {
        var headers = new TreeMap<String, String>();
        headers.put("content-type", contentType);
        headers.put("x-ms-blob-type", "BlockBlob");
        if (ifNoneMatch) {
            // With If-None-Match: * the write fails when the blob already exists, and failure maps
            // the resulting 409 or 412 to CONFLICT.
            headers.put("if-none-match", "*");
        }
        // A cap of 0 means a successful reply must have an empty body; otherwise Http.send reports
        // it as too large.
        var response = send("PUT", key, Map.of(), headers, bytes, 0, timeout);
        if (!response.ok()) {
            throw failure(response, key);
        }
        return new ObjectStoreService.PutResult(key, S3Store.etag(response.header("ETag")));
    }

    @Override
    public void delete(String key, Duration timeout) {
        var response = send("DELETE", key, Map.of(), Map.of(), new byte[0], 0, timeout);
        // A 404 counts as done, so deleting a blob that is already gone succeeds.
        if (!response.ok() && response.status() != 404) {
            throw failure(response, key);
        }
    }

    // ---- The one request path -----------------------------------------------------------

    private Http.Response send(String method, String blob, Map<String, String> query,
                               Map<String, String> extra, byte[] body, long maxBytes, Duration timeout) {
        var endpoint = settings.endpoint();
        var path = path(blob);
        var headers = new TreeMap<String, String>(extra);
        // The date comes from the injected clock on each request. It is also in the copy of the
        // headers that the Shared Key signature covers.
        headers.put("x-ms-date", RFC_1123.format(clock.instant()));
        headers.put("x-ms-version", VERSION);
        var encodedQuery = SigV4.canonicalQuery(query);
        var token = secret.read();
        if (settings.auth() == AzureSettings.Auth.SAS) {
            // A token given with its leading "?" is also accepted. The token is appended unchanged
            // after the encoded query, joined with "&".
            var sas = token.startsWith("?") ? token.substring(1) : token;
            encodedQuery = encodedQuery.isEmpty() ? sas : encodedQuery + "&" + sas;
        } else {
            // Content-Length is added only to the copy that is signed, because the JDK HTTP client
            // sets that header itself and refuses it from callers.
            var signedHeaders = new TreeMap<>(headers);
            if (method.equals("PUT")) {
                signedHeaders.put("content-length", Integer.toString(body.length));
            }
            String authorization;
            try {
                // The signature covers the endpoint's base path plus the blob path, the unencoded
                // query map and the headers. If the signer rejects the key, the error becomes
                // INVALID_CONFIGURATION.
                authorization = SharedKey.authorization(
                    new SharedKey.Request(method, endpoint.path() + path, query, signedHeaders),
                    settings.accountName(), token);
            } catch (IllegalArgumentException e) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
            }
            headers.put("Authorization", authorization);
        }
        var request = HttpRequest.newBuilder(endpoint.uri(path, encodedQuery)).timeout(timeout);
        headers.forEach(request::header);
        // Only PUT sends a body; other methods send none, even though an empty array is passed.
        request.method(method, method.equals("PUT")
                               ? HttpRequest.BodyPublishers.ofByteArray(body)
                               : HttpRequest.BodyPublishers.noBody());
        return Http.send(client, request.build(), maxBytes, "Azure Blob Storage");
    }

    /** The request date format: RFC 1123 date in UTC, never a locale-dependent one. */
    static final DateTimeFormatter RFC_1123 =
        DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    static Failure failure(Http.Response response, String key) {
        // The error code is taken from the x-ms-error-code header when present, else from the Code
        // element of an XML error body. Only the first line of Message is kept.
        var code = response.header("x-ms-error-code");
        String message = null;
        if (response.body().length > 0) {
            try {
                var error = Xml.parse(response.body());
                if (code == null) {
                    code = error.text("Code");
                }
                message = error.text("Message");
            } catch (IllegalArgumentException ignored) {
                // not an Azure error document
            }
        }
        var status = response.status();
        var detail = "Azure " + status + (code == null ? "" : " " + code);
        if (message != null && !message.isEmpty()) {
            detail += ": " + S3Store.bounded(message.lines().findFirst().orElse(""));
        }
        // For example, a 412 from a conditional put becomes CONFLICT, a 503 becomes UNAVAILABLE,
        // and an unlisted 400 becomes INVALID_CONFIGURATION.
        var kind = status == 404 ? Failure.Code.NOT_FOUND
                   : status == 409 || status == 412 ? Failure.Code.CONFLICT
                   : status == 401 || status == 403 ? Failure.Code.PERMISSION_DENIED
                   : status == 408 ? Failure.Code.TIMEOUT
                   : status == 429 || status >= 500 ? Failure.Code.UNAVAILABLE
                   : Failure.Code.INVALID_CONFIGURATION;
        return new Failure(kind, key == null ? detail : detail + " (" + key + ")");
    }

    private static long size(String text) {
        try {
            // A missing, unparseable or negative Content-Length reads as 0.
            return text == null ? 0 : Math.max(0, Long.parseLong(text));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
