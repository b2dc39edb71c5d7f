/*
 * Sends batches of stored items to one HTTP endpoint and sorts the reply into a delivery outcome.
 * deliver builds the body from the items' payloads and picks the target URL. It adds the
 * configured headers and an optional bearer token, sends the request synchronously through the
 * given HttpClient, and maps the status code or exception to delivered, retry or rejected.
 * snippet, unreachable and describe turn response bodies and network failures into short details
 * for operators.
 */
package com.rennerio.scadaops.pipelines;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * An HTTP push destination — one request per delivered batch, with the
 * configured URL, method, headers, timeout, and (optionally) a bearer token
 * sent as {@code Authorization: Bearer}.
 *
 * <p>2xx means delivered; a 5xx, 408 or 429 means retry the batch later; any
 * other status rejects it.
 */
final class HttpDestination implements Destination {
    private final String url;
    private final String method;
    private final Map<String, String> headers;
    private final long timeoutMs;
    private final HttpClient client;
    /**
     * Read on every delivery, so a token that changes between calls is picked up; a null supplier
     * or a null token means no Authorization header.
     */
    private final Supplier<String> bearer;

    HttpDestination(String url, String method, Map<String, String> headers, long timeoutMs,
                    HttpClient client, Supplier<String> bearer) {
        this.url = url;
        this.method = method;
        // Immutable copy, so later changes to the caller's map do not reach requests; Map.copyOf
        // throws on null keys or values.
        this.headers = Map.copyOf(headers);
        this.timeoutMs = timeoutMs;
        this.client = client;
        this.bearer = bearer;
    }

    /** A client that follows no redirects and allows ten seconds to connect;
     *  the per-request timeout is set on each delivery. */
    static HttpClient client() {
        return HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    }

    @Override
    public Outcome deliver(List<DeliveryStore.Item> items) {
        // A single item is sent as is; a batch is a JSON array of the payloads,
        // spliced in as they are stored.
        String body;
        // The list must not be empty, because getFirst here and below throws on an empty one. One
        // item {"a":1} goes out as {"a":1}; three items go out as [p1,p2,p3], with nothing escaped
        // or checked.
        if (items.size() == 1) {
            body = items.getFirst().payload();
        } else {
            var array = new StringBuilder("[");
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) array.append(',');
                array.append(items.get(i).payload());
            }
            body = array.append(']').toString();
        }

        // The first item's own target, when set, overrides the configured URL.
        String target = items.getFirst().target() != null ? items.getFirst().target() : url;
        HttpRequest.Builder request;
        try {
            // URI.create, newBuilder and method throw IllegalArgumentException for a malformed
            // URL, a non-HTTP scheme or an invalid method name. Retrying cannot change that, so
            // the batch is rejected at once.
            request = HttpRequest.newBuilder(URI.create(target))
                .timeout(Duration.ofMillis(timeoutMs))
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body));
        } catch (IllegalArgumentException e) {
            return Outcome.rejected("Invalid request: " + e.getMessage());
        }
        // header adds values rather than replacing them, so a configured Content-Type becomes a
        // second value next to application/json.
        try {
            // header throws IllegalArgumentException for a restricted or invalid name or value;
            // like a bad URL, that cannot change on retry, so the batch is rejected.
            headers.forEach(request::header);
            String token = bearer == null ? null : bearer.get();
            if (token != null) request.header("Authorization", "Bearer " + token);
        } catch (IllegalArgumentException e) {
            return Outcome.rejected("Invalid request: " + e.getMessage());
        }

        try {
            HttpResponse<String> response = client.send(request.build(),
                HttpResponse.BodyHandlers.ofString());
            int status = response.statusCode();
            // For example, 204 is delivered, 503, 408 and 429 retry, and 404 or 400 fall through
            // to rejection.
            if (status >= 200 && status < 300) return Outcome.DELIVERED;
            // The detail looks like "HTTP 503 upstream busy", carrying at most 200 characters of
            // the body.
            String detail = "HTTP " + status + " " + snippet(response.body());
            // 5xx, 408, 429: the receiver is temporarily unwilling — wait.
            if (status == 408 || status == 429 || status >= 500) return Outcome.retry(detail);
            return Outcome.rejected(detail);
        } catch (IOException e) {
            // Network trouble is retried, not rejected.
            return Outcome.retry(unreachable(method, target, e));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared, so the calling thread still sees
            // it.
            Thread.currentThread().interrupt();
            return Outcome.retry("Interrupted");
        } catch (IllegalArgumentException e) {
            // client.send reports a request it cannot accept this way; like a bad URL, it is
            // rejected rather than retried.
            return Outcome.rejected("Invalid request: " + e.getMessage());
        }
    }

    /** A response body on one line, whitespace collapsed, at most 200 characters. */
    private static String snippet(String body) {
        if (body == null) return "";
        // "a\n   b  " becomes "a b" before the 200-character cut.
        String line = body.replaceAll("\\s+", " ").strip();
        return line.length() > 200 ? line.substring(0, 200) : line;
    }

    /** The one sentence an operator needs when a destination won't deliver:
     *  what was tried, and what the network answered. */
    static String unreachable(String method, String target, IOException failure) {
        String why = describe(failure);
        // The name check catches a wrapped refusal. An IOException with no message whose cause is
        // a message-less ConnectException makes describe return "ConnectException", and that still
        // reads as a refused connection.
        if (failure instanceof ConnectException || "ConnectException".equals(why)) {
            why = "the connection was refused or the host did not answer";
        } else if (failure instanceof HttpTimeoutException) {
            // A timeout keeps its own text in parentheses, e.g. "no answer in time (request timed
            // out)".
            why = "no answer in time (" + why + ")";
        }
        return "I/O failure: " + method + " " + target + ": " + why;
    }

    /** The human part of a network failure: its message, else the nested
     *  cause's, else simply which kind of failure it was. */
    static String describe(IOException failure) {
        String message = failure.getMessage();
        // A blank message counts as missing, the same as null.
        if (message != null && !message.isBlank()) return message;
        Throwable cause = failure.getCause();
        if (cause != null && cause.getMessage() != null) return cause.getMessage();
        // With no usable message anywhere, the simple class name of the cause is used, or of the
        // failure itself, e.g. "SSLHandshakeException".
        return (cause != null ? cause : failure).getClass().getSimpleName();
    }
}
