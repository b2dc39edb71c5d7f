/*
 * Holds the route allow-lists consulted for display sessions. allowed() and allowedLocked() join
 * the method and route path with one space, then look the result up in a fixed set. Matching is
 * exact, so the path must be the route template text, such as "/api/v1/projects/{id}/runtime", and
 * the method must be uppercase. Lock and unlock appear only in the locked list.
 */
package com.rennerio.scadaops.kernel.http;

import java.util.Set;

/**
 * The routes a display session may reach, by {@code METHOD path}, and the ones
 * it may still reach while locked.
 */
final class DisplayAccess {

    /** The public route prefix. */
    private static final String V1 = "/api/v1";

    /** The routes a display session may reach, by {@code METHOD path}. */
    static final Set<String> ROUTES = Set.of(
            "GET " + V1 + "/auth/session",
            "POST " + V1 + "/auth/logout",
            "POST " + V1 + "/streams/tickets",
            "GET " + V1 + "/apps/{key}",
            "GET " + V1 + "/projects/{id}/runtime",
            "POST " + V1 + "/signals/read",
            "POST " + V1 + "/history/query",
            "POST " + V1 + "/history/trend",
            "POST " + V1 + "/history/aggregate",
            "GET " + V1 + "/alarms/status",
            "GET " + V1 + "/system/embedding",
            "GET " + V1 + "/projects/{id}/files/{sha}");

    /** The routes that stay allowed while the session is locked. */
    static final Set<String> LOCKED_ROUTES = Set.of(
                    "GET " + V1 + "/auth/session",
                    "POST " + V1 + "/auth/logout",
                    "POST " + V1 + "/auth/lock",
                    "POST " + V1 + "/auth/unlock");

    private DisplayAccess() {}

    /** Whether a display session may reach this route (method and route path). */
    static boolean allowed(String method, String routePath) {
        // For example, ("GET", "/api/v1/apps/{key}") gives true, while ("POST",
        // "/api/v1/auth/lock") gives false here.
        return ROUTES.contains(method + " " + routePath);
    }

    /** Whether this route stays allowed while locked. */
    static boolean allowedLocked(String method, String routePath) {
        // Differs from allowed(): lock and unlock are in, and all reads other than the session
        // itself are out.
        return LOCKED_ROUTES.contains(method + " " + routePath);
    }
}
