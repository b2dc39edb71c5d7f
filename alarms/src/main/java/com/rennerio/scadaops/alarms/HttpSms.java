/*
 * The generic HTTP SMS provider ("provider": "HTTP" on an SMS profile): any SMS gateway with an
 * HTTP API, described by the profile's http object:
 *   method        POST (default), PUT or GET;
 *   url           http(s) address; placeholders {{to}}, {{text}} and {{deliveryId}} are URL-encoded;
 *   headers       name to value, placeholders allowed;
 *   body          an object: sent as JSON with placeholders filled in string values, or, with
 *                 bodyFormat FORM, as form fields (flat strings);
 *   auth          {type NONE | BASIC (usernameSecretId, passwordSecretId) | BEARER (tokenSecretId) |
 *                 API_KEY (header, secretId)};
 *   success       {statusFrom 200, statusTo 299, messageIdJsonPath like $.messages[0].id, or
 *                 messageIdRegex whose first group is the id};
 *   sms           {maxLength 1 to 1600 (default 160), overflow TRUNCATE (default) or SPLIT,
 *                 maxParts 1 to 10 (default 3)};
 *   atMostOnce    when true, an answer that may have been lost is not retried.
 */
package com.rennerio.scadaops.alarms;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.NotificationChannel;
import com.rennerio.scadaops.sdk.alarms.NotificationChannelType;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import static com.rennerio.scadaops.alarms.NotificationConfig.bool;
import static com.rennerio.scadaops.alarms.NotificationConfig.fields;
import static com.rennerio.scadaops.alarms.NotificationConfig.integer;
import static com.rennerio.scadaops.alarms.NotificationConfig.object;
import static com.rennerio.scadaops.alarms.NotificationConfig.text;
import static com.rennerio.scadaops.alarms.NotificationConfig.uuid;

/** A generic HTTP SMS provider. */
final class HttpSms {

    enum Auth { NONE, BASIC, BEARER, API_KEY }

    enum Overflow { TRUNCATE, SPLIT }

    /**
     * Only the names to, text and deliveryId are placeholders, with spaces allowed inside the
     * braces. Any other brace text is left as written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*(to|text|deliveryId)\\s*}}");
    /**
     * An HTTP token of 1 to 128 characters, so names cannot hold spaces, colons or line breaks.
     */
    private static final Pattern HEADER = Pattern.compile("[A-Za-z0-9!#$%&'*+.^_`|~-]{1,128}");

    /** The validated http object of a profile. */
    record Settings(String method, String url, Map<String, String> headers, Object body, boolean form,
                    Auth auth, UUID userSecretId, UUID secretId, String keyHeader, int statusFrom, int statusTo,
                    String idPath, Pattern idRegex, int maxLength, Overflow overflow, int maxParts,
                    boolean atMostOnce) {

        /** The secret ids the auth reads. */
        Set<UUID> secrets() {
            // userSecretId is set only for BASIC. The returned set is unmodifiable.
            Set<UUID> out = new HashSet<>();
            if (userSecretId != null) out.add(userSecretId);
            if (secretId != null) out.add(secretId);
            return Set.copyOf(out);
        }
    }

    private HttpSms() {}

    /**
     * Validation stops at the first problem with Json.invalid. allowHttp decides whether a plain
     * http URL is accepted.
     */
    static Settings settings(Object httpJson, boolean allowHttp) {
        if (httpJson == null) throw Json.invalid("An SMS profile with provider HTTP needs its http object");
        Map<String, Object> json = object(httpJson, "http");
        fields(json, "http", "method", "url", "headers", "body", "bodyFormat", "auth", "success", "sms", "atMostOnce");
        String method = text(json, "method", false, 8);
        method = method == null ? "POST" : method;
        // The check is case-sensitive, so "post" is rejected.
        if (!Set.of("POST", "PUT", "GET").contains(method)) throw Json.invalid("http.method must be POST, PUT or GET");
        String url = text(json, "url", true, 2048);
        // The URL must have an http or https scheme and a host free of whitespace, "/", "?" and
        // "#". An optional path follows it, starting with "/" and holding no whitespace or
        // fragment.
        if (!url.matches("https?://[^\\s/?#]+(/[^\\s#]*)?")) throw Json.invalid("http.url must be an http(s) address");
        if (!allowHttp && !url.startsWith("https://"))
            throw Json.invalid("http.url must be an https address (http only on a development gateway)");
        Map<String, String> headers = new LinkedHashMap<>();
        if (json.get("headers") != null) {
            for (var e : object(json.get("headers"), "http.headers").entrySet()) {
                // Each value must be a string of at most 1024 characters on one line, since the
                // value goes straight into a request header.
                if (!HEADER.matcher(e.getKey()).matches() || !(e.getValue() instanceof String v)
                        || v.length() > 1024 || v.contains("\n") || v.contains("\r"))
                    throw Json.invalid("http.headers holds header names with one-line string values");
                headers.put(e.getKey(), v);
            }
        }
        String format = text(json, "bodyFormat", false, 8);
        // A missing bodyFormat means JSON. Only the exact text "FORM" selects form encoding.
        boolean form = "FORM".equals(format);
        if (format != null && !form && !"JSON".equals(format)) throw Json.invalid("http.bodyFormat must be JSON or FORM");
        Object body = json.get("body");
        if (body != null) {
            Map<String, Object> fieldsOf = object(body, "http.body");
            // Form field values must be strings because post casts each one to String.
            if (form) for (Object v : fieldsOf.values())
                if (!(v instanceof String)) throw Json.invalid("http.body fields of a FORM body are strings");
            // Any body, even an empty object, is rejected for GET.
            if ("GET".equals(method)) throw Json.invalid("http.body does not go with GET");
        }
        // A missing auth object reads as an empty map, so the type defaults to NONE.
        Map<String, Object> auth = json.get("auth") == null ? Map.of() : object(json.get("auth"), "http.auth");
        fields(auth, "http.auth", "type", "usernameSecretId", "passwordSecretId", "tokenSecretId", "header", "secretId");
        Auth type;
        try {
            String t = text(auth, "type", false, 16);
            type = t == null ? Auth.NONE : Auth.valueOf(t);
        } catch (IllegalArgumentException e) {
            throw Json.invalid("http.auth.type must be NONE, BASIC, BEARER or API_KEY");
        }
        UUID user = null;
        UUID secret = null;
        String keyHeader = null;
        // Each type requires its own secret ids. The user secret exists only for BASIC and the key
        // header only for API_KEY.
        switch (type) {
            case BASIC -> {
                user = uuid(auth, "usernameSecretId", true);
                secret = uuid(auth, "passwordSecretId", true);
            }
            case BEARER -> secret = uuid(auth, "tokenSecretId", true);
            case API_KEY -> {
                keyHeader = text(auth, "header", true, 128);
                if (!HEADER.matcher(keyHeader).matches()) throw Json.invalid("http.auth.header must be a header name");
                secret = uuid(auth, "secretId", true);
            }
            case NONE -> { }
        }
        Map<String, Object> success = json.get("success") == null ? Map.of()
                : object(json.get("success"), "http.success");
        fields(success, "http.success", "statusFrom", "statusTo", "messageIdJsonPath", "messageIdRegex");
        int from = integer(success, "statusFrom", 200, 100, 599);
        // statusTo's lower bound is statusFrom, so the range is never empty. A statusFrom of 250
        // leaves the default 299 valid, but a statusTo of 200 is then rejected.
        int to = integer(success, "statusTo", 299, from, 599);
        String path = text(success, "messageIdJsonPath", false, 256);
        String regex = text(success, "messageIdRegex", false, 256);
        if (path != null && regex != null) throw Json.invalid("http.success names messageIdJsonPath or messageIdRegex, not both");
        // An optional "$." is followed by dot-separated keys, each allowed at most one [index].
        // "$.messages[0].id" passes, while "messages[0][1]" does not.
        if (path != null && !path.matches("(\\$\\.)?[A-Za-z0-9_-]+(\\[[0-9]+])?(\\.[A-Za-z0-9_-]+(\\[[0-9]+])?)*"))
            throw Json.invalid("http.success.messageIdJsonPath must be a path such as $.messages[0].id");
        Pattern idRegex;
        try {
            idRegex = regex == null ? null : Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            throw Json.invalid("http.success.messageIdRegex is not a regular expression");
        }
        // groupCount does not depend on the input, so an empty-string matcher is enough. messageId
        // later reads group 1.
        if (idRegex != null && idRegex.matcher("").groupCount() < 1)
            throw Json.invalid("http.success.messageIdRegex needs a group for the id");
        Map<String, Object> sms = json.get("sms") == null ? Map.of() : object(json.get("sms"), "http.sms");
        fields(sms, "http.sms", "maxLength", "overflow", "maxParts");
        Overflow overflow;
        try {
            String o = text(sms, "overflow", false, 16);
            overflow = o == null ? Overflow.TRUNCATE : Overflow.valueOf(o);
        } catch (IllegalArgumentException e) {
            throw Json.invalid("http.sms.overflow must be TRUNCATE or SPLIT");
        }
        // Map.copyOf does not keep insertion order, so headers are sent in no guaranteed order.
        // maxLength is capped at MessageTemplates.SMS_MAX.
        return new Settings(method, url, Map.copyOf(headers), body, form, type, user, secret, keyHeader, from, to,
                path, idRegex, integer(sms, "maxLength", 160, 1, MessageTemplates.SMS_MAX), overflow,
                integer(sms, "maxParts", 3, 1, 10), bool(json, "atMostOnce", false));
    }

    /** One profile's HTTP SMS channel. */
    static final class Channel implements NotificationChannel {
        /**
         * The host supplies the request timeout and resolves secret ids at send time.
         */
        private final HttpClient http;
        private final Settings settings;
        private final NotificationChannelType.Host host;

        Channel(HttpClient http, Settings settings, NotificationChannelType.Host host) {
            this.http = http;
            this.settings = settings;
            this.host = host;
        }

        @Override
        public Set<UUID> secrets() {
            return settings.secrets();
        }

        @Override
        public String destination() {
            return WebhookWire.recipient(settings.url());
        }

        @Override
        public Sent send(Message message) {
            // A NOTICE starts with its subject on one line. A TEST with no text sends an empty
            // string. An ALARM falls back to its subject when it has no text.
            String text = switch (message.purpose()) {
                case NOTICE -> MessageTemplates.oneLine(message.subject()) + "\n" + message.text();
                case TEST -> message.text() == null ? "" : message.text();
                case ALARM -> message.text() != null ? message.text() : message.subject();
            };
            List<String> ids = new ArrayList<>();
            // Each part is posted separately with the same deliveryId. A Failure on one part
            // propagates and stops the remaining parts, while earlier parts have already gone out.
            for (String part : parts(text)) {
                String id = post(message.recipient().address(), part, message.deliveryId());
                if (id != null) ids.add(id);
            }
            // Gateway ids are joined with commas and cut to 4096 characters. When no part returned
            // an id, the result is Sent.NONE.
            return ids.isEmpty() ? Sent.NONE : new Sent(MessageTemplates.cut(String.join(",", ids), 4096), null);
        }

        /** The text cut to one SMS, or split into at most maxParts. */
        List<String> parts(String text) {
            // Length counts UTF-16 chars. Take maxLength 160, SPLIT, maxParts 3 and a
            // 500-character text. The loop adds chars 0 to 159 and 160 to 319, then the remaining
            // 180 chars are cut to 160, giving three parts.
            int max = settings.maxLength();
            if (text.length() <= max) return List.of(text);
            if (settings.overflow() == Overflow.TRUNCATE) return List.of(MessageTemplates.cut(text, max));
            List<String> out = new ArrayList<>();
            int at = 0;
            // The loop leaves room for a final part, so with maxParts 1 SPLIT behaves like
            // TRUNCATE. A text of exactly 320 characters with maxParts 3 yields two parts.
            while (at < text.length() && out.size() < settings.maxParts() - 1) {
                out.add(text.substring(at, Math.min(text.length(), at + max)));
                at += max;
            }
            if (at < text.length()) out.add(MessageTemplates.cut(text.substring(at), max));
            return out;
        }

        private String post(String to, String text, UUID deliveryId) {
            // The keys match the three names PLACEHOLDER accepts, so fill always finds a value.
            Map<String, String> values = Map.of("to", to, "text", text, "deliveryId", deliveryId.toString());
            // Only the URL URL-encodes placeholder values. Headers and the JSON body insert them
            // raw, and the form body encodes each whole field afterwards.
            String url = fill(settings.url(), values, v -> URLEncoder.encode(v, StandardCharsets.UTF_8));
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(host.timeout())
                    .header("User-Agent", "SCADAOps-Notifications");
            for (var h : settings.headers().entrySet())
                request.header(h.getKey(), MessageTemplates.oneLine(fill(h.getValue(), values, v -> v)));
            // Secrets are resolved on every send, before the request goes out, so a missing
            // credential fails with INVALID_CONFIGURATION and nothing is sent.
            switch (settings.auth()) {
                case BASIC -> request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (secret(settings.userSecretId()) + ":" + secret(settings.secretId()))
                                .getBytes(StandardCharsets.UTF_8)));
                case BEARER -> request.header("Authorization", "Bearer " + secret(settings.secretId()));
                case API_KEY -> request.header(settings.keyHeader(), secret(settings.secretId()));
                case NONE -> { }
            }
            if (settings.body() == null) {
                request.method(settings.method(), HttpRequest.BodyPublishers.noBody());
            } else if (settings.form()) {
                StringBuilder form = new StringBuilder();
                // Keys and filled values are both URL-encoded and joined with "&".
                for (var f : ((Map<?, ?>) settings.body()).entrySet()) {
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(String.valueOf(f.getKey()), StandardCharsets.UTF_8)).append('=')
                            .append(URLEncoder.encode(fill((String) f.getValue(), values, v -> v), StandardCharsets.UTF_8));
                }
                request.header("Content-Type", "application/x-www-form-urlencoded")
                        .method(settings.method(), HttpRequest.BodyPublishers.ofString(form.toString()));
            } else {
                // filled copies the template with placeholders replaced in every string, and
                // Json.render then does the JSON escaping.
                request.header("Content-Type", "application/json").method(settings.method(),
                        HttpRequest.BodyPublishers.ofString(Json.render(filled(settings.body(), values))));
            }
            HttpResponse<String> response;
            try {
                // HttpTimeoutException extends IOException, so it must be caught before the
                // general IOException.
                response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            } catch (HttpTimeoutException timeout) {
                // The gateway may have taken the message before the time ran out.
                throw new Failure(settings.atMostOnce() ? Failure.Code.INDETERMINATE : Failure.Code.UNAVAILABLE,
                        "The SMS gateway timed out");
            } catch (java.io.IOException failure) {
                // With atMostOnce the outcome is INDETERMINATE rather than UNAVAILABLE, because
                // the gateway may have received the request.
                throw new Failure(settings.atMostOnce() ? Failure.Code.INDETERMINATE : Failure.Code.UNAVAILABLE,
                        "The SMS gateway is unreachable: " + failure);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored so that callers further up still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new Failure(Failure.Code.CANCELED, "The SMS request was interrupted");
            }
            int status = response.statusCode();
            // An answer outside the range is a Failure: 429 or any 5xx gives UNAVAILABLE and every
            // other code gives INVALID_CONFIGURATION. With a range of 200 to 202, a 204 answer
            // gives INVALID_CONFIGURATION and a 503 gives UNAVAILABLE.
            if (status < settings.statusFrom() || status > settings.statusTo()) {
                Failure.Code code = status == 429 || status >= 500 ? Failure.Code.UNAVAILABLE
                        : Failure.Code.INVALID_CONFIGURATION;
                throw new Failure(code, "The SMS gateway answered " + status);
            }
            return messageId(response.body());
        }

        private String secret(UUID id) {
            // An empty secret counts as missing.
            String value = host.secret(id);
            if (value == null || value.isEmpty())
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The SMS gateway credential is missing");
            return value;
        }

        /** The provider's message id from the answer, or null when none is configured or found. */
        String messageId(String body) {
            // The regex takes precedence, and settings never allows both to be set. find searches
            // the whole body, and the group may be null if it did not take part in the match.
            if (settings.idRegex() != null) {
                Matcher m = settings.idRegex().matcher(body);
                return m.find() ? m.group(1) : null;
            }
            if (settings.idPath() == null) return null;
            Object node;
            try {
                // A body that is not JSON yields no id rather than a failure, so the send still
                // counts as done.
                node = Json.parse(body);
            } catch (IllegalArgumentException notJson) {
                return null;
            }
            // The optional "$." prefix is dropped before the path is walked.
            String path = settings.idPath().startsWith("$.") ? settings.idPath().substring(2) : settings.idPath();
            for (String step : path.split("\\.")) {
                int bracket = step.indexOf('[');
                String key = bracket < 0 ? step : step.substring(0, bracket);
                // Take "$.messages[0].id" on {"messages":[{"id":"abc"}]}. The walk goes to the
                // list, then to element 0, then to "abc". Once a step misses, the node stays null
                // for every later step.
                node = node instanceof Map<?, ?> map ? map.get(key) : null;
                if (bracket >= 0) {
                    int index = Integer.parseInt(step.substring(bracket + 1, step.length() - 1));
                    node = node instanceof List<?> list && index < list.size() ? list.get(index) : null;
                }
            }
            // JSON numbers arrive as BigDecimal and are written out in full, so 1E+3 becomes
            // "1000". Booleans, objects and lists give null.
            if (node instanceof BigDecimal number) return number.toPlainString();
            return node instanceof String s ? s : null;
        }
    }

    private static String fill(String template, Map<String, String> values, UnaryOperator<String> encode) {
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(encode.apply(values.get(m.group(1)))));
        m.appendTail(out);
        return out.toString();
    }

    /** A JSON template with every string filled in. */
    private static Object filled(Object node, Map<String, String> values) {
        // The walk recurses through maps and lists and fills only string leaves. Keys are not
        // filled, and numbers, booleans and nulls pass through unchanged.
        if (node instanceof String s) return fill(s, values, v -> v);
        if (node instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (var e : map.entrySet()) out.put(String.valueOf(e.getKey()), filled(e.getValue(), values));
            return out;
        }
        if (node instanceof List<?> list) return list.stream().map(v -> filled(v, values)).toList();
        return node;
    }
}
