/*
 * Sends one prepared HTTP request with java.net.http and turns every outcome into a Response value
 * instead of an exception. A caller builds a client with client(), describes the call as a
 * Prepared, and passes both to send(). send() adds the headers, picks GET or the given method by
 * whether a body exists, and reads at most MAX_BODY_BYTES of the reply. A transport failure comes
 * back as a Response with status 0, no headers, an empty body and a Transport reason, so callers
 * branch on transport() and ok() rather than catching.
 */
package com.rennerio.scadaops.ai;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outbound calls the AI connection needs.
 *
 * <p>A {@code null} body is a GET; anything else is sent with that method verbatim. Redirects
 * are never followed, responses are read with a hard cap, and failure carries only a
 * {@link Response transport} verdict, never a message.
 */
final class Http {

    private static final System.Logger LOG = System.getLogger(Http.class.getName());

    /** The most response bytes that are read and forwarded. */
    static final int MAX_BODY_BYTES = 8 * 1024 * 1024;

    private Http() {
    }

    /** One prepared call: method, URI, the rendered headers, and the exact body bytes sent. */
    record Prepared(String method, URI uri, Map<String, String> headers, byte[] body) {

        Prepared {
            // Map.copyOf makes an immutable snapshot, so later changes to the caller's map do not
            // reach the request, and it throws on a null header name or value.
            headers = Map.copyOf(new LinkedHashMap<>(headers));
        }

        /** Shows the method and host, never the full URI. */
        @Override
        public String toString() {
            return "Prepared[" + method + " " + uri.getHost() + "]";
        }
    }

    /**
     * What came back.
     *
     * @param status status code, or {@code 0} when the transport failed before one existed
     * @param transport the failure verdict
     */
    record Response(int status, HttpHeaders headers, byte[] body, Transport transport) {

        boolean ok() {
            // Only 2xx counts, and a transport failure has status 0, so it is never ok.
            return status >= 200 && status < 300;
        }

        /** The first value of the named header, or null. */
        String header(String name) {
            // Failed responses carry null headers, which is why the null guard is needed.
            return headers == null ? null : headers.firstValue(name).orElse(null);
        }

        @Override
        public String toString() {
            return "Response[" + status + ", " + (body == null ? 0 : body.length) + " bytes]";
        }
    }

    /** Why a call produced no response; {@code NONE} means one did. */
    enum Transport {
        NONE, TIMEOUT, UNREACHABLE, TOO_LARGE, INTERRUPTED
    }

    /** A client using HTTP/1.1, no redirects, and the given connect timeout. */
    static HttpClient client(Duration connectTimeout) {
        return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(connectTimeout)
                .build();
    }

    static Response send(HttpClient client, Prepared prepared, Duration timeout) {
        // This timeout covers waiting for the response; the connect timeout comes from the client
        // built by client().
        HttpRequest.Builder builder = HttpRequest.newBuilder(prepared.uri()).timeout(timeout);
        prepared.headers().forEach(builder::header);
        // A null body always sends GET, whatever method the Prepared names.
        if (prepared.body() == null) {
            builder.GET();
        } else {
            builder.method(prepared.method(),
                    HttpRequest.BodyPublishers.ofByteArray(prepared.body()));
        }
        HttpResponse<InputStream> response;
        try {
            response = client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (HttpTimeoutException e) {
            // HttpTimeoutException is an IOException, so this catch must stay above the
            // IOException one or timeouts would report UNREACHABLE.
            return failed(Transport.TIMEOUT);
        } catch (IOException e) {
            LOG.log(System.Logger.Level.DEBUG, "Provider request failed", e);
            return failed(Transport.UNREACHABLE);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag; setting it again
            // lets the caller still see the interrupt.
            Thread.currentThread().interrupt();
            return failed(Transport.INTERRUPTED);
        }
        try (InputStream body = response.body()) {
            // Reading one byte past the cap is what detects it, without buffering the rest.
            // An oversize body with a status below 300 fails; an oversize error body is
            // truncated instead.
            byte[] bytes = body.readNBytes(MAX_BODY_BYTES + 1);
            if (bytes.length > MAX_BODY_BYTES) {
                // Example: a 200 reply of 9 MiB gives TOO_LARGE with no body, while a 500 reply of
                // the same size returns its first 8,388,608 bytes with status 500.
                if (response.statusCode() < 300) {
                    return failed(Transport.TOO_LARGE);
                }
                bytes = Arrays.copyOf(bytes, MAX_BODY_BYTES);
            }
            return new Response(response.statusCode(), response.headers(), bytes, Transport.NONE);
        } catch (HttpTimeoutException e) {
            return failed(Transport.TIMEOUT);
        } catch (IOException e) {
            LOG.log(System.Logger.Level.DEBUG, "Provider response failed", e);
            return failed(Transport.UNREACHABLE);
        }
    }

    private static Response failed(Transport transport) {
        // An empty array rather than null lets callers read body() without a null check.
        return new Response(0, null, new byte[0], transport);
    }
}
