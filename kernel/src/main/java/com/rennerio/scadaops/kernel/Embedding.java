/*
 * Holds the outside origins and map tile template that the gateway's pages may embed from. origin
 * normalizes one configured address. parse reads a request body, deduplicates its origins and
 * sends the tile template's host part through tileOrigin and origin. toJson writes the record
 * back, and contentSecurityPolicy turns it into the header text.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The outside origins the gateway's pages may load embedded content from,
 * and the map tile template, with the content security policy built from them.
 */
public record Embedding(List<String> origins, String mapTiles) {

    public static final int MAX_ORIGINS = 32;
    public static final int MAX_TILES = 512;
    /**
     * With no origins and no tiles, the policy allows only the gateway itself and the listed
     * scheme sources.
     */
    public static final Embedding NONE = new Embedding(List.of(), null);

    public Embedding {
        // The copy is unmodifiable, and List.copyOf throws NullPointerException on a null list or
        // a null element.
        origins = List.copyOf(origins);
    }

    /** A lowercase https origin: a host and an optional port, nothing else. */
    static String origin(String text) {
        if (text == null || text.isBlank()) throw invalid("an origin is empty");
        URI uri;
        try {
            uri = new URI(text.strip());
        } catch (URISyntaxException ex) {
            throw invalid("'" + text + "' is no address");
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()))
            throw invalid("'" + text + "' must start with https://: embedded content travels over TLS");
        var host = uri.getHost() == null ? null : uri.getHost().toLowerCase(Locale.ROOT);
        // HOST takes dotted labels of letters, digits and inner hyphens only, so "*.example.org"
        // fails here.
        if (host == null || !HOST.matcher(host).matches())
            throw invalid("'" + text + "' names no host (wildcards are not taken)");
        if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null)
            throw invalid("'" + text + "' is an origin only: no user, query or fragment");
        var path = uri.getRawPath();
        // Only an empty path or a lone "/" is accepted.
        if (path != null && !path.isEmpty() && !path.equals("/"))
            throw invalid("'" + text + "' is an origin only: no path");
        return "https://" + host + (uri.getPort() > 0 && uri.getPort() != 443 ? ":" + uri.getPort() : "");
    }

    static Embedding parse(JsonNode body) {
        var list = body.path("origins");
        // A missing or null origins field leaves list with size 0, so the loop below adds nothing.
        if (!list.isMissingNode() && !list.isNull() && !list.isArray())
            throw invalid("origins must be a list");
        // The count is checked before any entry is parsed.
        if (list.size() > MAX_ORIGINS) throw invalid("at most " + MAX_ORIGINS + " origins");
        var origins = new LinkedHashSet<String>();
        // A null element yields null and fails as empty. The LinkedHashSet keeps first-seen order
        // and drops origins that match after normalization.
        for (var o : list) origins.add(origin(o.asText(null)));
        String tiles = null;
        var raw = body.path("mapTiles");
        // Blank text counts as no template, the same as an absent field.
        if (raw.isTextual() && !raw.asText().isBlank()) {
            tiles = raw.asText().strip();
            if (tiles.length() > MAX_TILES) throw invalid("mapTiles is longer than " + MAX_TILES);
            if (!tiles.contains("{z}") || !tiles.contains("{x}") || !tiles.contains("{y}"))
                throw invalid("mapTiles must hold {z}, {x} and {y}");
            if (!tiles.startsWith("https://")) throw invalid("mapTiles must start with https://");
            // The template's host part must itself be a valid origin.
            tileOrigin(tiles);
        } else if (!raw.isMissingNode() && !raw.isNull() && !raw.isTextual()) {
            throw invalid("mapTiles must be a text");
        }
        return new Embedding(new ArrayList<>(origins), tiles);
    }

    /**
     * The origin of a tile template: everything before the first slash after
     * the scheme, which may hold no placeholders.
     */
    static String tileOrigin(String tiles) {
        var slash = tiles.indexOf('/', "https://".length());
        var origin = slash < 0 ? tiles : tiles.substring(0, slash);
        // A template with no slash after the host keeps its placeholders in this part, so it fails
        // here.
        if (origin.contains("{")) throw invalid("mapTiles must name its host, without placeholders");
        return origin(origin);
    }

    ObjectNode toJson() {
        var node = WireJson.object();
        var list = node.putArray("origins");
        origins.forEach(list::add);
        // The field is written as an explicit null so that the JSON always carries both keys.
        if (mapTiles == null) node.putNull("mapTiles"); else node.put("mapTiles", mapTiles);
        return node;
    }

    /**
     * The policy, allowing this gateway and the declared origins (and the
     * tile origin for images) only.
     */
    public String contentSecurityPolicy() {
        // Each list begins with a space so that it can be appended directly after a source
        // keyword.
        var extra = origins.isEmpty() ? "" : " " + String.join(" ", origins);
        // The tile origin is recomputed on each call and is added to img-src only.
        var tiles = mapTiles == null ? "" : " " + tileOrigin(mapTiles);
        return "default-src 'self'; connect-src 'self' ws: wss: data: blob:" + extra
                + "; img-src 'self' data: blob:" + extra + tiles
                + "; media-src 'self' blob:" + extra
                + "; frame-src 'self' blob:" + extra
                + "; style-src 'self' 'unsafe-inline'; frame-ancestors 'none'";
    }

    /**
     * Each label is 1 to 63 characters and neither begins nor ends with a hyphen.
     */
    private static final Pattern HOST =
            Pattern.compile("[a-z0-9]([a-z0-9-]{0,62}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,62}[a-z0-9])?)*");

    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
