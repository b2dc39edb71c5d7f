/*
 * Declares how a module exposes one HTTP route. A Descriptor fixes the namespace, method, path
 * template, permission, body limit and deadline, and checks them all when it is built. handle
 * turns a Request into a Response. Request and Response copy their maps and byte arrays on the way
 * in and clone their bodies on the way out, so neither side can change what the other holds. The
 * shared constants bound what a route may accept, return and spend in time.
 */
package com.rennerio.scadaops.sdk;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Contributes a module-owned HTTP handler under the gateway's extension prefix.
 *
 * <p>The method, path template and permission are static and declared in the
 * descriptor. The handler receives the normalized request, the actor id and
 * its own module invocation.
 */
public interface RouteContribution {

    /** Service family id for route contributions. */
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/routes");

    /**
     * Two to 256 characters: a lower-case letter, then lower-case letters, digits, dots or
     * hyphens. "pumps-2" matches; "Pumps" and a single letter do not.
     */
    Pattern NAMESPACE_PATTERN = Pattern.compile("[a-z][a-z0-9.-]{1,255}");

    /** A literal segment or a named parameter such as "{deviceId}". */
    Pattern SEGMENT_PATTERN =
        Pattern.compile("[A-Za-z0-9._-]{1,64}|\\{[a-z][A-Za-z0-9_]{0,31}}");

    /**
     * The size limits: DEFAULT_BODY_BYTES is 1 MiB and is what the short Descriptor constructor
     * uses. MAX_BODY_BYTES is 8 MiB, the highest maxBodyBytes a Descriptor accepts.
     * MAX_RESPONSE_BYTES is 16 MiB, the largest Response body.
     */
    int MAX_SEGMENTS = 8;
    int MAX_ROUTES_PER_MODULE = 64;
    int DEFAULT_BODY_BYTES = 1024 * 1024;
    int MAX_BODY_BYTES = 8 * 1024 * 1024;
    int MAX_RESPONSE_BYTES = 16 * 1024 * 1024;
    Duration MAX_TIMEOUT = Duration.ofSeconds(60L);

    Descriptor descriptor();

    Response handle(Request request);

    enum Method { GET, POST, PUT, PATCH, DELETE }

    record Descriptor(
        /** Module-owned subtree below /api/v1/ext: one lower-case segment. */
        String namespace,
        Method method,
        /** Module-relative path template, optionally with named parameters. */
        String path,
        /** Namespaced permission the route requires. */
        NamespacedId permission,
        String description,
        String requestSchema,
        String responseSchema,
        int maxBodyBytes,
        /** Handler deadline, at most {@link RouteContribution#MAX_TIMEOUT}. */
        Duration timeout
    ) {
        /**
         * Validates every field when the record is built, so a Descriptor that exists always holds
         * a legal namespace, path, body limit and timeout.
         */
        public Descriptor {
            if (namespace == null || !NAMESPACE_PATTERN.matcher(namespace).matches())
                throw new IllegalArgumentException(
                    "Route namespace must match " + NAMESPACE_PATTERN);
            Objects.requireNonNull(method);
            // "a/b" passes. "/a" and "a/" are rejected here. An inner empty segment such as "a//b"
            // passes this check but fails SEGMENT_PATTERN below.
            if (path == null || path.isEmpty() || path.startsWith("/") || path.endsWith("/"))
                throw new IllegalArgumentException(
                    "Route path is segments without leading or trailing /");
            // The -1 limit keeps empty pieces, so a doubled slash produces an empty segment that
            // the pattern check then rejects.
            String[] segments = path.split("/", -1);
            if (segments.length > MAX_SEGMENTS)
                throw new IllegalArgumentException(
                    "Route path has at most " + MAX_SEGMENTS + " segments");
            Set<String> params = new HashSet<>();
            for (String segment : segments) {
                if (!SEGMENT_PATTERN.matcher(segment).matches())
                    throw new IllegalArgumentException("Route path segment " + segment + " is not valid");
                // Only parameter segments are tracked. A literal may repeat, as in "a/x/a", but
                // "{id}/x/{id}" fails because the two parameters would share a name.
                if (segment.startsWith("{") && !params.add(segment))
                    throw new IllegalArgumentException("Route path parameter " + segment + " repeats");
            }
            // Null text fields are stored as empty strings, so readers never need a null check.
            description = description == null ? "" : description;
            requestSchema = requestSchema == null ? "" : requestSchema;
            responseSchema = responseSchema == null ? "" : responseSchema;
            // Zero passes this check, as does any value up to 8 MiB.
            if (maxBodyBytes < 0 || maxBodyBytes > MAX_BODY_BYTES)
                throw new IllegalArgumentException(
                    "maxBodyBytes must be 0 to " + MAX_BODY_BYTES);
            // A null timeout becomes 30 seconds before the range check. Zero, negative values and
            // anything above 60 seconds are rejected.
            timeout = timeout == null ? Duration.ofSeconds(30L) : timeout;
            if (timeout.isNegative() || timeout.isZero() || timeout.compareTo(MAX_TIMEOUT) > 0)
                throw new IllegalArgumentException("timeout must be up to " + MAX_TIMEOUT);
        }

        /**
         * Builds a route without schemas. It uses the 1 MiB body limit and passes null so the
         * timeout falls back to 30 seconds.
         */
        public Descriptor(
            String namespace, Method method, String path, NamespacedId permission,
            String description
        ) {
            this(namespace, method, path, permission, description, "", "",
                DEFAULT_BODY_BYTES, null);
        }

        /**
         * Namespace "pumps" with path "devices/{deviceId}" mounts at
         * /api/v1/ext/pumps/devices/{deviceId}; the braces stay in the template.
         */
        public String mountedPath() {
            return "/api/v1/ext/" + namespace + "/" + path;
        }
    }

    /** Normalized request handed to the route handler. */
    record Request(
        Invocation invocation,
        UUID actorId,
        Method method,
        Map<String, String> pathParams,
        Map<String, List<String>> query,
        Map<String, List<String>> headers,
        String contentType,
        byte[] body
    ) {
        /**
         * The three identity fields are required. The maps become unmodifiable copies, and
         * Map.copyOf throws on null keys or values. The body array is cloned, so later changes to
         * the caller's array do not show through.
         */
        public Request {
            Objects.requireNonNull(invocation);
            Objects.requireNonNull(actorId);
            Objects.requireNonNull(method);
            pathParams = pathParams == null ? Map.of() : Map.copyOf(pathParams);
            query = query == null ? Map.of() : Map.copyOf(query);
            headers = headers == null ? Map.of() : Map.copyOf(headers);
            body = body == null ? new byte[0] : body.clone();
        }

        /**
         * Returns a fresh copy on every call, so the record's own array is never handed out.
         */
        public byte[] body() { return body.clone(); }

        /**
         * Decodes the body as UTF-8 whatever contentType says; an empty body gives an empty
         * string.
         */
        public String text() { return new String(body, StandardCharsets.UTF_8); }

        /** The first query value for {@code name}, or null when absent. */
        public String param(String name) {
            List<String> values = query.get(name);
            // A key mapped to an empty list counts as absent, just like a missing key.
            return values == null || values.isEmpty() ? null : values.getFirst();
        }
    }

    record Response(
        int status,
        String contentType,
        byte[] body,
        Map<String, String> headers
    ) {
        /**
         * Only 200 to 599 are allowed, so a 1xx status cannot be returned.
         */
        public Response {
            if (status < 200 || status > 599)
                throw new IllegalArgumentException("Invalid HTTP status");
            // A null content type defaults to JSON.
            contentType = contentType == null ? "application/json" : contentType;
            body = body == null ? new byte[0] : body.clone();
            // The size check runs on the cloned array, so it measures exactly what will be sent.
            if (body.length > MAX_RESPONSE_BYTES)
                throw new IllegalArgumentException(
                    "Response larger than " + MAX_RESPONSE_BYTES);
            headers = headers == null ? Map.of() : Map.copyOf(headers);
        }

        public byte[] body() { return body.clone(); }

        /**
         * Encodes the text as UTF-8 without checking that it is JSON; a null json throws from
         * getBytes.
         */
        public static Response json(int status, String json) {
            return new Response(status, "application/json",
                json.getBytes(StandardCharsets.UTF_8), Map.of());
        }

        public static Response ok(String json) { return json(200, json); }

        /**
         * Returns status 204 with an empty body, though the content type is still set to JSON.
         */
        public static Response noContent() {
            return new Response(204, "application/json", new byte[0], Map.of());
        }
    }
}
