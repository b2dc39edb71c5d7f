/*
 * Serves a project's binary assets over HTTP. The upload, replace, put-by-path and picture routes
 * parse the ids first, then read the raw body through read, which caps its size, and hand the
 * bytes to the backend's asset store. Downloads go through file, which serves a hash only if
 * allowed lists it for the caller's project, draft flag and identity. allowed builds that list
 * from the release's asset bodies and caches it for ten seconds per key in a map shared by all
 * requests. inspect and inspected report what the bytes reveal without storing anything.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.AssetInspector;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.DisplayLinks;
import com.rennerio.scadaops.kernel.ProjectApps;
import com.rennerio.scadaops.kernel.ProjectAssets;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ResourceRevision;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Binary project assets, uploaded and downloaded as raw bytes. */
final class AssetRoutes {

    /** The largest an asset may be. */
    static final long MAX_UPLOAD = 26 * 1024 * 1024L;

    /**
     * How long a computed file list is reused before allowed rebuilds it from the release, so
     * asset changes can take up to ten seconds to reach downloads.
     */
    private static final Duration CACHE = Duration.ofSeconds(10);

    /**
     * One downloadable file, with its content type and name for the response; svg holds the markup
     * of an SVG asset, whose UTF-8 bytes are served instead of a stored file, and is null for
     * every other file.
     */
    private record Served(String contentType, String name, String svg) {}

    /**
     * A cached file list keyed by hash, with the instant from which it is no longer used.
     */
    private record Allowed(Map<String, Served> files, Instant until) {}

    private final WebBackend backend;
    /**
     * Keyed "project|draft|who" and concurrent because parallel requests read and fill it; cleared
     * wholesale once it holds more than 1000 keys.
     */
    private final Map<String, Allowed> allowed = new ConcurrentHashMap<>();

    AssetRoutes(WebBackend backend) {
        this.backend = backend;
    }

    void register(RoutesConfig r, String v1, HttpServer server) {
        r.post(v1 + "/projects/{id}/assets", server.authedRaw(this::upload));
        r.post(v1 + "/projects/{id}/assets/{assetId}/content", server.authedRaw(this::replace));
        r.put(v1 + "/projects/{id}/assets/by-path/<path>", server.authedRaw(this::putByPath));
        r.post(v1 + "/projects/{id}/assets/{assetId}/picture", server.authedRaw(this::picture));
        r.get(v1 + "/projects/{id}/files/{sha}", server.authed(this::file));
        r.post(v1 + "/files/inspect", server.authedRaw(this::inspect));
        r.get(v1 + "/system/assets", server.authed(q -> backend.assetSettings(q.invocation())));
        r.put(v1 + "/system/assets", server.authed(q -> backend.setAssetSettings(q.invocation(), q.body())));
    }

    private Object upload(Context http, WebSessions.WebSession web, Invocation inv) throws IOException {
        UUID project = uuid(http.pathParam("id"));
        // The id is parsed before the body is read, so a malformed id is refused without reading
        // the upload.
        byte[] bytes = read(http, MAX_UPLOAD);
        http.status(201);
        return backend.assets().upload(inv, project, http.queryParam("name"),
                http.queryParam("folder"), bytes);
    }

    private Object inspect(Context http, WebSessions.WebSession web, Invocation inv) throws IOException {
        // Nothing is stored – only what the bytes themselves say.
        byte[] bytes = read(http, MAX_UPLOAD);
        return inspected(bytes);
    }

    /**
     * width, height and triangles appear only when the inspector found them, so an unrecognised
     * binary yields just kind, contentType, size and sha256.
     */
    static ObjectNode inspected(byte[] bytes) {
        var fact = AssetInspector.inspect(bytes);
        var out = WireJson.object();
        out.put("kind", fact.kind());
        out.put("contentType", fact.contentType());
        out.put("size", bytes.length);
        out.put("sha256", ProjectAssets.sha256(bytes));
        if (fact.width() != null) out.put("width", fact.width());
        if (fact.height() != null) out.put("height", fact.height());
        if (fact.triangles() != null) out.put("triangles", fact.triangles());
        return out;
    }

    private Object putByPath(Context http, WebSessions.WebSession web, Invocation inv) throws IOException {
        UUID project = uuid(http.pathParam("id"));
        byte[] bytes = read(http, MAX_UPLOAD);
        var answer = backend.assets().putByPath(inv, project, http.pathParam("path"), bytes);
        // Only a reply whose created field is true gets 201; a missing or non-boolean field leaves
        // the default status.
        if (answer.path("created").asBoolean(false)) http.status(201);
        return answer;
    }

    private Object replace(Context http, WebSessions.WebSession web, Invocation inv) throws IOException {
        return backend.assets().replace(inv, uuid(http.pathParam("id")),
                uuid(http.pathParam("assetId")), read(http, MAX_UPLOAD));
    }

    private Object picture(Context http, WebSessions.WebSession web, Invocation inv) throws IOException {
        // Pictures are capped at 1 MiB rather than MAX_UPLOAD, so a refusal reads "larger than 1
        // MiB".
        return backend.assets().picture(inv, uuid(http.pathParam("id")),
                uuid(http.pathParam("assetId")), read(http, 1024 * 1024L));
    }

    private Object file(HttpServer.Request q) {
        UUID project = uuid(q.http().pathParam("id"));
        String sha = q.http().pathParam("sha");
        // Any casing of "true" selects the draft; anything else, including no parameter, selects
        // the released files.
        boolean draft = "true".equalsIgnoreCase(q.http().queryParam("draft"));
        // A hash counts only if it is in this caller's list, so one stored for another project
        // answers NOT_FOUND just like an unknown hash.
        Served served = allowed(q, project, draft).get(sha);
        if (served == null) throw new Failure(Failure.Code.NOT_FOUND, "No such file in this project");
        byte[] bytes = served.svg() != null
                ? served.svg().getBytes(StandardCharsets.UTF_8)
                : backend.assets().file(sha).bytes();
        return new HttpServer.InlineFile(served.contentType(), served.name(), sha, bytes);
    }

    /**
     * The permission checks run on every call and before the cache is consulted, so a cached list
     * never skips them.
     */
    private Map<String, Served> allowed(HttpServer.Request q, UUID project, boolean draft) {
        DisplayLinks.Link display = q.web().display;
        String who;
        if (display != null) {
            // A Display session may see files, not drafts, and only of its own project.
            if (draft || !project.equals(display.projectId()))
                throw new Failure(Failure.Code.PERMISSION_DENIED, "Not available to this display");
            who = "display:" + display.projectId();
        } else {
            // Files of a draft that nobody may view are no files either.
            if (draft) backend.resources().authorizeEdit(q.invocation());
            ResourceRevision head = backend.resources().read(q.invocation(), project);
            Set<String> roles = backend.roleNames(q.web().user);
            ProjectApps.require(CanonicalJson.object(head.content().bodyJson()), roles);
            // Sorting into a TreeSet makes order irrelevant: role sets {b, a} and {a, b} both give
            // "roles:[a, b]" and share one cache entry.
            who = "roles:" + new TreeSet<>(roles);
        }
        String key = project + "|" + draft + "|" + who;
        Instant now = backend.clock().instant();
        Allowed hit = allowed.get(key);
        // An entry is used only strictly before its expiry; at the exact instant it is rebuilt.
        if (hit != null && hit.until().isAfter(now)) return hit.files();
        Map<String, Served> files = new HashMap<>();
        for (String json : backend.releases().assetBodies(q.invocation(), project, draft)) {
            JsonNode asset = CanonicalJson.object(json);
            // An asset without a name is served as "asset".
            String name = asset.path("name").asText("asset");
            if (asset.path("svg").isTextual()) {
                String svg = asset.path("svg").asText();
                // The SVG's hash is computed from the UTF-8 bytes of its markup, which is the hash
                // file must be asked for; putIfAbsent keeps the first asset that lists a hash.
                files.putIfAbsent(ProjectAssets.sha256(svg.getBytes(StandardCharsets.UTF_8)),
                        new Served("image/svg+xml", name, svg));
                // An SVG asset contributes only its markup; any sha256 or thumbnail fields it
                // carries are not listed.
                continue;
            }
            String sha = asset.path("sha256").asText("");
            if (!sha.isEmpty())
                files.putIfAbsent(sha, new Served(asset.path("contentType").asText("application/octet-stream"), name, null));
            String picture = asset.path("thumbnail").path("sha256").asText("");
            // Thumbnails are always served as PNG, named after their asset: "pump" becomes
            // "pump.png".
            if (!picture.isEmpty()) files.putIfAbsent(picture, new Served("image/png", name + ".png", null));
        }
        if (allowed.size() > 1000) allowed.clear();
        // The cache keeps an immutable copy, while this call returns the map it built.
        allowed.put(key, new Allowed(Map.copyOf(files), now.plus(CACHE)));
        return files;
    }

    /** Reads the whole request body, refusing bodies larger than {@code max} bytes. */
    static byte[] read(Context http, long max) throws IOException {
        // Per the servlet API an unknown length is -1 and passes this check, so the loop below
        // enforces the cap on the bytes actually read.
        long declared = http.req().getContentLengthLong();
        if (declared > max) throw tooLarge(max);
        var out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        try (InputStream in = http.bodyInputStream()) {
            // total is checked before a chunk is buffered, so with the 26 MiB cap a body one byte
            // over is refused without buffering its last chunk.
            for (int n; (n = in.read(buffer)) > 0; ) {
                total += n;
                if (total > max) throw tooLarge(max);
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static Failure tooLarge(long max) {
        // Integer division shows whole MiB: MAX_UPLOAD reads 26, the picture cap 1.
        return new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                "The file is larger than " + (max / (1024 * 1024)) + " MiB, more than any asset may be");
    }

    private static UUID uuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            // Text that UUID.fromString rejects becomes INVALID_CONFIGURATION quoting the text,
            // rather than an IllegalArgumentException leaving the handler.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "'" + text + "' is no id");
        }
    }
}
