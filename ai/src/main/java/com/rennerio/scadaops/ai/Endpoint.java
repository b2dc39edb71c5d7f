/*
 * Validates a provider base URL once and rebuilds request URLs and the authority from its parts.
 * The Api classes append their own raw paths and queries through uri. Bedrock signs authority()
 * and path(), so these must stay identical to what uri puts on the wire.
 */
package com.rennerio.scadaops.ai;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Where a provider is spoken to: a base URL split into scheme, host, port and path.
 */
record Endpoint(String scheme, String host, int port, String path) {

    /**
     * Parses a base URL without sending anything to it.
     *
     * @throws IllegalArgumentException if the text is not an http or https URL with a host, or
     *                                  carries credentials, a query or a fragment
     */
    static Endpoint parse(String value) {
        URI uri;
        try {
            uri = new URI(value);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("is not a URL");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IllegalArgumentException("must be an http or https URL");
        }
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("has no host");
        }
        if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("must not carry credentials, a query or a fragment");
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // The port is -1 when the URL names none.
        return new Endpoint(scheme, uri.getHost(), uri.getPort(), path);
    }

    /** The same endpoint answered at a different host name. */
    Endpoint withHost(String newHost) {
        return new Endpoint(scheme, newHost, port, path);
    }

    /** The address as it appears on the wire: the host, and the port when it is not the default. */
    String authority() {
        boolean defaultPort = port == -1
                || (scheme.equals("https") && port == 443)
                || (scheme.equals("http") && port == 80);
        return defaultPort ? host : host + ":" + port;
    }

    /** The full URL for a path this endpoint ends in, and a query to put on it already encoded. */
    URI uri(String rawPath, String rawQuery) {
        // The path and query are inserted unencoded, so URI.create throws IllegalArgumentException
        // on characters that are illegal there.
        String query = rawQuery == null || rawQuery.isEmpty() ? "" : "?" + rawQuery;
        return URI.create(scheme + "://" + authority() + path + rawPath + query);
    }

    /** This endpoint as configured, for a message that otherwise has nothing to name it with. */
    @Override
    public String toString() {
        return scheme + "://" + authority() + path;
    }
}
