/*
 * Converts a project bundle JSON tree to a ZIP folder and back. zip walks the project and each
 * resource, writes every body as pretty JSON, moves script source, query SQL and asset bytes into
 * side files, and records each written path in an index written last. bundle reads all entries
 * under size and count limits, finds that index at the root or one directory down, and rebuilds
 * the bundle only from the items it lists. Side files are folded back into their bodies, and asset
 * hashes are recomputed from the bytes found.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

/**
 * One exported project flattened to a ZIP file tree: the script sources, queries and
 * asset files live in their own editable files, while a small {@link #INDEX} maps them
 * back onto the resources a bundle carries. Bundle in, bundle out:
 * {@link #bundle(byte[])} parses a folder — equally one produced by {@link #zip(JsonNode)}
 * and one edited by hand — back into a bundle.
 */
public final class ProjectFolder {

    /**
     * Written into the index by zip; bundle rejects any index whose format field differs.
     */
    public static final String FORMAT = "scadaops-project-folder/1";
    /**
     * Looked up by bundle at the ZIP root or inside exactly one top-level directory.
     */
    public static final String INDEX = "scadaops-project.json";

    /**
     * 300 MiB; bundle counts it against the sum of all unpacked entries, not each entry alone.
     */
    static final long MAX_ENTRY = 300L << 20;
    static final int MAX_ENTRIES = 5000;

    private ProjectFolder() {}

    /** Flattens a bundle-shaped tree (project/resources/files/references) into ZIP bytes. */
    public static byte[] zip(JsonNode bundle) {
        try (var bos = new java.io.ByteArrayOutputStream();
             var zip = new java.util.zip.ZipOutputStream(bos, java.nio.charset.StandardCharsets.UTF_8)) {
            ObjectNode index = WireJson.object();
            index.put("format", FORMAT);
            // Only copied through; bundle restores it as the bundle format, defaulting when
            // absent.
            index.put("bundleFormat", bundle.path("format").asText());
            index.put("exportedAt", bundle.path("exportedAt").asText());
            index.set("references", bundle.path("references").deepCopy());
            ArrayNode items = index.putArray("items");
            // Collects every path written so far, so free can give a second resource with the same
            // name a different path.
            java.util.Set<String> used = new java.util.HashSet<>();
            JsonNode files = bundle.path("files");

            JsonNode project = bundle.path("project");
            // The project is listed first with no side file; bundle recognises it by the path
            // project.json.
            items.add(entry("project.json", project, null));
            used.add("project.json");
            put(zip, "project.json", pretty(project.path("body")));

            for (JsonNode resource : bundle.path("resources")) {
                String type = resource.path("typeId").asText();
                // A copy, so removing source, sql or files below leaves the caller's bundle
                // unchanged.
                ObjectNode body = (ObjectNode) resource.path("body").deepCopy();
                // Falls back to the resource id when the body has no name.
                String name = body.path("name").asText(resource.path("resourceId").asText());
                // Assets are placed by their own folder and name, e.g. type views/asset with
                // folder "img" and name "logo.png" gives base "assets/img/logo.png".
                String base = folderOf(type) + "/" + safePath(
                        type.endsWith("/asset") ? assetPath(body) : name);
                String main = free(base, ".json", used, resource.path("resourceId").asText());
                String side = null;
                byte[] bytes = null;
                if (type.equals("com.rennerio.scadaops.scripts/script") && body.path("source").isTextual()) {
                    // E.g. main "scripts/Pump.json" with dialect JAVASCRIPT gives
                    // "scripts/Pump.js"; any other dialect gives ".py".
                    side = main.replaceFirst("\\.json$",
                            body.path("dialect").asText("").equals("JAVASCRIPT") ? ".js" : ".py");
                    bytes = body.path("source").asText().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    body.remove("source");
                } else if (type.equals("com.rennerio.scadaops.sql/query") && body.path("sql").isTextual()) {
                    side = main.replaceFirst("\\.json$", ".sql");
                    bytes = body.path("sql").asText().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    body.remove("sql");
                } else if (type.endsWith("/asset") && body.path("sha256").isTextual()
                        && files.path(body.path("sha256").asText()).isTextual()) {
                    // The asset file keeps its own name, e.g. "assets/img/logo.png" next to
                    // "assets/img/logo.png.json".
                    side = main.replaceFirst("\\.json$", "");
                    bytes = java.util.Base64.getDecoder().decode(
                            files.path(body.path("sha256").asText()).asText());
                    String thumb = body.path("thumbnail").path("sha256").asText(null);
                    if (thumb != null && files.path(thumb).isTextual()) {
                        // bundle looks for this exact suffix next to the asset file to restore the
                        // thumbnail.
                        String thumbPath = side + ".picture.png";
                        put(zip, thumbPath, java.util.Base64.getDecoder().decode(files.path(thumb).asText()));
                        used.add(thumbPath);
                    }
                }
                if (side != null) {
                    used.add(side);
                    put(zip, side, bytes);
                }
                put(zip, main, pretty(body));
                items.add(entry(main, resource, side));
            }
            // Written after all items so it lists every path used.
            put(zip, INDEX, pretty(index));

            // Needed before toByteArray: the resource close only runs after the return value is
            // taken, and without finish the central directory would be missing from the bytes.
            zip.finish();
            return bos.toByteArray();
        } catch (java.io.IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** Parses ZIP bytes into a bundle-shaped tree, rebuilt from the entries the index lists. */
    public static ObjectNode bundle(byte[] zipBytes) {
        return bundle(zipBytes, MAX_ENTRY, MAX_ENTRIES);
    }

    /**
     * Same parse with the two limits passed in rather than the class constants.
     */
    static ObjectNode bundle(byte[] zipBytes, long maxEntry, int maxEntries) {
        java.util.Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
        try (var zip = new java.util.zip.ZipInputStream(
                new java.io.ByteArrayInputStream(zipBytes), java.nio.charset.StandardCharsets.UTF_8)) {
            long total = 0;
            for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                // Backslash separators are normalised so the index paths, which use '/', match.
                String name = entry.getName().replace('\\', '/');
                // Rejects names that start at the root, contain "../", equal "..", or hold a
                // colon.
                if (name.startsWith("/") || name.contains("../") || name.equals("..") || name.contains(":")) {
                    throw invalid("The folder holds a path that is not plain: " + name);
                }
                if (entries.size() >= maxEntries) {
                    throw invalid("The folder holds more than " + maxEntries + " files");
                }
                // Reads at most one byte more than the remaining budget, so an overrun is detected
                // without reading the whole entry. E.g. maxEntry 10 and total 8 reads up to 3
                // bytes; a 5-byte entry yields 3, total becomes 11 and the check below fails. The
                // clamp keeps the int cast in range.
                byte[] content = zip.readNBytes((int) Math.min(maxEntry - total + 1, Integer.MAX_VALUE - 8));
                total += content.length;
                if (total > maxEntry) {
                    throw invalid("The folder is larger than " + (maxEntry >> 20) + " MiB unpacked");
                }
                entries.put(name, content);
            }
        } catch (java.io.IOException failure) {
            // Damaged or non-ZIP input surfaces as an invalid-configuration failure rather than an
            // I/O error.
            throw invalid("The file is no zip of a project folder: " + failure.getMessage());
        }
        // The index may also sit inside a single top-level directory; accept only this shape.
        String prefix = "";
        if (!entries.containsKey(INDEX)) {
            // Only a name whose single slash sits right before INDEX qualifies:
            // "demo/scadaops-project.json" gives prefix "demo/", while "a/b/scadaops-project.json"
            // is skipped.
            prefix = entries.keySet().stream()
                    .filter(name -> name.endsWith("/" + INDEX) && name.indexOf('/') == name.length() - INDEX.length() - 1)
                    .map(name -> name.substring(0, name.length() - INDEX.length()))
                    .findFirst()
                    .orElseThrow(() -> invalid("The folder has no " + INDEX
                            + ": it is not an exported project"));
        }
        JsonNode index = json(entries.get(prefix + INDEX), INDEX);
        if (!FORMAT.equals(index.path("format").asText())) {
            throw invalid(INDEX + " is not of the format " + FORMAT);
        }
        ObjectNode bundle = WireJson.object();
        bundle.put("format", index.path("bundleFormat").asText("scadaops-project/1"));
        bundle.put("exportedAt", index.path("exportedAt").asText());
        ArrayNode resources = WireJson.array();
        ObjectNode files = WireJson.object();
        // Entries the index does not list are ignored.
        for (JsonNode item : index.path("items")) {
            String path = item.path("path").asText();
            byte[] raw = entries.get(prefix + path);
            if (raw == null) throw invalid("The folder lacks " + path);
            ObjectNode body = (ObjectNode) json(raw, path);
            String type = item.path("typeId").asText();
            // Only items that carry a side path get a side file read back; its absence is an
            // error.
            String side = item.path("side").isTextual() ? item.path("side").asText() : null;
            byte[] sideBytes = side == null ? null : entries.get(prefix + side);
            if (side != null && sideBytes == null) throw invalid("The folder lacks " + side);
            if (sideBytes != null) {
                if (type.equals("com.rennerio.scadaops.scripts/script")) {
                    body.put("source", new String(sideBytes, java.nio.charset.StandardCharsets.UTF_8));
                } else if (type.equals("com.rennerio.scadaops.sql/query")) {
                    body.put("sql", new String(sideBytes, java.nio.charset.StandardCharsets.UTF_8));
                } else if (type.endsWith("/asset")) {
                    // The hash is recomputed from the file, so an edited asset gets its own entry in `files`.
                    String sha = ProjectAssets.sha256(sideBytes);
                    body.put("sha256", sha);
                    body.put("size", sideBytes.length);
                    files.put(sha, java.util.Base64.getEncoder().encodeToString(sideBytes));
                    // The thumbnail is kept only if both the .picture.png file and a thumbnail
                    // object exist; in every other case the thumbnail field is dropped.
                    byte[] thumb = entries.get(prefix + side + ".picture.png");
                    if (thumb != null && body.path("thumbnail").isObject()) {
                        String tsha = ProjectAssets.sha256(thumb);
                        ((ObjectNode) body.path("thumbnail")).put("sha256", tsha).put("size", thumb.length);
                        files.put(tsha, java.util.Base64.getEncoder().encodeToString(thumb));
                    } else {
                        body.remove("thumbnail");
                    }
                }
            }
            ObjectNode node = WireJson.object();
            node.put("resourceId", item.path("resourceId").asText());
            node.put("typeId", type);
            // Items without a schemaVersion get 1, matching what entry writes.
            node.put("schemaVersion", item.path("schemaVersion").asInt(1));
            node.set("body", body);
            // Any item with this path becomes the project; a later one replaces an earlier one.
            if (path.equals("project.json")) bundle.set("project", node);
            else resources.add(node);
        }
        if (!bundle.has("project")) throw invalid("The folder has no project.json");
        bundle.set("resources", resources);
        // References that are missing or not an array become an empty array.
        bundle.set("references", index.path("references").isArray()
                ? index.path("references").deepCopy() : WireJson.array());
        bundle.set("files", files);
        return bundle;
    }

    /**
     * Builds one index item; side is written only when a side file exists.
     */
    private static ObjectNode entry(String path, JsonNode item, String side) {
        ObjectNode node = WireJson.object();
        node.put("path", path);
        node.put("resourceId", item.path("resourceId").asText());
        node.put("typeId", item.path("typeId").asText());
        node.put("schemaVersion", item.path("schemaVersion").asInt(1));
        if (side != null) node.put("side", side);
        return node;
    }

    /**
     * Types not listed here, including other "/asset" types, fall back to "resources".
     */
    static String folderOf(String type) {
        return switch (type) {
            case "com.rennerio.scadaops.views/view" -> "views";
            case "com.rennerio.scadaops.scripts/script" -> "scripts";
            case "com.rennerio.scadaops.sql/query" -> "queries";
            case "com.rennerio.scadaops.views/asset" -> "assets";
            case "com.rennerio.scadaops.sql/entity" -> "tables";
            case "com.rennerio.scadaops.sql/migration" -> "migrations";
            case "com.rennerio.scadaops.views/translations" -> "translations";
            default -> "resources";
        };
    }

    static String assetPath(JsonNode body) {
        String folder = body.path("folder").asText("");
        // An empty folder yields just the name; a missing name becomes "asset".
        return (folder.isEmpty() ? "" : folder + "/") + body.path("name").asText("asset");
    }

    static String safePath(String name) {
        // Separators become directories; anything else an editor or OS could reject is replaced.
        var out = new StringBuilder();
        // E.g. "../etc//a:b" splits into "..", "etc", "" and "a:b", which become "_", "etc",
        // skipped and "a_b", giving "_/etc/a_b".
        for (String segment : name.split("/")) {
            // Leading dots are replaced so no segment becomes "." or ".." or a hidden name.
            String clean = segment.replaceAll("[^A-Za-z0-9 _.()-]", "_").replaceAll("^\\.+", "_");
            if (clean.isBlank()) continue;
            if (out.length() > 0) out.append('/');
            // Each segment is cut to 120 characters.
            out.append(clean.length() > 120 ? clean.substring(0, 120) : clean);
        }
        // An input with nothing usable, including the empty string, becomes "unnamed".
        return out.length() == 0 ? "unnamed" : out.toString();
    }

    private static String free(String base, String extension, java.util.Set<String> used, String id) {
        String path = base + extension;
        if (used.add(path)) return path;
        // A path already taken gets a suffix derived from the resource id.
        String suffixed = base + "~" + id.substring(0, Math.min(8, id.length()));
        path = suffixed + extension;
        for (int n = 2; !used.add(path); n++) path = suffixed + "~" + n + extension;
        return path;
    }

    private static byte[] pretty(JsonNode node) {
        try {
            // Pretty printing keeps the written files readable and editable by hand.
            return WireJson.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(node);
        } catch (java.io.IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static void put(java.util.zip.ZipOutputStream zip, String path, byte[] content)
            throws java.io.IOException {
        // Each call writes one complete entry, so calls must not interleave.
        zip.putNextEntry(new java.util.zip.ZipEntry(path));
        zip.write(content);
        zip.closeEntry();
    }

    private static JsonNode json(byte[] raw, String path) {
        try {
            JsonNode node = WireJson.MAPPER.readTree(raw);
            // Anything other than a JSON object, such as an array or a scalar, is rejected with
            // the entry path in the message.
            if (node == null || !node.isObject()) throw invalid(path + " is no JSON object");
            return node;
        } catch (java.io.IOException failure) {
            throw invalid(path + " is no JSON: " + failure.getMessage());
        }
    }

    /**
     * Returns the failure rather than throwing it; callers throw it or pass it to orElseThrow.
     */
    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
