/*
 * Signs a JSON body and POSTs it, turning every outcome into either a normal return or a
 * categorized Failure. post() checks the secret, builds the request with signature and delivery
 * headers, and sends it through send(). send() maps transport errors to UNAVAILABLE or CANCELED,
 * and post() then maps the HTTP status. The static signature() and recipient() helpers are also
 * usable without an instance.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;

/**
 * The signed-POST wire of the webhook channel. The signature is the
 * HMAC-SHA256 hex of {@code unix_timestamp + "." + body}, sent together with
 * the timestamp in {@link #SIGNATURE}.
 */
final class WebhookWire
{
    static final String SIGNATURE = "X-SCADAOps-Signature";
    static final String DELIVERY = "X-SCADAOps-Delivery";

    private final HttpClient http;

    WebhookWire(java.net.http.HttpClient http)
    {
        this.http = http;
    }

    /** The signature header value for a delivery (timestamp + body). */
    static String signature(String secret, long unixSeconds, String body)
    {
        // For timestamp 100 and body {"a":1}, the signed text is 100.{"a":1} and the header reads
        // "t=100,v1=" followed by 64 lowercase hex characters.
        String signed = unixSeconds + "." + body;
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes(
                    java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(signed.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return "t=" + unixSeconds + ",v1=" + java.util.HexFormat.of().formatHex(digest);
        } catch (java.security.GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** POSTs; 2xx is success, other statuses throw a categorized {@link Failure}. */
    void post(String url, String secret, int timeoutMs, java.util.UUID deliveryId, long unixSeconds,
              String body)
    {
        // Checked before any network use; SecretKeySpec would also reject an empty key with an
        // unchecked exception.
        if (secret == null || secret.isEmpty()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The webhook secret is missing");
        }
        // URI.create throws IllegalArgumentException for a malformed URL, and that exception is
        // not converted to a Failure.
        HttpRequest request = HttpRequest.newBuilder(java.net.URI.create(url))
                .timeout(java.time.Duration.ofMillis(timeoutMs))
                .header("Content-Type", "application/json")
                .header("User-Agent", "SCADAOps-Notifications")
                .header(SIGNATURE, signature(secret, unixSeconds, body))
                .header(DELIVERY, deliveryId.toString())
                .POST(HttpRequest.BodyPublishers.ofString(body, java.nio.charset.StandardCharsets.UTF_8))
                .build();
        int status = send(request);
        if (status >= 200 && status < 300) return;
        // 4xx other than 408 and 429 maps to INVALID_CONFIGURATION, so 404 means configuration while
        // 408, 429, 503 or a 3xx maps to UNAVAILABLE.
        Failure.Code code = status >= 400 && status < 500 && status != 408 && status != 429
                ? Failure.Code.INVALID_CONFIGURATION
                : Failure.Code.UNAVAILABLE;
        throw new Failure(code, "Webhook answered " + status);
    }

    private int send(HttpRequest request)
    {
        try {
            // The response body is discarded; only the status code is used.
            HttpResponse<Void> response = http.send(request,
                    HttpResponse.BodyHandlers.discarding());
            return response.statusCode();
        } catch (HttpTimeoutException timeout) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Webhook timed out");
        } catch (java.io.IOException failure) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Webhook unreachable: " + failure);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before reporting the cancellation.
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "Webhook request interrupted");
        }
    }

    /** The recipient: the URL without its query string. */
    static String recipient(String url)
    {
        // Cuts at the first '?'; a URL without one is returned whole.
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }
}
