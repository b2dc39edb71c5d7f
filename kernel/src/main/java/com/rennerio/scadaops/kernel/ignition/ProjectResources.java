/*
 * Groups the files of a project export into Ignition resources: every folder at least two levels
 * deep (module/type/...) that holds files is one resource, named by the path below its type.
 */
package com.rennerio.scadaops.kernel.ignition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** The resources of a project export. */
final class ProjectResources {

    /** Files that are not content: a resource with only these besides data.bin is binary only. */
    private static final Set<String> DESCRIPTIVE = Set.of("resource.json", "thumbnail.png");

    /** One resource folder: module/type/path, with its files by name. */
    record Resource(String module, String type, List<String> path, Map<String, String> files) {

        Resource {
            path = List.copyOf(path);
            files = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(files));
        }

        String typeKey() {
            return module + "/" + type;
        }

        String pathText() {
            return String.join("/", path);
        }

        /** The folder in the export. */
        String dir() {
            return path.isEmpty() ? typeKey() : typeKey() + "/" + pathText();
        }

        /** The export path of the named file, or null. */
        String file(String name) {
            return files.get(name);
        }

        /** Whether the only content is data.bin, which has no public format. */
        boolean binaryOnly() {
            boolean data = false;
            for (String name : files.keySet()) {
                if (name.equals("data.bin")) data = true;
                else if (!DESCRIPTIVE.contains(name)) return false;
            }
            return data;
        }
    }

    private ProjectResources() {
    }

    static List<Resource> of(ProjectFiles.Files files) {
        Map<String, Map<String, String>> byDir = new TreeMap<>();
        for (String path : files.paths()) {
            int slash = path.lastIndexOf('/');
            if (slash < 0) continue;
            String dir = path.substring(0, slash);
            if (dir.indexOf('/') < 0) continue; // module/type at least
            byDir.computeIfAbsent(dir, d -> new TreeMap<>()).put(path.substring(slash + 1), path);
        }
        List<Resource> out = new ArrayList<>();
        byDir.forEach((dir, own) -> {
            String[] segments = dir.split("/");
            out.add(new Resource(segments[0], segments[1],
                List.of(segments).subList(2, segments.length), own));
        });
        return out;
    }
}
