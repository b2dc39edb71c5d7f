/*
 * The Twilio REST calls and webhook checks of the SMS and voice channels. message and call POST a
 * form to the account's Messages.json and Calls.json under baseUrl with Basic authentication
 * (account SID and auth token) and return the new resource's sid. verify checks the
 * X-Twilio-Signature of a callback: the Base64 HMAC-SHA1, keyed by the auth token, of the full URL
 * followed by each posted parameter's name and value, sorted by name.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Twilio's REST and webhook wire. */
final class TwilioWire {

    /** One form parameter, in the order it was posted. */
    record Param(String name, String value) {}

    private final HttpClient http;

    TwilioWire(HttpClient http) {
        this.http = http;
    }

    /** Sends an SMS; returns its MessageSid. */
    String message(NotificationConfig.ProviderSettings provider, String token, int timeoutMs, String to,
                   String text, String statusUrl) {
        return create(provider, token, timeoutMs, "Messages.json", List.of(new Param("To", to),
                new Param("From", provider.fromNumber()), new Param("Body", text),
                new Param("StatusCallback", statusUrl)));
    }

    /** Places a call whose script Twilio fetches from voiceUrl; returns its CallSid. */
    String call(NotificationConfig.ProviderSettings provider, String token, int timeoutMs, String to,
                String voiceUrl, String statusUrl) {
        return create(provider, token, timeoutMs, "Calls.json", List.of(new Param("To", to),
                new Param("From", provider.fromNumber()), new Param("Url", voiceUrl), new Param("Method", "POST"),
                new Param("StatusCallback", statusUrl), new Param("StatusCallbackMethod", "POST")));
    }

    private String create(NotificationConfig.ProviderSettings provider, String token, int timeoutMs,
                          String resource, List<Param> form) {
        if (token == null || token.isEmpty())
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The Twilio auth token is missing");
        String basic = Base64.getEncoder().encodeToString(
                (provider.accountSid() + ":" + token).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(provider.baseUrl() + "/2010-04-01/Accounts/"
                        + provider.accountSid() + "/" + resource))
                .timeout(Duration.ofMillis(timeoutMs))
                .header("Authorization", "Basic " + basic)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("User-Agent", "SCADAOps-Notifications")
                .POST(HttpRequest.BodyPublishers.ofString(encode(form)))
                .build();
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (HttpTimeoutException timeout) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Twilio timed out");
        } catch (java.io.IOException failure) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Twilio unreachable: " + failure);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "Twilio request interrupted");
        }
        int status = response.statusCode();
        Object sid = null;
        String detail = "";
        try {
            Map<String, Object> json = Json.object(response.body());
            sid = json.get("sid");
            if (json.get("message") instanceof String message) detail = ": " + MessageTemplates.cut(message, 200);
        } catch (Failure notJson) {
            // the status decides below
        }
        if (status >= 200 && status < 300 && sid instanceof String s && !s.isEmpty()) return s;
        // 429 and 5xx are worth another attempt; any other answer is the profile's or number's fault.
        Failure.Code code = status == 429 || status >= 500 ? Failure.Code.UNAVAILABLE
                : Failure.Code.INVALID_CONFIGURATION;
        throw new Failure(code, "Twilio answered " + status + detail);
    }

    static String encode(List<Param> form) {
        StringBuilder out = new StringBuilder();
        for (Param p : form) {
            if (out.length() > 0) out.append('&');
            out.append(URLEncoder.encode(p.name(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(p.value(), StandardCharsets.UTF_8));
        }
        return out.toString();
    }

    /** The parameters of an application/x-www-form-urlencoded body or query, in order. */
    static List<Param> parseForm(byte[] body) {
        List<Param> out = new ArrayList<>();
        if (body == null) return out;
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.add(new Param(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8)));
            } catch (IllegalArgumentException malformed) {
                // a malformed escape drops only that parameter
            }
        }
        return out;
    }

    /** The first value of the named parameter, or null. */
    static String first(List<Param> form, String name) {
        for (Param p : form) if (p.name().equals(name)) return p.value();
        return null;
    }

    /** The signature Twilio sends for a POST to url with this form. */
    static String signature(String token, String url, List<Param> form) {
        List<Param> sorted = new ArrayList<>(form);
        sorted.sort(Comparator.comparing(Param::name).thenComparing(Param::value));
        StringBuilder data = new StringBuilder(url);
        for (Param p : sorted) data.append(p.name()).append(p.value());
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new javax.crypto.spec.SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Whether the X-Twilio-Signature matches, compared in constant time. */
    static boolean verify(String token, String url, List<Param> form, String signature) {
        if (token == null || token.isEmpty() || signature == null) return false;
        return MessageDigest.isEqual(signature(token, url, form).getBytes(StandardCharsets.UTF_8),
                signature.getBytes(StandardCharsets.UTF_8));
    }
}
