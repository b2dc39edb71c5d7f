/*
 * Accepts HTTP POST callbacks for alarm notification profiles and hands them to the backend.
 * register rate-limits each request by remote address, reads the body only when its declared
 * length is within 65536 bytes, and packs the request into a Call. handle then checks the callback
 * kind and size, rebuilds the URL the callback was sent to, and forwards everything to
 * Host.callback, whose reply becomes the HTTP answer. Host wraps the two backend calls, so handle
 * and url run without a server.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmNotifications;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The mounted {@code POST} endpoint of notification callbacks.
 *
 * <p>The handler is a thin parser over
 * {@link WebBackend#notificationCallback}: requests are rate limited per
 * remote address, and a body declared larger than 65536 bytes is refused
 * without being read.
 */
final class NotificationCallbackRoute {

    private static final System.Logger LOG = System.getLogger(NotificationCallbackRoute.class.getName());

    /** The path this route serves, below the API base. */
    static final String PATH = "/alarms/notification/callbacks/";
    /**
     * A kind is 1 to 32 characters: a lower-case letter followed by lower-case letters, digits or
     * hyphens.
     */
    private static final Pattern KIND = Pattern.compile("[a-z][a-z0-9-]{0,31}");

    /** Everything the handler needs of the backend, as a testable surface. */
    interface Host {

        /** @see WebBackend#notificationCallback */
        AlarmNotifications.CallbackReply callback(AlarmNotifications.Callback callback);

        /** @see WebBackend#notificationCallbackBase */
        String callbackBase(UUID profileId);
    }

    /** One incoming callback, as the handler sees it. */
    record Call(String remote, UUID profileId, String kind, boolean secure, String host,
            String path, String query, Map<String, List<String>> headers, long contentLength,
            byte[] body) {}

    /** The reply written back over HTTP. */
    record Answer(int status, String contentType, String body) {}

    private final Host host;
    /**
     * One limiter per route instance, shared by every request it serves.
     */
    private final CallbackLimiter limiter;

    NotificationCallbackRoute(Host host, CallbackLimiter limiter) {
        this.host = host;
        this.limiter = limiter;
    }

    /** The production route over the real backend. */
    static NotificationCallbackRoute create(WebBackend backend) {
        Host host = new Host() {
            @Override
            public AlarmNotifications.CallbackReply callback(AlarmNotifications.Callback callback) {
                return backend.notificationCallback(callback);
            }

            @Override
            public String callbackBase(UUID profileId) {
                return backend.notificationCallbackBase(profileId);
            }
        };
        return new NotificationCallbackRoute(host, new CallbackLimiter(backend.clock()));
    }

    /** Mounts the route on the gateway's verbs. */
    void register(RoutesConfig r, String v1, HttpServer server) {
        r.post(v1 + PATH + "{profileId}/{kind}", server.openDirect(ctx -> {
            String remote = ctx.ip();
            // Rate limiting runs before the path parameters or the body are touched.
            limiter.acquire(remote);
            UUID profile = FeatureWire.uuid(ctx.pathParam("profileId"));
            // The Servlet API returns -1 when no length is declared, so such requests pass this
            // check and their body is read.
            long length = ctx.req().getContentLengthLong();
            // The handler re-checks the size after reading: a chunked
            // request declares no length.
            byte[] body = length > 65536L ? null : ctx.bodyAsBytes();
            write(ctx, handle(new Call(remote, profile, ctx.pathParam("kind"),
                    ctx.req().isSecure(), ctx.header("Host"), ctx.req().getRequestURI(),
                    ctx.queryString(), headers(ctx), length, body)));
        }));
    }

    private static void write(Context ctx, Answer answer) {
        ctx.status(answer.status());
        ctx.contentType(answer.contentType());
        ctx.result(answer.body());
    }

    /** The protocol step, testable without an HTTP server. */
    Answer handle(Call call) {
        // A null or malformed kind is refused with NOT_FOUND before the size check.
        if (call.kind() == null || !KIND.matcher(call.kind()).matches()) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown callback");
        }
        // A body left unread because its declared length exceeded 65536, or a read body over 65536
        // bytes, answers 413 without reaching the backend.
        if (call.body() == null || call.contentLength() > 65536L
                || call.body().length > 65536) {
            return tooLarge();
        }
        // The backend receives the rebuilt URL alongside the raw headers and body.
        var callback = new AlarmNotifications.Callback(call.profileId(), call.kind(),
                url(call), call.headers(), call.body());
        try {
            AlarmNotifications.CallbackReply reply = host.callback(callback);
            return new Answer(reply.status(), reply.contentType(), reply.body());
        } catch (Failure failure) {
            // Failures other than UNSUPPORTED propagate unchanged.
            if (failure.code() != Failure.Code.UNSUPPORTED) {
                throw failure;
            }
            // A backend without callback support answers as unavailable;
            // the cause is logged with its stack.
            LOG.log(System.Logger.Level.WARNING,
                    "Notification callback for profile " + call.profileId() + " not supported",
                    failure);
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Notification callbacks are not available");
        }
    }

    /**
     * The callback URL: the profile's callback base plus the request's API
     * path and query when a base is known; otherwise the observed scheme,
     * {@code Host} header, request path and query.
     */
    String url(Call call) {
        // An empty query adds no "?".
        String query = call.query() == null || call.query().isEmpty() ? "" : "?" + call.query();
        String base = callbackBase(call.profileId());
        if (base != null) {
            // Example: base B and request path /proxy/api/v1/x give B/api/v1/x, followed by the
            // query.
            return base + apiPath(call.path()) + query;
        }
        String scheme = call.secure() ? "https" : "http";
        // Without a Host header the authority is empty.
        String authority = call.host() == null ? "" : call.host();
        return scheme + "://" + authority + call.path() + query;
    }

    private String callbackBase(UUID profileId) {
        String base;
        try {
            base = host.callbackBase(profileId);
        } catch (RuntimeException ex) {
            // A failed read falls back to the observed route.
            LOG.log(System.Logger.Level.WARNING, "Callback base URL of a profile not read", ex);
            return null;
        }
        // A null or blank base counts as none, so url falls back to the observed request.
        if (base == null || base.isBlank()) {
            return null;
        }
        String trimmed = base.strip();
        // Every trailing slash is stripped, so a base ending in "//" still joins the API path with
        // a single slash.
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /** The path from its {@code /api/} segment on, or the whole path when none follows a prefix. */
    private static String apiPath(String path) {
        int at = path.indexOf("/api/");
        // at <= 0 keeps the whole path: a path that already starts with /api/ gives the same
        // result, and a path without /api/ loses nothing.
        return at <= 0 ? path : path.substring(at);
    }

    private static Answer tooLarge() {
        ObjectNode node = WireJson.object();
        node.put("code", "PAYLOAD_TOO_LARGE");
        node.put("message", "The body is larger than 65536 bytes");
        // The 413 body is JSON with a code and a message.
        return new Answer(413, "application/json", WireJson.write(node));
    }

    /** Lower-cased names; repeated values kept. */
    private static Map<String, List<String>> headers(Context ctx) {
        Map<String, List<String>> headers = new LinkedHashMap<>();
        for (String name : Collections.list(ctx.req().getHeaderNames())) {
            // Names that differ only in case merge under one lower-case key, with their values
            // appended in the order the container lists them.
            String key = name.toLowerCase(Locale.ROOT);
            List<String> values = headers.computeIfAbsent(key, k -> new ArrayList<>());
            values.addAll(Collections.list(ctx.req().getHeaders(name)));
        }
        Map<String, List<String>> copy = new LinkedHashMap<>();
        // Each value list is rebuilt with List.copyOf, so the lists handed on are unmodifiable.
        headers.forEach((k, v) -> copy.put(k, List.copyOf(v)));
        return copy;
    }

}
