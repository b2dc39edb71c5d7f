/*
 * Turns the files of a project import into one file set: either "archive", a base64 zip of an
 * Ignition project export, or "files", an object of path to text. When every file sits under one
 * top folder that holds project.json, that folder is the project's folder and is taken off the
 * paths. Sizes and counts are bounded while reading, so an archive cannot expand without limit.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The files of one project export. */
final class ProjectFiles {

    static final int MAX_FILES = 10_000;
    static final long MAX_BYTES = 64L * 1024 * 1024;

    /** The file set: paths relative to the project, and the project's folder when there is one. */
    record Files(Map<String, byte[]> content, String folder) {

        Files {
            content = java.util.Collections.unmodifiableMap(new TreeMap<>(content));
        }

        /** The file's text, or null when there is no such file. */
        String text(String path) {
            byte[] bytes = content.get(path);
            return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
        }

        /** Every path, in sorted order. */
        List<String> paths() {
            return List.copyOf(content.keySet());
        }
    }

    private ProjectFiles() {
    }

    /** Reads {@code archive} or {@code files} from an import body. */
    static Files read(JsonNode body) {
        Map<String, byte[]> raw = new TreeMap<>();
        if (body.hasNonNull("archive")) {
            byte[] zip;
            try {
                zip = Base64.getMimeDecoder().decode(body.path("archive").asText(""));
            } catch (IllegalArgumentException ex) {
                throw IgnitionImportRequest.invalid("archive must be a base64 zip");
            }
            unzip(zip, raw);
        } else if (body.path("files").isObject()) {
            long total = 0;
            for (Map.Entry<String, JsonNode> file : body.path("files").properties()) {
                if (!file.getValue().isTextual()) throw IgnitionImportRequest.invalid("files must map paths to text");
                byte[] bytes = file.getValue().textValue().getBytes(StandardCharsets.UTF_8);
                total += bytes.length;
                put(raw, file.getKey(), bytes, total);
            }
        } else {
            throw IgnitionImportRequest.invalid("A project import needs archive (a zip export) or files");
        }
        if (raw.isEmpty()) throw IgnitionImportRequest.invalid("The project export holds no files");
        return withFolder(raw);
    }

    private static void unzip(byte[] zip, Map<String, byte[]> out) {
        long total = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.isDirectory()) continue;
                byte[] bytes = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, MAX_BYTES - total + 1));
                total += bytes.length;
                put(out, entry.getName(), bytes, total);
            }
        } catch (IOException ex) {
            throw IgnitionImportRequest.invalid("archive is not a readable zip");
        }
        if (out.isEmpty() && zip.length > 0) throw IgnitionImportRequest.invalid("archive is not a readable zip");
    }

    private static void put(Map<String, byte[]> out, String name, byte[] bytes, long total) {
        if (total > MAX_BYTES) throw IgnitionImportRequest.invalid("The project export is larger than " + MAX_BYTES + " bytes");
        if (out.size() >= MAX_FILES) throw IgnitionImportRequest.invalid("The project export holds more than " + MAX_FILES + " files");
        List<String> segments = new ArrayList<>();
        for (String segment : name.replace('\\', '/').split("/")) {
            if (segment.isEmpty() || segment.equals(".")) continue;
            if (segment.equals("..")) throw IgnitionImportRequest.invalid("A file path leaves the project: " + name);
            segments.add(segment);
        }
        if (!segments.isEmpty()) out.put(String.join("/", segments), bytes);
    }

    /** Takes a single top folder holding project.json off every path. */
    private static Files withFolder(Map<String, byte[]> raw) {
        if (raw.containsKey("project.json")) return new Files(raw, null);
        String first = raw.keySet().iterator().next();
        int slash = first.indexOf('/');
        if (slash < 0) return new Files(raw, null);
        String folder = first.substring(0, slash);
        if (!raw.containsKey(folder + "/project.json")) return new Files(raw, null);
        Map<String, byte[]> inner = new TreeMap<>();
        for (Map.Entry<String, byte[]> file : raw.entrySet()) {
            if (!file.getKey().startsWith(folder + "/")) return new Files(raw, null);
            inner.put(file.getKey().substring(folder.length() + 1), file.getValue());
        }
        return new Files(inner, folder);
    }
}
