/*
 * Wraps an I3X HTTP JSON API as blocking calls. Each public method builds a JSON body and sends it
 * through request, exchange and send, then unpacks either a single "result" envelope or the
 * "results" list that bulk endpoints return. Every transport, status or shape problem leaves as a
 * Failure, and the HTTP status picks its code. Each request's timeout is what remains of the
 * caller's deadline, capped at the configured timeout. The client holds no mutable state, and the
 * authorization supplier is asked again for every authenticated request.
 */
package com.rennerio.scadaops.i3x;

import com.rennerio.scadaops.sdk.Failure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** One synchronous request per call. */
final class I3xClient {

    /**
     * One per-element outcome of a bulk call. A success carries the server's result and status
     * 200. A failure carries the responseDetail status (0 when absent) and text. The id is the
     * echoed elementId or subscriptionId, or null.
     */
    record Bulk(boolean success, String id, Object result, int status, String detail) {}

    /**
     * The batches are only the map entries of the result list, and partial is true only for a 206
     * answer.
     */
    record Sync(List<Map<?, ?>> batches, boolean partial) {}

    /** Bodies larger than this abort the request rather than exhaust memory. */
    static final int MAX_BODY = 32 * 1024 * 1024;

    private final HttpClient http;
    private final URI endpoint;
    /**
     * Called each time an authenticated request is built, so a changed credential applies from the
     * next call. A null supplier, or a null value from it, sends no Authorization header.
     */
    private final Supplier<String> authorization;
    /**
     * Upper bound for every request, and also the timeout used as-is when the caller passes no
     * deadline.
     */
    private final Duration timeout;
    private final Clock clock;

    I3xClient(HttpClient http, URI endpoint, Supplier<String> authorization,
              Duration timeout, Clock clock) {
        this.http = http;
        this.endpoint = endpoint;
        this.authorization = authorization;
        this.timeout = timeout;
        this.clock = clock;
    }

    // discovery ---------------------------------------------------------------------------

    Map<?, ?> info(Instant deadline) {
        // The last argument is false, so /info is the one call sent without the Authorization
        // header.
        Object body = send("GET", "/info", null, deadline, false).body();
        if (body instanceof Map<?, ?> info) {
            // Accepts either an envelope or the bare object. For {"result":{"specVersion":"1.0"}}
            // the inner map is returned; for a body with no map under "result", the whole body is
            // returned.
            return info.get("result") instanceof Map<?, ?> result ? result : info;
        }
        throw malformed("/info");
    }

    List<?> namespaces(Instant deadline) {
        // Any result other than a JSON array fails as UNAVAILABLE through list().
        return list(result(send("GET", "/namespaces", null, deadline, true), "/namespaces"));
    }

    List<?> objectTypes(Instant deadline) {
        return list(result(send("GET", "/objecttypes", null, deadline, true), "/objecttypes"));
    }

    List<Bulk> queryObjectTypes(Instant deadline, List<String> ids) {
        return bulk("/objecttypes/query", Map.of("elementIds", ids), deadline);
    }

    List<?> rootObjects(Instant deadline) {
        // The query string is appended to the path, so request() passes it into the URI unchanged.
        return list(result(send("GET", "/objects?root=true", null, deadline, true), "/objects"));
    }

    List<Bulk> listObjects(Instant deadline, List<String> ids) {
        return bulk("/objects/list", Map.of("elementIds", ids), deadline);
    }

    List<Bulk> related(Instant deadline, List<String> ids, String relationshipType) {
        // A mutable map is used because relationshipType is optional and Map.of rejects null
        // values.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("elementIds", ids);
        if (relationshipType != null) {
            body.put("relationshipType", relationshipType);
        }
        return bulk("/objects/related", body, deadline);
    }

    List<Bulk> values(Instant deadline, List<String> ids) {
        return bulk("/objects/value", Map.of("elementIds", ids, "maxDepth", 1), deadline);
    }

    // subscriptions -----------------------------------------------------------------------

    String createSubscription(Instant deadline, String clientId, String displayName) {
        // Map.of throws NullPointerException if clientId or displayName is null, so both are
        // required.
        Map<String, Object> body = Map.of("clientId", clientId, "displayName", displayName);
        Object result = result(send("POST", "/subscriptions", body, deadline, true), "/subscriptions");
        // Only a result map holding a string subscriptionId counts; anything else is reported as
        // malformed.
        if (result instanceof Map<?, ?> created && created.get("subscriptionId") instanceof String id) {
            return id;
        }
        throw malformed("/subscriptions");
    }

    List<Bulk> register(Instant deadline, String clientId, String subscription, List<String> ids) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("clientId", clientId);
        body.put("subscriptionId", subscription);
        body.put("elementIds", ids);
        body.put("maxDepth", 1);
        return bulk("/subscriptions/register", body, deadline);
    }

    List<Bulk> unregister(Instant deadline, String clientId, String subscription, List<String> ids) {
        Map<String, Object> body = Map.of("clientId", clientId, "subscriptionId", subscription, "elementIds", ids);
        return bulk("/subscriptions/unregister", body, deadline);
    }

    /**
     * @param last last sequence number seen, or {@code null} to omit it from the request
     * @return the batches delivered, and whether the server answered 206
     */
    Sync sync(Instant deadline, String clientId, String subscription, BigDecimal last) {
        // LinkedHashMap allows lastSequenceNumber to be left out and keeps the keys in insertion
        // order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("clientId", clientId);
        body.put("subscriptionId", subscription);
        if (last != null) {
            body.put("lastSequenceNumber", last);
        }
        Response response = send("POST", "/subscriptions/sync", body, deadline, true);
        List<Map<?, ?>> batches = new ArrayList<>();
        // Entries of the result list that are not JSON objects are dropped without error.
        for (Object batch : list(result(response, "/subscriptions/sync"))) {
            if (batch instanceof Map<?, ?> notification) {
                batches.add(notification);
            }
        }
        // Any other 2xx status gives partial = false.
        return new Sync(batches, response.status() == 206);
    }

    void deleteSubscription(Instant deadline, String clientId, String subscription) {
        // The endpoint takes a list, so the one id is wrapped. The answer is ignored, but send
        // still throws on a non-2xx status or an empty or unparseable body.
        Map<String, Object> body = Map.of("clientId", clientId, "subscriptionIds", List.of(subscription));
        send("POST", "/subscriptions/delete", body, deadline, true);
    }

    /**
     * Opens the SSE stream. On any status but 200 the body is consumed and a {@link Failure}
     * thrown.
     */
    InputStream stream(Instant deadline, String clientId, String subscription) {
        Map<String, Object> body = Map.of("clientId", clientId, "subscriptionId", subscription);
        // setHeader replaces the JSON-only Accept header that request() added, so the server may
        // answer with an event stream.
        HttpRequest request = request("POST", "/subscriptions/stream", body, deadline, true)
                .setHeader("Accept", "text/event-stream, application/json")
                .build();
        // Calls exchange directly rather than send, so a 200 body is left unread for the caller to
        // consume.
        HttpResponse<InputStream> response = exchange(request);
        if (response.statusCode() == 200) {
            // The caller now owns the open stream and must close it.
            return response.body();
        }
        // An error body goes through the size-capped read and is closed by try-with-resources.
        try (InputStream errorBody = response.body()) {
            throw failure(response.statusCode(), parseQuietly(read(errorBody)));
        } catch (IOException bodyReadFailed) {
            // If the error body cannot be read, including when it exceeds MAX_BODY, the failure is
            // built from the status alone.
            throw failure(response.statusCode(), null);
        }
    }

    // plumbing ----------------------------------------------------------------------------

    record Response(int status, Object body) {}

    /** Bulk endpoints answer 2xx with per-element outcomes; a top-level error is a failure. */
    private List<Bulk> bulk(String path, Map<String, ?> body, Instant deadline) {
        // Non-2xx statuses have already thrown inside send, so only the shape of the envelope is
        // checked here.
        Object answer = send("POST", path, body, deadline, true).body();
        // The envelope must be an object with a "results" array, for example
        // {"results":[{"elementId":"a","success":true,"result":{}}]}.
        if (answer instanceof Map<?, ?> envelope && envelope.get("results") instanceof List<?> results) {
            List<Bulk> out = new ArrayList<>();
            for (Object item : results) {
                out.add(bulkItem(item));
            }
            return out;
        }
        throw malformed(path);
    }

    private static Bulk bulkItem(Object item) {
        if (!(item instanceof Map<?, ?> result)) {
            // A non-object item still yields one entry, so the output keeps the same positions as
            // the server's list.
            return new Bulk(false, null, null, 0, "malformed");
        }
        // elementId wins when both ids are present; subscriptionId covers the subscription
        // endpoints.
        String id = result.get("elementId") instanceof String element ? element
                : result.get("subscriptionId") instanceof String subscription ? subscription : null;
        // Only a JSON true counts as success. A missing, false or string value takes the failure
        // path.
        if (Boolean.TRUE.equals(result.get("success"))) {
            return new Bulk(true, id, result.get("result"), 200, null);
        }
        Map<?, ?> detail = result.get("responseDetail") instanceof Map<?, ?> d ? d : Map.of();
        // Status is 0 when responseDetail or its status is missing or not a number.
        int status = detail.get("status") instanceof Number code ? code.intValue() : 0;
        return new Bulk(false, id, null, status, describe(detail));
    }

    private Response send(String method, String path, Object body, Instant deadline, boolean auth) {
        HttpRequest request = request(method, path, body, deadline, auth).build();
        HttpResponse<InputStream> response = exchange(request);
        Object parsed;
        // The body is read fully and closed before the status is examined, so the exchange is
        // finished on both success and error.
        try (InputStream in = response.body()) {
            parsed = parseQuietly(read(in));
        } catch (IOException stalledBody) {
            // Also reached when read() rejects a body larger than MAX_BODY.
            throw new Failure(Failure.Code.UNAVAILABLE, "I3X response could not be read");
        }
        int status = response.statusCode();
        if (status >= 200 && status <= 299) {
            // A 2xx answer must carry parseable JSON; an empty or non-JSON body counts as
            // malformed.
            if (parsed == null) {
                throw malformed(path);
            }
            return new Response(status, parsed);
        }
        // Non-2xx: the parsed body, which may be null, only adds text to the failure.
        throw failure(status, parsed);
    }

    private HttpRequest.Builder request(String method, String path, Object body,
                                        Instant deadline, boolean auth) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(endpoint + path))
                .timeout(budget(deadline))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("User-Agent", "SCADAOps-I3X/0.1");
        // auth is false only for /info.
        String header = auth && authorization != null ? authorization.get() : null;
        if (header != null) {
            builder.header("Authorization", header);
        }
        // Body-less calls send an empty body while still declaring a JSON content type.
        HttpRequest.BodyPublisher payload = body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(Json.render(body), StandardCharsets.UTF_8);
        return builder.method(method, payload);
    }

    /** The request timeout: what is left until the deadline, capped at the configured timeout. */
    private Duration budget(Instant deadline) {
        if (deadline == null) {
            return timeout;
        }
        // With a 10 s timeout: a deadline 3 s away gives 3 s; one 30 s away gives 10 s.
        Duration left = Duration.between(clock.instant(), deadline);
        // A deadline already reached fails without contacting the server.
        if (left.isNegative() || left.isZero()) {
            throw new Failure(Failure.Code.TIMEOUT, "I3X request deadline passed");
        }
        return left.compareTo(timeout) < 0 ? left : timeout;
    }

    /** Every transport failure leaves here classified as a {@link Failure}. */
    private HttpResponse<InputStream> exchange(HttpRequest request) {
        try {
            return http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (HttpTimeoutException tooLong) {
            throw new Failure(Failure.Code.TIMEOUT, "I3X server did not answer in time");
        } catch (IOException unreachable) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "I3X server unreachable (" + unreachable.getClass().getSimpleName() + ")");
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that the caught InterruptedException cleared, so callers
            // further up can still see it.
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "Interrupted");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            // The check comes before the write, so a body of exactly MAX_BODY bytes passes and one
            // byte more fails.
            if (out.size() + n > MAX_BODY) {
                throw new IOException("I3X response too large");
            }
            out.write(buffer, 0, n);
        }
        // Decoding once at the end keeps multi-byte UTF-8 characters that straddle buffer
        // boundaries intact.
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Object parseQuietly(String text) {
        // A null result makes send report a 2xx answer as malformed, and leaves failure() with
        // status-only text.
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return Json.parse(text);
        } catch (IllegalArgumentException badJson) {
            return null;
        }
    }

    private static Object result(Response response, String path) {
        // containsKey lets an explicit null result through; list() then rejects it.
        if (response.body() instanceof Map<?, ?> envelope && envelope.containsKey("result")) {
            return envelope.get("result");
        }
        throw malformed(path);
    }

    private static List<?> list(Object value) {
        if (value instanceof List<?> items) {
            return items;
        }
        // The message does not name the path, unlike malformed().
        throw new Failure(Failure.Code.UNAVAILABLE, "I3X server answered an unexpected shape");
    }

    private static Failure malformed(String path) {
        return new Failure(Failure.Code.UNAVAILABLE, "I3X server answered " + path + " malformed");
    }

    /** The status, not the body, decides the failure code; the body only adds text. */
    static Failure failure(int status, Object body) {
        // Only the body's responseDetail object is used, for example
        // {"responseDetail":{"title":"Not Found"}}.
        Map<?, ?> detail = body instanceof Map<?, ?> envelope
                && envelope.get("responseDetail") instanceof Map<?, ?> d ? d : Map.of();
        String title = describe(detail);
        // For example: "I3X server answered 404: Not Found - no such element".
        String message = "I3X server answered " + status + (title == null ? "" : ": " + title);
        return new Failure(code(status), message);
    }

    private static Failure.Code code(int status) {
        // Statuses not listed, such as 500 or 503, fall to UNAVAILABLE.
        return switch (status) {
            case 400, 422 -> Failure.Code.INVALID_CONFIGURATION;
            case 401, 403 -> Failure.Code.PERMISSION_DENIED;
            case 404 -> Failure.Code.NOT_FOUND;
            case 408, 504 -> Failure.Code.TIMEOUT;
            case 409 -> Failure.Code.CONFLICT;
            case 501 -> Failure.Code.UNSUPPORTED;
            default -> Failure.Code.UNAVAILABLE;
        };
    }

    private static String describe(Map<?, ?> detail) {
        String title = detail.get("title") instanceof String t ? t : null;
        String text = detail.get("detail") instanceof String d ? d : null;
        if (title == null && text == null) {
            return null;
        }
        // Title and detail are joined with " - " when both exist, otherwise whichever one exists
        // is used, and the result is passed through I3xValues.clip with 200.
        return I3xValues.clip(title == null ? text : text == null ? title : title + " - " + text, 200);
    }
}
