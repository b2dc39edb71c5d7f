/*
 * Parses and holds the base address of an object-storage service and builds request URIs from it.
 * parse accepts only http or https with a host, and it refuses user info, a query or a fragment.
 * It trims trailing slashes from the path, so uri can append an encoded path that starts with a
 * slash without doubling it. authority leaves out the port when it is absent or is the scheme's
 * default.
 */
package com.rennerio.scadaops.objects;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * One HTTP endpoint an object-storage backend answers at: a lower-case scheme, the host,
 * the port (-1 when none is given) and a path without a trailing slash.
 */
record Endpoint(String scheme, String host, int port, String path) {

    /**
     * Parses an `http`/`https` endpoint.
     *
     * @throws IllegalArgumentException when the address is not a usable endpoint
     */
    static Endpoint parse(String text) {
        URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("is not a URL");
        }
        // A missing scheme becomes empty, so it fails the check below instead of throwing a
        // NullPointerException.
        var scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IllegalArgumentException("must be an http or https URL");
        }
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("has no host");
        }
        // Credentials, a query or a fragment are refused.
        if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("must not carry credentials, a query or a fragment");
        }
        var path = uri.getRawPath() == null ? "" : uri.getRawPath();
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return new Endpoint(scheme, uri.getHost(), uri.getPort(), path);
    }

    /** The same endpoint on another host. */
    Endpoint withHost(String newHost) {
        return new Endpoint(scheme, newHost, port, path);
    }

    /** The addressed authority: host, plus the port when it is not the scheme's default. */
    String authority() {
        var defaultPort = port == -1
                          || (scheme.equals("https") && port == 443)
                          || (scheme.equals("http") && port == 80);
        // For example, https with port 443 gives "h", while http with port 10000 gives "h:10000".
        return defaultPort ? host : host + ":" + port;
    }

    /** This endpoint with the given, already encoded path and query appended. */
    URI uri(String encodedPath, String encodedQuery) {
        var query = encodedQuery == null || encodedQuery.isEmpty() ? "" : "?" + encodedQuery;
        // The parts are joined as text and not re-encoded, so the path and query must already be
        // percent-encoded.
        return URI.create(scheme + "://" + authority() + path + encodedPath + query);
    }

    /** The endpoint for diagnostics. */
    @Override
    public String toString() {
        return scheme + "://" + authority() + path;
    }
}
