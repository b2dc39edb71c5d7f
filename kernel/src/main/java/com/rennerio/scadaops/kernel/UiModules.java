/*
 * Turns the caller-supplied map of active module ids to package digests into frontend load items,
 * and serves the files those packages list. Both paths read a package's manifest through one
 * per-digest cache, so each digest's manifest is parsed once and then shared between listing and
 * serving. An asset request passes three gates before any bytes are read: the digest must parse,
 * it must equal the module's active digest, and the path must be a servable artifact of that
 * manifest. Every rejection returns the same not-found failure, so a caller cannot tell which gate
 * refused.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** Resolves the active {@code studio} UI module packages into frontend load items and serves
 * their files from the package archive. The module files are treated as opaque bytes. */
public final class UiModules {

    /** Upper bound for one served module file. */
    public static final int MAX_ASSET_BYTES = 8 * 1024 * 1024;
    /**
     * Manifests are read with a 1 MiB bound (1 << 20 = 1,048,576 bytes), separate from the 8 MiB
     * asset bound.
     */
    private static final int MAX_MANIFEST_BYTES = 1 << 20;
    private static final System.Logger LOG = System.getLogger(UiModules.class.getName());

    /** A frontend module load item: enough to fetch the bundle and dispatch its declared host API. */
    public record Item(String moduleId, String version, Digest digest, String entrypoint, String hostApi) {
        /**
         * The URL embeds the digest hex, so a newly activated package of the same module gets a
         * new URL.
         */
        public String url() {
            return assetUrl(moduleId, digest, entrypoint);
        }

        static String assetUrl(String moduleId, Digest digest, String path) {
            // The path is appended unchanged, e.g. module "m", entry "index.js" gives
            // "/api/v1/ui/modules/m/<hex>/index.js".
            return "/api/v1/ui/modules/" + moduleId + "/" + digest.hex() + "/" + path;
        }
    }

    /** The UI facts a package declares: the studio scope carrying the {@code isolated-ui} trust
     * class — its entrypoint and the host API it expects — plus the files it ships. */
    private record Declared(String version, String entrypoint, String hostApi, Map<String, Long> assets) {
    }

    private final PackageRepository packages;
    /**
     * Consulted on every call rather than captured, so a change to the active set is seen on the
     * next list or asset request.
     */
    private final Supplier<Map<String, Digest>> active;
    /** A digest's declaration is computed once and reused. */
    private final Map<Digest, Optional<Declared>> cache = new ConcurrentHashMap<>();

    public UiModules(PackageRepository packages, Supplier<Map<String, Digest>> active) {
        this.packages = packages;
        this.active = active;
    }

    /** The served bundle items, ordered by module id. A module with an unreadable package, no
     * isolated-ui entrypoint, or an entrypoint it does not carry is skipped. */
    public List<Item> list() {
        List<Item> out = new ArrayList<>();
        // Copying into a TreeMap takes a single snapshot of the supplier and orders the entries by
        // module id.
        for (Map.Entry<String, Digest> e : new TreeMap<>(active.get()).entrySet()) {
            Declared d = declared(e.getValue()).orElse(null);
            // A failed manifest read and a missing or uncarried entrypoint both lead here.
            if (d == null || d.entrypoint() == null) continue;
            out.add(new Item(e.getKey(), d.version(), e.getValue(), d.entrypoint(), d.hostApi()));
        }
        return List.copyOf(out);
    }

    public record Asset(byte[] bytes, String contentType) {
    }

    /** One file of an active module package. The digest must be the module's active one and the
     * file a declared, non-executable artifact of that package; anything else is not found. */
    public Asset asset(String moduleId, String digestHex, String path) {
        Digest digest;
        try {
            // Malformed hex gives the same not-found as an unknown asset rather than a bad-request
            // error.
            digest = new Digest(digestHex);
        } catch (RuntimeException invalid) {
            throw new Failure(Failure.Code.NOT_FOUND, "No such module asset");
        }
        Digest current = active.get().get(moduleId);
        // Only the currently active digest is served; an older digest of the same module is not
        // found even if its package still exists.
        if (current == null || !current.equals(digest)) {
            throw new Failure(Failure.Code.NOT_FOUND, "No such module asset");
        }
        Declared d = declared(digest).orElse(null);
        // The declared asset map already excludes executables, sbom.json, NOTICE.txt and pathless
        // artifacts, so none of those can be fetched.
        if (d == null || path == null || !d.assets().containsKey(path)) {
            throw new Failure(Failure.Code.NOT_FOUND, "No such module asset");
        }
        try {
            // An empty read result becomes not-found; this Failure is not an IOException, so it
            // passes the catch below unchanged.
            byte[] bytes = packages.readEntry(digest, path, MAX_ASSET_BYTES)
                    .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "No such module asset"));
            return new Asset(bytes, contentType(path));
        } catch (IOException failure) {
            LOG.log(System.Logger.Level.WARNING,
                    "Module asset " + moduleId + "/" + path + " unreadable", failure);
            // Only I/O errors map to UNAVAILABLE, so a client can tell a storage failure from a
            // missing file.
            throw new Failure(Failure.Code.UNAVAILABLE, "The module asset cannot be read");
        }
    }

    private Optional<Declared> declared(Digest digest) {
        // A missing or malformed manifest is cached as empty; a storage error is not cached, so
        // the next call reads that digest's manifest again.
        Optional<Declared> d = cache.computeIfAbsent(digest, this::readDeclared);
        return d == null ? Optional.empty() : d;
    }

    private Optional<Declared> readDeclared(Digest digest) {
        try {
            Optional<byte[]> manifest = packages.readEntry(digest, "manifest.json", MAX_MANIFEST_BYTES);
            if (manifest.isEmpty()) return Optional.empty();
            JsonNode n = CanonicalJson.object(new String(manifest.get(), StandardCharsets.UTF_8));
            // Only a studio scope with the isolated-ui trust class declares a UI entrypoint.
            String entrypoint = null;
            String hostApi = null;
            // A missing "scopes" field yields no iterations; if several scopes match, the last
            // one's entrypoint and hostApi win.
            for (JsonNode s : n.path("scopes")) {
                if ("studio".equals(s.path("scope").asText())
                        && "isolated-ui".equals(s.path("trust").asText())) {
                    // asText(null) gives null for an absent field, so a matching scope without an
                    // entrypoint leaves the module unlisted.
                    entrypoint = s.path("entrypoint").asText(null);
                    hostApi = s.path("hostApi").asText(null);
                }
            }
            Map<String, Long> assets = new LinkedHashMap<>();
            for (JsonNode a : n.path("artifacts")) {
                String path = a.path("path").asText(null);
                if (path == null || a.path("executable").asBoolean(false)) continue;
                if (path.equals("sbom.json") || path.equals("NOTICE.txt")) continue;
                // A missing sizeBytes is recorded as 0.
                assets.put(path, a.path("sizeBytes").asLong(0));
            }
            // The entrypoint must be a file the package actually carries.
            if (entrypoint != null && !assets.containsKey(entrypoint)) {
                LOG.log(System.Logger.Level.WARNING, "Package " + digest.hex()
                        + " declares a UI entrypoint it does not carry");
                // Clearing the entrypoint keeps the package's other assets servable while dropping
                // it from list().
                entrypoint = null;
            }
            // An absent version becomes the empty string.
            return Optional.of(new Declared(n.path("version").asText(""), entrypoint, hostApi,
                    Map.copyOf(assets)));
        } catch (IOException failure) {
            LOG.log(System.Logger.Level.WARNING, "Package " + digest.hex() + " manifest unreadable", failure);
            return null;
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "Package " + digest.hex() + " manifest unreadable", failure);
            return Optional.empty();
        }
    }

    /** Served content types for module files; HTML is served as plain text so a package cannot
     * place a page in the shell's origin. */
    static String contentType(String path) {
        // Matching is case-insensitive with a fixed locale, so "APP.JS" also maps to
        // text/javascript.
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".js") || lower.endsWith(".mjs")) return "text/javascript; charset=utf-8";
        if (lower.endsWith(".css")) return "text/css; charset=utf-8";
        if (lower.endsWith(".json") || lower.endsWith(".map")) return "application/json";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".html")) return "text/plain; charset=utf-8"; // never text/html
        // Any other extension, including none, is served as generic binary.
        return "application/octet-stream";
    }
}
