/*
 * Sends one object-storage request with the JDK HTTP client and reads its body into memory under a
 * byte limit, turning every transport problem into a Failure. A 2xx body may be at most maxBytes:
 * the declared Content-Length is checked first, then the bytes actually read. A non-2xx body is
 * kept for error parsing but cut to MAX_ERROR_BYTES. Timeouts, I/O errors and interruption become
 * TIMEOUT, UNAVAILABLE and CANCELED, with the store's name in the message.
 */
package com.rennerio.scadaops.objects;

import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Arrays;

/**
 * One place to send an object-storage request and read what comes back, so the backends
 * classify unavailability, timeouts and oversized responses the same way.
 */
final class Http {

    private static final System.Logger LOG = System.getLogger(Http.class.getName());

    /** The most bytes kept from an error response. */
    static final int MAX_ERROR_BYTES = 64 * 1024;

    private Http() { }

    /** One exchanged response: status, headers, and the body read fully under a limit. */
    record Response(int status, HttpHeaders headers, byte[] body) {

        boolean ok() {
            return status >= 200 && status < 300;
        }

        String header(String name) {
            return headers.firstValue(name).orElse(null);
        }
    }

    /** The client behind one store: HTTP/1.1 only, no redirects followed. */
    static HttpClient client(Duration connectTimeout) {
        // Redirects are not followed, so a redirect reaches the caller as a non-2xx response.
        return HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(connectTimeout)
            .build();
    }

    /**
     * Sends the request, reading the body with a hard cap. A successful response past the cap
     * is a {@link Failure.Code#CAPACITY_EXHAUSTED}; an error response is cut to
     * {@link #MAX_ERROR_BYTES} instead.
     */
    static Response send(HttpClient client, HttpRequest request, long maxBytes, String store) {
        HttpResponse<InputStream> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (HttpTimeoutException e) {
            throw new Failure(Failure.Code.TIMEOUT, store + " did not answer in time");
        } catch (IOException e) {
            LOG.log(System.Logger.Level.DEBUG, store + " request failed", e);
            throw new Failure(Failure.Code.UNAVAILABLE, "cannot reach " + store + ": " + describe(e));
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the failure is raised, so the caller's thread
            // still sees it.
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "interrupted");
        }
        var status = response.statusCode();
        var ok = status >= 200 && status < 300;
        long limit = ok ? maxBytes : MAX_ERROR_BYTES;
        var declared = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        // The try closes the body stream on every path, including the too-large failures.
        try (var in = response.body()) {
            // A declared length over the cap fails before any of the body is read.
            if (ok && declared > maxBytes) {
                throw tooLarge(maxBytes);
            }
            // Reading one byte past the limit tells a body exactly at the limit from one over it:
            // with maxBytes 100, a 101-byte read means too large. The count is held below
            // Integer.MAX_VALUE because readNBytes takes an int.
            var body = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, limit + 1));
            if (body.length > limit) {
                if (ok) {
                    throw tooLarge(maxBytes);
                }
                // Error bodies are cut rather than failed, so a long error page still yields its
                // status and first 64 KiB.
                body = Arrays.copyOf(body, (int) limit);
            }
            return new Response(status, response.headers(), body);
        } catch (HttpTimeoutException e) {
            throw new Failure(Failure.Code.TIMEOUT, store + " did not answer in time");
        } catch (IOException e) {
            LOG.log(System.Logger.Level.DEBUG, store + " response failed", e);
            throw new Failure(Failure.Code.UNAVAILABLE, "cannot read from " + store + ": " + describe(e));
        }
    }

    private static Failure tooLarge(long maxBytes) {
        return new Failure(Failure.Code.CAPACITY_EXHAUSTED, "the object is larger than " + maxBytes + " bytes");
    }

    /** An exception's message, or its class name when it carries none. */
    static String describe(Exception e) {
        var message = e.getMessage();
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }
}
